/*
 * Queries a list of NTP servers over UDP on a background thread and reports the first answer as a
 * TimeInfo through a listener. The servers are tried in order with a ten-second timeout each, and
 * the first non-null reply is completed with computeDetails and ends the loop. An IOException for
 * one server just moves on to the next address, while a SocketException from opening the socket
 * skips them all. newInstance cancels the previous task held in the static slot, and onPostExecute
 * releases that slot.
 */
package com.drarito.api.asynctask;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * 取得NTP Sever 時間
 * <p/>
 * 使用方法:
 * <p>exam:
 * <p/>
 * <pre>
 * GetNTPServerTimeTask.newInstance(new GetNTPServerTimeTask_OnPrePostExcute() {
 * public void OnPreExcute() {
 * }
 * <p/>
 * public void OnPostExcute(boolean isSuccess, TimeInfo timeInfo) {
 * if (timeInfo != null) {
 * // get time in millisecond
 * long returnTime = timeInfo.getReturnTime();
 * }
 * }
 * }).execute();
 * </pre>
 */
public class GetNTPServerTimeTask extends AsyncTask<Void, Void, Void> {

    public interface GetNTPServerTimeTask_OnPrePostExcute {
        void OnPreExcute();

        void OnPostExcute(boolean isSuccess, TimeInfo timeInfo);
    }

    private static GetNTPServerTimeTask task;
    private GetNTPServerTimeTask_OnPrePostExcute listener;
    private boolean isSuccess;

    public GetNTPServerTimeTask(GetNTPServerTimeTask_OnPrePostExcute listener) {
        this.listener = listener;
    }

    public static GetNTPServerTimeTask newInstance(GetNTPServerTimeTask_OnPrePostExcute listener) {
        if (task != null) {
            task.cancel(true);
        }
        task = new GetNTPServerTimeTask(listener);
        return task;
    }

    /**
     * Stays null when no server replied; isSuccess is set true on every path, so callers test this
     * value, as the usage example does.
     */
    private TimeInfo timeInfo;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.OnPreExcute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // 台灣標準時間的NTP server，依序嘗試直到取得時間
        String[] serverAddress = new String[]{"watch.stdtime.gov.tw", "tick.stdtime.gov.tw", "time.stdtime.gov.tw", "clock.stdtime.gov.tw", "tick.stdtime.gov.tw"};

        NTPUDPClient timeClient = new NTPUDPClient();

        // Timeout in milliseconds for each getTime call, so five unreachable servers take fifty
        // seconds or more in total.
        timeClient.setDefaultTimeout(10000);
        try {
            timeClient.open();

            for (String server : serverAddress) {
                try {
                    // 取得NTptServer時間
                    TimeInfo serverTimeInfo = timeClient.getTime(InetAddress.getByName(server));
                    if (serverTimeInfo != null) {
                        // computeDetails works out offset and delay from the packet timestamps;
                        // TimeInfo leaves them unset until it is called.
                        serverTimeInfo.computeDetails();
                        timeInfo = serverTimeInfo;
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // Reached whether or not open succeeded, so the client is closed before the result is
        // reported.
        timeClient.close();
        isSuccess = true;
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.OnPostExcute(isSuccess, timeInfo);
        }
        // A finished task needs no cancelling, so the slot lets go of it and of what it holds
        if (task == this) {
            task = null;
        }
    }

}
