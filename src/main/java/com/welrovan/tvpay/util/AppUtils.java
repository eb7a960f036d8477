/*
 * Holds the static content lists and state the screens share, plus helpers for scaling views,
 * network and device addresses, launching apps, opening files, drawing codes and formatting text.
 * Every view-sizing helper first calls measure, which resets the shared scaleX and scaleY from
 * that view's display, then multiplies the design-space numbers by them and truncates to whole
 * pixels. API settings come from a properties resource loaded once when the class is first used.
 */
package com.welrovan.tvpay.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.dialog.NoNetworkDialog;
import com.welrovan.tvpay.dialog.StaticAdvDialog;
import com.welrovan.tvpay.task.DrawableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * State shared by the screens (filled by ContentLoadTask) and helpers they share. Sizes are given
 * in a 1920x1080 design space and scaled to the screen.
 */
public final class AppUtils {

    /** Screen pixels per design unit, across and down; set from the display of each sized view. */
    public static float scaleX = 1, scaleY = 1;
    /** The window size of every BaseDialog: the whole screen. */
    public static int networkType = ViewGroup.LayoutParams.MATCH_PARENT, selectedIndex = ViewGroup.LayoutParams.MATCH_PARENT;

    /** True while SleepActivity is shown. */
    public static boolean isLoading;
    /** True when no package has a paid plan; lastUrl then holds no plan status. */
    public static boolean isReady;
    public static String lastUrl;
    /** Minutes between two dynamic ads. */
    public static int defaultHeight = 60;

    /**
     * Null until filled; showAdThenLaunch treats a null popupContents like an empty one.
     */
    public static List<Content> categoryContents, recommendContents, marqueeContents,
            historyContents, favoriteContents, searchContents, popupContents, topContents;
    public static Content logoContent, bannerContent, favoriteContent, selectedContent,
            recommendContent, historyContent, categoryContent, topContent;
    public static Object[] cachedItems;

    /**
     * Loaded in the static block; if reading fails the error is printed and the settings keep
     * whatever was read, possibly nothing, so getProperty may return null.
     */
    private static final Properties settings = new Properties();

    static {
        // A relative name, so the resource is looked up beside this class in its package.
        try (InputStream in = AppUtils.class.getResourceAsStream("settings.properties")) {
            settings.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AppUtils() {
    }

    /**
     * Recomputed from the view's display on every call; a 1280x720 screen gives about 0.667 on
     * both axes.
     */
    private static void measure(View v) {
        DisplayMetrics dm = v.getResources().getDisplayMetrics();
        scaleX = dm.widthPixels / 1920f;
        scaleY = dm.heightPixels / 1080f;
    }

    private static ViewGroup.LayoutParams params(View v) {
        measure(v);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // A view not yet in a layout has no params; a new MarginLayoutParams stands in, and the
        // caller sets it on the view.
        return lp != null ? lp : new ViewGroup.MarginLayoutParams(0, 0);
    }

    public static void setViewSize(View v, int w, int h) {
        ViewGroup.LayoutParams lp = params(v);
        // The cast truncates: 325 at scale 0.667 gives 216 pixels, not 217.
        lp.width = (int) (w * scaleX);
        lp.height = (int) (h * scaleY);
        v.setLayoutParams(lp);
    }

    public static void setViewWidth(View v, int w) {
        ViewGroup.LayoutParams lp = params(v);
        lp.width = (int) (w * scaleX);
        v.setLayoutParams(lp);
    }

    public static void setViewHeight(View v, int h) {
        ViewGroup.LayoutParams lp = params(v);
        lp.height = (int) (h * scaleY);
        v.setLayoutParams(lp);
    }

    public static void setViewMargin(View v, int l, int t, int r, int b) {
        ViewGroup.LayoutParams lp = params(v);
        // Only margin-capable params take margins; for any others the call changes nothing.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins((int) (l * scaleX), (int) (t * scaleY),
                    (int) (r * scaleX), (int) (b * scaleY));
            v.setLayoutParams(lp);
        }
    }

    public static void setViewPadding(View v, int l, int t, int r, int b) {
        // Padding is not part of the layout params, so measure is called directly.
        measure(v);
        v.setPadding((int) (l * scaleX), (int) (t * scaleY), (int) (r * scaleX), (int) (b * scaleY));
    }

    public static void setViewTextSize(TextView v, float size) {
        measure(v);
        // The smaller scale keeps text inside boxes scaled on both axes: on 1920x1200, size 30
        // stays 30 px. Pixel units skip the platform's density scaling.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * Math.min(scaleX, scaleY));
    }

    /** Sign-in and content API settings from the settings file shipped with the app. */
    public static AuthInfo buildAuthInfo() {
        // The storage folder is created under external storage on each call; mkdirs does nothing
        // if it exists.
        File folder = new File(Environment.getExternalStorageDirectory(), settings.getProperty("storage.folder"));
        folder.mkdirs();
        return new AuthInfo(settings.getProperty("api.root"), settings.getProperty("client.id"),
                settings.getProperty("client.secret"), folder.getAbsolutePath());
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return info != null && info.isConnected();
    }

    /** Shows the no-network dialog (unless it is showing) when there is no network. */
    public static boolean checkNetworkOrShowDialog(Context context) {
        if (isNetworkConnected(context)) {
            return true;
        }
        // NoNetworkDialog keeps one instance, so a new dialog opens only when none exists or the
        // current one is hidden.
        if (NoNetworkDialog.getInstance() == null || !NoNetworkDialog.getInstance().isShowing()) {
            new NoNetworkDialog(context).show();
        }
        return false;
    }

