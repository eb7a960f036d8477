/*
 * Writes info and error logs with a "> " prefix, and only while the static enabled flag is set;
 * the flag starts false.
 */
package com.welrovan.tvpay.task;

import android.util.Log;

public class DebugLog {
	public static boolean enabled;
	private static String PREFIX = "> ";
	
	public static void info(String tag, String message) {
		if (enabled) {
			Log.i(tag, PREFIX + message);
		}
	}
	
	public static void error(String tag, String message) {
		if (enabled) {
			Log.e(tag, PREFIX + message);
		}
	}
}
