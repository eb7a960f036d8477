/*
 * Asks the API whether the current user is enabled, on a background thread, and reports the answer
 * as a boolean. doInBackground validates AuthInfo, obtains an access token, sends a GET to the API
 * root plus "/user/detail" with a Bearer header, and on status 200 parses the JSON body and reads
 * its "enabled" flag. Other status codes are logged and turned into typed exceptions, which end up
 * in the exception field along with any failure from the token or HTTP calls. onPostExecute hands
 * isSuccess, that exception and the flag to the listener on the UI thread. newInstance cancels the
 * previous task kept in a static slot before storing the new one.
 */
package com.drarito.api.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.Network;
import com.drarito.api.tools.NotFoundException;
import com.drarito.api.tools.PermissionDeniedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import krc.itv.auth.AccessToken;
import krc.itv.auth.AuthClient;
import krc.itv.auth.AuthException;
import krc.itv.auth.ClientCredentialException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 取得使用者狀態,主要api位址為"baseUrl" + "/user/detail"
 * <p/>
 * 使用方法:
 * <p/>
 * <pre>
 * GetUserDetailTask.newInstance(context, authInfo, new GetUserDetailTask_OnPrePostExcute() {
 * public void OnPreExcute() {
 * }
 * <p/>
 * public void OnPostExcute(boolean isSuccess, Exception e, boolean status) {
 * if (isSuccess && status) {
 * // ok! to do something
 * }
 * }
 * }).execute();
 * </pre>
 * <p/>
 * $staus boolean 為回傳資料中 enabled 的值
 */
public class GetUserDetailTask extends AsyncTask<Void, Void, Void> {
    /**
     * <pre>
     * GetUserDetailTask.newInstance(context, authInfo, new GetUserDetailTask_OnPrePostExcute() {
     * public void OnPreExcute() {
     * }
     * <p/>
     * public void OnPostExcute(boolean isSuccess, Exception e, boolean status) {
     * if (isSuccess && status) {
     *  to do something
     * }
     * }
     * }).execute();
     * </pre>
     */
    public interface GetUserDetailTask_OnPrePostExcute {
        /**
         * Runs on the UI thread before the request starts.
         */
        void OnPreExcute();

        /**
         * status is meaningful only when success is true; on any failure it arrives as false, the
         * field's default.
         */
        void OnPostExcute(boolean success, Exception exception, boolean status);
    }

    private static final String TAG = "GetUserDetailTask";
    private static final String DETAIL = "/user/detail";
    private static GetUserDetailTask task;
    private boolean isSuccess = false;
    private GetUserDetailTask_OnPrePostExcute listener;
    private Exception exception;
    private Context mContext;
    private AuthInfo authInfo;
    /**
     * Defaults to false and is only set from a 200 response, so false means either disabled or
     * never fetched.
     */
    private boolean enabled;

    public GetUserDetailTask(Context mContext, AuthInfo authInfo, GetUserDetailTask_OnPrePostExcute listener) {
        this.listener = listener;
        this.mContext = mContext;
        this.authInfo = authInfo;

    }

