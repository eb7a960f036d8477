/*
 * Tests the launcher's other screens one at a time under Robolectric on a television-sized
 * landscape configuration: the all-apps picker, system information, web view, USB browser,
 * advertising, sleep hint and sleep screen, and the view holders of three list adapters. Each test
 * builds only the activity it needs. Where a screen reads static AppUtils fields, they are set
 * before the screen is built, and files and contents are served through StubServer, UpdateService
 * and StandIn. Shared helpers build Content values from key/value properties, register launchable
 * packages with the package manager shadow, send full key presses to a window and wait with until,
 * which advances the main looper's clock in 10 ms steps. HomeTest also calls install.
 */
package com.welrovan.tvpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import com.welrovan.tvpay.adapter.AppAdapter;
import com.welrovan.tvpay.adapter.DynamicAdapter;
import com.welrovan.tvpay.adapter.RecommendAppAdapter;
import com.welrovan.tvpay.model.TitleValue;
import com.squareup.picasso.Picasso;
import java.util.Arrays;
import org.json.JSONObject;
import android.view.KeyEvent;
import android.view.View;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarito.api.StandIn;
import com.drarito.api.data.Content;
import com.welrovan.tvpay.dialog.InputCardNumberDialog;
import com.welrovan.tvpay.dialog.SleepHintDialog;
import com.welrovan.tvpay.dialog.StaticAdvDialog;
import com.welrovan.tvpay.store.AppShortcutDatabase;
import com.welrovan.tvpay.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;
import stubs.server.UpdateService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before each test; withImage builds its URLs on StubServer's CONTENT_HOST.
        StubServer.start();
        // One fixed storage root, as on a device (FileProvider keeps its roots for the process).
        Path sdcard = Paths.get("target/sdcard").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        // A new box: no sign-in left in this storage by an earlier run.
        new File(sdcard.toFile(), "tvpay/.tvpay-launcher").delete();
    }

    /** Runs the main looper and the clock until the condition holds (background tasks included). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 passes of 10 ms looper time and 10 ms real sleep, about 5 s of each, before
        // the assertion fails the test.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** A content with the given custom properties (key, value, ...). */
    static Content content(String name, String... props) {
        // The description is derived from the name; for example "Ad" gets "Ad text".
        Content c = new Content();
        c.setName(name);
        c.setDescription(name + " text");
        Map<String, Content.Property> map = new HashMap<>();
        // props is read in key/value pairs, so it needs an even length; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key. A repeated key keeps the later value,
        // since its map entry is replaced.
        for (int i = 0; i < props.length; i += 2) {
            Content.Property.PropertyItem item = new Content.Property.PropertyItem();
            item.setValue(props[i + 1]);
            Content.Property p = new Content.Property();
            // Each property holds one item with the value, in an ArrayList that can still be
            // changed.
            p.setPropertyItemList(new ArrayList<>(Collections.singletonList(item)));
            map.put(props[i], p);
        }
        c.setPropertyMap(map);
        return c;
    }

    static void install(Application app, String pkg, String label) {
        // Registers a package with the package manager shadow: its label, one activity named pkg +
        // ".Main" and versionName 2.1, which the all-apps screen shows.
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ActivityInfo act = new ActivityInfo();
        act.packageName = pkg;
        act.name = pkg + ".Main";
        act.applicationInfo = ai;
        act.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "2.1";
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(act);
        // The MAIN/LAUNCHER filter makes queries for launchable activities return this activity.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, act.name), f);
    }

    private static void press(Activity a, int key) {
        // Sent through the decor view, so the window's focus decides which view handles the key,
        // as with a remote; DPAD_CENTER thus acts on the focused tile.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    private AllAppActivity allApps(AllAppActivity.ListType type) throws InterruptedException {
        Intent intent = new Intent(app, AllAppActivity.class);
        Bundle bundle = new Bundle();
        // Position 3 is the slot the caller asks for; the add test checks that the same number
        // comes back in the result.
        bundle.putSerializable("mType", type);
        bundle.putInt("mPosition", 3);
        intent.putExtras(bundle);
        AllAppActivity a = Robolectric.buildActivity(AllAppActivity.class, intent).setup().get();
        RecyclerView grid = a.findViewById(R.id.rv_app);
        // The grid fills after the app list loads, so the first tile is awaited.
        until(() -> grid.getChildCount() > 0);
        return a;
    }

    @Test
    public void allAppsLaunchesTheChosenAppAfterTheAd() throws Exception {
        install(app, "com.example.game", "Game");
        // With a popup content set, launching an app first shows a StaticAdvDialog.
        AppUtils.popupContents = Collections.singletonList(content("Ad", "adv_goto", "https://shop.example/"));
        AllAppActivity a = allApps(AllAppActivity.ListType.ALL);
        RecyclerView grid = a.findViewById(R.id.rv_app);
        assertEquals("Game", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2.1", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_version)).getText().toString());
        // Center on the focused first tile, the one asserted to be Game.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof StaticAdvDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Ten seconds of looper time let the ad end, after which the chosen app starts with its
        // .Main activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), launched.getComponent());
        // Reset so the static popup does not appear in later tests.
        AppUtils.popupContents = null;
    }

    @Test
    public void addStoresTheShortcutAndReturnsThePosition() throws Exception {
        install(app, "com.example.game", "Game");
        // The store must be initialised before the ADD picker writes to it.
        AppShortcutDatabase.init(app);
        AllAppActivity a = allApps(AllAppActivity.ListType.ADD);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // In ADD mode the center press saves the chosen app as a shortcut, returns RESULT_OK with
        // the requested position and finishes the picker.
        assertTrue(AppShortcutDatabase.getInstance().containsShortcut("com.example.game", "com.example.game.Main"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(3, shadowOf(a).getResultIntent().getIntExtra("mPosition", -1));
        assertTrue(a.isFinishing());
    }

    /** Waits for the next activity the screen starts (downloads run in the background). */
    private Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so successive calls see activities
        // in start order.
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void systemInfoShowsTheDeviceAndDealerAndRunsEachButton() throws Exception {
        // The screen reads these statics when it is built, so they are set first.
        AppUtils.isReady = false;
        AppUtils.lastUrl = "有效期至2030/01/31 20:00";
        AppUtils.recommendContent = content("Dealer", "dealer_phone", "0800-123-456", "dealer_talk", "https://talk.example/d1");
        // putFile returns the URL from which UpdateService serves the given bytes, here 5000 zero
        // bytes as the remote-help package.
        AppUtils.historyContent = content("Remote help", "packageName", "com.example.remote",
                "downloadUrl", UpdateService.putFile("remote.apk", new byte[5000]));
        SystemInfoActivity a = Robolectric.buildActivity(SystemInfoActivity.class, new Intent()).setup().get();
        // Version, IP and device id come from the package and the device, so only their form is
        // checked, such as the id being twelve upper-case hex digits.
        assertEquals("軟體版本：1.0", text(a, R.id.tv_version));
        assertTrue(text(a, R.id.tv_ip).matches("IP 位址：\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(text(a, R.id.tv_device_id).matches("裝置編號：[0-9A-F]{12}"));
        // The shown time is eight hours after the one in lastUrl and rolls over to the next day,
        // so the screen rewrites the time rather than copying the text.
        assertEquals("方案狀態：有效期至2030/02/01 04:00", text(a, R.id.tv_plan_status));
        // Title and phone come from recommendContent's name and dealer_phone property; the QR
        // image must have been set.
        assertEquals("Dealer", text(a, R.id.tv_qrcode_title));
        assertTrue(text(a, R.id.tv_qrcode_phone).contains("0800-123-456"));
        assertNotNull(((ImageView) a.findViewById(R.id.img_qrcode)).getDrawable());

        a.findViewById(R.id.tv_use_desc).performClick();
        assertEquals(GuidelineActivity.class.getName(), nextStarted().getComponent().getClassName());
        install(app, "com.android.hisiliconsetting", "Settings");
        a.findViewById(R.id.tv_network_setting).performClick();
        assertEquals("com.android.hisiliconsetting", nextStarted().getComponent().getPackageName());
        // The remote-help button downloads historyContent's file, named after the content, and
        // starts the installer for it.
        a.findViewById(R.id.tv_teamviewer).performClick();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("Remote help.apk"));
        // This button opens the same card dialog as the home screen's renew button.
        a.findViewById(R.id.tv_input_card).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof InputCardNumberDialog);
        a.findViewById(R.id.tv_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void webViewLoadsTheTypedUrlAndOpensADownload() throws Exception {
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        WebView web = a.findViewById(R.id.webView);
        // Without a URL extra, the screen opens its fixed start page.
        assertEquals("https://www.google.com.tw/", shadowOf(web).getLastLoadedUrl());
        ((EditText) a.findViewById(R.id.ed_input)).setText("http://tv.example/apps");
        a.findViewById(R.id.tv_search).performClick();
        assertEquals("http://tv.example/apps", shadowOf(web).getLastLoadedUrl());
        // A page start puts that page's URL, here with a trailing slash, back into the input
        // field.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://tv.example/apps/", null);
        assertEquals("http://tv.example/apps/", text(a, R.id.ed_input));

        String url = UpdateService.putFile("tool.apk", new byte[3000]);
        // The saved file takes the name from the Content-Disposition header with .apk added, which
        // gives tool.apk.apk.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "attachment; filename=tool.apk", "application/vnd.android.package-archive", 3000);
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("tool.apk.apk"));
    }

    @Test
    public void usbListsTheFoldersOfAVolumeAndOpensAFile() throws Exception {
        // A volume folder under a new temp directory, with one normal folder, one hidden folder
        // and a 10-byte clip.
        File usb = new File(Files.createTempDirectory("mnt").toFile(), "usb1");
        new File(usb, "Movies").mkdirs();
        new File(usb, ".trash").mkdirs();
        Files.write(new File(usb, "Movies/clip.mp4").toPath(), new byte[10]);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("usb1", usb, "USB", UserHandle.of(0), "mounted").build());
        // As on the box, the screen is up before the scan ends.
        List<Runnable> scans = new ArrayList<>();
        // Scan tasks are collected instead of run, so the screen is built first; the executor is
        // reset before they run, so later AsyncTasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        UsbActivity a = Robolectric.buildActivity(UsbActivity.class, new Intent(app, UsbActivity.class)).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        scans.forEach(Runnable::run);
        ViewGroup cards = a.findViewById(R.id.ll_usb_item);
        // One card per mounted volume, and only usb1 is registered.
        until(() -> cards.getChildCount() == 1);
        assertEquals("usb1", ((TextView) cards.findViewById(R.id.tv_usb_name)).getText().toString());
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        RecyclerView list = a.findViewById(R.id.rv_usb);
        // Only Movies is listed: the hidden .trash folder is left out.
        until(() -> list.getChildCount() == 1);
        // The header numbers the volume, 1 here, and adds its name.
        assertEquals("外接裝置 1-usb1", ((TextView) a.findViewById(R.id.ll_usb_sub).findViewById(R.id.tv_usb_name)).getText().toString());
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        until(() -> "clip.mp4".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString()));
        // Opening the file starts a viewer Intent typed video/mp4 with the file's own path.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("video/mp4", view.getType());
        assertEquals(new File(usb, "Movies/clip.mp4").getPath(), view.getData().getPath());
    }

    @Test
    public void advertisingShowsTheAdWithItsQrCodes() throws Exception {
        Content ad = content("Sale", "adv_goto", "https://shop.example/p1", "adv_contact", "https://talk.example/c1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 192×108 PNG, so the image loader can decode what UpdateService serves.
        Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ad.setImageURL(UpdateService.putFile("sale.png", png.toByteArray()));
        // The ad travels in the Intent as a Parcelable under mContent.
        Intent intent = new Intent(app, AdvertisingActivity.class).putExtra("mContent", (Parcelable) ad);
        AdvertisingActivity a = Robolectric.buildActivity(AdvertisingActivity.class, intent).setup().get();
        // The image loads in the background; the QR images and their hints are checked once it has
        // arrived.
        until(() -> ((ImageView) a.findViewById(R.id.img_advertising)).getDrawable() != null);
        assertNotNull(((ImageView) a.findViewById(R.id.img_goto)).getDrawable());
        assertNotNull(((ImageView) a.findViewById(R.id.img_contact)).getDrawable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_goto).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_contact_hint).getVisibility());
    }

    /** Leaves a screen idle for the time after which the sleep hint shows; returns the hint. */
    private SleepHintDialog idle(Duration time) {
        // Idles for the given time on the looper clock; the latest dialog must then be a showing
        // SleepHintDialog whose message begins with the 30-second notice.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        SleepHintDialog hint = (SleepHintDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertTrue(((TextView) hint.findViewById(R.id.tv_msg)).getText().toString().startsWith("還有30秒"));
        return hint;
    }

    @Test
    public void idleScreenSleepsAfterTheCountdownAndAKeyWakesIt() throws Exception {
        ActivityController<SystemInfoActivity> home = Robolectric.buildActivity(SystemInfoActivity.class).setup();
        // Four hours without input bring up the hint; 30 more seconds end the countdown, close the
        // hint and start SleepActivity.
        SleepHintDialog hint = idle(Duration.ofHours(4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(hint.isShowing());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), intent.getComponent().getClassName());
        // Paused first, as when another activity comes to the front.
        home.pause();
        ActivityController<SleepActivity> sleep = Robolectric.buildActivity(SleepActivity.class, intent).setup();
        // Content loading and ads wait while asleep.
        assertTrue(AppUtils.isLoading);
        press(sleep.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        // A key, here DOWN, ends sleep by finishing the activity.
        assertTrue(sleep.get().isFinishing());
        sleep.pause().stop().destroy();
        // isLoading is cleared once the sleep screen is destroyed.
        assertFalse(AppUtils.isLoading);
        home.resume();
        // After resume, another four idle hours bring a new hint, a new dialog rather than the old
        // one.
        assertNotSame(hint, idle(Duration.ofHours(4)));
    }

    @Test
    public void aKeyDuringTheCountdownCancelsSleep() throws Exception {
        Robolectric.buildActivity(SystemInfoActivity.class).setup();
        SleepHintDialog hint = idle(Duration.ofHours(4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // BACK ten seconds into the countdown closes the hint.
        hint.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        hint.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(hint.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // No activity starts when the 30 s countdown would have ended; those 30 s count as idle
        // time after the key, so the next wait is 4 h minus 30 s, making exactly 4 h since the
        // key.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The idle time counts again from that key.
        assertNotSame(hint, idle(Duration.ofHours(4).minusSeconds(30)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void usbBackBeforeTheScanEndsClosesTheScreen() throws Exception {
        List<Runnable> scans = new ArrayList<>();
        // Scan tasks are held and never run, so BACK comes while the scan is still pending;
        // finally restores the executor even if an assertion fails.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        try {
            UsbActivity a = Robolectric.buildActivity(UsbActivity.class, new Intent(app, UsbActivity.class)).setup().get();
            press(a, KeyEvent.KEYCODE_BACK);
            assertTrue(a.isFinishing());
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** A content whose image the stand-in serves, new to this run, so no image cache holds it yet. */
    private static Content withImage(String name, String... props) throws Exception {
        // nanoTime makes the id unique within the run, so no image cache can hold this URL yet.
        String id = "t-image-" + System.nanoTime();
        // Registers a content with that id in StandIn's service, so the image URL built below is
        // served.
        StandIn.SERVICE.content(
                new JSONObject().put("id", id).put("name", name).put("package", "pkg-none").put("style", "retired"));
        Content c = content(name, props);
        c.setImageURL("https://" + StubServer.CONTENT_HOST + "/image/" + id + ".png");
        return c;
    }

    /** A horizontal list in a screen of its own, as the screens hold their tiles. */
    private static RecyclerView list(Activity a) {
        RecyclerView list = new RecyclerView(a);
        // A parent with a layout manager, which createViewHolder inflates tiles against.
        list.setLayoutManager(new LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false));
        return list;
    }

    @Test
    public void recommendCardReusedForAnAppWithoutImageOrSizeShowsNothingOfTheEarlierApp() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecommendAppAdapter adapter = new RecommendAppAdapter(a, Arrays.asList(withImage("App 1", "fileSize", "12 MB"), content("App 2")), null);
        // One holder is bound first to an app with an image and a size, then reused for one
        // without either.
        RecommendAppAdapter.ViewHolder card = adapter.createViewHolder(list(a), 0);
        adapter.bindViewHolder(card, 0);
        until(() -> card.iconView.getDrawable() != null);
        assertEquals("12 MB", card.sizeView.getText().toString());
        adapter.bindViewHolder(card, 1);
        // Rebinding must clear the icon and set the size to empty, leaving nothing of App 1.
        assertNull(card.iconView.getDrawable());
        assertEquals("", card.sizeView.getText().toString());
    }

    @Test
    public void channelTileReusedForAContentWithoutImageShowsNoImage() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // News has an image and Sports none; the same holder is bound to each in turn.
        DynamicAdapter adapter = new DynamicAdapter(a, Arrays.asList(withImage("News"), content("Sports")), null, null);
        DynamicAdapter.ViewHolder tile = adapter.createViewHolder(list(a), 0);
        adapter.bindViewHolder(tile, 0);
        until(() -> tile.icon.getDrawable() != null);
        adapter.bindViewHolder(tile, 1);
        assertNull(tile.icon.getDrawable());
    }

    @Test
    public void appTileReusedForAValueRowWhileItsImageLoadsGetsNoImage() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Content karaoke = withImage("Karaoke");
        // A content with an image and a title row, bound to one holder one after the other without
        // waiting for the image.
        AppAdapter adapter = new AppAdapter(a, Arrays.asList(karaoke, new TitleValue("Apps")), null, null);
        AppAdapter.ViewHolder tile = adapter.createViewHolder(list(a), 0);
        adapter.bindViewHolder(tile, 0);
        adapter.bindViewHolder(tile, 1);
        // The same image for another view is in, so the tile's earlier load has ended too.
        ImageView other = new ImageView(a);
        Picasso.with(a).load(karaoke.getImageURL()).into(other);
        until(() -> other.getDrawable() != null);
        // The tile was rebound to the title row before its load finished, so the late image must
        // not be set on it.
        assertNull(tile.icon.getDrawable());
    }
}
