/*
 * Carries one catalogue product and moves it between Android components as a Parcel. writeToParcel
 * puts the scalars, the company, the option and media lists and an open-ended map of extra
 * properties into the parcel in a fixed sequence, and CREATOR reads them back in that same
 * sequence. Any change to one side must be mirrored in the other, and in ExpectProduct, which
 * reuses this layout ahead of its own fields. The copy constructor gives a second object over the
 * same nested data, and the nested Property type lets the map's values be rebuilt as this
 * subclass.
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
 * Catalogue product: prices, stock, options, media, the selling company and every other key the
 * server sends as a Property. The parcel order is the one ExpectProduct writes before its own
 * fields.
 */
public class Product implements Parcelable, Serializable {

    private String id;
    private String name;
    private String description;
    private String image;
    private String type;
    private int price;
    private int listPrice;
    private String currency;
    /**
     * Travels as a nested Parcelable tagged with its class name, so a null company is written and
     * read back as null.
     */
    private Company company;
    private int addCartStatus;
    private int availableCount;
    private List<ProductOption> productOptionList;
    private List<ProductMedia> productMediaList;
    private int shippingFee;
    private int trialPeriod;
    /**
     * Holds keys that have no dedicated field; it may be null, and the parcel code handles that
     * case.
     */
    private Map<String, Property> propertyMap;

    /**
     * Leaves every field at its default, so the lists and the map start null; CREATOR starts from
     * here and fills each field through its setter.
     */
    public Product() {
    }

    /**
     * Copies every field; lists, map and company are shared with the source, not cloned.
     */
    public Product(Product product) {
        // Strings and numbers are copied by value, so replacing a field on one copy through its
        // setter does not touch the other, while editing a shared list or map shows in both.
        id = product.id;
        name = product.name;
        description = product.description;
        image = product.image;
        type = product.type;
        price = product.price;
        listPrice = product.listPrice;
        currency = product.currency;
        company = product.company;
        addCartStatus = product.addCartStatus;
        availableCount = product.availableCount;
        productOptionList = product.productOptionList;
        productMediaList = product.productMediaList;
        shippingFee = product.shippingFee;
        trialPeriod = product.trialPeriod;
        propertyMap = product.propertyMap;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getListPrice() {
        return listPrice;
    }

    public void setListPrice(int listPrice) {
        this.listPrice = listPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public int getAddCartStatus() {
        return addCartStatus;
    }

    public void setAddCartStatus(int addCartStatus) {
        this.addCartStatus = addCartStatus;
    }

    public int getAvailableCount() {
        return availableCount;
    }

    public void setAvailableCount(int availableCount) {
        this.availableCount = availableCount;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<ProductOption> getProductOptionList() {
        return productOptionList;
    }

    public void setProductOptionList(List<ProductOption> productOptionList) {
        this.productOptionList = productOptionList;
    }

    public List<ProductMedia> getProductMediaList() {
        return productMediaList;
    }

    public void setProductMediaList(List<ProductMedia> productMediaList) {
        this.productMediaList = productMediaList;
    }

    public int getShippingFee() {
        return shippingFee;
    }

    public void setShippingFee(int shippingFee) {
        this.shippingFee = shippingFee;
    }

    public int getTrialPeriod() {
        return trialPeriod;
    }

    public void setTrialPeriod(int trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

    public Map<String, Property> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Property> propertyMap) {
        this.propertyMap = propertyMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format; CREATOR must read the same types in the
        // same order, or every later field is misread.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(type);
        dest.writeInt(price);
        dest.writeInt(listPrice);
        dest.writeString(currency);
        // writeParcelable records the runtime class name first, which readParcelable uses with
        // Company's class loader to find the matching CREATOR.
        dest.writeParcelable(company, flags);
        dest.writeInt(addCartStatus);
        dest.writeInt(availableCount);
        // A typed list writes its count and then each element with no class name, so the reader
        // must supply the element CREATOR.
        dest.writeTypedList(productOptionList);
        dest.writeTypedList(productMediaList);
        dest.writeInt(shippingFee);
        dest.writeInt(trialPeriod);
        // Size first, then each key followed by its Property; a null map writes size 0.
        dest.writeInt(propertyMap == null ? 0 : propertyMap.size());
        if (propertyMap != null) {
            for (Map.Entry<String, Property> entry : propertyMap.entrySet()) {
                dest.writeString(entry.getKey());
                // Each value goes out with its class name, which lets a Product.Property come back
                // as that subclass. For a map of a to p1 and b to p2 the stream is 2, a, p1, b,
                // p2, in the map's iteration order.
                dest.writeParcelable(entry.getValue(), flags);
            }
        }
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            Product product = new Product();
            product.setId(in.readString());
            product.setName(in.readString());
            product.setDescription(in.readString());
            product.setImage(in.readString());
            product.setType(in.readString());
            product.setPrice(in.readInt());
            product.setListPrice(in.readInt());
            product.setCurrency(in.readString());
            // Reads the class name written by writeParcelable and then builds the company from it.
            product.setCompany(in.<Company>readParcelable(Company.class.getClassLoader()));
            product.setAddCartStatus(in.readInt());
            product.setAvailableCount(in.readInt());
            // New ArrayLists are filled in place, so both lists are non-null after a round trip.
            List<ProductOption> productOptionList = new ArrayList<>();
            in.readTypedList(productOptionList, ProductOption.CREATOR);
            product.setProductOptionList(productOptionList);
            List<ProductMedia> productMediaList = new ArrayList<>();
            in.readTypedList(productMediaList, ProductMedia.CREATOR);
            product.setProductMediaList(productMediaList);
            product.setShippingFee(in.readInt());
            product.setTrialPeriod(in.readInt());
            // The count written ahead of the entries; a value of 3 means three key and value pairs
            // follow.
            int propertyMapSize = in.readInt();
            // A count of 0, written for both a null map and an empty one, sets no map, so
            // propertyMap stays null afterwards.
            if (propertyMapSize > 0) {
                Map<String, Property> propertyMap = new HashMap<>();
                for (int i = 0; i < propertyMapSize; i++) {
                    // Java evaluates arguments left to right, so each key is read before its
                    // value, matching the write order.
                    propertyMap.put(in.readString(), in.<Property>readParcelable(Property.class.getClassLoader()));
                }
                product.setPropertyMap(propertyMap);
            }
            return product;
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * A key of the product JSON that has no field: one item per JSON object given under the key,
     * shaped as a content's property.
     */
    public static class Property extends Content.Property {

        /**
         * Declaring CREATOR on this subclass is what lets readParcelable rebuild it, because the
         * reader looks up CREATOR on the class named in the stream.
         */
        public static final Creator<Property> CREATOR = new Creator<Property>() {
            @Override
            public Property createFromParcel(Parcel in) {
                Property property = new Property();
                // Reads only the item list, while the write side is inherited from
                // Content.Property, so the two must stay in step.
                property.setPropertyItemList(in.createTypedArrayList(PropertyItem.CREATOR));
                return property;
            }

            @Override
            public Property[] newArray(int size) {
                return new Property[size];
            }
        };
    }
}
