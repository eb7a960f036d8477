/*
 * Wraps a shopping REST service. Each request method builds one HTTP call, or a loop of them,
 * under APIRoot, runs it, and returns an APIILCResult holding the status, a success flag, a parsed
 * object and error fields. Token requests, product search and product detail send Basic client
 * credentials. Property, company and discount lookups send the anonymous Bearer token, and every
 * order, payment and refund call sends the user Bearer token. Both tokens live in static fields,
 * so getAccessTokenByAnonymous or getAccessToken must succeed first, and private parsers map the
 * JSON, using get methods for required fields and opt methods for optional ones.
 */
package com.drarito.api.tools;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.drarito.api.data.Company;
import com.drarito.api.data.ExpectProduct;
import com.drarito.api.data.Order;
import com.drarito.api.data.OrderDiscount;
import com.drarito.api.data.OrderInvoice;
import com.drarito.api.data.OrderItem;
import com.drarito.api.data.OrderLogistics;
import com.drarito.api.data.OrderLogisticsItem;
import com.drarito.api.data.OrderLogisticsItemItem;
import com.drarito.api.data.OrderLogisticsItemStatus;
import com.drarito.api.data.OrderLogisticsMethod;
import com.drarito.api.data.OrderPayment;
import com.drarito.api.data.OrderPaymentOption;
import com.drarito.api.data.OrderRefund;
import com.drarito.api.data.OrderStatus;
import com.drarito.api.data.OrderStatusTime;
import com.drarito.api.data.PayATM;
import com.drarito.api.data.PayCVS;
import com.drarito.api.data.PayCreditCard;
import com.drarito.api.data.Product;
import com.drarito.api.data.ProductMedia;
import com.drarito.api.data.ProductOption;
import com.drarito.api.data.ShoppingAccessToken;
import com.drarito.api.data.SkykingAccount;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep only the Context and the client id and secret. Every request method creates its
 * own APIClient, APIILCResult and request object, so calls share nothing through the instance. The
 * only state shared across calls is the pair of static tokens declared below.
 */
public class ShoppingAPI {

    private static final String TAG = "ShoppingAPI";
    private Context mContext;
    /**
     * initCredentialHeaders joins this with mClientSecret into the Basic header. The one-argument
     * constructor leaves both null, and string concatenation then puts the text null:null inside
     * that header.
     */
    private String mClientId;
    private String mClientSecret;

    /**
     * getAccessTokenByAnonymous sends this fixed value as both username and password for the
     * password grant.
     */
    private final String ANONYMOUS = "anonymous";

    /**
     * Api Root URL
     */
    private static final String APIRoot = "https://api.shopping.example/ic4";

    /**
     * These are used as keys of IdentityHashMap parameter maps, where keys match by reference.
     * searchProduct wraps them in new String so they never replace an entry the caller already
     * added. getOrderList puts the constants directly.
     */
    private static final String KEY_PARAMS_OFFSET = "offset";
    private static final String KEY_PARAMS_LENGTH = "length";

    /**
     * Api params key
     */
    private static final String KEY_PARAMS_GRANT_TYPE = "grant_type";
    /**
     * Holds the same text as KEY_PARAMS_COMPANYID. addOrder, addOrderList and modifyOrder use this
     * one for the company field of the order body, while searchProduct uses the other one for its
     * companyName filter.
     */
    private static final String KEY_PARAMS_COMPANY = "company";
    /**
     * getAccessToken sends the caller's authorization code under this key, next to the grant type
     * taken from GRANT_TYPE.
     */
    private static final String KEY_PARAMS_AUTHORIZATION_CODE = "authorization_code";
    private static final String KEY_PARAMS_COMPANYID = "company";
    private static final String KEY_PARAMS_ORDERID = "order_id";
    private static final String KEY_PARAMS_PRODUCTID = "product_id";
    private static final String KEY_PARAMS_OPTIONID = "option_id";
    private static final String KEY_PARAMS_ORDER_COUNT = "count";
    /**
     * getOrderList may put this key several times into one IdentityHashMap, once per requested
     * status, each time as a fresh String.
     */
    private static final String KEY_PARAMS_ORDER_STATUS = "status";
    private static final String KEY_PARAMS_ORDER_NAME = "name";
    private static final String KEY_PARAMS_ORDER_PHONE = "phone";
    private static final String KEY_PARAMS_ORDER_ADDRESS = "address";
    private static final String KEY_PARAMS_ORDER_ZIPCODE = "zipcode";
    /**
     * modifyOrder can fill this key from two places: the method of an OrderLogistics and the
     * separate order_logistics_method_id argument. The later put wins.
     */
    private static final String KEY_PARAMS_ORDER_LOGISTICSID = "logistics_id";
    private static final String KEY_PARAMS_ORDER_INVOICE_TYPE = "invoice_type";
    private static final String KEY_PARAMS_ORDER_INVOICE_NAME = "invoice_name";
    private static final String KEY_PARAMS_ORDER_INVOICE_TAXID = "invoice_tax_id";
    private static final String KEY_PARAMS_ORDER_BILLING_NAME = "billing_name";
    private static final String KEY_PARAMS_ORDER_BILLING_PHONE = "billing_phone";
    private static final String KEY_PARAMS_ORDER_BILLING_ADDRESS = "billing_address";
    private static final String KEY_PARAMS_ORDER_BILLING_ZIPCODE = "billing_zipcode";
    private static final String KEY_PARAMS_ORDER_DELIVERY_NOTE = "delivery_note";
    private static final String KEY_PARAMS_ORDER_PAYMENTID = "payment_id";
    private static final String KEY_PARAMS_PAY_CREDIT_HOLDER = "credit_holder";
    private static final String KEY_PARAMS_PAY_CARD_NUMBER = "card_number";
    /**
     * Holds the same text as KEY_PARAMS_ORDER_PHONE. payOrderByCreditCard fills it from its
     * card_id argument.
     */
    private static final String KEY_PARAMS_PAY_PHONE = "phone";
    private static final String KEY_PARAMS_PAY_CARD_VALID_YY = "card_valid_yy";
    private static final String KEY_PARAMS_PAY_CARD_VALID_MM = "card_valid_mm";
    private static final String KEY_PARAMS_PAY_CARD_CVV2 = "card_cvv2";
    private static final String KEY_PARAMS_PAY_SKYCOIN = "skycoin";
    private static final String KEY_PARAMS_PAY_ATM_BANK = "atm_bank";
    /**
     * payOrderByCVS sends its type argument under this key.
     */
    private static final String KEY_PARAMS_PAY_CVS = "type";
    private static final String KEY_PARAMS_PAY_OTP = "otp";
    /**
     * applyOrderRefund puts the order item id under this key into the caller's refund map.
     */
    private static final String KEY_PARAMS_REFUND_DATA = "refund_data";

    /**
     * Api url path
     */
    private static final String URL_CLIENT_PROPERTY = "/api/property/%s";
    private static final String URL_COMPANY_DETAIL = "/api/company/%s";
    /**
     * getProductDiscount fills this with the company, and the discount id then travels as the name
     * parameter.
     */
    private static final String URL_PRODUCT_DISCOUNT = "/api/%s/property";
    private static final String URL_GET_TOKEN = "/user/oauth2/token";
    private static final String URL_SEARCH_PRODUCT = "/api/%s/product";
    /**
     * Uses positional placeholders, so company c1 and product p9 give /api/c1/product/p9.
     * getProductDetail uses this path, and so does getProductListDetail for each ExpectProduct.
     */
    private static final String URL_PRODUCT_DETAIL = "/api/%1$s/product/%2$s";

    /**
     * Add, list and modify share this path. Add and modify both POST to it and list uses GET, so
     * only the HTTP method and the parameters tell the three apart.
     */
    private static final String URL_ORDER_ADD = "/user/order";
    private static final String URL_ORDER_LIST = "/user/order";
    private static final String URL_ORDER_CONTENT = "/user/order/%s";
    private static final String URL_ORDER_STATUS_TIME_TABLE = "/user/order/%s/status";
    private static final String URL_ORDER_MODIFY = "/user/order";
    private static final String URL_ORDER_DELETE = "/user/order/%s";
    private static final String URL_ORDER_CHECKOUT = "/user/order/%s/checkout";
    /**
     * Same text as URL_ORDER_REMOVE_PAYMENT_LOCKING. getOrderPayment reads this path with GET and
     * removePaymentLocking sends DELETE to it.
     */
    private static final String URL_ORDER_PAYMENT = "/user/order/%s/payment";
    private static final String URL_ORDER_LOGISTICS = "/user/order/%s/logistics";
    private static final String URL_ORDER_PAY = "/user/order/%s/pay";
    /**
     * Takes the order id first and the OTP id second, so order 42 and OTP id 7 give
     * /user/order/42/pay/otp/7.
     */
    private static final String URL_ORDER_PAY_OTP = "/user/order/%1$s/pay/otp/%2$s";
    /**
     * Apply and record share this path: applyOrderRefund POSTs to it and orderRefundRecord GETs
     * it.
     */
    private static final String URL_ORDER_REFUND_APPLY = "/user/order/%s/refund";
    private static final String URL_ORDER_REFUND_RECORD = "/user/order/%s/refund";
    private static final String URL_ORDER_REMOVE_PAYMENT_LOCKING = "/user/order/%s/payment";
    /**
     * Detail and cancel share this path: orderRefundDetail uses GET and cancelOrderRefund uses
     * DELETE.
     */
    private static final String URL_ORDER_REFUND_DETAIL = "/user/order/%1$s/refund/%2$s";
    private static final String URL_ORDER_REFUND_CANCEL = "/user/order/%1$s/refund/%2$s";


    /**
     * access tokens
     */
    private static ShoppingAccessToken shoppingAccessToken;
    /**
     * Both tokens are static, so a token fetched through one ShoppingAPI instance is used by every
     * other instance in the process. shoppingAccessToken is read by initTokenHeaders; it is null
     * until getAccessToken succeeds and again after shoppingAccessTokenInvalidate.
     * anonymousAccessToken is read by initAnonymousHeaders and is null until
     * getAccessTokenByAnonymous succeeds.
     */
    private static ShoppingAccessToken anonymousAccessToken;

    /**
     * Without a client id and secret, calls that use initCredentialHeaders still run but send the
     * encoded text null:null. The Bearer-token calls are unaffected.
     */
    public ShoppingAPI(Context context) {
        this.mContext = context;
    }

    /**
     * The id and secret feed only the Basic header built by initCredentialHeaders.
     */
    public ShoppingAPI(Context context, String clientId, String clientSecret) {
        this.mContext = context;
        this.mClientId = clientId;
        this.mClientSecret = clientSecret;
    }

    /**
     * Outcome of one request method. isSuccess starts false and the status code starts at 0, so a
     * result returned after an exception thrown before any response reads as failed with status 0.
     * The type held in result depends on the method. After a JSON parse failure it may hold a
     * short error String instead, so callers should check isSuccess before casting it.
     */
    public static class APIILCResult {

        private boolean isSuccess;
        /**
         * HTTP status of the last response seen. Methods that send several requests, such as
         * getCompanyListDetail, overwrite it on every call and may set it to 200 at the end.
         */
        private int mStatusCode;
        private ACTION action;
        private Exception mException;
        /**
         * errorMsg and errorDesc are filled only by parserErrorInfo, from the error and
         * error_description fields of a non-success body.
         */
        private String errorMsg;
        private String errorDesc;
        private Object result;
        /**
         * Only searchProduct, getOrderList and orderRefundRecord set this, from the total field of
         * the response. It stays 0 for every other method.
         */
        private int totalCount;

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        public ACTION getAction() {
            return action;
        }

        public void setAction(ACTION action) {
            this.action = action;
        }


        public int getStatusCode() {
            return mStatusCode;
        }

        public void setStatusCode(int statusCode) {
            this.mStatusCode = statusCode;
        }

        public Exception getException() {
            return mException;
        }

