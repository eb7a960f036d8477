/*
 * Loads home-screen data in the background: it initialises the user through the content API, saves
 * the resulting session, collects the channel map, and runs two style-filtered content searches
 * whose results are sorted into static lists and fields on AppUtils. Progress is published at 0,
 * 30, 70 and 100 and shown on an optional bar and label. The listener hears onPrepare before the
 * work and onFinished with the success flag after it. startLoad keeps one live instance by
 * cancelling the previous one, and callers must execute the returned task themselves.
 */
package com.welrovan.tvpay.io;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.ContentAPI;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.UserSession;
import com.welrovan.tvpay.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import krc.itv.auth.AuthClient;

/**
 * 內容讀取任務
 *
 */
public class ContentLoadTask extends AsyncTask<Void, Integer, Void> {
    private Context context;
    private ProgressBar progressBar;
    private TextView progressText;
    private ContentLoadListener listener;
    /**
     * Most recent task created by startLoad; it is replaced, never cleared, when a new load
     * begins.
     */
    private static ContentLoadTask instance;
    /**
     * Set only after both searches succeed; it stays false when user init fails, the channel map
     * is empty or either search fails, and it is what onFinished receives.
     */
    private boolean success;

    public ContentLoadTask(Context context, ProgressBar progressBar, TextView progressText, ContentLoadListener listener) {
        this.context = context;
        this.listener = listener;
        this.progressBar = progressBar;
        this.progressText = progressText;
    }

    /**
     * Cancels any prior task with interruption before replacing it, but does not start the new
     * one.
     */
    public static ContentLoadTask startLoad(Context context, ProgressBar progressBar, TextView progressText, ContentLoadListener listener) {
        if(instance != null) instance.cancel(true);
        instance = new ContentLoadTask(context, progressBar, progressText, listener);
        return instance;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onPrepare();
    }

