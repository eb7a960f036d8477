/*
 * Drives the launcher's home screen, MainActivity, end to end under Robolectric on a
 * television-sized landscape configuration, with the Decoder shadow installed for video playback.
 * Before each test, setUp points external storage at one fixed folder and runs InitActivity to
 * capture the Intent it starts. It then clears stored shortcuts and builds MainActivity from that
 * Intent; tearDown destroys it. Asynchronous work is awaited with until, which advances the main
 * looper's clock in 100 ms steps. The helpers playing, started, pick and tile wrap the repeated
 * waits on the video URI, on started activities, on the app picker and on the app list. Started
 * activities are read off the application's queue, so each started or pick call consumes one
 * entry, in start order.
 */
package com.welrovan.tvpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarito.api.StandIn;
import com.drarito.api.data.Content;
import com.welrovan.tvpay.adapter.AppAdapter;
import com.welrovan.tvpay.dialog.InputCardNumberDialog;
import com.welrovan.tvpay.dialog.OrderListDialog;
import com.welrovan.tvpay.dialog.SpeedTestDialog;
import com.welrovan.tvpay.model.EmptyStringValue;
import com.welrovan.tvpay.model.FooterValue;
import com.welrovan.tvpay.store.AppShortcutDatabase;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Decoder;
import stubs.server.UpdateService;

