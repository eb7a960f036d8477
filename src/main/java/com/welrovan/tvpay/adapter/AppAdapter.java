/*
 * Binds a mixed list of launcher tiles from view_app_item: installed activities, remote Content
 * entries, and several value types that show only text on a fixed selector background. Activities
 * and Content share a rotating background from setItemBackground and a focus listener that
 * enlarges the icon, while each value type has its own background. Each bind first resets the
 * recycled holder, then fills it and tags the item view with the object and its position for the
 * click and long-click listeners. It also honours a one-shot focus request set through
 * setFocusPosition.
 */
package com.welrovan.tvpay.adapter;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarito.api.data.Content;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.model.CaptionValue;
import com.welrovan.tvpay.model.EmptyStringValue;
import com.welrovan.tvpay.model.FooterValue;
import com.welrovan.tvpay.model.SubtitleValue;
import com.welrovan.tvpay.model.TitleValue;
import com.welrovan.tvpay.util.AppUtils;
import com.welrovan.tvpay.ui.MarqueeTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {


    /**
     * Any mix of ActivityInfo, Content and the value types; an object of another type keeps only
     * the reset, tags and listeners, and its title text is left unchanged.
     */
    private List<Object> items;

    private Context context;

    public AppAdapter(Context context, List<Object> items, View.OnClickListener listener,View.OnLongClickListener longClickListener) {
        this.context = context;
        this.items = items;
        clickListener = listener;
        this.longClickListener = longClickListener;
        packageManager = this.context.getPackageManager();
    }

    /**
     * Replaces the reference without notifying the RecyclerView, so the caller must make the
     * notify call.
     */
    public void setItems(List<Object> items) {
        this.items = items;
    }

    /**
     * A position past the end is clamped to the last index, and with an empty list that is -1,
     * which matches no row. The request takes effect only when that position is next bound.
     */
    public void setFocusPosition(int position){
        if(position > items.size() - 1){
            focusedPosition = items.size() - 1;
        } else {
            focusedPosition = position;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_app_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.e("alex", "onBindViewHolder position:" + position);
        Object object = items.get(position);

        // Sizes, margins and text size are reapplied through AppUtils on every bind.
        AppUtils.setViewSize(holder.itemView, 376, 206);

        AppUtils.setViewSize(holder.icon, 174, 100);

        AppUtils.setViewSize(holder.titleView, 336, 50);

        AppUtils.setViewTextSize(holder.titleView, 37.0F);

        AppUtils.setViewMargin(holder.icon, 0, 30, 0, 0);

        AppUtils.setViewMargin(holder.titleView, 0, 0, 0, 18);

        // Clears the recycled holder's image, any load still pending for it, and its background
        // first. Value rows and Content without an image URL then end up with no icon.
        Picasso.with(context).cancelRequest(holder.icon);
        holder.icon.setImageDrawable(null);
        holder.itemView.setBackgroundDrawable(null);

        // Only ActivityInfo and Content rows get the rotating background and the icon-scaling
        // focus listener; the value rows below get one fixed background each and no icon.
        if (object instanceof ActivityInfo) {
            ActivityInfo info = (ActivityInfo) object;
            holder.titleView.setText(info.loadLabel(packageManager));
            loadAppIcon(packageManager, info, holder.icon);
            setItemBackground(holder.itemView, position);
            holder.itemView.setOnFocusChangeListener(focusChangeListener);
        }
        else if (object instanceof Content) {
            Content content = (Content) object;
            holder.titleView.setText(content.getName());

            // Without a URL the icon stays empty from the reset above.
            if (content.getImageURL() != null
                    && content.getImageURL().length() > 0) {
                Picasso.with(context).load(content.getImageURL()).into(holder.icon);
            }

            setItemBackground(holder.itemView, position);
            holder.itemView.setOnFocusChangeListener(focusChangeListener);
        }
        else if (object instanceof TitleValue){
            TitleValue titleValue = (TitleValue) object;
            holder.titleView.setText(titleValue.getValue());
            holder.itemView.setBackgroundResource(R.drawable.btn_add_app_selector);
        }
        else if (object instanceof SubtitleValue){
            SubtitleValue subtitleValue = (SubtitleValue) object;
            holder.titleView.setText(subtitleValue.getValue());
            holder.itemView.setBackgroundResource(R.drawable.btn_all_app_selector);
        }
        else if (object instanceof CaptionValue) {
            CaptionValue captionValue = (CaptionValue) object;
            holder.titleView.setText(captionValue.getValue());
            holder.itemView.setBackgroundResource(R.drawable.btn_recommend_app_selector);
        }
        else if (object instanceof FooterValue) {
            FooterValue footerValue = (FooterValue) object;
            holder.titleView.setText(footerValue.getValue());
            holder.itemView.setBackgroundResource(R.drawable.btn_recommend_website_selector);
        }
        else if (object instanceof EmptyStringValue) {
            EmptyStringValue emptyStringValue = (EmptyStringValue) object;
            holder.titleView.setText(emptyStringValue.getValue());
            holder.itemView.setBackgroundResource(R.drawable.btn_tv_app_selector);
        }

        // Listeners can read the adapter position from R.string.app_tag_key and the bound object
        // from the default tag.
        holder.itemView.setTag(R.string.app_tag_key, position);
        holder.itemView.setTag(object);

        holder.itemView.setOnLongClickListener(longClickListener);
        holder.itemView.setOnClickListener(clickListener);
        // Resetting to -1 makes the request one-shot, so a later rebind of the same position does
        // not pull focus back.
        if(focusedPosition == position){
            holder.itemView.requestFocus();
            focusedPosition = -1;
        }

    }

    // Cycles through four backgrounds, counting from position 2; positions 0 and 1 get none.
    private void setItemBackground(View view, int position) {
        // Example: position 7 gives (7 - 2) % 4 = 1 and the second background, and position 6
        // gives 0 and the first. For positions 0 and 1, Java's remainder is -2 and -1, which match
        // no case.
        switch ((position - 2) % 4) {
            case 0:
                view.setBackgroundResource(R.drawable.btn_other_app1_selector);
                break;
            case 1:
                view.setBackgroundResource(R.drawable.btn_other_app2_selector);
                break;
            case 2:
                view.setBackgroundResource(R.drawable.btn_other_app3_selector);
                break;
            case 3:
                view.setBackgroundResource(R.drawable.btn_other_app4_selector);
                break;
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


    public Object getItem(int position) {
        // Returns null for a position past the end; only the upper bound is checked.
        if (items.size() - 1 >= position) {
            return items.get(position);
        }
        return null;
    }

    // Prefers the icon at the launcher's large icon density, falling back to the default icon.
    @SuppressLint("NewApi")
    private void loadAppIcon(PackageManager packageManager, ActivityInfo info, ImageView img) {
        try {
            // From API 15 the density-specific drawable is tried, and older versions use loadIcon
            // only.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                img.setImageDrawable(info.loadIcon(packageManager));
            } else {
                Resources resources = context.getPackageManager().getResourcesForApplication(
                        info.applicationInfo);
                int iconId = info.getIconResource();
                // Zero means the activity has no icon resource of its own, so loadIcon supplies
                // the default.
                if (iconId == 0) {
                    img.setImageDrawable(info.loadIcon(packageManager));
                } else {

                    Drawable drawable = null;
                    try {
                        // A NotFoundException for that density is ignored, so the null check below
                        // falls back to loadIcon.
                        drawable = resources.getDrawableForDensity(iconId, ((ActivityManager) context
                                .getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity());
                    } catch (Resources.NotFoundException e) {

                    }
                    if (drawable != null) {
                        img.setImageDrawable(drawable);

                    } else {
                        img.setImageDrawable(info.loadIcon(packageManager));
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, such as the application's resources not being found, also falls
            // back to loadIcon.
            img.setImageDrawable(info.loadIcon(packageManager));
            e.printStackTrace();
        }
    }


    /**
     * titleView is cast to MarqueeTextView, so tv_name in view_app_item must be that type or the
     * constructor throws ClassCastException.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public MarqueeTextView titleView;

        public ViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.img_icon);
            titleView = (MarqueeTextView) v.findViewById(R.id.tv_name);
        }

    }

    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    /**
     * Finds the icon inside the item view whose focus changed and scales it to 106% with zero
     * duration, so the change is immediate; losing focus restores 100%.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ImageView img = (ImageView) v.findViewById(R.id.img_icon);
            if (hasFocus) {
                img.animate().scaleX(1.06f).scaleY(1.06f).setDuration(0);
            } else {
                img.animate().scaleX(1.0f).scaleY(1.0f).setDuration(0);
            }
        }
    };
    private PackageManager packageManager;
    /**
     * -1 means no focus request is pending.
     */
    private int focusedPosition = -1;
}
