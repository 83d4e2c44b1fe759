package com.notify;

import android.app.Activity;

/**
 * Stand-in for an ad SDK's cover ad (ad service, not rebuilt): keeps its app id and shows nothing.
 */
public class myazcover {
	public static String strID;
	private static final myazcover instance = new myazcover();

	public static myazcover instance() {
		return instance;
	}

	public void init(Activity activity, String appId) {
		strID = appId;
	}
}
