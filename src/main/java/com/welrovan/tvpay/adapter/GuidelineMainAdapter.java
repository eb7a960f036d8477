/*
 * Binds a list of Content entries into text rows from view_guideline_main_item, each showing the
 * entry's name. The row view carries the Content as its tag and has the constructor's click
 * listener, so the listener can tell which entry was chosen.
 */
package com.welrovan.tvpay.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarito.api.data.Content;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.util.AppUtils;

import java.util.List;

public class GuidelineMainAdapter extends RecyclerView.Adapter<GuidelineMainAdapter.ViewHolder> {


    private List<Content> items;

    private Context context;

    public GuidelineMainAdapter(Context context, List<Content> items, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        this.clickListener = listener;
    }

    /**
     * Replaces the reference only, so the caller must notify the RecyclerView before rows change.
     */
    public void setItems(List<Content> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_guideline_main_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Content content = items.get(position);

        // Row size, text size and left padding are reapplied through AppUtils on every bind, so a
        // recycled holder gets them again.
        AppUtils.setViewSize(holder.itemView, 325, 65);

        AppUtils.setViewSize(holder.titleView, 325, 65);

        AppUtils.setViewTextSize(holder.titleView, 40.0F);

        AppUtils.setViewPadding(holder.titleView, 10, 0, 0, 0);

        holder.titleView.setText(content.getName());
        holder.itemView.setTag(content);

        holder.itemView.setOnClickListener(clickListener);
        // Runs on every bind of position 0, so the first row takes focus again whenever it is
        // rebound.
        if (position == 0) {
            holder.itemView.requestFocus();
        }

    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows.
        if (items != null && items.size() > 0)
            return items.size();
        else
            return 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public ViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.tv_name);
        }

    }

    private View.OnClickListener clickListener;
}
