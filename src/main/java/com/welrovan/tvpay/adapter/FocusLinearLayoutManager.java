/*
 * Linear layout manager that holds focus on the current item for some directional key presses,
 * instead of letting the default focus search move it. In vertical orientation FOCUS_DOWN, and in
 * horizontal orientation FOCUS_LEFT, keep focus when the item lies before the first completely
 * visible position. FOCUS_UP and FOCUS_RIGHT keep it when the item lies after the last completely
 * visible position or is the last item. Returning the focused view makes it the focus result, and
 * every other case is left to LinearLayoutManager.
 */
package com.welrovan.tvpay.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class FocusLinearLayoutManager extends LinearLayoutManager {

    public FocusLinearLayoutManager(Context context) {
        super(context);
    }

    public FocusLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public FocusLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    // Keeps focus on the current item when its position lies outside the completely visible range.
    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        int currentOrientation = getOrientation();
        int pos;
        try {
            // getPosition needs an item view, so if that lookup throws, the focused view's parent
            // is used, which covers a focused view nested one level inside an item.
            pos = getPosition(focused);
        } catch (Exception e){
            pos = getPosition((View)focused.getParent());
            e.printStackTrace();
        }
        int itemCount = getItemCount();
        if (currentOrientation == LinearLayout.VERTICAL){
            if (direction == View.FOCUS_DOWN){
                int firstVisibleItemPos = findFirstCompletelyVisibleItemPosition();
                Log.i("alex","pos:" + pos + ",firstVisibleItemPos:" + firstVisibleItemPos);
                if (pos < firstVisibleItemPos) {
                    return focused;
                }
            } else if (direction == View.FOCUS_UP){
                int lastVisibleItemPos = findLastCompletelyVisibleItemPosition();
                Log.i("alex","pos:" + pos + ",lastVisibleItemPos:" + lastVisibleItemPos);
                // Example: with 10 items, a focused item at position 9 keeps focus on FOCUS_UP
                // because 9 equals itemCount - 1, even when it is fully visible.
                if (pos > lastVisibleItemPos || (pos > lastVisibleItemPos && pos < itemCount) || pos == itemCount -1) {
                    return focused;
                }
            }
        } else if (currentOrientation == LinearLayout.HORIZONTAL){
            if (direction == View.FOCUS_LEFT){
                int firstVisibleItemPos = findFirstCompletelyVisibleItemPosition();
                Log.i("alex","pos:" + pos + ",firstVisibleItemPos:" + firstVisibleItemPos);
                if (pos < firstVisibleItemPos) {
                    return focused;
                }
            } else if (direction == View.FOCUS_RIGHT){
                int lastVisibleItemPos = findLastCompletelyVisibleItemPosition();
                Log.i("alex","pos:" + pos + ",lastVisibleItemPos:" + lastVisibleItemPos);
                // Same rule as above: with 10 items, position 9 keeps focus on FOCUS_RIGHT, so
                // focus stays on the last item in that direction.
                if (pos > lastVisibleItemPos || (pos > lastVisibleItemPos && pos < itemCount) || pos == itemCount -1) {
                    return focused;
                }
            }
        }
        // Other directions and items inside the completely visible range use the normal focus
        // search.
        return super.onInterceptFocusSearch(focused, direction);
    }
}
