/*
 * Binds a list of Content records to fixed-size app tiles showing an icon, name, star rating, file
 * size and an optional category badge. onCreateViewHolder inflates the tile layout and ViewHolder
 * looks up its child views once. onBindViewHolder then fills those views from the item at each
 * position. Rating, size and badge come from the first value of the "score", "fileSize" and "tag"
 * entries in the item's property map. The one click listener passed in is shared by every tile and
 * gets the bound Content back from the view tag.
 */
package com.welrovan.tvpay.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarito.api.data.Content;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecommendAppAdapter extends RecyclerView.Adapter<RecommendAppAdapter.ViewHolder>{
    private Context context;
    private List<Content> items;
    /**
     * Attached to focusLayout, not itemView, so clicks only register on the focusable inner
     * layout.
     */
    private View.OnClickListener clickListener;

    public RecommendAppAdapter(Context context, List<Content> items,
                               View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recommend_app_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is always below getItemCount, which is non-zero only when items is non-null, so
        // this lookup cannot hit a null list.
        Content item = items.get(position);

        AppUtils.setViewSize(holder.itemView, 458, 215);
        AppUtils.setViewSize(holder.focusLayout, 443, 207);
        AppUtils.setViewSize(holder.iconView, 122, 122);
        AppUtils.setViewSize(holder.nameView, 224, 40);
        AppUtils.setViewSize(holder.starView, 224, 37);
        AppUtils.setViewSize(holder.sizeView, 224, 30);
        AppUtils.setViewSize(holder.categoryView, 150, 32);

        AppUtils.setViewMargin(holder.iconView, 35,40,0,0);
        AppUtils.setViewMargin(holder.nameView, 30,0,0,0);
        AppUtils.setViewMargin(holder.starView, 30,10,0,10);
        AppUtils.setViewMargin(holder.sizeView, 30,0,0,0);

        AppUtils.setViewMargin(holder.categoryView, 4,4,0,0);

        AppUtils.setViewTextSize(holder.nameView, 34);
        AppUtils.setViewTextSize(holder.sizeView, 24);

        holder.nameView.setText(item.getName());

        //set thumbnail
        if (item.getImageURL() != null && item.getImageURL().length() > 0) {
            Picasso.with(context)
                    .load(AppUtils.encodeUrl(item.getImageURL()))
                    .into(holder.iconView);
        } else {
            // A recycled holder may still have a load pending from an earlier item; cancelling it
            // and clearing the drawable stops a stale icon from appearing on a tile with no URL.
            Picasso.with(context).cancelRequest(holder.iconView);
            holder.iconView.setImageDrawable(null);
        }

        try {
            // The score string becomes the star drawable's level, so "4" gives level 4. Text such
            // as "4.5" throws NumberFormatException, and a missing key or empty list throws
            // something else; both reset the level to 0.
            String score = item.getPropertyMap().get("score").getPropertyItemList().get(0).getValue();
            int level = Integer.valueOf(score);
            holder.starView.setImageLevel(level);
        } catch (NumberFormatException e) {
            holder.starView.setImageLevel(0);
        } catch (Exception e) {
            holder.starView.setImageLevel(0);
        }

        // Any failure reading the first "fileSize" value leaves sizeView empty.
        try {
            String size = item.getPropertyMap().get("fileSize").getPropertyItemList().get(0).getValue();
            holder.sizeView.setText(size);
        } catch (Exception e) {
            holder.sizeView.setText("");
        }

        try {
            String value = item.getPropertyMap().get("tag").getPropertyItemList().get(0).getValue();
            // Only "1", "2" and "3" pick a badge. Any other value, and a missing or null tag that
            // throws into the catch below, hides the badge.
            switch (value) {
                case "1":
                    holder.categoryView.setImageResource(R.drawable.a33a);
                    holder.categoryView.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    holder.categoryView.setImageResource(R.drawable.a33b);
                    holder.categoryView.setVisibility(View.VISIBLE);
                    break;
                case "3":
                    holder.categoryView.setImageResource(R.drawable.a33c);
                    holder.categoryView.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.categoryView.setImageDrawable(null);
                    // INVISIBLE rather than GONE keeps the badge's space, so the tile layout does
                    // not shift between items with and without a badge.
                    holder.categoryView.setVisibility(View.INVISIBLE);
                    break;
            }
        } catch (Exception e) {
            holder.categoryView.setImageDrawable(null);
            holder.categoryView.setVisibility(View.INVISIBLE);
        }

        // The listener reads getTag() to find out which Content was clicked; it must be set on
        // every bind because holders are reused for other positions.
        holder.focusLayout.setTag(item);
        holder.focusLayout.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing instead of failing.
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout focusLayout;
        public ImageView iconView;
        public TextView nameView;
        public ImageView categoryView;
        public ImageView starView;
        public TextView sizeView;

        public ViewHolder(View itemView) {
            super(itemView);

            // The casts need the layout's views with these ids to be of these types, or the holder
            // throws ClassCastException when it is created.
            focusLayout = (RelativeLayout) itemView.findViewById(R.id.rl_focus);
            iconView = (ImageView) itemView.findViewById(R.id.img_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            starView = (ImageView) itemView.findViewById(R.id.img_star);
            sizeView = (TextView) itemView.findViewById(R.id.tv_size);
            categoryView = (ImageView) itemView.findViewById(R.id.img_category);
        }
    }
}
