/*
 * Builds GradientDrawable shapes with one color and corner radius. Also builds StateListDrawables
 * from parallel arrays of states and drawables.
 */
package com.welrovan.tvpay.task;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {

	public static GradientDrawable createRoundedDrawable(int type, int radius, int color) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(type);
		d.setColor(color);
		d.setCornerRadius(radius);
		return d;
	}
	
	public static StateListDrawable createStateListDrawable(int[] states, Drawable[] drawables) {
		StateListDrawable drawable = new StateListDrawable();
		// Pairs the arrays by index, and extra entries in the longer one are dropped. For example,
		// 3 states with 2 drawables add 2 entries, each matching a single state.
		for (int i = 0; i < Math.min(states.length, drawables.length); i++) {
			drawable.addState(new int[]{states[i]}, drawables[i]);
		}
		return drawable;
	}
}
