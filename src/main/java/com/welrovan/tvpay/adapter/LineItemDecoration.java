/*
 * Draws a thin horizontal divider under each visible child of a RecyclerView. getItemOffsets
 * reserves a 2-pixel strip below every item. onDraw then strokes a line along each child's bottom
 * edge into that strip. Both use one Paint set up in the constructor with a fixed color, stroke
 * style and a width of 2, so the gap and the line are the same size.
 */
package com.welrovan.tvpay.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LineItemDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;

    public LineItemDecoration(Context context){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#8D73CA"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);

    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only the bottom offset is non-zero, so items are pushed apart vertically by exactly the
        // stroke width and nothing changes horizontally.
        outRect.set(0, 0, 0, 2);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            float startX = view.getX();
            // getY includes any translation, so the divider follows a child while it animates;
            // start and end share the same bottom y, which makes the line horizontal across the
            // child's full width.
            float startY = view.getY() + view.getHeight();

            float endX= view.getX() + view.getWidth();
            float endY = view.getY() + view.getHeight();

            c.drawLine(startX, startY, endX, endY, paint);
        }

    }
}
