package com.welrovan.tvpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import com.welrovan.tvpay.dialog.SleepHintDialog;

/**
 * Base of the launcher's screens: after IDLE_TIMEOUT without a key or click on a resumed screen
 * the sleep hint opens, which counts down to SleepActivity.
 */
public class BasicActivity extends Activity {

    /** Four hours, the usual TV standby time. */
    protected static final long IDLE_TIMEOUT = 4 * 60 * 60 * 1000L;

    private final Handler idleHandler = new Handler();

    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            SleepHintDialog dialog = new SleepHintDialog(BasicActivity.this);
            // A key that cancels the countdown counts as activity too.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    resetIdleTimer();
                }
            });
            dialog.show();
        }
    };

    /** Every key and click calls this, so the idle time counts from the last one. */
    protected void resetIdleTimer() {
        idleHandler.removeCallbacks(idleRunnable);
        idleHandler.postDelayed(idleRunnable, IDLE_TIMEOUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetIdleTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        idleHandler.removeCallbacks(idleRunnable);
    }
}
