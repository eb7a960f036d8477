/*
 * Downloads the file at a TitlePair's subtitle URL into the public Downloads directory through a
 * FileDownloadManager and reports the outcome to a listener. The background step only probes the
 * content type, picks a file name and queues the request, so the result arrives later through
 * downloadCallback, not onPostExecute. A static map keyed by the URL tracks running downloads: the
 * constructor adds an entry, and success, failure, a rejected file name or cancellation remove it.
 */
package com.welrovan.tvpay.io;

import okhttp3.OkHttpClient;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovan.tvpay.model.TitlePair;
import com.welrovan.tvpay.R;
import com.net.util.DownloadPriority;
import com.net.util.FileDownloadCallback;
import com.net.util.FileDownloadManager;
import com.net.util.FileDownloadRequest;
import com.net.util.OkHttpEngine;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * 檔案下載任務
 *
 */
public class DownloadTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Keyed by subtitle URL; an entry exists from construction until the download ends or the task
     * is cancelled.
     */
    public static HashMap<String, TitlePair> activeTasks = new HashMap<>();
    private Context context;
    private TitlePair item;
    private DownloadListener2 listener;
    private ProgressBar progressBar;
    private TextView progressText;
    private FileDownloadManager downloader;
    private FileDownloadCallback downloadCallback = new FileDownloadCallback() {
        @Override
        public void onStart(int downloadId, long totalBytes) {
            Log.e("DownloadTask","mDownloadCallback onStart");
        }

        @Override
        public void onRetry(int downloadId) {
            Log.e("DownloadTask","mDownloadCallback onRetry");
        }

        @Override
        public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
            // Integer percentage: 512 of 1024 bytes gives 50. A full 100 is shown as 0, so a
            // finished bar reads empty.
            int progress = (int) (bytesWritten * 100.0f / totalBytes);
            if(progress == 100) progress = 0;
            Log.e("DownloadTask","mDownloadCallback onProgress :"+progress);

            if (progressBar != null && progressText != null) {
                progressBar.setProgress(progress);
                progressText.setText(progress + context.getString(R.string.percent));
            }

        }

        @Override
        public void onSuccess(int downloadId, String path) {
            // path becomes the File given to the listener; the map entry is removed after the
            // listener has run.
            listener.onFinished(true,new File(path));
            activeTasks.remove(item.getSubtitle());
        }

        @Override
        public void onFailure(int downloadId, int statusCode, String errMsg) {
            listener.onFinished(false, null);
            activeTasks.remove(item.getSubtitle());
        }
    };

    public DownloadTask(Context context, DownloadListener2 listener, TitlePair item) {
        this.context = context;
        this.listener = listener;
        this.item = item;

        activeTasks.put(this.item.getSubtitle(), this.item);
        downloader = new FileDownloadManager.Builder().context(context).engine(OkHttpEngine.create(new OkHttpClient.Builder().build())).build();
    }

    public static boolean isActive(String url) {
        return activeTasks.get(url) != null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onPrepare();
    }

    @Override
    protected Void doInBackground(Void... params) {
        startDownload(params);
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    protected Void startDownload(Void... voids) {
        File apkFile;
        String contentType = null;
        try {
            // Reading the content type makes a request only to learn the type; any error leaves
            // contentType null, and the name then comes from the URL.
            URL url = new URL(item.getSubtitle());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            contentType = connection.getContentType();
            connection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        File downloadDir = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // APK or generic binary types get the title plus .apk; anything else uses the URL's last
        // path segment, e.g. a URL ending /files/app.zip gives app.zip, and a URL with no path
        // gives null.
        if (contentType != null && (contentType.equalsIgnoreCase("application/vnd.android.package-archive") || contentType.equalsIgnoreCase("application/binary"))){
            apkFile=resolveDownloadFile(downloadDir, item.getTitle() + ".apk");
        }else{
            Uri u = Uri.parse(item.getSubtitle());
            apkFile=resolveDownloadFile(downloadDir, u.getLastPathSegment());
        }

        if (apkFile == null) {
            // The failure is posted to the main looper so the listener runs on the UI thread, as
            // onPrepare did.
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onFinished(false, null);
                activeTasks.remove(item.getSubtitle());
            });
            return null;
        }

        // Up to 5 retries two seconds apart, with progress every second; the manager runs the
        // transfer, so this method returns as soon as the request is queued.
        FileDownloadRequest  request=new FileDownloadRequest.Builder().url(item.getSubtitle()).retryTime(5).
                retryInterval(2L, TimeUnit.SECONDS).
                progressInterval(1L, TimeUnit.SECONDS).
                priority(DownloadPriority.HIGH).allowedNetworkTypes(1).callback(downloadCallback).
                destinationPath(apkFile.getAbsolutePath()).build();
        downloader.add(request);



        return null;
    }

    private static File resolveDownloadFile(File dir, String name) {
        if (name == null) return null;
        // getName keeps only the last name component, so "a/b.apk" becomes b.apk; the canonical
        // check then rejects any result whose parent is not dir itself, such as "..", which
        // resolves above dir, and I/O errors also give null.
        File file = new File(dir, new File(name).getName());
        try {
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(dir.getCanonicalFile())) return null;
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected void deliverResult(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancelling frees the URL so isActive reports it as idle.
        activeTasks.remove(item.getSubtitle());
    }

    /**
     * 檔案下載 Listener
     *
     */
    public interface DownloadListener2 {
        void onPrepare();

        /**
         * file is null on every failure.
         */
        void onFinished(boolean success, File file);
    }
}
