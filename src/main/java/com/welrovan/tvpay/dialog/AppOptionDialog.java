/*
 * Builds a fixed-size option dialog with a title, a message and two buttons. It works on one app
 * entry, given as an ActivityInfo and a list position. The caller passes in one click listener,
 * which receives clicks from both buttons. The caller reads getActivityInfo() and getPosition()
 * back from the dialog to tell which entry was chosen.
 */
package com.welrovan.tvpay.dialog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.tvpay.R;
import com.welrovan.tvpay.util.AppUtils;

public class AppOptionDialog extends BaseDialog {
	private ActivityInfo activityInfo;
	private Context context;
	private int position;
	private View.OnClickListener listener;

	public ActivityInfo getActivityInfo() {
		return activityInfo;
	}
	
	public int getPosition() {
		return position;
	}
	
	public AppOptionDialog(Context context, ActivityInfo info, int position, View.OnClickListener listener) {
		super(context);
		this.context = context;
		this.activityInfo = info;
		this.position = position;
		this.listener = listener;
		
		// Overrides the window size BaseDialog set in its own constructor. The 1168 x 650 design
		// size is multiplied by AppUtils.scaleX and scaleY, so a scale of 0.5 gives 584 x 325.
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = (int) (1168 * AppUtils.scaleX);
		p.height = (int) (650 * AppUtils.scaleY);
		getWindow().setAttributes(p);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_app_option);
		
		// Each child is sized from design units through AppUtils, so the layout follows the same
		// scaling as the window.
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_root);
		AppUtils.setViewSize(layout, 1168, 650);
		AppUtils.setBackgroundSelector(layout, AppUtils.createRoundRectDrawable(5, Color.parseColor("#87858a"), 5, Color.parseColor("#514c50")), null);
		
		TextView title = (TextView) findViewById(R.id.tv_title);
		TextView msg = (TextView) findViewById(R.id.tv_msg);
		AppUtils.setViewSize(title, 1168, 160);
		AppUtils.setViewSize(msg, 1168, 280);
		AppUtils.setViewPadding(title, 0, 38, 0, 0);
		AppUtils.setViewPadding(msg, 80, 0, 0, 0);
		AppUtils.setViewTextSize(title, 60);
		AppUtils.setViewTextSize(msg, 45);
		
		LinearLayout bottom = (LinearLayout) findViewById(R.id.ll_button);
		TextView replace = (TextView) findViewById(R.id.tv_replace);
		TextView delete = (TextView) findViewById(R.id.tv_delete);
		AppUtils.setViewSize(bottom, 1168, 210);
		AppUtils.setViewSize(replace, 362, 96);
		AppUtils.setViewSize(delete, 362, 96);
		AppUtils.setViewMargin(delete, 24, 0, 0, 0);
		AppUtils.setViewTextSize(replace, 42);
		AppUtils.setViewTextSize(delete, 42);
		
		// Both buttons share the caller's listener, so it must tell them apart by view id
		// (tv_replace or tv_delete).
		replace.setOnClickListener(listener);
		delete.setOnClickListener(listener);
	}
}
