package com.download;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/* Downloads url into localFile in threadCount parts, each with an HTTP Range request on a thread
 * of its own; the parts are kept in the Dao so that a paused download goes on where it stopped. */
public class Downloader {
	public String mStrName;
	public int fileSize;
	public int mcompeleteSize;
	public boolean mbIsRedownload = true;
	private final String urlstr;
	private final String localfile;
	private final int threadcount;
	private final Dao dao;
	private List<DownloadInfo> infos;//null: the download thread sizes the file and stores the parts
	private volatile boolean downloading;
	private volatile int run;//each download() is a new run; the parts of an older one stop
	private int runningThreads;

	public Downloader(String name, String urlstr, String localfile, int threadcount, Context context, Handler handler, Dao dao) {
		this.mStrName = name;
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.dao = dao;
	}
	//the path that the file of name is downloaded into
	public static String getFileName(String url, String name) {
		return GameSelector.SD_PATH + name;
	}
	public boolean isdownloading() {
		return downloading;
	}
	//takes the stored parts; the first time none are, download() asks the server for the length
	public void getDownloaderInfors() {
		List<DownloadInfo> stored = dao.getInfos(urlstr);
		infos = stored.isEmpty() ? null : stored;
		if (infos != null) {
			int size = 0, compeleteSize = 0;
			for (DownloadInfo info : infos) {
				size += info.getEndPos() - info.getStartPos() + 1;
				compeleteSize += info.getCompeleteSize();
			}
			fileSize = size;
			mcompeleteSize = compeleteSize;
		}
	}
	//asks the server for the length, makes a local file of that length and stores one part per thread
	private void init() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
		conn.setConnectTimeout(5000);
		fileSize = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLength() : -1;//an error page is no length
		conn.disconnect();
		if (fileSize <= 0) {
			throw new IllegalStateException("No length for " + urlstr);
		}
		RandomAccessFile file = new RandomAccessFile(localfile, "rw");
		file.setLength(fileSize);
		file.close();
		int range = fileSize / threadcount;
		List<DownloadInfo> parts = new ArrayList<DownloadInfo>();
		for (int i = 0; i < threadcount; i++) {
			int end = i == threadcount - 1 ? fileSize - 1 : (i + 1) * range - 1;
			parts.add(new DownloadInfo(i, i * range, end, 0, urlstr));
		}
		dao.saveInfos(parts);
		mcompeleteSize = 0;
		infos = parts;
	}
	public void download() {
		if (downloading) {
			return;
		}
		downloading = true;
		final int thisRun = ++run;
		new Thread() {
			public void run() {
				try {
					// The parts of a paused run may still be storing their last chunk.
					synchronized (Downloader.this) {
						while (runningThreads > 0) {
							Downloader.this.wait();
						}
					}
					getDownloaderInfors();
					if (infos == null) {
						init();
					}
				} catch (Exception e) {
					Log.e("Downloader", "Unable to start " + urlstr, e);
					downloading = false;
					return;
				}
				synchronized (Downloader.this) {
					runningThreads = infos.size();
				}
				for (DownloadInfo info : infos) {
					new PartThread(info, thisRun).start();
				}
			}
		}.start();
	}
	public void pause() {
		downloading = false;
	}
	public int getProgress() {
		return fileSize > 0 ? (int) (mcompeleteSize * 100L / fileSize) : 0;
	}

	private class PartThread extends Thread {
		private final DownloadInfo info;
		private final int thisRun;

		PartThread(DownloadInfo info, int thisRun) {
			this.info = info;
			this.thisRun = thisRun;
		}
		private boolean isCurrent() {
			return downloading && run == thisRun;
		}
		public void run() {
			int compeleteSize = info.getCompeleteSize();
			int startPos = info.getStartPos() + compeleteSize;
			try {
				if (startPos <= info.getEndPos()) {
					HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestProperty("Range", "bytes=" + startPos + "-" + info.getEndPos());
					RandomAccessFile file = new RandomAccessFile(localfile, "rw");
					file.seek(startPos);
					InputStream is = conn.getInputStream();
					byte[] buffer = new byte[4096];
					int length;
					try {
						while (isCurrent() && (length = is.read(buffer)) != -1) {
							file.write(buffer, 0, length);
							compeleteSize += length;
							synchronized (Downloader.this) {
								mcompeleteSize += length;
							}
							GameSelector.OnStatuChange(Downloader.this, info.getThreadId(), compeleteSize, urlstr);
						}
					} finally {
						is.close();
						file.close();
						conn.disconnect();
					}
				}
			} catch (Exception e) {
				Log.e("Downloader", "Download of " + urlstr + " stopped", e);
				if (run == thisRun) {
					downloading = false;
				}
			}
			synchronized (Downloader.this) {
				if (--runningThreads == 0) {
					if (run == thisRun) {
						downloading = false;
					}
					Downloader.this.notifyAll();
				}
			}
		}
	}
}
