/*
 * Extends a Product with a chosen option, an amount, a company id and a validity flag, and
 * flattens the whole object into a Parcel. writeToParcel first writes the inherited Product
 * fields, then a counted property map, then this class's own fields. CREATOR.createFromParcel
 * reads them back in exactly that sequence into a fresh instance made with the no-argument
 * constructor. A Parcel carries no field names, so a field added to one side must be added at the
 * same position on the other. Otherwise every later read shifts and picks up the wrong value.
 */
package com.drarito.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpectProduct extends Product implements Parcelable {
    public ExpectProduct() {
    }

    public ExpectProduct(Product product) {
        super(product);
    }

    private String companyId;
    /**
     * -1 means no option id has been set. A parceled copy keeps -1, since the value is written and
     * read as a raw long.
     */
    private long productOptionId = -1;
    private String productOptionName;
    private int amount;
    /**
     * Starts true, so a new instance counts as valid until setVaild(false) is called.
     */
    private boolean isVaild = true;

    private ProductOption productOption;

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public long getProductOptionId() {
        return productOptionId;
    }

    public void setProductOptionId(long productOptionId) {
        this.productOptionId = productOptionId;
    }

    public String getProductOptionName() {
        return productOptionName;
    }

    public void setProductOptionName(String productOptionName) {
        this.productOptionName = productOptionName;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isVaild() {
        return isVaild;
    }

    public void setVaild(boolean isVaild) {
        this.isVaild = isVaild;
    }

    /**
     * Takes every Product field from the given product. The fields of this class stay as they are.
     */
    public void setProduct(Product product) {
        setId(product.getId());
        setName(product.getName());
        setDescription(product.getDescription());
        setImage(product.getImage());
        setType(product.getType());
        setPrice(product.getPrice());
        setListPrice(product.getListPrice());
        setCurrency(product.getCurrency());
        setCompany(product.getCompany());
        setAddCartStatus(product.getAddCartStatus());
        setAvailableCount(product.getAvailableCount());
        setProductOptionList(product.getProductOptionList());
        setProductMediaList(product.getProductMediaList());
        setShippingFee(product.getShippingFee());
        setTrialPeriod(product.getTrialPeriod());
        setPropertyMap(product.getPropertyMap());
    }

    public ProductOption getProductOption() {
        return productOption;
    }

    public void setProductOption(ProductOption productOption) {
        this.productOption = productOption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getDescription());
        dest.writeString(getImage());
        dest.writeString(getType());
        dest.writeInt(getPrice());
        dest.writeInt(getListPrice());
        dest.writeString(getCurrency());
        dest.writeParcelable(getCompany(), flags);
        dest.writeInt(getAddCartStatus());
        dest.writeInt(getAvailableCount());
        // writeTypedList writes -1 for a null list, and readTypedList on the other side leaves the
        // target list empty. A null option or media list therefore comes back as an empty
        // ArrayList.
        dest.writeTypedList(getProductOptionList());
        dest.writeTypedList(getProductMediaList());
        dest.writeInt(getShippingFee());
        dest.writeInt(getTrialPeriod());
        // The map is prefixed by its entry count, and a null map and an empty map both write 0, so
        // the reader cannot tell them apart. Example: two entries write 2, then key, value, key,
        // value.
        if (getPropertyMap() != null && getPropertyMap().size() > 0) {
            dest.writeInt(getPropertyMap().size());
            for (Map.Entry<String, Product.Property> entry : getPropertyMap().entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeString(companyId);
        dest.writeLong(productOptionId);
        dest.writeString(productOptionName);
        dest.writeInt(amount);
        // The boolean is stored as an int, 1 for true and 0 for false. The reader treats only 1 as
        // true.
        dest.writeInt(isVaild ? 1 : 0);
        // writeParcelable writes only a null marker for a null option, and readParcelable returns
        // that as null.
        dest.writeParcelable(productOption, flags);
    }

    public static final Creator<ExpectProduct> CREATOR = new Creator<ExpectProduct>() {
        @Override
        public ExpectProduct createFromParcel(Parcel in) {
            ExpectProduct product = new ExpectProduct();
            product.setId(in.readString());
            product.setName(in.readString());
            product.setDescription(in.readString());
            product.setImage(in.readString());
            product.setType(in.readString());
            product.setPrice(in.readInt());
            product.setListPrice(in.readInt());
            product.setCurrency(in.readString());
            product.setCompany(in.<Company>readParcelable(Company.class.getClassLoader()));
            product.setAddCartStatus(in.readInt());
            product.setAvailableCount(in.readInt());
            // Fresh lists are filled in place by readTypedList, which builds each element with the
            // element type's own CREATOR.
            List<ProductOption> productOptionList = new ArrayList<>();
            in.readTypedList(productOptionList, ProductOption.CREATOR);
            product.setProductOptionList(productOptionList);
            List<ProductMedia> productMediaList = new ArrayList<>();
            in.readTypedList(productMediaList, ProductMedia.CREATOR);
            product.setProductMediaList(productMediaList);
            product.setShippingFee(in.readInt());
            product.setTrialPeriod(in.readInt());

            int propertyMapSize = in.readInt();
            // When the count is 0, setPropertyMap is never called, so the map stays at whatever
            // the no-argument constructor leaves it. For a count of 3 the loop reads three key and
            // Property pairs. A repeated key overwrites the earlier entry.
            if (propertyMapSize > 0) {
                Map<String, Property> propertyMap = new HashMap<>();
                for (int i = 0; i < propertyMapSize; i++) {
                    propertyMap.put(in.readString(), in.readParcelable(Property.class.getClassLoader()));
                }
                product.setPropertyMap(propertyMap);
            }

            product.setCompanyId(in.readString());
            product.setProductOptionId(in.readLong());
            product.setProductOptionName(in.readString());
            product.setAmount(in.readInt());
            product.setVaild(in.readInt() == 1);
            product.setProductOption(in.<ProductOption>readParcelable(ProductOption.class.getClassLoader()));
            return product;
        }

        @Override
        public ExpectProduct[] newArray(int size) {
            return new ExpectProduct[size];
        }
    };
}
