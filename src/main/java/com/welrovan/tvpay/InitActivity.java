package com.welrovan.tvpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welrovan.tvpay.io.ContentLoadTask;
import com.welrovan.tvpay.task.TaskExecutor;

/**
 * The launcher's entry: signs in and loads the contents, then opens the home screen, telling it
 * whether the load succeeded (mInitSuccess).
 */
public class InitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        ContentLoadTask loadTask = ContentLoadTask.startLoad(this, null, null, new ContentLoadTask.ContentLoadListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onFinished(boolean success) {
                // A new task replaces a home screen started before, e.g. after a card top-up.
                Intent intent = new Intent(InitActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("mInitSuccess", success);
                startActivity(intent);
                finish();
            }
        });
        TaskExecutor.execute(loadTask);
    }
}
