/*
 * Carries an asset's play URLs and its rating as raw strings; urls is created with the object and
 * filled through getUrls, since it has no setter.
 */
package com.allavel.common.entity;

import com.allavel.common.PlayUrl;

import java.util.ArrayList;

/**
 * An asset's play sources with its rating, as the server gives them: goodrate is a fraction 0..1,
 * the voter counts are whole numbers; each stays null when the answer lacks it.
 */
public class VideoDetailInfo {

	private ArrayList<PlayUrl> urls = new ArrayList<PlayUrl>();
	/**
	 * Kept as text so that null can mean absent; a caller that parses it must check for null
	 * first.
	 */
	private String goodrate;
	private String goodvoter;
	private String badvoter;

	public ArrayList<PlayUrl> getUrls() {
		return urls;
	}
	public String getGoodrate() {
		return goodrate;
	}
	public void setGoodrate(String goodrate) {
		this.goodrate = goodrate;
	}
	public String getGoodvoter() {
		return goodvoter;
	}
	public void setGoodvoter(String goodvoter) {
		this.goodvoter = goodvoter;
	}
	public String getBadvoter() {
		return badvoter;
	}
	public void setBadvoter(String badvoter) {
		this.badvoter = badvoter;
	}
}
