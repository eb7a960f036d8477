/*
 * Shows a four-column grid whose contents depend on the ListType from the "mType" extra, which is
 * restored from saved state after recreation. ALL lists launchable apps and starts the chosen one
 * after an ad. ADD lets the user pick an app to store as a shortcut and returns the slot position
 * to the caller. USB browses files on mounted storage volumes. Loading runs in a CallbackTask on
 * the thread pool: the background step builds either a ResolveInfo list or an ItemInfo of entry
 * names, and onPostExecute feeds it into the shared AllAppAdapter. A broadcast receiver runs the
 * load again when packages change or media is mounted or removed.
 */
package com.welrovan.tvpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.welrovan.tvpay.adapter.AllAppAdapter;
import com.welrovan.tvpay.model.ItemInfo;
import com.welrovan.tvpay.store.AppShortcutDatabase;
import com.welrovan.tvpay.task.CallbackTask;
import com.welrovan.tvpay.task.NoOpTaskListener;
import com.welrovan.tvpay.util.AppUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AllAppActivity extends BaseActivity
{
    /**
     * ALL and ADD share the app-loading path and differ only in what a click does; USB uses the
     * media path throughout.
     */
    public enum ListType { ALL, ADD, USB }
    
    private AllAppActivity activity;
    private ListType type;
    private RecyclerView appGrid;
    private List<ResolveInfo> appList;
    /**
     * USB browsing state: code holds the directory currently shown and tags the entry names in it.
     * It is replaced on every USB reload and updated in place when a folder is opened.
     */
    private ItemInfo usbState;
    private AllAppAdapter adapter;
    /**
     * Shortcut that ADD mode replaces; when it is null, the chosen app is inserted as a new
     * shortcut instead.
     */
    private ActivityInfo targetInfo;
    /**
     * Slot index handed back unchanged in the result, so the caller knows which shortcut changed.
     */
    private int position;
    private CallbackTask loadTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.activity_all_app, rootLayout));
        
        activity = this;
        
        // Only mType is saved, so after recreation the type comes from the bundle, while
        // mActivityInfo and mPosition are still read from the intent extras below.
        if (savedInstanceState != null)
            type = (ListType) savedInstanceState.getSerializable("mType");
        else
            type = (ListType) getIntent().getExtras().getSerializable("mType");
        
        appGrid = (RecyclerView) findViewById(R.id.rv_app);
        GridLayoutManager gm = new GridLayoutManager(activity, 4);
        appGrid.setLayoutManager(gm);
        AppUtils.setViewMargin(appGrid, 44, 166, 44, 0);
        AppUtils.setViewSize(appGrid, 1832, 852);
        
        switch (type)
        {
            case ALL:
            case ADD:
                targetInfo = (ActivityInfo) getIntent().getExtras().getParcelable("mActivityInfo");
                position = getIntent().getExtras().getInt("mPosition");
                
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                packageFilter.addDataScheme("package");
                registerReceiver(packageReceiver, packageFilter);
                break;
            case USB:
                IntentFilter mediaFilter = new IntentFilter();
                mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
                // Media broadcasts carry a file: URI, so the filter needs this scheme to match
                // them, just as the package filter needs the package scheme.
                mediaFilter.addDataScheme("file");
                // Both branches register the same receiver, so onDestroy unregisters it once
                // whatever the type.
                registerReceiver(packageReceiver, mediaFilter);
                break;
        }
        
        reloadApps();
        showMarquee();
        loadLogo();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mType", type);
    }
    
    private void reloadApps()
    {
        // Cancelling the previous load before starting a new one keeps two loads from being in
        // flight when broadcasts arrive close together.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new CallbackTask(loaderCallback);
        switch (type)
        {
            case ALL:
            case ADD:
                // Parameters are positional: doInBackground reads the type at 0, the context at 1
                // and, for ALL and ADD only, the PackageManager at 2.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type, activity, getPackageManager());
                break;
            case USB:
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type, activity);
                break;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(packageReceiver);
        if (loadTask != null) loadTask.cancel(true);
    }
    
    public BroadcastReceiver packageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Package and media events both lead to a full reload; which of them can arrive
            // depends on the filter registered for the current type.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) || intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
            {
                reloadApps();
            }
            else if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) || intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
            {
                reloadApps();
            }
        }
    };
    
    private NoOpTaskListener loaderCallback = new NoOpTaskListener()
    {
        @Override
        public Object doInBackground(Object... params)
        {
            // Reads the type from params rather than from the field.
            ListType type = (ListType) params[0];
            Context context = (Context) params[1];
            switch (type)
            {
                case ALL:
                case ADD:
                    PackageManager pm = (PackageManager) params[2];
                    List<ResolveInfo> installedList = new ArrayList<ResolveInfo>();
                    Intent intent = new Intent("android.intent.action.MAIN", null);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);
                    for (int i = 0; i < infoList.size(); i++)
                    {
                        ResolveInfo info = infoList.get(i);
                        // Leaves out this app's own launcher entries, comparing package names
                        // without regard to case.
                        if (!info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName()))
                            installedList.add(info);
                    }
                    return installedList;
                case USB:
                    StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                    ItemInfo usbState = new ItemInfo();
                    List<String> usbPathList = new ArrayList<String>();
                    try
                    {
                        // StorageManager.getVolumePaths is hidden, so it is called through reflection
                        Method method = storageManager.getClass().getMethod("getVolumePaths");
                        String[] paths = (String[]) method.invoke(storageManager);
                        for (String path : paths)
                        {
                            File tempUsb = new File(path);
                            // Skips the primary external storage and any path whose directory
                            // cannot be entered (canExecute on a directory means search
                            // permission), so only other entered volumes remain.
                            if (!path.equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath()) && tempUsb.canExecute())
                            {
                                // Only the last path segment is kept as the entry name; for
                                // example, a volume path /storage/usb0 yields usb0, and code
                                // becomes /storage.
                                usbPathList.add(path.split("/")[path.split("/").length - 1]);
                                Log.e("jdoe", "path :" + path.split("/")[path.split("/").length - 1]);
                                String parentPath = (tempUsb.getParent());
                                Log.e("jdoe", "mNowpath:" + parentPath);
                                // Each accepted volume overwrites code with its parent directory,
                                // so with several volumes the last one's parent is kept; entries
                                // are later resolved as code plus separator plus name.
                                usbState.setCode(parentPath);
                                usbState.setLabel(parentPath);
                                usbState.setSelected(true);
                            }
                        }
                        // If the reflective call throws, setTags is skipped and the tags keep
                        // whatever ItemInfo starts with; onPostExecute only refreshes the grid
                        // when they are non-null.
                        usbState.setTags(usbPathList);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return usbState;
            }
            return null;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // Switches on the field, which was set once in onCreate and so matches the type this
            // load was started with.
            switch (type)
            {
                case ALL:
                case ADD:
                    appList = (List<ResolveInfo>) result;
                    if (adapter != null)
                    {
                        // Reuses the existing adapter on reloads and scrolls back to the top,
                        // since the new list may be shorter.
                        adapter.setItems(appList);
                        appGrid.scrollToPosition(0);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        adapter = new AllAppAdapter(activity, appList, clickListener, longClickListener);
                        appGrid.setAdapter(adapter);
                    }
                    break;
                case USB:
                    usbState = (ItemInfo) result;
                    if (usbState.getTags() != null)
                    {
                        // An empty list clears the entries of a device that was removed.
                        if (adapter != null)
                        {
                            adapter.setItems(usbState.getTags());
                            adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            // USB entries get no long-click listener, so only app tiles offer
                            // uninstall.
                            adapter = new AllAppAdapter(activity, usbState.getTags(), clickListener, null);
                            appGrid.setAdapter(adapter);
                        }
                    }
                    break;
            }
        }
    };
    
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            // Expects the tile's tag to be a ResolveInfo; the package name builds the package: URI
            // that the uninstall screen needs.
            ResolveInfo ri = (ResolveInfo) v.getTag();
            Uri packageUri = Uri.parse("package:" + ri.activityInfo.packageName);
            //解除安裝動作
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            startActivity(intent);
            return true;
        }
    };
    
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Any click counts as activity for the idle timer from the base class.
            resetIdleTimer();
            Object tag = v.getTag();
            switch (type)
            {
                case ALL:
                    ResolveInfo ri = (ResolveInfo) tag;
                    ActivityInfo activityInfo = ri.activityInfo;
                    AppUtils.showAdThenLaunch(activity, activityInfo.applicationInfo.packageName, activityInfo.name);
                    break;
                case ADD:
                    ResolveInfo chosenInfo = (ResolveInfo) tag;
                    // A duplicate pick only logs and leaves the screen open; otherwise the
                    // shortcut is stored first and then RESULT_OK with mPosition is returned.
                    if (!AppShortcutDatabase.getInstance().containsShortcut(chosenInfo.activityInfo.packageName, chosenInfo.activityInfo.name))
                    {
                        if (targetInfo != null)
                            AppShortcutDatabase.getInstance().updateShortcut(getPackageManager(), targetInfo, chosenInfo.activityInfo);
                        else
                            AppShortcutDatabase.getInstance().insertShortcut(getPackageManager(), chosenInfo.activityInfo);
                        Intent intent = new Intent();
                        intent.putExtra("mPosition", position);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else Log.e("jdoe", "is add");
                    break;
                case USB:
                    String nowPath = (String) tag;
                    // Entry names are relative to usbState.code, the folder shown now; for
                    // example, code /storage and tag usb0 give /storage/usb0.
                    File usbpath = new File(usbState.getCode() + File.separator + nowPath);
                    //如果不是file就開啟資料夾
                    Log.e("jdoe", "file:" + usbpath.getAbsolutePath());
                    if (usbpath.isDirectory())
                    {
                        if (usbpath.canExecute())
                        {
                            // Updates code and tags together, so the next click resolves against
                            // the folder just opened.
                            usbState.setCode(usbpath.getPath());
                            usbState.setTags(listVisibleFiles(usbpath));
                            adapter.setItems(usbState.getTags());
                            adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(activity, getString(R.string.dir_iswrong), Toast.LENGTH_LONG).show();
                    }
                    else if (usbpath.isFile())
                    {
                        //如果是檔案就開啟檔案
                        //產生一個意圖
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The MIME type is looked up from the file extension. Starting the
                        // activity throws when no app can handle the intent, and the catch turns
                        // that into a toast.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(usbpath).toString());
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String mimeType = mime.getMimeTypeFromExtension(extension);
                        intent.setDataAndType(Uri.fromFile(usbpath), mimeType);
                        try
                        {
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(activity, getString(R.string.unable_open_file), Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Log.i("AppUsbActivity", "不是資料夾也不是檔案");
                    break;
            }
        }
    };
    
    /**
     * Returns the entry names of a directory without names starting with a dot; when list()
     * returns null, as for a folder that cannot be read, the result is an empty list.
     */
    private List<String> listVisibleFiles(File file)
    {
        List<String> files = new ArrayList<String>();
        if (file.list() != null)
        {
            for (String s : file.list())
            {
                if (!s.startsWith("."))
                    files.add(s);
            }
        }
        else
        {
            Log.i("AppUsbActivity", "file.list() = null");
        }
        return files;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Key presses also reset the idle timer before normal key handling.
        resetIdleTimer();
        return super.onKeyDown(keyCode, event);
    };
}
