/*
 * Shows a full-screen dialog where the user enters a prepaid card number and sees this device's id
 * from AuthClient. The send click hands the number to a CallbackTask. The task's apiCallback
 * submits it through ContentAPI.setPrepaidCard and reads the result. On success the callback
 * starts the handler's countdown and closes the dialog. The handler keeps ticking after that,
 * showing a toast once a second, then closes the optional RenewDialog and starts InitActivity. The
 * click listener, callback and handler share the context, cardTask, toast and countdown fields.
 */
package com.welrovan.tvpay.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarito.api.data.AuthInfo;
import com.drarito.api.tools.ContentAPI;
import com.welrovan.tvpay.InitActivity;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.task.CallbackTask;
import com.welrovan.tvpay.task.DrawableUtils;
import com.welrovan.tvpay.task.NoOpTaskListener;
import com.welrovan.tvpay.util.AppUtils;

import java.io.IOException;

import krc.itv.auth.AuthClient;

public class InputCardNumberDialog extends BaseDialog {

    private Context context;
    private Toast toast;//提示Toast
    private CallbackTask cardTask;
    /**
     * May be null. It is only closed when the success countdown reaches zero, and only if it is
     * still showing.
     */
    private RenewDialog renewDialog;
    /**
     * Chooses whether the VIP hint line gets its highlighted text or is left empty.
     */
    private boolean showVipHint;

    private TextView deviceIdText, sendButton;
    private EditText cardNumberInput;

