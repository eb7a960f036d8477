/*
 * Holds three int point balances and a list of SkykingWalletDetail entries, and parcels them as
 * three ints followed by a typed list. createFromParcel reads the ints back in the same uni,
 * consume, company order and rebuilds the list with SkykingWalletDetail.CREATOR. SkykingAccount
 * nests one of these through writeParcelable. The three balances are stored as given and are never
 * computed from the detail list.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * zh-tw: SKYKING 錢包
 */
public class SkykingWallet implements Parcelable, Serializable
{

    /**
     * zh-tw: 萬點數
     */
    private int walletUni;

    /**
     * zh-tw: 消費點數
     */
    private int walletConsume;

    /**
     * zh-tw: 企業點數
     */
    private int walletCompany;

    /**
     * zh-tw: 消費明細
     */
    private List<SkykingWalletDetail> skykingWalletDetailList;

    public int getWalletUni()
    {
        return walletUni;
    }

    public void setWalletUni(int walletUni)
    {
        this.walletUni = walletUni;
    }

    public int getWalletConsume()
    {
        return walletConsume;
    }

    public void setWalletConsume(int walletConsume)
    {
        this.walletConsume = walletConsume;
    }

    public int getWalletCompany()
    {
        return walletCompany;
    }

    public void setWalletCompany(int walletCompany)
    {
        this.walletCompany = walletCompany;
    }

    public List<SkykingWalletDetail> getSkykingWalletDetailList()
    {
        return skykingWalletDetailList;
    }

    public void setSkykingWalletDetailList(List<SkykingWalletDetail> skykingWalletDetailList)
    {
        this.skykingWalletDetailList = skykingWalletDetailList;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // These three ints share one type, so swapping their order here or in createFromParcel
        // would exchange the balances without any error.
        dest.writeInt(this.walletUni);
        dest.writeInt(this.walletConsume);
        dest.writeInt(this.walletCompany);
        // The list carries a count and each entry's fields but no class name per entry. That is
        // why the reader must supply SkykingWalletDetail.CREATOR.
        dest.writeTypedList(this.skykingWalletDetailList);

    }

    public static final Parcelable.Creator<SkykingWallet> CREATOR = new Parcelable.Creator<SkykingWallet>()
    {

        @Override
        public SkykingWallet createFromParcel(final Parcel source)
        {
            SkykingWallet skykingWallet = new SkykingWallet();
            skykingWallet.setWalletUni(source.readInt());
            skykingWallet.setWalletConsume(source.readInt());
            skykingWallet.setWalletCompany(source.readInt());
            // Filled in place by readTypedList, so the detail list of a parceled wallet is never
            // null and is empty when no entries were written.
            List<SkykingWalletDetail> skykingWalletDetailList = new ArrayList<>();
            source.readTypedList(skykingWalletDetailList, SkykingWalletDetail.CREATOR);
            skykingWallet.setSkykingWalletDetailList(skykingWalletDetailList);
            return skykingWallet;
        }

        @Override
        public SkykingWallet[] newArray(final int size)
        {
            // Lets Parcel allocate a typed array of the given size, with every element null.
            return new SkykingWallet[size];
        }
    };
}
