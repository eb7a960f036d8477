package com.welrovan.tvpay.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Once it is focusable, its key listener sees each key before the focused child; a key the
 * listener leaves goes on to the child.
 */
public class TestRelativeLayout extends RelativeLayout {
    private OnKeyListener keyListener;

    public TestRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        keyListener = l;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isFocusable() && keyListener != null && keyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
