/*
 * Carries a company record between Android components and through Java serialization.
 * writeToParcel and CREATOR.createFromParcel form one pair: the reader pulls values back in
 * exactly the sequence the writer pushed them, and each nested type (Discount, Property,
 * PropertyItem) does the same through its own CREATOR. The reader fills objects only through
 * setters, so a new field needs a setter plus a write and a read at the same position in both
 * methods. Company exposes only the property map through a getter, and the nested types have no
 * getters, so the other values leave an object only through parcelling or serialization.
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
 * A content company as listed by the company API. The shopping API adds its description, owner,
 * discounts and every other key it sends as a Property. The parcel order is id, name, description,
 * owner, discountList, then the property map's size and its (key, Property) pairs.
 */
public class Company implements Parcelable, Serializable {

    private String id;
    private String name;
    private String description;
    private String owner;
    /**
     * May be null on a fresh Company, but after createFromParcel it is always a list, empty when
     * nothing was written, because the reader always allocates a new ArrayList.
     */
    private List<Discount> discountList;
    /**
     * Null on a fresh Company; after a parcel round trip an empty map also comes back as null,
     * since size 0 is written for both and the reader builds a map only for a positive size.
     */
    private Map<String, Property> propertyMap;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setDiscountList(List<Discount> discountList) {
        this.discountList = discountList;
    }

    public Map<String, Property> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Property> propertyMap) {
        this.propertyMap = propertyMap;
    }

    @Override
    public int describeContents() {
        // Nothing here is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(owner);
        // A typed list is written without class names, so the reader must name Discount.CREATOR to
        // rebuild the elements.
        dest.writeTypedList(discountList);
        // The count goes first so the reader knows how many pairs follow. For example, a map with
        // keys "a" and "b" writes 2, then "a" and its Property, then "b" and its Property. A null
        // map writes 0.
        dest.writeInt(propertyMap == null ? 0 : propertyMap.size());
        if (propertyMap != null) {
            for (Map.Entry<String, Property> entry : propertyMap.entrySet()) {
                dest.writeString(entry.getKey());
                // writeParcelable also records the Property class name, which is why the reader
                // passes Property's class loader to readParcelable.
                dest.writeParcelable(entry.getValue(), flags);
            }
        }
    }

    /**
     * Rebuilds a Company by reading in the same sequence writeToParcel wrote. Reading one value
     * out of place shifts every later read.
     */
    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            Company company = new Company();
            company.setId(in.readString());
            company.setName(in.readString());
            company.setDescription(in.readString());
            company.setOwner(in.readString());
            // A new list is always passed in, so the discount list is never null after reading.
            List<Discount> discountList = new ArrayList<>();
            in.readTypedList(discountList, Discount.CREATOR);
            company.setDiscountList(discountList);
            int propertyMapSize = in.readInt();
            // A count of 0 leaves the map unset (null), whether the writer had a null map or an
            // empty one.
            if (propertyMapSize > 0) {
                Map<String, Property> propertyMap = new HashMap<>();
                for (int i = 0; i < propertyMapSize; i++) {
                    // The key must be read before its value because that is the write order; Java
                    // evaluates the put arguments left to right, which keeps the two reads in that
                    // sequence.
                    propertyMap.put(in.readString(), in.<Property>readParcelable(Property.class.getClassLoader()));
                }
                company.setPropertyMap(propertyMap);
            }
            return company;
        }

        @Override
        public Company[] newArray(int size) {
            // Called by the Parcel framework to make a typed array; every slot starts as null.
            return new Company[size];
        }
    };

    /**
     * A discount the company offers and when it is valid. The parcel order is id, title,
     * description, type, validFrom, validThrough.
     */
    public static class Discount implements Parcelable, Serializable {

        private String id;
        private String title;
        private String description;
        private String type;
        /**
         * Both validity values are plain longs that default to 0 when never set, and they are
         * parcelled as they are.
         */
        private long validFrom;
        private long validThrough;

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setValidFrom(long validFrom) {
            this.validFrom = validFrom;
        }

        public void setValidThrough(long validThrough) {
            this.validThrough = validThrough;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Four strings come first, then the two longs; createFromParcel below reads them in
            // that same sequence.
            dest.writeString(id);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(type);
            dest.writeLong(validFrom);
            dest.writeLong(validThrough);
        }

        /**
         * Rebuilds a Discount through its setters. A read of the wrong type at any position would
         * misread every value after it.
         */
        public static final Creator<Discount> CREATOR = new Creator<Discount>() {
            @Override
            public Discount createFromParcel(Parcel in) {
                Discount discount = new Discount();
                discount.setId(in.readString());
                discount.setTitle(in.readString());
                discount.setDescription(in.readString());
                discount.setType(in.readString());
                discount.setValidFrom(in.readLong());
                discount.setValidThrough(in.readLong());
                return discount;
            }

            @Override
            public Discount[] newArray(int size) {
                return new Discount[size];
            }
        };
    }

    /**
     * A key of the company JSON that has no field: one item per JSON object given under the key.
     */
    public static class Property implements Parcelable, Serializable {

        private List<PropertyItem> propertyItemList;

        public void setPropertyItemList(List<PropertyItem> propertyItemList) {
            this.propertyItemList = propertyItemList;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parcel of a Property is just this typed list. A null list reads back as an empty
            // one, because the reader fills a new ArrayList.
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
         * The value, extra, description and type of one item, parcelled in that order.
         */
        public static class PropertyItem implements Parcelable, Serializable {

            private String value;
            private String extra;
            private String description;
            private String type;

            public void setValue(String value) {
                this.value = value;
            }

            public void setExtra(String extra) {
                this.extra = extra;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public void setType(String type) {
                this.type = type;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // All four values are strings, so a write and read swapped by mistake would not
                // fail but would silently exchange the values.
                dest.writeString(value);
                dest.writeString(extra);
                dest.writeString(description);
                dest.writeString(type);
            }

            public static final Creator<PropertyItem> CREATOR = new Creator<PropertyItem>() {
                @Override
                public PropertyItem createFromParcel(Parcel in) {
                    PropertyItem item = new PropertyItem();
                    item.setValue(in.readString());
                    item.setExtra(in.readString());
                    item.setDescription(in.readString());
                    item.setType(in.readString());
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
