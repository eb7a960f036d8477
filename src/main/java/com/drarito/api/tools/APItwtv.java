/*
 * Wraps a remote account and TV-channel service in blocking HTTP GET calls that each return an
 * APItwtvResult. Each public method starts a fresh result tagged with its ACTION and puts its
 * query parameters in a map. It sends the request through Network, records the HTTP status, and on
 * 200 logs the body and hands it to a private parser that fills in the success flag and payload.
 * Login writes the server token into the SkykingAccount. The user-info, profile-edit, password and
 * wallet calls then read that token back from the same account object, so login has to succeed
 * before they can send a real token.
 */
package com.drarito.api.tools;

import android.content.Context;
import android.util.Log;

import com.drarito.api.data.SkykingAccount;
import com.drarito.api.data.SkykingChannelGroup;
import com.drarito.api.data.SkykingChannelItem;
import com.drarito.api.data.SkykingChannelPlan;
import com.drarito.api.data.SkykingWallet;
import com.drarito.api.data.SkykingWalletDetail;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the Context, so one instance can be reused for any number of calls. Every
 * public method catches all exceptions itself and reports failure through the returned result
 * instead of throwing.
 */
public class APItwtv {
    /**
     * Used both for direct Log calls and as the tag passed to APIClient.printLog.
     */
    private static final String TAG = "APItwtv";

    /**
     * Endpoint for every account action (register, login, userinfo, edits, wallet,
     * forgot-password, system key). Only the channel list goes to URL_CHANNEL_HOST.
     */
    private static final String APIRoot = "http://203.0.113.10/shop/API/Shop_API.aspx";

    /**
     * Query-parameter names the server expects. Each value is put into the params map that
     * Network.getHttpGet turns into the request.
     */
    private static final String KEY_PARAMS_ACTION = "action";
    private static final String KEY_PARAMS_USERID = "user_id";
    private static final String KEY_PARAMS_PASSWORD = "pwd";
    private static final String KEY_PARAMS_COUNTRY = "country";
    private static final String KEY_PARAMS_NAME = "name";
    private static final String KEY_PARAMS_GENDER = "gender";
    private static final String KEY_PARAMS_ADDRESS = "address";
    private static final String KEY_PARAMS_PHONE = "phone";
    private static final String KEY_PARAMS_EMAIL = "email";
    private static final String KEY_PARAMS_RECOMMEND = "recommend";
    private static final String KEY_PARAMS_ACCOUNT = "account";// use for forgot Password
    private static final String KEY_PARAMS_VERIFYCODE = "verifycode"; // use for forgot Password

    private static final String KEY_PARAMS_IDENTITY = "identity";
    private static final String KEY_PARAMS_BIRTHDAY = "birthday";
    /**
     * The zip code travels under the server name "postid". parserUserInfo reads the same key back
     * when it fills SkykingAccount.setZipcode.
     */
    private static final String KEY_PARAMS_ZIPCODE = "postid";

    /**
     * Token, date and key are the parameters of the channel-list request. Token is also the
     * session credential for the account calls made after login.
     */
    private static final String KEY_PARAMS_TOKEN = "token";
    private static final String KEY_PARAMS_DATE = "date";
    private static final String KEY_PARAMS_KEY = "key";

    /**
     * Values for the "action" parameter that pick the operation on APIRoot. The two
     * forgot-password actions are further down.
     */
    private static final String VALUE_PARAMS_ACTION_CREATE = "register";
    private static final String VALUE_PARAMS_ACTION_LOGIN = "login";
    private static final String VALUE_PARAMS_ACTION_USERINFO = "userinfo";
    private static final String VALUE_PARAMS_ACTION_MODIFY_USERINFO = "useredit";
    private static final String VALUE_PARAMS_ACTION_MODIFY_PASSWORD = "pwdedit";
    private static final String VALUE_PARAMS_ACTION_WALLET = "wallet";


    private static final String VALUE_PARAMS_ACTION_FORGOT_VERIFY = "forgotverify";
    private static final String VALUE_PARAMS_ACTION_FORGOT_CHANGE = "forgotchange";


