/*
 * Checks a remote endpoint for a newer build of an app, asks the user whether to download it,
 * fetches the package file and opens the system installer on it. check() runs an AsyncTask that
 * sends the package name and versionCode with User-Agent and X-Device-Id headers, parses the JSON
 * reply into an Item, and then builds the confirmation dialog on the main thread. The Ok button
 * enqueues a DownloadRequest on the FileDownloader, and mDownloadCallback shows, updates and
 * dismisses a ProgressDialog and starts the install intent. Dialog text, cancelability and
 * listeners are read when the reply arrives, so set them before calling check(). A main-looper
 * Handler holds a second, message-driven path that uses the platform DownloadManager and shares
 * the progressDialog field with the callback.
 */
package krc.app.update;

import com.net.util.DownloadCallback;
import com.net.util.DownloadRequest;
import com.net.util.FileDownloader;
import com.net.util.OkHttpEngine;
import com.net.util.Priority;

import okhttp3.OkHttpClient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import krc.app.update.notificator.R;

import org.json.JSONObject;

public class SoftwareChecker {
    private static final String TAG = "krc.app.update.SoftwareChecker";
    /**
     * Sent as the first token of the User-Agent header built in check().
     */
    private static final String SOFTWARE_CHECKER_VERSION = "1.1.6";

    private Context context;
    private DownloadManager downloadManager;
    /**
     * Receives the id returned by mDownloadManager.enqueue in the Ok handler; the handler's
     * failure cases pass it to the platform DownloadManager's remove.
     */
    private long downloadId;
    /**
     * Read by the handler's install case, which parses it with Uri.parse and, on N and later, with
     * new URI, so it must hold a URI string such as a file: URI rather than a bare path.
     */
    private String downloadPath;
    /**
     * If this is still null when the reply arrives, onPostExecute writes the resource title into
     * it, so later checks reuse that title.
     */
    private String confirmDialogTitle;
    /**
     * If this is null when the first dialog is built, the server's description is stored here, so
     * later checks on the same instance show that stored text instead of the new reply's
     * description.
     */
    private String confirmDialogDescription;
    /**
     * Passed to setCancelable on the confirmation dialog. Dismissing a cancelable dialog with back
     * calls no listener, because only the two buttons have handlers.
     */
    private boolean dialogCancelable = true;
    /**
     * Shared by the handler and mDownloadCallback. Each start path creates a fresh dialog and
     * overwrites this reference.
     */
    private ProgressDialog progressDialog;
    private Thread progressChecker;
    private OnUpdateAvailableListener onUpdateAvailableListener;
    private OnUpdateStartedListener onUpdateStartedListener;

    private DialogListener mDialogListener;

    /**
     * Package whose version is reported to the server. When null, doInBackground looks up the
     * running app's own package and caches it here for later checks.
     */
    private PackageInfo pInfo;
    /**
     * Base URL with no query. check() appends the query, so a base of api/check with package a.b
     * and versionCode 12 becomes api/check?identifier=a.b&version=12.
     */
    private String apiUrl;

    /**
     * Called right after the confirmation dialog is shown, and only when the server reported an
     * update.
     */
    public interface OnUpdateAvailableListener {
        void onUpdateAvailable(SoftwareChecker checker);
    }

    /**
     * Called when the user presses Ok, before the download request is built and enqueued.
     */
    public interface OnUpdateStartedListener {
        void onUpdateStarted(SoftwareChecker checker);
    }

    /**
     * Defaults to -1 until setResultInfo stores a caller-supplied code.
     */
    private int mRequestCode = -1;

    private Activity mActivity;
    /**
     * 版本检测对话框监听接口
     * */
    public interface DialogListener{
        /**
         * Fired first in the Ok handler, before onUpdateStarted and before the download is
         * enqueued.
         */
        void onPositiveButtonClick();
        /**
         * Fired only by the Cancel button. Back-key dismissal of a cancelable dialog does not
         * reach it.
         */
        void onNegativeButtonClick();
        /**
         * Fired before the progress dialog is dismissed and the installer intent is started.
         */
        void onDownloadSuccess();
        /**
         * Fired by the callback's onFailure and by the handler's failure cases.
         */
        void onDownloadFail();
    }

