/*
 * Fetches the user's plans from the API on a background thread and returns them as a list of Plan
 * objects. doInBackground checks AuthInfo, invalidates the current access token and requests a new
 * one, then sends a GET to the API root plus "/user/plan" with a Bearer header and a "valid"
 * parameter taken from the constructor. A 200 body is parsed by parserUserPlanList; other status
 * codes are logged and turned into typed exceptions, stored in the exception field with isSuccess
 * left false. onPostExecute passes isSuccess, exception and planList to the listener on the UI
 * thread. The static slot read by getInstance tracks the current task: newInstance cancels the old
 * task, and both onPostExecute and onCancelled release the slot.
 */
package com.drarito.api.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Plan;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.BadRequestException;
import com.drarito.api.tools.Network;
import com.drarito.api.tools.NotFoundException;
import com.drarito.api.tools.PermissionDeniedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import krc.itv.auth.AccessToken;
import krc.itv.auth.AuthClient;
import krc.itv.auth.AuthException;
import krc.itv.auth.IncorrectUsernameOrPasswordException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取得使用者方案資訊,主要api位址為"baseUrl" + "/user/plan"
 * <p/>
 * 使用方法:
 * <p/>
 * <pre>
 * GetUserPlanTask.newInstance(context, authInfo, new GetUserPlanTask_OnPrePostExcute() {
 * public void OnPreExcute() { // to do something before call url
 * }
 * <p/>
 * public void OnPostExcute(boolean isSuccess, Exception e, List<Plan> planList) {
 * if (isSuccess) {
 * // ok! to do something
 * if (planList != null && planList.size() > 0) {//parser planList
 * }
 * }
 * }
 * }, true
 * ).execute();
 * </pre>
 */
public class GetUserPlanTask extends AsyncTask<Void, Void, Void> {

    /**
     * <pre>
     * GetUserPlanTask.newInstance(context, authInfo, new GetUserPlanTask_OnPrePostExcute() {
     *
     * public void OnPreExcute() { // to do something before call url
     * }
     *
     * public void OnPostExcute(boolean isSuccess, Exception e, List<Plan> planList) {
     * if (isSuccess) {
     * // ok! to do something
     * if (planList != null && planList.size() > 0) {//parser planList
     *
     * }
     * }
     * }
     * }, true
     * ).execute();
     * </pre>
     */
    public interface GetUserPlanTask_OnPrePostExcute {
        /**
         * Runs on the UI thread before the request; OnPostExcute follows unless the task is
         * cancelled first.
         */
        void OnPreExcute();

        void OnPostExcute(boolean isSuccess, Exception exception, List<Plan> planList);
    }

    private static final String TAG = "GetUserPlanTask";
    private static final String USERPLAN = "/user/plan";
    /**
     * Set by newInstance and cleared to null by onPostExecute and onCancelled of the task it holds.
     */
    private static GetUserPlanTask task;
    private boolean isSuccess = false;
    private GetUserPlanTask_OnPrePostExcute listener;
    private Exception exception;
    /**
     * Null until a 200 response is parsed; after a 200 it is a list, possibly empty, and on every
     * failure path the listener receives null.
     */
    private List<Plan> planList;
    private Context mContext;
    private AuthInfo authInfo;
    /**
     * Sent as the "valid" parameter, as "true" or "false" through String.valueOf.
     */
    private boolean valid;

    public GetUserPlanTask(Context mContext, AuthInfo authInfo, GetUserPlanTask_OnPrePostExcute listener, boolean valid) {
        this.valid = valid;
        this.listener = listener;
        this.mContext = mContext;
        this.authInfo = authInfo;
    }

    /**
     * 初始化,會先取消前一個task
     * @param mContext Context
     * @param authInfo 包含apiRootUrl clientid clientsecret filePath
     * @param listener  取得結果的listener
     * @param valid 查詢參數 valid 的值
     * @return  指定這個物件來停止或取消
     */
    public static GetUserPlanTask newInstance(Context mContext, AuthInfo authInfo, GetUserPlanTask_OnPrePostExcute listener, boolean valid) {
        if (task != null) {
            task.cancel(true);
        }
        task = new GetUserPlanTask(mContext, authInfo, listener, valid);
        return task;
    }