    /**
     * Second host, used only by getUserChannelList together with the "TVchannel" action.
     */
    private static final String URL_CHANNEL_HOST = "http://tv.example/api/API/NewAPI.aspx";
    private static final String VALUE_PARAMS_TVCHANNEL = "TVchannel";

    /**
     * Sent to APIRoot, not to the channel host, by getSystemChannelKey.
     */
    private static final String VALUE_PARAMS_ACTION_SYSTEM_CHANNEL = "system";

    /**
     * Only used to build an APIClient for logging inside each request method.
     */
    private Context mContext;
    public APItwtv (Context context){
        mContext = context;
    }

    /**
     * Creates an account on the server. Success is decided only by the "status" field of the
     * reply, through parserRegisterInfo. The returned result never carries an account object; on
     * rejection it holds the server's status text.
     */
    public APItwtvResult register(String userID, String password, String country, String name,
            String gender,
            String identity, String birthday, String phone, String email,
            String zipcode, String address, String recommend) {
        // A new APIClient is made per call and is only used to log the request outcome.
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        // The action is set before anything can fail, so even a result returned after an exception
        // still says which call produced it.
        result.setAction(APItwtvResult.ACTION.REGISTER);

        try {
            DefaultHttpClient httpClient = Network.getHttpClient();

            // HashMap gives no fixed key order, so the order of query parameters in the URL is not
            // stable between runs.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_ACTION_CREATE);
            // These fields are always put, whatever their value. Only email and recommend below
            // are left out when null or empty.
            params.put(KEY_PARAMS_USERID, userID);
            params.put(KEY_PARAMS_PASSWORD, password);
            params.put(KEY_PARAMS_COUNTRY, country);
            params.put(KEY_PARAMS_NAME, name);
            params.put(KEY_PARAMS_GENDER, gender);
            params.put(KEY_PARAMS_IDENTITY, identity);
            params.put(KEY_PARAMS_BIRTHDAY, birthday);
            params.put(KEY_PARAMS_PHONE, phone);
            params.put(KEY_PARAMS_ZIPCODE, zipcode);
            params.put(KEY_PARAMS_ADDRESS, address);
            if (email != null && email.length() > 0) {
                params.put(KEY_PARAMS_EMAIL, email);
            }

            if (recommend != null && recommend.length() > 0) {
                params.put(KEY_PARAMS_RECOMMEND, recommend);
            }

            HttpGet httpGet = Network.getHttpGet(APIRoot, null, params);
            String act = APItwtvResult.ACTION.REGISTER.toString();
            // execute blocks the calling thread until the server answers or the connection fails.
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // The status is stored before the body is read. If execute throws instead, the status
            // stays at its default of 0, which lets a caller tell "no response" from an HTTP
            // error.
            result.setStatusCode(statusCode);

            // There is no else branch here, unlike the other methods. A non-200 reply is neither
            // logged nor thrown, and simply returns with isSuccess false and a null result.
            if (statusCode == HttpStatus.SC_OK) {
                String jsonStr = EntityUtils.toString(response.getEntity());
                String msg = formatString(statusCode, act, jsonStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);
                // The parser fills and returns the same result object, so reassigning it keeps the
                // action and status already set.
                result = parserRegisterInfo(result, jsonStr);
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
     * Sends the account's id and password. When the reply carries a non-empty token, the token is
     * stored into this same SkykingAccount, which then becomes the result payload.
     */
    public APItwtvResult login(SkykingAccount account) {
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        result.setAction(APItwtvResult.ACTION.LOGIN);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_ACTION_LOGIN);
            params.put(KEY_PARAMS_USERID, account.getAccount());
            params.put(KEY_PARAMS_PASSWORD, account.getPassword());
            HttpGet httpGet = Network.getHttpGet(APIRoot, null, params);

            String act = APItwtvResult.ACTION.LOGIN.toString();
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);

            if (statusCode == HttpStatus.SC_OK) {
                String jsonStr = EntityUtils.toString(response.getEntity());
                String msg = formatString(statusCode, act, jsonStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);
                // Mutates the caller's account. Later calls that read account.getToken() depend on
                // this having run.
                result = parserLoginInfo(result, jsonStr, account);
            } else {
                // Non-200 replies are logged with their body as an error. The bare Exception
                // thrown next only serves to jump to the catch, leaving isSuccess false and the
                // result null.
                String msg = formatString(statusCode, act, EntityUtils.toString(response
                        .getEntity()));
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, msg);
                throw new Exception();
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
     * Fetches the profile for account.getToken() and copies the fields into the same account
     * object through parserUserInfo. On success that account is the result payload.
     */
    public APItwtvResult getUserinfo(SkykingAccount account) {
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        result.setAction(APItwtvResult.ACTION.USERINFO);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_ACTION_USERINFO);
            params.put(KEY_PARAMS_TOKEN, account.getToken());
            HttpGet httpGet = Network.getHttpGet(APIRoot, null, params);

            String act = APItwtvResult.ACTION.USERINFO.toString();
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);

            if (statusCode == HttpStatus.SC_OK) {
                String jsonStr = EntityUtils.toString(response.getEntity());
                String msg = formatString(statusCode, act, jsonStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);
                result = parserUserInfo(result, jsonStr, account);
            } else {
                // The body of a non-200 reply is not read here, so the error log shows an empty
                // result.
                String msg = formatString(statusCode, act, "");
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, msg);
                throw new Exception();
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
     * Needs no parameters besides the action. On success the result is a String[2] holding the
     * "defaultkey" value first and the "msg2" value second.
     */
    public APItwtvResult getSystemChannelKey(){
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        result.setAction(APItwtvResult.ACTION.SYSTEMCHANNELKEY);

        try{
            DefaultHttpClient httpClient = Network.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_ACTION_SYSTEM_CHANNEL);

            HttpGet httpGet = Network.getHttpGet(APIRoot, null, params);
            String act = APItwtvResult.ACTION.SYSTEMCHANNELKEY.toString();
            HttpResponse response = httpClient.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);

            if(statusCode == HttpStatus.SC_OK){
                String jsonStr = EntityUtils.toString(response.getEntity());
                String msg = formatString(statusCode, act, jsonStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);

                JSONObject object = null;
                try {
                    object = new JSONObject(jsonStr);
                    // Both values use getString, so a reply missing either key throws before
                    // setResult runs. The result then has isSuccess false and a null payload.
                    result.setResult(new String[]{object.getString("defaultkey"), object.getString("msg2")});
                    result.setSuccess(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                }
            }else{
                String msg = formatString(statusCode, act, "");
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, msg);
                throw new Exception();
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
     * Loads the channel groups for a token, date and key from the channel host. On success the
     * payload is a List<SkykingChannelGroup>, or null when the reply has no groups.
     */
    public APItwtvResult getUserChannelList(String token, String date, String key){
        // The key is logged in full on every call.
        Log.i(TAG, "getUserChannelList:" + key);
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        result.setAction(APItwtvResult.ACTION.CHANNEL);
        try{
            DefaultHttpClient httpClient = Network.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_TVCHANNEL);
            params.put(KEY_PARAMS_TOKEN, token);
            params.put(KEY_PARAMS_DATE, date);
            params.put(KEY_PARAMS_KEY, key);

            // Unlike the account calls, this request goes to URL_CHANNEL_HOST.
            HttpGet httpGet = Network.getHttpGet(URL_CHANNEL_HOST, null, params);
            String act = APItwtvResult.ACTION.CHANNEL.toString();
            HttpResponse response = httpClient.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);

            if(statusCode == HttpStatus.SC_OK){
                String jsonStr = EntityUtils.toString(response.getEntity());
                String msg = formatString(statusCode, act, jsonStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);
                result = parserChannelInfo(result, jsonStr);

            }else{
                String msg = formatString(statusCode, act, "");
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, msg);

                throw new Exception();
            }

        }catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Sends only the non-null fields of userInputAccount as a partial profile edit, together with
     * the token of the stored account. An empty string is not null, so it is sent and copied.
     */
    public APItwtvResult modifyUserinfo(SkykingAccount account, SkykingAccount userInputAccount) {
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        result.setAction(APItwtvResult.ACTION.MODIFYUSERINFO);
        try{
            DefaultHttpClient httpClient = Network.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_ACTION_MODIFY_USERINFO);
            // Each sent field is copied into the stored account before the request goes out. If
            // the server rejects the edit or the request fails, that account still holds the new
            // values.
            if(userInputAccount.getCountry() != null){
                account.setCountry(userInputAccount.getCountry());
                params.put(KEY_PARAMS_COUNTRY, userInputAccount.getCountry());
            }
            if(userInputAccount.getName() != null){
                account.setName(userInputAccount.getName());
                params.put(KEY_PARAMS_NAME, userInputAccount.getName());
            }
            if(userInputAccount.getIdentity() != null){
                account.setIdentity(userInputAccount.getIdentity());
                params.put(KEY_PARAMS_IDENTITY, userInputAccount.getIdentity());
            }
            if(userInputAccount.getGender() != null){
                account.setGender(userInputAccount.getGender());
                params.put(KEY_PARAMS_GENDER, userInputAccount.getGender());
            }
            if(userInputAccount.getZipcode() != null){
                account.setZipcode(userInputAccount.getZipcode());
                params.put(KEY_PARAMS_ZIPCODE, userInputAccount.getZipcode());
            }
            if(userInputAccount.getAddress() != null){
                account.setAddress(userInputAccount.getAddress());
                params.put(KEY_PARAMS_ADDRESS, userInputAccount.getAddress());
            }
            if(userInputAccount.getPhone() != null){
                account.setPhone(userInputAccount.getPhone());
                params.put(KEY_PARAMS_PHONE, userInputAccount.getPhone());
            }
            if(userInputAccount.getEmail() != null){
                account.setEmail(userInputAccount.getEmail());
                params.put(KEY_PARAMS_EMAIL, userInputAccount.getEmail());
            }
            if(userInputAccount.getBirthday() != null){
                account.setBirthday(userInputAccount.getBirthday());
                params.put(KEY_PARAMS_BIRTHDAY, userInputAccount.getBirthday());
            }

            // The token always comes from the stored account, never from userInputAccount.
            params.put(KEY_PARAMS_TOKEN, account.getToken());


            HttpGet httpGet = Network.getHttpGet(APIRoot, null, params);
            String act = APItwtvResult.ACTION.MODIFYUSERINFO.toString();
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);

