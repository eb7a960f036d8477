package com.drarito.api;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 2131034273;
	}
	public static final class string {
		public static final int app_name = 2131427334;
	}
	public static final class style {
		public static final int AppBaseTheme = 2131492864;
		public static final int AppTheme = 2131492865;
	}
}
