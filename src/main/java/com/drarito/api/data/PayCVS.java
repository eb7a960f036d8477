/*
 * Holds a payment number and a long expiry time, and parcels them as a string followed by a long.
 * The fields are declared in a different order from the accessors, but only the writeToParcel
 * order matters. createFromParcel reads paymentNO first and expiredTime second to match it.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * zh-tw: 超商代碼付款資訊
 */
public class PayCVS implements Parcelable, Serializable
{

    //zh-tw: 付款號碼
    private String paymentNO;

    //zh-tw: 付款到期時間
    private long expiredTime;

    public long getExpiredTime()
    {
        return expiredTime;
    }

    public void setExpiredTime(final long expiredTime)
    {
        this.expiredTime = expiredTime;
    }

    public String getPaymentNO()
    {
        return paymentNO;
    }

    public void setPaymentNO(final String paymentNO)
    {
        this.paymentNO = paymentNO;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // A null paymentNO comes back as null, because Parcel strings carry a null marker.
        dest.writeString(this.paymentNO);
        dest.writeLong(this.expiredTime);
    }

    public static final Parcelable.Creator<PayCVS> CREATOR = new Parcelable.Creator<PayCVS>()
    {

        @Override
        public PayCVS createFromParcel(final Parcel source)
        {
            PayCVS payCVS = new PayCVS();

            payCVS.setPaymentNO(source.readString());
            payCVS.setExpiredTime(source.readLong());

            return payCVS;
        }

        @Override
        public PayCVS[] newArray(final int size)
        {
            return new PayCVS[size];
        }
    };
}
