/*
 * Caches values taken from API responses in one private SharedPreferences file, under keys made by
 * formatting ids into fixed templates. setPlanInfo spreads one Plan over plan-keyed and
 * package-keyed entries. Lookups by package id, such as getPlanPriceByPackageId, only find data
 * after setPlanInfo or the matching setters have run. Every setter writes synchronously with
 * commit. Getters return null, -1 or 0 when a key is absent. A stored boolean flag, flipped by
 * switchLogCat, decides whether printLog writes anything to Log.
 */
package com.drarito.api.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarito.api.data.APIPackage;
import com.drarito.api.data.Plan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * save and get response data from API by sharedPreferences.
 * 
 * 
 */
public class APIClient {
    /**
     * Context used to open the preferences file again on every call; no SharedPreferences instance
     * is kept in a field.
     */
    private Context mContext;
    private static final String SHAREPREFERENCES_FILENAME = "apiClient";

    /**
     * Each %s is replaced by the id through String.format, so package "p1" gets the status key
     * "PackageIdIs.p1.StatusIs". Package keys start with "PackageIdIs" and plan keys with
     * "PlanIdIs", so a package and a plan with the same id do not overwrite each other.
     */
    private static final String PACKAGENAME_BYPACKAGEID_KEY = "PackageIdIs.%s.PackageNameIs";
    private static final String STATUS_BYPACKAGEID_KEY = "PackageIdIs.%s.StatusIs";
    private static final String COMPANY_BYPACKAGEID_KEY = "PackageIdIs.%s.CompanyIs";
    private static final String PLANNAME_BYPACKAGEID_KEY = "PackageIdIs.%s.PlanNameIs";
    private static final String PLANID_BYPACKAGEID_KEY = "PackageIdIs.%s.PlanIdIs";

    private static final String PLANNAME_BY_PLANID_KEY = "PlanIdIs.%s.PlanNameIs";
    private static final String COMPANY_BYPLANID_KEY = "PlanIdIs.%s.CompanyIs";
    private static final String STATUS_BYPLAN_KEY = "PlanIdIs.%s.StatusIs";
    private static final String PLANPRICE_BYPLANID_KEY = "PlanIdIs.%s.PlanPriceIs";
    /**
     * Takes two ids in order, account then order: ("a1", "o9") gives
     * "AccountIdIs.a1.OrderIdIs.o9.LastModifyIs".
     */
    private static final String ORDER_LASTMODIFY_BYACCOUNT_ORDERID_KEY = "AccountIdIs.%s.OrderIdIs.%s.LastModifyIs";
    /**
     * Per-account key for the whole order list, kept apart from the per-order keys above.
     */
    private static final String ORDERLIST_LASTMODIFY_BYACCOUNT_KEY = "AccountIdIs.%s.LastModifyIs";
    /**
     * Single key whose value is a JSON array string built by setUserContentPackageMap.
     */
    private static final String USER_CONTENTPACKAGE_MAP = "userContentPackageIdMap";
    private static final String SWITCH_LOGCAT = "switch_logcat";
    private static final String USER_PLAN_TEXT = "USER_PLAN_TEXT";

    /**
     * Field names used inside each object of that JSON array, one for the company id and one for
     * the content package id.
     */
    private static final String MAP_COMPANY_KEY = "companyId";
    private static final String MAP_CONTENTPACKAGE_KEY = "contentPackageId";
    private static final String TAG = "APIClient";

    public APIClient(Context context) {
        mContext = context;
    }

    /**
     * set the package's status byPackageId
     * 
     * @param packageId
     *            influenced package's packageId
     * @param status
     *            the status's value
     * 
     */
    public void setPlanStatusByPackageId(String packageId, String status) {
        // A null packageId is formatted as the text "null", so every null id shares one key.
        String statusKey = String.format(STATUS_BYPACKAGEID_KEY, packageId);
        // commit blocks until the value is written, and its boolean result is ignored here.
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putString(statusKey, status).commit();
    }

    /**
     * get the package's status byPackageId
     * 
     * @param packageId
     *            influenced package's packageId
     * 
     * @return the package's status, might be null.
     */
    public String getPlanStatusByPackageId(String packageId) {
        String statusKey = String.format(STATUS_BYPACKAGEID_KEY, packageId);
        // Returns null if setPlanStatusByPackageId or setPlanInfo has not stored a value for this
        // package.
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString(statusKey, null);
    }

