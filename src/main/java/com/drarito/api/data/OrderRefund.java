/*
 * Holds one refund record so it can be passed between Android components as a Parcelable or
 * written with Java serialization. The outer class holds identifiers, free text, four RefundStatus
 * slots, two long timestamps, a list of RefundStatusLog entries and an int total. Both nested
 * types are Parcelable themselves and are written inline by the outer writeToParcel. Each
 * writeToParcel and its matching CREATOR.createFromParcel share one fixed field order, because a
 * Parcel is read back by position with no field names. Any field added, removed or reordered must
 * therefore change both sides together.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * zh-tw: 退款單
 */
public class OrderRefund implements Parcelable, Serializable
{
    //zh-tw: 退款編號
    private String id;

    //zh-tw: 訂單編號
    private String orderId;

    private String refundData;

    private String content;

    //zh-tw: 退款狀態
    private RefundStatus refundStatus;

    //zh-tw: 物流狀態
    private RefundStatus refundLogiStatus;

    //zh-tw: 退款退款狀態
    private RefundStatus refundRefundStatus;

    //zh-tw: 退款取消狀態
    private RefundStatus refundCancelStatus;

    //zh-tw: 資料建立時間
    private long createdDateTime;

    //zh-tw: 資料更新時間
    private long updatedDateTime;

    /**
     * After a Parcel round trip this list is never null, because createFromParcel always installs
     * a new ArrayList. On an object built only through setters it stays null until set.
     */
    private List<RefundStatusLog> statusLogList;

    private int total;

