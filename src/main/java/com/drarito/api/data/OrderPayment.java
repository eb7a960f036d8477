/*
 * Holds an order's payment details: identifier and name, a fee, two free-form data strings, a list
 * of payment options, a transaction id, and the billing receiver's name, phone, zipcode and
 * address. Apart from accessors, it only flattens itself into a Parcel. It writes the eleven
 * fields in a fixed sequence that CREATOR.createFromParcel reads back in the same sequence.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderPayment implements Parcelable, Serializable {

    private String id;
    private String name;
    private int fee;
    /**
     * data and opsData are opaque strings here; the class stores and parcels them without parsing.
     */
    private String data;
    /**
     * May be null until set. After a Parcel round trip it is a non-null ArrayList, empty when the
     * writer had null.
     */
    private List<OrderPaymentOption> orderPaymentOptionList;
    private String opsData;
    private String txid;
    private String billingReceiverName;
    private String billingReceiverPhone;
    private String billingReceiverZipcode;
    private String billingReceiverAddress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<OrderPaymentOption> getOrderPaymentOptionList() {
        return orderPaymentOptionList;
    }

    public void setOrderPaymentOptionList(List<OrderPaymentOption> orderPaymentOptionList) {
        this.orderPaymentOptionList = orderPaymentOptionList;
    }

    public String getOpsData() {
        return opsData;
    }

    public void setOpsData(String opsData) {
        this.opsData = opsData;
    }

    public String getTxid() {
        return txid;
    }

    public void setTxid(String txid) {
        this.txid = txid;
    }

    public String getBillingReceiverName() {
        return billingReceiverName;
    }

    public void setBillingReceiverName(String billingReceiverName) {
        this.billingReceiverName = billingReceiverName;
    }

    public String getBillingReceiverPhone() {
        return billingReceiverPhone;
    }

    public void setBillingReceiverPhone(String billingReceiverPhone) {
        this.billingReceiverPhone = billingReceiverPhone;
    }

    public String getBillingReceiverZipcode() {
        return billingReceiverZipcode;
    }

    public void setBillingReceiverZipcode(String billingReceiverZipcode) {
        this.billingReceiverZipcode = billingReceiverZipcode;
    }

    public String getBillingReceiverAddress() {
        return billingReceiverAddress;
    }

    public void setBillingReceiverAddress(String billingReceiverAddress) {
        this.billingReceiverAddress = billingReceiverAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fee is the only int, and the option list sits between data and opsData. A reader
        // that reads a string where the list count is expected would shift every later field, so
        // both methods must change together.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(fee);
        dest.writeString(data);
        // writeTypedList writes the size, or -1 for null, then each option through
        // OrderPaymentOption's own writeToParcel.
        dest.writeTypedList(orderPaymentOptionList);
        dest.writeString(opsData);
        dest.writeString(txid);
        dest.writeString(billingReceiverName);
        dest.writeString(billingReceiverPhone);
        dest.writeString(billingReceiverZipcode);
        dest.writeString(billingReceiverAddress);
    }

    public static final Creator<OrderPayment> CREATOR = new Creator<OrderPayment>() {
        @Override
        public OrderPayment createFromParcel(Parcel in) {
            OrderPayment orderPayment = new OrderPayment();
            orderPayment.setId(in.readString());
            orderPayment.setName(in.readString());
            orderPayment.setFee(in.readInt());
            orderPayment.setData(in.readString());
            List<OrderPaymentOption> orderPaymentOptionList = new ArrayList<>();
            in.readTypedList(orderPaymentOptionList, OrderPaymentOption.CREATOR);
            orderPayment.setOrderPaymentOptionList(orderPaymentOptionList);
            orderPayment.setOpsData(in.readString());
            orderPayment.setTxid(in.readString());
            // The four billing receiver strings are read as name, phone, zipcode, then address,
            // matching the writer. They are all Strings, so a swap here would not fail but would
            // put values into the wrong fields.
            orderPayment.setBillingReceiverName(in.readString());
            orderPayment.setBillingReceiverPhone(in.readString());
            orderPayment.setBillingReceiverZipcode(in.readString());
            orderPayment.setBillingReceiverAddress(in.readString());
            return orderPayment;
        }

        @Override
        public OrderPayment[] newArray(int size) {
            return new OrderPayment[size];
        }
    };
}
