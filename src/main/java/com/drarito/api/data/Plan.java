/*
 * Holds a plan as a plain bean with no parcel support: a flat set of fields filled by setters,
 * plus two nested value types, PlanSpec for the plan's length rule and PlanProductGroup for the
 * group it belongs to. Nothing here validates or derives a value, so a field the source did not
 * fill keeps the Java default: null for strings, lists and nested objects, 0 for numbers and
 * times, false for valid.
 */
package com.drarito.api.data;

import java.util.List;

/**
 * A plan of the content API. A user-plan entry carries status, validity and times; a plan looked
 * up by id carries name, description, price and its content packages.
 */
public class Plan {

    private String id;
    private String name;
    private String description;
    private String status;
    private String companyGuid;
    /**
     * Stored as given, and the getter hands back the same list, so a caller that edits it changes
     * this plan's packages.
     */
    private List<APIPackage> apiPackageList;
    /**
     * A whole int with no currency or unit kept beside it.
     */
    private int price;
    /**
     * valid and status are independent fields; nothing in this class derives one from the other.
     */
    private boolean valid;
    /**
     * The four time fields are raw longs, stored and returned without any conversion here.
     */
    private long appliedTime;
    private long createdTime;
    private long expireTime;
    private long scheduledApplyTime;
    /**
     * Kept as a plain String and returned unchanged.
     */
    private String prepaidCard;
    private PlanSpec planSpec;
    private PlanProductGroup productGroup;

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

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCompanyGuid() {
        return companyGuid;
    }

    public void setCompanyGuid(String companyGuid) {
        this.companyGuid = companyGuid;
    }

    public List<APIPackage> getApiPackageList() {
        return apiPackageList;
    }

    public void setApiPackageList(List<APIPackage> apiPackageList) {
        this.apiPackageList = apiPackageList;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public long getAppliedTime() {
        return appliedTime;
    }

    public void setAppliedTime(long appliedTime) {
        this.appliedTime = appliedTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getScheduledApplyTime() {
        return scheduledApplyTime;
    }

    public void setScheduledApplyTime(long scheduledApplyTime) {
        this.scheduledApplyTime = scheduledApplyTime;
    }

    public String getPrepaidCard() {
        return prepaidCard;
    }

    public void setPrepaidCard(String prepaidCard) {
        this.prepaidCard = prepaidCard;
    }

    public PlanSpec getPlanSpec() {
        return planSpec;
    }

    public void setPlanSpec(PlanSpec planSpec) {
        this.planSpec = planSpec;
    }

    public PlanProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(PlanProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    /**
     * The plan's length; rule is "years:months:days".
     */
    public static class PlanSpec {

        /**
         * type has a setter but no getter, so rule is the only part of a spec that can be read
         * back.
         */
        private String type;
        private String rule;

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Returns the rule string as stored; splitting it into its parts is left to the caller.
         */
        public String getRule() {
            return rule;
        }

        public void setRule(String rule) {
            this.rule = rule;
        }
    }

    /**
     * The product group a plan is sold under.
     */
    public static class PlanProductGroup {

        /**
         * An int id, unlike the String id of the plan itself.
         */
        private int id;
        private String name;
        private String description;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * description can be set but this class offers no getter for it.
         */
        public void setDescription(String description) {
            this.description = description;
        }
    }
}
