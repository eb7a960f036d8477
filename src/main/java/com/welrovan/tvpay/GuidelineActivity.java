/*
 * Loads the guideline articles once on a background thread and fills two lists from them.
 * contentLoadCallback fetches the user's content packages, searches them for contents of style
 * guideline, and on the main thread stores the result in contents; entriesOf then splits contents
 * by each one's style extra. Clicking a topic refills the right list through showEntries, clicking
 * an entry opens it in a dialog, and each click or key restarts the idle timer.
 */
package com.welrovan.tvpay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.drarito.api.data.Content;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.ContentAPI;
import com.welrovan.tvpay.adapter.GuidelineMainAdapter;
import com.welrovan.tvpay.adapter.GuidelineSubAdapter;
import com.welrovan.tvpay.adapter.LineItemDecoration;
import com.welrovan.tvpay.dialog.GuidelineDialog;
import com.welrovan.tvpay.task.CallbackTask;
import com.welrovan.tvpay.task.NoOpTaskListener;
import com.welrovan.tvpay.util.AppUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The usage guide: the contents of style "guideline". Those whose style extra is empty are the
 * topics of the left list; a topic's entries (style extra = the topic's id) fill the right list,
 * and an entry opens in GuidelineDialog.
 */
public class GuidelineActivity extends BaseActivity {

    /**
     * Set in onCreate; the listeners below are created before that but read it only when they run,
     * after onCreate.
     */
    private GuidelineActivity activity;
    private RecyclerView mainRecyclerView;
    private RecyclerView subRecyclerView;
    private List<Content> contents;
    private CallbackTask contentTask;

    private NoOpTaskListener contentLoadCallback = new NoOpTaskListener() {
        @Override
        public Object doInBackground(Object... objs) {
            ContentAPI contentAPI = new ContentAPI(activity, AppUtils.buildAuthInfo());
            Map<String, String> packageContentMap = new APIClient(activity).getUserContentPackageMap();
            // Without a package there is nothing to search.
            if (packageContentMap == null || packageContentMap.isEmpty()) {
                return null;
            }
            String owner = null;
            List<String> packageIds = new ArrayList<String>();
            // owner ends as the value of the last entry the map yields, while every key is
            // searched.
            for (Map.Entry<String, String> entry : packageContentMap.entrySet()) {
                owner = entry.getValue();
                packageIds.add(entry.getKey());
            }
            IdentityHashMap<String, String> propertyMap = new IdentityHashMap<String, String>();
            // The property map limits the search to contents whose style is guideline.
            propertyMap.put(new String("style"), "guideline");
            return contentAPI.searchContent(owner, null, "article", packageIds, 0, 50, propertyMap);
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // A null or failed result leaves the lists as they are.
            if (o != null && ((ContentAPI.APIContentResult) o).isSuccess()) {
                contents = (List<Content>) ((ContentAPI.APIContentResult) o).getResult();
                // Topics are the contents with an empty style extra; the first topic's entries are
                // shown at once so the right list is filled from the start.
                List<Content> topics = entriesOf("");
                mainRecyclerView.setAdapter(new GuidelineMainAdapter(activity, topics, mainClickListener));
                if (topics.size() > 0) {
                    showEntries(topics.get(0));
                }
            }
        }
    };

    private View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetIdleTimer();
            showEntries((Content) v.getTag());
        }
    };

    private View.OnClickListener subClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetIdleTimer();
            new GuidelineDialog(activity, (Content) v.getTag()).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.activity_guideline, rootLayout));
        activity = this;

        mainRecyclerView = (RecyclerView) findViewById(R.id.rv_main_list);
        subRecyclerView = (RecyclerView) findViewById(R.id.rv_sub_list);
        mainRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        subRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        subRecyclerView.addItemDecoration(new LineItemDecoration(activity));
        mainRecyclerView.setFocusable(false);
        subRecyclerView.setFocusable(false);

        // Sizes are in the 1920x1080 design space: on a 1280x720 screen the left list becomes
        // 216x586 pixels.
        AppUtils.setViewSize(mainRecyclerView, 325, 880);
        AppUtils.setViewSize(subRecyclerView, 1495, 880);
        AppUtils.setViewMargin(mainRecyclerView, 40, 20, 0, 0);
        AppUtils.setViewMargin(subRecyclerView, 40, 20, 0, 0);

        showMarquee();
        loadLogo();

        contentTask = new CallbackTask(contentLoadCallback);
        // The thread pool executor lets this run beside other tasks instead of waiting behind them
        // on the serial default.
        contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The guideline contents whose style extra is the given text (a topic's id, or "" for topics). */
    private List<Content> entriesOf(String parent) {
        List<Content> list = new ArrayList<Content>();
        for (Content c : contents) {
            try {
                // A content without a style property or item throws here and is skipped after its
                // stack trace is printed.
                String extra = c.getPropertyMap().get("style").getPropertyItemList().get(0).getExtra();
                // A null extra counts as empty, so that content becomes a topic; a content with
                // extra "a1" shows under the topic whose guid is "a1".
                if (parent.equals(extra == null ? "" : extra)) {
                    list.add(c);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    private void showEntries(Content topic) {
        // The topic's guid is the key its entries carry as style extra.
        subRecyclerView.setAdapter(new GuidelineSubAdapter(activity, entriesOf(topic.getGuid()), subClickListener));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the background thread if the load is still running.
        contentTask.cancel(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each key press restarts the idle countdown before normal handling.
        resetIdleTimer();
        return super.onKeyDown(keyCode, event);
    }
}
