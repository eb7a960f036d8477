/*
 * Shows a list of strings as full-width rows, each with an icon and the string as its name. Each
 * bound row stores its string as the view tag and attaches both the shared click and long-click
 * listeners, so callers get the chosen string from getTag(). setItems swaps the list in place.
 * Binding the first row requests focus for it.
 */
package com.welrovan.tvpay.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.tvpay.R;
import com.welrovan.tvpay.util.AppUtils;

import java.util.List;

public class UsbAdapter extends RecyclerView.Adapter<UsbAdapter.ViewHolder> {
    private Context context;
    private List<String> items;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public UsbAdapter(Context context, List<String> items, View.OnClickListener clickListener,
                      View.OnLongClickListener longClickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Only replaces the reference; callers need to notify the adapter afterward, or the
     * RecyclerView keeps showing the old rows and may index past the new list's end.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_usb_item,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.e("devuser", "onBindViewHolder:" + position);
        String item = items.get(position);

        holder.nameView.setText(item);

        // Both listeners get the same string through the tag, so click and long-click act on the
        // same entry.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);

        // The row is sized 1920 wide; the name area is 1673 wide with 55 margins on each side,
        // beside a 64-wide icon with a 73 left margin.
        AppUtils.setViewSize(holder.itemView, 1920, 122);
        AppUtils.setViewSize(holder.iconView, 64, 54);
        AppUtils.setViewSize(holder.nameView, 1673, 122);

        AppUtils.setViewMargin(holder.iconView, 73, 0, 0, 0);
        AppUtils.setViewTextSize(holder.nameView, 44f);
        AppUtils.setViewMargin(holder.nameView, 55, 0, 55, 0);

        if (position == 0) {
            // Requests focus again whenever position 0 is rebound, such as after setItems and a
            // refresh.
            holder.itemView.requestFocus();
        }


    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty list.
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.img_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
