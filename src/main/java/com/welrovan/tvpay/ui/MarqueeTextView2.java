package com.welrovan.tvpay.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.drarito.api.data.Content;

import java.util.List;

/**
 * A ticker: runs the text of contents across the view without end until stop(). RIGHT enters
 * from the right edge and moves left; LEFT enters from the left edge and moves right.
 */
public class MarqueeTextView2 extends TextView {

    public enum Direction {
        LEFT, RIGHT
    }

    /** Pixels moved per frame, and the frame time in ms. */
    private static final int STEP = 3, FRAME = 20;
    private static final String GAP = "          ";

    private Direction direction = Direction.RIGHT;
    private String marquee;
    private float offset;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            float length = getPaint().measureText(marquee);
            if (!started) {
                offset = direction == Direction.RIGHT ? getWidth() : -length;
                started = true;
            } else if (direction == Direction.RIGHT) {
                offset = offset - STEP < -length ? getWidth() : offset - STEP;
            } else {
                offset = offset + STEP > getWidth() ? -length : offset + STEP;
            }
            invalidate();
            postDelayed(this, FRAME);
        }
    };

    public MarqueeTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Runs the content's description. */
    public void setContent(Direction direction, Content content) {
        run(direction, content.getDescription());
    }

    /** Runs the texts of the contents one after another: each description, or else its name. */
    public void setContents(Direction direction, List<Content> contents) {
        StringBuilder sb = new StringBuilder();
        for (Content c : contents) {
            String text = c.getDescription() != null && c.getDescription().length() > 0 ? c.getDescription() : c.getName();
            sb.append(sb.length() > 0 ? GAP : "").append(text);
        }
        run(direction, sb.toString());
    }

    public void stop() {
        removeCallbacks(tick);
        marquee = null;
        invalidate();
    }

    private void run(Direction direction, String text) {
        stop();
        this.direction = direction;
        marquee = text == null ? "" : text;
        setText(marquee);
        started = false;
        post(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (marquee != null) {
            removeCallbacks(tick);
            post(tick);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (marquee == null) {
            super.onDraw(canvas);
            return;
        }
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(marquee, offset, (getHeight() - fm.ascent - fm.descent) / 2, paint);
    }
}