            // log only the path so the token in the query stays out of the log
            Log.i(TAG, "httpGet:" + httpGet.getURI().getPath());
            if(statusCode == HttpStatus.SC_OK){
                String resultStr = EntityUtils.toString(response.getEntity());
                // The full response body is written to the Android log, in addition to the
                // printLog call below.
                Log.i(TAG, "result:" + resultStr);
                String msg = formatString(statusCode, act, resultStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);
                try {
                    JSONObject object = new JSONObject(resultStr);
                    // optString returns "" when "status" is missing. That counts as failure and
                    // leaves "" as the payload.
                    String status = object.optString("status");
                    if("success".equalsIgnoreCase(status)){
                        // On success the payload is the stored account with the edited fields
                        // already merged in.
                        result.setResult(account);
                        result.setSuccess(true);
                    }else{
                        result.setSuccess(false);
                        result.setResult(status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("PARSER ERROR");
                }
            }else{
                String msg = formatString(statusCode, act, "");
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, msg);
                throw new Exception();
            }

        }catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Changes the password of the logged-in account identified by its token. On success the
     * payload is newPwd itself, so the caller can update its stored credentials. The account
     * object is not modified here.
     */
    public APItwtvResult modifyPassword(SkykingAccount account, String newPwd) {
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        result.setAction(APItwtvResult.ACTION.MODIFYPASSWORD);
        try{
            DefaultHttpClient httpClient = Network.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_ACTION_MODIFY_PASSWORD);
            params.put(KEY_PARAMS_TOKEN, account.getToken());
            params.put(KEY_PARAMS_PASSWORD, newPwd);

            HttpGet httpGet = Network.getHttpGet(APIRoot, null, params);
            String act = APItwtvResult.ACTION.MODIFYPASSWORD.toString();
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);

