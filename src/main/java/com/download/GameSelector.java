/*
 * Activity that lists downloadable packages, downloads them and opens the package installer when
 * one finishes. Entries come from preference keys downapp1 to downapp59 and become HttpFileInfo
 * rows, held in both mMapHttpInfo and mListTitle, which MyAdapter shows. A Downloader reports
 * progress through the static OnStatuChange, which reaches the live instance via smainActivity.
 * That instance stores the progress through dao, updates the row and posts repaints to mHandler.
 * dao must exist before init runs, as onCreate ensures, because initProgress queries it for every
 * row.
 */
package com.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.notify.myazcover;
import com.sgfreegame.siguozhanjiii1021.R;
import com.ui.localAdView;
import com.wxcs.config;
import com.wxcs.utility;
import com.wxcs.wxcs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameSelector extends Activity {
	static String SD_PATH = "/mnt/sdcard/";
	public static boolean bIsSvrFirst = false;
	public static Dao dao = null;
	static GameSelector smainActivity = null;
	public static int nsmmain = R.layout.mainactivyty;
	public static int listView1 = R.id.listView1;
	public static int listitem = com.facebook.android.R.layout.main;

	public static int listdest =  R.id.dest;
	public static int listsize =  R.id.size;
	public static int listtitle = R.id.title;
	public static int listimageView1 = R.id.imageView1;
	public static int listbutton1 = R.id.button1;
	public static int listprogressBar1 = R.id.progressBar1;
	public static int listicon = R.drawable.listicon;

	/**
	 * Reports arriving while smainActivity is null, as after onDestroy, are dropped.
	 */
	public static void OnStatuChange(Downloader downer,int threadId,int completeSize,String url){
		if(downer != null && smainActivity != null){
			smainActivity._OnStatuChange(downer, threadId, completeSize, url);
		}
	}
	/**
	 * Null, empty or non-numeric text gives 0, so "2048" gives 2048 while "20k" gives 0.
	 */
	static int getStrValue(String strval){	
		int ret = 0;
		if(strval != null && strval.length() > 0){
			try{
				ret = Integer.parseInt(strval);
			}catch(Exception e){ }
		}
		return ret;
	}
	
	/**
	 * url becomes the entry's mStrName and its mMapHttpInfo key; a repeated key replaces the map
	 * entry while mListTitle keeps both rows. Progress starts from what dao recorded, so a resumed
	 * download shows its earlier percentage.
	 */
	void AddHttpFile(String url, int nsize, int nicon, String szPath, String desc, boolean bIsRedownload,String strAppid,String strUrlPic,Boolean bisjieji){
		HttpFileInfo mHttpFile = new HttpFileInfo(url, nsize, nicon, szPath, desc,strAppid,strUrlPic,bisjieji);	
		mHttpFile.mnIsReDownload = bIsRedownload;
		mHttpFile.mnpos = mnIndex++;
		mHttpFile.mnProgress = initProgress(mHttpFile.mStrUrl, mHttpFile.mStrFileName);
		mMapHttpInfo.put(url, mHttpFile);
		mListTitle.add(mHttpFile);
	}
	void LoadFromSvr(){
		// Each value is split on "::" and needs at least seven fields: app id, then fields that
		// become mStrName, mStrUrl, picture URL, size, description, and a flag where "1" sets
		// bisjieji; shorter values are skipped.
		for(int ns = 1;ns < 60;ns ++){
			String strRet = utility.Instance().getPreferencesValue(wxcs.s_MainActivity, "downapp"+ns, null);
			if(strRet != null && strRet.length() >= 0){				
				String []strSplit = strRet.split("::");
				if(strSplit.length >= 7){
					if(strSplit[0] != null && wxcs.sPakName != null){
						if(strSplit[0].contains(wxcs.sPakName)){
							continue;
						}
					} 
					boolean bisjieji = strSplit[6] != null && strSplit[6].equals("1");	
					AddHttpFile(strSplit[1], getStrValue(strSplit[4]), 0, strSplit[2], strSplit[5], true,strSplit[0],strSplit[3],bisjieji);
				}
			}
		}		
	}
	//for clild thread call back
	public void _OnStatuChange(Downloader downer,int threadId,int completeSize,String url){
		// Looked up by the downloader's mStrName, the key AddHttpFile used; a downloader matching
		// no row only has its progress stored.
		HttpFileInfo mHttpFile = mMapHttpInfo.get(downer.mStrName);
		if(dao != null ){
			utility.Log("", "compeleteSize:"+completeSize+" conplete:"+downer.mcompeleteSize+" size:"+downer.fileSize+" progress:"+downer.getProgress()+" "+url);
			dao.updataInfos(threadId, completeSize, url);
		}
		if(mHttpFile != null){
			mHttpFile.mnProgress = downer.getProgress();
			// The handler removes other pending message 2s before refreshing, so a burst of
			// reports within the 800 ms delay collapses into one repaint instead of one per
			// report.
			mHandler.sendEmptyMessageDelayed(2, 800);
		}
		if(mHttpFile != null && mHttpFile.isFinish())
		{
			utility.Log("", "Download finish:"+mHttpFile.mStrFileName);
			final HttpFileInfo info = mHttpFile;
			// mLastInstall starts at 0, so the first finish report opens the installer; later ones
			// open it only if more than 10 000 ms passed since the previous report.
			if(Math.abs(info.mLastInstall - System.currentTimeMillis()) > 10 * 1000){
				mHandler.post(new Runnable() {
	        		public void run() {
	        			Intent it = new Intent(Intent.ACTION_VIEW);
	        			it.setDataAndType(Uri.parse("file://"+info.mStrFileName), "application/vnd.android.package-archive");
	        			startActivity(it);
	        		}
	        	});
			}
			// Renewed on every finish report, even suppressed ones, so reports under 10 s apart
			// keep the installer from reopening.
			info.mLastInstall = System.currentTimeMillis();
		}
	}
	//Init some data & some service
	void init(){
		config.InitDir();
		SD_PATH = config.getRecordPath();
        // Whichever way bIsSvrFirst is set, LoadFromSvr runs once; the flag only places it before
        // or after the showmessage3 read.
        if(bIsSvrFirst){
        	LoadFromSvr();
        }
        
        final utility sutil = utility.Instance();
        String key = sutil.getPreferencesValue(this, "showmessage3","");
        if(key != null){
        	if(key.equals("0")){
        	}
        }
		if(!bIsSvrFirst){
        	LoadFromSvr();
        }
	}
	//get inital information for download
	//just for init position
	int initProgress(String url,String mdownPath){
		// Percent done is completed bytes over summed range lengths (end - start + 1): ranges
		// 0-499 and 500-999 with 250 bytes done give 250 / 1000 * 100 = 25.
		int nRet = 0;
		File f = new File(mdownPath);
		List<DownloadInfo> arylist = dao.getInfos(url);
		if(arylist != null){
			Log.v("TAG", "not isFirst size="+arylist.size());
			DownloadInfo info = null;
			int compeleteSize = 0;
			int nsize = 0;		
			for(Iterator it = arylist.iterator();it.hasNext();){
				info = (DownloadInfo)it.next();
				compeleteSize += info.getCompeleteSize();
				nsize += (info.getEndPos() - info.getStartPos() + 1);
				Log.v("TAG", "getDownloaderInfors stat" + info.getStartPos()
						+ " end" + info.getEndPos() + " compeleteSize:"+ compeleteSize);
			}
			// Reset the stored progress when the file is missing or shorter than recorded
			if((nsize == 0 || f == null || !f.isFile() || (compeleteSize >= nsize && f.length() < nsize)) && info != null)
			{
				dao.updataInfos(info.getThreadId(), 0, url);
				compeleteSize = 0;
			}

			float b = compeleteSize;
			if (nsize > 0) {
				nRet = (int) ((b / nsize) * 100);
			}else {
				// Reached only with nsize 0, where compeleteSize was just zeroed or no record
				// existed, so the result is 0.
				nRet = (int) (b * 100);
			}
		}
		return nRet;
	}
	//is ok to one download
	class HttpFileInfo {
		boolean mbIsJieji = false;
		String mStrAppID = "game";
		String mStrFileName = "";//for dowin path
		/**
		 * The constructor divides by 1000, so a size of 25600 shows as 25.6 in the row.
		 */
		float mnSize = 0;
		public int mnicon = 0;
		public String mStrUrl = "";
		public String mStrName = "";
		public String mStrDesc = "";
		public int mnProgress = 0;
		public int mnpos = 0;
		public long mLastInstall = 0;
		/**
		 * When false, startDownload resets an unfinished partial download, the pause dialog is not
		 * offered, and the button shows the download label.
		 */
		public boolean mnIsReDownload = true;
		String mStrUrlPic;
		HttpFileInfo(String name,int nSize,int nicon,String szPath,String desc,String strAppid,String strPicUrl,boolean bIsJiejiUrl){
			mStrUrl = szPath;
			mStrName = name;
			mnicon = nicon;
			mStrDesc = desc;
			mnSize = nSize;
			mnSize = mnSize /1000.0f;
			mStrFileName  = Downloader.getFileName(mStrUrl, mStrName);
			mbIsJieji = bIsJiejiUrl;
			mStrAppID = strAppid;
			if(mStrAppID == null || mStrAppID.length() <= 2){
				getAppIdBydUrl(mStrUrl);
			}
			mStrUrlPic = strPicUrl;
			if(mStrUrlPic != null && mStrUrlPic.length() >= 1){
				if(mStrUrlPic.contains("http://")){
				}
			}
		}
		void getAppIdBydUrl(String url){
			mStrAppID = "game";
			int n1 = 0;
			int n2 = url.lastIndexOf(".");
			if(n2 < 0){
				n2 = url.length();
			}
			n1 = url.lastIndexOf("/");
			if(n1 < 0){
				n1 = Math.max(n2 - 6, 0);
			}
			if(n1 > 0 && n2 > n1){
				mStrAppID = url.substring(n1,n2);
			}
			mStrAppID = mStrAppID.replace(".", "");
		}		
		boolean isFinish(){
			return mnProgress >= 100;
		}
	}	
	/**
	 * One Downloader per mStrUrl, reused across clicks; mMapHttpInfo is keyed by mStrName for
	 * progress callbacks, and mListTitle sets adapter order.
	 */
	private Map<String,Downloader> downloaders = new HashMap<String,Downloader>();
	public Map<String,HttpFileInfo> mMapHttpInfo = new HashMap<String,HttpFileInfo>();
	List<HttpFileInfo> mListTitle = new ArrayList<HttpFileInfo>();//main need show menu
	int mnIndex = 0;
	//ok to handler some message
	private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
            	break;
            case 2:
            	mHandler.removeMessages(2);
        		myAdapter.notifyDataSetChanged();
            	break;
            }
        }
    };	
	//just to show viewlist
	ListView mListView = null;
	MyAdapter 	myAdapter = null;
	//class to show
	class MyAdapter extends BaseAdapter {
		public int getCount() { return mListTitle.size(); }
		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return 0; }
		/**
		 * A fresh row is inflated on each call; the button carries its HttpFileInfo as tag so
		 * mClickListener can find the entry.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			HttpFileInfo info = mListTitle.get(position);

	    	View v = getLayoutInflater().inflate(listitem, null);
	       	TextView dest = (TextView) v.findViewById(listdest);
	    	TextView size = (TextView) v.findViewById(listsize);
	    	TextView title = (TextView) v.findViewById(listtitle);
	    	ImageView imageview = (ImageView) v.findViewById(listimageView1);
	    	Button   bn = (Button) v.findViewById(listbutton1);
	      	if(info.mnicon != 0){
	    		imageview.setBackgroundResource(info.mnicon);
	    	}
	    	bn.setTag(info);
    		bn.setOnClickListener(mClickListener);
	    	ProgressBar pr = (ProgressBar)v.findViewById(listprogressBar1);
	    	dest.setText(info.mStrDesc);
	    	title.setText(info.mStrName);
	    	size.setText("大小:"+info.mnSize+"M");
    		pr.setMax(100);
    		pr.setProgress(info.mnProgress);

	    	// Finished rows get the install label; otherwise, with a Downloader present, the pause
	    	// label shows only while it downloads and mnIsReDownload is true, else the download
	    	// label; with no Downloader yet the layout's text stays.
	    	if(info.isFinish()){
    			bn.setText("安装");
    		}else{
    			Downloader down = downloaders.get(info.mStrUrl);
    			if(down!= null){
    				utility.Log("", "isdownloading="+down.isdownloading());
    				if(!down.isdownloading() || !info.mnIsReDownload){
    					bn.setText("下载");
    				}else{
    					bn.setText("暂停");
    				}
    			}
    		}
	    	if(info != null && info.mStrUrlPic != null ){
	    		if(info.mStrUrlPic.contains("http://")){
		    		// The view and bitmap lists passed here are the ones onDestroy hands to
		    		// recycleMemory.
		    		LoadImgThread.instance().setImage(imageview, mviewList, mbitmapList, info.mStrUrlPic, listicon);
	    		}
	    	}
	        return v;
		}
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
        	if(v.getTag() != null){
        		final HttpFileInfo info = (HttpFileInfo)v.getTag();
        		if(info != null && info.mStrName != null && info.mnIsReDownload){
	        		final Downloader down = downloaders.get(info.mStrUrl);
	        		if(down != null && down.isdownloading()){
	        			new AlertDialog.Builder(GameSelector.this)
	        			.setTitle("提示")
	        			.setMessage("是否暂停下载?")
	        			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        				}
	        			})
	        			.setPositiveButton("是", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					down.pause();
	        					myAdapter.notifyDataSetChanged();
	        				}
	        			}).show();
	        		}
        		}
        		// Runs for every tagged click, dialog or not; a running download is not started
        		// twice because startDownload checks isdownloading.
        		startDownload(info);
        	}
        	
        }
    };	
	//ok end class to show
    List<View> mviewList = new ArrayList<View>();
    List<Bitmap> mbitmapList = new ArrayList<Bitmap>();
    public class LoadChapterThread extends Thread {
    	Runnable mRunnable = null;
    	public LoadChapterThread(Runnable rable) {
    		mRunnable = rable;
    	}
    	public void run() {
    		if(mRunnable != null){
    			mRunnable.run();
    		}
    	}
    }    	
    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 先设置为全屏,再requestWindowFeature去掉Title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Follows requestWindowFeature, which Android rejects once content is set.
        setContentView(nsmmain);
        
        myazcover.strID = "YOUR_APP_ID";
    	localAdView.sappKey = myazcover.strID;
    	myazcover.instance().init(this, myazcover.strID);
        wxcs.onCreate(this);
        dao =  new Dao(this);
        
        smainActivity = this;
        init();
   
        mListView = (ListView)findViewById(listView1);
        myAdapter = new MyAdapter();
   		mListView.setAdapter(myAdapter);
   		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				HttpFileInfo info = mListTitle.get(pos);
				startDownload(info);
			}        	
      });
   		LoadImgThread.instance().setLister(new LoadImgThread.FinishLister() {
			public void OnFinish() {
				myAdapter.notifyDataSetChanged();
			}			
		});
   		progressbase.instance();
    }	
	@Override
    protected void onDestroy() {
		LoadImgThread.instance().recycleMemory(mviewList, mbitmapList, listicon, 0);
		smainActivity = null;
		super.onDestroy();		
    }
	protected void onPause() {
		wxcs.onPause();
		super.onPause();
    }
    protected void onResume() {
    	wxcs.onResume();
    	super.onResume();
    }	
	/* Installs a finished file or starts its download. */
    public void startDownload(HttpFileInfo info) {
    	if(info == null){
    		return ;
    	}
    	//ok to donwload url
    	if(info.mStrFileName != null){
    		File f = new File(info.mStrFileName);
    		// A partial download is reset to zero when its file is gone, or when it is unfinished
    		// and mnIsReDownload is false; only the first dao record is cleared.
    		if(info.mnProgress > 0){
    			if(!f.isFile() || (!info.isFinish() && !info.mnIsReDownload)){
    				List<DownloadInfo> arylist = dao.getInfos(info.mStrUrl);
    				if(arylist != null && arylist.size() > 0)
    				{
    					DownloadInfo d = arylist.get(0);
    					dao.updataInfos(d.getThreadId(), 0, d.getUrl());
    					info.mnProgress = 0;
    				}
    			}
    		}
    	}
    	if(info.isFinish()){
    		Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.parse("file://"+info.mStrFileName), "application/vnd.android.package-archive");
			startActivity(it);
    	}else{
	    	String url = info.mStrName;
	    	String savepath = info.mStrUrl;
	    	// Saves to SD_PATH, set from config.getRecordPath in init, plus mStrName; the
	    	// Downloader is started only when idle, after getDownloaderInfors loads its state.
	    	String mDownloadPath = SD_PATH+url;
	    	Downloader downloader = downloaders.get(savepath);
	    	if (downloader == null) { 
	    		downloader = new Downloader(info.mStrName,savepath, mDownloadPath, 1, this, mHandler,dao);    		
	    		downloader.mbIsRedownload = info.mnIsReDownload;
	    		downloaders.put(savepath, downloader);
	    	}
	    	
	    	if (!downloader.isdownloading()) {
	    		downloader.getDownloaderInfors();
	    		downloader.download();
	    		
	    	}
    	}
    } 
}
