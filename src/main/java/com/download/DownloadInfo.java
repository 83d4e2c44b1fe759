package com.download;

/* One thread's part of a download: bytes startPos..endPos of url, compeleteSize of them done. */
public class DownloadInfo {
	private int threadId;
	private int startPos;
	private int endPos;
	private int compeleteSize;
	private String url;

	public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
	}
	public int getThreadId() { return threadId; }
	public int getStartPos() { return startPos; }
	public int getEndPos() { return endPos; }
	public int getCompeleteSize() { return compeleteSize; }
	public String getUrl() { return url; }
}
