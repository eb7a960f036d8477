/*
 * Tests SoftwareChecker against the stub UpdateService, from the version check through the
 * confirmation dialog and download to the installer intent. setUp makes AsyncTask background work
 * run inline, fixes one storage root, and reports an Ethernet network. checkAndAccept publishes
 * version installed+1 with a seeded random APK, runs the check, idles the main looper so the
 * confirmation dialog shows, and presses OK. The tests then poll the main looper while the
 * download runs on its own thread. They cover handing the file to the installer through
 * FileProvider, cancelling the progress dialog, the no-newer-version case, and a broken download
 * that reports failure.
 */
package krc.app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubs.server.StubServer;
import stubs.server.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class SoftwareCheckerTest {
    private Activity activity;
    private String pkg;
    /**
     * The test app's own versionCode; a release at installed+1 counts as newer, and one at
     * installed does not.
     */
    private int installed;
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // The check's background part runs at once; downloads keep their own threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pkg = activity.getPackageName();
        installed = activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        // One fixed storage root, as on a device (FileProvider keeps its roots for the process).
        Path sdcard = Paths.get("target/sdcard").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        // Both getters return the same root, so the Downloads directory lies under target/sdcard.
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        // A TV box on Ethernet: the check sends this machine's eth0 address as X-Device-Id.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, true));
    }

    /** Publishes a newer release, checks over the given scheme and presses "Ok" on the dialog. */
    private byte[] checkAndAccept(String scheme, SoftwareChecker.DialogListener listener) {
        byte[] apk = new byte[300_000];
        new Random(7).nextBytes(apk);
        // The release notes become the dialog message checked below.
        UpdateService.publish(pkg, installed + 1, "Faster channel list", apk);
        SoftwareChecker checker = new SoftwareChecker(activity, scheme + "://update.example/software/api/check");
        checker.setDialogListener(listener);
        checker.check();
        // Runs the main-thread work left by the check, which shows the confirmation dialog.
        main.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster channel list", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return apk;
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndHandedToInstaller() throws Exception {
        byte[] apk = checkAndAccept("https", null);
        // Waits up to 500 × 20 ms; peek leaves the intent in place so getNextStartedActivity below
        // can read it.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            main.idle();
            Thread.sleep(20);
        }
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is named package-version.apk; for installed version 12, the URI ends in
        // /download/<pkg>-13.apk.
        assertEquals("content://com.welrovan.tvpay.fileprovider/download/" + pkg + "-" + (installed + 1) + ".apk",
                install.getData().toString());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                install.getData().getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The progress dialog is still the latest dialog once the installer is started.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowLog.getLogsForTag("krc.app.update.SoftwareChecker").stream()
                .anyMatch(l -> l.msg.equals("mDownloadCallback onProgress")));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheDownload() throws Exception {
        checkAndAccept("http", null);
        // Run main-thread work one task at a time until the progress dialog opens, then cancel it.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // Calls the cancel listener directly, as a back press would.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        Thread.sleep(1000);
        // The file and its part stay as they are: the download stopped, it is not only slow.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pkg + "-" + (installed + 1) + ".apk");
        File part = new File(file.getPath() + ".part");
        // Sums both files so the check holds whether the bytes land in the .part file or the final
        // file.
        long written = file.length() + part.length();
        Thread.sleep(1000);
        main.idle();
        // No installer intent after a cancelled download.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(written, file.length() + part.length());
    }

    @Test
    public void noNewerVersionShowsNothing() throws Exception {
        // An equal versionCode is not newer, so no dialog may appear.
        UpdateService.publish(pkg, installed, "Same version", new byte[10]);
        new SoftwareChecker(activity, "http://update.example/software/api/check").check();
        main.idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // The server was asked and answered that no newer version exists.
        assertTrue(ShadowLog.getLogsForTag("krc.app.update.SoftwareChecker").stream()
                .anyMatch(l -> l.msg.contains("no newer version")));
    }

    @Test
    public void failedDownloadClosesTheProgressAndTellsTheListener() throws Exception {
        // The update server answers the check, then each download breaks off after its first bytes.
        StubServer server = StubServer.get();
        StubServer.Service update = server.service(UpdateService.HOST);
        // Non-APK requests go to the original service. APK requests announce 300,000 bytes, send
        // only 1000, and close, so each download ends early.
        server.register(ex -> {
            if (!ex.getRequestURI().getPath().endsWith(".apk")) {
                update.handle(ex);
                return;
            }
            ex.sendResponseHeaders(200, 300_000);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
            ex.close();
        }, UpdateService.HOST);
        List<String> events = new ArrayList<>();
        try {
            checkAndAccept("http", new SoftwareChecker.DialogListener() {
                public void onPositiveButtonClick() { events.add("ok"); }
                public void onNegativeButtonClick() { events.add("cancel"); }
                public void onDownloadSuccess() { events.add("success"); }
                public void onDownloadFail() { events.add("fail"); }
            });
            for (int i = 0; i < 1000 && !events.contains("fail"); i++) {
                main.idle();
                Thread.sleep(20);
            }
        } finally {
            // Restores the original handler even if the test fails, so later tests get a working
            // update service.
            server.register(update, UpdateService.HOST);
        }
        // Exactly OK followed by the failure callback, with no success and no cancel callback.
        assertEquals(Arrays.asList("ok", "fail"), events);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog is still the latest dialog but has been closed on failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
