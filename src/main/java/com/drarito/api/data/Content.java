/*
 * Moves one content record between Android components or through Java serialization. writeToParcel
 * writes the scalar strings, then the two ContentItem lists, then the custom properties.
 * createFromParcel reads them back through the setters in that same sequence. Nested Property and
 * PropertyItem objects follow the same pattern through their own CREATORs, so the whole tree of a
 * record travels in one parcel. Any new field needs a write and a read at matching positions.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One content record of the content API: its fields, its package, its items and media, and every
 * other JSON key as a custom Property. The parcel order is guid, name, description, imageURL,
 * type, packageId, packageName, items, media, then the property map as a size followed by key and
 * Property pairs.
 */
public class Content implements Parcelable, Serializable {

    private String guid;
    private String name;
    private String description;
    private String imageURL;
    private String type;
    private String packageId;
    private String packageName;
    /**
     * Both lists may be null on a new Content, but a parcel round trip always returns lists, empty
     * when nothing was written, because the reader allocates new ArrayLists.
     */
    private List<ContentItem> contentItemList;
    private List<ContentItem> mediaItemList;
    /**
     * Null until the first custom property is set; the parsers rely on that.
     */
    private Map<String, Property> propertyMap;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<ContentItem> getContentItemList() {
        return contentItemList;
    }

    public void setContentItemList(List<ContentItem> contentItemList) {
        this.contentItemList = contentItemList;
    }

    public List<ContentItem> getMediaItemList() {
        return mediaItemList;
    }

    public void setMediaItemList(List<ContentItem> mediaItemList) {
        this.mediaItemList = mediaItemList;
    }

    public Map<String, Property> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Property> propertyMap) {
        this.propertyMap = propertyMap;
    }

    @Override
    public int describeContents() {
        // The record holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(guid);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(imageURL);
        dest.writeString(type);
        dest.writeString(packageId);
        dest.writeString(packageName);
        // Items are written before media, and both lists use ContentItem.CREATOR. Swapping the
        // order on one side only would silently exchange the two lists rather than fail.
        dest.writeTypedList(contentItemList);
        dest.writeTypedList(mediaItemList);
        // Null and empty maps both write a count of 0, and only a non-empty map writes its pairs.
        // For example, one property "tags" writes 1, then "tags", then its Property. The reader
        // leaves the map null for 0, so the null-until-first-property rule still holds after a
        // round trip.
        if (propertyMap != null && propertyMap.size() > 0) {
            dest.writeInt(propertyMap.size());
            for (Map.Entry<String, Property> entry : propertyMap.entrySet()) {
                dest.writeString(entry.getKey());
                // writeParcelable stores the Property class name ahead of its data, which is why
                // the reader passes a class loader.
                dest.writeParcelable(entry.getValue(), flags);
            }
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Reads every value in the sequence writeToParcel wrote it. A read out of place shifts
     * everything after it.
     */
    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            Content content = new Content();
            content.setGuid(in.readString());
            content.setName(in.readString());
            content.setDescription(in.readString());
            content.setImageURL(in.readString());
            content.setType(in.readString());
            content.setPackageId(in.readString());
            content.setPackageName(in.readString());
            // New lists are filled here, so both item lists are non-null after reading, even when
            // they were null on the writing side.
            List<ContentItem> contentItemList = new ArrayList<>();
            in.readTypedList(contentItemList, ContentItem.CREATOR);
            content.setContentItemList(contentItemList);
            List<ContentItem> mediaItemList = new ArrayList<>();
            in.readTypedList(mediaItemList, ContentItem.CREATOR);
            content.setMediaItemList(mediaItemList);
            int propertyMapSize = in.readInt();
            // A count of 0 keeps the map null. Otherwise a HashMap is built, so entries may
            // iterate in a different order than on the writer, although each key stays paired with
            // its own Property.
            if (propertyMapSize > 0) {
                Map<String, Property> propertyMap = new HashMap<>();
                for (int i = 0; i < propertyMapSize; i++) {
                    // Java evaluates the put arguments left to right, so the key is read before
                    // its Property, matching the write order.
                    propertyMap.put(in.readString(), in.<Property>readParcelable(Property.class.getClassLoader()));
                }
                content.setPropertyMap(propertyMap);
            }
            return content;
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    /**
     * A custom key of the content JSON: one item for an object, one per element for an array.
     */
    public static class Property implements Parcelable, Serializable {

        private List<PropertyItem> propertyItemList;

        public List<PropertyItem> getPropertyItemList() {
            return propertyItemList;
        }

        public void setPropertyItemList(List<PropertyItem> propertyItemList) {
            this.propertyItemList = propertyItemList;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the item list is parcelled, and a null list comes back as an empty one.
            dest.writeTypedList(propertyItemList);
        }

        public static final Creator<Property> CREATOR = new Creator<Property>() {
            @Override
            public Property createFromParcel(Parcel in) {
                Property property = new Property();
                List<PropertyItem> propertyItemList = new ArrayList<>();
                in.readTypedList(propertyItemList, PropertyItem.CREATOR);
                property.setPropertyItemList(propertyItemList);
                return property;
            }

            @Override
            public Property[] newArray(int size) {
                return new Property[size];
            }
        };

        /**
         * One "value" with its "extra"; the parcel order is value, extra.
         */
        public static class PropertyItem implements Parcelable, Serializable {

            private String value;
            private String extra;

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public String getExtra() {
                return extra;
            }

            public void setExtra(String extra) {
                this.extra = extra;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Both values are strings, so reading them in the wrong order would not fail but
                // would exchange value and extra.
                dest.writeString(value);
                dest.writeString(extra);
            }

            public static final Creator<PropertyItem> CREATOR = new Creator<PropertyItem>() {
                @Override
                public PropertyItem createFromParcel(Parcel in) {
                    PropertyItem item = new PropertyItem();
                    item.setValue(in.readString());
                    item.setExtra(in.readString());
                    return item;
                }

                @Override
                public PropertyItem[] newArray(int size) {
                    return new PropertyItem[size];
                }
            };
        }
    }
}