    /** The API services need the network. */
    public static boolean isServiceAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static String getIpv4Address() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces come in the system's order and the first non-loopback one with an
                // IPv4 address wins; any error yields an empty string.
                String ip = ipv4(ni);
                if (!ni.isLoopback() && ip.length() > 0) {
                    return ip;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getWifiIpAddressAlt() {
        try {
            // getByName gives null for an absent wlan0, which ipv4 turns into an empty string.
            return ipv4(NetworkInterface.getByName("wlan0"));
        } catch (Exception e) {
            return "";
        }
    }

    private static String ipv4(NetworkInterface ni) {
        // The first IPv4 address of the interface, or an empty string for null or none.
        if (ni != null) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address) {
                    return a.getHostAddress();
                }
            }
        }
        return "";
    }

    public static String getIpAddress2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // On Wi-Fi wlan0 is read directly; any other network type takes the first non-loopback
        // IPv4 address.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return getWifiIpAddressAlt();
        }
        return getIpv4Address();
    }

    /** Wi-Fi MAC address, e.g. "0A:1B:2C:3D:4E:5F"; empty when there is none. */
    public static String getMacAddress2() {
        try {
            // A missing wlan0 or hardware address throws, and the catch returns an empty string.
            byte[] mac = NetworkInterface.getByName("wlan0").getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // For a byte, %02X adds 256 to negative values, so 0xAB prints as "AB" rather than
                // a sign-extended number.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String readEthernetMacAddress() {
        // Reads the kernel's sysfs file for eth0; a missing file or an empty first line gives an
        // empty string.
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"))) {
            return reader.readLine().trim().toUpperCase();
        } catch (Exception e) {
            return "";
        }
    }

    /** Starts the package's launcher (className null) or the named activity; a toast on failure. */
    public static void launchApp(Context context, String packageName, String className) {
        Intent intent;
        if (className == null) {
            PackageManager pm = context.getPackageManager();
            // Apps that declare only a TV launcher have no normal launch intent, so the leanback
            // one is tried next.
            intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                intent = pm.getLeanbackLaunchIntentForPackage(packageName);
            }
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(packageName, className));
        }
        if (intent != null) {
            // NEW_TASK is needed when context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                e.printStackTrace();
            }
        }
        // Reached when no intent was found or starting it failed.
        Toast.makeText(context, context.getString(R.string.open_app_fail), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a static ad (a random one of popupContents) and launches the app when it closes; with
     * no ad the app is launched at once.
     */
    public static void showAdThenLaunch(final Context context, final String packageName, final String className) {
        List<Content> ads = popupContents;
        if (ads == null || ads.isEmpty()) {
            launchApp(context, packageName, className);
            return;
        }
        // Math.random() * size falls in [0, size), so the cast picks 0 to size-1; with 3 ads, 0.7
        // gives index 2.
        StaticAdvDialog dialog = new StaticAdvDialog(context, ads.get((int) (Math.random() * ads.size())));
        // The launch waits for dismissal, so the app starts however the ad is closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                launchApp(context, packageName, className);
            }
        });
        dialog.show();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Throws NameNotFoundException for a package that isn't installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens a downloaded file: an APK in the package installer, others by their type. */
    public static void openFile(Context context, File file) {
        String type;
        // The .apk check ignores case; other types come from the extension's MIME mapping.
        if (file.getName().toLowerCase().endsWith(".apk")) {
            type = "application/vnd.android.package-archive";
        } else {
            String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), type);
            } else {
                intent.setDataAndType(Uri.fromFile(file), type);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, no app for the type included, ends in this toast.
            Toast.makeText(context, context.getString(R.string.unable_open_file), Toast.LENGTH_LONG).show();
        }
    }

    /** A black on white code of the text, width x height pixels. */
    public static Bitmap createQrBitmap(String text, BarcodeFormat format, int width, int height) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix m = new MultiFormatWriter().encode(text, format, width, height, hints);
        // The pixel array follows the matrix's own size, which the writer may make differ from the
        // requested one.
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major: pixel (x, y) sits at y * w + x.
                pixels[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** A rectangle with rounded corners, a border and a fill. */
    public static Drawable createRoundRectDrawable(int strokeWidth, int strokeColor, int radius, int fillColor) {
        GradientDrawable d = DrawableUtils.createRoundedDrawable(GradientDrawable.RECTANGLE, radius, fillColor);
        d.setStroke(strokeWidth, strokeColor);
        return d;
    }

    /** The normal background, and the focused one (if any) while pressed or focused. */
    public static void setBackgroundSelector(View v, Drawable normal, Drawable focused) {
        // Without a focused drawable the background never changes with state.
        if (focused == null) {
            v.setBackground(normal);
        } else {
            // Pressed and focused both map to the focused drawable; the last pair holds normal.
            v.setBackground(DrawableUtils.createStateListDrawable(
                    new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, 0},
                    new Drawable[]{focused, focused, normal}));
        }
    }

    /** Seconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(int seconds) {
        // Negative input clamps to 0.
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            // 3725 seconds gives "1:02:05"; 125 gives "02:05".
            return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    /** Percent-encodes spaces and non-ASCII characters of a URL; null for a null or empty one. */
    public static String encodeUrl(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Printable ASCII except space is kept, '%' included; the UTF-8 bytes of non-ASCII
            // characters are negative as Java bytes and fall through to encoding.
            if (b > 0x20 && b < 0x7f) {
                sb.append((char) b);
            } else {
                // b & 0xff makes the byte unsigned for two hex digits: "é" becomes "%C3%A9", a
                // space "%20".
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** Hides the marquee overlay over other apps; nothing in the app shows one. */
    public static void hideMarquee() {
    }
}
