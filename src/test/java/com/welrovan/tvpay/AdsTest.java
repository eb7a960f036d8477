package com.welrovan.tvpay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.drarito.api.StandIn;
import com.welrovan.tvpay.dialog.StaticAdvDialog;
import com.welrovan.tvpay.ui.DynamicAdvView;
import com.welrovan.tvpay.util.AppUtils;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ContentService;

/** The dynamic ad overlay and the ad before an app launch, on the home screen as the app runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class AdsTest {
    /**
     * Every data source a MediaPlayer is given, in order; the tests wait on its size as the count
     * of media started.
     */
    private final List<DataSource> played = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity home;
    private ContentService service;

    @Before
    public void setUp() throws Exception {
        service = StandIn.SERVICE;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Reports each medium as 60000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        AppUtils.popupContents = null;
        // The previous test's overlay view stays registered with EventBus through the static
        // field; unregistering it keeps it from handling this test's events.
        if (DynamicAdvView.instance != null) {
            EventBus.getDefault().unregister(DynamicAdvView.instance);
            DynamicAdvView.instance = null;
        }
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five seconds of looper time let the home screen start its loads, then real time is given
        // until the popup contents arrive.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        until(() -> AppUtils.popupContents != null);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 seconds of real time, draining the main looper each
        // round so background results get delivered.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private View overlay() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(home.getSystemService(WindowManager.class))).getViews();
        // The newest window added; it counts as the ad overlay only when it holds the watch
        // button.
        View top = views.get(views.size() - 1);
        return top.findViewById(R.id.btn_watch) != null ? top : null;
    }

    private static void key(View root, int code) {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The overlay of the next ad period, its player given a surface as the device would. */
    private View nextAd() throws Exception {
        // An hour of looper time is enough to reach the next ad period.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(60));
        until(() -> overlay() != null);
        View root = overlay();
        SurfaceView surface = root.findViewById(R.id.sfv_player);
        // The fake surface holder never reports a surface itself, so its callbacks are called here
        // to let the player start.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        return root;
    }

    @Test
    public void dynamicAdPreviewsThenOpensFullOverlayPlayingEachMediaType() throws Exception {
        View root = nextAd();
        // The system runs the tvcar engine's host that the overlay started.
        Robolectric.buildService(BSVODService.class, shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(BSVODService.class.getName())).findFirst().get()).create();
        // The preview's medium is the first one played.
        until(() -> played.size() == 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((TextView) root.findViewById(R.id.tv_sec)).getText().toString().startsWith("廣告剩餘"));
        root.findViewById(R.id.btn_watch).performClick();
        assertTrue(((TextView) root.findViewById(R.id.tv_watch)).getText().toString().startsWith("觀看次數："));
        // MENU shows the full-screen QR code; BACK hides it again without closing the overlay.
        key(root, KeyEvent.KEYCODE_MENU);
        assertTrue(root.findViewById(R.id.view_fullscreen_qrcode).isShown());
        key(root, KeyEvent.KEYCODE_BACK);
        // DPAD_DOWN opens the bar, which lists three ads here.
        key(root, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.rv_dynamic)).getAdapter().getItemCount());
        key(root, KeyEvent.KEYCODE_DPAD_UP);
        // After leaving the bar with DPAD_UP, each DPAD_RIGHT moves to the next ad and opens one
        // more medium.
        key(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        until(() -> played.size() == 2);
        key(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        until(() -> played.size() == 3);
        // Compared as sets, so order does not matter, but exactly these three sources must have
        // been played.
        assertEquals(new HashSet<>(Arrays.asList(DataSource.toDataSource("https://youtube.example/videoplayback?id=sports"),
                DataSource.toDataSource("https://youtube.example/videoplayback?id=clip1"),
                DataSource.toDataSource("http://youtube.example/videoplayback?id=clip1"))), new HashSet<>(played));
        key(root, KeyEvent.KEYCODE_BACK);
        assertNull(overlay());
    }

    @Test
    public void previewLeavesSwipesAndArrowsToTheFullOverlay() throws Exception {
        View root = nextAd();
        until(() -> played.size() == 1);
        View surface = root.findViewById(R.id.sfv_player);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // A swipe from x 900 to x 100, then a DPAD_LEFT, both in preview; neither may change
            // the medium, so played stays at one.
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 900 : 100, 100, 0));
        }
        key(root, KeyEvent.KEYCODE_DPAD_LEFT);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, played.size());
        key(root, KeyEvent.KEYCODE_BACK);
        assertNull(overlay());
    }

    @Test
    public void pagingReachesTheBarAndStartsAfreshAfterStop() throws Exception {
        // Adds 50 ads to pkg-home so the bar needs a second page.
        pageAds("dynamic_adv");
        View root = nextAd();
        root.findViewById(R.id.btn_watch).performClick();
        key(root, KeyEvent.KEYCODE_DPAD_DOWN);
        RecyclerView bar = root.findViewById(R.id.rv_dynamic);
        // The first page is in before the bar scrolls to its end.
        until(() -> bar.getAdapter().getItemCount() == 48);
        boolean[] changed = {false};
        bar.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Scrolling to the last item of the first page triggers loading the next page; the
        // observer marks when it arrives.
        bar.smoothScrollToPosition(47);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> changed[0]);
        // The second page raises the count from 48 to 53.
        assertEquals(53, bar.getAdapter().getItemCount());
        // Two BACK presses close the overlay here, with the bar open.
        key(root, KeyEvent.KEYCODE_BACK);
        key(root, KeyEvent.KEYCODE_BACK);
        assertNull(overlay());
        root = nextAd();
        root.findViewById(R.id.btn_watch).performClick();
        key(root, KeyEvent.KEYCODE_DPAD_DOWN);
        RecyclerView again = root.findViewById(R.id.rv_dynamic);
        // Shown again, the bar starts from the first page only, not from the 53 items before.
        until(() -> again.getAdapter().getItemCount() == 48);
        pageAds("retired");
    }

    /** 50 more ads, enough for a second page; given another style they leave the other tests. */
    private void pageAds(String style) throws Exception {
        // Ids p-adv-10 to p-adv-59; with style retired the same ids are written again so later
        // tests no longer get them as dynamic ads.
        for (int i = 10; i < 60; i++) {
            service.content(new JSONObject().put("id", "p-adv-" + i).put("name", "Ad " + i).put("package", "pkg-home").put("style", style));
        }
    }

    @Test
    public void appLaunchesWhenTheStaticAdCloses() throws Exception {
        // The static ad dialog opens first, and no activity starts while it shows.
        AppUtils.showAdThenLaunch(home, "com.example.tv", "com.example.tv.Main");
        StaticAdvDialog ad = (StaticAdvDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://shop.example/tours", ad.findViewById(R.id.img_goto).getTag());
        assertNull(shadowOf(home).getNextStartedActivity());
        // After ten seconds the ad has closed itself and the app's main activity is started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ad.isShowing());
        assertEquals("com.example.tv.Main", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // With no popup contents the app launches at once, without an ad.
        AppUtils.popupContents.clear();
        AppUtils.showAdThenLaunch(home, "com.example.tv", "com.example.tv.Main");
        assertEquals("com.example.tv.Main", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedAdLoadsRetryWithoutPilingUpRefreshes() throws Exception {
        // The content server cannot be reached: each ad load fails and asks for another in 5 s.
        String port = System.getProperty("https.proxyPort");
        int closed;
        // Binding port 0 gets a free port; closing the socket leaves nothing listening there, so
        // every connection through the proxy is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("https.proxyPort", String.valueOf(closed));
        // The home screen's private handler, reached by reflection so its messages can be sent and
        // counted.
        Handler ui = ReflectionHelpers.getField(home, "uiHandler");
        try {
            for (int i = 0; i < 5; i++) {
                // A failed load's retry comes.
                ui.sendEmptyMessage(1003);
                shadowOf(getMainLooper()).idle();
            }
            // Loads still on their way fail as well before the network comes back, so none of them
            // ends in the next test.
            Thread.sleep(2000);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // One refresh of the next period at most is waiting.
        int waiting = 0;
        // Walks the main looper's private linked list of pending messages and counts the ones for
        // uiHandler with what 1003.
        for (Message m = ReflectionHelpers.getField(getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getTarget() == ui && m.what == 1003) {
                waiting++;
            }
        }
        assertTrue("refreshes waiting: " + waiting, waiting <= 1);
    }

    /** A second of real time for the lists asked for to come. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of 20 ms of real time, draining the main looper each round.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void overlayStoppedWhileANextPageLoadsStartsAfreshWhenShownAgain() throws Exception {
        pageAds("dynamic_adv");
        try {
            View root = nextAd();
            root.findViewById(R.id.btn_watch).performClick();
            key(root, KeyEvent.KEYCODE_DPAD_DOWN);
            RecyclerView bar = root.findViewById(R.id.rv_dynamic);
            until(() -> bar.getAdapter().getItemCount() == 48);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The next page is still on its way when the overlay is stopped; it comes after.
            List<Runnable> waiting = new ArrayList<>();
            // Holds each AsyncTask instead of running it, so the next-page load stays pending
            // while the overlay closes.
            ShadowPausedAsyncTask.overrideExecutor(waiting::add);
            bar.smoothScrollToPosition(47);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            key(root, KeyEvent.KEYCODE_BACK);
            key(root, KeyEvent.KEYCODE_BACK);
            assertNull(overlay());
            // Restored before the held tasks run, so later tasks execute normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
            assertFalse(waiting.isEmpty());
            // The page comes a minute later, on a slow network.
            shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
            // The held loads now run on the real thread pool, after the overlay has stopped.
            waiting.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
            settle();
            root = nextAd();
            root.findViewById(R.id.btn_watch).performClick();
            key(root, KeyEvent.KEYCODE_DPAD_DOWN);
            RecyclerView again = root.findViewById(R.id.rv_dynamic);
            until(() -> again.getAdapter().getItemCount() > 0);
            settle();
            // Exactly 48, the first page: the late page must not be appended to the new bar.
            assertEquals(48, again.getAdapter().getItemCount());
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            // Retires the added ads even when the test fails, so other tests see only their own.
            pageAds("retired");
        }
    }
}