            if(statusCode == HttpStatus.SC_OK){
                String resultStr = EntityUtils.toString(response.getEntity());
                String msg = formatString(statusCode, act, resultStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);

                try {
                    JSONObject object = new JSONObject(resultStr);
                    String status = object.optString("status");
                    // Status matching ignores case, so "SUCCESS" or "Success" also count.
                    if("success".equalsIgnoreCase(status)){
                        result.setResult(newPwd);
                        result.setSuccess(true);
                    }else{
                        result.setSuccess(false);
                        result.setResult(status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("PARSER ERROR");
                }
            }else{
                String msg = formatString(statusCode, act, "");
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, msg);
                throw new Exception();
            }

        }catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * First step of password recovery, keyed by identity and birthday. On success the payload is
     * the "expiredtime" string from the reply, or "" if the reply lacks it.
     */
    public APItwtvResult getForgotVerify(String identity, String birthday){
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        result.setAction(APItwtvResult.ACTION.FORGOTVERIFY);

        try{
            DefaultHttpClient httpClient = Network.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_ACTION_FORGOT_VERIFY);
            params.put(KEY_PARAMS_IDENTITY, identity);
            params.put(KEY_PARAMS_BIRTHDAY, birthday);

            HttpGet httpGet = Network.getHttpGet(APIRoot, null, params);
            String act = APItwtvResult.ACTION.FORGOTVERIFY.toString();
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);

