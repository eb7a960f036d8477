/*
 * Shows a full-screen advertisement for one Content item: its image, QR codes built from the
 * adv_goto and adv_contact properties, and a formatted watch count. onCreate sizes the views,
 * loads whichever properties are present and schedules dismissHandler to close the dialog after
 * ten seconds. The QR image views carry their URLs as view tags. Both the click listener and the
 * MENU key use those tags to decide whether there is anything to open or show. A full-screen QR
 * overlay starts invisible; MENU reveals it, and BACK hides it before BACK would close the dialog.
 */
package com.welrovan.tvpay.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarito.api.data.Content;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.ui.MarqueeTextView2;
import com.welrovan.tvpay.util.AppUtils;
import com.squareup.picasso.Picasso;

public class StaticAdvDialog extends BaseDialog {
    /**
     * Message codes for dismissHandler; they only need to differ from each other within that
     * handler.
     */
    private static final int MSG_DISMISS_DIALOG = 1000;
    private static final int MSG_ENABLE_SKIP = 1001;

    private Context context;
    private Content content;
    private TextView remoteHintView;
    private Button skipButton;
    private MarqueeTextView2 marqueeText;

    private ImageView goToQrImage;
    private ImageView contactQrImage;

    private View fullscreenQrView;
    private LinearLayout fullscreenGotoLayout;
    private ImageView fullscreenGotoImage;

    private LinearLayout fullscreenContactLayout;
    private ImageView fullscreenContactImage;

