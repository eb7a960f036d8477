/*
 * Shows a full-screen renewal screen built from AppUtils.selectedContent: the content's name and a
 * QR code of the first item of its "renew_link" property. Clicking the QR area opens that same
 * link with an ACTION_VIEW intent. When selectedContent is null, the name, QR image and click
 * handling are all left unset. Any exception while reading the link or building the bitmap is
 * printed and leaves the QR image empty.
 */
package com.welrovan.tvpay.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.drarito.api.data.Content;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.util.AppUtils;

public class RenewDialog extends BaseDialog {

    private Context context;

    public RenewDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_renew);

        RelativeLayout qrLayout = findViewById(R.id.rl_qr);
        ImageView qrFrameImage = findViewById(R.id.img_qr_frame);
        ImageView qrImage = findViewById(R.id.img_qr);
        TextView descText = findViewById(R.id.tv_desc);
        TextView channelText = findViewById(R.id.tv_name);

        AppUtils.setViewSize(qrLayout, 576, 635);
        AppUtils.setViewMargin(qrLayout, 190, 300, 0, 0);
        AppUtils.setViewSize(qrFrameImage, 576, 635);
        AppUtils.setViewSize(qrImage, 530, 530);
        AppUtils.setViewSize(descText, 530, 62);
        AppUtils.setViewSize(channelText, 576, 115);

        AppUtils.setViewTextSize(descText, 24);
        AppUtils.setViewTextSize(channelText, 60);

        // selectedContent is a shared static, so it is read once here for display and read again
        // at click time.
        if (AppUtils.selectedContent != null) {
            channelText.setText(AppUtils.selectedContent.getName());

            // All three nested views get the same listener, so a click on the layout, the frame or
            // the image opens the link.
            qrLayout.setOnClickListener(linkClickListener);
            qrFrameImage.setOnClickListener(linkClickListener);
            qrImage.setOnClickListener(linkClickListener);

            try {
                // A missing "renew_link" entry or an empty item list throws here. The catch below
                // absorbs it, and only the QR image stays blank; the name is already set.
                Content.Property linkProperty = (Content.Property) AppUtils.selectedContent.getPropertyMap().get("renew_link");
                String value = ((Content.Property.PropertyItem) linkProperty.getPropertyItemList().get(0)).getValue();
                // The bitmap is 530 by 530 design units multiplied by the scale factors, matching
                // the size given to qrImage above.
                Bitmap qrCode = AppUtils.createQrBitmap(value, BarcodeFormat.QR_CODE,(int)(530 * AppUtils.scaleX), (int)(530 * AppUtils.scaleY));
                qrImage.setImageBitmap(qrCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(AppUtils.selectedContent != null){
                try {
                    // The link is read again on each click instead of being cached, so it follows
                    // whatever selectedContent holds at that moment.
                    Content.Property linkProperty = (Content.Property) AppUtils.selectedContent.getPropertyMap().get("renew_link");
                    String value = ((Content.Property.PropertyItem) linkProperty.getPropertyItemList().get(0)).getValue();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                    // If no installed app handles the URI, startActivity throws. The catch below
                    // swallows it, and nothing happens on screen.
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
}
