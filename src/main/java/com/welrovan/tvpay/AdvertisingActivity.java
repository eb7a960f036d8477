/*
 * Shows a full-screen advertisement built from a Content passed in the launching intent under the
 * "mContent" extra. The image is loaded with Picasso, the optional "adv_goto" and "adv_contact"
 * property values are drawn as 160x160 QR codes, and the same Content drives a right-scrolling
 * marquee. Each QR block has its own try/catch, so a missing or empty property hides only its own
 * caption and leaves the other block and the marquee alone.
 */
package com.welrovan.tvpay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.drarito.api.data.Content;
import com.welrovan.tvpay.ui.MarqueeTextView2;
import com.welrovan.tvpay.util.AppUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class AdvertisingActivity extends Activity
{
    /**
     * Holds this instance so Picasso is given the activity as its context; it is set in onCreate
     * before any load.
     */
    private AdvertisingActivity activity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertising);
        activity = this;
        
        // Stays null when the intent has no extras, and then the whole content block below is
        // skipped, leaving the views sized but empty.
        Content c = null;
        if (getIntent().getExtras() != null)
            c = getIntent().getExtras().getParcelable("mContent");
        
        ImageView img_advertising = (ImageView) findViewById(R.id.img_advertising);
        View fillView = findViewById(R.id.view_fill_view);
        LinearLayout ll_goto = (LinearLayout) fillView.findViewById(R.id.ll_goto);
        ImageView img_goto = (ImageView) fillView.findViewById(R.id.img_goto);
        LinearLayout ll_contact = (LinearLayout) fillView.findViewById(R.id.ll_contact);
        ImageView img_contact = (ImageView) fillView.findViewById(R.id.img_contact);
        ImageView img_contact_hint = (ImageView) fillView.findViewById(R.id.img_contact_hint);
        LinearLayout ll_bottom = (LinearLayout) fillView.findViewById(R.id.ll_bottom);
        TextView tv_goto = (TextView) fillView.findViewById(R.id.tv_goto);
        MarqueeTextView2 tv_marquee = (MarqueeTextView2) fillView.findViewById(R.id.tv_marquee);
        TextView tv_watch = (TextView) fillView.findViewById(R.id.tv_watch);
        
        // Sizes follow a 1920x1080 layout: the 1920-wide bottom bar splits into 1144 for the
        // marquee and 388 for each of the two captions (1144 + 388 + 388 = 1920).
        AppUtils.setViewSize(img_advertising, 1920, 1080);
        AppUtils.setViewSize(ll_goto, 160, 160);
        AppUtils.setViewSize(img_goto, 160, 160);
        // The 526 width is exactly img_contact (160) plus img_contact_hint (366) placed side by
        // side.
        AppUtils.setViewSize(ll_contact, 526, 160);
        AppUtils.setViewSize(img_contact, 160, 160);
        AppUtils.setViewSize(img_contact_hint, 366, 160);
        AppUtils.setViewSize(ll_bottom, 1920, 70);
        AppUtils.setViewSize(tv_marquee, 1144, 70);
        AppUtils.setViewSize(tv_goto, 388, 70);
        AppUtils.setViewSize(tv_watch, 388, 70);
        
        AppUtils.setViewPadding(tv_goto, 20, 0, 0, 0);
        AppUtils.setViewPadding(tv_watch, 20, 0, 0, 0);
        
        AppUtils.setViewMargin(ll_goto, 20, 0, 0, 0);
        AppUtils.setViewMargin(ll_contact, 0, 0, 20, 0);
        
        if (c != null)
        {
            // NO_CACHE and NO_STORE stop Picasso from reading or writing its memory cache, so the
            // ad image is fetched again on each visit.
            Picasso.with(activity).load(AppUtils.encodeUrl(c.getImageURL())).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(img_advertising);
            
            try
            {
                // Any failure along this chain ends in the catch and hides the caption: no
                // property, no item in the list, or a null or empty value, which the explicit
                // throw covers.
                Content.Property p = c.getPropertyMap().get("adv_goto");
                String url = p.getPropertyItemList().get(0).getValue();
                if (url == null || url.length() <= 0) throw new Exception();
                Bitmap bitmap = AppUtils.createQrBitmap(url, BarcodeFormat.QR_CODE, 160, 160);
                img_goto.setImageBitmap(bitmap);
                tv_goto.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // INVISIBLE rather than GONE keeps the caption's 388-pixel slot, so the rest of
                // the bottom bar does not shift.
                tv_goto.setVisibility(View.INVISIBLE);
            }
            
            try
            {
                Content.Property p = c.getPropertyMap().get("adv_contact");
                String url = p.getPropertyItemList().get(0).getValue();
                if (url == null || url.length() <= 0) throw new Exception();
                // The hint is shown before the bitmap is built, so if createQrBitmap throws, the
                // catch still hides it again.
                img_contact_hint.setVisibility(View.VISIBLE);
                Bitmap bitmap = AppUtils.createQrBitmap(url, BarcodeFormat.QR_CODE, 160, 160);
                img_contact.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                img_contact_hint.setVisibility(View.INVISIBLE);
            }
            
            tv_marquee.setContent(MarqueeTextView2.Direction.RIGHT, c);
        }
    }
}
