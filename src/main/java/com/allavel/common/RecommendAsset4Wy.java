/*
 * Models one recommendation entry that pairs a video and one of its items with a user name, photo,
 * recommendation text and time. It can be built empty, from explicit values, or from a VideoAsset
 * plus a title and item name. A static factory can also build it from a JSON object, mapping
 * several JSON keys onto differently named fields and decoding the text fields with GBK; it
 * returns null when any key fails to read. Because origin is initialized at its declaration, it is
 * an empty string under every constructor.
 */
package com.allavel.common;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAsset4Wy {
	/**
	 * Entry id read from the JSON key id; no constructor sets it, so it is 0 unless setId or the
	 * factory assigns it.
	 */
	private long id;
	private long assetId; // 影片id
	private long assetIdx; // 剧集idx
	private String assetKey; 
	private String assetName;
	private String assetType;
	private String assetItemid;
	private String bigImageUrl;
	private String category;
	private int finished;
	private String imageUrl;
	private int ipad;
	private String recommendContent; // 推荐内容
	private String recommendTime; // 推荐时间
	private String showTime; 
	private int total;
	private String userName;
	private String userPhoto;
	private int actionType; // 操作类型
	private int voteType;
	private double vote;
	private String origin = "";

	/**
	 * Leaves category, recommendContent, recommendTime, showTime, userName and userPhoto null;
	 * numeric fields stay 0.
	 */
	public RecommendAsset4Wy() {
		this.assetId = 0;
		this.assetKey = "";
		this.assetName = "";
		this.assetType = "";
		this.assetItemid = "";
		this.bigImageUrl = "";
		this.imageUrl = "";
		this.vote = 0;
	}

	/**
	 * Does not set id, recommendTime, actionType, voteType or vote, which stay 0 or null, while
	 * origin keeps its empty default.
	 */
	public RecommendAsset4Wy(long assetId, long assetIdx, String assetItemid,
			String assetKey, String assetName, String assetType,
			String bigImageUrl, String category, int finished, String imageUrl,
			int ipad, String recommendContent, String showTime, int total,
			String userName, String userPhoto) {
		super();
		this.assetId = assetId;
		this.assetIdx = assetIdx;
		this.assetItemid = assetItemid;
		this.assetKey = assetKey;
		this.assetName = assetName;
		this.assetType = assetType;
		this.bigImageUrl = bigImageUrl;
		this.category = category;
		this.finished = finished;
		this.imageUrl = imageUrl;
		this.ipad = ipad;
		this.recommendContent = recommendContent;
		this.showTime = showTime;
		this.total = total;
		this.userName = userName;
		this.userPhoto = userPhoto;
	}

	/**
	 * Copies the video's ids, images and counts, but takes the name from assetitemName instead of
	 * the video; ipad, vote, userName and userPhoto are not copied and keep their defaults.
	 */
	public RecommendAsset4Wy(VideoAsset va,String recTitle,String assetitemName){
		this.assetId=va.getAssetId();
		this.assetIdx=va.getAssetIdX();
		// Concatenating with an empty string turns the item id into text, for example 42 becomes
		// "42".
		this.assetItemid=va.getItemId()+"";
		this.assetKey=va.getAssetKey();
		this.assetName=assetitemName;
		this.assetType=va.getAssetType();
		this.bigImageUrl=va.getBigImageUrl();
		this.category=va.getCategory();
		this.finished=va.getFinished();
		this.imageUrl=va.getImageUrl();
		// The title is followed directly by the item name with no separator, so "New: " and
		// "Episode 3" give "New: Episode 3".
		this.recommendContent=recTitle+assetitemName;
		this.showTime=va.getShowTime();
		this.total=va.getTotal();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAssetId() {
		return assetId;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	public long getAssetIdx() {
		return assetIdx;
	}

	public void setAssetIdx(long assetIdx) {
		this.assetIdx = assetIdx;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getRecommendContent() {
		return recommendContent;
	}

	public void setRecommendContent(String recommendContent) {
		this.recommendContent = recommendContent;
	}

	public String getAssetItemid() {
		return assetItemid;
	}

	public void setAssetItemid(String assetItemid) {
		this.assetItemid = assetItemid;
	}

	public String getRecommendTime() {
		return recommendTime;
	}

	public void setRecommendTime(String recommendTime) {
		this.recommendTime = recommendTime;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public double getVote() {
		return vote;
	}

	public void setVote(double vote) {
		this.vote = vote;
	}
	
	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getVoteType() {
		return voteType;
	}

	public void setVoteType(int voteType) {
		this.voteType = voteType;
	}

	/**
	 * Reads twenty-two keys in order and stops at the first one that is missing or not
	 * convertible, since org.json's typed getters throw JSONException.
	 */
	public static RecommendAsset4Wy getRecommendAssetByJsonObj(JSONObject obj) {
		RecommendAsset4Wy recommendAsset = null;
		recommendAsset = new RecommendAsset4Wy();
		try {
			recommendAsset.setId(obj.getLong("id"));
			recommendAsset.setAssetId(obj.getLong("assetId"));
			recommendAsset.setAssetName(StringUtil.urlDecode(obj.getString("assetName"), "GBK"));
			recommendAsset.setAssetType(obj.getString("assetType"));
			recommendAsset.setTotal(obj.getInt("total"));
			recommendAsset.setAssetKey(obj.getString("assetKey"));
			recommendAsset.setBigImageUrl(obj.getString("bigImageUrl"));
			recommendAsset.setImageUrl(obj.getString("imageUrl"));
			recommendAsset.setCategory(StringUtil.urlDecode(obj.getString("category"), "GBK"));
			recommendAsset.setFinished(obj.getInt("finished"));
			recommendAsset.setIpad(obj.getInt("ipad"));
			// The user name comes from the JSON key userId, and the next line fills assetItemid
			// from assetitemId, so renaming either field does not change the keys that must be
			// present.
			recommendAsset.setUserName(StringUtil.urlDecode(obj.getString("userId"), "GBK"));
			recommendAsset.setAssetItemid(obj.getString("assetitemId"));
			recommendAsset.setUserPhoto(obj.getString("userPhoto"));
			recommendAsset.setRecommendContent(StringUtil.urlDecode(obj.getString("recommendContent"), "GBK"));
			// Read as an int from key idx and widened into the long field.
			recommendAsset.setAssetIdx(obj.getInt("idx"));
			recommendAsset.setActionType(obj.getInt("actionType"));
			recommendAsset.setVoteType(obj.getInt("voteType"));
			recommendAsset.setShowTime(obj.getString("showTime"));
			recommendAsset.setRecommendTime(obj.getString("recommendTime"));
			recommendAsset.setVote(obj.getDouble("vote"));
			// Five text fields are decoded with GBK: assetName, category, userId, recommendContent
			// and origin; the rest are stored as received.
			recommendAsset.setOrigin(StringUtil.urlDecode(
					obj.getString("origin"), "GBK"));
		} catch (JSONException e) {
			// Any failure discards the partly filled object, so the caller gets null rather than
			// an entry mixing JSON values with defaults.
			recommendAsset = null;
		}
		return recommendAsset;
	}

}
