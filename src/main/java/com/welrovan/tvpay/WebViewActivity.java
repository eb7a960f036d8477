package com.welrovan.tvpay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.tvpay.io.DownloadTask;
import com.welrovan.tvpay.model.TitlePair;
import com.welrovan.tvpay.task.TaskExecutor;
import com.welrovan.tvpay.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class WebViewActivity extends Activity {

    private WebViewActivity activity;
    /**
     * Row holding the two prefix buttons; the browser button shows it, and it hides when a prefix
     * is picked or focus leaves both buttons.
     */
    private LinearLayout httpOptions;
    private EditText urlInput;
    private TextView searchButton;
    private TextView httpButton;
    private TextView httpsButton;
    private WebView webView;
    private PageClient webClient;
    private TextView browserButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        activity = this;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_option);
        browserButton = (TextView) findViewById(R.id.tv_browser);
        urlInput = (EditText) findViewById(R.id.ed_input);
        searchButton = (TextView) findViewById(R.id.tv_search);
        webView = (WebView) findViewById(R.id.webView);

        httpOptions = (LinearLayout) findViewById(R.id.ll_http);
        httpButton = (TextView) findViewById(R.id.tv_http);
        httpsButton = (TextView) findViewById(R.id.tv_https);

        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        // Any editor action, such as the keyboard's done key, loads the text exactly as typed with
        // no scheme added; returning true marks the action as handled.
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String url = urlInput.getText().toString();
                if(url != null && url.length() > 0){
                    webView.loadUrl(url);
                }else{
                    Toast.makeText(activity, "請輸入網址", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        // Same load-or-prompt rule as the editor action.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlInput.getText().toString();
                if(url != null && url.length() > 0){
                    webView.loadUrl(url);
                }else{
                    Toast.makeText(activity, "請輸入網址", Toast.LENGTH_SHORT).show();
                }
            }
        });

        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the row; pressing again while it is shown does nothing.
                if(!httpOptions.isShown()){
                    httpOptions.setVisibility(View.VISIBLE);
                }
            }
        });

        httpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText("http://");
                if(httpOptions.isShown()){
                    httpOptions.setVisibility(View.GONE);
                }
                urlInput.requestFocus();
                urlInput.setSelection(urlInput.getText().length());
            }
        });
        httpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText("https://");
                if(httpOptions.isShown()){
                    httpOptions.setVisibility(View.GONE);
                }
                urlInput.requestFocus();
                urlInput.setSelection(urlInput.getText().length());
            }
        });


        httpButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Moving focus between the two buttons keeps the row open; it hides once neither
                // has focus.
                if(!httpButton.isFocused() && !httpsButton.isFocused()){
                    httpOptions.setVisibility(View.GONE);
                }
            }
        });
        // Same rule as for the http button.
        httpsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!httpButton.isFocused() && !httpsButton.isFocused()){
                    httpOptions.setVisibility(View.GONE);
                }
            }
        });

        AppUtils.setViewSize(linearLayout, 1920, 60);
        AppUtils.setViewSize(browserButton, 60, 60);
        AppUtils.setViewSize(urlInput, 1800, 60);
        AppUtils.setViewSize(searchButton, 60, 60);
        AppUtils.setViewSize(httpButton, 340, 80);
        AppUtils.setViewSize(httpsButton, 340, 80);
        AppUtils.setViewTextSize(urlInput, 30f);
        AppUtils.setViewTextSize(httpButton, 30f);
        AppUtils.setViewTextSize(httpsButton, 30f);
        AppUtils.setViewPadding(urlInput, 10, 0, 10, 0);
        AppUtils.setViewPadding(httpButton, 10, 0, 10, 0);
        AppUtils.setViewPadding(httpsButton, 10, 0, 10, 0);

        webView.getSettings().setJavaScriptEnabled(true);
        webClient = new WebViewActivity.PageClient(webView); // 設定顯示網頁
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new ChromeClient());

        // Start page, loaded on each creation without regard to savedInstanceState.
        webView.loadUrl("https://www.google.com.tw/");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && event.getAction() == KeyEvent.ACTION_DOWN) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webView != null){
            // The WebView is detached from the layout first, then cleared and destroyed, releasing
            // the page it holds.
            ViewGroup parent = (ViewGroup)webView.getParent();
           if (parent != null ){
               parent.removeView(webView);
           }
            webView.removeAllViews();
            webView.clearHistory();
            webView.destroy();
        }
    }

    /**
     * The constructor also installs the download listener on the same WebView, so creating a
     * PageClient is what enables downloads.
     */
    public class PageClient extends WebViewClient {
        private WebView webView ;

        public PageClient(WebView webView) {
            this.webView = webView ;
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    /* get file name */
                    Toast.makeText(activity, "開始下載", Toast.LENGTH_SHORT).show();
                    String filename;

                    TitlePair titlePair = new TitlePair();
                    try {
                        // Takes the second semicolon-separated part of the header and parses it as
                        // a properties line: attachment; filename=report.pdf gives report.pdf. A
                        // header without a semicolon throws, which falls back to the URL-based
                        // guess.
                        String subPart = contentDisposition.split(";")[1];
                        InputStream is = new ByteArrayInputStream(subPart.getBytes("UTF-8"));
                        Reader sr = new InputStreamReader(is);
                        Properties cdParser = new Properties();
                        cdParser.load(sr);
                        filename = cdParser.getProperty("filename");
                        if (filename != null) {
                            // Keeps only the last path element, so docs/report.pdf becomes
                            // report.pdf.
                            filename = new File(filename).getName();
                        }

                        // A name that is empty or only . or .. is unusable as a file, so the name
                        // is guessed from the URL, header and MIME type instead.
                        if (filename == null || filename.isEmpty() || ".".equals(filename) || "..".equals(filename)) {
                            /* extract filename from URL */
                            filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                        }
                    } catch (Exception ex) {
                        /* extract filename from URL */
                        filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    }

                    // The task receives the file name as title and the source URL as subtitle.
                    titlePair.setTitle(filename);
                    titlePair.setSubtitle(url);
                    // Starts the download through TaskExecutor; its outcome arrives in
                    // downloadCallback.
                    TaskExecutor.executeNoArgs(new DownloadTask(activity, downloadCallback, titlePair));
                }
            });
        }

        private DownloadTask.DownloadListener2 downloadCallback = new DownloadTask.DownloadListener2() {
            @Override
            public void onPrepare() {}
            @Override
            public void onFinished(boolean success, File file) {
                // A file is opened only when the task reports success and returns it; any other
                // outcome shows the failure toast.
                if(success && file != null){
                    AppUtils.openFile(activity,file);
                }else{
                    Toast.makeText(activity, getString(R.string.download_fail), Toast.LENGTH_LONG).show();
                }

            }
        };

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The address bar mirrors each page as it starts loading, including pages reached by
            // links.
            urlInput.setText(url);
            // When the bar has focus its text is fully selected, so typing replaces the address.
            if(urlInput.isFocused()){
                urlInput.setSelection(0, urlInput.length());
            }
        }
    }

    /**
     * Only forwards progress changes to the default implementation.
     */
    public class ChromeClient extends WebChromeClient {

        public ChromeClient() {
            super();
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    }
}
