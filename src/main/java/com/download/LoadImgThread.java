/*
 * mLoaded caches decoded bitmaps by url and mLoading marks urls with a fetch in flight, both
 * guarded by the single instance's lock. A fetch thread started by setImage adds its bitmap to the
 * caller's bitmaps list and posts OnFinish to the main looper, so the lister runs on the UI
 * thread; only pictures served from the cache add their ImageView to the caller's views list.
 * recycleMemory later empties the tails of those same two lists.
 */
package com.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* Loads row pictures on background threads, once per url, and tells the lister of each one. */
public class LoadImgThread {
	public interface FinishLister {
		void OnFinish();
	}

	private static LoadImgThread sInstance = null;
	private final Map<String, Bitmap> mLoaded = new HashMap<String, Bitmap>();
	private final Set<String> mLoading = new HashSet<String>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private FinishLister mLister = null;

	public static synchronized LoadImgThread instance() {
		if (sInstance == null) {
			sInstance = new LoadImgThread();
		}
		return sInstance;
	}
	public void setLister(FinishLister lister) {
		mLister = lister;
	}
	//shows the picture of url if it is loaded, else nDefault while it loads
	public synchronized void setImage(ImageView imageView, final List<View> views, final List<Bitmap> bitmaps, final String url, int nDefault) {
		Bitmap bitmap = mLoaded.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			views.add(imageView);
			return;
		}
		imageView.setImageResource(nDefault);
		// add returns false when a thread for url is already running, so no second one starts.
		if (!mLoading.add(url)) {
			return;
		}
		new Thread() {
			public void run() {
				Bitmap loaded = load(url);
				synchronized (LoadImgThread.this) {
					// Cleared even when loading failed, so a later setImage tries the url again.
					mLoading.remove(url);
					if (loaded == null) {
						return;
					}
					mLoaded.put(url, loaded);
					bitmaps.add(loaded);
				}
				mHandler.post(new Runnable() {
					public void run() {
						if (mLister != null) {
							mLister.OnFinish();
						}
					}
				});
			}
		}.start();
	}
	private static Bitmap load(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e("LoadImgThread", "Unable to load " + url, e);
			return null;
		}
	}
	//puts nDefault back on the views and recycles the bitmaps, from index nStart on
	public synchronized void recycleMemory(List<View> views, List<Bitmap> bitmaps, int nDefault, int nStart) {
		for (int i = nStart; i < views.size(); i++) {
			((ImageView) views.get(i)).setImageResource(nDefault);
		}
		for (int i = nStart; i < bitmaps.size(); i++) {
			Bitmap bitmap = bitmaps.get(i);
			// Removes the bitmap from the cache by value, so setImage does not hand out this
			// recycled bitmap again.
			mLoaded.values().remove(bitmap);
			bitmap.recycle();
		}
		// min keeps subList in range when nStart exceeds the size: views of size 3 and nStart 5
		// clear the empty range 3..3.
		views.subList(Math.min(nStart, views.size()), views.size()).clear();
		bitmaps.subList(Math.min(nStart, bitmaps.size()), bitmaps.size()).clear();
	}
}
