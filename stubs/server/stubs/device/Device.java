/*
 * Stand-in for the TV box and its remote control: the start example. It is not part of the app.
 * It starts the stand-in server, launches the manifest's launcher activity under Robolectric with
 * the settings that point the app's hosts at that server, then reads remote-control commands from
 * standard input and prints what is on screen after each. Like the system, it starts the activities
 * that the app asks for and hands results back; intents for other apps are only printed. Its web
 * view is Browser (pages and downloads through the stand-in server).
 *
 * Commands: up down left right enter back menu 0-9 | long KEY (held for a second) | wait SECONDS | start CLASS [key=value|key=@CONTENT_ID ...]
 *           | action ACTION [uri] | broadcast ACTION [uri] [key=v1,v2 ...] (string array extras)
 *           | install PACKAGE (an app with a launcher activity) | usb NAME (a USB stick plugged in) | unplug (the sticks pulled out)
 *           | type TEXT (as the on-screen keyboard sends it: digits as number keys, other text into the focused field)
 *           | network none|wifi|ethernet|mobile (the box's active network)
 *           | skip SECONDS (they pass on the box's clock at once, as on a box left alone)
 *           | swipe X1 Y1 X2 Y2 (a finger on the touch screen; the same point twice is a tap)
 *           | release VERSION (the update server then holds that release of the launcher, with its APK)
 *           | shot FILE.png | screen | quit
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drarito.api.tools.ContentAPI;
import com.welrovan.tvpay.util.AppUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.server.StubServer;
import stubs.server.UpdateService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi", shadows = {Decoder.class, TvResources.class, DeviceParts.Compositor.class, Browser.class})
public class Device {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Device.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (System.getenv("DEVICE_LOG") != null) {
            ShadowLog.stream = System.out;
        }
        StubServer.start();
        // The box sets its clock from the network.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Decoder.install();
        ShadowChoreographer.setPaused(true);
        // A box driven by a remote control is never in touch mode: a new window's view can take the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The public folders (Downloads...) are in the external storage, as on the box.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        // The box's own settings app, which the no-network dialog opens.
        install("com.android.hisiliconsetting");
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(home, 0);
        launch(new Intent(home).setClassName(app, launchers.get(0).activityInfo.name));
        // Signing in takes a while on a box without Wi-Fi (the MAC is looked for first).
        for (int t = 0; t < 60 && stack.size() > 0 && stack.get(0).get().getClass().getName().equals(launchers.get(0).activityInfo.name); t++) {
            settle(1000);
        }
        settle(1000);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "quit": return;
                case "wait":
                    for (int s = Integer.parseInt(w[1]); s > 0; s--) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                        settle(50);
                    }
                    break;
                case "skip":
                    // Background work (loading, downloads) keeps up minute by minute.
                    for (long s = Long.parseLong(w[1]); s > 0; s -= 60) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(s, 60)));
                        settle(20);
                    }
                    break;
                case "network": {
                    // A cable or Wi-Fi change: the box's active network, then the system's broadcast.
                    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                    int type = w[1].equals("wifi") ? ConnectivityManager.TYPE_WIFI
                            : w[1].equals("ethernet") ? ConnectivityManager.TYPE_ETHERNET : ConnectivityManager.TYPE_MOBILE;
                    shadowOf(cm).setActiveNetworkInfo(w[1].equals("none") ? null : ShadowNetworkInfo.newInstance(
                            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    break;
                }
                case "start": {
                    Intent i = new Intent().setClassName(app, w[1].startsWith(".") ? app.getPackageName() + w[1] : w[1]);
                    for (int k = 2; k < w.length; k++) {
                        String[] kv = w[k].split("=", 2);
                        if (kv[1].startsWith("@")) {
                            // A content of the server by its id, as the app's content API gives it.
                            i.putExtra(kv[0], (Parcelable) new ContentAPI(app, AppUtils.buildAuthInfo()).getContentDetail(kv[1].substring(1)).getResult());
                        } else {
                            i.putExtra(kv[0], kv[1]);
                        }
                    }
                    launch(i);
                    break;
                }
                case "action":
                    launch(new Intent(w[1], w.length > 2 ? Uri.parse(w[2]) : null).setPackage(app.getPackageName()));
                    break;
                case "broadcast": {
                    Intent i = new Intent(w[1]);
                    for (int k = 2; k < w.length; k++) {
                        String[] kv = w[k].split("=", 2);
                        if (kv.length == 1) {
                            i.setData(Uri.parse(kv[0]));
                        } else {
                            i.putExtra(kv[0], kv[1].split(","));
                        }
                    }
                    app.sendBroadcast(i);
                    break;
                }
                case "install": install(w[1]); break;
                case "usb": {
                    // A USB stick NAME plugged in: a removable volume with one file, then the system's broadcast.
                    File stick = new File(Environment.getStorageDirectory(), w[1]);
                    stick.mkdirs();
                    Files.write(new File(stick, "readme.txt").toPath(), w[1].getBytes());
                    shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume(w[1], stick, stick, w[1],
                            false, true, false, true, false, 0, Process.myUserHandle(), null, w[1], Environment.MEDIA_MOUNTED));
                    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
                    break;
                }
                case "unplug":
                    // Every USB stick pulled out: no removable volume is left, then the system's broadcast.
                    shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
                    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getStorageDirectory())));
                    break;
                case "long": key(w[1], true); break;
                case "swipe": swipe(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4])); break;
                case "type":
                    for (char d : w[1].toCharArray()) {
                        if (d >= '0' && d <= '9') {
                            key(String.valueOf(d), false);
                        } else {
                            commit(String.valueOf(d));
                        }
                        settle(50);
                    }
                    break;
                case "release":
                    // That release of the launcher itself, with an APK of 300 KB.
                    UpdateService.publish(app.getPackageName(), Integer.parseInt(w[1]), "Version " + w[1] + " of the launcher", new byte[300_000]);
                    break;
                case "shot": shot(w[1]); break;
                case "screen": break;
                default: key(w[0], false);
            }
            settle(1500);
            print();
        }
    }

    /** An app with one launcher activity, PACKAGE.MainActivity, as a box has. */
    private static void install(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, new IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
        System.out.println("system: installed " + c.flattenToShortString());
    }

    private void launch(Intent intent) {
        List<ResolveInfo> r = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (r.isEmpty()) {
            System.out.println("system: no activity of this app for " + intent);
            return;
        }
        try {
            Class<? extends Activity> c = Class.forName(r.get(0).activityInfo.name).asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    ActivityController<? extends Activity> old = stack.remove(stack.size() - 1);
                    old.get().finish();
                    old.pause().stop().destroy();
                }
            } else if (!stack.isEmpty()) {
                top().pause();
            }
            ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, intent);
            stack.add(ctl);
            ctl.setup();
            System.out.println("system: started " + c.getSimpleName());
        } catch (ClassNotFoundException e) {
            System.out.println("system: " + e);
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private static final Map<String, Integer> KEYS = new TreeMap<>();
    static {
        KEYS.put("up", KeyEvent.KEYCODE_DPAD_UP);
        KEYS.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
        KEYS.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
        KEYS.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
        KEYS.put("enter", KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put("back", KeyEvent.KEYCODE_BACK);
        KEYS.put("menu", KeyEvent.KEYCODE_MENU);
        for (int d = 0; d <= 9; d++) {
            KEYS.put(String.valueOf(d), KeyEvent.KEYCODE_0 + d);
        }
    }

    /**
     * A key goes to the topmost window, which has the input focus, as on the device: through its
     * view root, which moves the focus on arrows that no view takes.
     */
    private void key(String name, boolean held) {
        Integer code = KEYS.get(name);
        if (code == null) {
            System.out.println("unknown command: " + name);
            return;
        }
        List<View> ws = windows();
        for (View w : ws) {
            if (w.hasWindowFocus() != (w == ws.get(ws.size() - 1))) {
                ((ShadowViewRootImpl) Shadow.extract(w.getViewRootImpl())).callWindowFocusChanged(!w.hasWindowFocus());
            }
        }
        View root = ws.get(ws.size() - 1);
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        if (held) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Text from the on-screen keyboard: committed through the focused field's input connection. */
    private void commit(String text) {
        List<View> ws = windows();
        View focus = ws.get(ws.size() - 1).findFocus();
        InputConnection ic = focus == null ? null : focus.onCreateInputConnection(new EditorInfo());
        if (ic == null) {
            System.out.println("no text field has the focus");
            return;
        }
        ic.commitText(text, 1);
    }

    /** A finger on the touch screen: down at one point, up at the other 0.1 s later (a tap at the same point). */
    private void swipe(float x1, float y1, float x2, float y2) {
        List<View> ws = windows();
        long t = SystemClock.uptimeMillis();
        float[][] at = {{x1, y1}, {(x1 + x2) / 2, (y1 + y2) / 2}, {x2, y2}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int k = 0; k < 3; k++) {
            MotionEvent e = MotionEvent.obtain(t, t + 50 * k, actions[k], at[k][0], at[k][1], 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            ws.get(ws.size() - 1).getViewRootImpl().dispatchInputEvent(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> all = new ArrayList<>();
            for (View v : (List<View>) f.get(WindowManagerGlobal.getInstance())) {
                if (v.getWindowVisibility() == View.VISIBLE && v.isShown()) {
                    all.add(v);
                }
            }
            // An activity's base window stays below the other windows of that activity (a dialog
            // shown in its onCreate is added first), as the window manager orders them.
            for (int i = 0; i < all.size(); i++) {
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) all.get(i).getLayoutParams();
                for (int j = 0; j < i && p.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION; j++) {
                    if (((WindowManager.LayoutParams) all.get(j).getLayoutParams()).token == p.token) {
                        all.add(j, all.remove(i));
                        break;
                    }
                }
            }
            return all;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and lets background work finish; acts as the system for started activities. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The box's clock goes on as real time passes; frames come at its display's pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            system();
            DeviceParts.services();
            Thread.sleep(20);
            // The device clock keeps up with real time, so delayed work on other loopers runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void system() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && !app.getPackageName().equals(next.getComponent().getPackageName())
                    || app.getPackageManager().queryIntentActivities(next, 0).isEmpty()
                    || next.getComponent() == null && next.getPackage() == null) {
                System.out.println("system: intent for another app: " + next);
            } else {
                launch(next);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                Activity done = c.get();
                c.pause().stop().destroy();
                System.out.println("system: finished " + done.getClass().getSimpleName());
                if (i > 0 && i == stack.size()) {
                    Activity under = stack.get(i - 1).get();
                    // A result goes back only to the activity that asked this one for it.
                    ShadowActivity.IntentForResult asked = shadowOf(under).peekNextStartedActivityForResult();
                    if (asked != null && asked.intent.filterEquals(done.getIntent())) {
                        shadowOf(under).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    }
                    stack.get(i - 1).resume();
                }
            }
        }
    }

    private int toastsPrinted;

    private void print() {
        List<View> ws = windows();
        StringBuilder sb = new StringBuilder();
        for (View w : ws) {
            sb.append("[window ").append(w.getClass().getSimpleName()).append("]\n");
            texts(w, sb);
        }
        // Toasts shown since the last print.
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            sb.append("[toast] ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsPrinted)), "text")).append('\n');
        }
        View focus = null;
        if (!ws.isEmpty()) {
            focus = ws.get(ws.size() - 1).findFocus();
        }
        sb.append("focus: ").append(describe(focus));
        System.out.println(sb);
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(describe(v)).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static String describe(View v) {
        if (v == null) {
            return "none";
        }
        String id = "";
        try {
            id = v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId()) + " ";
        } catch (RuntimeException e) {
            id = "#" + v.getId() + " ";
        }
        String text = v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : "";
        return v.getClass().getSimpleName() + " " + id + text;
    }

    private void shot(String file) throws Exception {
        List<View> ws = windows();
        Bitmap b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (View w : ws) {
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            // A window is placed by its gravity, as the window manager does.
            int g = ((WindowManager.LayoutParams) w.getLayoutParams()).gravity;
            at[0] += (g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? (b.getWidth() - w.getWidth()) / 2 : 0;
            at[1] += (g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? (b.getHeight() - w.getHeight()) / 2 : 0;
            c.save();
            c.translate(at[0], at[1]);
            w.draw(c);
            c.restore();
        }
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("wrote " + file + " at " + SystemClock.uptimeMillis());
    }
}