    /**
     * set package's companyId by packageId
     * 
     * @param packageId
     *          package's packageId
     * 
     * @param companyId
     * 
     */
    public void setCompanyIdByPackageId(String packageId, String companyId) {
        String companyKey = String.format(COMPANY_BYPACKAGEID_KEY, packageId);
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putString(companyKey, companyId).commit();
    }

    /**
     * get packages' company by packageId
     * 
     * @param packageId
     *            influence package's packageId
     * 
     * @return packages' company,might be null.
     */
    public String getCompanyIdByPackageId(String packageId) {
        String companyKey = String.format(COMPANY_BYPACKAGEID_KEY, packageId);
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString(companyKey, null);
    }

    /**
     * set the package's name by packageId
     * @param packageId
     * @param packageName
     */
    public void setPackageNameByPackageId(String packageId, String packageName) {
        String packageNameKey = String.format(PACKAGENAME_BYPACKAGEID_KEY, packageId);
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putString(packageNameKey, packageName).commit();

    }

    /**
     * get the package's name by packageId
     * 
     * @param packageId
     *            influence package's packageId
     * 
     * @return the package's name
     */
    public String getPackageNameByPackageId(String packageId) {
        String packageNameKey = String.format(PACKAGENAME_BYPACKAGEID_KEY, packageId);
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString(packageNameKey, null);
    }

    /**
     * set the plan information to preferences.
     * @param plan
     */
    public void setPlanInfo(Plan plan) {
        // Plan-level entries are written first, then five entries for each package, all copied
        // from the plan except the package name. A package listed in two plans keeps the values of
        // whichever plan was stored last. A null package list throws at the loop after the plan
        // entries are already committed.
        setPlanNameByPlanId(plan.getId(), plan.getName());
        setCompanyIdByPlanId(plan.getId(), plan.getCompanyGuid());
        setPlanStatusByPlanId(plan.getId(), plan.getStatus());

        List<APIPackage> apiPackageList = plan.getApiPackageList();
        int planPrice = plan.getPrice();
        setPlanPriceByPlanId(plan.getId(), planPrice);
        for (APIPackage apip : apiPackageList) {
            setPlanStatusByPackageId(apip.getId(),plan.getStatus());
            setPlanIdByPackageId(apip.getId(),plan.getId());
            setPlanNameByPackageId(apip.getId(),plan.getName());
            setPackageNameByPackageId(apip.getId(),apip.getName());
            setCompanyIdByPackageId(apip.getId(),plan.getCompanyGuid());
        }
    }

    /**
     * set Plan's price
     * @param planId
     * @param price
     */
    public void setPlanPriceByPlanId(String planId, int price) {
        // Stored as an int under the plan-keyed price template.
        String statusKey = String.format(PLANPRICE_BYPLANID_KEY, planId);
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putInt(statusKey, price).commit();
    }

    /**
     * get Plan's price
     * @param planId
     * 
     * @return a int value stand for plan's price
     */
    
    public int getPlanPriceByPlanId(String planId) {
        // The default -1 means no price is stored. A stored price of -1 cannot be told apart from
        // a missing one.
        String statusKey = String.format(PLANPRICE_BYPLANID_KEY, planId);
        return mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getInt(statusKey, -1);
    }

    /**
     * Two-step lookup: package id to plan id, then plan id to price. Example: after setPlanInfo
     * with plan "x" priced 500 that contains package "p", a call with "p" returns 500. An unknown
     * package returns -1 before the price key is read.
     */
    public int getPlanPriceByPackageId(String packageId) {
        SharedPreferences shared = mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        // Opens the same preferences file again inside getPlanIdByPackageId.
        String planId = getPlanIdByPackageId(packageId);
        if (planId == null)
            return -1;
        String statusKey = String.format(PLANPRICE_BYPLANID_KEY, planId);
        return shared.getInt(statusKey, -1);
    }

