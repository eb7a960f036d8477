/*
 * Runs DownloadTask through TaskExecutor against the stub server and records what its listener
 * receives. download builds a TitlePair with the title as the name and the URL as the subtitle,
 * starts the task, and pumps the main looper until the listener reports. Each call also checks
 * that the callback came on the main thread and that the URL is no longer counted as active. The
 * tests cover a successful download, two kinds of failure, and a retry after server errors.
 */
package com.welrovan.tvpay.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrovan.tvpay.model.TitlePair;
import com.welrovan.tvpay.task.TaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.server.StubServer;
import stubs.server.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /** What the listener got, and whether on the main thread. */
    private Boolean success;
    /**
     * Null when the task reports failure.
     */
    private File file;
    private boolean onMainThread;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    private void download(String title, String url) throws InterruptedException {
        TitlePair item = new TitlePair();
        item.setTitle(title);
        item.setSubtitle(url);
        TaskExecutor.executeNoArgs(new DownloadTask(RuntimeEnvironment.getApplication(), new DownloadTask.DownloadListener2() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onFinished(boolean successed, File f) {
                success = successed;
                file = f;
                // The main looper is needed here, because the listener is expected to be posted
                // back to the main thread.
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
            }
        }, item));
        // Waits up to 500 × 20 ms, about 10 s; success stays null until the callback runs, and the
        // main looper must be idled so the posted callback can run.
        for (int i = 0; i < 500 && success == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If no callback arrived in time, onMainThread is still false and this fails.
        assertTrue(onMainThread);
        assertFalse(DownloadTask.isActive(url));
    }

    @Test
    public void apkIsDownloadedAndHandedToListenerOnMainThread() throws Exception {
        byte[] apk = new byte[200_000];
        // A fixed seed makes the payload the same on every run.
        new Random(3).nextBytes(apk);
        download("Player", UpdateService.putFile("player-2.apk", apk));
        assertTrue(success);
        // The saved name comes from the title plus ".apk", not from the URL's file name.
        assertEquals("Player.apk", file.getName());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertTrue(ShadowLog.getLogsForTag("DownloadTask").stream().anyMatch(l -> l.msg.startsWith("mDownloadCallback onProgress")));
    }

    @Test
    public void failuresReachListenerOnMainThread() throws Exception {
        // No file name in the URL.
        download("Home", "http://update.example/");
        assertFalse(success);
        assertNull(file);
        // The server has no such file.
        success = null;
        download("Gone", "http://update.example/software/files/gone.apk");
        assertFalse(success);
        assertNull(file);
    }

    @Test
    public void aServerErrorIsRetried() throws Exception {
        byte[] apk = new byte[1000];
        // An array so that the lambda can count requests.
        int[] asked = {0};
        // A busy host: the first two requests (the type check and the first try) get 503.
        StubServer.get().register(ex -> StubServer.reply(ex, asked[0]++ < 2 ? 503 : 200, "application/octet-stream", apk), "busy.example");
        download("Busy", "http://busy.example/busy.apk");
        assertTrue(success);
        // Requests 0 and 1 get 503 and request 2 gets 200, so exactly three requests means one
        // retry succeeded and nothing was asked after it.
        assertEquals(3, asked[0]);
    }
}