        public void setException(Exception exception) {
            this.mException = exception;
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public String getErrorDesc() {
            return errorDesc;
        }

        public void setErrorDesc(String errorDesc) {
            this.errorDesc = errorDesc;
        }

        /**
         * Each request method stamps its result with one of these values at the start. Several
         * methods share a value: COMPANYDETAIL for the single and list company calls,
         * PRODUCTDETAIL for the single and list product calls, ORDERADD for addOrder and
         * addOrderList, and ORDERPAY for all four pay methods. The name also appears, via
         * toString, in the log lines built by formatString.
         */
        public enum ACTION {
            PROPERTY,
            PRODUCTDISCOUNT,
            GETTOKEN,
            SEARCH,
            PRODUCTDETAIL,
            ORDERLIST,
            ORDERCONTENT,
            ORDERSTATUSTIMETABLE,
            ORDERADD,
            ORDERMODIFY,
            ORDERDELETE,
            ORDERCHECKOUT,
            COMPANYDETAIL,
            ORDERPAYMENT,
            ORDERLOGISTICS,
            ORDERPAY,
            ORDERPAYOTP,
            ORDERREFUNDAPPLY,
            ORDERREFUNDRECORD,
            ORDERREFUNDDETAIL,
            ORDERREFUNDCANCEL,
            ORDERREMOVEPAYMENTLOCKING
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }
    }


    /**
     * Fetches the property record for a uuid and returns it as a raw JSON string, without parsing
     * it. Needs anonymousAccessToken from getAccessTokenByAnonymous. If that token is null,
     * initAnonymousHeaders throws NullPointerException, the generic catch prints it, and the
     * result comes back unsuccessful with status 0.
     */
    public APIILCResult getClientProperty(String uuid) {
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.PROPERTY);
        try {

            DefaultHttpClient httpClient = Network.getHttpClient();

            // For example, uuid abc gives APIRoot followed by /api/property/abc.
            String url = APIRoot + String.format(URL_CLIENT_PROPERTY, uuid);
            HttpGet httpGet = Network.getHttpGet(url, initAnonymousHeaders(), null);
            String requestAct = APIILCResult.ACTION.PROPERTY.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);
            // Only 200 counts as success. Any other status, including 201 or 304, takes the error
            // branch.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(statusCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                result.setSuccess(true);
                result.setResult(response);
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                // parserErrorInfo fills errorMsg and errorDesc on the same result object and
                // returns it, so this reassignment keeps the action and status already set.
                result = parserErrorInfo(response, result);
                String logMsg = formatString(statusCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            // Exceptions are only printed. The result returned below keeps whatever fields were
            // set before the throw.
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }


