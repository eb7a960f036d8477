/*
 * Stand-in for the TV box's web view, under Robolectric: it is not part of the app. loadUrl asks
 * for the URL through the JVM's proxy settings, like any client; a page (text or an image) then
 * goes to the page client (onPageStarted, onPageFinished) and into the history that canGoBack and
 * goBack use, any other content goes to the app's DownloadListener, and a failed connection to
 * onReceivedError. Nothing is drawn.
 */
package stubs.device;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(WebView.class)
public class Browser extends ShadowWebView {

    @RealObject
    private WebView real;

    public Browser() {
        // ShadowWebView's loadUrl then posts a page's client callbacks.
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    protected void loadUrl(String url) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.getResponseCode(); // fails if the server cannot be reached (the header getters hide that)
                String type = String.valueOf(c.getContentType());
                long length = c.getContentLengthLong();
                String disposition = c.getHeaderField("Content-Disposition");
                c.disconnect();
                main.post(() -> {
                    if (type.startsWith("text/") || type.startsWith("image/")) {
                        super.loadUrl(url);
                        pushEntryToHistory(url);
                    } else if (getDownloadListener() != null) {
                        getDownloadListener().onDownloadStart(url, getSettings().getUserAgentString(), disposition, type, length);
                    }
                });
            } catch (IOException e) {
                main.post(() -> {
                    if (getWebViewClient() != null) {
                        getWebViewClient().onReceivedError(real, WebViewClient.ERROR_CONNECT, e.toString(), url);
                    }
                });
            }
        }).start();
    }

    /** The previous page is shown again. */
    @Implementation
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            super.loadUrl(getUrl());
        }
    }
}
