/*
 * Browses attached storage volumes and opens their files. scanStorage runs a background task that
 * lists volume paths by reflection and keeps the non-primary ones it can enter. It returns an
 * ItemInfo whose code and label hold their parent directory and whose tags hold the volume names.
 * onPostExecute stores this as pathState and shows one card per volume. A click joins pathState's
 * code with the clicked name: directories refill the list in the sub view, and files go to an
 * ACTION_VIEW intent; the back key walks code upward, rescanning at the label directory.
 */
package com.welrovan.tvpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.tvpay.adapter.UsbAdapter;
import com.welrovan.tvpay.model.ItemInfo;
import com.welrovan.tvpay.task.CallbackTask;
import com.welrovan.tvpay.task.NoOpTaskListener;
import com.welrovan.tvpay.util.AppUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UsbActivity extends BasicActivity {

    private LinearLayout mainLayout;
    private TextView titleView;
    private LinearLayout itemContainer;
    private LinearLayout subLayout;
    private TextView nameView;
    private RecyclerView recyclerView;
    private UsbActivity activity;
    /**
     * Browsing state replaced by each scan: code is the directory currently listed, label is the
     * volume parent directory where walking back stops, tags are the names shown, and selected is
     * set true only when at least one volume was kept.
     */
    private ItemInfo pathState;
    /**
     * Created when the first directory is opened and reused afterward, only swapping its items.
     */
    private UsbAdapter adapter;
    /**
     * Latest storage scan, kept so a new scan or onDestroy can cancel it.
     */
    private CallbackTask scanTask;

    //USB插拔接收器
    public BroadcastReceiver mountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both branches rescan; the filter registered in onCreate only delivers the media
            // mounted and removed actions.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) || intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                scanStorage();
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) || intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                scanStorage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb);
        activity = this;
        //新增广播
        IntentFilter mountFilter = new IntentFilter();
        mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI for the volume, so without this data scheme the
        // filter would not match them.
        mountFilter.addDataScheme("file");
        registerReceiver(mountReceiver, mountFilter);
        mainLayout = (LinearLayout) findViewById(R.id.ll_usb_main);
        titleView = (TextView) findViewById(R.id.tv_title);
        HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.hsv_usb);
        itemContainer = (LinearLayout) findViewById(R.id.ll_usb_item);

        AppUtils.setViewSize(titleView, 1920 ,385);
        AppUtils.setViewSize(hsv, 1516 ,695);
        AppUtils.setViewMargin(hsv, 202, 0, 202, 0);
        AppUtils.setViewTextSize(titleView, 66f);

        subLayout = (LinearLayout) findViewById(R.id.ll_usb_sub);
        nameView = (TextView) findViewById(R.id.tv_usb_name);
        recyclerView = (RecyclerView) findViewById(R.id.rv_usb);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        AppUtils.setViewSize(nameView, 1920 ,95);
        AppUtils.setViewSize(recyclerView, 1920 ,985);
        AppUtils.setViewTextSize(nameView, 40f);
        AppUtils.setViewPadding(nameView, 73, 0, 0, 0);

        // First scan fills the main view; until it completes pathState is null, which the back key
        // treats as exit.
        scanStorage();
    }

    private void showMainView(){
        mainLayout.setVisibility(View.VISIBLE);
        subLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds the card row from scratch, one inflated card per volume name. Each card's tag
     * carries the name so the click listener can build the path. Its title is the external_size
     * string numbered from 1, so the third volume gets 3.
     */
    private void showItems(List<String> list){
        itemContainer.removeAllViews();
        for(int i = 0; i < list.size(); i ++){
            String name = list.get(i);
            View view = LayoutInflater.from(activity).inflate(R.layout.view_usb_main_item, null);
            RelativeLayout rlMain = (RelativeLayout) view.findViewById(R.id.rl_usb);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.img_usb_icon);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_usb_title);
            TextView tvName = (TextView) view.findViewById(R.id.tv_usb_name);

            AppUtils.setViewSize(rlMain, 334 ,440);
            AppUtils.setViewSize(imgIcon, 74 ,130);
            AppUtils.setViewSize(tvTitle, 334 ,55);
            AppUtils.setViewSize(tvName, 334 ,55);
            AppUtils.setViewMargin(rlMain, 0, 0, 60, 0);
            AppUtils.setViewTextSize(tvTitle, 36f);
            AppUtils.setViewTextSize(tvName, 36f);

            tvTitle.setText(String.format(getString(R.string.external_size), i+1));
            tvName.setText(name);
            rlMain.setTag(name);
            rlMain.setOnClickListener(itemClickListener);
            itemContainer.addView(view);
            // Focus goes to the first card so key navigation starts on the row.
            if(i == 0){
                rlMain.requestFocus();
            }
        }
    }

    private void showSubView(){
        mainLayout.setVisibility(View.INVISIBLE);
        subLayout.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetIdleTimer();
            //將中間的文字記錄下來
            if(view.getId() == R.id.rl_usb){
                RelativeLayout rl_usb = (RelativeLayout) view;
                TextView tv_usb_title = (TextView) rl_usb.findViewById(R.id.tv_usb_title);
                TextView tv_usb_name = (TextView) rl_usb.findViewById(R.id.tv_usb_name);
                activity.nameView.setText(tv_usb_title.getText().toString() + "-" + tv_usb_name.getText().toString());
            }
    
            String name = (String) view.getTag();
            // Example: code /mnt/usb and tag sda1 give /mnt/usb/sda1. In the sub view, code is the
            // opened directory, so each click goes one level deeper.
            File file = new File(pathState.getCode() + File.separator + name);
            Log.e("tvdebug","file:"+file.getAbsolutePath());
            // 如果是目錄就往下繼續往下移植
            if (file.isDirectory()) {
                showSubView();
                // 可以執行的才能顯示
                if (file.canExecute()) {
                    // Code moves down only after the check, so the back key's parent calculation
                    // starts from the directory actually listed.
                    pathState.setCode(file.getPath());
                    pathState.setTags(listVisibleNames(file));
                    if(adapter != null){
                        adapter.setItems(pathState.getTags());
                        adapter.notifyDataSetChanged();
                    }else{
                        adapter = new UsbAdapter(activity, pathState.getTags(), itemClickListener, null);
                        recyclerView.setAdapter(adapter);
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.dir_iswrong),Toast.LENGTH_LONG).show();
                }
            } else if (file.isFile()) {      // 如果是檔案，就用其他程式開啟
                // 使用Intent開啟其他檔案
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type comes from the file extension; an unknown extension gives null,
                // leaving the intent typed only by its URI.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intent.setDataAndType(Uri.fromFile(file), mimetype);
                // Without an app that can view the file, startActivity throws, and the catch turns
                // that into a toast.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // 無法開啟檔案時
                    Toast.makeText(activity, getString(R.string.unable_open_file),Toast.LENGTH_LONG).show();
                }
            }else {
                Log.i("AppUsbActivity", "不是資料夾也不是檔案");
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mountReceiver);
        if(scanTask != null){
            scanTask.cancel(true);
        }
    }

    /**
     * Cancels any scan still running before starting another on the thread pool, passing this
     * activity as the Context that doInBackground reads from params[0].
     */
    private void scanStorage() {
        if(scanTask != null){
            scanTask.cancel(true);
        }
        scanTask = new CallbackTask(scanCallback);
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity);
    }
    private NoOpTaskListener scanCallback = new NoOpTaskListener(){

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... params) {
            StorageManager storageManager = (StorageManager) ((Context)params[0]).getSystemService(Context.STORAGE_SERVICE);
            ItemInfo info = new ItemInfo();
            List<String> list = new ArrayList<>();
            // 取得路徑
            try {
                // getVolumePaths is looked up by reflection; if it is missing or the call fails,
                // the catch skips setTags and the info is returned with only the values set before
                // the failure.
                Method getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
                String[] paths = (String[]) getVolumePathsMethod.invoke(storageManager);
                for (String path : paths) {
                    File file = new File(path);
                    // 如果不是內部記憶體就加到外接USB的清單中
                    if(!path.equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())) {
                        // 確認能否被讀取
                        if(file.canExecute()){
                            // The last path segment is the card name: /mnt/usb/sda1 gives sda1
                            // with parent /mnt/usb. Code and label take that parent, so with
                            // several volumes the last one kept decides it.
                            list.add(path.split("/")[path.split("/").length-1]);
                            Log.e("tvdebug", "path :" + path.split("/")[path.split("/").length-1]);
                            String parentPath = file.getParent();
                            Log.e("tvdebug", "mNowpath:" + parentPath);
                            info.setCode(parentPath);
                            info.setLabel(parentPath);
                            info.setSelected(true);
                        }
                    }
                }
                info.setTags(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Replaces any previous browsing state, so a device change returns to the volume
            // cards.
            pathState = (ItemInfo)result;
            // 檢查裝置變更過後，重設狀態
            if(pathState.getTags() != null && pathState.getTags().size() > 0){
                titleView.setText(String.format(getString(R.string.external_size), pathState.getTags().size()));
                showMainView();
                showItems(pathState.getTags());
            } else {
                // No device is left: its cards and the list opened from them go.
                titleView.setText("");
                showMainView();
                itemContainer.removeAllViews();
            }
        }
    };

    /**
     * Returns a directory's entries except names starting with a dot; when list() returns null,
     * because the path is not a directory or cannot be read, the result is empty.
     */
    private List<String> listVisibleNames(File parent) {
        List<String> result = new ArrayList<>();
        if (parent.list() != null) {
            for(String name : parent.list()){
                if (!name.startsWith(".")) {
                    result.add(name);
                }
            }
        } else {
            Log.i("AppUsbActivity", "file.list() = null");
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        resetIdleTimer();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 如果是返回，就退回上一頁(初始化)
                // With no scan result yet, or no volume found, there is nothing to walk back
                // through.
                if(pathState == null || !pathState.isSelected()){
                    finish();
                }else {
                    // With label /mnt/usb, code /mnt/usb/sda1/music gives /mnt/usb/sda1, which is
                    // longer than the label, so that directory is listed. Code /mnt/usb/sda1 gives
                    // /mnt/usb, equal to the label, so storage is rescanned. On the card view code
                    // equals the label, its parent /mnt is shorter, and the activity finishes.
                    File file = new File(new File(pathState.getCode()).getParent());
                    // 根據目前狀態前往
                    if(file.getPath().equalsIgnoreCase(pathState.getLabel())){
                        scanStorage();
                    }else if(file.getPath().length() <= pathState.getLabel().length()){
                        finish();
                    }else{
                        pathState.setCode(file.getPath());
                        pathState.setTags(listVisibleNames(file));
                        adapter.setItems(pathState.getTags());
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Back is consumed here whichever branch ran.
        return true;
    }
}
