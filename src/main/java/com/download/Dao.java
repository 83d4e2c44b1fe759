/*
 * One SQLiteOpenHelper over download.db backs three synchronized methods on the download_info
 * table: saveInfos inserts a url's parts, updataInfos overwrites one part's done count as bytes
 * arrive, and getInfos reads the parts back in thread order. Synchronizing on the Dao lets part
 * threads update while another thread reads.
 */
package com.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/* Keeps each url's download parts in SQLite, so that a download goes on after a restart. */
public class Dao {
	private final SQLiteOpenHelper helper;

	public Dao(Context context) {
		// Version 1 with an empty onUpgrade: the table is made once, by onCreate, the first time
		// the file is opened.
		helper = new SQLiteOpenHelper(context, "download.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table download_info(_id integer primary key autoincrement, thread_id integer, "
						+ "start_pos integer, end_pos integer, compelete_size integer, url text)");
			}
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
		};
	}
	//the parts of url, empty when none are stored
	public synchronized List<DownloadInfo> getInfos(String url) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"select thread_id, start_pos, end_pos, compelete_size, url from download_info where url=? order by thread_id",
				new String[] { url });
		while (cursor.moveToNext()) {
			list.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4)));
		}
		cursor.close();
		return list;
	}
	public synchronized void saveInfos(List<DownloadInfo> infos) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (DownloadInfo info : infos) {
			// Adds rows and replaces none, so a url's parts are stored once, when getInfos found
			// none.
			db.execSQL("insert into download_info(thread_id, start_pos, end_pos, compelete_size, url) values (?,?,?,?,?)",
					new Object[] { info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), info.getUrl() });
		}
	}
	public synchronized void updataInfos(int threadId, int compeleteSize, String url) {
		// Sets the part's done count to the given total rather than adding to it.
		helper.getWritableDatabase().execSQL("update download_info set compelete_size=? where thread_id=? and url=?",
				new Object[] { compeleteSize, threadId, url });
	}
}
