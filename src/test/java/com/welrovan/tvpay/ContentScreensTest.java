package com.welrovan.tvpay;

import static com.welrovan.tvpay.ScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarito.api.StandIn;
import com.welrovan.tvpay.dialog.DisclaimerDialog;
import com.welrovan.tvpay.dialog.GuidelineDialog;
import com.welrovan.tvpay.dialog.StaticAdvDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


/** A14 and A16: the screens that show contents of the signed-in user's packages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class ContentScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can run the home screen through its closing lifecycle.
     */
    private ActivityController<MainActivity> home;

    /**
     * Starts the launcher as the box does (sign-in and loading fill the user's packages) and gives
     * the home screen.
     */
    private MainActivity home() throws Exception {
        // The stand-in that the other tests of the app sign in to.
        StandIn.authInfo();
        // The launch screen signs in and loads; when done it asks for the home screen.
        Robolectric.buildActivity(InitActivity.class).setup();
        Intent intent = null;
        // Polls up to 600 times, 100 ms each, about a minute, for the intent InitActivity starts.
        for (int i = 0; i < 600 && intent == null; i++) {
            StartTest.idle(100);
            intent = shadowOf(app).getNextStartedActivity();
        }
        home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return home.get();
    }

    /** The home screen closes, as the box leaves the launcher: its timers and overlay end. */
    @After
    public void tearDown() {
        home.pause().stop().destroy();
    }

    /** Starts the screen that the activity asks for. */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails if the click started any other screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View item) {
        return ((TextView) item.findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void recommendShowsAllPagesAndLaunchesAnInstalledApp() throws Exception {
        DisclaimerDialog disclaimer = new DisclaimerDialog(home());
        disclaimer.show();
        // Accepting the disclaimer starts the recommend screen.
        disclaimer.findViewById(R.id.tv_know).performClick();
        RecommendActivity a = next(RecommendActivity.class);
        RecyclerView grid = a.findViewById(R.id.rv_recommend);
        RecyclerView top = a.findViewById(R.id.rv_recommend_top);
        // 62 contents: 50 on the first page, the rest and both banners on the second.
        until(() -> grid.getAdapter() != null);
        // 60 in the grid and 2 in the top row make the 62 contents.
        assertEquals(60, grid.getAdapter().getItemCount());
        assertEquals(2, top.getAdapter().getItemCount());
        until(() -> grid.getChildCount() > 0);
        assertEquals("App 1", text(grid.getChildAt(0)));

        // The app must be installed for its entry to launch it.
        ScreensTest.install(app, "com.example.app1", "App 1");
        grid.getChildAt(0).findViewById(R.id.rl_focus).performClick();
        // The app opens once the catalogue's ad before a launch has closed itself.
        assertTrue(ShadowDialog.getLatestDialog() instanceof StaticAdvDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds of looper time let the ad close, then the app's main activity is started.
        assertEquals(new ComponentName("com.example.app1", "com.example.app1.Main"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void guidelineListsTopicsAndOpensTextImageAndVideoGuides() throws Exception {
        // The IP entry opens system info, whose usage description opens the guideline screen.
        home().findViewById(R.id.ll_ip).performClick();
        next(SystemInfoActivity.class).findViewById(R.id.tv_use_desc).performClick();
        GuidelineActivity a = next(GuidelineActivity.class);
        RecyclerView topics = a.findViewById(R.id.rv_main_list);
        RecyclerView entries = a.findViewById(R.id.rv_sub_list);
        // The first topic's two entries, shown once loaded.
        until(() -> entries.getChildCount() == 2);
        assertEquals("Getting started", text(topics.getChildAt(0)));
        assertEquals("Videos", text(topics.getChildAt(1)));

        entries.getChildAt(0).performClick();
        GuidelineDialog dialog = (GuidelineDialog) ShadowDialog.getLatestDialog();
        assertEquals("Arrow keys move, OK opens, BACK returns.", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.dismiss();
        entries.getChildAt(1).performClick();
        // The second entry opens an image guide; the wait covers the image loading and being
        // shown.
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.img);
        until(() -> image.getDrawable() != null && image.getVisibility() == View.VISIBLE);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        topics.getChildAt(1).performClick();
        // Choosing the second topic replaces the entries; the wait ends only when its first entry
        // is shown.
        until(() -> entries.getChildCount() == 2 && "Topping up".equals(text(entries.getChildAt(0))));
        for (int i = 0; i < 2; i++) {
            // Both entries of the video topic play the same clip.
            entries.getChildAt(i).performClick();
            View video = ShadowDialog.getLatestDialog().findViewById(R.id.vv_video);
            until(() -> shadowOf((android.widget.VideoView) video).getVideoURIString() != null);
            assertEquals("https://youtube.example/videoplayback?id=clip1", shadowOf((android.widget.VideoView) video).getVideoURIString());
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resumeWithoutAPauseLeavesATextGuideShown() throws Exception {
        home().findViewById(R.id.ll_ip).performClick();
        next(SystemInfoActivity.class).findViewById(R.id.tv_use_desc).performClick();
        RecyclerView entries = next(GuidelineActivity.class).findViewById(R.id.rv_sub_list);
        until(() -> entries.getChildCount() == 2);
        entries.getChildAt(0).performClick();
        GuidelineDialog dialog = (GuidelineDialog) ShadowDialog.getLatestDialog();
        // An ad overlay that closes tells the players to resume, whether or not it paused them.
        app.sendBroadcast(new Intent("tvpay.launcher.player.resume"));
        // Two seconds in 100 ms steps for the broadcast to reach the dialog.
        for (int i = 0; i < 20; i++) {
            StartTest.idle(100);
        }
        // The text guide stays shown and the video area stays hidden after a resume that had no
        // pause before it.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sv_text).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.rl_video).getVisibility());
        dialog.dismiss();
    }
}
