/*
 * Binds a list of Content records to large banner tiles, each an image under a separate focus
 * overlay. Each bind sets fixed sizes, loads the image with Picasso from the item's encoded URL
 * and puts the item on the overlay's tag. The shared click listener can then tell which item was
 * chosen. Binding the first position also requests focus for it.
 */
package com.welrovan.tvpay.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarito.api.data.Content;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecommendTopAdapter extends RecyclerView.Adapter<RecommendTopAdapter.ViewHolder>{
    private Context context;
    private List<Content> items;
    private View.OnClickListener clickListener;

    public RecommendTopAdapter(Context context, List<Content> items,
                               View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recommend_top_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Content item = items.get(position);

        AppUtils.setViewSize(holder.itemView, 458, 207);
        AppUtils.setViewSize(holder.iconView, 435, 199);
        AppUtils.setViewSize(holder.focusView, 443, 207);

        // The image is offset by 4 on top and left inside a slightly larger focus view (435x199
        // inside 443x207), leaving a border for the overlay to show around it.
        AppUtils.setViewMargin(holder.iconView, 4,4,0,0);

        //set thumbnail
        if (item.getImageURL() != null && item.getImageURL().length() > 0) {
            Picasso.with(context)
                    .load(AppUtils.encodeUrl(item.getImageURL()))
                    .into(holder.iconView);
        } else {
            // Clears any image left by the holder's previous item when this one has no URL, and
            // cancels its pending load so it cannot arrive later.
            Picasso.with(context).cancelRequest(holder.iconView);
            holder.iconView.setImageDrawable(null);
        }

        // The click target is the overlay view, so the listener gets the Content from
        // focusView.getTag().
        holder.focusView.setTag(item);
        holder.focusView.setOnClickListener(clickListener);

        if (position == 0) {
            // This runs on every bind of position 0, including a rebind after scrolling back, so
            // focus can jump back to the first tile.
            holder.focusView.requestFocus();
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty list.
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public ImageView focusView;

        public ViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.img_icon);
            focusView = (ImageView) itemView.findViewById(R.id.img_focus);
        }
    }
}
