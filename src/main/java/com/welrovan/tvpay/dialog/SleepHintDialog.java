/*
 * Shows a full-screen warning that counts down 30 seconds in its message text and then starts
 * SleepActivity. Message 0 drives each one-second tick. dismiss removes any pending tick, so
 * closing the dialog early also stops the move to SleepActivity. A static field keeps the most
 * recently constructed dialog for getInstance.
 */
package com.welrovan.tvpay.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.tvpay.R;
import com.welrovan.tvpay.SleepActivity;
import com.welrovan.tvpay.util.AppUtils;

import java.text.DecimalFormat;

public class SleepHintDialog extends BaseDialog {

    private Context context;
    private TextView messageText;
    /**
     * Trace from 30: onCreate's first tick shows 30, and each later tick shows one less. When 00
     * is shown, SleepActivity starts, about 30 seconds after the dialog opened.
     */
    private int countdown = 30;
    private static SleepHintDialog instance;

    public SleepHintDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        instance = this;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Without this removal, a queued tick could still reach zero and start SleepActivity after
        // the user closed the dialog.
        handler.removeMessages(0);
    }

    public static SleepHintDialog getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_sleep_hint);

        LinearLayout rootLayout = findViewById(R.id.ll_root);
        AppUtils.setViewSize(rootLayout, 1168, 650);
        AppUtils.setBackgroundSelector(rootLayout, AppUtils.createRoundRectDrawable(5, Color.parseColor("#87858a"), 5, Color.parseColor("#514c50")), null);

        TextView titleText = findViewById(R.id.tv_title);
        messageText = findViewById(R.id.tv_msg);
        AppUtils.setViewSize(titleText, 1168, 160);
        AppUtils.setViewSize(messageText, 1168, 280);

        AppUtils.setViewPadding(titleText, 0, 38, 0, 0);
        AppUtils.setViewPadding(messageText, 80, 0, 80, 0);

        AppUtils.setViewTextSize(titleText, 60);
        AppUtils.setViewTextSize(messageText, 45);

        handler.sendEmptyMessage(0);
    }

    // Updates the countdown text every second and opens SleepActivity when it reaches zero
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    // This keeps a single pending tick so the countdown cannot speed up.
                    removeMessages(0);
                    // The "#00" pattern pads to two digits, so 5 prints as "05" and 30 as "30".
                    DecimalFormat df = new DecimalFormat("#00");
                    SpannableString spannableString = new SpannableString(String.format(context.getString(R.string.dialog_sleep_hint_msg), df.format(countdown)));
                    // Only the characters at indices 2 and 3 are drawn at double size. These are
                    // the padded digits only if the message format places its placeholder at index
                    // 2.
                    spannableString.setSpan(new RelativeSizeSpan(2.0f), 2, 4, 0);
                    messageText.setText(spannableString);
                    // The zero tick still updates the text to "00" above before SleepActivity
                    // starts.
                    if (countdown <= 0) {
                        Intent intent = new Intent();
                        intent.setClass(context, SleepActivity.class);
                        context.startActivity(intent);

                        // Dismissing here also clears any queued tick, so no further messages run
                        // after SleepActivity is started.
                        dismiss();
                    } else {
                        countdown--;
                        sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
            }
        }
    };
}
