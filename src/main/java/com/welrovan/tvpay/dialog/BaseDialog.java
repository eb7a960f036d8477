/*
 * Base for the app's AlertDialog subclasses. Each constructor sets the window size from two static
 * AppUtils fields. show() then switches the window to fullscreen immersive mode.
 */
package com.welrovan.tvpay.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.welrovan.tvpay.util.AppUtils;

public class BaseDialog extends AlertDialog {
	
	protected BaseDialog(Context context) {
		super(context);
		applyWindowSize();
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		applyWindowSize();
	}

	/**
	 * Runs in both constructors, so every subclass starts with this size; a subclass may overwrite
	 * it afterwards.
	 */
	private void applyWindowSize() {
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = AppUtils.networkType;
		p.height = AppUtils.selectedIndex;
		getWindow().setAttributes(p);
	}

	@Override
	public void show() {
		super.show();
		// The flags are applied after super.show(). Any exception is only printed, and the dialog
		// stays on screen with default system UI.
		try {
			getWindow().getDecorView().setSystemUiVisibility(
	                View.SYSTEM_UI_FLAG_LOW_PROFILE
	                | View.SYSTEM_UI_FLAG_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