    /**
     * Returns the task last made by newInstance, or null once that task has finished or been
     * cancelled.
     */
    public static GetUserPlanTask getInstance() {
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
            String act = "GetUserPlan";
            // All five AuthInfo fields must be non-null before the auth client is built.
            if (authInfo != null && authInfo.getApiRootUrl() != null && authInfo.getClientId() != null && authInfo.getClientSecret() != null && authInfo.getFilePath() != null) {

                AuthClient client1 = new AuthClient(mContext, authInfo.getApiRootUrl(), authInfo.getClientId(), authInfo.getClientSecret(), authInfo.getFilePath());
                //-----------------------------------------------------------------------
                // 先讓舊的accessToken失效，再取得新的
                client1.getAccessToken().invalidate();
                //-----------------------------------------------------------------------
                AccessToken accessToken = client1.getAccessToken(); // 取得accessToken
                // Guards initHeaders, whose getToken call needs a non-null token.
                if (accessToken != null) {
                    DefaultHttpClient httpClient = Network.getHttpClient();
                    Map<String, String> extraParams = new HashMap<String, String>();
                    // Example: valid true puts "valid" mapped to "true" in the map passed to
                    // Network.getHttpGet as extra parameters.
                    extraParams.put("valid", String.valueOf(valid));
                    HttpGet httpGet = Network.getHttpGet(authInfo.getApiRootUrl() + USERPLAN, initHeaders(accessToken), extraParams);

                    HttpResponse execute = httpClient.execute(httpGet);
                    int statusCode = execute.getStatusLine().getStatusCode();

                    // Only 200 is parsed; a code such as 204 lands in default and, being below
                    // 500, throws a plain Exception.
                    switch (statusCode) {

                        case HttpStatus.SC_OK: { // 成功

                            String result = EntityUtils.toString(execute.getEntity());

                            String formatString = formatString(statusCode, act, result);
                            client.printLog(APIClient.LOGTYPE.INFORMATION, TAG, formatString);
                            // parser

                            planList = parserUserPlanList(result);
                            // Set even when parsing stopped early, since parserUserPlanList
                            // catches JSONException itself and returns what it had built.
                            isSuccess = true;

                            break;
                        }
                        case HttpStatus.SC_BAD_REQUEST: { // 400
                            String formatString = formatString(statusCode, act, "");
                            client.printLog(APIClient.LOGTYPE.ERROR, TAG, formatString);
                            // 400 maps to BadRequestException, which has its own catch branch
                            // below.
                            throw new BadRequestException();
                        }
                        case HttpStatus.SC_UNAUTHORIZED: { // 401
                            String formatString = formatString(statusCode, act, "");
                            client.printLog(APIClient.LOGTYPE.ERROR, TAG, formatString);
                            // 401 becomes IncorrectUsernameOrPasswordException.
                            throw new IncorrectUsernameOrPasswordException();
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
                            // 500 and above, e.g. 503, become IOException; the remaining codes,
                            // e.g. 409, a plain Exception.
                            if (statusCode >= 500) {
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
                    // Logged at INFORMATION level; the thrown Exception still leaves isSuccess
                    // false.
                    client.printLog(APIClient.LOGTYPE.INFORMATION, TAG, "accessToken = null");
                    throw new Exception("accessToken = null");
                }
            } else { // 必要參數為null
                client.printLog(APIClient.LOGTYPE.ERROR, TAG, "參數不完整");
                throw new Exception("參數不完整");
            }

        } catch (IOException e) {
            // Each branch keeps the exception as thrown, so the listener can check its type;
            // planList stays null on all of these paths.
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
        } catch (BadRequestException e) {
            e.printStackTrace();
            exception = e;
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }
        return null;
    }

    /**
     * @param status  status codes 狀態碼
     * @param act 動作名稱
     * @return 格式為statuseCode = %d , act = %s , result: %s
     */
    private String formatString(int status, String act, String result) {

        return String.format("statuseCode = %d , act = %s , result: %s", status, act, result);
    }

    /**
     * Expects an object whose "data" array holds plan objects, and reads id, status, the nested
     * company's id and appliedTime from each.
     */
    private List<Plan> parserUserPlanList(String result) {
        List<Plan> planList = new ArrayList<Plan>();
        try {
            // If result is not a JSON object, the constructor throws JSONException and an empty
            // list is returned, while doInBackground still sets isSuccess.
            JSONObject o = new JSONObject(result);
            JSONArray data = o.optJSONArray("data");
            // A missing "data" key gives null from optJSONArray, so data.length() throws
            // NullPointerException, which is not caught here and reaches doInBackground's
            // catch-all.
            for (int i = 0; i < data.length(); i++) {
                // getJSONObject throws JSONException on an element that is not an object, ending
                // the loop: with three entries where the third is a string, the first two plans
                // are returned.
                JSONObject planO = data.getJSONObject(i);
                Plan plan = new Plan();
                plan.setId(planO.optString("id")); // PLAN ID
                plan.setStatus(planO.optString("status"));// PLAN statues
                JSONObject company = planO.optJSONObject("company");
                // For a plan without a company object, setCompanyGuid is never called.
                if (company != null) {
                    plan.setCompanyGuid(company.optString("id"));//COMPANY GUID
                }
                // optLong yields 0 when appliedTime is missing or not numeric.
                plan.setAppliedTime(planO.optLong("appliedTime"));
                planList.add(plan);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return planList;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (listener != null) {
            listener.OnPostExcute(isSuccess, exception, planList);
        }
        // Clears the slot only if no newer task has replaced this one; otherwise the newer task
        // stays reachable through getInstance.
        if (task == this) {
            task = null;
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Clears the static slot on cancellation as well, since onPostExecute is not called then.
        // A task cancelled by newInstance leaves the slot to the new task stored there.
        if (task == this) {
            task = null;
        }
    }

    private Map<String, String> initHeaders(AccessToken accessToken) {
        Map<String, String> headers = new HashMap<String, String>();
        // The header value is "Bearer " followed by the token string.
        headers.put("Authorization", "Bearer " + accessToken.getToken());
        return headers;
    }
}
