/*
 * Extends ShoppingAccount with member profile fields, a nested SkykingWallet and a list of
 * SkykingChannelPlan, and flattens the whole object, inherited credentials included, into a
 * Parcel. writeToParcel first writes the account, password and token taken from the superclass
 * getters, then thirteen fields of its own in a fixed order. CREATOR builds an empty instance with
 * the no-argument constructor and restores every value through the setters in that same order. The
 * wallet travels as a nested Parcelable and the plans as a typed list, each rebuilt by its own
 * CREATOR.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * zh-tw:
 * SKYKING 帳號
 */
public class SkykingAccount extends ShoppingAccount implements Parcelable, Serializable
{

    /**
     * zh-tw: 國家
     */
    private String country;

    /**
     * zh-tw: 會員姓名
     */
    private String name;

    /**
     * zh-tw: 會員性別
     */
    private String gender;

    /**
     * zh-tw: 身分證
     */
    private String identity;

    /**
     * zh-tw: 電話
     */
    private String phone;

    /**
     * zh-tw: 電子郵件
     */
    private String email;

    /**
     * zh-tw: 推薦人
     */
    private String recommend;

    /**
     * zh-tw: 最後編輯時間
     */
    private String lastedit;

    /**
     * zh-tw: SKYKING 錢包
     */
    private SkykingWallet skykingWallet;

    /**
     * zh-tw: 生日資訊
     */
    private String birthday;

    /**
     * zh-tw: 郵遞區號
     */
    private String zipcode;

    /**
     * zh-tw: 地址資訊
     */
    private String address;

    /**
     * zh-tw: SKYKING 頻道方案清單
     */
    private List<SkykingChannelPlan> skykingChannelPlanList;

    /**
     * The three constructors only forward to the matching ShoppingAccount constructors.
     * createFromParcel relies on this one and sets account, password and token afterwards through
     * setters.
     */
    public SkykingAccount()
    {
        super();
    }

    /**
     * Every profile field, the wallet and the plan list stay null until set.
     */
    public SkykingAccount(final String account, final String password)
    {
        super(account, password);
    }

    public SkykingAccount(final String account, final String password, final String token)
    {
        super(account, password, token);
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getGender()
    {
        return gender;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public String getIdentity()
    {
        return identity;
    }

    public void setIdentity(String identity)
    {
        this.identity = identity;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getRecommend()
    {
        return recommend;
    }

    public void setRecommend(String recommend)
    {
        this.recommend = recommend;
    }

    public String getLastedit()
    {
        return lastedit;
    }

    public void setLastedit(String lastedit)
    {
        this.lastedit = lastedit;
    }

    public SkykingWallet getSkykingWallet()
    {
        return skykingWallet;
    }

    public void setSkykingWallet(SkykingWallet skykingWallet)
    {
        this.skykingWallet = skykingWallet;
    }

    public String getBirthday()
    {
        return birthday;
    }

    public void setBirthday(String birthday)
    {
        this.birthday = birthday;
    }

    public String getZipcode()
    {
        return zipcode;
    }

    public void setZipcode(String zipcode)
    {
        this.zipcode = zipcode;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public List<SkykingChannelPlan> getSkykingChannelPlanList()
    {
        return skykingChannelPlanList;
    }

    public void setSkykingChannelPlanList(List<SkykingChannelPlan> skykingChannelPlanList)
    {
        this.skykingChannelPlanList = skykingChannelPlanList;
    }

    /**
     * Returns 0 because the parceled data holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The three inherited values are written first through getters, because the fields
        // themselves sit in ShoppingAccount. Only these three inherited values are parceled.
        dest.writeString(this.getAccount());
        dest.writeString(this.getPassword());
        dest.writeString(this.getToken());
        dest.writeString(this.country);
        dest.writeString(this.name);
        dest.writeString(this.gender);
        dest.writeString(this.identity);
        dest.writeString(this.phone);
        dest.writeString(this.email);
        dest.writeString(this.recommend);
        dest.writeString(this.lastedit);
        // writeParcelable puts the wallet's class name before its data. The reader matches it with
        // readParcelable and SkykingWallet's class loader, and a null wallet stays null.
        dest.writeParcelable(this.skykingWallet, flags);
        dest.writeString(this.birthday);
        dest.writeString(this.zipcode);
        dest.writeString(this.address);
        // Written last. createFromParcel reads it last into a new ArrayList using
        // SkykingChannelPlan.CREATOR.
        dest.writeTypedList(this.skykingChannelPlanList);
    }

    public static final Parcelable.Creator<SkykingAccount> CREATOR = new Parcelable.Creator<SkykingAccount>()
    {

        @Override
        public SkykingAccount createFromParcel(final Parcel source)
        {
            // Starts from the no-argument constructor. Account, password and token are then
            // restored through setters in the order they were written.
            SkykingAccount skykingAccount = new SkykingAccount();
            skykingAccount.setAccount(source.readString());
            skykingAccount.setPassword(source.readString());
            skykingAccount.setToken(source.readString());
            // The next eight reads are all strings. A shift of even one position would move values
            // between fields silently, with no error.
            skykingAccount.setCountry(source.readString());
            skykingAccount.setName(source.readString());
            skykingAccount.setGender(source.readString());
            skykingAccount.setIdentity(source.readString());
            skykingAccount.setPhone(source.readString());
            skykingAccount.setEmail(source.readString());
            skykingAccount.setRecommend(source.readString());
            skykingAccount.setLastedit(source.readString());
            // The wallet is rebuilt with SkykingWallet's class loader, which resolves the class
            // name written by writeParcelable.
            skykingAccount.setSkykingWallet(source.readParcelable(SkykingWallet.class.getClassLoader()));
            skykingAccount.setBirthday(source.readString());
            skykingAccount.setZipcode(source.readString());
            skykingAccount.setAddress(source.readString());
            // A fresh list is filled in place, so after reading the plan list is never null and is
            // empty when no plans were written.
            List<SkykingChannelPlan> skykingChannelPlanList = new ArrayList<>();
            source.readTypedList(skykingChannelPlanList,SkykingChannelPlan.CREATOR);
            skykingAccount.setSkykingChannelPlanList(skykingChannelPlanList);
            return skykingAccount;
        }

        @Override
        public SkykingAccount[] newArray(final int size)
        {
            // Lets Parcel allocate a typed array of the given size. The elements start as null.
            return new SkykingAccount[size];
        }
    };
}
