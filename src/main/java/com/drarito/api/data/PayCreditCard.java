/*
 * Holds a trade number and a long expiry time, and parcels them as a string followed by a long.
 * createFromParcel reads tradeNumber first and expiredTime second, in the same order writeToParcel
 * uses. Changing one side without the other would misread every field after the change.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * zh-tw: 信用卡付款資訊
 */
public class PayCreditCard implements Parcelable, Serializable
{

    //zh-tw: 交易單號
    private String tradeNumber;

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

    public String getTradeNumber()
    {
        return tradeNumber;
    }

    public void setTradeNumber(final String tradeNumber)
    {
        this.tradeNumber = tradeNumber;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The string must precede the long here, mirroring the reads in CREATOR below. A null
        // tradeNumber comes back as null.
        dest.writeString(this.tradeNumber);
        dest.writeLong(this.expiredTime);
    }

    public static final Parcelable.Creator<PayCreditCard> CREATOR = new Parcelable.Creator<PayCreditCard>()
    {

        @Override
        public PayCreditCard createFromParcel(final Parcel source)
        {
            PayCreditCard payCreditCard = new PayCreditCard();

            payCreditCard.setTradeNumber(source.readString());
            payCreditCard.setExpiredTime(source.readLong());

            return payCreditCard;
        }

        @Override
        public PayCreditCard[] newArray(final int size)
        {
            return new PayCreditCard[size];
        }
    };
}
