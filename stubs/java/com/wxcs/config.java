package com.wxcs;

import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the wxcs SDK's configuration: the download folder on external storage.
 */
public class config {
	private static File getRecordDir() {
		return new File(Environment.getExternalStorageDirectory(), "download");
	}

	public static void InitDir() {
		getRecordDir().mkdirs();
	}

	public static String getRecordPath() {
		return getRecordDir().getAbsolutePath() + "/";
	}
}