/** A3-A6, A8, A11, A21-A24: the home screen's jobs, on the box's decoder, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi", shadows = Decoder.class)
public class HomeTest {
    /**
     * Static, so it survives between tests of this class in one run; that is what limits the
     * deletion below to the first setUp.
     */
    private static boolean signedIn;
    /**
     * The Intent InitActivity starts after sign-in, kept so a test can rebuild MainActivity
     * exactly as setUp did.
     */
    private Intent home;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the current MainActivity; a test that restarts the screen replaces it, so
     * tearDown destroys the newest one.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIn.authInfo();
        Decoder.install();
        // Choreographer frames are paused, so layout and animation callbacks run only as the
        // looper clock is advanced, which until does.
        ShadowChoreographer.setPaused(true);
        // Downloads such as a recommended app's APK are written to external storage, so the
        // permission is granted on the shadow application.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // One storage root, as on a device (FileProvider keeps its roots): one sign-in serves every test.
        Path sdcard = Paths.get("target/sdcard").toAbsolutePath();
        // Private and public external directories resolve to the same folder, so the Downloads
        // file checked in the recommended-tile test lies under it too.
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        if (!signedIn) {
            // Removing this file makes the first InitActivity run start with no stored sign-in.
            new File(sdcard.toFile(), "tvpay/.tvpay-launcher").delete();
            signedIn = true;
        }
        // InitActivity finishes start-up and starts the home Intent; started() waits for it and
        // takes it off the queue, so no test later mistakes it for one it expects.
        Robolectric.buildActivity(InitActivity.class).setup();
        home = started();
        // Shortcuts persist in the store between tests, so they are cleared before MainActivity is
        // built; each app list then starts with no shortcut tiles, which the tile-count checks
        // rely on.
        AppShortcutDatabase.init(app);
        AppShortcutDatabase.getInstance().clearShortcuts();
        ctl = Robolectric.buildActivity(MainActivity.class, home).setup();
        main = ctl.get();
    }

    /** Its clock task ends with it: left running, such tasks fill the JVM's AsyncTask pool. */
    @After
    public void tearDown() {
        ctl.pause().stop().destroy();
    }

    /** Runs the device clock and the main looper until the condition holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Each pass moves the looper clock 100 ms and sleeps 10 ms of real time for background
        // threads; the assertion fails the test after 6000 passes, 600 s of looper time and at
        // least 60 s of real time.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 6000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private void playing(String url) throws InterruptedException {
        VideoView v = main.findViewById(R.id.vv_video);
        // mUri is the VideoView's private field holding the last URI it was given; the cast to
        // Object selects String.valueOf(Object), so an unset URI reads as "null" and never
        // matches. Both the URL and isPlaying must hold, so a URI that was set but never started
        // does not count.
        until(() -> String.valueOf((Object) ReflectionHelpers.getField(v, "mUri")).equals(url) && v.isPlaying());
    }

    private void key(int code) {
        // A full press, down then up, sent through the activity so its key handling sees both
        // halves as from a remote.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private Intent started() throws InterruptedException {
        // A one-slot array lets the lambda keep the Intent it polled; getNextStartedActivity
        // removes what it returns, so successive calls see activities in start order.
        Intent[] i = {null};
        until(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Picks the app at that place in the picker that the request opens; the result goes back to the home screen. */
    private String pick(Intent request, int place) throws InterruptedException {
        // The picker is built from the very request MainActivity sent for a result, so it gets the
        // same extras, such as the list type or the tile's ActivityInfo.
        ActivityController<AllAppActivity> picker = Robolectric.buildActivity(AllAppActivity.class, request).setup();
        RecyclerView grid = picker.get().findViewById(R.id.rv_app);
        // Waits for exactly two laid-out tiles, so callers must have installed two launchable
        // apps, as the tests do with Game and Radio, and place must be 0 or 1.
        until(() -> grid.getChildCount() == 2);
        View app = grid.getChildAt(place).findViewById(R.id.rl_focus);
        app.performClick();
        // The picker's result code and Intent are handed to MainActivity as onActivityResult would
        // receive them; Robolectric does not pass results between activities built apart.
        shadowOf(main).receiveResult(request, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        // The clicked tile's tag is the ResolveInfo of its app, so this is the package just
        // picked.
        return ((ResolveInfo) app.getTag()).activityInfo.packageName;
    }

    /** The app list's first tile whose item is of that class (and has that name), scrolled into view. */
    private View tile(Class<?> type, String name) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.rv_app);
        View[] t = {null};
        until(() -> {
            // Items are checked in adapter order and the lambda returns at the first match, so
            // until keeps retrying that same item until its view is laid out.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                Object o = ((AppAdapter) list.getAdapter()).getItem(i);
                // The name is compared only when given, and then the item is cast to Content, so
                // pass a name only with Content or a subclass of it.
                if (type.isInstance(o) && (name == null || name.equals(((Content) o).getName()))) {
                    list.scrollToPosition(i);
                    t[0] = list.getLayoutManager().findViewByPosition(i);
                    // The view must be bound to this very item, by tag identity, not a recycled
                    // view still showing another.
                    return t[0] != null && t[0].getTag() == o;
                }
            }
            // No matching item yet, for example before the list has loaded; until tries again
            // after the next step.
            return false;
        });
        return t[0];
    }

    private int tiles() {
        // Counts every adapter item, not only app tiles, so tests compare it with a count taken
        // earlier rather than with a fixed number.
        return ((RecyclerView) main.findViewById(R.id.rv_app)).getAdapter().getItemCount();
    }

    @Test
    public void playerPlaysTheChannelsInTurnPassingOverStreamsThatFail() throws Exception {
        // The first channel plays at the start of each test; its ad links are read from the tags
        // of the goto and contact images.
        playing("https://youtube.example/videoplayback?id=news");
        assertFalse(main.findViewById(R.id.img_player_mask).isShown());
        assertEquals("https://shop.example/news", main.findViewById(R.id.img_goto).getTag());
        assertEquals("https://shop.example/contact", main.findViewById(R.id.img_contact).getTag());
        assertTrue(main.findViewById(R.id.img_video_tag).isShown());
        assertEquals("觀看次數：1200", text(main.findViewById(R.id.tv_watch)));
        // The prefix matches any remaining time from 00:10 to 00:19, so the wait ends while the
        // countdown is still running.
        until(() -> text(main.findViewById(R.id.tv_sec)).startsWith("廣告剩餘 00:1"));
        // At its end the next: through the video site, a channel without adv_goto.
        playing("https://youtube.example/videoplayback?id=clip1");
        assertNull(main.findViewById(R.id.img_goto).getTag());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_goto).getVisibility());
        assertEquals("觀看次數：88", text(main.findViewById(R.id.tv_watch)));
        // Each entry is awaited in turn: the same clip id next over http, then the sports channel.
        playing("http://youtube.example/videoplayback?id=clip1");
        playing("https://youtube.example/videoplayback?id=sports");
        // A stream the decoder cannot open, then a clip the video site lacks: the rotation goes on.
        VideoView v = main.findViewById(R.id.vv_video);
        // Only the URI is awaited, since isPlaying never becomes true for this stream, and playing
        // would need it.
        until(() -> String.valueOf((Object) ReflectionHelpers.getField(v, "mUri")).endsWith("id=gone"));
        // After the missing clip is passed over, the list starts again at the first channel.
        playing("https://youtube.example/videoplayback?id=news");
    }

    @Test
    public void fullScreenChannelListArrowsMenuBackFlingAndTap() throws Exception {
        playing("https://youtube.example/videoplayback?id=news");
        // Clicking the video's focus frame turns on full screen, which hides the bottom bar.
        main.findViewById(R.id.img_video_focus).performClick();
        assertFalse(main.findViewById(R.id.rl_bottom).isShown());
        // In full screen MENU shows the QR overlay, and BACK closes only that overlay, leaving
        // full screen on.
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(main.findViewById(R.id.view_fullscreen_qrcode).isShown());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(main.findViewById(R.id.view_fullscreen_qrcode).isShown());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        RecyclerView list = main.findViewById(R.id.rv_dynamic);
        // DOWN opened the channel list; the wait needs all six items and more than three laid-out
        // rows, so getChildAt(3) exists.
        until(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 3);
        // The fourth row is the sports channel; choosing it also closes the list, as the assertion
        // after playback checks.
        list.getChildAt(3).findViewById(R.id.img_focus).performClick();
        playing("https://youtube.example/videoplayback?id=sports");
        assertFalse(main.findViewById(R.id.rl_dynamic_more).isShown());
        // With the list closed, LEFT changes the channel; the expected one is the clip over http.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        playing("http://youtube.example/videoplayback?id=clip1");
        // A swipe from x=900 to x=100 within 40 ms, 800 px right to left, changes the channel like
        // a key.
        main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900, 500, 0));
        main.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 500, 500, 0));
        main.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 100, 500, 0));
        playing("https://youtube.example/videoplayback?id=clip1");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        playing("http://youtube.example/videoplayback?id=clip1");
        // At its end the channel after it plays.
        VideoView v = main.findViewById(R.id.vv_video);
        // Read until the URI stops ending in id=clip1, which covers both the http and https forms
        // of that clip.
        until(() -> !String.valueOf((Object) ReflectionHelpers.getField(v, "mUri")).endsWith("id=clip1"));
        assertEquals("https://youtube.example/videoplayback?id=sports", String.valueOf((Object) ReflectionHelpers.getField(v, "mUri")));
        // DOWN and UP at the same point 50 ms apart is a tap without movement; it shows
        // rl_dynamic_more instead of changing the channel.
        main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        main.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 500, 500, 0));
        until(() -> main.findViewById(R.id.rl_dynamic_more).isShown());
        key(KeyEvent.KEYCODE_DPAD_UP);
        // After UP, BACK leaves full screen, so the bottom bar shows again.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(main.findViewById(R.id.rl_bottom).isShown());
    }

    @Test
    public void appListTilesNumberKeysAndShortcutOptions() throws Exception {
        ScreensTest.install(app, "com.example.game", "Game");
        ScreensTest.install(app, "com.example.radio", "Radio");
        // Counted after the installs but before any shortcut, so deleting the one shortcut added
        // below must bring the list back to this size.
        int n = tiles();
        // Number keys open screens: 1 starts the all-apps picker with the ALL list type.
        key(KeyEvent.KEYCODE_1);
        assertEquals(AllAppActivity.ListType.ALL, started().getSerializableExtra("mType"));
        // 2 first shows a notice dialog; confirming it with tv_know then starts RecommendActivity.
        key(KeyEvent.KEYCODE_2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_know).performClick();
        assertEquals(RecommendActivity.class.getName(), started().getComponent().getClassName());
        // The footer tile opens the web screen.
        tile(FooterValue.class, null).performClick();
        assertEquals(WebViewActivity.class.getName(), started().getComponent().getClassName());
        // "+" opens the app picker for a result; its pick becomes a tile.
        tile(EmptyStringValue.class, null).performClick();
        // The "+" tile uses startActivityForResult, so its request comes from the for-result queue
        // and goes to pick.
        String picked = pick(shadowOf(main).getNextStartedActivityForResult().intent, 0);
        // With no shortcut before, the first ActivityInfo tile is the one just added.
        View game = tile(ActivityInfo.class, null);
        assertEquals(picked, ((ActivityInfo) game.getTag()).packageName);
        // A long press offers replace (the picker again, for this tile) and delete.
        game.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_replace).performClick();
        Intent replace = shadowOf(main).getNextStartedActivityForResult().intent;
        // The replace request carries the tile's current ActivityInfo under mActivityInfo; the
        // next pick then takes place 1, the other installed app, so the tile ends up with a
        // different package.
        assertEquals(picked, ((ActivityInfo) replace.getParcelableExtra("mActivityInfo")).packageName);
        // The other app picked takes the tile's place.
        assertEquals(pick(replace, 1), ((ActivityInfo) tile(ActivityInfo.class, null).getTag()).packageName);
        tile(ActivityInfo.class, null).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        // Deletion is done once the count is back to n, the size before any shortcut.
        until(() -> tiles() == n);
    }

    @Test
    public void recommendedTileDownloadsTheAppToInstallOrLaunchesIt() throws Exception {
        // Karaoke is not installed yet, so a click downloads its APK into the public Downloads
        // folder and starts the installer with the package-archive type.
        tile(Content.class, "Karaoke").performClick();
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The whole file, 300000 bytes, must be there when the installer starts.
        assertEquals(300000, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Karaoke.apk").length());
        // Once the package is installed, the same tile launches the app instead of downloading it.
        ScreensTest.install(app, "com.example.karaoke", "Karaoke");
        tile(Content.class, "Karaoke").performClick();
        assertEquals("com.example.karaoke", started().getComponent().getPackageName());
    }

    @Test
    public void bottomBarOpensLinksAppsAndPlansAndRenewsWithACard() throws Exception {
        main.findViewById(R.id.tv_bonus).performClick();
        // The bonus button starts a view of its link's URI.
        assertEquals(Uri.parse("https://shop.example/bonus"), started().getData());
        // Pay has no link: its app is downloaded for the installer.
        main.findViewById(R.id.tv_pay).performClick();
        assertEquals("application/vnd.android.package-archive", started().getType());
        // Once this package is installed, the external-device button starts its launcher activity.
        ScreensTest.install(app, "com.himedia.mediacenterentrance", "Media center");
        main.findViewById(R.id.tv_external).performClick();
        assertEquals("com.himedia.mediacenterentrance", started().getComponent().getPackageName());
        ScreensTest.install(app, "com.android.hisiliconsetting", "Settings");
        main.findViewById(R.id.tv_setting).performClick();
        assertEquals("com.android.hisiliconsetting", started().getComponent().getPackageName());
        // The IP area opens the system information screen.
        main.findViewById(R.id.ll_ip).performClick();
        assertEquals(SystemInfoActivity.class.getName(), started().getComponent().getClassName());
        main.findViewById(R.id.tv_remaining_day).performClick();
        OrderListDialog plans = (OrderListDialog) ShadowDialog.getLatestDialog();
        // The plan list fills after loading, so the row view is awaited before its text is read.
        until(() -> plans.findViewById(R.id.tv_name) != null);
        assertEquals("001 Home-剩餘29天", text(plans.findViewById(R.id.tv_name)));
        plans.dismiss();
        // Renew: an empty number and an unknown card are refused; a card the server knows renews.
        main.findViewById(R.id.img_renew).performClick();
        InputCardNumberDialog card = (InputCardNumberDialog) ShadowDialog.getLatestDialog();
        // An empty number is refused at once, so the toast is checked without waiting.
        card.findViewById(R.id.tv_send).performClick();
        assertEquals(main.getString(R.string.card_number_input_blank), ShadowToast.getTextOfLatestToast());
        ((EditText) card.findViewById(R.id.ed_input)).setText("12345");
        card.findViewById(R.id.tv_send).performClick();
        // 12345 needs the server's answer, so the failure toast is awaited.
        until(() -> main.getString(R.string.paid_card_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Registers the card with StandIn's service, so the next request with this number
        // succeeds.
        StandIn.SERVICE.addCard("8800000901", "plan-movie");
        ((EditText) card.findViewById(R.id.ed_input)).setText("8800000901");
        card.findViewById(R.id.tv_send).performClick();
        // A renewal restarts InitActivity and closes the card dialog.
        assertEquals(InitActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(card.isShowing());
    }

    @Test
    public void speedTestShowsTheSpeedOfTheTestFile() throws Exception {
        main.findViewById(R.id.tv_speed_test).performClick();
        SpeedTestDialog dialog = (SpeedTestDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_start).performClick();
        // The status text turns to speed_result when the test download ends; the speed field then
        // holds a positive number.
        until(() -> text(dialog.findViewById(R.id.tv_status)).equals(main.getString(R.string.speed_result)));
        assertTrue(Double.parseDouble(text(dialog.findViewById(R.id.tv_speed))) > 0);
    }

    @Test
    public void broadcastsPauseAndResumeThePlayerReplaceShortcutsAndScanUsb() throws Exception {
        playing("https://youtube.example/videoplayback?id=news");
        VideoView v = main.findViewById(R.id.vv_video);
        // Played past one second, so the position at the pause is well away from zero.
        until(() -> v.getCurrentPosition() > 1000);
        main.sendBroadcast(new Intent("tvpay.launcher.player.pause"));
        until(() -> !v.isPlaying());
        // After resume this position must be reached again within 500 ms of uptime, which a
        // restart from zero could not do, as it lies more than 1000 ms in.
        int at = v.getCurrentPosition();
        main.sendBroadcast(new Intent("tvpay.launcher.player.resume"));
        playing("https://youtube.example/videoplayback?id=news");
        long resumed = SystemClock.uptimeMillis();
        until(() -> v.getCurrentPosition() >= at);
        assertTrue(SystemClock.uptimeMillis() - resumed < 500);
        ScreensTest.install(app, "com.example.game", "Game");
        // Shortcuts are named by parallel arrays: package and class at the same index.
        main.sendBroadcast(new Intent("KEY_CHANGE_SHORTCUTS").putExtra("mPackageNameArray", new String[] {"com.example.game"})
                .putExtra("mClassNameArray", new String[] {"com.example.game.Main"}));
        assertEquals("com.example.game", ((ActivityInfo) tile(ActivityInfo.class, null).getTag()).packageName);
        // No USB volume is there: the external device button is disabled.
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/usb0")));
        until(() -> !main.findViewById(R.id.tv_external).isEnabled());
        // A stick is plugged in: the scan finds its volume and the button is enabled.
        File usb = new File(Environment.getStorageDirectory(), "usb0");
        usb.mkdirs();
        // The volume is registered with the StorageManager shadow before the broadcast, so the
        // scan the broadcast starts finds it.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("usb0", usb, "USB", UserHandle.of(0), "mounted").build());
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        until(() -> main.findViewById(R.id.tv_external).isEnabled());
    }

    @Test
    public void shortcutTilesComeFromTheStoreAfterARestart() throws Exception {
        ScreensTest.install(app, "com.example.radio", "Radio");
        int n = tiles();
        // com.example.gone is not installed and must be dropped, so only one tile is added, giving
        // n + 1 below.
        main.sendBroadcast(new Intent("KEY_CHANGE_SHORTCUTS").putExtra("mPackageNameArray", new String[] {"com.example.radio", "com.example.gone"})
                .putExtra("mClassNameArray", new String[] {"com.example.radio.Main", "com.example.gone.Main"}));
        // Waits until the radio tile is shown before the restart.
        tile(ActivityInfo.class, null);
        // Restarts as setUp does, from the same home Intent; shortcut tiles can now only come from
        // AppShortcutDatabase, which is not cleared here.
        ctl.pause().stop().destroy();
        ctl = Robolectric.buildActivity(MainActivity.class, home).setup();
        main = ctl.get();
        assertEquals("com.example.radio", ((ActivityInfo) tile(ActivityInfo.class, null).getTag()).packageName);
        assertEquals(n + 1, tiles());
    }

    @Test
    public void anotherAppCannotReplaceTheShortcuts() throws Exception {
        ScreensTest.install(app, "com.example.game", "Game");
        ScreensTest.install(app, "com.example.other", "Other");
        int n = tiles();
        // Sent from a context of the other package, so the broadcast's sender is not this app; the
        // receiver must ignore it.
        app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent("KEY_CHANGE_SHORTCUTS")
                .putExtra("mPackageNameArray", new String[] {"com.example.game"}).putExtra("mClassNameArray", new String[] {"com.example.game.Main"}));
        // A fixed second of looper time instead of until, since the expected outcome is that
        // nothing changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(n, tiles());
        // The request is refused before storing: the database stays empty, not only the screen.
        assertTrue(AppShortcutDatabase.getInstance().getShortcuts().isEmpty());
    }

    @Test
    public void updateCheckAsksTheUpdateServerOverHttps() throws Exception {
        String pkg = app.getPackageName();
        int installed = app.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        // Publishes a version one above the installed one, so the update check has something newer
        // to report.
        UpdateService.publish(pkg, installed + 1, "Newer launcher", new byte[10]);
        try {
            // The checker logs the server's reply under this tag; the wait ends when the reply
            // with the new description has arrived.
            until(() -> ShadowLog.getLogsForTag("krc.app.update.SoftwareChecker").stream().anyMatch(l -> l.msg.contains("Newer launcher")));
            // JSON escapes the URL's slashes as \/, so the match looks for https:\/\/ to show that
            // the download URL given is https.
            assertTrue(ShadowLog.getLogsForTag("krc.app.update.SoftwareChecker").stream()
                    .anyMatch(l -> l.msg.contains("\"url\": \"https:\\/\\/update.example")));
        } finally {
            // Republishes the installed version so later tests see no pending update, even when an
            // assertion above fails.
            UpdateService.publish(pkg, installed, "Same launcher", new byte[10]);
        }
    }

    @Test
    public void speedTestEndsWhenTheServerStopsSending() throws Exception {
        // A proxy that takes the request and never answers, as a stalled network.
        String port = System.getProperty("http.proxyPort");
        // Port 0 takes any free port; try-with-resources closes the listener at the end, which
        // also ends a pending accept in the thread.
        try (ServerSocket silent = new ServerSocket(0)) {
            Socket[] taken = {null};
            // Accepts one connection and keeps it open without writing a byte.
            new Thread(() -> {
                try {
                    taken[0] = silent.accept();
                } catch (Exception e) {
                    // closed with the test
                }
            }).start();
            // Only the proxy port is switched, so HTTP requests through the configured proxy reach
            // the silent socket; finally puts the old value back.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            main.findViewById(R.id.tv_speed_test).performClick();
            SpeedTestDialog dialog = (SpeedTestDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.btn_start).performClick();
            // The start button is disabled while a test runs and enabled again when it ends, so
            // its state is what the loop watches.
            assertFalse(dialog.findViewById(R.id.btn_start).isEnabled());
            // Up to 300 passes of 100 ms looper time and 100 ms real sleep, about 30 s of each,
            // for the stalled test to give up.
            for (int i = 0; i < 300 && !dialog.findViewById(R.id.btn_start).isEnabled(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            // Read before the held socket is closed, so the end cannot come from the connection
            // closing.
            boolean ended = dialog.findViewById(R.id.btn_start).isEnabled();
            if (taken[0] != null) {
                taken[0].close();
            }
            assertTrue(ended);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
