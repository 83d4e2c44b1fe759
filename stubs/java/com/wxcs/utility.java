package com.wxcs;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Stand-in for the wxcs SDK's utility: values that its server hands out are read from the app's
 * default SharedPreferences, where the SDK keeps them.
 */
public class utility {
	private static final utility instance = new utility();

	public static utility Instance() {
		return instance;
	}

	public static void Log(String tag, String message) {
		Log.d("wxcs" + tag, message);
	}

	public String getPreferencesValue(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}
}
