/*
 * Binds a list of installed-app entries into tiles from view_all_app_item, each showing an icon, a
 * label and a version name. Items arrive as an untyped list, and only ResolveInfo entries get
 * their views filled. Every tile still gets the click and long-click listeners passed to the
 * constructor. Those listeners receive focusLayout, whose tag holds the ResolveInfo. Icons come
 * through loadAppIcon, which prefers the launcher's large icon density.
 */
package com.welrovan.tvpay.adapter;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovan.tvpay.R;
import com.welrovan.tvpay.util.AppUtils;

import java.util.List;

public class AllAppAdapter extends RecyclerView.Adapter<AllAppAdapter.ViewHolder> {


    /**
     * Held by reference, and setItems replaces it; an entry that is not a ResolveInfo yields a
     * tile whose views are not filled.
     */
    private List<Object> items;

    private Context context;

    public AllAppAdapter(Context context, List<?> items, View.OnClickListener listener,View.OnLongClickListener longClickListener) {
        this.context = context;
        this.items = (List<Object>) items;
        this.clickListener = listener;
        this.longClickListener = longClickListener;
        // Kept so every bind can load labels and icons without looking the manager up again.
        packageManager = this.context.getPackageManager();
    }

    /**
     * Swaps the list reference without notifying the RecyclerView, so the caller has to make a
     * notify call before rows change.
     */
    public void setItems(List<?> items) {
        this.items = (List<Object>) items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all_app_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.e("alex", "onBindViewHolder:" + position);


        Object object = items.get(position);

        // Sizes, margins and text sizes are reapplied through AppUtils on every bind of a
        // ResolveInfo row, so a recycled holder gets them again.
        if (object instanceof ResolveInfo) {

            AppUtils.setViewSize(holder.itemView, 458, 215);

            AppUtils.setViewSize(holder.focusLayout, 443, 207);

            AppUtils.setViewSize(holder.icon, 122, 122);

            AppUtils.setViewSize(holder.nameView, 224, 40);

            AppUtils.setViewSize(holder.versionView, 224, 37);

            AppUtils.setViewSize(holder.sizeView, 224, 30);

            AppUtils.setViewMargin(holder.icon, 35, 40, 0, 0);

            AppUtils.setViewMargin(holder.nameView, 30, 0, 0, 0);

            AppUtils.setViewMargin(holder.versionView, 30, 10, 0, 10);

            AppUtils.setViewMargin(holder.sizeView, 30, 0, 0, 0);

            AppUtils.setViewTextSize(holder.nameView, 34.0F);

            AppUtils.setViewTextSize(holder.versionView, 24.0F);

            AppUtils.setViewTextSize(holder.sizeView, 24.0F);

            ResolveInfo info = (ResolveInfo) object;
            loadAppIcon(packageManager, info.activityInfo, holder.icon);
            holder.nameView.setText(info.loadLabel(packageManager));
            // Looks up the version by package name, and String.valueOf turns a null versionName
            // into the text "null"; if the package is not found, the stack trace is printed and
            // versionView keeps its earlier text.
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        info.activityInfo.packageName, 0);
                holder.versionView.setText(String.valueOf(packageInfo.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Click handlers read the ResolveInfo back from this tag to know which app the tile
            // stands for.
            holder.focusLayout.setTag(info);


        }

        holder.focusLayout.setOnClickListener(clickListener);
        holder.focusLayout.setOnLongClickListener(longClickListener);
        // Runs on every bind of position 0, so the first tile takes focus again whenever it is
        // rebound, for example after scrolling back to it.
        if (position == 0) {
            holder.focusLayout.requestFocus();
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


    // Prefers the icon at the launcher's large icon density, falling back to the default icon.
    @SuppressLint("NewApi")
    private void loadAppIcon(PackageManager packageManager, ActivityInfo info, ImageView img) {
        try {
            // ICE_CREAM_SANDWICH_MR1 is API 15, and below it only loadIcon is used, since
            // getDrawableForDensity is not available there; the SuppressLint covers the guarded
            // calls.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                img.setImageDrawable(info.loadIcon(packageManager));
            } else {
                Resources resources = context.getPackageManager().getResourcesForApplication(
                        info.applicationInfo);
                int iconId = info.getIconResource();
                // A zero resource id means the activity declares no icon of its own, so loadIcon
                // supplies the inherited or default one.
                if (iconId == 0) {
                    img.setImageDrawable(info.loadIcon(packageManager));
                } else {

                    Drawable drawable = null;
                    // A missing drawable for that density throws NotFoundException, which is
                    // ignored here so the null check below falls back to loadIcon.
                    try {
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
            // Any other failure, such as getResourcesForApplication not finding the application,
            // also ends with loadIcon.
            img.setImageDrawable(info.loadIcon(packageManager));
            e.printStackTrace();
        }
    }


    private PackageManager packageManager;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public RelativeLayout focusLayout;
        public TextView nameView;
        public TextView versionView;
        public TextView sizeView;
        public ImageView addIcon;

        public ViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.img_icon);
            focusLayout = (RelativeLayout) v.findViewById(R.id.rl_focus);
            nameView = (TextView) v.findViewById(R.id.tv_name);
            versionView = (TextView) v.findViewById(R.id.tv_version);
            sizeView = (TextView) v.findViewById(R.id.tv_size);
            addIcon = (ImageView) v.findViewById(R.id.img_add);
        }

    }

    /**
     * This listener and the long-click one below are set on focusLayout of each bound tile, not on
     * the item view.
     */
    private View.OnClickListener clickListener;

    private View.OnLongClickListener longClickListener;
}
