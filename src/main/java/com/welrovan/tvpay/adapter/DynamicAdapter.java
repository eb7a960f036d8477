/*
 * Binds a list of Content entries into image tiles from view_dynamic_item and loads each image
 * with Picasso from its encoded URL. The focusable part of a tile is focusImage. It carries the
 * Content, its position and the icon view as tags, and it receives the click, key and focus
 * listeners. The focus listener scales the icon and records in itemFocused whether a tile holds
 * focus. onBindViewHolder reads that flag to decide whether position 0 should take focus.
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

import com.drarito.api.data.Content;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DynamicAdapter extends RecyclerView.Adapter<DynamicAdapter.ViewHolder> {


    private List<Content> items;

    private Context context;

    /**
     * Compared with each bound entry's guid; while null, the position-0 rule applies.
     */
    private String focusGuid;

    public DynamicAdapter(Context context, List<Content> items, View.OnClickListener listener, View.OnKeyListener keyListener) {
        this.context = context;
        this.items = items;
        this.clickListener = listener;
        this.keyListener = keyListener;
    }



    /**
     * Replaces the reference only, so the caller must notify the RecyclerView.
     */
    public void setItems(List<Content> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_dynamic_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.e("alex", "onBindViewHolder:" + position);


        Content content = items.get(position);


        // Sizes and text size are reapplied through AppUtils on every bind.
        AppUtils.setViewSize(holder.itemView, 444, 238);

        AppUtils.setViewSize(holder.icon, 371, 202);

        AppUtils.setViewSize(holder.titleView, 371, 40);

        AppUtils.setViewSize(holder.focusImage, 424, 238);

        AppUtils.setViewTextSize(holder.titleView, 20.0F);

        // The title is laid out but hidden on every bind, so tiles show only the image.
        holder.titleView.setVisibility(View.INVISIBLE);

        if (content.getImageURL() != null
                && content.getImageURL().length() > 0) {
            // The URL goes through AppUtils.encodeUrl before Picasso loads it into the icon.
            Picasso.with(context).load(AppUtils.encodeUrl(content.getImageURL())).into(holder.icon);
        } else {
            // A recycled tile drops the earlier entry's image and any load still pending for it.
            Picasso.with(context).cancelRequest(holder.icon);
            holder.icon.setImageDrawable(null);
        }

        holder.focusImage.setTag(content);
        holder.focusImage.setTag(R.string.app_tag_key, position);
        // The focus listener reads the icon from this tag because it receives focusImage, not the
        // holder.
        holder.focusImage.setTag(R.string.dynamic_item_tag_key, holder.icon);


        holder.focusImage.setOnClickListener(clickListener);
        holder.focusImage.setOnFocusChangeListener(focusChangeListener);
        // Click and key handlers get focusImage and can read the Content from its default tag and
        // the position from app_tag_key.
        holder.focusImage.setOnKeyListener(keyListener);

        // With focusGuid set, focus goes to the item whose guid matches it, ignoring case.
        // Otherwise it goes to position 0, unless an item of the list already has focus.
        if(this.focusGuid != null){
            if(this.focusGuid.equalsIgnoreCase(content.getGuid())){
                holder.focusImage.requestFocus();
            }
        } else {
            if (position == 0 && !itemFocused) {
                holder.focusImage.requestFocus();
            }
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
        public ImageView icon;
        public ImageView focusImage;
        public TextView titleView;

        public ViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.img_icon);
            titleView = (TextView) v.findViewById(R.id.tv_name);
            focusImage = (ImageView) v.findViewById(R.id.img_focus);
        }

    }

    private View.OnClickListener clickListener;

    private View.OnKeyListener keyListener;

    /**
     * Written by the focus listener on each focus change: true while a tile holds focus, false
     * once it loses it.
     */
    private boolean itemFocused;

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ImageView img = (ImageView) v.getTag(R.string.dynamic_item_tag_key);
            itemFocused = hasFocus;
            if (hasFocus) {
                // A zero duration makes the 109.5% scale immediate, and losing focus restores
                // 100%.
                img.animate().scaleX(1.095f).scaleY(1.095f).setDuration(0);
            } else {
                img.animate().scaleX(1.0f).scaleY(1.0f).setDuration(0);

            }
        }
    };

}
