/*
 * Pairs an order status string with a long creation time and carries the pair through a Parcel or
 * Java serialization. writeToParcel writes the string and then the long, and CREATOR reads them
 * back in that same order through the setters, so the two must change together.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 訂單狀態時間詳細資訊
 */
public class OrderStatusTime implements Parcelable, Serializable
{

    /**
     * order status
     */
    private String status;

    /**
     * 建立時間
     */
    private long created_date_time;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public long getCreated_date_time()
    {
        return created_date_time;
    }

    public void setCreated_date_time(long created_date_time)
    {
        this.created_date_time = created_date_time;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // These two writes fix the order that createFromParcel below depends on. A null status
        // survives, since Parcel strings carry a null marker.
        dest.writeString(this.status);
        dest.writeLong(this.created_date_time);
    }

    public static final Creator<OrderStatusTime> CREATOR = new Creator<OrderStatusTime>()
    {
        @Override
        public OrderStatusTime createFromParcel(final Parcel source)
        {
            OrderStatusTime orderStatusTime = new OrderStatusTime();
            orderStatusTime.setStatus(source.readString());
            orderStatusTime.setCreated_date_time(source.readLong());
            return orderStatusTime;
        }

        @Override
        public OrderStatusTime[] newArray(final int size)
        {
            return new OrderStatusTime[size];
        }
    };


}
