package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One playable item of a content ("item" or "media" in the content JSON). The type tells the
 * player: "youtube", "http", "tvbus" or "tvcar". The parcel order is id, name, type, url.
 */
public class ContentItem implements Parcelable, Serializable {

    private String id;
    private String name;
    private String type;
    private String url;

    public void setId(String id) {
        this.id = id;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
        dest.writeString(url);
    }

    public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel in) {
            ContentItem item = new ContentItem();
            item.setId(in.readString());
            item.setName(in.readString());
            item.setType(in.readString());
            item.setUrl(in.readString());
            return item;
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };
}
