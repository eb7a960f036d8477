/*
 * Holds one media entry of a product and round-trips it through a Parcel: writeToParcel writes the
 * six fields in a fixed sequence, and CREATOR reads them back in that same sequence with matching
 * types. The class has only setters, so the parcel code is the only place here that reads the
 * fields.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A picture or video of a product. The parcel order is id, title, image, url, type, tag.
 */
public class ProductMedia implements Parcelable, Serializable {

    private long id;
    private String title;
    private String image;
    private String url;
    private String type;
    private String tag;

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is a long, so both sides use the long methods; switching one of them to an int would
        // shift every field after it.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(url);
        dest.writeString(type);
        dest.writeString(tag);
    }

    public static final Creator<ProductMedia> CREATOR = new Creator<ProductMedia>() {
        @Override
        public ProductMedia createFromParcel(Parcel in) {
            // Each field is restored through its setter, in the order it was written.
            ProductMedia media = new ProductMedia();
            media.setId(in.readLong());
            media.setTitle(in.readString());
            media.setImage(in.readString());
            media.setUrl(in.readString());
            media.setType(in.readString());
            media.setTag(in.readString());
            return media;
        }

        @Override
        public ProductMedia[] newArray(int size) {
            return new ProductMedia[size];
        }
    };
}
