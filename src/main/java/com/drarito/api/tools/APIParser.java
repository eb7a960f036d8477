package com.drarito.api.tools;

import com.drarito.api.data.APIPackage;
import com.drarito.api.data.Content;
import com.drarito.api.data.ContentItem;
import com.drarito.api.data.Plan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser API data from JSON to Java Object
 * 
 * 
 */
public class APIParser {

    /**
     * Get the only Plan from JSONString.
     * 
     * @param JSONString
     *            the JSONString to parser
     * 
     * @return the only Plan
     */
    public static Plan parserPlan(String JSONString) {
        // Each element of "data" replaces the previous plan, so the last element is returned.
        // Returns null when the array is empty or the string cannot be parsed. Only JSONException
        // is caught, so the response must contain a "data" array.
        Plan plan = null;
        try {
            JSONObject returnJsonObject = new JSONObject(JSONString);
            JSONArray dataArray = returnJsonObject.optJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObject = dataArray.getJSONObject(i);
                plan = new Plan();
                plan.setId(dataObject.optString("id"));
                plan.setName(dataObject.optString("name"));
                plan.setDescription(dataObject.optString("description"));
                JSONObject company = dataObject.optJSONObject("company");
                if (company != null) {
                    plan.setCompanyGuid(company.optString("id"));
                }
                // "contentPackage" may be a single object or an array. Both forms become a list.
                Object objectPackage = dataObject.opt("contentPackage");
                plan.setApiPackageList(getApiPackageList(objectPackage));
                // optInt gives 0 when the price is missing or not numeric.
                plan.setPrice(dataObject.optInt("price"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return plan;
    }

    /**
     * get plan list from JSONSting which plans get from all plans.
     * 
     * @param JSONString
     *            the JSONString to parser,from all plans
     * @return the plan list
     */
    public static List<Plan> parserPlanList(String JSONString) {
        // If element i is not an object, getJSONObject throws, and the plans parsed before it are
        // returned. A string that cannot be parsed yields an empty list.
        List<Plan> plans = new ArrayList<Plan>();
        try {
            JSONObject returnJsonObject = new JSONObject(JSONString);
            JSONArray dataArray = returnJsonObject.optJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObject = dataArray.getJSONObject(i);
                Plan plan = new Plan();
                plan.setId(dataObject.optString("id"));
                plan.setName(dataObject.optString("name"));
                plan.setDescription(dataObject.optString("description"));
                JSONObject company = dataObject.optJSONObject("company");
                if (company != null) {
                    plan.setCompanyGuid(company.optString("id"));
                }
                Object objectPackage = dataObject.opt("contentPackage");
                plan.setApiPackageList(getApiPackageList(objectPackage));
                plan.setPrice(dataObject.optInt("price"));
                plans.add(plan);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return plans;
    }

    /**
     * parser user's all plans. Return a plan com.drarito.api.data.Plan in the list contains
     * plan's id,name,description,status,company and applied time.
     * 
     * @param JSONString
     *            the JSONString to parser,from user's plans
     * @return the user's plan list
     */
    public static List<Plan> parserUserPlanList(String JSONString) {
        // Unlike parserPlanList, this sets status and appliedTime but never the package list or
        // the price. A missing appliedTime reads as 0.
        List<Plan> plans = new ArrayList<Plan>();
        try {
            JSONObject returnJsonObject = new JSONObject(JSONString);
            JSONArray dataArray = returnJsonObject.optJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObject = dataArray.getJSONObject(i);
                Plan plan = new Plan();
                plan.setId(dataObject.optString("id"));
                plan.setName(dataObject.optString("name"));
                plan.setDescription(dataObject.optString("description"));
                plan.setStatus(dataObject.optString("status"));
                JSONObject company = dataObject.optJSONObject("company");
                if (company != null) {
                    plan.setCompanyGuid(company.optString("id"));
                }
                plan.setAppliedTime(dataObject.optLong("appliedTime"));
                plans.add(plan);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return plans;
    }

    /**
     * Get content list from JSONSting,which is get from All that package's
     * content list.
     * 
     * @param JSONString
     *            the JSONString to parser
     * 
     * @return the content list, or null if the JSONString can't be parsed
     */
    public static List<Content> parserContentList(String JSONString) {
        // Returns null when the top-level string cannot be parsed or has no "data" array. Each
        // object element is turned back into a string and parsed again by parserContent; other
        // elements are skipped.
        try {
            JSONObject returnJsonObject = new JSONObject(JSONString);
            JSONArray dataArray = returnJsonObject.getJSONArray("data");
            List<Content> contentList = new ArrayList<Content>();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jsonObject = dataArray.optJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                Content content = parserContent(jsonObject.toString());
                if (content != null) {
                    contentList.add(content);
                }
            }
            return contentList;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get the only content from JSONString.
     * 
     * @param JSONString
     *            the JSONString to parser
     * @return the content
     */
    public static Content parserContent(String JSONString) {
        // A content without a "package" object keeps no package id or name.
        // If a later step throws, the partly filled content is still returned.
        Content content = null;
        try {
            JSONObject dataObject = new JSONObject(JSONString);
            content = new Content();
            content.setGuid(dataObject.optString("id"));
            content.setName(dataObject.optString("name"));
            content.setDescription(dataObject.optString("description"));
            content.setImageURL(dataObject.optString("image"));
            content.setType(dataObject.optString("type"));
            JSONObject packageObject = dataObject.optJSONObject("package");
            content = parserPackageInfo(packageObject, content);
            JSONArray itemArray = dataObject.optJSONArray("item");
            content.setContentItemList(parserContentItemList(itemArray));
            // Names are compared ignoring case, so "ID" is skipped too. "company" is skipped
            // although it is not read here.
            Iterator<String> keys = dataObject.keys();
            // every key not handled above is stored as a property
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equalsIgnoreCase("id") && !key.equalsIgnoreCase("name")
                        && !key.equalsIgnoreCase("description")
                        && !key.equalsIgnoreCase("image")
                        && !key.equalsIgnoreCase("type")
                        && !key.equalsIgnoreCase("company")
                        && !key.equalsIgnoreCase("package")
                        && !key.equalsIgnoreCase("item")) {

                    // A JSONObject value gives one item and a JSONArray gives one item per
                    // element. Any other value, such as a plain string, gives a property with an
                    // empty item list. For example, "actor":
                    // [{"value":"A","extra":"x"},{"value":"B"}] gives two items, the second with
                    // extra "".
                    Object itemObject = dataObject.get(key);
                    Content.Property property = new Content.Property();
                    List<Content.Property.PropertyItem> itemList = new ArrayList<Content.Property.PropertyItem>();
                    if (itemObject instanceof JSONObject) {
                        JSONObject object = (JSONObject) itemObject;
                        Content.Property.PropertyItem item = new Content.Property.PropertyItem();
                        item.setExtra(object.optString("extra"));
                        item.setValue(object.optString("value"));
                        itemList.add(item);
                    } else if (itemObject instanceof JSONArray) {
                        JSONArray array = (JSONArray) itemObject;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = propertyItemObject(array, i);
                            Content.Property.PropertyItem item = new Content.Property.PropertyItem();
                            item.setExtra(object.optString("extra"));
                            item.setValue(object.optString("value"));
                            itemList.add(item);
                        }
                    }
                    property.setPropertyItemList(itemList);
                    // A new map is created only when the content does not have one yet. Later keys
                    // are added to it.
                    Map<String, Content.Property> propertyMap = null;
                    if (content.getPropertyMap() != null) {
                        propertyMap = content.getPropertyMap();
                    } else {
                        propertyMap = new HashMap<String, Content.Property>();
                    }
                    propertyMap.put(key, property);
                    content.setPropertyMap(propertyMap);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Get PackageList from the Object.
     * 
     * @param apiObject
     *            the object "contentPackage".
     * @return a list of package
     */
    private static List<APIPackage> getApiPackageList(Object apiObject) {
        // Never returns null. A missing value, or a value of any other type, gives an empty list.
        List<APIPackage> apiPackageList = new ArrayList<APIPackage>();
        if (apiObject instanceof JSONObject) {
            APIPackage apip = new APIPackage();
            JSONObject jsobject = (JSONObject) apiObject;
            apip.setId(jsobject.optString("id"));
            apip.setName(jsobject.optString("name"));
            apip.setDescription(jsobject.optString("description"));
            apiPackageList.add(apip);
        } else if (apiObject instanceof JSONArray) {
            JSONArray array = (JSONArray) apiObject;
            for (int i = 0; i < array.length(); i++) {
                APIPackage apip = new APIPackage();
                JSONObject jsobject = array.optJSONObject(i);
                apip.setId(jsobject.optString("id"));
                apip.setName(jsobject.optString("name"));
                apip.setDescription(jsobject.optString("description"));
                apiPackageList.add(apip);
            }
        }
        return apiPackageList;
    }

    /**
     * The object of a property array's item at index: a plain string or number becomes an item's
     * value, with an empty extra.
     */
    public static JSONObject propertyItemObject(JSONArray array, int index) throws JSONException {
        JSONObject object = array.optJSONObject(index);
        return object != null ? object : new JSONObject().put("value", array.opt(index));
    }

    /** {@link APIParser#parserContent(String)} */
    private static Content parserPackageInfo(JSONObject packageObject, Content content) {
        // A content without a package object keeps no package id or name.
        if (packageObject == null) {
            return content;
        }
        content.setPackageId(packageObject.optString("id"));
        content.setPackageName(packageObject.optString("name"));
        return content;
    }

    /**
     * A null array gives an empty list.
     */
    private static List<ContentItem> parserContentItemList(JSONArray itemArray) {
        List<ContentItem> contentItemList = new ArrayList<ContentItem>();
        if (itemArray != null) {
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemObject = itemArray.optJSONObject(i);
                ContentItem contentItem = new ContentItem();
                contentItem.setId(itemObject.optString("id"));
                contentItem.setName(itemObject.optString("name"));
                contentItem.setType(itemObject.optString("type"));
                contentItem.setUrl(itemObject.optString("url"));
                contentItemList.add(contentItem);
            }
        }
        return contentItemList;
    }
}
