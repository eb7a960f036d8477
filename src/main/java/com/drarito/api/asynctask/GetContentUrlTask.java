/*
 * Appends a freshly obtained access token to each stream URL in a Content's items on a background
 * thread, then hands the same Content back through a listener. newInstance keeps one task in a
 * static slot and cancels the task it held before, so only the latest request is expected to
 * report back; onPostExecute empties the slot if it still points at this task. doInBackground
 * builds an AuthClient from AuthInfo, fetches the token, rewrites the URLs in place and sets
 * isSuccess; any exception is stored in the exception field instead. onPostExecute reports
 * isSuccess, that exception and the content on the UI thread.
 */
package com.drarito.api.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.drarito.api.data.ContentItem;
import com.drarito.api.tools.APIClient;

import java.io.IOException;

import krc.itv.auth.AccessToken;
import krc.itv.auth.AuthClient;
import krc.itv.auth.AuthException;

/**
 * 取得content串流位置
 * <p>已處理 access_token和內容串流結合
 */
public class GetContentUrlTask extends AsyncTask<Void, Void, Void> {

    /**
     * Both callbacks run on the UI thread: OnPreExcute before the background work, OnPostExcute
     * after it with the outcome.
     */
    public interface GetContentUrlTask_OnPrePostExcute {
        void OnPreExcute();

        void OnPostExcute(boolean isSuccess, Exception exception, Content content);
    }

    private static final String TAG = "GetContentUrlTask";
    private static GetContentUrlTask task;
    private GetContentUrlTask_OnPrePostExcute listener;
    private boolean isSuccess = false;
    private Content content;
    private Exception exception;
    private Context mContext;
    private AuthInfo authInfo;

    public GetContentUrlTask(Context mContext, AuthInfo authInfo, GetContentUrlTask_OnPrePostExcute listener, Content content) {
        this.listener = listener;
        this.content = content;
        this.mContext = mContext;
        this.authInfo = authInfo;
    }

    public static GetContentUrlTask newInstance(Context mContext, AuthInfo authInfo, GetContentUrlTask_OnPrePostExcute listener, Content content) {
        if (task != null) {
            task.cancel(true);
        }
        task = new GetContentUrlTask(mContext, authInfo, listener, content);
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

            if (authInfo != null && authInfo.getApiRootUrl() != null
                    && authInfo.getClientId() != null && authInfo.getClientSecret() != null && authInfo.getFilePath() != null) {
                AuthClient authClient = new AuthClient(mContext, authInfo.getApiRootUrl(), authInfo.getClientId(), authInfo.getClientSecret(), authInfo.getFilePath());
                AccessToken accessToken = authClient.getAccessToken(); // 取得accessToken
                // An empty item list skips the loop but still counts as success, so the caller
                // gets the Content back unchanged.
                if (content != null && content.getContentItemList().size() > 0) {
                    for (ContentItem item :
                            content.getContentItemList()) {

                        item.setUrl(item.getUrl() + "?access_token=" + accessToken.getToken());
                    }
                }

                isSuccess = true;
            } else { // 必要參數為null
                client.printLog(APIClient.LOGTYPE.ERROR, TAG, "參數不完整");
                // Thrown inside the try so the catch-all below records it as the exception passed
                // to the listener, with isSuccess left false.
                throw new Exception("參數不完整");
            }


        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
        } catch (AuthException e) {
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
            listener.OnPostExcute(isSuccess, exception, content);
        }
        // A finished task needs no cancelling, so the slot lets go of it and of what it holds
        if (task == this) {
            task = null;
        }
    }
}