    /**
     * Opens the URL stored in the clicked view's tag with an ACTION_VIEW intent; a view without a
     * tag does nothing. A failure, such as no activity able to handle the URL, is printed and
     * ignored.
     */
    private View.OnClickListener qrClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() != null) {
                String url = (String)v.getTag();

                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public StaticAdvDialog(Context context, Content content) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        this.content = content;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_static_adv);

        RelativeLayout rl = findViewById(R.id.rl_root);
        ImageView advImgV = findViewById(R.id.img_adv);
        skipButton = findViewById(R.id.btn_skip);
        View qrView = findViewById(R.id.view_qrcode);
        LinearLayout gotoImgAreaLayout = qrView.findViewById(R.id.ll_goto);
        goToQrImage = qrView.findViewById(R.id.img_goto);
        LinearLayout contactLayout = qrView.findViewById(R.id.ll_contact);
        contactQrImage = qrView.findViewById(R.id.img_contact);
        ImageView imgvContactHint = qrView.findViewById(R.id.img_contact_hint);
        marqueeText = qrView.findViewById(R.id.tv_marquee);
        LinearLayout bottomLayout = qrView.findViewById(R.id.ll_bottom);
        TextView tvGoTo = qrView.findViewById(R.id.tv_goto);
        TextView tvWatchCount = qrView.findViewById(R.id.tv_watch);

        remoteHintView = findViewById(R.id.tv_remote_hint);

        fullscreenQrView = findViewById(R.id.view_fullscreen_qrcode);
        fullscreenGotoLayout = fullscreenQrView.findViewById(R.id.ll_fullscreen_goto);
        fullscreenGotoImage = fullscreenQrView.findViewById(R.id.img_fullscreen_goto);
        TextView fullscreenGotoText = fullscreenQrView.findViewById(R.id.tv_fullscreen_goto);

        fullscreenContactLayout = fullscreenQrView.findViewById(R.id.ll_fullscreen_contact);
        fullscreenContactImage = fullscreenQrView.findViewById(R.id.img_fullscreen_contact);
        TextView fullscreenContactText = fullscreenQrView.findViewById(R.id.tv_fullscreen_contact);
        // Set invisible rather than gone, so the overlay keeps its layout space while hidden; MENU
        // makes it visible when at least one QR URL is present.
        fullscreenQrView.setVisibility(View.INVISIBLE);

        // The root, the ad image and the QR layer all cover 1920 by 1080. In the overlay, the
        // contact layout's 285 left margin separates the two 570-wide QR columns; that margin is
        // removed when only the contact code is shown.
        AppUtils.setViewSize(rl, 1920, 1080);
        AppUtils.setViewSize(advImgV, 1920, 1080);
        AppUtils.setViewSize(qrView, 1920, 1080);
        AppUtils.setViewSize(skipButton, 200, 50);
        AppUtils.setViewSize(gotoImgAreaLayout, 160, 160);
        AppUtils.setViewSize(goToQrImage, 160, 160);
        AppUtils.setViewSize(contactLayout, 526, 160);
        AppUtils.setViewSize(contactQrImage, 160, 160);
        AppUtils.setViewSize(imgvContactHint, 366, 160);
        AppUtils.setViewSize(bottomLayout, 1920, 70);
        AppUtils.setViewSize(marqueeText, 1144, 70);
        AppUtils.setViewSize(tvGoTo, 388, 70);
        AppUtils.setViewSize(tvWatchCount, 388, 70);
        AppUtils.setViewSize(remoteHintView, 775, 104);
        AppUtils.setViewMargin(remoteHintView, 0, 0, 0, 95);
        AppUtils.setViewWidth(fullscreenGotoText, 570);
        AppUtils.setViewSize(fullscreenGotoImage, 570, 570);
        AppUtils.setViewWidth(fullscreenContactText, 570);
        AppUtils.setViewSize(fullscreenContactImage, 570, 570);
        AppUtils.setViewMargin(fullscreenContactLayout, 285, 0, 0, 0);

        AppUtils.setViewPadding(tvGoTo, 20, 0, 0, 0);
        AppUtils.setViewPadding(tvWatchCount, 30, 0, 0, 0);
        AppUtils.setViewMargin(gotoImgAreaLayout, 20, 0, 0, 0);
        AppUtils.setViewMargin(contactLayout, 0, 0, 20, 0);
        AppUtils.setViewMargin(skipButton, 0, 0, 0, 70);

        AppUtils.setViewTextSize(marqueeText, 36.0F);
        AppUtils.setViewTextSize(tvGoTo, 30.0F);
        AppUtils.setViewTextSize(tvWatchCount, 30.0F);

        AppUtils.setViewTextSize(fullscreenGotoText, 50.0F);
        AppUtils.setViewTextSize(fullscreenContactText, 50.0F);

        remoteHintView.setBackgroundResource(R.drawable.i01);

        // Starts hidden and disabled; the MSG_ENABLE_SKIP case of dismissHandler enables it but
        // does not change its visibility.
        skipButton.setEnabled(false);
        skipButton.setVisibility(View.INVISIBLE);

        contactQrImage.setOnClickListener(qrClickListener);
        goToQrImage.setOnClickListener(qrClickListener);

        // The ad image takes focus so that it receives remote-control key events through the
        // listener below.
        advImgV.setFocusable(true);
        advImgV.requestFocus();
        advImgV.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled. If the overlay is showing, BACK closes it and
                // consumes the key. Otherwise BACK dismisses the dialog and returns false, leaving
                // the event unconsumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (fullscreenQrView != null && fullscreenQrView.isShown()) {
                            fullscreenQrView.setVisibility(View.GONE);
                            return true;
                        }
                        dismiss();
                    } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                        Log.e("tvdev", "StaticAdvDialog KEYCODE_MENU");

                        // The fullscreen image tags are set only when a URL was found, so MENU
                        // shows the overlay only when there is at least one code to display; MENU
                        // is consumed either way.
                        if(fullscreenContactImage.getTag() != null || fullscreenGotoImage.getTag() != null) {
                            fullscreenQrView.setVisibility(View.VISIBLE);
                        }

                        return true;
                    }
                }
                return false;
            }
        });

        // Auto-dismiss after 10,000 ms, scheduled before the content is read, so it still fires
        // when content is null or its properties are missing.
        dismissHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 10000);

        if (content != null) {
            if(content.getImageURL() != null && content.getImageURL().length() > 0) {
                // Picasso loads the image asynchronously; a missing or empty URL leaves the image
                // view blank.
                Picasso.with(context).load(AppUtils.encodeUrl(content.getImageURL())).into(advImgV);
            }

            try {
                // Any missing link in this chain (no adv_goto key, an empty item list) throws. An
                // empty URL is turned into an exception too, so every failure lands in the same
                // catch branch.
                String gotoURL = content.getPropertyMap().get("adv_goto").getPropertyItemList().get(0).getValue();
                if (gotoURL != null && gotoURL.length() > 0) {
                    goToQrImage.setImageBitmap(AppUtils.createQrBitmap(gotoURL, com.google.zxing.BarcodeFormat.QR_CODE, 160, 160));
                    goToQrImage.setTag(gotoURL);

                    fullscreenGotoImage.setImageBitmap(AppUtils.createQrBitmap(gotoURL, com.google.zxing.BarcodeFormat.QR_CODE, 570, 570));
                    tvGoTo.setVisibility(View.VISIBLE);
                    fullscreenGotoLayout.setVisibility(View.VISIBLE);
                    // Restores the 285 margin that separates the goto and contact columns in the
                    // overlay.
                    AppUtils.setViewMargin(fullscreenContactLayout, 285, 0, 0, 0);
                    fullscreenGotoImage.setTag(gotoURL);
                } else {
                    throw new Exception();
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                // Clearing the tag stops MENU from counting this code. Dropping the contact margin
                // to 0 lets the contact code stand alone without the offset.
                fullscreenGotoImage.setTag(null);
                tvGoTo.setVisibility(View.INVISIBLE);
                fullscreenGotoLayout.setVisibility(View.GONE);
                AppUtils.setViewMargin(fullscreenContactLayout, 0, 0, 0, 0);
            }

            try {
                // Same lookup pattern as adv_goto; on failure the contact hint and the overlay
                // column are hidden and the tag is cleared.
                String contactURL = content.getPropertyMap().get("adv_contact").getPropertyItemList().get(0).getValue();
                if (contactURL != null && contactURL.length() > 0) {
                    imgvContactHint.setVisibility(View.VISIBLE);
                    contactQrImage.setTag(contactURL);
                    contactQrImage.setImageBitmap(AppUtils.createQrBitmap(contactURL, com.google.zxing.BarcodeFormat.QR_CODE, 160, 160));

                    fullscreenContactImage.setImageBitmap(AppUtils.createQrBitmap(contactURL, com.google.zxing.BarcodeFormat.QR_CODE, 570, 570));
                    fullscreenContactLayout.setVisibility(View.VISIBLE);
                    fullscreenContactImage.setTag(contactURL);
                } else {
                    throw new Exception();
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                imgvContactHint.setVisibility(View.INVISIBLE);
                fullscreenContactImage.setTag(null);
                fullscreenContactLayout.setVisibility(View.GONE);
            }

            try {
                String watchCount = content.getPropertyMap().get("watch_count").getPropertyItemList().get(0).getValue();

                String wcText = String.format(context.getString(R.string.watch_count), watchCount);
                SpannableString str= new SpannableString(wcText);
                // White is applied from character 5 to the end of the formatted text; if that text
                // is shorter than 5 characters, setSpan throws and the catch leaves the view's
                // existing text.
                str.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 5, wcText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvWatchCount.setText(str);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Created while the dialog is constructed, so dismiss and the button change run on that
     * thread's looper. removeMessages drops any other pending message of the same kind before
     * acting.
     */
    private Handler dismissHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    removeMessages(MSG_DISMISS_DIALOG);

                    dismiss();

                    break;
                case MSG_ENABLE_SKIP:
                    removeMessages(MSG_ENABLE_SKIP);

                    skipButton.setEnabled(true);

                    break;
            }
        }
    };
}
