/*
 * Fills a TV screen with two lists of content items fetched from a remote search. onCreate sets up
 * a horizontal list and a four-column grid, then starts a background task that collects the
 * launcher activities of other installed packages, and that task's completion starts the content
 * task. The content task requests one page per run, appends it to contents and runs again with a
 * larger offset until the collected count reaches the reported total. bindRecommendLists then
 * splits the items by their "style" property into the two adapters. offset, contents and the task
 * fields are shared across these runs, so the steps only work in this order.
 */
package com.welrovan.tvpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.drarito.api.data.Content;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.ContentAPI;
import com.welrovan.tvpay.adapter.RecommendAppAdapter;
import com.welrovan.tvpay.adapter.RecommendTopAdapter;
import com.welrovan.tvpay.task.CallbackTask;
import com.welrovan.tvpay.task.NoOpTaskListener;
import com.welrovan.tvpay.util.AppUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class RecommendActivity extends BaseActivity {

    /**
     * Set to this in onCreate, and the background callbacks read it, so both tasks must start
     * after that assignment.
     */
    private RecommendActivity activity;
    private RecyclerView topRecyclerView;
    private RecyclerView recommendRecyclerView;
    private List<ResolveInfo> resolveInfos;

    private CallbackTask appTask;
    private CallbackTask contentTask;


    private List<Content> topContents;
    private List<Content> contents;
    private RecommendTopAdapter topAdapter;
    private RecommendAppAdapter appAdapter;

    /**
     * Start index of the next page. It grows by pageSize after each page that leaves the collected
     * count below the total, and nothing here resets it.
     */
    private int offset = 0;
    private int pageSize = 50;

    private NoOpTaskListener appLoadCallback = new NoOpTaskListener() {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... objs) {
            // The argument order matches the executeOnExecutor call in loadRecommendApps: context
            // first, package manager second.
            Context context = (Context) objs[0];
            PackageManager packageManager = (PackageManager) objs[1];
            List<ResolveInfo> installedList = new ArrayList<>();
            // Querying ACTION_MAIN with CATEGORY_LAUNCHER lists every activity that has a launcher
            // entry. The loop then drops those of this app's own package, compared
            // case-insensitively.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);
            for (int i = 0; i < infoList.size(); i++) {
                ResolveInfo info = infoList.get(i);
                if (!info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                    installedList.add(info);
                }
            }
            return installedList;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The launcher query result is stored before content loading starts, so on this path
            // the two tasks never run at the same time.
            resolveInfos = (List<ResolveInfo>) o;

            loadRecommendContents();
        }
    };

    private NoOpTaskListener contentLoadCallback = new NoOpTaskListener() {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... objs) {
            // Runs on a worker thread and reads offset and pageSize at that moment, so they must
            // not change while a page request is in flight.
            ContentAPI contentAPI = new ContentAPI(activity, AppUtils.buildAuthInfo());
            APIClient apiClient = new APIClient(activity);
            Map<String, String> packageContentMap = apiClient.getUserContentPackageMap();
            String companyId = null;
            List<String> packageNameList = new ArrayList<String>();
            Object result = null;
            if (packageContentMap != null && packageContentMap.size() > 0) {
                // Every key goes into packageNameList, but companyId ends as the value of
                // whichever entry iterates last. With a null or empty map the task returns null
                // and nothing is bound.
                for (Map.Entry<String, String> packageContentItem : packageContentMap.entrySet()) {
                    companyId = packageContentItem.getValue();
                    packageNameList.add(packageContentItem.getKey());
                    result = companyId;
                }
                // Identity map so that both "style" filters are kept
                IdentityHashMap<String, String> propertyMap = new IdentityHashMap<String, String>();
                propertyMap.put(new String("style"), "recommend_top");
                propertyMap.put(new String("style"), "recommend_content");
                result = contentAPI.searchContent(companyId, null, "article", packageNameList,
                        offset, pageSize, propertyMap);
            }
            return result;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (o != null) {
                // A failed result is dropped with no retry, which leaves offset and contents as
                // they were and binds nothing.
                ContentAPI.APIContentResult apiContentResult = (ContentAPI.APIContentResult) o;
                if (apiContentResult.isSuccess()) {
                    List<Content> tempContents = (List<Content>) apiContentResult.getResult();
                    if (contents != null) {
                        contents.addAll(tempContents);
                    } else {
                        // The first page's list becomes contents itself, so later pages are
                        // appended into that same list object.
                        contents = tempContents;
                    }
                    int totalCount = apiContentResult.getTotalCount();
                    // All pages so far are compared with the total. Otherwise offset steps by
                    // pageSize (0, 50, 100, ...) and the next page is requested.
                    if (contents.size() >= totalCount) {
                        bindRecommendLists();
                    } else {
                        offset += pageSize;
                        loadRecommendContents();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getLayoutInflater().inflate(R.layout.activity_recommend_app, rootLayout);
        setContentView(rootView);

        activity = this;

        topRecyclerView = (RecyclerView) findViewById(R.id.rv_recommend_top);
        recommendRecyclerView = (RecyclerView) findViewById(R.id.rv_recommend);
        // The top row scrolls horizontally, and the lower list is a grid of four columns per row.
        topRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recommendRecyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
        topRecyclerView.setFocusable(false);
        recommendRecyclerView.setFocusable(false);

        AppUtils.setViewMargin(topRecyclerView, 44, 136, 44, 0);
        AppUtils.setViewMargin(recommendRecyclerView, 44, 9, 44, 0);

        AppUtils.setViewSize(topRecyclerView, 1832, 207);
        AppUtils.setViewSize(recommendRecyclerView, 1832, 645);

        showMarquee();
        loadLogo();

        // Starting the app task is the only entry point. Content loading and binding follow from
        // its callbacks.
        loadRecommendApps();
    }

    private void loadRecommendApps() {
        // Cancelling the previous task first keeps at most one app task referenced.
        // THREAD_POOL_EXECUTOR runs it in parallel instead of on AsyncTask's default serial
        // executor.
        if (appTask != null) {
            appTask.cancel(true);
        }
        appTask = new CallbackTask(appLoadCallback);
        appTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity, getPackageManager());
    }

    private void loadRecommendContents() {
        // Called again from the content callback for every further page. At that point the field
        // still refers to the task whose onPostExecute is running, and that task is cancelled
        // before the new one replaces it.
        if (contentTask != null) {
            contentTask.cancel(true);
        }
        contentTask = new CallbackTask(contentLoadCallback);
        contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void bindRecommendLists() {
        if (contents != null && contents.size() > 0) {
            List<Content> tempTopList = null;
            List<Content> tempRecommendList = null;
            // Example: three items with styles recommend_top, recommend_content and any other
            // value end up as one top item, one grid item and one dropped item.
            for (Content content : contents) {
                try {
                    // A missing "style" property or an empty item list throws here. The catch logs
                    // it and skips only that item.
                    Map<String, Content.Property> propertyMap = content.getPropertyMap();
                    Content.Property property = propertyMap.get("style");
                    List<Content.Property.PropertyItem> propertyItems = property.getPropertyItemList();
                    String propertyValue = propertyItems.get(0).getValue();
                    // Only the first item of the style property decides which list the content
                    // joins.
                    switch (propertyValue) {
                        case "recommend_top":
                            if (tempTopList == null) {
                                tempTopList = new ArrayList<Content>();
                            }
                            tempTopList.add(content);
                            break;
                        case "recommend_content":
                            if (tempRecommendList == null) {
                                tempRecommendList = new ArrayList<Content>();
                            }
                            tempRecommendList.add(content);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // A list with no matching items stays null and is still handed to its adapter.
            // contents is replaced by the grid subset, so the full paged list is gone after
            // binding.
            topContents = tempTopList;
            contents = tempRecommendList;

            topAdapter = new RecommendTopAdapter(activity, topContents, itemClickListener);
            topRecyclerView.setAdapter(topAdapter);

            appAdapter = new RecommendAppAdapter(activity, contents, itemClickListener);
            recommendRecyclerView.setAdapter(appAdapter);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            resetIdleTimer();
            // The clicked view's tag is cast to Content, so every view using this listener must
            // carry a Content tag.
            Content content = (Content) v.getTag();
            startDownload(content);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both tasks are cancelled with interruption allowed, so neither keeps running after the
        // screen is gone.
        if (appTask != null) {
            appTask.cancel(true);
        }
        if (contentTask != null) {
            contentTask.cancel(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press calls resetIdleTimer before the default key handling runs.
        resetIdleTimer();
        return super.onKeyDown(keyCode, event);
    }
}
