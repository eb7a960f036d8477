/*
 * Samples the current time once a second on a background thread and, on each progress callback,
 * formats month, day, a weekday label, hour and minute into one string on a TextView. The loop
 * writes now and the UI thread reads it, so the display shows the latest tick. The loop ends only
 * when the task is cancelled.
 */
package com.welrovan.tvpay.io;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 系統時鐘更新 Task
 *
 */
public class ClockTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private TextView dateView;
    private TextView timeView;
    private Time now;
    /**
     * Pads to at least two digits, so 7 becomes 07.
     */
    private DecimalFormat formatter =new DecimalFormat("00");
    private String tag = "NowTimeTask";

    public ClockTask(Context context, TextView dateView, TextView timeView) {
        this.context = context;
        this.dateView = dateView;
        this.timeView = timeView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        tickInBackground(params);
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        updateClock(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected Void tickInBackground(Void... params) {
        // Built once per run with the default zone ID; each tick then resets it with setToNow
        // instead of allocating a new one.
        now = new Time(TimeZone.getDefault().getID());

        while (!isCancelled()) {
            try {
                now.setToNow();
                publishProgress();
                // An interrupt, as sent by cancel(true), only cuts this sleep short; the loop then
                // sees isCancelled and exits.
                Thread.sleep(1000);
            } catch(InterruptedException e) {
                //Ignored
            }
        }

        return null;
    }

    protected void updateClock(Void... values) {
        super.onProgressUpdate(values);
        StringBuilder dateText = new StringBuilder();
        StringBuilder timeText = new StringBuilder();
        // Time.month is zero-based, hence the +1: month 0 with monthDay 5 gives 01/05.
        dateText.append(formatter.format(now.month + 1)).append("/").append(formatter.format(now.monthDay));
        Calendar calendar = Calendar.getInstance();
        // The weekday comes from a fresh Calendar, not from now, and is appended as a
        // one-character label in parentheses.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if(dayOfWeek == Calendar.SUNDAY){
            dateText.append("(日)");
        }else if(dayOfWeek == Calendar.MONDAY){
            dateText.append("(一)");
        }else if(dayOfWeek == Calendar.TUESDAY){
            dateText.append("(二)");
        }else if(dayOfWeek == Calendar.WEDNESDAY){
            dateText.append("(三)");
        }else if(dayOfWeek == Calendar.THURSDAY){
            dateText.append("(四)");
        }else if(dayOfWeek == Calendar.FRIDAY){
            dateText.append("(五)");
        }else if(dayOfWeek == Calendar.SATURDAY){
            dateText.append("(六)");
        }
        // Hour and minute follow the label directly: hour 9, minute 7 gives 09:07.
        dateText.append(formatter.format(now.hour)).append(":").append(formatter.format(now.minute));



        timeView.setText(dateText.toString());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    protected void deliverResult(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
