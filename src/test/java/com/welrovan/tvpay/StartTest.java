/*
 * Robolectric tests on a landscape TV-sized screen run the launcher activity against the stub
 * server, wait for it to start the home activity, and then build the home activity from that
 * intent. signIn caches the home intent in a static field, so the launcher runs at most once per
 * JVM and every test reuses its result. idle moves both real time and the device clock forward, so
 * background work can progress. The tests check the global state left in AppUtils after sign-in,
 * the header views, and how the no-network dialog opens, reopens and closes as connectivity
 * changes.
 */
package com.welrovan.tvpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.tvpay.dialog.NoNetworkDialog;
import com.welrovan.tvpay.util.AppUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.StubServer;

/** A1, A2, A7: the launcher starts, signs in, loads and opens the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class StartTest {

    /**
     * Null until the launcher has started another activity; shared by every test in the JVM and
     * never reset.
     */
    private static Intent home;

    /** Runs the launcher screen once per JVM (sign-in takes a while) and gives the home screen's intent. */
    static synchronized Intent signIn() throws Exception {
        // Only the first caller starts the server and the launcher; synchronized so that two
        // concurrent callers cannot both do it.
        if (home == null) {
            StubServer.start();
            Robolectric.buildActivity(InitActivity.class).setup();
            // Polls at most 600 times at 100 ms each, about a minute of real time. If nothing is
            // started in that time, home stays null and null is returned.
            for (int i = 0; i < 600 && home == null; i++) {
                idle(100);
                // getNextStartedActivity consumes the recorded intent, so it must be kept in the
                // field for later callers.
                home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        return home;
    }

    /** Lets real and device time pass (background loopers wait on the device clock). */
    static void idle(long millis) throws InterruptedException {
        // Runs queued main-thread tasks before the sleep. idleFor then advances the device clock
        // by the same amount, so delayed tasks that are now due also run. With millis 0, only
        // pending work runs.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherSignsInLoadsAndOpensHome() throws Exception {
        Intent intent = signIn();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("mInitSuccess", false));
        assertFalse(AppUtils.categoryContents.isEmpty());
        assertEquals("h-logo", AppUtils.logoContent.getGuid());
        assertEquals(5, AppUtils.defaultHeight);
    }

    @Test
    public void headerShowsClockLogoAndTicker() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        // The logo drawable arrives asynchronously; waits up to 50 × 100 ms before the assertion
        // below.
        for (int i = 0; i < 50 && ((ImageView) main.findViewById(R.id.img_logo)).getDrawable() == null; i++) {
            idle(100);
        }
        assertNotNull(((ImageView) main.findViewById(R.id.img_logo)).getDrawable());
        // The pattern accepts text shaped like 03/14(X)09:30: two-digit pairs, one character in
        // parentheses, and a two-digit time.
        assertTrue(((TextView) main.findViewById(R.id.tv_date)).getText().toString().matches("\\d\\d/\\d\\d\\(.\\)\\d\\d:\\d\\d"));
        assertTrue(((TextView) main.findViewById(R.id.tv_marquee)).getText().toString().contains("Morning news"));
    }

    @Test
    public void noNetworkDialogAndNetworkText() throws Exception {
        Intent intent = signIn();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the home screen must show the dialog during setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView network = main.findViewById(R.id.tv_network);
        assertTrue(NoNetworkDialog.getInstance().isShowing());
        assertEquals(main.getString(R.string.no_network), network.getText().toString());

        NoNetworkDialog.getInstance().findViewById(R.id.tv_close).performClick();
        // Closing the dialog clears the singleton, so getInstance gives null until the next check
        // opens a new dialog.
        assertNull(NoNetworkDialog.getInstance());
        assertFalse(AppUtils.checkNetworkOrShowDialog(main));
        assertTrue(NoNetworkDialog.getInstance().isShowing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is delivered on the main looper, which idle(0) drains before
        // the dialog and network text are checked.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertNull(NoNetworkDialog.getInstance());
        assertEquals(main.getString(R.string.network_wifi), network.getText().toString());
    }
}
