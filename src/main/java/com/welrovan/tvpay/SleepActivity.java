/*
 * Shows the sleep layout and keeps AppUtils.isLoading true from onCreate until onDestroy, and any
 * key press closes the screen.
 */
package com.welrovan.tvpay;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.welrovan.tvpay.util.AppUtils;

public class SleepActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep);
        AppUtils.isLoading = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.isLoading = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key, so the key that ends the screen reaches no other
        // handler.
        finish();
        return true;
    }
}