    public static GetUserDetailTask newInstance(Context mContext, AuthInfo authInfo, GetUserDetailTask_OnPrePostExcute listener) {
        if (task != null) {
            task.cancel(true);
        }
        task = new GetUserDetailTask(mContext, authInfo, listener);
        return task;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.OnPreExcute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            APIClient client = new APIClient(mContext);
            String act = "USERDETAIL";
            // Five AuthInfo values are required; if any is null, neither a token nor a request is
            // attempted.
            if (authInfo != null && authInfo.getApiRootUrl() != null && authInfo.getClientId() != null && authInfo.getClientSecret() != null && authInfo.getFilePath() != null) {

                AuthClient authClient = new AuthClient(mContext, authInfo.getApiRootUrl(), authInfo.getClientId(), authInfo.getClientSecret(), authInfo.getFilePath());
                AccessToken accessToken = authClient.getAccessToken(); // 取得accessToken

                HttpGet httpGet = Network.getHttpGet(authInfo.getApiRootUrl() + DETAIL, initHeaders(accessToken), null);

                HttpResponse response = Network.getHttpClient().execute(httpGet);
                int statusCode = response.getStatusLine().getStatusCode();

                // 200 is the only success; other 2xx or 3xx codes reach default and become a plain
                // Exception.
                switch (statusCode) {

                    case HttpStatus.SC_OK: { // 成功

                        String result = EntityUtils.toString(response.getEntity());

                        String formatString = formatString(statusCode, act, result);
                        client.printLog(APIClient.LOGTYPE.INFORMATION, TAG, formatString);
                        // parser
                        JSONObject detail = new JSONObject(result);
                        // optBoolean yields false when "enabled" is missing or cannot be read as a
                        // boolean, so an incomplete body still counts as success with status
                        // false.
                        enabled = detail.optBoolean("enabled");
                        // Set after parsing, so a body that is not a JSON object makes the
                        // JSONObject constructor throw and leaves isSuccess false.
                        isSuccess = true;

                        break;
                    }
                    case HttpStatus.SC_BAD_REQUEST: { // 400
                        String formatString = formatString(statusCode, act, "");
                        client.printLog(APIClient.LOGTYPE.ERROR, TAG, formatString);
                        throw new Exception();
                    }
                    case HttpStatus.SC_UNAUTHORIZED: { // 401
                        String formatString = formatString(statusCode, act, "");
                        client.printLog(APIClient.LOGTYPE.ERROR, TAG, formatString);
                        // 401 is surfaced as ClientCredentialException, distinct from the 403 and
                        // 404 types below.
                        throw new ClientCredentialException();
                    }

                    case HttpStatus.SC_FORBIDDEN: { // 403
                        String formatString = formatString(statusCode, act, "");
                        client.printLog(APIClient.LOGTYPE.ERROR, TAG, formatString);
                        throw new PermissionDeniedException();
                    }
                    case HttpStatus.SC_NOT_FOUND: { // 404
                        String formatString = formatString(statusCode, act, "");
                        client.printLog(APIClient.LOGTYPE.ERROR, TAG, formatString);
                        throw new NotFoundException();

                    }
                    default: {
                        // 500 and above, such as 502, become IOException; other unexpected codes
                        // below 500, such as 409, become a plain Exception.
                        if (statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                            String formatString = formatString(statusCode, act, "");
                            client.printLog(APIClient.LOGTYPE.ERROR, TAG, formatString);
                            throw new IOException();
                        } else {
                            String formatString = formatString(statusCode, act, "");
                            client.printLog(APIClient.LOGTYPE.ERROR, TAG, formatString);
                            throw new Exception();
                        }
                    }
                }
            } else { // 必要參數為null
                client.printLog(APIClient.LOGTYPE.ERROR, TAG, "mApiRootUrl or companyId = null ");
                throw new Exception("參數不完整");
            }

        } catch (IOException e) {
            // Each branch keeps the exception as thrown, so the listener can check its concrete
            // type.
            e.printStackTrace();
            exception = e;
        } catch (AuthException e) {
            e.printStackTrace();
            exception = e;
        } catch (PermissionDeniedException e) {
            e.printStackTrace();
            exception = e;
        } catch (NotFoundException e) {
            e.printStackTrace();
            exception = e;
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (listener != null) {
            listener.OnPostExcute(isSuccess, exception, enabled);
        }
        // A finished task needs no cancelling, so the slot lets go of it and of what it holds
        if (task == this) {
            task = null;
        }
    }

    /**
     * @param status  status codes 狀態碼
     * @param act 動作名稱
     * @return 格式為statuseCode = %d , act = %s , result: %s
     */
    private String formatString(int status, String act, String result) {

        // Example: formatString(200, "USERDETAIL", body) gives "statuseCode = 200 , act =
        // USERDETAIL , result: " followed by the body.
        return String.format("statuseCode = %d , act = %s , result: %s", status, act, result);
    }

    private Map<String, String> initHeaders(AccessToken accessToken) {
        Map<String, String> headers = new HashMap<String, String>();
        // The header value is "Bearer " followed by the token string.
        headers.put("Authorization", "Bearer " + accessToken.getToken());
        return headers;
    }
}
