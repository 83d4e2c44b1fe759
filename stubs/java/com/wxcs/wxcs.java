package com.wxcs;

import android.app.Activity;

/**
 * Stand-in for the wxcs SDK's entry point (its server, which stores the "downapp" entries, is not
 * reached): keeps the activity and its package name.
 */
public class wxcs {
	public static Activity s_MainActivity;
	public static String sPakName;

	public static void onCreate(Activity activity) {
		s_MainActivity = activity;
		sPakName = activity.getPackageName();
	}

	public static void onPause() {
	}

	public static void onResume() {
	}
}
