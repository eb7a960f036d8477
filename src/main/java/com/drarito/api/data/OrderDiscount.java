/*
 * Moves one order discount between Android components or through Java serialization.
 * createFromParcel reads each value back through the setters in the same sequence writeToParcel
 * writes it.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One discount applied to an order, with the company that grants it. The parcel order is id,
 * companyId, companyName, type, total, description, refundId.
 */
public class OrderDiscount implements Parcelable, Serializable {

    /**
     * This id is an int rather than a String, so it is written with writeInt and is 0 when never
     * set.
     */
    private int id;
    private String companyId;
    private String companyName;
    private String type;
    /**
     * total is an int and is 0 when the discount was never given one.
     */
    private int total;
    private String description;
    private String refundId;

    public void setId(int id) {
        this.id = id;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setDescription(String description) {
        this.description = description;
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
        // Ints and strings alternate here. A read of the wrong type at any position would misread
        // every value after it.
        dest.writeInt(id);
        dest.writeString(companyId);
        dest.writeString(companyName);
        dest.writeString(type);
        dest.writeInt(total);
        dest.writeString(description);
        dest.writeString(refundId);
    }

    public static final Creator<OrderDiscount> CREATOR = new Creator<OrderDiscount>() {
        @Override
        public OrderDiscount createFromParcel(Parcel in) {
            // Mirrors writeToParcel step by step; a new field must be added at the same position
            // in both methods.
            OrderDiscount orderDiscount = new OrderDiscount();
            orderDiscount.setId(in.readInt());
            orderDiscount.setCompanyId(in.readString());
            orderDiscount.setCompanyName(in.readString());
            orderDiscount.setType(in.readString());
            orderDiscount.setTotal(in.readInt());
            orderDiscount.setDescription(in.readString());
            orderDiscount.setRefundId(in.readString());
            return orderDiscount;
        }

        @Override
        public OrderDiscount[] newArray(int size) {
            return new OrderDiscount[size];
        }
    };
}
