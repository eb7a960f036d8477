/*
 * Fetches one property value from the API by key on a background thread and passes the raw
 * response body to a listener. doInBackground checks the AuthInfo fields, gets an access token
 * through AuthClient, sends a GET to the API root plus the property path with a Bearer header, and
 * maps the status code: 200 stores the body and sets isSuccess, other codes are logged and turned
 * into typed exceptions. Every exception, thrown here or by the HTTP and auth calls, is kept in
 * the exception field and delivered with isSuccess and result by onPostExecute on the UI thread.
 * newInstance cancels the task previously held in the static slot, and a cancelled AsyncTask never
 * reaches onPostExecute.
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

/**
 * 取得屬性設定集合
 * <p/>
 * <pre>
 * GetPropertyTask.newInstance(context, authInfo, propertyKey,
 * new GetPropertyTask_OnPrePostExcute() {
 * public void OnPreExcute() {
 * }
 * <p/>
 * public void OnPostExcute(boolean isSuccess,
 * Exception exception, String apiResult) {
 * if (apiResult != null) {
 * }
 * }
 * }).execute();
 * </pre>
 */
public class GetPropertyTask extends AsyncTask<Void, Void, Void> {

    /**
     * Both callbacks run on the UI thread; on failure apiResult is null and exception holds the
     * cause.
     */
    public interface GetPropertyTask_OnPrePostExcute {
        void OnPreExcute();

        void OnPostExcute(boolean isSuccess, Exception exception, String apiResult);
    }

    private final String PROPERTY = "/api/property/%s";
    private static final String TAG = "GetPropertyTask";
    private boolean isSuccess = false;
    private GetPropertyTask_OnPrePostExcute listener;
    private Context mContext;
    private Exception exception;
    private AuthInfo authInfo;
    private String propertyKey;// 例如 "auth.login"
    private String result;// propertyKey=>的jsonString result
    /**
     * Holds the most recent task made by newInstance so the next call can cancel it; cleared in
     * onPostExecute only while it still points at the finishing task.
     */
    private static GetPropertyTask task;

    public static GetPropertyTask newInstance(Context mContext, AuthInfo authInfo, String propertyKey, GetPropertyTask_OnPrePostExcute listener) {
        if (task != null) {
            task.cancel(true);
        }
        task = new GetPropertyTask(mContext, authInfo, propertyKey, listener);
        return task;
    }

    public GetPropertyTask(Context mContext, AuthInfo authInfo, String propertyKey, GetPropertyTask_OnPrePostExcute listener) {
        this.mContext = mContext;
        this.authInfo = authInfo;
        this.propertyKey = propertyKey;
        this.listener = listener;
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
            String act = "GetPropertyKey";
            // All five AuthInfo values must be non-null before any network call; otherwise the
            // else branch logs and throws.
            if (authInfo != null && authInfo.getApiRootUrl() != null && authInfo.getClientId() != null && authInfo.getClientSecret() != null && authInfo.getFilePath() != null) {

                AuthClient authClient = new AuthClient(mContext, authInfo.getApiRootUrl(), authInfo.getClientId(), authInfo.getClientSecret(), authInfo.getFilePath());
                AccessToken accessToken = authClient.getAccessToken(); // 取得accessToken
                if (accessToken != null) {
                    HttpGet httpGet = Network.getHttpGet(String.format(authInfo.getApiRootUrl() + PROPERTY, propertyKey), initHeaders(accessToken), null);

                    HttpResponse response = Network.getHttpClient().execute(httpGet);
                    // Only status 200 counts as success; codes such as 204 or 302 fall to default
                    // and, being below 500, end as a plain Exception.
                    int statusCode = response.getStatusLine().getStatusCode();

                    switch (statusCode) {

                        case HttpStatus.SC_OK: { // 成功
                            // The body is kept unparsed; it is the JSON string handed to the
                            // listener as apiResult.
                            result = EntityUtils.toString(response.getEntity());
                            String formatString = formatString(statusCode, act, result);
                            client.printLog(APIClient.LOGTYPE.INFORMATION, TAG, formatString);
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
                            // 401 becomes ClientCredentialException, so callers can tell it apart
                            // from the 403 and 404 types below.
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
                            // SC_INTERNAL_SERVER_ERROR is 500, so codes such as 503 surface as
                            // IOException and anything else left, such as 409, as a plain
                            // Exception.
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
                } else { // 取得accessToken為null
                    client.printLog(APIClient.LOGTYPE.ERROR, TAG, "accessToken = null");
                    throw new Exception("accessToken = null");
                }
            } else { // 必要參數為null
                client.printLog(APIClient.LOGTYPE.ERROR, TAG, "mApiRootUrl or companyId = null ");
                throw new Exception("參數不完整");
            }

        } catch (IOException e) {
            // Each branch stores the exception as thrown, so the listener sees its concrete type;
            // isSuccess stays false because only the 200 path sets it.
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
            listener.OnPostExcute(isSuccess, exception, result);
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

        // Example: formatString(404, "GetPropertyKey", "") yields "statuseCode = 404 , act =
        // GetPropertyKey , result: ".
        return String.format("statuseCode = %d , act = %s , result: %s", status, act, result);
    }

    private Map<String, String> initHeaders(AccessToken accessToken) {
        Map<String, String> headers = new HashMap<String, String>();
        // The header value is "Bearer " followed by the token string.
        headers.put("Authorization", "Bearer " + accessToken.getToken());
        return headers;
    }
}
