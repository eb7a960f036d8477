/*
 * Moves an order's delivery details between Android components or through Java serialization. The
 * chosen method travels as a nested Parcelable, and the shipments travel as a typed list of
 * OrderLogisticsItem. createFromParcel reads the receiver strings, the method, the fee and the
 * list in the same sequence writeToParcel writes them.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivery of an order: the receiver, the chosen method, the fee and the shipments. The parcel
 * order is name, phone, address, zipcode, deliveryNote, method, fee, itemList.
 */
public class OrderLogistics implements Parcelable, Serializable {

    private String name;
    private String phone;
    private String address;
    private String zipcode;
    private String deliveryNote;
    /**
     * Parcelled whole with its class name, so a null method round-trips as null rather than as an
     * empty method.
     */
    private OrderLogisticsMethod orderLogisticsMethod;
    private int fee;
    /**
     * May be null before parcelling, but after createFromParcel it is always a list, because the
     * reader fills a new ArrayList.
     */
    private List<OrderLogisticsItem> itemList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setDeliveryNote(String deliveryNote) {
        this.deliveryNote = deliveryNote;
    }

    public OrderLogisticsMethod getOrderLogisticsMethod() {
        return orderLogisticsMethod;
    }

    public void setOrderLogisticsMethod(OrderLogisticsMethod orderLogisticsMethod) {
        this.orderLogisticsMethod = orderLogisticsMethod;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public void setItemList(List<OrderLogisticsItem> itemList) {
        this.itemList = itemList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(zipcode);
        dest.writeString(deliveryNote);
        // The method is written with writeParcelable, which includes the class name, so the reader
        // must supply OrderLogisticsMethod's class loader.
        dest.writeParcelable(orderLogisticsMethod, flags);
        dest.writeInt(fee);
        // A typed list carries no class names, so the reader names OrderLogisticsItem.CREATOR
        // itself.
        dest.writeTypedList(itemList);
    }

    public static final Creator<OrderLogistics> CREATOR = new Creator<OrderLogistics>() {
        @Override
        public OrderLogistics createFromParcel(Parcel in) {
            // Five strings come back first, then the method, the fee and the list. Any change to
            // the write order must be mirrored here.
            OrderLogistics orderLogistics = new OrderLogistics();
            orderLogistics.setName(in.readString());
            orderLogistics.setPhone(in.readString());
            orderLogistics.setAddress(in.readString());
            orderLogistics.setZipcode(in.readString());
            orderLogistics.setDeliveryNote(in.readString());
            orderLogistics.setOrderLogisticsMethod(in.<OrderLogisticsMethod>readParcelable(OrderLogisticsMethod.class.getClassLoader()));
            orderLogistics.setFee(in.readInt());
            List<OrderLogisticsItem> itemList = new ArrayList<>();
            in.readTypedList(itemList, OrderLogisticsItem.CREATOR);
            orderLogistics.setItemList(itemList);
            return orderLogistics;
        }

        @Override
        public OrderLogistics[] newArray(int size) {
            return new OrderLogistics[size];
        }
    };
}