    /**
     * set plan's name by packageId
     * 
     * @param packageId
     *            plan's packageId
     * 
     * @param planName
     * 
     */
    public void setPlanNameByPackageId(String packageId, String planName) {
        // Written by setPlanInfo with the plan's name, so every package in one plan carries the
        // same plan name.
        String planNameKey = String.format(PLANNAME_BYPACKAGEID_KEY, packageId);
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putString(planNameKey, planName).commit();
    }

    /**
     * @param packageId
     *            influence packageId
     * 
     * @return plan's name ,might be null
     */
    public String getPlanNameByPackageId(String packageId) {
        String planNameKey = String.format(PLANNAME_BYPACKAGEID_KEY, packageId);
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString(planNameKey, null);
    }

    /**
     * set plan's name by planId
     * @param planId
     * @param planName
     */
    public void setPlanNameByPlanId(String planId, String planName) {
        // Plan-keyed counterpart of setPlanNameByPackageId.
        String planNameKey = String.format(PLANNAME_BY_PLANID_KEY, planId);
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putString(planNameKey, planName).commit();
    }

    /**
     * @param planId
     * @return plan's name,might be null
     */
    public String getPlanNameByPlanId(String planId) {
        String planNameKey = String.format(PLANNAME_BY_PLANID_KEY, planId);
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString(planNameKey, null);
    }

    /** set plan's companyId by planId */
    public void setCompanyIdByPlanId(String planId, String companyId) {
        String companyKey = String.format(COMPANY_BYPLANID_KEY, planId);
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putString(companyKey, companyId).commit();
    }

    /** get plan's companyId by planId, might be null */
    public String getCompanyIdByPlanId(String planId) {
        String companyKey = String.format(COMPANY_BYPLANID_KEY, planId);
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString(companyKey, null);
    }

    /** set plan's status by planId */
    public void setPlanStatusByPlanId(String planId, String status) {
        String statusKey = String.format(STATUS_BYPLAN_KEY, planId);
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putString(statusKey, status).commit();
    }

    /**
     * Reads the value written by setPlanStatusByPlanId, which uses the same plan-keyed template.
     */
    public String getPlanStatusByPlan(String planId) {
        String statusKey = String.format(STATUS_BYPLAN_KEY, planId);
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString(statusKey, null);
    }

    /** set plan's id by packageId */
    public void setPlanIdByPackageId(String packageId, String planId) {
        // The key built here holds the plan id, despite the local variable's name.
        String statusKey = String.format(PLANID_BYPACKAGEID_KEY, packageId);
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putString(statusKey, planId).commit();
    }

    /**
     * Returns null when the package was never linked to a plan. getPlanPriceByPackageId relies on
     * this to return -1.
     */
    public String getPlanIdByPackageId(String packageId) {
        String statusKey = String.format(PLANID_BYPACKAGEID_KEY, packageId);
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString(statusKey, null);
    }

    /**
     * set order's last modify by accountId and orderId
     * 
     * @param accountId
     *            account's accountId
     *  
     * @param orderId
     * 
     * @param lastModify
     * 
     */
    public void setLastModifyByOrderId(String accountId, String orderId, long lastModify) {
        // The value is stored as a long. getLastModifyByOrderId returns 0 for an absent key.
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(String.format(ORDER_LASTMODIFY_BYACCOUNT_ORDERID_KEY, accountId, orderId),
                        lastModify).commit();
    }

    /**
     * Get order's lastModify by accountId and orderId
     * 
     * @param accountId
     *            influenced account's accountId
     *
     * @param orderId
     *
     * @return
     *         return a long as last modify,might be 0.
     */
    public long getLastModifyByOrderId(String accountId, String orderId) {
        // Returns 0 when nothing has been stored for this account and order pair.
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getLong(String.format(ORDER_LASTMODIFY_BYACCOUNT_ORDERID_KEY, accountId, orderId),
                        0);
    }

    /**
     * One value per account, independent of the per-order values.
     */
    public void setOrderListLastModify(String accountId, long lastModify) {
        String lastModifyKey = String.format(ORDERLIST_LASTMODIFY_BYACCOUNT_KEY, accountId);
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putLong(lastModifyKey, lastModify).commit();
    }

    public long getOrderListLastModify(String accountId) {
        String lastModifyKey = String.format(ORDERLIST_LASTMODIFY_BYACCOUNT_KEY, accountId);
        // Returns 0 when no value has been stored for this account.
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getLong(lastModifyKey, 0);
    }

