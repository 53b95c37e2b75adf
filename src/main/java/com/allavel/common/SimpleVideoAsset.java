/*
 * Takes a reduced, display-oriented copy of a VideoAsset: the constructor copies each field
 * through the matching setter and asks the VideoAsset for its short display name, the only use of
 * the Application argument. Later updates go through the setters. The String overloads for the id,
 * index and finished flag parse text and silently keep the old value when parsing fails.
 */
package com.allavel.common;

import android.app.Application;

public class SimpleVideoAsset {

	/**
	 * The only constructor overwrites all of these defaults, so the vote of -1 is not seen unless
	 * VideoAsset itself returns it.
	 */
	private String imageUrl = "";
	private String displayName = "";
	private String assetType = "";
	private long assetId = 0;
	private long assetIdX = 0;
	private String assetKey = "";
	private String category = "";
	private String origin = "";
	private int finished = 0;
	private String bigImageUrl = "";
	private double vote = -1d;
	private int total = 0;
	private String showTime = "";
	private String assetDescription = "";
	
	public SimpleVideoAsset(VideoAsset videoAsset, Application app) {
		super();
		setImageUrl(videoAsset.getImageUrl());
		setBigImageUrl(videoAsset.getBigImageUrl());
		setAssetType(videoAsset.getAssetType());
		setAssetId(videoAsset.getAssetId());
		setAssetIdX(videoAsset.getAssetIdX());
		setAssetKey(videoAsset.getAssetKey());
		setCategory(videoAsset.getCategory());
		setOrigin(videoAsset.getOrigin());
		setFinished(videoAsset.getFinished());
		setVote(videoAsset.getVote());
		// Uses the short form of the name, which VideoAsset computes with the Application, rather
		// than a stored name field.
		setDisplayName(videoAsset.getShortDisplayName(app));
		setTotal(videoAsset.getTotal());
		setShowTime(videoAsset.getShowTime());
		setAssetDescription(videoAsset.getAssetDescription());
	}
	
	public String getAssetDescription() {
		return assetDescription;
	}

	public void setAssetDescription(String assetDescription) {
		this.assetDescription = assetDescription;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	/**
	 * Parses decimal text; on null or non-numeric input such as "12a" the exception is swallowed
	 * and the previous id is kept, so "123" sets 123 but "" changes nothing.
	 */
	public void setAssetId(String assetId) {
		try {
			this.assetId = Long.parseLong(assetId);
		} catch (Exception e) {}
	}

	public long getAssetId() {
		return assetId;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getOrigin() {
		return origin;
	}

	public void setAssetIdX(long assetIdX) {
		this.assetIdX = assetIdX;
	}

	/**
	 * Same parse-or-keep rule as the String id setter.
	 */
	public void setAssetIdX(String assetIdX) {
		try {
			this.assetIdX = Long.parseLong(assetIdX);
		} catch (Exception e) {}
	}

	public long getAssetIdX() {
		return assetIdX;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	/**
	 * Integer.parseInt applies, so "1" sets 1 while "yes" or null leaves finished unchanged.
	 */
	public void setFinished(String finished) {
		try {
			this.finished = Integer.parseInt(finished);
		} catch (Exception e) {}
	}

	public void setVote(double vote) {
		this.vote = vote;
	}

	public double getVote() {
		return vote;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

}
