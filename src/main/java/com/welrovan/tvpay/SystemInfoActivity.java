/*
 * Builds an information screen that lists the app version, IP, WiFi and ethernet MAC, Android
 * version, device ID and plan status. Beside it sits a dealer panel filled from
 * AppUtils.recommendContent, with a generated QR code. Device ID and plan status are fetched only
 * when the network is connected, and otherwise both show the no-network text. Five bottom buttons
 * share one click listener, which refuses all but back and network settings while
 * AppUtils.isServiceAvailable is false. A handler re-posts message 1000 every second to blink the
 * description image, and onDestroy removes that message to end the loop.
 */
package com.welrovan.tvpay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.drarito.api.data.AuthInfo;
import com.welrovan.tvpay.dialog.InputCardNumberDialog;
import com.welrovan.tvpay.task.DrawableUtils;
import com.welrovan.tvpay.util.AppUtils;

import java.io.IOException;

import krc.itv.auth.AuthClient;

public class SystemInfoActivity extends BaseActivity {

    /**
     * Set in onCreate and used by the click listener as the Context for intents, dialogs and
     * checks.
     */
    private SystemInfoActivity activity;
    private ImageView qrcodeDescImage;
    /**
     * Built as a field with the no-argument Handler constructor, so it binds to the looper of the
     * thread that constructs the activity and can touch its views.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                // Removing any pending 1000 messages before re-posting keeps only one tick queued,
                // even if extra messages were sent.
                removeMessages(1000);
                // Blink the QR code description image every second
                if (qrcodeDescImage.isShown()) {
                    qrcodeDescImage.setVisibility(View.INVISIBLE);
                } else {
                    qrcodeDescImage.setVisibility(View.VISIBLE);
                }
                sendEmptyMessageDelayed(1000, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getLayoutInflater().inflate(R.layout.activity_system_info, rootLayout);
        setContentView(rootView);
        activity = this;

        LinearLayout aboutAllLayout = (LinearLayout) findViewById(R.id.ll_about_all);
        TextView versionText = (TextView) findViewById(R.id.tv_version);
        TextView ipText = (TextView) findViewById(R.id.tv_ip);
        TextView wifiMacText = (TextView) findViewById(R.id.tv_wifi_mac);
        TextView ethernetMacText = (TextView) findViewById(R.id.tv_ethernet_mac);
        TextView androidVersionText = (TextView) findViewById(R.id.tv_android_version);
        TextView deviceIdText = (TextView) findViewById(R.id.tv_device_id);
        TextView planStatusText = (TextView) findViewById(R.id.tv_plan_status);

        LinearLayout qrcodeAllLayout = (LinearLayout) findViewById(R.id.ll_qrcode_all);
        RelativeLayout qrcodeLayout = (RelativeLayout) findViewById(R.id.rl_qrcode);
        ImageView qrcodeImage = (ImageView) findViewById(R.id.img_qrcode);
        qrcodeDescImage = (ImageView) findViewById(R.id.img_qrcode_desc);
        TextView qrcodeTitleText = (TextView) findViewById(R.id.tv_qrcode_title);
        TextView qrcodePhoneText = (TextView) findViewById(R.id.tv_qrcode_phone);
        TextView qrcodeContentText = (TextView) findViewById(R.id.tv_qrcode_content);

        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        TextView useDescriptionText = (TextView) findViewById(R.id.tv_use_desc);
        TextView networkSettingText = (TextView) findViewById(R.id.tv_network_setting);
        TextView contactServiceText = (TextView) findViewById(R.id.tv_teamviewer);
        TextView backToLastText = (TextView) findViewById(R.id.tv_back);
        TextView inputTVCardText = (TextView) findViewById(R.id.tv_input_card);

        // Entries pair by index with the drawables array: pressed and focused both use b14b, and
        // the last entry uses b14a.
        int[] stateSet = {android.R.attr.state_pressed, android.R.attr.state_focused, 0};
        Drawable pressDrawable = getResources().getDrawable(R.drawable.b14b);
        Drawable focusDrawable = getResources().getDrawable(R.drawable.b14b);
        Drawable normalDrawable = getResources().getDrawable(R.drawable.b14a);
        Drawable[] drawables = {pressDrawable, focusDrawable, normalDrawable};
        Drawable drawable = DrawableUtils.createStateListDrawable(stateSet, drawables);
        inputTVCardText.setBackground(drawable);

        AppUtils.setViewSize(versionText, 910, 80);
        AppUtils.setViewSize(ipText, 910, 80);
        AppUtils.setViewSize(wifiMacText, 910, 80);
        AppUtils.setViewSize(ethernetMacText, 910, 80);
        AppUtils.setViewSize(androidVersionText, 910, 80);
        AppUtils.setViewSize(deviceIdText, 910, 80);
        AppUtils.setViewSize(planStatusText, 910, 80);

        AppUtils.setViewSize(qrcodeAllLayout, 930, 795);
        AppUtils.setViewSize(qrcodeLayout, 930, 296);
        AppUtils.setViewSize(qrcodeImage, 304, 296);
        AppUtils.setViewSize(qrcodeDescImage, 351, 296);
        AppUtils.setViewSize(qrcodeTitleText, 930, 50);
        AppUtils.setViewSize(qrcodePhoneText, 930, 50);
        AppUtils.setViewSize(qrcodeContentText, 930, 390);

        AppUtils.setViewSize(bottomLayout, 1920, 96);
        AppUtils.setViewSize(networkSettingText, 312, 96);
        AppUtils.setViewSize(contactServiceText, 312, 96);
        AppUtils.setViewSize(useDescriptionText, 312, 96);
        AppUtils.setViewSize(backToLastText, 312, 96);
        AppUtils.setViewSize(inputTVCardText, 312, 96);

        AppUtils.setViewTextSize(versionText, 36);
        AppUtils.setViewTextSize(ipText, 36);
        AppUtils.setViewTextSize(wifiMacText, 36);
        AppUtils.setViewTextSize(ethernetMacText, 36);
        AppUtils.setViewTextSize(androidVersionText, 36);
        AppUtils.setViewTextSize(deviceIdText, 36);
        AppUtils.setViewTextSize(planStatusText, 36);
        AppUtils.setViewTextSize(qrcodeTitleText, 36);
        AppUtils.setViewTextSize(qrcodePhoneText, 36);
        AppUtils.setViewTextSize(qrcodeContentText, 28);

        AppUtils.setViewMargin(aboutAllLayout, 80, 136, 0, 0);
        AppUtils.setViewMargin(qrcodeAllLayout, 0, 136, 0, 0);
        AppUtils.setViewMargin(qrcodeImage, 240, 0, 0, 0);
        AppUtils.setViewMargin(qrcodeDescImage, 528, 0, 0, 0);
        AppUtils.setViewMargin(qrcodeTitleText, 260, 10, 0, 0);
        AppUtils.setViewMargin(qrcodePhoneText, 260, 0, 0, 0);
        AppUtils.setViewMargin(useDescriptionText, 41, 0, 0, 0);

        AppUtils.setViewPadding(qrcodeContentText, 20, 20, 155, 0);

        useDescriptionText.setOnClickListener(clickListener);
        networkSettingText.setOnClickListener(clickListener);
        contactServiceText.setOnClickListener(clickListener);
        backToLastText.setOnClickListener(clickListener);
        inputTVCardText.setOnClickListener(clickListener);

        showMarquee();
        loadLogo();

        // Looks up the package info of the app's own package. If that throws, the exception is
        // logged and the version line keeps its layout text.
        try {
            versionText.setText(getString(R.string.system_info_version) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The IP and MAC values come from AppUtils helpers and are appended to the label strings
        // as returned.
        ipText.setText(getString(R.string.system_info_ip) + AppUtils.getIpAddress2(activity));
        wifiMacText.setText(getString(R.string.system_info_wifi_mac) + AppUtils.getMacAddress2());
        ethernetMacText.setText(getString(R.string.system_info_ethernet_mac) + AppUtils.readEthernetMacAddress());
        androidVersionText.setText(getString(R.string.system_info_android_version) + android.os.Build.VERSION.RELEASE);

        if (AppUtils.isNetworkConnected(activity)) {
            AuthInfo authInfo = AppUtils.buildAuthInfo();
            try {
                // The AuthClient is built from AuthInfo fields, and an IOException from it is
                // logged and leaves the device ID line unchanged. getDeviceId is called twice:
                // once for the log, and once for the label, where it is upper-cased and formatted
                // into the string resource.
                AuthClient authClient = new AuthClient(SystemInfoActivity.this, authInfo.getApiRootUrl(), authInfo.getClientId(), authInfo.getClientSecret(), authInfo.getFilePath());
                Log.e("SystemInfoActivity", "deviceId:" + authClient.getDeviceId());
                deviceIdText.setText(String.format(getString(R.string.system_info_device_id), authClient.getDeviceId().toUpperCase()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // updatePlanStatus is inherited and receives the view together with its label text.
            updatePlanStatus(planStatusText, getString(R.string.system_info_plan_status));
        } else {
            deviceIdText.setText(getString(R.string.no_network));
            planStatusText.setText(getString(R.string.no_network));
        }

        // recommendContent is shared static state. When it is null, the whole dealer panel keeps
        // its layout contents.
        if (AppUtils.recommendContent != null) {
            qrcodeTitleText.setText(AppUtils.recommendContent.getName());
            qrcodeContentText.setText(AppUtils.recommendContent.getDescription());
            try {
                // The phone is the first item of the "dealer_phone" property. A missing property
                // or empty list throws and is logged, which leaves the phone line unchanged
                // without stopping the QR step below.
                String phone = AppUtils.recommendContent.getPropertyMap().get("dealer_phone").getPropertyItemList().get(0).getValue();
                qrcodePhoneText.setText(String.format(getString(R.string.contact_phone), phone));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String qrcodeValue = AppUtils.recommendContent.getPropertyMap().get("dealer_talk").getPropertyItemList().get(0).getValue();
                if (qrcodeValue != null && qrcodeValue.length() > 0) {
                    // The bitmap is rendered at 304 by 296, the same size given to qrcodeImage
                    // above. An empty or null "dealer_talk" value leaves the image untouched.
                    qrcodeImage.setImageBitmap(AppUtils.createQrBitmap(qrcodeValue, BarcodeFormat.QR_CODE, 304, 296));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The first blink comes after one second, and handleMessage then keeps re-posting itself.
        refreshHandler.sendEmptyMessageDelayed(1000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending message stops the loop, so the handler no longer changes a view's
        // visibility after the screen is destroyed.
        refreshHandler.removeMessages(1000);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any button press counts as activity for the idle timer, even when the service check
            // then blocks it.
            resetIdleTimer();
            // Only back and network settings work while the check fails
            if (v.getId() != R.id.tv_back && v.getId() != R.id.tv_network_setting
                    && !AppUtils.isServiceAvailable(activity)) {
                return;
            }
            switch (v.getId()) {
                case R.id.tv_use_desc:
                    // 使用说明
                    Intent intent = new Intent();
                    intent.setClass(activity, GuidelineActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_network_setting:
                    // 网络设置
                    AppUtils.launchApp(activity, "com.android.hisiliconsetting", null);
                    break;
                case R.id.tv_teamviewer:
                    // The tv_teamviewer button starts a download of AppUtils.historyContent and
                    // does nothing when that is null.
                    if (AppUtils.historyContent != null) {
                        startDownload(AppUtils.historyContent);
                    }
                    break;
                case R.id.tv_back:
                    // 返回上一级
                    finish();
                    break;
                case R.id.tv_input_card:
                    // 输入卡号
                    InputCardNumberDialog dialog = new InputCardNumberDialog(activity, false, null);
                    dialog.show();
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press calls resetIdleTimer before the default handling runs.
        resetIdleTimer();
        return super.onKeyDown(keyCode, event);
    }
}