    /**
     * Loads one company and parses it with parserCompany. Needs the anonymous token, exactly as
     * getClientProperty does.
     */
    public APIILCResult getCompanyDetail(String company) {
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.COMPANYDETAIL);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_COMPANY_DETAIL, company);
            HttpGet httpGet = Network.getHttpGet(url, initAnonymousHeaders(), null);
            String requestAct = APIILCResult.ACTION.COMPANYDETAIL.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    // parserCompany reads the company's own fields with opt methods, so absent
                    // fields give empty strings or null lists rather than an exception.
                    Company companyDetail = parserCompany(new JSONObject(response));
                    result.setResult(companyDetail);
                    result.setSuccess(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    // On a parse failure the result carries this text instead of a Company, with
                    // success false and status 200.
                    result.setResult("JSON PARSER ERROR");
                }
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * get company legend
     *
     * @param companyList
     * @return
     */
    public APIILCResult getCompanyListDetail(List<String> companyList) {
        // Fetches every listed company one after another and returns a HashMap from each requested
        // name to its Company. A name whose request fails gets no entry, and one whose body fails
        // to parse maps to null. A repeated name is fetched again, and a later successful fetch
        // replaces its entry. Needs the anonymous token, as getClientProperty does.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        HashMap<String, Company> map;
        result.setAction(APIILCResult.ACTION.COMPANYDETAIL);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            // A null or empty list sends no requests and returns the untouched result: success
            // false, status 0 and no result.
            if (companyList != null && companyList.size() > 0) {
                map = new HashMap<String, Company>();
                for (String company : companyList) {
                    String url = APIRoot + String.format(URL_COMPANY_DETAIL, company);
                    HttpGet httpGet = Network.getHttpGet(url, initAnonymousHeaders(), null);
                    String requestAct = APIILCResult.ACTION.COMPANYDETAIL.toString();
                    // Requests run in sequence, so the call takes as long as all the round trips
                    // together. An exception ends the loop before setResult, so the caller then
                    // gets no map at all.
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
                    result.setStatusCode(httpResponseCode);
                    if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                        String response = EntityUtils.toString(httpResponse.getEntity());
                        String logMsg = formatString(httpResponseCode, requestAct, response);
                        apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                        Company companyDetail = null;
                        try {
                            companyDetail = parserCompany(new JSONObject(response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A parse failure stores null for this company, so callers must null-check
                        // map values, not just test containsKey.
                        map.put(company, companyDetail);

                    } else {
                        String response = EntityUtils.toString(httpResponse.getEntity());
                        // The error fields from this body replace those from any earlier failed
                        // company, so after the loop they describe only the last failed request.
                        result = parserErrorInfo(response, result);
                        String logMsg = formatString(httpResponseCode, requestAct, response);
                        apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
                    }
                }
                // Success and status 200 are set whenever the loop finishes. The map's entries,
                // not the flag, show which companies loaded.
                result.setStatusCode(HttpURLConnection.HTTP_OK);
                result.setSuccess(true);
                result.setResult(map);
            } else {
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, "Company List Empty");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }


    /**
     * get product discount
     *
     * @param company
     * @param discountId
     * @return
     */
    public APIILCResult getProductDiscount(String company, String discountId) {

        // Asks a company's property endpoint for one discount and returns the raw JSON string.
        // Needs the anonymous token, as getClientProperty does.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.PRODUCTDISCOUNT);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_PRODUCT_DISCOUNT, company);
            HashMap<String, String> params = new HashMap<String, String>();
            // The discount id travels under the key name.
            params.put("name", discountId);
            HttpGet httpGet = Network.getHttpGet(url, initAnonymousHeaders(), params);
            String requestAct = APIILCResult.ACTION.PRODUCTDISCOUNT.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(statusCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                result.setSuccess(true);
                result.setResult(response);
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(statusCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * get anonymous token
     *
     * @return
     */
    public APIILCResult getAccessTokenByAnonymous() {

        // Obtains the anonymous token that initAnonymousHeaders reads and caches it in the static
        // field. The result never carries the token itself, whether it came from the cache or a
        // fetch, so callers only learn whether a usable token now exists.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.GETTOKEN);
        //判斷token 是否為空或超過過期時間

        if (anonymousAccessToken != null && !anonymousAccessToken.isExpired()) {
            Log.i(TAG, "token no expired");
            result.setStatusCode(200);
            result.setSuccess(true);
        } else {
            try {
                DefaultHttpClient httpClient = Network.getHttpClient();
                String url = APIRoot + URL_GET_TOKEN;
                HashMap<String, String> params = new HashMap<String, String>();
                // Password grant that uses the fixed ANONYMOUS value as username and password,
                // authenticated by the client's Basic header.
                params.put(KEY_PARAMS_GRANT_TYPE, "password");
                params.put("username", ANONYMOUS);
                params.put("password", ANONYMOUS);
                HttpPost httpPost = Network.getHttpPost(url, initCredentialHeaders(), params);
                String requestAct = APIILCResult.ACTION.GETTOKEN.toString();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                result.setStatusCode(statusCode);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = EntityUtils.toString(httpResponse.getEntity());
                    // the response carries the access token, so it is not logged
                    String logMsg = formatString(statusCode, requestAct, "");
                    apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                    try {
                        // The static token is replaced only when the body parses. A parse failure
                        // leaves the earlier, expired token or null in place.
                        anonymousAccessToken = parserAccessToken(response);
                        result.setSuccess(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result.setSuccess(false);
                        result.setResult("JSON PASER ERROR");
                    }
                } else {
                    // This branch does not call parserErrorInfo, so errorMsg and errorDesc stay
                    // null. The status code is then the only sign of why the fetch failed.
                    String response = EntityUtils.toString(httpResponse.getEntity());
                    String logMsg = formatString(statusCode, requestAct, response);
                    apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        return result;
    }

    /**
     * Clearing the static token makes the next getAccessToken fetch a new one. Until then,
     * initTokenHeaders throws NullPointerException.
     */
    public void shoppingAccessTokenInvalidate() {
        shoppingAccessToken = null;
    }

    /**
     * user access token
     *
     * @return
     */
    public ShoppingAccessToken getShoppingAccessToken() {
        // Returns the cached user token only while it has not expired, without any network call. A
        // null return tells the caller to run getAccessToken.
        if (shoppingAccessToken == null || shoppingAccessToken.isExpired()) {
            return null;
        } else {
            return shoppingAccessToken;
        }
    }

    /**
     * 取得的accessToken
     *
     * @param grantType         GRANT_TYPE
     * @param authorizationCode google code or facebook token
     * @return
     */
    public APIILCResult getAccessToken(GRANT_TYPE grantType, String authorizationCode) {

        // Exchanges a sign-in code for the user token that every order, payment and refund call
        // sends, and caches it in the static shoppingAccessToken. The token is returned as the
        // result both when freshly fetched and when served from the cache.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.GETTOKEN);
        //判斷token 是否為空或超過過期時間

        if (shoppingAccessToken != null && !shoppingAccessToken.isExpired()) {
            Log.i(TAG, "token no expired");
            result.setStatusCode(200);
            result.setSuccess(true);
            result.setResult(shoppingAccessToken);
        } else {
            try {
                DefaultHttpClient httpClient = Network.getHttpClient();
                String url = APIRoot + URL_GET_TOKEN;
                HashMap<String, String> params = new HashMap<String, String>();
                // The enum constant's name is sent as written, so GRANT_TYPE.google sends
                // grant_type=google.
                params.put(KEY_PARAMS_GRANT_TYPE, grantType.toString());
                params.put(KEY_PARAMS_AUTHORIZATION_CODE, authorizationCode);
                HttpPost httpPost = Network.getHttpPost(url, initCredentialHeaders(), params);
                String requestAct = APIILCResult.ACTION.GETTOKEN.toString();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                result.setStatusCode(statusCode);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = EntityUtils.toString(httpResponse.getEntity());
                    // the response carries the access token, so it is not logged
                    String logMsg = formatString(statusCode, requestAct, "");
                    apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                    try {
                        // The token is stored statically before the result is filled, so every
                        // instance sees it as soon as this method returns.
                        shoppingAccessToken = parserAccessToken(response);
                        result.setSuccess(true);
                        result.setResult(shoppingAccessToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result.setSuccess(false);
                        result.setResult("JSON PASER ERROR");
                    }
                } else {
                    String response = EntityUtils.toString(httpResponse.getEntity());
                    // Unlike getAccessTokenByAnonymous, a rejected exchange fills errorMsg and
                    // errorDesc from the body.
                    result = parserErrorInfo(response, result);
                    String logMsg = formatString(statusCode, requestAct, response);
                    apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return result;

    }


    /**
     * 搜尋product
     *
     * @param company
     * @param params
     * @param offset
     * @param length
     * @return
     */
    public APIILCResult searchProduct(String company, IdentityHashMap<String, String> params, int offset, int length) {
        // Form with no company-name or product-name filter. offset and length behave as in the
        // full overload.
        return searchProduct(company, null, null, params, offset, length);
    }

    /**
     * 搜尋product
     *
     * @param company      參數 company
     * @param companyName  參數 company.name
     * @param name         參數 name
     * @param params       其他需要的搜尋參數
     * @param offset       分頁 enable > -1
     * @param length       顯示筆數 enable > -1
     * @return
     */
    public APIILCResult searchProduct(String company, String companyName, String name, IdentityHashMap<String, String> params, int
                                              offset, int length) {
        // Searches a company's products and returns a List<Product>, with the total field as
        // totalCount. Entries are added to the caller's params map, and each put uses a fresh
        // String key. Reusing one map for a second call therefore sends the earlier offset, length
        // and filters again beside the new ones, so pass a fresh map per call.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.SEARCH);

        // A null map is replaced by an empty IdentityHashMap, which lets the same key text appear
        // more than once.
        if (params == null) {
            params = new IdentityHashMap<String, String>();
        }
        // Any value above -1 is sent, so offset 0 and length 20 add offset=0 and length=20. A
        // value of -1 or lower sends nothing.
        if (offset > -1) {
            // new String gives a key that is identical to no other entry's key, so a caller entry
            // with the text offset is kept beside this one instead of being replaced.
            params.put(new String(KEY_PARAMS_OFFSET), String.valueOf(offset));
        }

        if (length > -1) {
            params.put(new String(KEY_PARAMS_LENGTH), String.valueOf(length));
        }

        // companyName is sent under the key company, while the company argument goes into the
        // path. Empty strings are skipped just like nulls.
        if (companyName != null && companyName.length() > 0) {
            params.put(new String(KEY_PARAMS_COMPANYID), companyName);
        }

        if (name != null && name.length() > 0) {
            params.put(new String("name"), name);
        }

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_SEARCH_PRODUCT, company);
            // Search authenticates with the client's Basic credentials, not with either Bearer
            // token.
            HttpGet httpGet = Network.getHttpGet(url, initCredentialHeaders(), params);
            String requestAct = APIILCResult.ACTION.SEARCH.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    JSONObject json = new JSONObject(response);
                    // getJSONArray and getInt throw when data or total is absent, which turns the
                    // whole result into the parse-error text. Individual products that fail to
                    // parse are only skipped by parserProduct(JSONArray).
                    List<Product> products = parserProduct(json.getJSONArray("data"));
                    int dataCount = json.getInt("total");
                    result.setTotalCount(dataCount);
                    result.setSuccess(true);
                    result.setResult(products);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PASER ERROR");
                }
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * get product lgend
     *
     * @param expectProductList
     * @return
     */
    public APIILCResult getProductListDetail(List<ExpectProduct> expectProductList) {
        // Refreshes a list of ExpectProduct entries by fetching each product's detail with the
        // Basic credentials. Unless an exception ends the loop, every input entry comes back in
        // the result list in input order. An entry gets its Product set on success and
        // setVaild(false) on a non-200 status or a parse failure. The same objects are changed, so
        // the caller's list reflects this too.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.PRODUCTDETAIL);
        List<ExpectProduct> allProductList = null;
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            // A null or empty list throws IOException here. The catch below only prints it,
            // leaving an unsuccessful result with status 0.
            if (expectProductList != null && expectProductList.size() > 0) {
                for (ExpectProduct product : expectProductList) {
                    // The ExpectProduct supplies both path parts: company id first and product id
                    // second.
                    String url = APIRoot + String.format(URL_PRODUCT_DETAIL, product.getCompanyId(), product.getId());
                    HttpGet httpGet = Network.getHttpGet(url, initCredentialHeaders(), null);
                    String requestAct = APIILCResult.ACTION.PRODUCTDETAIL.toString();
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
                    // Per-item statuses are not copied into the result. The status is set to 200
                    // once the loop ends.
                    if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                        String response = EntityUtils.toString(httpResponse.getEntity());
                        String logMsg = formatString(httpResponseCode, requestAct, response);
                        apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                        try {
                            JSONObject data = new JSONObject(response);
                            // parserProduct needs id and name. Without them the catch below marks
                            // the entry with setVaild(false).
                            product.setProduct(parserProduct(data));
                            if (allProductList == null) {
                                allProductList = new ArrayList<>();
                            }
                            allProductList.add(product);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (allProductList == null) {
                                allProductList = new ArrayList<>();
                            }
                            product.setVaild(false);
                            allProductList.add(product);
                        }

                    } else {
                        String response = EntityUtils.toString(httpResponse.getEntity());
                        String logMsg = formatString(httpResponseCode, requestAct, response);
                        apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
                        if (allProductList == null) {
                            allProductList = new ArrayList<>();
                        }
                        product.setVaild(false);
                        allProductList.add(product);
                    }
                }
                // Success is reported as soon as the loop finishes, so callers must check the flag
                // each entry got from setVaild rather than isSuccess.
                result.setStatusCode(HttpURLConnection.HTTP_OK);
                result.setSuccess(true);
                result.setResult(allProductList);
            } else {
                throw new IOException("Params Error");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 取得product 詳情
     *
     * @param company   參數 company.name
     * @param productId 產品編號
     * @return
     */
    public APIILCResult getProductDetail(String company, String productId) {
        // Fetches one product with the Basic credentials and returns it as a Product. Any
        // top-level keys that parserProduct does not read itself are kept in the product's
        // property map.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.PRODUCTDETAIL);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_PRODUCT_DETAIL, company, productId);
            HttpGet httpGet = Network.getHttpGet(url, initCredentialHeaders(), null);
            String requestAct = APIILCResult.ACTION.PRODUCTDETAIL.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    JSONObject json = new JSONObject(response);
                    Product product = parserProduct(json);
                    result.setSuccess(true);
                    result.setResult(product);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PASER ERROR");
                }
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }


    /**
     * 新增商品到訂單
     *
     * @param company        參數 company.name
     * @param productId      產品ID
     * @param productQty     商品數量
     * @return
     */
    public APIILCResult addOrder(String company, String productId, int productQty) {
        // Adds a product that has no option, exactly like the full overload with productOptions
        // null.
        return addOrder(company, productId, null, productQty);
    }

    /**
     * 新增商品到訂單
     *
     * @param company        optional 參數 company.name
     * @param productId      optional 產品ID
     * @param productOptions optional product 的 option 編號，商品沒有option可以設定 null。
     * @param productQty     必填  商品數量
     * @return
     */
    public APIILCResult addOrder(String company, String productId, Long productOptions, int productQty) {
        // Adds one product through a POST and returns the Order parsed from the response. No
        // order_id parameter is sent here; addOrderList shows how to add to a known order.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERADD);

        HashMap<String, String> params = new HashMap<String, String>();
        // company is optional: null or empty leaves the key out.
        if (company != null && company.length() > 0) {
            params.put(KEY_PARAMS_COMPANY, company);
        }

        params.put(KEY_PARAMS_PRODUCTID, productId);
        if (productOptions != null) {//商品沒有option可以設定 null
            params.put(KEY_PARAMS_OPTIONID, String.valueOf(productOptions));
        }
        params.put(KEY_PARAMS_ORDER_COUNT, String.valueOf(productQty));

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + URL_ORDER_ADD;
            HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), params);
            String requestAct = APIILCResult.ACTION.ORDERADD.toString();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);

            // Both 200 and 201 count as success here, whereas modifyOrder accepts only 200.
            if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_CREATED) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    Order order = parserOrder(new JSONObject(response));
                    result.setSuccess(true);
                    result.setResult(order);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PASER ERROR");
                }

            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 批次新增商品到訂單
     *
     * @param company             參數 company.name
     * @param expectProductSubject expectProductSubject
     * @return
     */
    public APIILCResult addOrderList(String company, List<ExpectProduct> expectProductSubject) {
        // Adds several products one POST at a time, carrying the order id between requests. The
        // first request has no order id. Once a response parses, that order's id is sent with
        // every later item. The first status other than 200 or 201 returns at once with that
        // response's error, and items already accepted are not undone here.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERADD);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            if (expectProductSubject != null && expectProductSubject.size() > 0) {
                Order orderData = null;
                for (ExpectProduct ep : expectProductSubject) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    if (company != null && company.length() > 0) {
                        params.put(KEY_PARAMS_COMPANY, company);
                    }
                    // If a response fails to parse, orderData keeps its previous value. The next
                    // item then still targets the last known order, or no order if none has parsed
                    // yet.
                    if (orderData != null) {
                        params.put(KEY_PARAMS_ORDERID, orderData.getId());
                    }

                    params.put(KEY_PARAMS_PRODUCTID, ep.getId());

                    // -1 marks a product without an option; it is the list counterpart of passing
                    // null to addOrder.
                    if (ep.getProductOptionId() != -1) {//商品沒有option可以設定 null
                        params.put(KEY_PARAMS_OPTIONID, String.valueOf(ep.getProductOptionId()));
                    }
                    params.put(KEY_PARAMS_ORDER_COUNT, String.valueOf(ep.getAmount()));
                    String url = APIRoot + URL_ORDER_ADD;
                    HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), params);
                    String requestAct = APIILCResult.ACTION.ORDERADD.toString();
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
                    // Overwritten for each item, so after the loop it holds the status of the last
                    // request sent.
                    result.setStatusCode(httpResponseCode);
                    if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_CREATED) {
                        String response = EntityUtils.toString(httpResponse.getEntity());
                        String logMsg = formatString(httpResponseCode, requestAct, response);
                        apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                        try {
                            orderData = parserOrder(new JSONObject(response));
                            result.setSuccess(true);
                            result.setResult(orderData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result.setSuccess(false);
                            result.setResult("JSON PASER ERROR");
                        }
                    } else {
                        String response = EntityUtils.toString(httpResponse.getEntity());
                        result = parserErrorInfo(response, result);
                        String logMsg = formatString(httpResponseCode, requestAct, response);
                        apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
                        // Returning here skips the remaining products. The result carries this
                        // response's status code and error fields, so callers can see which
                        // request stopped the batch.
                        return result;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty list sends nothing and returns an unsuccessful result with status 0.
        return result;
    }


    /**
     * 取得訂單內容
     *
     * @param orderId 訂單id
     * @return
     */
    public APIILCResult getOrderContent(String orderId) {
        // Plain fetch: lastModified 0 means no If-Modified-Since header is sent, and
        // setLastModifyByOrderId receives null as the company id.
        return getOrderContent(orderId, null, 0);
    }

    /**
     * 取得訂單內容
     *
     * @param orderId      訂單id
     * @param companyId    companyId
     * @param lastModified lastModified > 0   "EEE, d MMM yyyy HH:mm:ss 'GMT'"
     * @return
     */
    public APIILCResult getOrderContent(String orderId, String companyId, long lastModified) {
        // Fetches one order as an Order, optionally as a conditional request. With a positive
        // lastModified the server may answer 304. That comes back as success false with status
        // 304, no error fields and no result, so callers that pass a timestamp must test
        // getStatusCode before treating a failure as an error. After a 200, the response's
        // last-modified time is handed to APIClient under companyId and the order id.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERCONTENT);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            // initTokenHeaders returns a new map on every call, so adding a header here affects
            // only this request.
            Map<String, String> headPairs = initTokenHeaders();
            if (lastModified > 0) {
                // Apache DateUtils formats in GMT, so lastModified 86400000 becomes Fri, 2 Jan
                // 1970 00:00:00 GMT.
                headPairs.put("If-Modified-Since", DateUtils.formatDate(new Date(lastModified), "EEE, d MMM yyyy HH:mm:ss 'GMT'"));
            }
            String url = APIRoot + String.format(URL_ORDER_CONTENT, orderId);
            HttpGet httpGet = Network.getHttpGet(url, headPairs, null);
            String requestAct = APIILCResult.ACTION.ORDERCONTENT.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    Order orderData = parserOrder(new JSONObject(response));
                    result.setSuccess(true);
                    result.setResult(orderData);
                    if (orderData != null) {
                        try {
                            // An absent header makes headers[0] throw, and a malformed date makes
                            // Date.parse throw IllegalArgumentException. The inner catch swallows
                            // both, so the order is still returned as a success.
                            Header[] headers = httpResponse.getHeaders("last-modified");
                            // Date.parse returns milliseconds since the epoch, the same unit as
                            // the lastModified argument.
                            long lastModify = Date.parse(headers[0].getValue());
                            apiClient.setLastModifyByOrderId(companyId, orderData.getId(), lastModify);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PASER ERROR");
                }

            } else if (httpResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // A 304 answer carries no body, so neither the entity nor parserErrorInfo is
                // touched.
                result.setSuccess(false);
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 取得訂單內容狀態時間
     *
     * @param orderId 訂單 id
     * @return
     */
    public APIILCResult getOrderStatusTimeTable(String orderId) {
        // Returns the order's status history as a List<OrderStatusTime>. When the body has no data
        // array, the result is null but still counts as success.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERSTATUSTIMETABLE);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_ORDER_STATUS_TIME_TABLE, orderId);
            HttpGet httpGet = Network.getHttpGet(url, initTokenHeaders(), null);
            String requestAct = APIILCResult.ACTION.ORDERSTATUSTIMETABLE.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    // parserOrderStatusTimeTable throws when an element of data is not an object,
                    // which turns the whole call into a parse failure.
                    List<OrderStatusTime> statusTimes = parserOrderStatusTimeTable(new JSONObject(response));
                    result.setSuccess(true);
                    result.setResult(statusTimes);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PASER ERROR");
                }

            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 修改訂單 (addProduct)
     *
     * @param company        參數 company.name
     * @param order_id       訂單 id
     * @param order_item_id  訂單項目 id
     * @param productOptions 產品 option 編號
     * @param productQty     商品數量
     * @return
     */
    public APIILCResult modifyOrder(String company, String order_id, String order_item_id, Long productOptions, int productQty) {
        // Changes one item's quantity and option. All the logistics, invoice, billing, note,
        // payment and method arguments are null, so none of those keys are sent.
        return modifyOrder(company, order_id, order_item_id, productOptions, productQty, null, null, null, null, null, null);
    }


    /**
     * 修改訂單(logistics)
     *
     * @param company        參數 company.name
     * @param order_id       訂單 id
     * @param orderLogistics 物流訊息
     * @return
     */
    public APIILCResult modifyOrder(String company, String order_id, OrderLogistics orderLogistics) {
        // Quantity -1 together with a null item id means no item fields are sent. Only order_id,
        // any company, and the logistics fields go out.
        return modifyOrder(company, order_id, null, null, -1, orderLogistics, null, null, null, null, null);
    }

    /**
     * 修改訂單(logistics,invoice,billing)
     *
     * @param company               參數 company.name
     * @param order_id              訂單 id
     * @param orderLogistics        物流訊息(optional)
     * @param orderInvoice          發票訊息(optional)
     * @param skykingAccount        帳單地址(billing) 訊息(optional)
     * @param order_delivery_note   物流訊息 (optional) 送貨備註 (留言)
     * @return
     */
    public APIILCResult modifyOrder(String company, String order_id, OrderLogistics orderLogistics, OrderInvoice orderInvoice, SkykingAccount skykingAccount, String order_delivery_note) {
        // Uses the same sentinels as the logistics form. Invoice, billing and note are added when
        // they are non-null.
        return modifyOrder(company, order_id, null, null, -1, orderLogistics, orderInvoice, skykingAccount, order_delivery_note, null, null);
    }

    /**
     * 修改訂單 (payment)
     *
     * @param company          參數 company.name
     * @param order_id         訂單 id
     * @param order_payment_id 付款方式
     * @return
     */
    public APIILCResult modifyOrder(String company, String order_id, String order_payment_id) {
        // Another three-argument overload takes OrderLogistics, so a call with a literal null
        // third argument does not compile without a cast.
        return modifyOrder(company, order_id, null, null, -1, null, null, null, null, order_payment_id, null);
    }


    /**
     * 修改訂單
     *
     * @param company                   參數 company.name
     * @param order_id                  訂單 id
     * @param order_item_id             需要在修改商品訂單的產品 id
     * @param productOptions            產品 option 編號
     * @param productQty                商品數量
     * @param orderLogistics            物流訊息(optional)
     * @param orderInvoice              發票訊息(optional)
     * @param skykingAccount            帳單地址(billing) 訊息(optional)
     * @param order_delivery_note       物流訊息 (optional) 送貨備註 (留言)
     * @param order_payment_id          付款方式對應編號(optional)
     * @param order_logistics_method_id 物流方式對應編號(optional)
     * @return
     */
    public APIILCResult modifyOrder(String company, String order_id, String order_item_id, Long productOptions, int productQty, OrderLogistics orderLogistics, OrderInvoice orderInvoice, SkykingAccount skykingAccount, String order_delivery_note, String order_payment_id, String order_logistics_method_id) {
        // Builds one POST to /user/order whose body holds order_id plus only the sections whose
        // arguments are present, and returns the updated Order. The sections are independent: an
        // item change, logistics, invoice, billing, a delivery note, a payment and a logistics
        // method can all go in one call.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERMODIFY);

        HashMap<String, String> params = new HashMap<String, String>();
        if (company != null && company.length() > 0) {
            params.put(KEY_PARAMS_COMPANY, company);
        }

        params.put(KEY_PARAMS_ORDERID, order_id);

        // Item fields need both a non-null item id and a quantity other than -1; if either is
        // absent, the option is ignored too. For example, item A7 with quantity 2 and option 105
        // sends product_id=A7, count=2 and option_id=105.
        if (order_item_id != null && productQty != -1) {
            // The order item id is sent under the product_id key.
            params.put(KEY_PARAMS_PRODUCTID, order_item_id);

            params.put(KEY_PARAMS_ORDER_COUNT, String.valueOf(productQty));

            if (productOptions != null) {//商品沒有option可以設定 null
                params.put(KEY_PARAMS_OPTIONID, String.valueOf(productOptions));
            }
        }
        // Each logistics field is sent only when non-null, so a partial OrderLogistics sends only
        // the fields it carries. An empty string still counts as present.
        if (orderLogistics != null) {

            if (orderLogistics.getName() != null) {
                params.put(KEY_PARAMS_ORDER_NAME, orderLogistics.getName());
            }

            if (orderLogistics.getPhone() != null) {
                params.put(KEY_PARAMS_ORDER_PHONE, orderLogistics.getPhone());
            }

            if (orderLogistics.getAddress() != null) {
                params.put(KEY_PARAMS_ORDER_ADDRESS, orderLogistics.getAddress());
            }

            if (orderLogistics.getZipcode() != null) {
                params.put(KEY_PARAMS_ORDER_ZIPCODE, orderLogistics.getZipcode());
            }

            // The nested method contributes its id as logistics_id.
            if (orderLogistics.getOrderLogisticsMethod() != null) {
                params.put(KEY_PARAMS_ORDER_LOGISTICSID, orderLogistics.getOrderLogisticsMethod().getId());
            }
        }
        if (orderInvoice != null) {
            // The invoice type is put whenever an invoice is given. Name and tax id are added only
            // when they are non-null.
            params.put(KEY_PARAMS_ORDER_INVOICE_TYPE, orderInvoice.getType());
            if (orderInvoice.getName() != null) {
                params.put(KEY_PARAMS_ORDER_INVOICE_NAME, orderInvoice.getName());
            }
            if (orderInvoice.getTaxId() != null) {
                params.put(KEY_PARAMS_ORDER_INVOICE_TAXID, orderInvoice.getTaxId());
            }
        }

        // All four billing fields are put whenever an account is given, unlike the null-checked
        // logistics fields.
        if (skykingAccount != null) {
            params.put(KEY_PARAMS_ORDER_BILLING_NAME, skykingAccount.getName());
            params.put(KEY_PARAMS_ORDER_BILLING_PHONE, skykingAccount.getPhone());
            params.put(KEY_PARAMS_ORDER_BILLING_ADDRESS, skykingAccount.getAddress());
            params.put(KEY_PARAMS_ORDER_BILLING_ZIPCODE, skykingAccount.getZipcode());
        }

        if (order_delivery_note != null) {
            params.put(KEY_PARAMS_ORDER_DELIVERY_NOTE, order_delivery_note);
        }

        if (order_payment_id != null) {
            params.put(KEY_PARAMS_ORDER_PAYMENTID, order_payment_id);
        }

        // This put comes after the logistics section. When both an OrderLogistics method and this
        // argument are given, this argument's id is the one sent.
        if (order_logistics_method_id != null) {
            params.put(KEY_PARAMS_ORDER_LOGISTICSID, order_logistics_method_id);
        }

        try {

            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + URL_ORDER_MODIFY;
            HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), params);
            String requestAct = APIILCResult.ACTION.ORDERMODIFY.toString();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);

            // Only 200 counts as success here, unlike addOrder, which also accepts 201.
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    Order order = parserOrder(new JSONObject(response));
                    result.setSuccess(true);
                    result.setResult(order);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PASER ERROR");
                }
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 取消訂單
     *
     * @param orderId 訂單Id
     * @return
     */
    public APIILCResult cancelOrder(String orderId) {
        // Cancels an order with a DELETE on the order's path. A 200 gives success with no result
        // object.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERDELETE);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_ORDER_DELETE, orderId);

            HttpDelete httpDelete = Network.getHttpDelete(url, initTokenHeaders(), null);
            String requestAct = APIILCResult.ACTION.ORDERDELETE.toString();
            HttpResponse httpResponse = httpClient.execute(httpDelete);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                result.setSuccess(true);
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 結帳
     *
     * @param orderId 訂單id
     * @return
     */
    public APIILCResult checkoutOrder(String orderId) {

        // Starts checkout for an order with a POST that has no parameters. On success there is no
        // result object; the response body is only logged.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERCHECKOUT);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_ORDER_CHECKOUT, orderId);

            HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), null);
            String requestAct = APIILCResult.ACTION.ORDERCHECKOUT.toString();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                result.setSuccess(true);
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }

        } catch (IOException e) {
            // Only IOException is caught. If no user token is cached, the NullPointerException
            // from initTokenHeaders reaches the caller instead of producing a failed result.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 訂單列表
     *
     * @param offset       Pagination offset
     * @param length       Pagination length
     * @param orderStatus  值參考OrderStatus id
     * @return
     */
    public APIILCResult getOrderList(int offset, int length, int orderStatus) {
        // Filters by one status by wrapping it in a one-element array.
        return getOrderList(offset, length, new int[]{orderStatus});
    }

    /**
     * 訂單列表
     *
     * @param offset       Pagination offset
     * @param length       Pagination length
     * @param orderStatus  值參考OrderStatus id
     * @return
     */
    public APIILCResult getOrderList(int offset, int length, int[] orderStatus) {
        // No company id and no conditional timestamp; see the full overload.
        return getOrderList(offset, length, orderStatus, null, 0);
    }

    /**
     * @param offset       Pagination offset
     * @param length       Pagination length
     * @param orderStatus  值參考OrderStatus id
     * @param companyId    companyId
     * @param lastModified lastModified > 0   "EEE, d MMM yyyy HH:mm:ss 'GMT'"
     * @return
     */
    public APIILCResult getOrderList(int offset, int length, int[] orderStatus, String companyId, long lastModified) {
        // Lists the user's orders as a List<Order>, with the total field as totalCount. After a
        // 200, the response's last-modified time is given to APIClient under companyId. If no user
        // token is cached, the NullPointerException reaches the caller, as in checkoutOrder.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERLIST);
        // An IdentityHashMap lets several entries share the key text status.
        IdentityHashMap<String, String> params = new IdentityHashMap<String, String>();
        // Only exactly -1 disables paging here, unlike searchProduct's test for values above -1. A
        // negative value such as -2 is therefore still sent.
        if (offset != -1)
            params.put(KEY_PARAMS_OFFSET, String.valueOf(offset));
        if (length != -1)
            params.put(KEY_PARAMS_LENGTH, String.valueOf(length));
        if (orderStatus != null && orderStatus.length > 0) {
            for (int status : orderStatus) {
                // Each status gets a fresh String key, so it becomes its own entry. Statuses {1,
                // 3} produce status=1 and status=3, where a plain HashMap would keep only the last
                // one.
                params.put(new String(KEY_PARAMS_ORDER_STATUS), String.valueOf(status));
            }
        }

        if (lastModified > 0) {
            params.put("If-Modified-Since", DateUtils.formatDate(new Date(lastModified), "EEE, d MMM yyyy HH:mm:ss 'GMT'"));
        }

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + URL_ORDER_LIST;
            HttpGet httpGet = Network.getHttpGet(url, initTokenHeaders(), params);
            String requestAct = APIILCResult.ACTION.ORDERLIST.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    JSONObject json = new JSONObject(response);
                    // data and total are required here, as in searchProduct.
                    List<Order> orders = parserOrderList(json.getJSONArray("data"));
                    int dataCount = json.getInt("total");
                    result.setTotalCount(dataCount);
                    result.setSuccess(true);
                    result.setResult(orders);
                    try {
                        // Same last-modified handling as in getOrderContent: an absent or
                        // malformed header is swallowed and the list is still returned.
                        Header[] headers = httpResponse.getHeaders("last-modified");
                        long lastModify = Date.parse(headers[0].getValue());
                        apiClient.setOrderListLastModify(companyId, lastModify);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PASER ERROR");
                }

            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 取得對應訂單的物流資訊
     *
     * @param orderId 訂單id
     * @return
     */
    public APIILCResult getOrderLogistics(String orderId) {
        // Returns the order's logistics methods as a List<OrderLogisticsMethod>. The id of one of
        // them is what modifyOrder sends as logistics_id. If no user token is cached, the
        // exception reaches the caller, as in checkoutOrder.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERLOGISTICS);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_ORDER_LOGISTICS, orderId);
            HttpGet httpGet = Network.getHttpGet(url, initTokenHeaders(), null);
            String requestAct = APIILCResult.ACTION.ORDERLOGISTICS.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);

                try {
                    // The body must be a top-level JSON array, not an object with a data field. An
                    // object body fails here and gives the parse-error text.
                    List<OrderLogisticsMethod> logisticsMethods = parserOrderLogisticsMethodList(new JSONArray(response));
                    result.setSuccess(true);
                    result.setResult(logisticsMethods);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PASER ERROR");
                }
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 取得對應訂單支援的付款方式
     *
     * @param orderId 訂單id
     * @return
     */
    public APIILCResult getOrderPayment(String orderId) {
        // Returns the order's payment methods as a List<OrderPayment>. The id of one of them is
        // what the payment form of modifyOrder sends as payment_id. A missing user token reaches
        // the caller, as in checkoutOrder.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERPAYMENT);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_ORDER_PAYMENT, orderId);
            HttpGet httpGet = Network.getHttpGet(url, initTokenHeaders(), null);
            String requestAct = APIILCResult.ACTION.ORDERPAYMENT.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    // A top-level array is expected here too. Any other body becomes the
                    // parse-error text.
                    List<OrderPayment> payments = parserOrderPaymentList(new JSONArray(response));
                    result.setSuccess(true);
                    result.setResult(payments);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PASER ERROR");
                }

            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 付款訂單項目（信用卡）
     *
     * @param orderId      訂單id
     * @param card_holder  信用卡持有人姓名
     * @param card_number  信用卡號碼
     * @param card_id      身分證字號
     * @param card_year    有效年份(2024=24)
     * @param card_month   有效月份
     * @param card_cvv     安全碼
     * @param skycoin      付款金幣數量
     * @return
     */
    public APIILCResult payOrderByCreditCard(String orderId, String card_holder, String card_number, String card_id, String card_year, String card_month, String card_cvv, int skycoin) {
        // Pays an order by credit card, optionally with coins, and returns a PayCreditCard holding
        // the trade number and expiry from the response. No card field is checked or trimmed here;
        // each string goes out exactly as given. A missing user token reaches the caller, since
        // only IOException is caught.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERPAY);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_PARAMS_PAY_CREDIT_HOLDER, card_holder);
        params.put(KEY_PARAMS_PAY_CARD_NUMBER, card_number);
        // card_id is sent under the phone key.
        params.put(KEY_PARAMS_PAY_PHONE, card_id);
        params.put(KEY_PARAMS_PAY_CARD_VALID_YY, card_year);
        params.put(KEY_PARAMS_PAY_CARD_VALID_MM, card_month);
        params.put(KEY_PARAMS_PAY_CARD_CVV2, card_cvv);
        // skycoin is always sent as a decimal string, including 0.
        params.put(KEY_PARAMS_PAY_SKYCOIN, String.valueOf(skycoin));

        try {
            // Payment calls use the two-argument getHttpClient with 60000 and 60000, instead of
            // the no-argument form used elsewhere.
            DefaultHttpClient httpClient = Network.getHttpClient(60000,60000);
            String url = APIRoot + String.format(URL_ORDER_PAY, orderId);
            HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), params);
            String requestAct = APIILCResult.ACTION.ORDERPAY.toString();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    // parserPayCreditCardInfo requires trade_number and expired_date_time.
                    PayCreditCard payCreditCard = parserPayCreditCardInfo(new JSONObject(response));
                    result.setResult(payCreditCard);
                    result.setSuccess(true);
                } catch (JSONException e) {
                    // A parse failure is only printed. The result keeps status 200 and success
                    // false, with no result object and no error text.
                    e.printStackTrace();
                }

            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 付款訂單項目(ATM)
     *
     * @param orderId  訂單 id (必填)
     * @param bankCode 銀行代碼  (必填)
     * @param skycoin  0
     * @return
     */
    public APIILCResult payOrderByATM(String orderId, String bankCode, int skycoin) {
        // Pays an order by ATM with the given bank code and coin amount. Returns a PayATM holding
        // the bank code, account and expiry from the response.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERPAY);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_PARAMS_PAY_ATM_BANK, bankCode);
        params.put(KEY_PARAMS_PAY_SKYCOIN, String.valueOf(skycoin));

        try {
            DefaultHttpClient httpClient = Network.getHttpClient(60000,60000);
            String url = APIRoot + String.format(URL_ORDER_PAY, orderId);
            HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), params);
            String requestAct = APIILCResult.ACTION.ORDERPAY.toString();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    // bank_code, account and expired_date_time are all required.
                    PayATM payATM = parserPayATMInfo(new JSONObject(response));
                    result.setResult(payATM);
                    result.setSuccess(true);
                } catch (JSONException e) {
                    // As with the card payment, a parse failure leaves status 200 with success
                    // false and nothing else set.
                    e.printStackTrace();
                }

            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


        return result;
    }


    /**
     * 付款訂單項目(CVS)
     *
     * @param orderId 訂單 id
     * @param type    付款方式類型
     * @param skycoin 0
     * @return
     */
    public APIILCResult payOrderByCVS(String orderId, String type, int skycoin) {
        // Pays an order through the given CVS type and coin amount. Returns a PayCVS holding the
        // payment number and its expiry.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERPAY);
        HashMap<String, String> params = new HashMap<String, String>();
        // The type argument is sent under the plain key type.
        params.put(KEY_PARAMS_PAY_CVS, type);
        params.put(KEY_PARAMS_PAY_SKYCOIN, String.valueOf(skycoin));

        try {
            DefaultHttpClient httpClient = Network.getHttpClient(60000,60000);
            String url = APIRoot + String.format(URL_ORDER_PAY, orderId);
            HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), params);
            String requestAct = APIILCResult.ACTION.ORDERPAY.toString();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    PayCVS payCVS = parserPayCVSInfo(new JSONObject(response));
                    result.setResult(payCVS);
                    result.setSuccess(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * 付款訂單項目(金幣)
     *
     * @param orderId 訂單 id
     * @param skycoin 金幣數量
     * @return
     */
    public APIILCResult payOrderByCoin(String orderId, int skycoin) {
        // Pays an order with coins only. On success there is no result object, because the body is
        // only logged.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERPAY);
        HashMap<String, String> params = new HashMap<String, String>();
        // Logs the coin amount through Log.i, in addition to the APIClient log below.
        Log.i(TAG, "skycoin:" + skycoin);
        params.put(KEY_PARAMS_PAY_SKYCOIN, String.valueOf(skycoin));

        try {
            DefaultHttpClient httpClient = Network.getHttpClient(60000,60000);
            String url = APIRoot + String.format(URL_ORDER_PAY, orderId);
            HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), params);
            String requestAct = APIILCResult.ACTION.ORDERPAY.toString();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                result.setSuccess(true);
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * 付款訂單項目(OTP)
     *
     * @param orderId 訂單 id
     * @param otpId   OTP ID
     * @param otp     OTP
     * @return
     */
    public APIILCResult payOrderOTP(String orderId, String otpId, String otp) {
        // Submits a one-time password for an order payment. The OTP id goes into the path and the
        // code into the body; on success there is no result object.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERPAYOTP);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_PARAMS_PAY_OTP, otp);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient(60000,60000);
            String url = APIRoot + String.format(URL_ORDER_PAY_OTP, orderId, otpId);
            HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), params);
            String requestAct = APIILCResult.ACTION.ORDERPAYOTP.toString();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                result.setSuccess(true);
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * 移除付款鎖定
     *
     * @param orderId 訂單 id
     * @return
     */
    public APIILCResult removePaymentLocking(String orderId) {
        // Releases the order's payment lock with a DELETE. On success there is no result object,
        // and every exception is only printed.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERREMOVEPAYMENTLOCKING);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_ORDER_REMOVE_PAYMENT_LOCKING, orderId);
            HttpDelete httpDelete = Network.getHttpDelete(url, initTokenHeaders(), null);
            String requestAct = APIILCResult.ACTION.ORDERREMOVEPAYMENTLOCKING.toString();
            HttpResponse httpResponse = httpClient.execute(httpDelete);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                result.setSuccess(true);
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * order refund apply
     *
     * @param order_id       order id
     * @param order_item_id  order item id (appy item)
     * @param refundProperty refund info
     * @return
     */
    public APIILCResult applyOrderRefund(String order_id, String order_item_id, IdentityHashMap<String, String> refundProperty) {
        // Applies for a refund of one order item and returns the new refund id string from the
        // response.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERREFUNDAPPLY);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            // The item id is put into the caller's own map, so that map changes. A null map throws
            // NullPointerException here; the generic catch prints it, leaving status 0. The key is
            // the constant itself, so repeating the call with the same map replaces refund_data
            // rather than adding a second entry.
            refundProperty.put(KEY_PARAMS_REFUND_DATA, order_item_id);
            String url = APIRoot + String.format(URL_ORDER_REFUND_APPLY, order_id);
            HttpPost httpPost = Network.getHttpPost(url, initTokenHeaders(), refundProperty);
            String requestAct = APIILCResult.ACTION.ORDERREFUNDAPPLY.toString();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    JSONObject json = new JSONObject(response);
                    // optString yields an empty string when id is absent, so a successful result
                    // may carry an empty id.
                    String idString = json.optString("id");
                    result.setSuccess(true);
                    result.setResult(idString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PARSER ERROR");
                }
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * order refund detail
     *
     * @param order_id id
     * @return
     */
    public APIILCResult orderRefundDetail(String order_id, String refundId) {
        // Fetches one refund, by order id and refund id, as an OrderRefund.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERREFUNDDETAIL);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_ORDER_REFUND_DETAIL, order_id, refundId);
            HttpGet httpGet = Network.getHttpGet(url, initTokenHeaders(), null);
            String requestAct = APIILCResult.ACTION.ORDERREFUNDDETAIL.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    // The String overload throws only when the body is not a JSON object. Every
                    // field inside it is read with opt methods.
                    OrderRefund orderRefund = parserOrderRefund(response);
                    result.setResult(orderRefund);
                    result.setSuccess(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PARSER ERROR ");
                }
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * order refund cancel
     *
     * @param order_id order id
     * @param refundId refund id
     * @return
     */
    public APIILCResult cancelOrderRefund(String order_id, String refundId) {

        // Withdraws a refund request with a DELETE. On success there is no result object.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERREFUNDCANCEL);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_ORDER_REFUND_CANCEL, order_id, refundId);
            HttpDelete httpDelete = Network.getHttpDelete(url, initTokenHeaders(), null);
            String requestAct = APIILCResult.ACTION.ORDERREFUNDCANCEL.toString();
            HttpResponse httpResponse = httpClient.execute(httpDelete);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                result.setSuccess(true);
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * order refund record
     *
     * @param order_id  order id
     * @return
     */
    public APIILCResult orderRefundRecord(String order_id) {

        // Lists an order's refunds as a List<OrderRefund>, with the total field as totalCount.
        APIClient apiClient = new APIClient(mContext);
        APIILCResult result = new APIILCResult();
        result.setAction(APIILCResult.ACTION.ORDERREFUNDRECORD);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            String url = APIRoot + String.format(URL_ORDER_REFUND_RECORD, order_id);
            HttpGet httpGet = Network.getHttpGet(url, initTokenHeaders(), null);
            String requestAct = APIILCResult.ACTION.ORDERREFUNDRECORD.toString();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            result.setStatusCode(httpResponseCode);
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, logMsg);
                try {
                    JSONObject json = new JSONObject(response);
                    // Read leniently. An absent data array gives a null list and an absent total
                    // gives 0, and both still count as success, unlike getOrderList, which
                    // requires both.
                    List<OrderRefund> orderRefunds = parserOrderRefundList(json.optJSONArray("data"));
                    result.setResult(orderRefunds);
                    result.setTotalCount(json.optInt("total"));
                    result.setSuccess(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("JSON PARSER ERROR");
                }
            } else {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = parserErrorInfo(response, result);
                String logMsg = formatString(httpResponseCode, requestAct, response);
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, logMsg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Returns null for an absent array. Otherwise it returns one RefundStatusLog per object
     * element and skips elements that are not objects.
     */
    private List<OrderRefund.RefundStatusLog> parserOrderRefundStatusLogList(JSONArray jsonArray) {

        List<OrderRefund.RefundStatusLog> orderRefundStatusLogList = null;
        if (jsonArray != null) {
            Log.i(TAG, "OrderRefund RefundStatusLog:" + jsonArray.toString());
            orderRefundStatusLogList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {

                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    OrderRefund.RefundStatusLog refundStatusLog = new OrderRefund.RefundStatusLog();
                    refundStatusLog.setId(jsonObject.optString("id"));
                    // The nested status object goes through parserOrderRefundStatus, which gives
                    // null when status is absent.
                    OrderRefund.RefundStatus refundStatus = parserOrderRefundStatus(jsonObject.optJSONObject("status"));
                    refundStatusLog.setRefundStatus(refundStatus);
                    refundStatusLog.setContent(jsonObject.optString("content"));
                    refundStatusLog.setCreatedDateTime(jsonObject.optLong("created_date_time"));
                    orderRefundStatusLogList.add(refundStatusLog);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return orderRefundStatusLogList;
    }


    /**
     * Throws JSONException only when the body is not a JSON object.
     */
    private OrderRefund parserOrderRefund(String response) throws JSONException {
        return parserOrderRefund(new JSONObject(response));
    }

    /**
     * Never throws: each field uses an opt method, so absent keys give empty strings, 0 or null.
     */
    private OrderRefund parserOrderRefund(JSONObject jsonObject) {
        OrderRefund orderRefund = null;
        if (jsonObject != null) {
            Log.i(TAG, "OrderRefund:" + jsonObject.toString());
            orderRefund = new OrderRefund();
            orderRefund.setId(jsonObject.optString("id"));
            orderRefund.setOrderId(jsonObject.optString("order_id"));
            orderRefund.setRefundData(jsonObject.optString("refund_data"));
            orderRefund.setContent(jsonObject.optString("content"));
            // The four status objects share one shape and one parser, so any of them may be null
            // on its own.
            orderRefund.setRefundStatus(parserOrderRefundStatus(jsonObject.optJSONObject("status")));
            orderRefund.setRefundLogiStatus(parserOrderRefundStatus(jsonObject.optJSONObject("logi_status")));
            orderRefund.setRefundRefundStatus(parserOrderRefundStatus(jsonObject.optJSONObject("refund_status")));
            orderRefund.setRefundCancelStatus(parserOrderRefundStatus(jsonObject.optJSONObject("cancellation_status")));
            orderRefund.setCreatedDateTime(jsonObject.optLong("created_date_time"));
            orderRefund.setUpdatedDateTime(jsonObject.optLong("updated_date_time"));
            // status_log becomes a nested list of RefundStatusLog entries.
            orderRefund.setStatusLogList(parserOrderRefundStatusLogList(jsonObject.optJSONArray("status_log")));
            orderRefund.setTotal(jsonObject.optInt("total"));
        }
        return orderRefund;
    }


    /**
     * id and name are both optional; id falls back to 0.
     */
    private OrderRefund.RefundStatus parserOrderRefundStatus(JSONObject jsonObject) {
        OrderRefund.RefundStatus refundStatus = null;
        if (jsonObject != null) {
            Log.i(TAG, "OrderRefund RefundStatus:" + jsonObject.toString());
            refundStatus = new OrderRefund.RefundStatus();
            refundStatus.setId(jsonObject.optInt("id"));
            refundStatus.setName(jsonObject.optString("name"));
        }
        return refundStatus;
    }


    /**
     * Returns null for an absent array. Elements that are not objects are skipped, and the null
     * check keeps null entries out of the list.
     */
    private List<OrderRefund> parserOrderRefundList(JSONArray jsonArray) {
        List<OrderRefund> orderRefundList = null;
        if (jsonArray != null) {
            orderRefundList = new ArrayList<OrderRefund>();
            for (int i = 0; i < jsonArray.length(); i++) {

                try {
                    OrderRefund orderRefund = parserOrderRefund(jsonArray.getJSONObject(i));
                    if (orderRefund != null) {
                        orderRefundList.add(orderRefund);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return orderRefundList;
    }


    /**
     * Maps a product object into a Product. id and name are required, and the other known fields
     * fall back to defaults. Every other top-level key becomes a Product.Property in the product's
     * property map.
     */
    private Product parserProduct(JSONObject json) throws JSONException {

        Product mProduct = new Product();
        mProduct.setId(json.getString("id"));
        mProduct.setName(json.getString("name"));
        mProduct.setDescription(json.optString("description"));
        mProduct.setImage(json.optString("image"));
        mProduct.setType(json.optString("type"));
        mProduct.setPrice(json.optInt("price"));
        mProduct.setListPrice(json.optInt("list_price"));
        mProduct.setCurrency(json.optString("currency"));
        mProduct.setAddCartStatus(json.optInt("add_to_cart"));
        mProduct.setAvailableCount(json.optInt("available_qty"));
        // options, media and company may be absent: their parsers return null when the nested
        // value is missing.
        JSONArray productionOption = json.optJSONArray("options");
        mProduct.setProductOptionList(parserProductOptions(productionOption));
        JSONArray media = json.optJSONArray("media");
        mProduct.setProductMediaList(parserProductMedia(media));
        JSONObject jsonCompany = json.optJSONObject("company");
        mProduct.setCompany(parserCompany(jsonCompany));
        mProduct.setShippingFee(json.optInt("shipping_fee"));
        mProduct.setTrialPeriod(json.optInt("trial_period"));

        // Second pass over all keys, to collect the ones the fields above did not read.
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {

            String key = iterator.next();
            // The comparison ignores case, so a key such as ID or Price counts as already read and
            // does not become a property.
            if (!key.equalsIgnoreCase("id") && !key.equalsIgnoreCase("name") && !key.equalsIgnoreCase("description") && !key.equalsIgnoreCase("image")
                    && !key.equalsIgnoreCase("type") && !key.equalsIgnoreCase("price") && !key.equalsIgnoreCase("list_price") && !key.equalsIgnoreCase("currency")
                    && !key.equalsIgnoreCase("add_to_cart") && !key.equalsIgnoreCase("available_qty") && !key.equalsIgnoreCase("options") && !key.equalsIgnoreCase("company")
                    && !key.equalsIgnoreCase("media") && !key.equalsIgnoreCase("shipping_fee") && !key.equalsIgnoreCase("trial_period")) {

                Object value = json.get(key);
                Product.Property mProperty = new Product.Property();
                List<Product.Property.PropertyItem> items = new ArrayList<Product.Property.PropertyItem>();
                // An object value becomes a single item built from its extra and value fields. For
                // example, color {"value":"red"} gives one item with value red and an empty extra.
                if (value instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) value;
                    Product.Property.PropertyItem item = new Product.Property.PropertyItem();
                    item.setExtra(jsonObject.optString("extra"));
                    item.setValue(jsonObject.optString("value"));
                    items.add(item);
                } else if (value instanceof JSONArray) {
                    // An array value gives one item per element, each element obtained through
                    // APIParser.propertyItemObject.
                    JSONArray jsonArray = (JSONArray) value;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = APIParser.propertyItemObject(jsonArray, i);
                        Product.Property.PropertyItem item = new Product.Property.PropertyItem();
                        item.setExtra(jsonObject.optString("extra"));
                        item.setValue(jsonObject.optString("value"));
                        items.add(item);

                    }
                }
                // Any other value, such as a plain string or number, still creates a property, but
                // with an empty item list.
                mProperty.setPropertyItemList(items);
                // A new map is created here only when the Product has none yet; later keys add to
                // the same map.
                Map<String, Product.Property> productPropertyMap = mProduct.getPropertyMap() != null ? mProduct.getPropertyMap() : new HashMap<String, Product.Property>();
                productPropertyMap.put(key, mProperty);
                mProduct.setPropertyMap(productPropertyMap);

            }

        }

        return mProduct;

    }


    /**
     * Returns null for an absent array. An element that is not an object throws and aborts the
     * whole company parse, unlike most list parsers in this class, which skip bad elements.
     */
    private List<Company.Discount> parserCompanyDiscount(JSONArray jsonArray) throws JSONException {

        List<Company.Discount> discountList = null;
        if (jsonArray != null) {
            discountList = new ArrayList<Company.Discount>();
            for (int idx = 0; idx < jsonArray.length(); idx++) {
                JSONObject jsonObject = jsonArray.getJSONObject(idx);
                Company.Discount discount = new Company.Discount();
                discount.setId(jsonObject.optString("id"));
                discount.setTitle(jsonObject.optString("title"));
                discount.setDescription(jsonObject.optString("description"));
                discount.setType(jsonObject.optString("type"));
                discount.setValidFrom(jsonObject.optLong("valid_from"));
                discount.setValidThrough(jsonObject.optLong("valid_through"));
                discountList.add(discount);
            }
        }

        return discountList;
    }


    /**
     * Returns null for a null object, so callers can pass optJSONObject results directly. Known
     * fields fall back to empty strings. Every other key becomes a Company.Property whose items
     * carry extra, value, description and type.
     */
    private Company parserCompany(JSONObject json) throws JSONException {
        Company mCompany = null;
        if (json != null) {
            mCompany = new Company();
            mCompany.setId(json.optString("id"));
            mCompany.setName(json.optString("name"));
            mCompany.setDescription(json.optString("description"));
            mCompany.setOwner(json.optString("owner"));
            JSONArray discount = json.optJSONArray("discount");
            mCompany.setDiscountList(parserCompanyDiscount(discount));

            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {

                String key = iterator.next();
                // The comparison ignores case, as in parserProduct.
                if (!key.equalsIgnoreCase("id") && !key.equalsIgnoreCase("name") && !key.equalsIgnoreCase("description") && !key.equalsIgnoreCase("owner") &&
                        !key.equalsIgnoreCase("discount")) {

                    Object value = json.get(key);
                    Company.Property mProperty = new Company.Property();
                    List<Company.Property.PropertyItem> items = new ArrayList<Company.Property.PropertyItem>();
                    // Object, array and plain values are handled as in parserProduct, with
                    // description and type added to each item.
                    if (value instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) value;
                        Company.Property.PropertyItem item = new Company.Property.PropertyItem();
                        item.setExtra(jsonObject.optString("extra"));
                        item.setValue(jsonObject.optString("value"));
                        item.setDescription(jsonObject.optString("description"));
                        item.setType(jsonObject.optString("type"));
                        items.add(item);
                    } else if (value instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) value;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = APIParser.propertyItemObject(jsonArray, i);
                            Company.Property.PropertyItem item = new Company.Property.PropertyItem();
                            item.setExtra(jsonObject.optString("extra"));
                            item.setValue(jsonObject.optString("value"));
                            item.setDescription(jsonObject.optString("description"));
                            item.setType(jsonObject.optString("type"));
                            items.add(item);
                        }
                    }

                    mProperty.setPropertyItemList(items);
                    Map<String, Company.Property> propertyMap = mCompany.getPropertyMap() != null ? mCompany.getPropertyMap() : new HashMap<String, Company.Property>();
                    propertyMap.put(key, mProperty);
                    mCompany.setPropertyMap(propertyMap);
                }
            }

        }
        return mCompany;

    }


    /**
     * Parses each element on its own and drops those that fail, so the list may be shorter than
     * the array, and it is never null. A null array throws NullPointerException; searchProduct
     * avoids this by reading data with getJSONArray.
     */
    private List<Product> parserProduct(JSONArray jsonArray) {

        List<Product> mProductList = new ArrayList<Product>();
        for (int i = 0; i < jsonArray.length(); i++) {

            try {
                Product mProduct = parserProduct(jsonArray.getJSONObject(i));
                mProductList.add(mProduct);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        return mProductList;
    }


    /**
     * Returns null for an absent array. Each media element needs a numeric id and a type, and
     * elements lacking them are skipped.
     */
    private List<ProductMedia> parserProductMedia(JSONArray media) {
        List<ProductMedia> productMediaList = null;
        if (media != null) {
            productMediaList = new ArrayList<ProductMedia>();
            Log.i(TAG, "ProductMedia:" + media.toString());

            for (int i = 0; i < media.length(); i++) {
                ProductMedia mProductMedia = new ProductMedia();

                try {
                    JSONObject mediaJson = media.getJSONObject(i);
                    mProductMedia.setId(mediaJson.getLong("id"));
                    mProductMedia.setTitle(mediaJson.optString("title"));
                    mProductMedia.setImage(mediaJson.optString("image"));
                    mProductMedia.setUrl(mediaJson.optString("url"));
                    mProductMedia.setType(mediaJson.getString("type"));
                    mProductMedia.setTag(mediaJson.optString("tag"));
                    productMediaList.add(mProductMedia);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return productMediaList;
    }

    /**
     * Returns null for an absent array. Options lacking id or name are skipped.
     */
    private List<ProductOption> parserProductOptions(JSONArray options) {
        List<ProductOption> productOptionList = null;

        if (options != null) {
            productOptionList = new ArrayList<ProductOption>();
            Log.i(TAG, "ProductOption:" + options.toString());

            for (int i = 0; i < options.length(); i++) {
                try {
                    JSONObject optionJson = options.getJSONObject(i);
                    productOptionList.add(parserProductOption(optionJson));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return productOptionList;
    }


    /**
     * Returns null for a null object, which lets the order-item and logistics parsers pass
     * optJSONObject results. id and name are required.
     */
    private ProductOption parserProductOption(JSONObject productOption) throws JSONException {
        ProductOption mProductOption = null;
        if (productOption != null) {
            mProductOption = new ProductOption();
            mProductOption.setId(productOption.getLong("id"));
            mProductOption.setName(productOption.getString("name"));
            mProductOption.setDescription(productOption.optString("description"));
            mProductOption.setImage(productOption.optString("image"));
            mProductOption.setPrice(productOption.optInt("price"));
            mProductOption.setAvailableCount(productOption.optInt("available_qty"));
            mProductOption.setShippingFee(productOption.optInt("shipping_fee"));
            mProductOption.setTrialPeriod(productOption.optInt("trial_period"));

        }

        return mProductOption;
    }


    /**
     * Maps an order object into an Order. Absence of any of these required keys throws
     * JSONException: id, created_date_time, expired_date_time, the five status objects, subtotal,
     * currency, total and total_paid. A logistics method or payment object lacking id or name also
     * throws. Bad items, discounts and refunds are only skipped inside their own list parsers.
     */
    private Order parserOrder(JSONObject jsonObject) throws JSONException {
        Order mOrder = null;
        if (jsonObject != null) {
            mOrder = new Order();
            mOrder.setId(jsonObject.getString("id"));
            // items and order_discount are optional; when absent, the lists are null rather than
            // empty.
            mOrder.setOrderItemList(parserOrderItemList(jsonObject.optJSONArray("items")));
            mOrder.setOrderDiscountList(parserOrderDiscountList(jsonObject.optJSONArray("order_discount")));
            mOrder.setCreatedDateTime(jsonObject.getLong("created_date_time"));
            mOrder.setExpiredDateTime(jsonObject.getLong("expired_date_time"));
            mOrder.setOrderStatus(parserOrderStatus(jsonObject.getJSONObject("status")));
            mOrder.setRefundStatus(parserOrderStatus(jsonObject.getJSONObject("refund_status")));
            mOrder.setCancelLationStatus(parserOrderStatus(jsonObject.getJSONObject("cancellation_status")));
            mOrder.setLogiStatus(parserOrderStatus(jsonObject.getJSONObject("logi_status")));
            mOrder.setPaymentStatus(parserOrderStatus(jsonObject.getJSONObject("payment_status")));
            // The logistics object is optional, but if it has a method, that method must have id
            // and name or the whole order fails.
            mOrder.setOrderLogistics(parserOrderLogisticsReceive(jsonObject.optJSONObject("logistics")));
            mOrder.setOrderPayment(parserOrderPayment(jsonObject.optJSONObject("payment")));
            mOrder.setSubtotal(jsonObject.getInt("subtotal"));
            mOrder.setCurrency(jsonObject.getString("currency"));
            mOrder.setDiscount(jsonObject.optInt("discount"));
            mOrder.setDiscountDesc(jsonObject.optString("discount_description"));
            mOrder.setTotal(jsonObject.getInt("total"));
            mOrder.setTotalPaid(jsonObject.getInt("total_paid"));
            mOrder.setCompanyId(jsonObject.optString("company"));
            mOrder.setSkykingRebate(jsonObject.optInt("skyking_rebate"));
            // invoice is optional, and its parser never throws.
            mOrder.setOrderInvoice(parserOrderInvoice(jsonObject.optJSONObject("invoice")));
            mOrder.setRefundId(jsonObject.optString("refund_id"));
            // refunds reuses the refund list parser, so each entry is an OrderRefund with its own
            // status objects.
            mOrder.setRefundList(parserOrderRefundList(jsonObject.optJSONArray("refunds")));

        }

        return mOrder;
    }


    /**
     * Null when the array is absent. Orders missing a required field are skipped, as described at
     * parserOrder.
     */
    private List<Order> parserOrderList(JSONArray jsonArray) {
        List<Order> mOrderList = null;
        if (jsonArray != null) {
            mOrderList = new ArrayList<Order>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    mOrderList.add(parserOrder(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return mOrderList;
    }


    /**
     * Returns null when the object or its data array is absent. Every element must be an object,
     * or the whole table fails with JSONException.
     */
    private List<OrderStatusTime> parserOrderStatusTimeTable(JSONObject json) throws JSONException {

        List<OrderStatusTime> listOrderStatusTime = null;
        if (json != null) {
            JSONArray dataArray = json.optJSONArray("data");
            if (dataArray != null) {
                listOrderStatusTime = new ArrayList<OrderStatusTime>();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataJSON = dataArray.getJSONObject(i);
                    OrderStatusTime mOrderStatusTime = new OrderStatusTime();
                    mOrderStatusTime.setStatus(dataJSON.optString("status"));
                    mOrderStatusTime.setCreated_date_time(dataJSON.optLong("created_date_time"));
                    listOrderStatusTime.add(mOrderStatusTime);
                }

            }
        }

        return listOrderStatusTime;
    }


    /**
     * Returns null for an absent array. An item needs id, an embedded product with id and name,
     * quantity and total; otherwise it is skipped.
     */
    private List<OrderItem> parserOrderItemList(JSONArray jsonArray) {
        List<OrderItem> mList = null;
        if (jsonArray != null) {
            Log.i(TAG, "OrderItem :" + jsonArray.toString());
            mList = new ArrayList<OrderItem>();
            for (int i = 0; i < jsonArray.length(); i++) {
                OrderItem mItem = new OrderItem();

                try {
                    JSONObject mItemJson = jsonArray.getJSONObject(i);
                    mItem.setId(mItemJson.getString("id"));
                    mItem.setProduct(parserProduct(mItemJson.getJSONObject("product")));
                    // The option key here is camel-case productOption, whereas logistics items use
                    // product_option. An absent option gives null.
                    mItem.setProductOption(parserProductOption(mItemJson.optJSONObject("productOption")));
                    mItem.setQuantity(mItemJson.getInt("quantity"));
                    mItem.setDiscount(mItemJson.optInt("discount"));
                    mItem.setDiscountDesc(mItemJson.optString("discount_description"));
                    mItem.setTotal(mItemJson.getInt("total"));
                    mItem.setExtraData(mItemJson.optString("extra_data"));
                    mItem.setLogiId(mItemJson.optString("logi_id"));
                    mItem.setRefundId(mItemJson.optString("refund_id"));
                    mList.add(mItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The logged size counts only the items that parsed, so a number smaller than the
            // array length shows that items were skipped.
            Log.i(TAG, "OrderItemList size :" + mList.size());

        }
        return mList;
    }

    /**
     * Returns null for an absent array. An entry needs an integer id, or it is skipped.
     */
    private List<OrderDiscount> parserOrderDiscountList(JSONArray jsonArray) {
        List<OrderDiscount> mList = null;
        if (jsonArray != null) {
            Log.i(TAG, "OrderDiscount :" + jsonArray.toString());
            mList = new ArrayList<OrderDiscount>();
            for (int i = 0; i < jsonArray.length(); i++) {
                OrderDiscount mDiscount = new OrderDiscount();

                try {
                    JSONObject mItemJson = jsonArray.getJSONObject(i);
                    mDiscount.setId(mItemJson.getInt("id"));
                    mDiscount.setCompanyId(mItemJson.optString("company_id"));
                    // The company name key is camel-case companyName, while the id key is
                    // company_id.
                    mDiscount.setCompanyName(mItemJson.optString("companyName"));
                    mDiscount.setType(mItemJson.optString("type"));
                    mDiscount.setTotal(mItemJson.optInt("total"));
                    mDiscount.setDescription(mItemJson.optString("description"));
                    mDiscount.setRefundId(mItemJson.optString("refund_id"));
                    mList.add(mDiscount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "OrderDiscount size :" + mList.size());

        }
        return mList;
    }


    /**
     * id and title are required. A null object gives null, but parserOrder passes getJSONObject
     * results, which are never null.
     */
    private OrderStatus parserOrderStatus(JSONObject json) throws JSONException {
        OrderStatus mStatus = null;
        if (json != null) {
            Log.i(TAG, "OrderStatus :" + json.toString());
            mStatus = new OrderStatus();
            mStatus.setId(json.getInt("id"));
            mStatus.setTitle(json.getString("title"));
            // last_modified is optional and becomes 0 when absent.
            mStatus.setLastModified(json.optLong("last_modified"));
        }
        return mStatus;
    }


    /**
     * Returns null when the order has no logistics object. The method and items are parsed only if
     * they are present.
     */
    private OrderLogistics parserOrderLogisticsReceive(JSONObject logistics) throws JSONException {
        OrderLogistics mLogistics = null;
        if (logistics != null) {
            Log.i(TAG, "OrderLogistics :" + logistics.toString());
            mLogistics = new OrderLogistics();
            mLogistics.setName(logistics.optString("name"));
            mLogistics.setPhone(logistics.optString("phone"));
            mLogistics.setAddress(logistics.optString("address"));
            mLogistics.setZipcode(logistics.optString("zipcode"));
            mLogistics.setDeliveryNote(logistics.optString("delivery_note"));
            mLogistics.setOrderLogisticsMethod(parserOrderLogisticsMethod(logistics.optJSONObject("method")));
            mLogistics.setFee(logistics.optInt("fee"));
            // items become OrderLogisticsItem entries, each with its own status log, status, item
            // list and company.
            mLogistics.setItemList(parserOrderLogisticsItemList(logistics.optJSONArray("items")));
        }
        return mLogistics;
    }


    /**
     * Returns null for an absent array. Elements that are not objects are skipped.
     */
    private List<OrderLogisticsItemStatus> parserOrderLogisticsItemStatusList(JSONArray array) {
        List<OrderLogisticsItemStatus> mList = null;
        if (array != null) {
            Log.i(TAG, "OrderLogisticsItemStatus array:" + array.toString());
            mList = new ArrayList<OrderLogisticsItemStatus>();
            for (int i = 0; i < array.length(); i++) {
                OrderLogisticsItemStatus mResult = new OrderLogisticsItemStatus();

                try {
                    JSONObject mItemJson = array.getJSONObject(i);
                    mResult = parserOrderLogisticsItemStatus(mItemJson);
                    mList.add(mResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return mList;
    }

    /**
     * Never throws. Returns null for a null object, so a logistics item without a status gets a
     * null status; time falls back to 0.
     */
    private OrderLogisticsItemStatus parserOrderLogisticsItemStatus(JSONObject item) {
        OrderLogisticsItemStatus mResult = null;
        if (item != null) {
            Log.i(TAG, "OrderLogisticsItemStatus:" + item.toString());
            mResult = new OrderLogisticsItemStatus();
            mResult.setId(item.optString("id"));
            mResult.setMessage(item.optString("message"));
            mResult.setTime(item.optLong("time"));
        }
        return mResult;
    }


    /**
     * Returns null for a null object. Its own fields are read with opt methods, so only the nested
     * parsers can throw.
     */
    private OrderLogisticsItem parserOrderLogisticsItem(JSONObject jsonObject) throws JSONException {
        OrderLogisticsItem mItem = null;
        if (jsonObject != null) {
            Log.i(TAG, "OrderLogisticsItem :" + jsonObject.toString());
            mItem = new OrderLogisticsItem();
            mItem.setProvider(jsonObject.optString("provider"));
            mItem.setId(jsonObject.optString("id"));
            // status_log is a list and status is the current entry; both share the same shape.
            mItem.setStatusLogList(parserOrderLogisticsItemStatusList(jsonObject.optJSONArray("status_log"))); //*status_log* array
            mItem.setStatus(parserOrderLogisticsItemStatus(jsonObject.optJSONObject("status")));//*status* Object
            mItem.setItemList(parserOrderLogisticsItemItemList(jsonObject.optJSONArray("items")));
            mItem.setCompany(parserCompany(jsonObject.optJSONObject("company"))); //*company*
        }
        return mItem;
    }

    /**
     * Returns null for an absent array. A logistics item that throws is skipped.
     */
    private List<OrderLogisticsItem> parserOrderLogisticsItemList(JSONArray jsonArray) {
        List<OrderLogisticsItem> mList = null;
        if (jsonArray != null) {
            Log.i(TAG, "OrderLogisticsItem array:" + jsonArray.toString());
            mList = new ArrayList<OrderLogisticsItem>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    mList.add(parserOrderLogisticsItem(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mList;
    }


    /**
     * Returns null for an absent array. Elements that are not objects or that fail to parse are
     * skipped.
     */
    private List<OrderLogisticsItemItem> parserOrderLogisticsItemItemList(JSONArray array) {

        List<OrderLogisticsItemItem> mList = null;
        if (array != null) {
            Log.i(TAG, "OrderLogisticsItemItem array:" + array.toString());
            mList = new ArrayList<OrderLogisticsItemItem>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    mList.add(parserOrderLogisticsItemItem(jsonObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return mList;
    }

    /**
     * Each entry records a product, an optional option and a quantity that falls back to 0.
     */
    private OrderLogisticsItemItem parserOrderLogisticsItemItem(JSONObject jsonObject) throws JSONException {
        OrderLogisticsItemItem mItem = null;
        if (jsonObject != null) {
            Log.i(TAG, "OrderLogisticsItemItem :" + jsonObject.toString());
            mItem = new OrderLogisticsItemItem();
            mItem.setProduct(parserProduct(jsonObject.optJSONObject("product")));
            mItem.setProductOption(parserProductOption(jsonObject.optJSONObject("product_option")));
            mItem.setQuantity(jsonObject.optInt("quantity"));
        }
        return mItem;
    }


    /**
     * key and name are required; the list parser skips entries that lack them.
     */
    private OrderPaymentOption parserOrderPaymentOption(JSONObject jsonObject) throws JSONException {

        OrderPaymentOption mPaymentOption = null;
        if (jsonObject != null) {
            Log.i(TAG, "OrderPaymentOption :" + jsonObject.toString());
            mPaymentOption = new OrderPaymentOption();
            mPaymentOption.setKey(jsonObject.getString("key"));
            mPaymentOption.setName(jsonObject.getString("name"));
        }
        return mPaymentOption;
    }

    /**
     * Returns null for an absent array; each option is parsed on its own.
     */
    private List<OrderPaymentOption> parserOrderPaymentOptionList(JSONArray jsonArray) {
        List<OrderPaymentOption> mPaymentOptionList = null;
        if (jsonArray != null) {
            Log.i(TAG, "OrderPaymentOption array:" + jsonArray.toString());
            mPaymentOptionList = new ArrayList<OrderPaymentOption>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    mPaymentOptionList.add(parserOrderPaymentOption(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mPaymentOptionList;
    }

    /**
     * Never throws, and returns null for a null object.
     */
    private OrderInvoice parserOrderInvoice(JSONObject jsonObject) {
        OrderInvoice mOrderInvoice = null;
        if (jsonObject != null) {
            Log.i(TAG, "OrderInvoice :" + jsonObject.toString());
            mOrderInvoice = new OrderInvoice();
            mOrderInvoice.setId(jsonObject.optString("id"));
            mOrderInvoice.setName(jsonObject.optString("name"));
            // The null fallback keeps an absent type as null, instead of the empty string that the
            // other fields get.
            mOrderInvoice.setType(jsonObject.optString("type",null));
            mOrderInvoice.setTaxId(jsonObject.optString("tax_id"));
            mOrderInvoice.setDate(jsonObject.optLong("date"));
        }
        return mOrderInvoice;
    }


    /**
     * id and name are required. A payment object missing either fails parserOrder with
     * JSONException, while parserOrderPaymentList only skips it.
     */
    private OrderPayment parserOrderPayment(JSONObject jsonObject) throws JSONException {
        OrderPayment mPayment = null;
        if (jsonObject != null) {
            Log.i(TAG, "OrderPayment :" + jsonObject.toString());
            mPayment = new OrderPayment();
            mPayment.setId(jsonObject.getString("id"));
            mPayment.setName(jsonObject.getString("name"));
            mPayment.setFee(jsonObject.optInt("fee"));
            mPayment.setData(jsonObject.optString("data"));
            // options become OrderPaymentOption entries; a bad option is skipped without failing
            // the payment.
            mPayment.setOrderPaymentOptionList(parserOrderPaymentOptionList(jsonObject.optJSONArray("options")));
            mPayment.setOpsData(jsonObject.optString("ops_data"));
            mPayment.setTxid(jsonObject.optString("txid"));
            mPayment.setBillingReceiverName(jsonObject.optString("billing_receiver_name"));
            mPayment.setBillingReceiverPhone(jsonObject.optString("billing_receiver_phone"));
            mPayment.setBillingReceiverZipcode(jsonObject.optString("billing_receiver_zipcode"));
            mPayment.setBillingReceiverAddress(jsonObject.optString("billing_receiver_address"));
        }

        return mPayment;
    }

    /**
     * Returns null for an absent array; each element is parsed on its own.
     */
    private List<OrderPayment> parserOrderPaymentList(JSONArray array) {
        List<OrderPayment> mList = null;
        if (array != null) {
            Log.i(TAG, "OrderPayment array :" + array.toString());
            mList = new ArrayList<OrderPayment>();
            for (int i = 0; i < array.length(); i++) {

                JSONObject jsonObject = null;
                try {
                    jsonObject = array.getJSONObject(i);
                    mList.add(parserOrderPayment(jsonObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return mList;
    }

    /**
     * Returns null for a null object. id and name are required, and fee falls back to 0.
     */
    private OrderLogisticsMethod parserOrderLogisticsMethod(JSONObject json) throws JSONException {
        OrderLogisticsMethod mMethod = null;
        if (json != null) {
            Log.i(TAG, "OrderLogisticsMethod :" + json.toString());
            mMethod = new OrderLogisticsMethod();
            mMethod.setId(json.getString("id"));
            mMethod.setName(json.getString("name"));
            mMethod.setFee(json.optInt("fee"));
        }
        return mMethod;
    }


    /**
     * Returns null for an absent array. Methods lacking id or name are skipped.
     */
    private List<OrderLogisticsMethod> parserOrderLogisticsMethodList(JSONArray json) {
        List<OrderLogisticsMethod> mMethodList = null;
        if (json != null) {
            Log.i(TAG, "OrderLogisticsMethod array :" + json.toString());
            mMethodList = new ArrayList<OrderLogisticsMethod>();
            for (int i = 0; i < json.length(); i++) {
                try {
                    mMethodList.add(parserOrderLogisticsMethod(json.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mMethodList;
    }

    /**
     * Requires trade_number and expired_date_time; a null object gives null.
     */
    private PayCreditCard parserPayCreditCardInfo(JSONObject jsonObject) throws JSONException {
        PayCreditCard mInfo = null;
        if (jsonObject != null) {
            Log.i(TAG, "PayCreditCard :" + jsonObject.toString());
            mInfo = new PayCreditCard();
            mInfo.setTradeNumber(jsonObject.getString("trade_number"));
            mInfo.setExpiredTime(jsonObject.getLong("expired_date_time"));
        }

        return mInfo;
    }


    /**
     * Requires bank_code, account and expired_date_time.
     */
    private PayATM parserPayATMInfo(JSONObject jsonObject) throws JSONException {
        PayATM mInfo = null;
        if (jsonObject != null) {
            Log.i(TAG, "PayATM :" + jsonObject.toString());
            mInfo = new PayATM();
            mInfo.setBankCode(jsonObject.getString("bank_code"));
            mInfo.setAccount(jsonObject.getString("account"));
            mInfo.setExpiredTime(jsonObject.getLong("expired_date_time"));
        }

        return mInfo;
    }


    /**
     * Requires payment_no and expired_date_time.
     */
    private PayCVS parserPayCVSInfo(JSONObject jsonObject) throws JSONException {
        PayCVS mInfo = null;
        if (jsonObject != null) {
            Log.i(TAG, "PayCVS :" + jsonObject.toString());
            mInfo = new PayCVS();
            mInfo.setPaymentNO(jsonObject.getString("payment_no"));
            mInfo.setExpiredTime(jsonObject.getLong("expired_date_time"));
        }

        return mInfo;
    }


    /**
     * Builds the cached token object. access_token is required, while expiry and scope are set
     * only when they are present and not JSON null.
     */
    private ShoppingAccessToken parserAccessToken(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        ShoppingAccessToken shoppingAccessToken = new ShoppingAccessToken(json.getString("access_token"), null, null);
        if (!json.isNull("expires_in")) {
            final int expiresIn = json.getInt("expires_in");
            // expires_in is in seconds and becomes an absolute time from the device clock, so 3600
            // gives now plus 3,600,000 ms. The long literal keeps the product from overflowing;
            // plain int arithmetic would overflow for any value above 2,147,483 seconds.
            Date date = new Date(System.currentTimeMillis() + (expiresIn * 1000L));
            shoppingAccessToken.setExpiredDate(date);
        }
        if (!json.isNull("scope")) {
            shoppingAccessToken.setScope(json.optString("scope"));
        }

        return shoppingAccessToken;
    }


    /**
     * Copies error and error_description from a JSON error body into the given result and returns
     * that same object. A body that is not JSON only prints the exception and leaves both fields
     * null. A JSON body without those keys gives empty strings.
     */
    private APIILCResult parserErrorInfo(String response, APIILCResult result) {
        if (response != null) {
            try {
                JSONObject error = new JSONObject(response);
                result.setErrorMsg(error.optString("error"));
                result.setErrorDesc(error.optString("error_description"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Builds a fresh Basic header from the Base64 of clientId:clientSecret; for example, id a and
     * secret b give Basic YTpi.
     */
    private Map<String, String> initCredentialHeaders() {
        Map<String, String> keyPairs = new HashMap<String, String>();
        // NO_WRAP keeps the encoded text on one line. The default flags would append a newline,
        // which cannot appear inside a header value. getBytes uses the platform default charset.
        keyPairs.put("Authorization", "Basic " + Base64.encodeToString((mClientId + ":" + mClientSecret).getBytes(), Base64.NO_WRAP));
        return keyPairs;
    }

    /**
     * Throws NullPointerException until getAccessTokenByAnonymous has stored a token. Its callers
     * catch this through their generic Exception handler.
     */
    private Map<String, String> initAnonymousHeaders() {
        Map<String, String> keyPairs = new HashMap<String, String>();
        keyPairs.put("Authorization", "Bearer " + anonymousAccessToken.getToken());
        return keyPairs;
    }

    /**
     * Throws NullPointerException until getAccessToken has stored a token, and again after
     * shoppingAccessTokenInvalidate. The map is new on each call, so getOrderContent can add to
     * it.
     */
    private Map<String, String> initTokenHeaders() {
        Map<String, String> keyPairs = new HashMap<String, String>();
        keyPairs.put("Authorization", "Bearer " + shoppingAccessToken.getToken());
        return keyPairs;
    }


    /**
     * Builds the single line passed to APIClient.printLog. For example, 200, SEARCH and a body
     * give statuseCode = 200 , act = SEARCH , result: followed by the body.
     */
    private String formatString(int statusCode, String act, String result) {
        return String.format("statuseCode = %d , act = %s , result: %s", statusCode, act, result);
    }


    /**
     * getAccessToken sends the constant's name as the grant type, so the spelling here must match
     * what the token endpoint accepts.
     */
    public enum GRANT_TYPE {
        facebook, google, skyking
    }
}