    public String getId()
    {
        return id;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public void setOrderId(final String orderId)
    {
        this.orderId = orderId;
    }

    public String getRefundData()
    {
        return refundData;
    }

    public void setRefundData(final String refundData)
    {
        this.refundData = refundData;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(final String content)
    {
        this.content = content;
    }

    public RefundStatus getRefundStatus()
    {
        return refundStatus;
    }

    public void setRefundStatus(final RefundStatus refundStatus)
    {
        this.refundStatus = refundStatus;
    }

    public RefundStatus getRefundLogiStatus()
    {
        return refundLogiStatus;
    }

    public void setRefundLogiStatus(final RefundStatus refundLogiStatus)
    {
        this.refundLogiStatus = refundLogiStatus;
    }

    public RefundStatus getRefundRefundStatus()
    {
        return refundRefundStatus;
    }

    public void setRefundRefundStatus(final RefundStatus refundRefundStatus)
    {
        this.refundRefundStatus = refundRefundStatus;
    }

    public RefundStatus getRefundCancelStatus()
    {
        return refundCancelStatus;
    }

    public void setRefundCancelStatus(final RefundStatus refundCancelStatus)
    {
        this.refundCancelStatus = refundCancelStatus;
    }

    public long getCreatedDateTime()
    {
        return createdDateTime;
    }

    public void setCreatedDateTime(final long createdDateTime)
    {
        this.createdDateTime = createdDateTime;
    }

    public long getUpdatedDateTime()
    {
        return updatedDateTime;
    }

    public void setUpdatedDateTime(final long updatedDateTime)
    {
        this.updatedDateTime = updatedDateTime;
    }

    public List<RefundStatusLog> getStatusLogList()
    {
        return statusLogList;
    }

    public void setStatusLogList(final List<RefundStatusLog> statusLogList)
    {
        this.statusLogList = statusLogList;
    }

    public int getTotal()
    {
        return total;
    }

    public void setTotal(final int total)
    {
        this.total = total;
    }

    /**
     * Returning 0 declares that the flattened form carries no file descriptors. The nested types
     * return the same.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The write order is four strings, four RefundStatus parcelables, two longs, the log list,
        // then the int. createFromParcel reads in exactly this order, and the two must stay in
        // step.
        dest.writeString(this.id);
        dest.writeString(this.orderId);
        dest.writeString(this.refundData);
        dest.writeString(this.content);
        // writeParcelable stores the RefundStatus class name ahead of its fields, which is why the
        // reader passes RefundStatus's class loader. Each slot is written by value, so two slots
        // holding the same object come back as two separate copies.
        dest.writeParcelable(this.refundStatus, flags);
        dest.writeParcelable(this.refundLogiStatus, flags);
        dest.writeParcelable(this.refundRefundStatus, flags);
        dest.writeParcelable(this.refundCancelStatus, flags);
        dest.writeLong(this.createdDateTime);
        dest.writeLong(this.updatedDateTime);
        // writeTypedList writes a count and then each entry through its own writeToParcel, with no
        // class name per item. The reader must therefore name RefundStatusLog.CREATOR explicitly.
        dest.writeTypedList(this.statusLogList);
        dest.writeInt(this.total);
    }

    /**
     * A numeric id with a name, used by the four status slots of the outer refund and by each log
     * entry. It is parceled as an int followed by a string.
     */
    public static class RefundStatus implements Parcelable, Serializable
    {
        private int id;

        private String name;

        public int getId()
        {
            return id;
        }

        public void setId(final int id)
        {
            this.id = id;
        }

        public String getName()
        {
            return name;
        }

        public void setName(final String name)
        {
            this.name = name;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            // id goes before name, and createFromParcel below reads them in that same order.
            dest.writeInt(this.id);
            dest.writeString(this.name);
        }

        /**
         * Parcelable needs a public static field named CREATOR, and readParcelable looks it up by
         * that name to rebuild instances.
         */
        public static final Parcelable.Creator<RefundStatus> CREATOR = new Parcelable.Creator<RefundStatus>()
        {

            @Override
            public RefundStatus createFromParcel(final Parcel source)
            {
                // Built through the implicit no-argument constructor and the setters, so that
                // constructor must stay accessible.
                RefundStatus refundStatus = new RefundStatus();

                refundStatus.setId(source.readInt());
                refundStatus.setName(source.readString());

                return refundStatus;
            }

            @Override
            public RefundStatus[] newArray(final int size)
            {
                // Lets Parcel allocate a typed array. Every element starts as null.
                return new RefundStatus[size];
            }
        };
    }

    /**
     * One entry of the refund's status history: an id, the RefundStatus at that point, a text note
     * and a creation time, parceled in that order.
     */
    public static class RefundStatusLog implements Parcelable, Serializable
    {
        private String id;

        private RefundStatus refundStatus;

        private String content;

        private long createdDateTime;

        public String getId()
        {
            return id;
        }

        public void setId(final String id)
        {
            this.id = id;
        }

        public RefundStatus getRefundStatus()
        {
            return refundStatus;
        }

        public void setRefundStatus(final RefundStatus refundStatus)
        {
            this.refundStatus = refundStatus;
        }

        public String getContent()
        {
            return content;
        }

        public void setContent(final String content)
        {
            this.content = content;
        }

        public long getCreatedDateTime()
        {
            return createdDateTime;
        }

        public void setCreatedDateTime(final long createdDateTime)
        {
            this.createdDateTime = createdDateTime;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            dest.writeString(this.id);
            // The status is nested through writeParcelable, so its class name comes before its own
            // int and string.
            dest.writeParcelable(this.refundStatus, flags);
            dest.writeString(this.content);
            dest.writeLong(this.createdDateTime);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Parcelable.Creator<RefundStatusLog> CREATOR = new Parcelable.Creator<RefundStatusLog>()
        {

            @Override
            public RefundStatusLog createFromParcel(final Parcel source)
            {
                RefundStatusLog statusLog = new RefundStatusLog();

                statusLog.setId(source.readString());
                // Reads the nested status with RefundStatus's class loader to match the write
                // side. Reading it out of order would move content and createdDateTime onto the
                // wrong bytes.
                statusLog.setRefundStatus(source.readParcelable(RefundStatus.class.getClassLoader()));
                statusLog.setContent(source.readString());
                statusLog.setCreatedDateTime(source.readLong());

                return statusLog;
            }

            @Override
            public RefundStatusLog[] newArray(final int size)
            {
                return new RefundStatusLog[size];
            }
        };
    }

    /**
     * Rebuilds an OrderRefund field by field from a Parcel produced by writeToParcel above.
     */
    public static final Parcelable.Creator<OrderRefund> CREATOR = new Parcelable.Creator<OrderRefund>()
    {

        @Override
        public OrderRefund createFromParcel(final Parcel source)
        {
            OrderRefund orderRefund = new OrderRefund();

            orderRefund.setId(source.readString());
            orderRefund.setOrderId(source.readString());
            orderRefund.setRefundData(source.readString());
            orderRefund.setContent(source.readString());
            // The four status slots are read in the same order they were written: status,
            // logistics, refund, cancel.
            orderRefund.setRefundStatus(source.readParcelable(RefundStatus.class.getClassLoader()));
            orderRefund.setRefundLogiStatus(source.readParcelable(RefundStatus.class.getClassLoader()));
            orderRefund.setRefundRefundStatus(source.readParcelable(RefundStatus.class.getClassLoader()));
            orderRefund.setRefundCancelStatus(source.readParcelable(RefundStatus.class.getClassLoader()));
            orderRefund.setCreatedDateTime(source.readLong());
            orderRefund.setUpdatedDateTime(source.readLong());
            // readTypedList fills this fresh list in place, calling RefundStatusLog.CREATOR once
            // for each entry. The result is never null and is empty when no entries were written.
            List<RefundStatusLog> statusLogList = new ArrayList<>();
            source.readTypedList(statusLogList, RefundStatusLog.CREATOR);
            orderRefund.setStatusLogList(statusLogList);
            // total is read last because writeToParcel writes it after the log list.
            orderRefund.setTotal(source.readInt());

            return orderRefund;
        }

        @Override
        public OrderRefund[] newArray(final int size)
        {
            return new OrderRefund[size];
        }
    };
}
