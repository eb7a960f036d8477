package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One choice inside a payment method, such as a bank or a store chain: a key and its name. The
 * parcel order is key, name.
 */
public class OrderPaymentOption implements Parcelable, Serializable {

    private String key;
    private String name;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
    }

    public static final Creator<OrderPaymentOption> CREATOR = new Creator<OrderPaymentOption>() {
        @Override
        public OrderPaymentOption createFromParcel(Parcel in) {
            OrderPaymentOption option = new OrderPaymentOption();
            option.setKey(in.readString());
            option.setName(in.readString());
            return option;
        }

        @Override
        public OrderPaymentOption[] newArray(int size) {
            return new OrderPaymentOption[size];
        }
    };
}
