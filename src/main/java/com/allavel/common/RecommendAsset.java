/*
 * Models one recommended video item as a mutable bean that can be built empty, from explicit
 * values, or from a JSON object. The static factory reads every field from fixed JSON keys. It
 * passes the name, category and origin text through StringUtil.urlDecode with the GBK charset. It
 * returns either a fully filled object or null, so callers of the factory must check for null
 * before using the result.
 */
package com.allavel.common;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAsset {
	private long assetId;
	private String assetKey;
	private String assetName;
	private String assetType;
	private String bigImageUrl;
	private String category;
	private int finished;
	private String imageUrl;
	private int ipad;
	private String origin;
	private int total;
	private double vote;
	private String showTime;

	/**
	 * Display strings start empty, but category and showTime stay null, and finished, total and
	 * ipad stay 0.
	 */
	public RecommendAsset() {
		this.assetId = 0;
		this.assetName = "";
		this.origin = "";
		this.vote = 0;
		this.imageUrl = "";
		this.bigImageUrl = "";
		this.assetKey = "";
		this.assetType = "";
	}

	/**
	 * Sets every field except showTime, which stays null until setShowTime is called.
	 */
	public RecommendAsset(long assetId, String assetKey, String assetName,
			String assetType, String bigImageUrl, String category, int finished,
			String imageUrl, int ipad, String origin, int total, double vote) {
		super();
		this.assetId = assetId;
		this.assetKey = assetKey;
		this.assetName = assetName;
		this.assetType = assetType;
		this.bigImageUrl = bigImageUrl;
		this.category = category;
		this.finished = finished;
		this.imageUrl = imageUrl;
		this.ipad = ipad;
		this.origin = origin;
		this.total = total;
		this.vote = vote;
	}

	public long getAssetId() {
		return assetId;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getIpad() {
		return ipad;
	}

	public void setIpad(int ipad) {
		this.ipad = ipad;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public double getVote() {
		return vote;
	}

	public void setVote(double vote) {
		this.vote = vote;
	}
	
	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	/**
	 * Reads thirteen keys in order; org.json's typed getters throw JSONException when a key is
	 * missing or its value cannot be converted, so one absent key such as showTime makes the whole
	 * call return null.
	 */
	public static RecommendAsset getRecommendAssetByJsonObj(JSONObject obj) {
		RecommendAsset recommendAsset = null;
		recommendAsset = new RecommendAsset();
		try {
			recommendAsset.setAssetId(obj.getLong("assetId"));
			// Only assetName, category and origin are decoded; the other strings are stored
			// exactly as the JSON holds them.
			recommendAsset.setAssetName(StringUtil.urlDecode(obj.getString("assetName"), "GBK"));
			recommendAsset.setAssetType(obj.getString("assetType"));
			recommendAsset.setTotal(obj.getInt("total"));
			recommendAsset.setAssetKey(obj.getString("assetKey"));
			recommendAsset.setBigImageUrl(obj.getString("bigImageUrl"));
			recommendAsset.setImageUrl(obj.getString("imageUrl"));
			recommendAsset.setCategory(StringUtil.urlDecode(obj.getString("category"), "GBK"));
			recommendAsset.setFinished(obj.getInt("finished"));
			recommendAsset.setOrigin(StringUtil.urlDecode(obj.getString("origin"), "GBK"));
			recommendAsset.setIpad(obj.getInt("ipad"));
			recommendAsset.setVote(obj.getDouble("vote"));
			recommendAsset.setShowTime(obj.getString("showTime"));
		} catch (JSONException e) {
			// A half-filled object is dropped rather than returned, so callers see either all
			// fields set or nothing.
			recommendAsset = null;
		}
		return recommendAsset;
	}

}
