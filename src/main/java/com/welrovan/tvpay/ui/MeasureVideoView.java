package com.welrovan.tvpay.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.welrovan.tvpay.util.AppUtils;

/**
 * A VideoView that fills the size it is given (in the 1920x1080 design space) instead of keeping
 * the video's aspect ratio.
 */
public class MeasureVideoView extends VideoView {
    private int width, height;

    public MeasureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int w, int h) {
        width = (int) (w * AppUtils.scaleX);
        height = (int) (h * AppUtils.scaleY);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
