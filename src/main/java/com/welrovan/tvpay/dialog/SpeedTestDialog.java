/*
 * Runs a download speed test inside a full-screen dialog. Pressing start checks connectivity,
 * resets the readout and launches a CallbackTask. The task's background step, runDownloadTest,
 * streams a large file over HTTP and throws the bytes away. About once per second the loop posts
 * an interim SpeedResult to handler, and a final one when the download is complete; handler
 * updates the speed and unit views on the thread that built the dialog. The running task is kept
 * in speedTask so that restarting or dismissing cancels it, and the read loop checks that flag
 * between reads.
 */
package com.welrovan.tvpay.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.tvpay.R;
import com.welrovan.tvpay.task.CallbackTask;
import com.welrovan.tvpay.task.NoOpTaskListener;
import com.welrovan.tvpay.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class SpeedTestDialog extends BaseDialog {
    private static final String TAG = "SpeedTestDialog";
    private static final int MSG_TYPE_INTERIM = 0x00;
    private static final int MSG_TYPE_FINAL = 0x01;
    /**
     * Expected size of 100 MiB (104,857,600 bytes), used when the server sends no positive
     * Content-Length; the completion check in runDownloadTest also accepts this value as a full
     * download.
     */
    private static final int MAX_FILE_SIZE = 100*1024*1024;

    private Context context;
    private int fileSize;

    private CallbackTask speedTask;

    private TextView speedView;
    private TextView unitView;
    private TextView statusView;
    private Button startButton;
    /**
     * Highest interim rate in bits per second seen so far; resetDisplay does not clear it, so it
     * carries over between runs.
     */
    private float maxSpeed;
    /**
     * Set together with finalSpeed only when a download ends with the expected byte count; neither
     * is reset when a new test starts.
     */
    private boolean downloadComplete;
    private float finalSpeed;

    /**
     * A test starts only when AppUtils reports a network connection; otherwise a short toast
     * appears and the previous reading stays on screen.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean netIsConnected = AppUtils.isNetworkConnected(context);
            if(netIsConnected) {
                resetDisplay();

                startSpeedTest();
            } else {
                Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public SpeedTestDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_speed_test);

        LinearLayout linearLayoutRoot = findViewById(R.id.ll_root);
        // The root is 1638 wide, which the left panel (972), the divider (6) and the message panel
        // (660) fill exactly; all three share the 900 height.
        AppUtils.setViewSize(linearLayoutRoot, 1638, 900);
        RelativeLayout leftLayout = findViewById(R.id.rl_left);
        statusView = findViewById(R.id.tv_status);
        speedView = findViewById(R.id.tv_speed);
        unitView = findViewById(R.id.tv_speed_unit);
        startButton = findViewById(R.id.btn_start);
        TextView line = findViewById(R.id.tv_line);
        TextView tvMsg =  findViewById(R.id.tv_msg);

        AppUtils.setViewSize(leftLayout, 972, 900);
        AppUtils.setViewSize(statusView, 972, 80);
        AppUtils.setViewMargin(statusView,0, 330, 0, 0);
        AppUtils.setViewTextSize(statusView, 46.0F);
        AppUtils.setViewSize(speedView, 250, 85);
        AppUtils.setViewTextSize(speedView, 70.0F);
        AppUtils.setViewSize(unitView, 120, 85);
        AppUtils.setViewTextSize(unitView, 46.0F);
        AppUtils.setViewSize(startButton, 362, 96);
        AppUtils.setViewTextSize(startButton, 42.0F);
        AppUtils.setViewMargin(startButton,0, 665, 0, 0);

        AppUtils.setViewSize(line, 6, 900);

        AppUtils.setViewSize(tvMsg, 660, 900);
        AppUtils.setViewPadding(tvMsg, 60, 60, 60, 60);
        AppUtils.setViewTextSize(tvMsg, 40.0F);

        startButton.setOnClickListener(startClickListener);
    }

    /**
     * Puts the readout back to 0 Mbps with an empty status before each run, so numbers from an
     * earlier test are not left showing while the new connection opens.
     */
    private void resetDisplay() {
        speedView.setText("0");
        unitView.setText(context.getString(R.string.mbps));
        statusView.setText("");
    }

    /**
     * Cancels any earlier run with interruption allowed, then builds a fresh task, because an
     * AsyncTask instance can be executed only once.
     */
    private void startSpeedTest() {
        if(speedTask != null) {
            speedTask.cancel(true);
        }

        speedTask = new CallbackTask(taskCallback);
        // THREAD_POOL_EXECUTOR lets the download run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        speedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Listener handed to CallbackTask; it updates the status text and the start button around the
     * blocking download in runDownloadTest.
     */
    private NoOpTaskListener taskCallback = new NoOpTaskListener() {
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            statusView.setText(context.getString(R.string.speed_testing));
            // Disabled while a test runs and re-enabled in onPostExecute, so a run in progress
            // cannot be restarted from the button.
            startButton.setEnabled(false);
        }

        @Override
        public Object doInBackground(Object... params) {
            // Always returns null; results reach the UI only through messages that runDownloadTest
            // posts to handler.
            Object result = null;

            runDownloadTest();

            return result;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Shown after every ending, including an HTTP error, an IOException or an incomplete
            // download, since runDownloadTest reports none of these back here.
            statusView.setText(context.getString(R.string.speed_result));
            startButton.setEnabled(true);
        }
    };

    /**
     * Created without an explicit Looper, so it binds to the looper of the thread that constructs
     * the dialog. runDownloadTest posts here from a worker thread so that view changes happen on
     * that thread. arg1 carries the byte count and arg2 is 0; neither is used for display.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_FINAL:
                    SpeedResult calcObj = (SpeedResult)msg.obj;
                    int downloadedSize = msg.arg1;
                    int updateThreshold = msg.arg2;
                    DecimalFormat df = new DecimalFormat("#.##");
                    // The final unit is chosen from the raw bit rate. For 10,000,000 bit/s, which
                    // is at least 1,048,576, the view shows 10,000,000/1024/1024 ≈ 9.5367,
                    // formatted by #.## as 9.54 Mbps. For 800,000 bit/s it shows 781.25 kbps.
                    if (calcObj.bitsPerSecond >= 1024 * 1024) {
                        speedView.setText(df.format(calcObj.bitsPerSecond / 1024 / 1024));
                        unitView.setText(context.getString(R.string.mbps));
                    } else {
                        speedView.setText(df.format(calcObj.bitsPerSecond / 1024));
                        unitView.setText(context.getString(R.string.kbps));
                    }
                    break;
                case MSG_TYPE_INTERIM:
                    SpeedResult calcObj2 = (SpeedResult)msg.obj;
                    int downloadedSize2 = msg.arg1;
                    int updateThreshold2 = msg.arg2;
                    // Interim values are already rounded to two places in computeSpeed. A rate
                    // below about 5,243 bit/s rounds megabits to 0.0, so the kilobit value is
                    // shown instead.
                    if (calcObj2.megabits > 0) {
                        speedView.setText(String.valueOf(calcObj2.megabits));
                        unitView.setText(context.getString(R.string.mbps));
                    } else {
                        speedView.setText(String.valueOf(calcObj2.kilobits));
                        unitView.setText(context.getString(R.string.kbps));
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the task's worker thread. It opens the test URL, takes the expected size from
     * Content-Length, reads the body through a 1 KiB buffer while timing it, and posts interim and
     * final speeds to handler. IOExceptions, including the 5 s connect and 10 s read timeouts, are
     * only printed. The finally block closes the stream and disconnects in every case.
     */
    private void runDownloadTest() {
        String downloadURL = "http://tpdb.speed2.hinet.net/test_100m.zip";

        HttpURLConnection conn = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(downloadURL);

            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            // getResponseCode blocks until the connection is made and the headers arrive, so a
            // cancellation during that wait is noticed only at the check below.
            int responseCode = conn.getResponseCode();

            Log.i("tvdev", "responseCode:"+responseCode);

            if(speedTask.isCancelled()) {
                return;
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String fileName = "";
                String disposition = conn.getHeaderField("Content-Disposition");
                String contentType = conn.getContentType();
                int contentLength = conn.getContentLength();

                // A zero or -1 length (unknown, as with chunked responses) falls back to
                // MAX_FILE_SIZE.
                if(contentLength > 0) {
                    fileSize = contentLength;
                } else {
                    fileSize = MAX_FILE_SIZE;
                }

                if (disposition != null) {
                    // extracts file name from header field
                    int index = disposition.indexOf("filename=");
                    // The offset of 10 skips the 9 characters of filename= plus an opening quote,
                    // and the end index drops a closing quote; the name is only logged.
                    if (index > 0) {
                        fileName = disposition.substring(index + 10,
                                disposition.length() - 1);
                    }
                } else {
                    // extracts file name from URL
                    fileName = downloadURL.substring(downloadURL.lastIndexOf("/") + 1,
                            downloadURL.length());
                }

                Log.i(TAG, "Content-Type = " + contentType);
                Log.i(TAG, "Content-Disposition = " + disposition);
                Log.i(TAG, "Content-Length = " + contentLength);
                Log.i(TAG, "fileName = " + fileName);

                inputStream = conn.getInputStream();

                // 網路連線時間
                long spendTime = 0;
                int totalSize = 0 ;
                int bytesInThreshold = 0;

                // connTime marks the start of the current one-second window and updateTime the
                // start of the whole body read; neither includes connection setup.
                long connTime = System.currentTimeMillis();
                long updateDelta = 0;
                long updateTime = System.currentTimeMillis();
                byte[] buffer = new byte[1024];
                int bytesIn = -1;

                while ((bytesIn = inputStream.read(buffer)) != -1) {
                    // Checked after every read, so a cancellation takes effect within one read
                    // call or, at worst, the 10 s read timeout.
                    if (speedTask.isCancelled()) {
                        // 中斷網路連線
                        break;
                    }

                    // updateDelta is recomputed only after the window check. A window therefore
                    // closes on the first read after 1000 ms have passed and counts that read's
                    // bytes. For example, 1,250,000 bytes in a 1,000 ms window give an interim
                    // 10,000,000 bit/s.
                    totalSize += bytesIn;
                    bytesInThreshold += bytesIn;

                    // report the interim speed about once per second
                    if(updateDelta >= 1000) {
                        Log.i(TAG, "updateDelta:" + updateDelta+", bytesIn:"+totalSize +", bytesInThreshold:"+bytesInThreshold);

                        SpeedResult calcObj = computeSpeed(updateDelta, bytesInThreshold);

                        // arg2 stays at 0. The window's start time and byte count are reset right
                        // after, so the next interim rate covers only new bytes.
                        Message msg = Message.obtain(handler, MSG_TYPE_INTERIM, calcObj);
                        msg.arg1 = totalSize;
                        handler.sendMessage(msg);

                        if (calcObj.bitsPerSecond > maxSpeed) {
                            maxSpeed = (float) calcObj.bitsPerSecond;
                        }

                        connTime = System.currentTimeMillis();
                        bytesInThreshold = 0;
                    }

                    updateDelta = System.currentTimeMillis() - connTime;
                }

                if (!speedTask.isCancelled()) {
                    // A full download must match Content-Length, or be exactly 104,857,600 bytes
                    // when the length was unknown. Any other total is only logged and produces no
                    // final result, so the last interim reading stays on screen.
                    if(totalSize != contentLength && totalSize != MAX_FILE_SIZE) {
                        Log.w(TAG, "File download suspended..................");

                    } else {
                        Log.i(TAG, "File downloaded.................");

                        // The final rate is averaged over the whole body read; a zero duration is
                        // raised to 1 ms so computeSpeed never divides by zero.
                        spendTime = System.currentTimeMillis() - updateTime;
                        if(spendTime == 0) {
                            spendTime = 1;
                        }

                        SpeedResult calcObj2 = computeSpeed(spendTime, totalSize);
                        Message msg2 = Message.obtain(handler, MSG_TYPE_FINAL, calcObj2);
                        msg2.arg1 = totalSize;
                        msg2.arg2 = 0;
                        handler.sendMessage(msg2);

                        downloadComplete = true;
                        finalSpeed = (float)calcObj2.bitsPerSecond;
                    }
                } else {
                    Log.i(TAG, "cancel..............");
                }
            } else {
                Log.e(TAG, "No file to download. Server replied HTTP code: " + responseCode);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Turns bytes over milliseconds into bits per second, plus kilobit and megabit rates rounded
     * half-up to two places, dividing by 1024 (0.0009765625) per step. Example: 2,500,000 bytes in
     * 2,000 ms gives 1,250,000 bytes/s by integer division, then 10,000,000 bit/s, 9765.63 kbit/s
     * and 9.54 Mbit/s. spenttime must be positive.
     */
    private SpeedResult computeSpeed(long spenttime, long filesize) {
        SpeedResult calcObj = new SpeedResult();

        long bytesPerSecond = ((filesize*1000/spenttime));

        long downspeed = bytesPerSecond * 8L;

        double downbit = (double)downspeed;

        double kbRate = new BigDecimal(downbit * 0.0009765625).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        double mbRate = new BigDecimal(downbit * (0.0009765625*0.0009765625)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        calcObj.bitsPerSecond = downbit;
        calcObj.kilobits = kbRate;
        calcObj.megabits = mbRate;

        Log.d(TAG, "downspeed: " + downspeed + " , kilobits:"+kbRate+ " , megabits:"+mbRate);

        return calcObj;
    }

    /**
     * One measurement: bitsPerSecond is unrounded, while kilobits and megabits are already rounded
     * to two places.
     */
    public class SpeedResult {
        public double kilobits = 0;
        public double megabits = 0;
        public double bitsPerSecond = 0;
    }

    /**
     * Cancelling here makes the background read loop stop at its next check once the dialog
     * closes.
     */
    public void dismiss(){
        super.dismiss();

        if(speedTask != null) {
            speedTask.cancel(true);
        }
    }
}