    public InputCardNumberDialog(Context context, boolean showVipHint, RenewDialog renewDialog) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        this.showVipHint = showVipHint;
        this.renewDialog = renewDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_input_card_number);
        // Clearing these two window flags lets the dialog take focus so the EditText can receive
        // input from the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        LinearLayout rootLayout = findViewById(R.id.ll_root);
        AppUtils.setViewSize(rootLayout, 1168, 531);
        rootLayout.setBackgroundColor(Color.BLACK);

        TextView titleText = findViewById(R.id.tv_title);
        TextView msgText = findViewById(R.id.tv_msg);
        AppUtils.setViewSize(titleText, 1168, 160);
        AppUtils.setViewSize(msgText, 1168, 110);
        msgText.setVisibility(View.GONE);

        titleText.setGravity(Gravity.CENTER);
        AppUtils.setViewPadding(msgText, 80, 0, 0, 0);

        AppUtils.setViewTextSize(titleText, 60);
        AppUtils.setViewTextSize(msgText, 45);

        deviceIdText = findViewById(R.id.tv_device_id);
        cardNumberInput = findViewById(R.id.ed_input);
        TextView vipText = findViewById(R.id.tv_vip_text);

        LinearLayout buttonLayout = findViewById(R.id.ll_button);
        sendButton = findViewById(R.id.tv_send);
        TextView closeButton = findViewById(R.id.tv_close);

        if (showVipHint) {
            String str = "請按【取消】可加入會員、購買VIP會員";
            SpannableString spannableString = new SpannableString(str);
            // The span covers the last 7 characters of str, "購買VIP會員", so only that part is drawn
            // in the accent color. Changing the text means recounting this offset.
            spannableString.setSpan(new ForegroundColorSpan(0xFFF8B30E), str.length() - 7 , str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            vipText.setText(spannableString);
        } else {
            // With no hint the view keeps its size but shows nothing.
            vipText.setText("");
        }

        AppUtils.setViewSize(deviceIdText, 996, 100);
        AppUtils.setViewSize(cardNumberInput, 996, 75);
        AppUtils.setViewSize(vipText, 1168, 70);
        AppUtils.setViewSize(buttonLayout, 1168, 117);
        AppUtils.setViewSize(sendButton, 362, 96);
        AppUtils.setViewSize(closeButton, 362, 96);

        AppUtils.setViewPadding(cardNumberInput, 18, 0, 0, 0);
        AppUtils.setViewMargin(deviceIdText, 80, 0, 0, 0);
        AppUtils.setViewMargin(cardNumberInput, 80, 0, 0, 0);
        AppUtils.setViewMargin(closeButton, 24, 0, 0, 0);

        AppUtils.setViewTextSize(deviceIdText, 45);
        AppUtils.setViewTextSize(cardNumberInput, 40);

        AppUtils.setViewTextSize(vipText, 30);

        AppUtils.setViewTextSize(sendButton, 42);
        AppUtils.setViewTextSize(closeButton, 42);

        // The state and drawable arrays pair by index. Pressed and focused share one color; the
        // third entry, keyed 0, gives a different color. The corner radius is 10 multiplied by
        // AppUtils.scaleX.
        sendButton.setBackground(DrawableUtils.createStateListDrawable(
                new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, 0},
                new Drawable[]{DrawableUtils.createRoundedDrawable(0, (int)(10 * AppUtils.scaleX), 0xFF7B0523),
                        DrawableUtils.createRoundedDrawable(0, (int)(10 * AppUtils.scaleX), 0xFF7B0523),
                        DrawableUtils.createRoundedDrawable(0, (int)(10 * AppUtils.scaleX), 0xFF706E6E)}));
        closeButton.setBackground(DrawableUtils.createStateListDrawable(
                new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, 0},
                new Drawable[]{DrawableUtils.createRoundedDrawable(0, (int)(10 * AppUtils.scaleX), 0xFF7B0523),
                        DrawableUtils.createRoundedDrawable(0, (int)(10 * AppUtils.scaleX), 0xFF7B0523),
                        DrawableUtils.createRoundedDrawable(0, (int)(10 * AppUtils.scaleX), 0xFF706E6E)}));

        sendButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        // The device id is only looked up when online; offline the field shows the no-network
        // message instead. If building the AuthClient throws IOException, the field keeps its
        // layout text.
        if (AppUtils.isNetworkConnected(context)) {
            AuthInfo authInfo = AppUtils.buildAuthInfo();
            try {
                AuthClient authClient = new AuthClient(context,
                        authInfo.getApiRootUrl(),
                        authInfo.getClientId(),
                        authInfo.getClientSecret(),
                        authInfo.getFilePath());
                Log.e("InputCardNumberDialog", "deviceId:" + authClient.getDeviceId());
                // The id is upper-cased before it is inserted into the device-id format string.
                deviceIdText.setText(String.format(context.getString(R.string.system_info_device_id), authClient.getDeviceId().toUpperCase()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            deviceIdText.setText(context.getString(R.string.no_network));
        }
    }

    /**
     * This is a field initializer, so the listener exists before onCreate attaches it to both
     * buttons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_send:
                    String cardNumber = cardNumberInput.getText().toString();
                    // Empty input never starts a request; it only shows the blank-input toast.
                    if (cardNumber != null && cardNumber.length() > 0) {
                        if (AppUtils.isNetworkConnected(context)) {
                            // Any earlier request is asked to cancel first, so only the newest
                            // CallbackTask is held in cardTask.
                            if (cardTask != null) {
                                cardTask.cancel(true);
                            }
                            cardTask = new CallbackTask(apiCallback);
                            // THREAD_POOL_EXECUTOR lets the task run without waiting behind other
                            // AsyncTasks on the serial executor. The card number becomes params[0]
                            // in doInBackground.
                            cardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardNumber);
                        } else {
                            Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.card_number_input_blank), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.tv_close:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Receives the CallbackTask callbacks. A result that is not an APIContentResult would fail the
     * cast in onPostExecute.
     */
    private NoOpTaskListener apiCallback = new NoOpTaskListener() {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... params) {
            // A new ContentAPI with freshly built auth info is created for each submission.
            String cardNumber = (String)params[0];
            return new ContentAPI(context, AppUtils.buildAuthInfo()).setPrepaidCard(cardNumber);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null result ends silently, with no toast. A non-null unsuccessful result shows the
            // failure toast and leaves the dialog open for another try.
            if (result != null) {
                ContentAPI.APIContentResult mAPIContentResult = (ContentAPI.APIContentResult) result;
                if (mAPIContentResult.isSuccess()) {
                    Log.e("dev", "mAPIContentResult.isSuccess()");

                    // The first tick is posted before dismiss(). The Handler is not tied to the
                    // dialog's visibility, so the countdown keeps running after the dialog closes.
                    handler.sendEmptyMessage(1000);
                    dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.paid_card_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Trace from 3: the ticks show 3, 2 and 1 about a second apart, leaving countdown at 0. The
     * next tick closes the dialogs and starts InitActivity. The value is never reset.
     */
    private int countdown = 3;
    // Shows a countdown toast each second, then restarts InitActivity
    private Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1000) {
                // Dropping pending 1000 messages keeps a single chain of ticks, even if the
                // message were posted twice.
                removeMessages(1000);
                // By this point the dialog was normally already dismissed in onPostExecute, so the
                // isShowing check skips a redundant dismiss.
                if (countdown == 0) {
                    if (isShowing()) {
                        dismiss();
                    }

                    if (renewDialog != null && renewDialog.isShowing()) {
                        renewDialog.dismiss();
                    }

                    Intent intent = new Intent();
                    intent.setClass(context, InitActivity.class);
                    context.startActivity(intent);
                } else {
                    // The previous toast is cancelled so the new number replaces it instead of
                    // queueing behind it.
                    if (toast != null) {
                        toast.cancel();
                    }

                    String str = String.format(context.getString(R.string.paid_card_success), countdown);
                    toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
                    toast.show();

                    // The decrement happens after the toast, so the toast shows the value before
                    // the decrement, and a countdown of 0 is never shown.
                    countdown--;
                    sendEmptyMessageDelayed(1000, 1000);
                }
            }
        }
    };
}