            if(statusCode == HttpStatus.SC_OK){
                String resultStr = EntityUtils.toString(response.getEntity());
                String msg = formatString(statusCode, act, resultStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);

                try {
                    JSONObject object = new JSONObject(resultStr);
                    String status = object.optString("status");
                    if("success".equalsIgnoreCase(status)){
                        result.setResult(object.optString("expiredtime"));
                        result.setSuccess(true);
                    }else{
                        result.setSuccess(false);
                        result.setResult(status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("PARSER ERROR");
                }
            }else{
                String msg = formatString(statusCode, act, "");
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, msg);
                throw new Exception();
            }

        }catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Second step of password recovery, sending the account, a verify code and the new password.
     * Nothing here checks that getForgotVerify ran first.
     */
    public APItwtvResult modifyPasswordByForgot(String verifyCode, String account, String newPwd){
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        result.setAction(APItwtvResult.ACTION.FORGOTCHANGE);
        try{
            DefaultHttpClient httpClient = Network.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_ACTION_FORGOT_CHANGE);
            params.put(KEY_PARAMS_ACCOUNT, account);
            params.put(KEY_PARAMS_VERIFYCODE, verifyCode);
            params.put(KEY_PARAMS_PASSWORD, newPwd);

            HttpGet httpGet = Network.getHttpGet(APIRoot, null, params);
            String act = APItwtvResult.ACTION.FORGOTCHANGE.toString();
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);

