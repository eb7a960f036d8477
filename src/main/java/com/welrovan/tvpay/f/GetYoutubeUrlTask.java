package com.welrovan.tvpay.f;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Asks the video site for a playable stream of a video id and hands its URL to the listener on
 * the main thread: "" when the site has none.
 */
public class GetYoutubeUrlTask extends AsyncTask<Void, Void, String> {

    /** The video site's page that names the streams of a video. */
    private static final String VIDEO_INFO_URL = "https://youtube.example/get_video_info?video_id=";

    public interface OnUrlListener {
        void onStart();

        void onUrlReady(String url);
    }

    private final String videoId;
    private final OnUrlListener listener;

    public GetYoutubeUrlTask(String videoId, OnUrlListener listener) {
        this.videoId = videoId;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(VIDEO_INFO_URL + URLEncoder.encode(videoId, "UTF-8")).openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                    return new JSONObject(s.useDelimiter("\\A").next()).optString("url", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "";
    }

    @Override
    protected void onPostExecute(String url) {
        listener.onUrlReady(url);
    }
}