    /**
     * Passes a null PackageInfo, so check() resolves the calling app's own package on its first
     * run.
     */
    public SoftwareChecker (final Context context, final String apiUrl) {
        this(context, apiUrl, null);
    }

    /**
     * Looks up the platform DownloadManager service, which the handler uses. It also builds a
     * FileDownloader on a new OkHttpClient with default settings, which the Ok button uses, so
     * each checker instance owns its own client.
     */
    public SoftwareChecker (final Context context, final String apiUrl, final PackageInfo info) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.apiUrl = apiUrl;
        this.pInfo = info;

        mDownloadManager = new FileDownloader.Builder()
                .setContext(context)
                .setEngine(OkHttpEngine.create(new OkHttpClient.Builder().build())) // 设置引擎实例
                .build();
    }

    /**
     * 设置确认对话框标题
     * @param confirmDialogTitle 对话标题
     */
    public void setConfirmDialogTitle(String confirmDialogTitle){
        this.confirmDialogTitle = confirmDialogTitle;
    }

    /**
     * 设置确认对话框内容
     * @param confirmDialogDescription 对话内容
     */
    public void setConfirmDialogDescription(String confirmDialogDescription){
        this.confirmDialogDescription = confirmDialogDescription;
    }

    /**
     * 设置对话框是否可以被取消
     * @param dialogCancelable 是否可以被取消
     */
    public void setDialogCancelable(boolean dialogCancelable) {
        this.dialogCancelable = dialogCancelable;
    }

    /**
     * 设置对话框监听器
     * @param dialogListener 对话框监听器
     */
    public void setDialogListener(DialogListener dialogListener){
        this.mDialogListener = dialogListener;
    }

    /**
     * 设置回调Activity和回调RequestCode
     * */
    public void setResultInfo(Activity activity, int requestCode){
        this.mActivity = activity;
        this.mRequestCode = requestCode;
    }

    /**
     * Returns at once. The package lookup and HTTP request run in the background, and the dialog
     * is built in onPostExecute on the main thread. Each call starts a new task, so calling twice
     * can show two dialogs.
     */
    @SuppressLint("NewApi")
    public void check() {
        AsyncTask<Context, Void, Item> checker = new AsyncTask<Context, Void, Item>(){

            @Override
            protected Item doInBackground(Context... params) {
                try {
                    // Resolved on the background thread on the first run only, then cached in
                    // pInfo for later calls.
                    if(pInfo == null) {
                        pInfo = params[0].getPackageManager().getPackageInfo(params[0].getPackageName(), 0);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Fail to get package manager, unable to continue update process.", e);
                    // A null result makes onPostExecute return without showing a dialog or calling
                    // any listener.
                    return null;
                }

                // With Android 9, package a.b at version 2.0 and locale en_US, this yields
                // SoftwareChecker/1.1.6 (Android 9; a.b/2.0; en_US) followed by the device model.
                String ua = String.format("SoftwareChecker/%s (Android %s; %s/%s; %s) %s",
                        SOFTWARE_CHECKER_VERSION, Build.VERSION.RELEASE,
                        pInfo.packageName, pInfo.versionName,
                        Locale.getDefault(), Build.MODEL);

                // The values are inserted without URL encoding. The version sent is the integer
                // versionCode, not versionName.
                String requestURL = String.format("%s?identifier=%s&version=%s", apiUrl,
                        pInfo.packageName, pInfo.versionCode);

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(requestURL).openConnection();
                    connection.setRequestProperty("User-Agent", ua);
                    // The id is a colon-free, upper-case MAC string, or twelve zeros when none is
                    // found.
                    connection.setRequestProperty("X-Device-Id", getDeviceId());
                    // Only the read timeout is set here. Connecting uses the platform default
                    // timeout.
                    connection.setReadTimeout(5 * 1000);

                    // getResponseCode returns -1 only when the reply is not valid HTTP. Any real
                    // status goes on to getInputStream, which throws IOException for error
                    // statuses such as 404, and that exception lands in the catch below.
                    if(connection.getResponseCode() != -1) {
                        Reader jsonReader = new InputStreamReader(connection.getInputStream(), "utf-8");
                        StringBuilder sb = new StringBuilder();
                        char[] buffer = new char[1024];
                        int len;
                        // Reads 1024-char chunks until read returns -1 at end of stream.
                        while((len = jsonReader.read(buffer)) > -1) {
                            sb.append(buffer, 0, len);
                        }
                        jsonReader.close();

                        connection.disconnect();

                        // A malformed body makes the JSONObject constructor throw JSONException,
                        // which the catch turns into a null result.
                        JSONObject json = new JSONObject(sb.toString());
                        Log.d(TAG, String.format("Update server response = %s", json.toString(4)));
                        // This checks the status field inside the JSON body, not the HTTP code. A
                        // missing field makes optInt return 0, which is treated as no update.
                        if(200 != json.optInt("status")) {
                            return null;
                        }

                        // optString returns an empty string for a missing key, so url and
                        // description can be empty but never null.
                        Item item = new Item();
                        item.url = json.optString("url");
                        item.description = json.optString("description");
                        item.version = json.optString("version");
                        return item;
                    }

                    // Routes the -1 case into the same catch, so every failure ends as a logged
                    // warning and a null result.
                    throw new IOException("Server didn't response as respected, try again later.");
                } catch (Exception e) {
                    Log.w(TAG, "Exception occurred when trying to connect to target resource (" + requestURL + "), try again later.", e);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Item item) {
                // A null item means no update or a failure, so nothing is shown.
                if(item == null)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if(null == confirmDialogTitle){
                    confirmDialogTitle = context.getString(R.string.title_software_update_available);
                }
                if(null == confirmDialogDescription){
                    confirmDialogDescription = item.description;
                }
                builder.setTitle(confirmDialogTitle);
                builder.setMessage(confirmDialogDescription);
                builder.setCancelable(dialogCancelable);
                // The output file is named by the last path segment of the reply's url, so a url
                // ending in files/app-2.apk is saved as app-2.apk in the public Downloads
                // directory. The request allows 5 retries, a 2 s connect timeout and a 1 s read
                // timeout, and reports through mDownloadCallback.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mDialogListener != null){
                            mDialogListener.onPositiveButtonClick();
                        }
                        if(onUpdateStartedListener != null) {
                            onUpdateStartedListener.onUpdateStarted(SoftwareChecker.this);
                        }

                        Uri uri = Uri.parse(item.url);
                        File path = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS);
                        File outFile = new File(path, uri.getLastPathSegment());

                        DownloadRequest request = new DownloadRequest.Builder()
                                .setUrl(item.url)
                                .setRetry(5)
                                .setConnectTimeout(2L, TimeUnit.SECONDS) // 设置连接超时
                                .setReadTimeout(1L, TimeUnit.SECONDS) // 设置读取超时
                                .setPriority(Priority.HIGH)
                                .setNetworkTypes(1)
                                .setDestination(outFile.getAbsolutePath())
                                .setCallback(mDownloadCallback)
                                .build();

                        // The int id from the FileDownloader is widened into the long downloadId
                        // field.
                        downloadId = mDownloadManager.enqueue(request);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mDialogListener != null){
                            mDialogListener.onNegativeButtonClick();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                // A dialog whose context is not an Activity has no window token. It is given an
                // overlay window type instead: TYPE_APPLICATION_OVERLAY from O onward,
                // TYPE_SYSTEM_ALERT on M through N_MR1, and no change below M.
                if (!(context instanceof Activity)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                        } else {
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        }
                    }
                }

                dialog.show();
                if(onUpdateAvailableListener != null) {
                    onUpdateAvailableListener.onUpdateAvailable(SoftwareChecker.this);
                }

                super.onPostExecute(item);
            }
        };

        // From Honeycomb on, the default execute is serial across the whole app, so the thread
        // pool keeps this check from queuing behind other AsyncTasks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            checker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        } else {
            checker.execute(context);
        }
    }

    /**
     * Returns null when there is no active network, not the zero fallback. For Wi-Fi it uses the
     * connection's MAC. For Ethernet it reads eth0's address file. Either way colons are removed
     * and letters upper-cased, so aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF.
     */
    private String getDeviceId() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return null;
        }
        String deviceId = null;
        switch (ni.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                if (null != wifiInfo) {
                    String mac = wifiInfo.getMacAddress();
                    deviceId = mac != null ? mac.replace(":", "").toUpperCase(Locale.ENGLISH) : mac;
                    Log.d(TAG, "wifi mac address: " + deviceId);
                }
                break;

            case ConnectivityManager.TYPE_ETHERNET:
                try {
                    StringBuilder sb = new StringBuilder();
                    FileReader reader = new FileReader("/sys/class/net/eth0/address");
                    // Seventeen characters is the length of a six-byte MAC written as
                    // colon-separated hex pairs.
                    for (int i = 0; i < 17; i++) {
                        sb.append((char)reader.read());
                    }
                    reader.close();
                    String mac = null;
                    Log.d(TAG, "ethernet mac address: " + mac);
                    deviceId = sb.toString().replace(":", "").toUpperCase(Locale.ENGLISH);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to get ethernet mac address", e);
                }
                break;
        }

        // Reached when the Wi-Fi info or MAC is missing, the network is of another type, or the
        // file read failed.
        if (deviceId == null) {
            deviceId = "000000000000";
        }

        return deviceId;
    }

    /**
     * Returns a File in target whose name does not exist yet. If app.apk exists it tries
     * app-1.apk, then app-2.apk, and so on. A name with no dot, such as app, becomes app-1.
     */
    private File generateAvailableFile(final File target, String wanted) {
        // Splits at the last dot, so a.b.apk keeps a.b as its base name and apk as its extension.
        int dot = wanted.lastIndexOf(".");
        String[] parts = new String[2];
        String formatName;
        if (dot != -1) {
            formatName = "%s-%s.%s";
            parts[0] = wanted.substring(0, dot);
            parts[1] = wanted.substring(dot + 1, wanted.length());
        } else {
            formatName = "%s-%s";
            parts[0] = wanted;
            parts[1] = "";
        }

        // Append -1, -2, ... to the base name until no file of that name exists.
        int i = 0;
        while(new File(target, wanted).exists()) {
            i++;
            wanted = String.format(formatName, parts[0], i, parts[1]);
        }
        return new File(target, wanted);
    }

    /**
     * Scans getInstalledApplications(0) in order and returns true on the first exact package-name
     * match, or false after the whole list.
     */
    public static boolean isPackageExisted(final Context ctx, final String targetPackage){
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = ctx.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the package is not installed.
     */
    public static PackageInfo getPackageInfo(final Context context, final String packageName) {
        final PackageManager pm = context.getPackageManager();

        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // we don't have it
        }

        return pi;
    }

    public void setOnUpdateAvailableListener(OnUpdateAvailableListener onUpdateAvailableListener) {
        this.onUpdateAvailableListener = onUpdateAvailableListener;
    }

    public void setOnUpdateStartedListener(OnUpdateStartedListener onUpdateStartedListener) {
        this.onUpdateStartedListener = onUpdateStartedListener;
    }

    /**
     * Bound to the main looper, so messages sent from any thread touch the dialogs on the UI
     * thread. Each case is chosen by msg.what.
     */
    final private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                    /** Start to Download **/
                case 100:
                    // Creates and shows a progress dialog. Cancelling it posts a 400 message back
                    // to this handler, which runs the failure cleanup below.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Downloading...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            handler.sendEmptyMessage(400);
                        }
                    });

                    if (!(context instanceof Activity)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            } else {
                                progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            }
                        }
                    }

                    progressDialog.show();
                    break;
                    /** Start to Download **/

                case 200:
                    // Notifies the listener, dismisses the progress dialog and starts the
                    // installer on downloadPath.
                    if(null != mDialogListener) {
                        mDialogListener.onDownloadSuccess();
                    }

                    progressDialog.dismiss();

                    Log.d(TAG, "Install apk: " + downloadPath);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On N and later, the File is turned into a content URI through
                            // FileProvider with authority packageName + ".fileprovider", and read
                            // permission is granted. That authority must match a provider declared
                            // in the app's manifest.
                            File f = new File(new URI(downloadPath));
                            Uri contentUri = FileProvider.getUriForFile(context,
                                    context.getPackageName() + ".fileprovider",
                                    f);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.parse(downloadPath),
                                    "application/vnd.android.package-archive");
                        }
                        context.startActivity(intent);
                    } catch (URISyntaxException e) {
                        // Only new URI throws this. The installer is then not started.
                        e.printStackTrace();
                    }
                    break;
                case 400:
                    // Notifies the listener, dismisses the dialog, interrupts progressChecker and
                    // removes downloadId from the platform DownloadManager.
                    if(null != mDialogListener) {
                        mDialogListener.onDownloadFail();
                    }
                    progressDialog.dismiss();
                    progressChecker.interrupt();
                    downloadManager.remove(downloadId);
                    break;

                case 1000:
                    // arg1 is taken as a percentage against ProgressDialog's default maximum of
                    // 100.
                    progressDialog.setProgress(msg.arg1);
                    break;

                case 401:
                    // arg1 carries a DownloadManager error code. ERROR_INSUFFICIENT_SPACE opens a
                    // dialog that offers the system downloads list. Any other code shows a generic
                    // error with the code formatted into the message.
                    if(null != mDialogListener) {
                        mDialogListener.onDownloadFail();
                    }
                    progressDialog.dismiss();
                    downloadManager.remove(downloadId);

                    switch (msg.arg1) {
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(R.string.insufficient_space_title)
                                    .setMessage(R.string.insufficient_space_message)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // FLAG_ACTIVITY_NEW_TASK is needed because context may
                                            // not be an Activity.
                                            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create();

                            if (!(context instanceof Activity)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                    } else {
                                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                    }
                                }
                            }

                            alertDialog.show();
                            break;
                        default:
                            if(null != mDialogListener) {
                                mDialogListener.onDownloadFail();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.title_error);
                            builder.setMessage(context.getString(R.string.unhandled_error_message,
                                    msg.arg1));
                            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog errorDialog = builder.create();
                            if (!(context instanceof Activity)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        errorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                    } else {
                                        errorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                    }
                                }
                            }

                            errorDialog.show();
                    }
                    break;
            }
            // Runs after every case, including unknown what values, which no case handles.
            super.handleMessage(msg);
        }
    };

    /**
     * The FileDownloader used by the Ok button, separate from the platform downloadManager field
     * that the handler uses.
     */
    private FileDownloader mDownloadManager;
    private int mDownloadId;

    /** Downloading callback **/
    private DownloadCallback mDownloadCallback = new DownloadCallback() {
        @Override
        public void onStart(final int downloadId, long totalBytes) {
            Log.e(TAG, "mDownloadCallback onStart");

            // Each start creates a new dialog. Cancelling it asks the FileDownloader to cancel
            // this downloadId.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Downloading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mDownloadManager.cancel(downloadId);
                }
            });

            if (!(context instanceof Activity)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                }
            }

            progressDialog.show();
        }

        @Override
        public void onRetry(int downloadId) {
            Log.e(TAG, "mDownloadCallback onRetry");
        }

        @Override
        public void onProgress(final int downloadId, long bytesWritten, long totalSize) {
            Log.e(TAG, "mDownloadCallback onProgress");
            // The division is done in float, so 512000 of 1024000 bytes gives 50. A totalSize of 0
            // makes the quotient infinite, or NaN when nothing has been written, and the int cast
            // turns that into Integer.MAX_VALUE or 0.
            int percent = (int) (bytesWritten * 100.0f / totalSize);
            // A full 100 is reported to the bar as 0.
            if (percent == 100) {
                percent = 0;
            }
            progressDialog.setProgress(percent);
        }

        @Override
        public void onSuccess(final int downloadId, String filePath) {
            if(null != mDialogListener) {
                mDialogListener.onDownloadSuccess();
            }
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Log.e(TAG, "mDownloadCallback onSuccess filePath : " + filePath);
            File download = new File(filePath);
            Log.d(TAG, "file path: " + download.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider",
                        download);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(download),
                        "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        }

        @Override
        public void onFailure(final int downloadId, int statusCode, String errMsg) {
            Log.e(TAG, "mDownloadCallback onFailure statusCode : " + statusCode + ",errMsg:" + errMsg);
            if(null != mDialogListener) {
                mDialogListener.onDownloadFail();
            }
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Holds the parsed reply. Every field comes from optString, so a missing key becomes an empty
     * string.
     */
    private static class Item {
        String url;
        String description;
        String version;
    }
}