            if(statusCode == HttpStatus.SC_OK){
                String resultStr = EntityUtils.toString(response.getEntity());
                String msg = formatString(statusCode, act, resultStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);

                try {
                    JSONObject object = new JSONObject(resultStr);
                    String status = object.optString("status");
                    // A successful reply leaves the payload null, so callers should rely on
                    // isSuccess alone.
                    if("success".equalsIgnoreCase(status)){
                        result.setSuccess(true);
                    }else{
                        result.setSuccess(false);
                        // A rejected reply puts the server's status text in the payload. A
                        // malformed body puts "PARSER ERROR" there instead.
                        result.setResult(status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResult("PARSER ERROR");
                }
            }else{
                String msg = formatString(statusCode, act, "");
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, msg);
                throw new Exception();
            }

        }catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Reads the wallet for account.getToken() and attaches a new SkykingWallet to the same
     * account. That account is the success payload.
     */
    public APItwtvResult getUserWallet(SkykingAccount account) {
        APIClient apiClient = new APIClient(mContext);
        APItwtvResult result = new APItwtvResult();
        result.setAction(APItwtvResult.ACTION.WALLET);
        try {
            DefaultHttpClient httpClient = Network.getHttpClient();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(KEY_PARAMS_ACTION, VALUE_PARAMS_ACTION_WALLET);
            params.put(KEY_PARAMS_TOKEN, account.getToken());
            HttpGet httpGet = Network.getHttpGet(APIRoot, null, params);

            String act = APItwtvResult.ACTION.WALLET.toString();
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            result.setStatusCode(statusCode);

            if (statusCode == HttpStatus.SC_OK) {
                String jsonStr = EntityUtils.toString(response.getEntity());
                String msg = formatString(statusCode, act, jsonStr);
                apiClient.printLog(APIClient.LOGTYPE.INFORMATION, TAG, msg);
                result = parserUserWallet(result, jsonStr, account);
            } else {
                String msg = formatString(statusCode, act, "");
                apiClient.printLog(APIClient.LOGTYPE.ERROR, TAG, msg);
                throw new Exception();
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


    //Parser
    private APItwtvResult parserRegisterInfo(APItwtvResult result, String jsonStr) {
        // Register replies carry no data beyond "status". A non-empty value other than success
        // (case-insensitive) is passed back as the payload.
        try {
            JSONObject object = new JSONObject(jsonStr);
            String status = object.optString("status");
            // optString yields "" for a missing key, so a reply without "status" takes the blank
            // branch.
            if (status != null && status.length() > 0) {
                if(status.equalsIgnoreCase("success")) {
                    result.setSuccess(true);
                }else{
                    result.setSuccess(false);
                    result.setResult(status);
                }
            } else {
                // setResult is called twice here. The payload that remains is "status is blank".
                result.setSuccess(false);
                result.setResult(status);
                result.setResult("status is blank");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.setSuccess(false);
            // A body that is not a JSON object leaves isSuccess false with this fixed text as the
            // payload.
            result.setResult("JSON PASER ERROR");
        }
        return result;
    }


    /**
     * Success depends on the presence of a non-empty "token", not on "status". For example,
     * {"token":"abc"} succeeds, while {"status":"wrong pwd"} fails with "wrong pwd" as the
     * payload.
     */
    private APItwtvResult parserLoginInfo(APItwtvResult result, String jsonStr,
            SkykingAccount account) {
        try {
            JSONObject object = new JSONObject(jsonStr);
            String token = object.optString("token");
            if (token != null && token.length() > 0) {
                result.setSuccess(true);
                account.setToken(token);
                result.setResult(account);
            } else {
                result.setSuccess(false);
                // Only consulted when there is no token, to give the caller the server's reason
                // for failure.
                String status = object.optString("status");
                if (status != null && status.length() > 0) {
                    result.setSuccess(false);
                    result.setResult(status);
                } else {

                    result.setSuccess(false);
                    result.setResult("status is blank");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.setSuccess(false);
            result.setResult("JSON PASER ERROR");
        }
        return result;
    }

    /**
     * The optString fields are filled first and become "" when absent. The getString fields that
     * follow throw if absent.
     */
    private APItwtvResult parserUserInfo(APItwtvResult result, String jsonStr,
            SkykingAccount account) {
        try {
            JSONObject object = new JSONObject(jsonStr);
            account.setCountry(object.optString("country"));
            account.setName(object.optString("name"));
            account.setGender(object.optString("gender"));
            account.setIdentity(object.optString("identity"));
            account.setPhone(object.optString("phone"));
            account.setEmail(object.optString("email"));
            account.setRecommend(object.optString("recommend"));
            account.setLastedit(object.optString("lastedit"));


            // If any of these four keys is missing, the JSONException skips to the catch. The
            // optString fields above and any getString fields before the missing one stay written
            // into the account.
            account.setAccount(object.getString("user_id"));
            account.setBirthday(object.getString("birthday"));
            account.setZipcode(object.getString("postid"));
            account.setAddress(object.getString("address"));
            // The plan list is null when "project" is absent and empty when it is an empty array.
            account.setSkykingChannelPlanList(parserSkykingChannelPlan(object
                    .optJSONArray("project")));
            result.setSuccess(true);
            result.setResult(account);

        } catch (JSONException e) {
            e.printStackTrace();
            result.setSuccess(false);
            result.setResult("JSON PASER ERROR");
        }

        return result;
    }

    /**
     * Builds one SkykingChannelPlan per array element, reading key, starttime, endtime and name as
     * strings ("" when missing). Returns null when the array is null.
     */
    private List<SkykingChannelPlan> parserSkykingChannelPlan(JSONArray jsonArray) {
        List<SkykingChannelPlan> list = null;
        if (jsonArray != null) {
            list = new ArrayList<SkykingChannelPlan>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An element that is not a JSON object is skipped without stopping the loop.
                    // For example, [{...}, 5, {...}] yields two plans.
                    JSONObject subObject = jsonArray.getJSONObject(i);
                    SkykingChannelPlan plan = new SkykingChannelPlan();
                    plan.setChannelKey(subObject.optString("key"));
                    plan.setStartTime(subObject.optString("starttime"));
                    plan.setEndTime(subObject.optString("endtime"));
                    plan.setName(subObject.optString("name"));
                    list.add(plan);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return list;
    }


    /**
     * Returns null both for a missing and for an empty array. parserSkykingChannelPlan, by
     * contrast, returns an empty list for an empty array.
     */
    private List<SkykingWalletDetail> parserUserWalletDetail(JSONArray jsonArray) {
        List<SkykingWalletDetail> list = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            list = new ArrayList<SkykingWalletDetail>();

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    SkykingWalletDetail detail = new SkykingWalletDetail();
                    // optInt gives 0 when the key is missing or not numeric, so absent amounts
                    // read as zero.
                    detail.setUni(object.optInt("uni"));
                    detail.setConsume(object.optInt("consume"));
                    detail.setCompany(object.optInt("company"));
                    detail.setNote(object.optString("note"));
                    detail.setCreateTime(object.optString("create_time"));
                    detail.setInOut(object.optString("in_out"));
                    detail.setKeep(object.optString("keep"));
                    list.add(detail);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Reads the wallet totals and its "detail" entries into a new SkykingWallet, which replaces
     * any wallet the account held before.
     */
    private APItwtvResult parserUserWallet(APItwtvResult result, String jsonStr,
            SkykingAccount account) {
        try {
            JSONObject object = new JSONObject(jsonStr);

            SkykingWallet wallet = new SkykingWallet();

            // Missing totals become 0 through optInt. Only a body that is not a JSON object makes
            // this parser fail.
            wallet.setWalletUni(object.optInt("uni"));
            wallet.setWalletConsume(object.optInt("consume"));
            wallet.setWalletCompany(object.optInt("company"));

            wallet.setSkykingWalletDetailList(parserUserWalletDetail(object
                    .optJSONArray("detail")));

            account.setSkykingWallet(wallet);

            result.setSuccess(true);
            result.setResult(account);

        } catch (JSONException e) {
            e.printStackTrace();
            result.setSuccess(false);
            result.setResult("JSON PASER ERROR");
        }
        return result;
    }


    /**
     * Flattens the "Group" arrays of every element of "data" into one list. For example, data
     * [{Group:[a,b]}, {Group:[c]}] yields [a,b,c], while elements without a "Group" array add
     * nothing.
     */
    private List<SkykingChannelGroup> parserChannelGroup(JSONArray jsonArray){
        List<SkykingChannelGroup> list = null;
        if(jsonArray != null){
            for(int i = 0; i < jsonArray.length(); i++){
                try {
                    JSONObject subObject = jsonArray.getJSONObject(i);
                    JSONArray array = subObject.optJSONArray("Group");
                    if(array != null) {
                        // The list is created lazily, so the method returns null when no element
                        // has a "Group" array, even if "data" is non-empty.
                        if (list == null) list = new ArrayList<SkykingChannelGroup>();
                        for(int j = 0; j < array.length(); j++){
                            JSONObject object = array.getJSONObject(j);
                            SkykingChannelGroup group = new SkykingChannelGroup();
                            group.setId(object.optInt("id"));
                            group.setName(object.optString("name"));
                            group.setIsLock(object.optString("islock"));
                            // The channels of each group are parsed by parserChannelItem and are
                            // null when a group has no "channels" array.
                            group.setSkykingChannelItemList(parserChannelItem(object.optJSONArray("channels")));
                            list.add(group);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return list;
    }

    /**
     * Returns null for a missing array and an empty list for an empty one. Entries that are not
     * objects are skipped, and missing ids read as 0.
     */
    private List<SkykingChannelItem> parserChannelItem(JSONArray jsonArray){
        List<SkykingChannelItem> list = null;
        if(jsonArray != null){
            list = new ArrayList<SkykingChannelItem>();
            for(int i = 0; i < jsonArray.length(); i++){
                try {
                    JSONObject subObj = jsonArray.getJSONObject(i);
                    SkykingChannelItem item = new SkykingChannelItem();
                    item.setId(subObj.optInt("id"));
                    item.setName(subObj.optString("name"));
                    item.setUrl(subObj.optString("url"));
                    item.setIcon(subObj.optString("icon"));
                    item.setNum(subObj.optString("num"));
                    list.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return list;
    }

    /**
     * Only a body that is not a JSON object counts as failure. A reply without "data" or without
     * groups still succeeds, with a null payload.
     */
    private APItwtvResult parserChannelInfo(APItwtvResult result, String jsonStr){
        try {
            JSONObject object = new JSONObject(jsonStr);
            result.setResult(parserChannelGroup(object.optJSONArray("data")));
            result.setSuccess(true);
        } catch (JSONException e) {
            e.printStackTrace();
            result.setSuccess(false);
            // The failure text here differs from the other parsers' "JSON PASER ERROR", so callers
            // comparing payload strings must match each one.
            result.setResult("JSONException");
        }
        return result;
    }


    /**
     * Outcome of one request: the action that produced it, the HTTP status, a success flag and an
     * untyped payload. Callers cast getResult() according to the action and the success flag.
     */
    public static class APItwtvResult {
        /**
         * The names also appear in log lines, because each request method logs ACTION.toString().
         */
        public enum ACTION {
            REGISTER,
            LOGIN,
            USERINFO,
            MODIFYUSERINFO,
            MODIFYPASSWORD,
            WALLET,
            CHANNEL,
            SYSTEMCHANNELKEY,
            FORGOTVERIFY,
            FORGOTCHANGE;
        }

        /**
         * Defaults to false, so any path that never sets it (exception, non-200 reply) reads as
         * failure.
         */
        private boolean isSuccess;
        private ACTION action;
        /**
         * Remains 0 when no HTTP response arrived. 200 together with isSuccess false means the
         * server answered but rejected the request or sent an unparseable body.
         */
        private int mStatusCode;
        private Exception mException;
        /**
         * Holds a SkykingAccount, String, String[], List<SkykingChannelGroup> or null depending on
         * the action and outcome. On failure it is usually the server's status text or a parser
         * error string.
         */
        private Object result;

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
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

        public void setStatusCode(int mStatusCode) {
            this.mStatusCode = mStatusCode;
        }

        public Exception getException() {
            return mException;
        }

        public void setException(Exception ex) {
            this.mException = ex;
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }
    }

    /**
     * Builds the log line, e.g. (200, "LOGIN", "{}") gives "statuseCode = 200 , act = LOGIN ,
     * result: {}".
     */
    private String formatString(int statusCode, String action, String result) {
        return String.format("statuseCode = %d , act = %s , result: %s", statusCode, action, result);
    }

}
