/*
 * A plain holder for one push: each field is set and read through its own accessor, nothing is
 * checked or converted, and the two ints stay 0 until set.
 */
package com.allavel.CloudShare;

/**
 * What is pushed to the paired box: the video's name, its site page, the source type and the
 * share type.
 */
public class PushContent {

	private String videoName;
	private String playUrl;
	private int videoType;
	private int type;

	public String getVideoName() {
		return videoName;
	}
	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}
	public String getPlayUrl() {
		return playUrl;
	}
	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}
	public int getVideoType() {
		return videoType;
	}
	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
