/*
 * Shows a full-screen notice that there is no network, with a settings button and a close button.
 * The settings button launches the package com.android.hisiliconsetting and then closes the
 * dialog. The constructor stores the newest instance in a static field. getInstance returns it,
 * and dismiss clears it, so other code can tell whether one is currently open.
 */
package com.welrovan.tvpay.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.tvpay.R;
import com.welrovan.tvpay.util.AppUtils;

public class NoNetworkDialog extends BaseDialog {

    private Context context;
    /**
     * This field is set when a dialog is constructed, even if it is never shown. While set, it
     * keeps that dialog and its Context reachable.
     */
    private static NoNetworkDialog instance;

    public NoNetworkDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        instance = this;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The field is cleared after the window closes. Dismissing any instance sets it to null,
        // even if a newer one was constructed since.
        instance = null;
    }

    public static NoNetworkDialog getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_no_network);

        LinearLayout rootLayout = findViewById(R.id.ll_root);
        AppUtils.setViewSize(rootLayout, 1168, 650);
        AppUtils.setBackgroundSelector(rootLayout, AppUtils.createRoundRectDrawable(5, Color.parseColor("#87858a"), 5, Color.parseColor("#514c50")), null);

        TextView titleText = findViewById(R.id.tv_title);
        TextView msgText = findViewById(R.id.tv_msg);
        AppUtils.setViewSize(titleText, 1168, 160);
        AppUtils.setViewSize(msgText, 1168, 280);

        AppUtils.setViewPadding(titleText, 0, 38, 0, 0);
        AppUtils.setViewPadding(msgText, 80, 0, 80, 0);

        AppUtils.setViewTextSize(titleText, 60);
        AppUtils.setViewTextSize(msgText, 45);

        LinearLayout buttonLayout = findViewById(R.id.ll_button);
        TextView settingButton = findViewById(R.id.tv_setting);
        TextView closeButton = findViewById(R.id.tv_close);

        AppUtils.setViewSize(buttonLayout, 1168, 210);
        AppUtils.setViewSize(settingButton, 362, 96);
        AppUtils.setViewSize(closeButton, 362, 96);

        AppUtils.setViewMargin(closeButton, 24, 0, 0, 0);

        AppUtils.setViewTextSize(settingButton, 42);
        AppUtils.setViewTextSize(closeButton, 42);

        settingButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_setting:
                    // The dialog is dismissed right after the launch request, without checking
                    // whether the launch succeeded.
                    AppUtils.launchApp(context, "com.android.hisiliconsetting", null);
                    dismiss();
                    break;

                case R.id.tv_close:
                    dismiss();
                    break;
            }
        }
    };
}
