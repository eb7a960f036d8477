/*
 * Shows a scrollable disclaimer text with two buttons. The confirm button closes the dialog and
 * opens RecommendActivity. The cancel button only closes it. The stored context is the one used to
 * launch the activity.
 */
package com.welrovan.tvpay.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovan.tvpay.R;
import com.welrovan.tvpay.RecommendActivity;
import com.welrovan.tvpay.util.AppUtils;

public class DisclaimerDialog extends BaseDialog {
	private Context context;
	
	public DisclaimerDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_disclaimer);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_root);
		AppUtils.setViewSize(layout, 1168, 650);
		AppUtils.setBackgroundSelector(layout, AppUtils.createRoundRectDrawable(5, Color.parseColor("#87858a"), 5, Color.parseColor("#514c50")), null);
		
		TextView title = (TextView) findViewById(R.id.tv_title);
		ScrollView scrollView = (ScrollView) findViewById(R.id.sv_msg);
		TextView msg = (TextView) findViewById(R.id.tv_msg);
		AppUtils.setViewSize(title, 1168, 160);
		AppUtils.setViewSize(scrollView, 1168, 280);
		AppUtils.setViewPadding(title, 0, 38, 0, 0);
		// Padding goes on the ScrollView rather than the TextView, so the text scrolls inside the
		// padded area.
		AppUtils.setViewPadding(scrollView, 40, 0, 30, 0);
		AppUtils.setViewTextSize(title, 60);
		AppUtils.setViewTextSize(msg, 35);
		
		LinearLayout bottom = (LinearLayout) findViewById(R.id.ll_button);
		TextView know = (TextView) findViewById(R.id.tv_know);
		TextView cancel = (TextView) findViewById(R.id.tv_cancel);
		AppUtils.setViewSize(bottom, 1168, 210);
		AppUtils.setViewSize(know, 362, 96);
		AppUtils.setViewSize(cancel, 362, 96);
		AppUtils.setViewMargin(cancel, 50, 0, 0, 0);
		AppUtils.setViewTextSize(know, 42);
		AppUtils.setViewTextSize(cancel, 42);
		
		know.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
	}
	
	/**
	 * Dispatches on view id. Clicks from any id other than the two buttons are ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			// The dialog is dismissed before the activity starts, so it does not stay above the
			// new screen.
			case R.id.tv_know:
				dismiss();
				Intent intent = new Intent();
				intent.setClass(context, RecommendActivity.class);
				context.startActivity(intent);
				break;
			case R.id.tv_cancel:
				dismiss();
				break;
			}
		}
	};
}
