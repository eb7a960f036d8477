/*
 * Moves one shipment status between Android components or through Java serialization.
 * createFromParcel reads the values through the setters in the sequence writeToParcel writes them.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One shipment status: its id, the carrier's message and the time. The parcel order is id,
 * message, time.
 */
public class OrderLogisticsItemStatus implements Parcelable, Serializable {

    private String id;
    private String message;
    /**
     * time is a plain long and is 0 when never set.
     */
    private long time;

    public void setId(String id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(message);
        // The long is written last, after both strings, and is read last as well.
        dest.writeLong(time);
    }

    public static final Creator<OrderLogisticsItemStatus> CREATOR = new Creator<OrderLogisticsItemStatus>() {
        @Override
        public OrderLogisticsItemStatus createFromParcel(Parcel in) {
            // The two strings are read before the long. Swapping them would silently exchange the
            // id and the message.
            OrderLogisticsItemStatus status = new OrderLogisticsItemStatus();
            status.setId(in.readString());
            status.setMessage(in.readString());
            status.setTime(in.readLong());
            return status;
        }

        @Override
        public OrderLogisticsItemStatus[] newArray(int size) {
            return new OrderLogisticsItemStatus[size];
        }
    };
}
