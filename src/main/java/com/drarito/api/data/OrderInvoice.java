/*
 * Moves one order invoice between Android components or through Java serialization.
 * createFromParcel reads back through the setters exactly what writeToParcel wrote, in the same
 * sequence.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Invoice of an order. A type the server left out stays null. The parcel order is id, name, type,
 * taxId, date.
 */
public class OrderInvoice implements Parcelable, Serializable {

    private String id;
    private String name;
    private String type;
    private String taxId;
    /**
     * date is a plain long and is 0 when it was never set.
     */
    private long date;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(taxId);
        // The long goes last, after the four strings; the reader must keep that position.
        dest.writeLong(date);
    }

    public static final Creator<OrderInvoice> CREATOR = new Creator<OrderInvoice>() {
        @Override
        public OrderInvoice createFromParcel(Parcel in) {
            // Reads four strings and then the long. Swapping two string reads would silently
            // exchange those values, for example name and taxId.
            OrderInvoice orderInvoice = new OrderInvoice();
            orderInvoice.setId(in.readString());
            orderInvoice.setName(in.readString());
            orderInvoice.setType(in.readString());
            orderInvoice.setTaxId(in.readString());
            orderInvoice.setDate(in.readLong());
            return orderInvoice;
        }

        @Override
        public OrderInvoice[] newArray(int size) {
            return new OrderInvoice[size];
        }
    };
}