    /**
     * Serialises the map as an array of objects keyed by the two MAP_ constants. Example:
     * {"p1":"c1"} becomes [{"contentPackageId":"p1","companyId":"c1"}]. Element order follows the
     * HashMap's iteration order.
     */
    public void setUserContentPackageMap(HashMap<String, String> map) {

        if (map != null && map.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(MAP_CONTENTPACKAGE_KEY, entry.getKey());
                    jsonObject.put(MAP_COMPANY_KEY, entry.getValue());
                    jsonArray.put(jsonObject);
                    // The commit runs inside the loop, so the stored string grows by one entry on
                    // each pass, and the last write holds every entry. An entry whose put throws
                    // is logged and left out.
                    mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                            .edit()
                            .putString(USER_CONTENTPACKAGE_MAP, jsonArray.toString())
                            .commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // For a null or empty map, putString with a null value removes the key.
            // getUserContentPackageMap then returns null.
            mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                    .edit().putString(USER_CONTENTPACKAGE_MAP, null).commit();
        }
    }

    /**
     * Free text stored as given. A null value removes the key.
     */
    public void setUserPlanText(String text) {
        mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .edit().putString(USER_PLAN_TEXT, text).commit();
    }

    public String getUserPlanText() {
        return mContext
                .getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getString(USER_PLAN_TEXT, null);
    }

    /**
     * Reverses setUserContentPackageMap. It returns null when nothing is stored, the string is
     * empty, the array is empty or the JSON cannot be parsed. Otherwise it returns a new map.
     */
    public HashMap<String, String> getUserContentPackageMap() {
        String result = mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME,
                Context.MODE_PRIVATE).getString(USER_CONTENTPACKAGE_MAP, null);
        if (result != null && result.length() > 0) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(result);
                if (jsonArray != null && jsonArray.length() > 0) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Array elements that are not objects are skipped.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null) {
                            // optString returns an empty string for a missing field. Such an
                            // element is therefore stored with "" as its key or value.
                            String contentpackageId = jsonObject
                                    .optString(MAP_CONTENTPACKAGE_KEY);
                            String companyId = jsonObject.optString(MAP_COMPANY_KEY);
                            if (contentpackageId != null && companyId != null) {
                                // If a content package id appears twice, the later element
                                // overwrites the earlier one.
                                map.put(contentpackageId, companyId);
                            }
                        }
                    }
                    return map;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void switchLogCat() {
        SharedPreferences shared = mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        // The flag is read as false if it has never been set, so the first call turns logging on.
        if (shared.getBoolean(SWITCH_LOGCAT, false)) {
            mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(SWITCH_LOGCAT, false).commit();
        } else {
            mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(SWITCH_LOGCAT, true).commit();
        }
        // Reads through the instance opened at the start. The commit has already updated that
        // instance, so this logs the new state. It always uses Log.i, whatever the flag says.
        Log.i(TAG, "API:" + shared.getBoolean(SWITCH_LOGCAT, false));
    }

    /**
     * Returns false until switchLogCat has been called an odd number of times.
     */
    public boolean logcatIsOpen() {
        return mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME, Context.MODE_PRIVATE)
                .getBoolean(SWITCH_LOGCAT, false);
    }

    /**
     * The TAG parameter hides the class constant, so the caller's tag is used. When the flag is
     * off, nothing is logged.
     */
    public void printLog(LOGTYPE type, String TAG, String msg) {
        SharedPreferences shared = mContext.getSharedPreferences(SHAREPREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (shared.getBoolean(SWITCH_LOGCAT, false)) {
            switch (type) {
                case ERROR:
                    Log.e(TAG, msg);
                    break;
                case DEBUG:
                    Log.d(TAG, msg);
                    break;
                case INFORMATION:
                    Log.i(TAG, msg);
                    break;
                // WARM selects Log.w, the warning level.
                case WARM:
                    Log.w(TAG, msg);
                    break;

                // A LOGTYPE constant without its own case falls back to Log.d.
                default:
                    Log.d(TAG, msg);
                    break;
            }
        }
    }

    /**
     * Each constant selects the Log level printLog writes at.
     */
    public enum LOGTYPE {
        INFORMATION, DEBUG, ERROR, WARM
    }
}
