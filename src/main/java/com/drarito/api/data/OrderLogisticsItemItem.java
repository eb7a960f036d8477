/*
 * Pairs a product and its chosen option with a quantity for one item of a shipment. It parcels the
 * three fields in a fixed sequence that CREATOR.createFromParcel reads back the same way.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OrderLogisticsItemItem implements Parcelable, Serializable {

    private Product product;
    private ProductOption productOption;
    private int quantity;


    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductOption getProductOption() {
        return productOption;
    }

    public void setProductOption(ProductOption productOption) {
        this.productOption = productOption;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the runtime class name, so a Product subclass such as
        // ExpectProduct is written by its own writeToParcel and rebuilt by its own CREATOR when
        // read. A null product or option comes back as null.
        dest.writeParcelable(product, flags);
        dest.writeParcelable(productOption, flags);
        dest.writeInt(quantity);
    }

    public static final Creator<OrderLogisticsItemItem> CREATOR = new Creator<OrderLogisticsItemItem>() {
        @Override
        public OrderLogisticsItemItem createFromParcel(Parcel in) {
            OrderLogisticsItemItem orderLogisticsItemItem = new OrderLogisticsItemItem();
            orderLogisticsItemItem.setProduct(in.<Product>readParcelable(Product.class.getClassLoader()));
            orderLogisticsItemItem.setProductOption(in.<ProductOption>readParcelable(ProductOption.class.getClassLoader()));
            orderLogisticsItemItem.setQuantity(in.readInt());
            return orderLogisticsItemItem;
        }

        @Override
        public OrderLogisticsItemItem[] newArray(int size) {
            return new OrderLogisticsItemItem[size];
        }
    };
}
