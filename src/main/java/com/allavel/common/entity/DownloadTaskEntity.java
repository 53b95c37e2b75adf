/*
 * A plain holder for one download's identity, source and progress, with no logic beyond getters
 * and setters. setStatus accepts any int without checking it against the four constants.
 */
package com.allavel.common.entity;

/**
 * One download: the video and the site page it comes from (resolved again when it starts), and
 * its state, bytes so far and file.
 */
public class DownloadTaskEntity {

	/**
	 * The four status values, numbered 0 to 3.
	 */
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_FINISHED = 2;
	public static final int STATUS_FAILED = 3;

	private String videoName;
	private int videoType;
	private String refererPage;
	private String fileType;
	private long assetId;
	private int assetType;
	private long itemId;
	private long idx;
	private String showtime;
	/**
	 * A new task starts out waiting until something sets another status.
	 */
	private int status = STATUS_WAITING;
	/**
	 * Byte counts are longs, so files larger than the int limit of 2,147,483,647 bytes still count
	 * correctly.
	 */
	private long downloaded;
	private long total;
	/**
	 * Stays null until a file is assigned.
	 */
	private String filePath;

	public String getVideoName() {
		return videoName;
	}
	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}
	public int getVideoType() {
		return videoType;
	}
	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}
	public String getRefererPage() {
		return refererPage;
	}
	public void setRefererPage(String refererPage) {
		this.refererPage = refererPage;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public long getAssetId() {
		return assetId;
	}
	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}
	public int getAssetType() {
		return assetType;
	}
	public void setAssetType(int assetType) {
		this.assetType = assetType;
	}
	public long getItemId() {
		return itemId;
	}
	public void setItemId(long itemId) {
		this.itemId = itemId;
	}
	public long getIdx() {
		return idx;
	}
	public void setIdx(long idx) {
		this.idx = idx;
	}
	public String getShowtime() {
		return showtime;
	}
	public void setShowtime(String showtime) {
		this.showtime = showtime;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getDownloaded() {
		return downloaded;
	}
	public void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
