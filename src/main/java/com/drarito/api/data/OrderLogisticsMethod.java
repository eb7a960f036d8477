/*
 * Moves one delivery method between Android components or through Java serialization.
 * createFromParcel reads back through the setters what writeToParcel wrote, in the same sequence.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A delivery method an order can use, with its fee. Its id is what modifyOrder sends as
 * logistics_id. The parcel order is id, name, fee.
 */
public class OrderLogisticsMethod implements Parcelable, Serializable {

    private String id;
    private String name;
    /**
     * fee is an int and is 0 when the server gave none or it was never set.
     */
    private int fee;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // The int fee is written last, so it must also be read last.
        dest.writeInt(fee);
    }

    public static final Creator<OrderLogisticsMethod> CREATOR = new Creator<OrderLogisticsMethod>() {
        @Override
        public OrderLogisticsMethod createFromParcel(Parcel in) {
            // Reads two strings and then the int; a read of the wrong type at any step would
            // misread what follows.
            OrderLogisticsMethod method = new OrderLogisticsMethod();
            method.setId(in.readString());
            method.setName(in.readString());
            method.setFee(in.readInt());
            return method;
        }

        @Override
        public OrderLogisticsMethod[] newArray(int size) {
            return new OrderLogisticsMethod[size];
        }
    };
}
