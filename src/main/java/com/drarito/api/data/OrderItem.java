/*
 * Moves one order line between Android components or through Java serialization. The line's
 * Product and ProductOption go into the same parcel as nested Parcelables, and the line's own
 * numbers and strings are written around them. createFromParcel reads everything back in the
 * sequence writeToParcel wrote it, so any new field must take the same position in both methods.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One line of an order: the product, its chosen option, quantity, discount and line total. The
 * parcel order is id, product, productOption, quantity, discount, discountDesc, total, extraData,
 * logiId, refundId.
 */
public class OrderItem implements Parcelable, Serializable {

    private String id;
    /**
     * Product and ProductOption are parcelled whole within the line, so each needs its own working
     * Parcelable support for a line to round-trip.
     */
    private Product product;
    private ProductOption productOption;
    private int quantity;
    /**
     * discount is an int, and discountDesc carries its text separately; both are written next to
     * each other.
     */
    private int discount;
    private String discountDesc;
    private int total;
    private String extraData;
    private String logiId;
    private String refundId;

    public void setId(String id) {
        this.id = id;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setProductOption(ProductOption productOption) {
        this.productOption = productOption;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public void setDiscountDesc(String discountDesc) {
        this.discountDesc = discountDesc;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setLogiId(String logiId) {
        this.logiId = logiId;
    }

    public void setRefundId(String refundId) {
        this.refundId = refundId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // writeParcelable records the class name before the object's data. This is why the reader
        // hands a class loader for Product and then one for ProductOption.
        dest.writeParcelable(product, flags);
        dest.writeParcelable(productOption, flags);
        // Three ints follow the nested objects: quantity, discount, and, after discountDesc,
        // total. They are unset ints, so they parcel as 0.
        dest.writeInt(quantity);
        dest.writeInt(discount);
        dest.writeString(discountDesc);
        dest.writeInt(total);
        dest.writeString(extraData);
        dest.writeString(logiId);
        dest.writeString(refundId);
    }

    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel in) {
            // Rebuilds the line through its setters, reading each nested object with the class
            // loader of its own type. The loader pairing must match the write order.
            OrderItem orderItem = new OrderItem();
            orderItem.setId(in.readString());
            orderItem.setProduct(in.<Product>readParcelable(Product.class.getClassLoader()));
            orderItem.setProductOption(in.<ProductOption>readParcelable(ProductOption.class.getClassLoader()));
            orderItem.setQuantity(in.readInt());
            orderItem.setDiscount(in.readInt());
            orderItem.setDiscountDesc(in.readString());
            orderItem.setTotal(in.readInt());
            orderItem.setExtraData(in.readString());
            orderItem.setLogiId(in.readString());
            orderItem.setRefundId(in.readString());
            return orderItem;
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };
}
