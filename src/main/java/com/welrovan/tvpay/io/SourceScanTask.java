/*
 * Gathers one kind of launch source in the background, chosen by sourceType: launcher activities
 * of other installed apps, or names of mounted storage volumes other than primary external
 * storage. Results are kept in fields and handed to the matching listener method on the UI thread,
 * after onPrepare at the start.
 */
package com.welrovan.tvpay.io;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 外部來源讀取任務
 *
 */
public class SourceScanTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private PackageManager packageManager;
    private SourceType sourceType;
    private SourceScanListener listener;
    /**
     * Filled only for APP; stays null for USB.
     */
    private ArrayList<ResolveInfo> apps;
    /**
     * Set only by scanVolumes; stays null if no volume qualifies.
     */
    private String volumePath;
    private ArrayList<String> volumeNames;

    public SourceScanTask(Context context, SourceType sourceType, PackageManager packageManager, SourceScanListener listener) {
        this.context = context;
        this.sourceType = sourceType;
        this.packageManager = packageManager;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onPrepare();
    }

    @Override
    protected Void doInBackground(Void... params) {
        switch (sourceType) {
            case APP:
                apps = new ArrayList<>();
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                for (int i = 0; i < activities.size(); i++) {
                    ResolveInfo info = activities.get(i);
                    // Drops this app's own entries, comparing package names case-insensitively.
                    if (!info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                        apps.add(info);
                    }
                }
                break;
            case USB:
                scanVolumes();
                break;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected void deliverResult(Void aVoid) {
        super.onPostExecute(aVoid);

        // Only the callback matching sourceType fires, and the lists are passed as they are, not
        // copied.
        switch (sourceType) {
            case APP:
                listener.onAppsFound(apps);
                break;
            case USB:
                listener.onVolumesFound(volumePath, volumeNames);
                break;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * 獲取外部 USB Storage 卷名
     *
     */
    public void scanVolumes() {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        volumeNames = new ArrayList<>();
        try {
            // getVolumePaths is reached by reflection; if it is absent or fails, the exception is
            // logged and the lists keep whatever was added so far.
            Method getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePathsMethod.invoke(storageManager);
            for (String path : paths) {
                File file = new File(path);
                // A path counts when it is not the primary external storage and canExecute holds.
                // Its last segment becomes the name, e.g. /storage/ABCD-1234 gives ABCD-1234, and
                // volumePath becomes its parent, /storage, with the last qualifying path winning.
                if (!path.equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath()) && file.canExecute()) {
                    volumeNames.add(path.split("/")[path.split("/").length - 1]);
                    volumePath = file.getParent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 來源類型
     *
     */
    public enum SourceType {
        APP, USB;
    }

    /**
     * 來源讀取任務回報 Listener
     *
     */
    public interface SourceScanListener {
        /**
         * Called on the UI thread before scanning starts.
         */
        void onPrepare();

        void onVolumesFound(String path, ArrayList<String> volumes);
        void onAppsFound(ArrayList<ResolveInfo> apps);
    }
}
