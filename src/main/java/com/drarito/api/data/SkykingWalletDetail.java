/*
 * Holds one wallet transaction: three int point amounts and four strings for note, creation time,
 * inOut and keep. It parcels the ints first and then the strings. createFromParcel reads them back
 * by position in the identical order, so the seven writes and seven reads must stay aligned.
 * SkykingWallet carries a list of these through writeTypedList and readTypedList.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * zh-tw:
 * SKYKING 錢包消費明細
 */
public class SkykingWalletDetail implements Parcelable, Serializable
{

    /**
     * zh-tw: 萬點數
     */
    private int uni;

    /**
     * zh-tw: 消費點數
     */
    private int consume;

    /**
     * zh-tw: 企業點數
     */
    private int company;

    /**
     * zh-tw: 消費備註
     */
    private String note;

    /**
     * zh-tw: 建立時間
     */
    private String createTime;

    /**
     * zh-tw: 收支
     */
    private String inOut;

    private String keep;

    public int getUni()
    {
        return uni;
    }

    public void setUni(int uni)
    {
        this.uni = uni;
    }

    public int getConsume()
    {
        return consume;
    }

    public void setConsume(int consume)
    {
        this.consume = consume;
    }

    public int getCompany()
    {
        return company;
    }

    public void setCompany(int company)
    {
        this.company = company;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    public String getInOut()
    {
        return inOut;
    }

    public void setInOut(String inOut)
    {
        this.inOut = inOut;
    }

    public String getKeep()
    {
        return keep;
    }

    public void setKeep(String keep)
    {
        this.keep = keep;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The amounts are written as raw ints with no sign or range check. inOut travels
        // separately as a string and is never applied to them.
        dest.writeInt(this.uni);
        dest.writeInt(this.consume);
        dest.writeInt(this.company);
        // Four strings follow. Like the ints, neighbours of the same type such as note and
        // createTime would swap silently if the read order drifted. A null in any of them comes
        // back as null.
        dest.writeString(this.note);
        dest.writeString(this.createTime);
        dest.writeString(this.inOut);
        dest.writeString(this.keep);
    }

    public static final Parcelable.Creator<SkykingWalletDetail> CREATOR = new Parcelable.Creator<SkykingWalletDetail>()
    {

        @Override
        public SkykingWalletDetail createFromParcel(final Parcel source)
        {
            // Built with the implicit no-argument constructor. The three ints are restored first
            // and the four strings after them, matching writeToParcel.
            SkykingWalletDetail skykingWalletDetail = new SkykingWalletDetail();
            skykingWalletDetail.setUni(source.readInt());
            skykingWalletDetail.setConsume(source.readInt());
            skykingWalletDetail.setCompany(source.readInt());
            skykingWalletDetail.setNote(source.readString());
            skykingWalletDetail.setCreateTime(source.readString());
            skykingWalletDetail.setInOut(source.readString());
            skykingWalletDetail.setKeep(source.readString());
            return skykingWalletDetail;
        }

        @Override
        public SkykingWalletDetail[] newArray(final int size)
        {
            // Lets Parcel allocate a typed array of the given size. The elements start as null.
            return new SkykingWalletDetail[size];
        }
    };
}
