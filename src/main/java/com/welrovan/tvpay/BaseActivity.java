/*
 * Shared base for the screens: it shows a common header with a clock, a scrolling marquee and a
 * logo, and exposes rootLayout for subclasses to inflate their own content into. Its helpers read
 * shared state kept in AppUtils (marquee contents, logo content, plan fields) and start background
 * tasks. One task is a USB scan that enables or disables externalButton; another is an app
 * download that opens the file when it finishes. The clock task starts in onCreate and is
 * cancelled in onDestroy.
 */
package com.welrovan.tvpay;

import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarito.api.data.Content;
import com.welrovan.tvpay.io.ClockTask;
import com.welrovan.tvpay.io.DownloadTask;
import com.welrovan.tvpay.io.SourceScanTask;
import com.welrovan.tvpay.model.TitlePair;
import com.welrovan.tvpay.task.TaskExecutor;
import com.welrovan.tvpay.ui.MarqueeTextView2;
import com.welrovan.tvpay.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BaseActivity extends BasicActivity
{
    private BaseActivity activity;
    protected RelativeLayout rootLayout;
    protected MarqueeTextView2 marqueeView;
    protected ImageView logoView;
    /**
     * Not assigned here; a subclass that calls scanUsbDevices must set it first, because
     * scanListener dereferences it.
     */
    protected TextView externalButton;
    protected ClockTask clockTask;
    
    /**
     * Header and card sizes in the same 1920-wide layout units: cardHeight is 234 + 74 = 308 and
     * cardWidth is 360 - 162 = 198.
     */
    protected final int headerHeight = 136;
    protected final int bannerWidth = 360;
    protected final int bannerHeight = 234;
    protected final int cardHeight = bannerHeight + 74;
    protected final int cardWidth = bannerWidth - 162;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        
        activity = this;
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        
        View topLayout = findViewById(R.id.main_top);
        LinearLayout ll_top = (LinearLayout) topLayout.findViewById(R.id.ll_top);
        LinearLayout ll_date = (LinearLayout) topLayout.findViewById(R.id.ll_date);
        TextView tv_date = (TextView) topLayout.findViewById(R.id.tv_date);
        marqueeView = (MarqueeTextView2) topLayout.findViewById(R.id.tv_marquee);
        logoView = (ImageView) topLayout.findViewById(R.id.img_logo);
        
        AppUtils.setViewSize(ll_top, 1920, headerHeight);
        // The header row splits as 440 (360 + 80) for the date block and 1041 for the marquee.
        AppUtils.setViewSize(ll_date, bannerWidth + 80, headerHeight);
        AppUtils.setViewSize(marqueeView, 1041, headerHeight);
        // The logo is 364 wide and 234 - 1 - 116 = 117 high.
        AppUtils.setViewSize(logoView, bannerWidth + 4, bannerHeight - 1 - 116);
        
        AppUtils.setViewMargin(logoView, 55, 10, 10, 0);
        AppUtils.setViewMargin(marqueeView, 0, 42, 0, 0);
        AppUtils.setViewMargin(tv_date, 0, 42, 0, 0);
        
        AppUtils.setViewTextSize(tv_date, 32);
        AppUtils.setViewTextSize(marqueeView, 36);
        
        // The clock writes into tv_date on the thread pool and is kept so that onDestroy can
        // cancel it.
        clockTask = new ClockTask(activity, null, tv_date);
        clockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    protected void showMarquee()
    {
        // Does nothing when no marquee contents have been loaded into AppUtils, so the marquee
        // keeps what it had.
        if (AppUtils.marqueeContents != null && AppUtils.marqueeContents.size() > 0) marqueeView.setContents(MarqueeTextView2.Direction.RIGHT, AppUtils.marqueeContents);
    }
    
    protected void loadLogo()
    {
        if (AppUtils.logoContent != null)
        {
            // Unlike the ad image, the logo uses Picasso's default caching.
            Picasso.with(activity).load(AppUtils.encodeUrl(AppUtils.logoContent.getImageURL())).into(logoView);
        }
    }
    
    protected void scanUsbDevices()
    {
        TaskExecutor.executeNoArgs(new SourceScanTask(activity, SourceScanTask.SourceType.USB, getPackageManager(), scanListener));
    }
    
    public SourceScanTask.SourceScanListener scanListener = new SourceScanTask.SourceScanListener()
    {
        @Override
        public void onAppsFound(ArrayList<ResolveInfo> data)
        {
        }
        
        @Override
        public void onVolumesFound(String path, ArrayList<String> volume)
        {
            // A null or empty volume list disables the button; any found volume enables it.
            if (volume == null || volume.size() <= 0) externalButton.setEnabled(false);
            else externalButton.setEnabled(true);
        }
        
        @Override
        public void onPrepare()
        {
        }
    };
    
    /**
     * Sets tv to prefix plus a status: empty when offline, the fixed not-paid string when
     * AppUtils.isReady is true, and otherwise a time rebuilt from AppUtils.lastUrl. A null prefix
     * shows the status alone.
     */
    protected void updatePlanStatus(TextView tv, String prefix)
    {
        String date = "";
        if (AppUtils.isNetworkConnected(activity))
        {
            if (!AppUtils.isReady)
            {
                if (AppUtils.lastUrl != null && AppUtils.lastUrl.length() > 0)
                {
                    // the first four characters are a prefix, the rest a UTC time shown in GMT+8
                    String ss = AppUtils.lastUrl.substring(4);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try
                    {
                        Log.e("jdoe", "ss:" + ss);
                        Date d = sdf.parse(ss);
                        Log.e("jdoe", "date:" + d.getTime());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(d.getTime());
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        sdf2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        // The first four characters are kept in front and the time is shifted
                        // eight hours; for example, a tail of 16:00 UTC is shown as 00:00 on the
                        // following day.
                        date = AppUtils.lastUrl.substring(0, 4) + sdf2.format(calendar.getTimeInMillis());
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                date = getString(R.string.system_info_plan_status_nopaid);
            }
        }
        else date = "";
        
        if (prefix != null) tv.setText(prefix + date);
        else tv.setText(date);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (clockTask != null) clockTask.cancel(true);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume of any subclass screen.
        AppUtils.hideMarquee();
    }
    
    /**
     * Reads packageName and downloadUrl from the content's properties, each set to null on any
     * failure. Nothing happens without a package name. An installed package is launched after an
     * ad; otherwise a download starts unless one for the same URL is already active or the device
     * is offline, and each of these cases is reported by a toast.
     */
    protected void startDownload(Content c)
    {
        String packageName;
        try
        {
            Content.Property p = c.getPropertyMap().get("packageName");
            packageName = p.getPropertyItemList().get(0).getValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            packageName = null;
        }
        String downloadUrl;
        try
        {
            Content.Property p = c.getPropertyMap().get("downloadUrl");
            downloadUrl = p.getPropertyItemList().get(0).getValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            downloadUrl = null;
        }
        
        if (packageName != null)
        {
            if (AppUtils.isPackageInstalled(activity, packageName))
                AppUtils.showAdThenLaunch(activity, packageName, null);
            else if (downloadUrl != null)
            {
                if (DownloadTask.isActive(downloadUrl))
                {
                    Toast.makeText(activity, getString(R.string.downloading_forwait), Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (AppUtils.isNetworkConnected(activity))
                    {
                        Toast.makeText(activity, getString(R.string.start_download), Toast.LENGTH_LONG).show();
                        TitlePair tp = new TitlePair();
                        tp.setTitle(c.getName());
                        // The title carries the display name and the subtitle carries the URL that
                        // DownloadTask works with.
                        tp.setSubtitle(downloadUrl);
                        TaskExecutor.executeNoArgs(new DownloadTask(activity, downloadCallback, tp));
                    }
                    else
                        Toast.makeText(activity, getString(R.string.no_network), Toast.LENGTH_LONG).show();
                }
            }
            else Toast.makeText(activity, getString(R.string.no_downalod_url), Toast.LENGTH_LONG).show();
        }
    }
    
    private DownloadTask.DownloadListener2 downloadCallback = new DownloadTask.DownloadListener2()
    {
        @Override
        public void onPrepare()
        {
        }
        
        @Override
        public void onFinished(boolean result, File file)
        {
            if (activity != null)
            {
                // A successful download with a file is handed to AppUtils.openFile; any other
                // outcome shows a failure toast.
                if (result && file != null)
                {
                    AppUtils.openFile(activity, file);
                }
                else
                {
                    Log.i(activity.getClass().getName(), "download fail");
                    Toast.makeText(activity, getString(R.string.download_fail), Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
