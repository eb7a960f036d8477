package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One of an order's five statuses: an int id (the values getOrderList filters on), its title and
 * the time it last changed. The parcel order is id, title, lastModified.
 */
public class OrderStatus implements Parcelable, Serializable {

    private int id;
    private String title;
    private long lastModified;

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeLong(lastModified);
    }

    public static final Creator<OrderStatus> CREATOR = new Creator<OrderStatus>() {
        @Override
        public OrderStatus createFromParcel(Parcel in) {
            OrderStatus orderStatus = new OrderStatus();
            orderStatus.setId(in.readInt());
            orderStatus.setTitle(in.readString());
            orderStatus.setLastModified(in.readLong());
            return orderStatus;
        }

        @Override
        public OrderStatus[] newArray(int size) {
            return new OrderStatus[size];
        }
    };
}