    @Override
    protected Void doInBackground(Void... params) {
        loadInBackground(params);
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected Void loadInBackground(Void... params) {
        // updateProgress ignores values not above the bar's current progress, so this 0 never
        // lowers a bar left higher by an earlier run.
        publishProgress(0);

        ContentAPI api = new ContentAPI(context, AppUtils.buildAuthInfo());

        // Every later step depends on this call succeeding; on failure the method returns with
        // success still false.
        ContentAPI.APIContentResult result = api.initUserInfo(null, false);
        if(result.isSuccess()) {
            try{
                // A second AuthInfo feeds an AuthClient whose stored name and token, when both
                // exist, are saved to UserSession; any failure here is only logged and loading
                // continues.
                AuthInfo authInfo = AppUtils.buildAuthInfo();
                AuthClient client = new AuthClient(context, authInfo.getApiRootUrl(), authInfo.getClientId(), authInfo.getClientSecret(), authInfo.getFilePath());
                if(client.getUsername() != null && client.getAccessToken() != null) {
                    UserSession.save(client.getUsername(), client.getAccessToken().getToken());
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            publishProgress(30);
            // The result is used as a map from channel ID to access URL; a result of another type
            // would throw ClassCastException out of the task.
            HashMap<String, String> channels = (HashMap<String, String>)result.getResult();
            List<String> channelIds = new ArrayList<>();
            // Reset before the scan: ready with no URL unless a priced package is found.
            AppUtils.isReady = true;
            AppUtils.lastUrl = null;
            if(channels != null && channels.size() > 0) {
                String accessUrl = null;
                APIClient client = new APIClient(context);
                // accessUrl ends as the value of the last entry iterated, and HashMap order
                // decides which one that is. Each channel whose plan price is above 0 clears
                // isReady and sets lastUrl to its plan status, with the last such channel winning.
                for(Map.Entry<String, String> entry: channels.entrySet()) {
                    accessUrl = entry.getValue();
                    channelIds.add(entry.getKey());

                    if (client.getPlanPriceByPackageId(entry.getKey()) > 0) {
                        AppUtils.isReady = false;
                        AppUtils.lastUrl = client.getPlanStatusByPackageId(entry.getKey());
                    }
                }

                // IdentityHashMap allows several "style" keys, one per requested value
                IdentityHashMap<String, String> properties = new IdentityHashMap<>();
                // new String gives each key its own identity; the literal "style" is interned, so
                // reusing it would leave one entry holding only the last value.
                properties.put(new String("style"), "logo");
                properties.put(new String("style"), "dynamic_min");
                properties.put(new String("style"), "app");
                properties.put(new String("style"), "bonus");
                properties.put(new String("style"), "dealer");
                properties.put(new String("style"), "marquee");
                properties.put(new String("style"), "streaming");
                properties.put(new String("style"), "tvpay");
                properties.put(new String("style"), "teamviewer");
                properties.put(new String("style"), "renew");

                result = api.searchContent(accessUrl, null, "article", channelIds, 0, 50, properties);
                if(result.isSuccess()) {
                    List<Content> contentList = (List)result.getResult();
                    if(contentList != null && contentList.size() > 0) {
                        List<Content> bannerList = new ArrayList<>();
                        List<Content> recommendList = new ArrayList<>();
                        List<Content> categoryList = new ArrayList<>();
                        List<Content> historyList = new ArrayList<>();
                        List<Content> favoriteList = new ArrayList<>();
                        List<Content> searchList = new ArrayList<>();
                        for(Content content : contentList) {
                            try {
                                // A content's style is the value of the first item under its
                                // "style" property; a missing property or empty list throws and is
                                // caught below, skipping only that item.
                                String style = content.getPropertyMap().get("style")
                                        .getPropertyItemList().get(0).getValue();
                                // List styles collect into new lists, single styles overwrite an
                                // AppUtils field so the last matching item wins, and styles with
                                // no case are ignored.
                                switch (style) {
                                    case "marquee":
                                        bannerList.add(content);
                                        break;
                                    case "app":
                                        recommendList.add(content);
                                        break;
                                    case "streaming":
                                        categoryList.add(content);
                                        break;
                                    case "adv_block1":
                                        historyList.add(content);
                                        break;
                                    case "adv_block2":
                                        favoriteList.add(content);
                                        break;
                                    case "adv_block3":
                                        searchList.add(content);
                                        break;
                                    case "dynamic_min":
                                        // The item's extra string must be an integer such as
                                        // "120"; otherwise NumberFormatException is caught below
                                        // and defaultHeight keeps its old value.
                                        AppUtils.defaultHeight = Integer.parseInt(content.getPropertyMap().get("style")
                                                .getPropertyItemList().get(0).getExtra());
                                        break;
                                    case "logo":
                                        AppUtils.logoContent = content;
                                        break;
                                    case "dealer":
                                        AppUtils.recommendContent = content;
                                        break;
                                    case "tvpay":
                                        AppUtils.favoriteContent = content;
                                        break;
                                    case "teamviewer":
                                        AppUtils.historyContent = content;
                                        break;
                                    case "bonus":
                                        AppUtils.bannerContent = content;
                                        break;
                                    case "guideline":
                                        AppUtils.categoryContent = content;
                                        break;
                                    case "PSAs":
                                        AppUtils.topContent = content;
                                        break;
                                    case "renew":
                                        AppUtils.selectedContent = content;
                                        break;

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Lists are replaced only when the search returned items; an empty or null
                        // result leaves the earlier AppUtils lists in place.
                        AppUtils.marqueeContents = bannerList;
                        AppUtils.recommendContents = recommendList;
                        AppUtils.categoryContents = categoryList;
                        AppUtils.historyContents = historyList;
                        AppUtils.favoriteContents = favoriteList;
                        AppUtils.searchContents = searchList;
                    }

                    publishProgress(70);
                    // The same identity map is cleared and reused for the second query with its
                    // two style values.
                    properties.clear();
                    properties.put(new String("style"), "static_adv");
                    properties.put(new String("style"), "static_marquee");
                    result = api.searchContent(accessUrl, null, "article", channelIds, 0, 50, properties);
                    if(result.isSuccess()) {
                        contentList = (List)result.getResult();
                        if(contentList != null && contentList.size() > 0) {
                            List<Content> topList = new ArrayList<>();
                            List<Content> popupList = new ArrayList<>();
                            for(Content content : contentList) {
                                try {
                                    String style = content.getPropertyMap().get("style")
                                            .getPropertyItemList().get(0).getValue();
                                    switch(style) {
                                        case "static_adv":
                                            popupList.add(content);
                                            break;
                                        case "static_marquee":
                                            topList.add(content);
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            AppUtils.popupContents = popupList;
                            AppUtils.topContents = topList;
                        }
                        // Reached only when both searches succeeded, whether or not the second one
                        // returned any items.
                        success = true;
                    }
                    // Published even when the second search failed; the one-second sleep keeps the
                    // full bar on screen before onPostExecute calls the listener.
                    publishProgress(100);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        return null;
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        // Either view may be null, in which case progress is simply not displayed.
        if(progressBar == null || progressText == null) return;
        // Progress only moves forward: with the bar at 30, a value of 30 or lower is dropped. The
        // text is the number followed by the percent string resource.
        if(values[0] <= progressBar.getProgress()) return;
        progressBar.setProgress(values[0]);
        progressText.setText(values[0] + context.getString(R.string.percent));
    }

    protected void deliverResult(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread after loadInBackground returns; a cancelled task goes to
        // onCancelled instead, so no onFinished is delivered then.
        listener.onFinished(success);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * 內容讀取 Listener
     *
     */
    public interface ContentLoadListener {
        /**
         * Called on the UI thread from onPreExecute, before any progress is published.
         */
        void onPrepare();

        /**
         * Receives the success field; false covers every failure path, including a failed user
         * init.
         */
        void onFinished(boolean success);
    }
}
