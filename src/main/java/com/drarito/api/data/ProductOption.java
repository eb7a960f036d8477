/*
 * Holds one product variant and round-trips it through a Parcel, with writeToParcel and CREATOR
 * walking the eight fields in the same order and with the same types. Product writes its list of
 * options with writeTypedList and reads them back with this CREATOR, so this layout is also part
 * of Product's parcel. Only setters exist, so the parcel code is the only place here that reads
 * the fields.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A variant of a product with its own price, stock, shipping fee and trial period. The parcel
 * order is id, name, description, image, price, availableCount, shippingFee, trialPeriod.
 */
public class ProductOption implements Parcelable, Serializable {

    private long id;
    private String name;
    private String description;
    private String image;
    private int price;
    private int availableCount;
    private int shippingFee;
    private int trialPeriod;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setAvailableCount(int availableCount) {
        this.availableCount = availableCount;
    }

    public void setShippingFee(int shippingFee) {
        this.shippingFee = shippingFee;
    }

    public void setTrialPeriod(int trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is a long, then three strings, then four ints; CREATOR reads exactly this
        // shape.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image);
        // Price, stock, shipping fee and trial period are plain ints, with no unit kept alongside
        // them.
        dest.writeInt(price);
        dest.writeInt(availableCount);
        dest.writeInt(shippingFee);
        dest.writeInt(trialPeriod);
    }

    public static final Creator<ProductOption> CREATOR = new Creator<ProductOption>() {
        @Override
        public ProductOption createFromParcel(Parcel in) {
            // A new option gets each field through its setter, in the order the fields were
            // written.
            ProductOption option = new ProductOption();
            option.setId(in.readLong());
            option.setName(in.readString());
            option.setDescription(in.readString());
            option.setImage(in.readString());
            option.setPrice(in.readInt());
            option.setAvailableCount(in.readInt());
            option.setShippingFee(in.readInt());
            option.setTrialPeriod(in.readInt());
            return option;
        }

        @Override
        public ProductOption[] newArray(int size) {
            return new ProductOption[size];
        }
    };
}
