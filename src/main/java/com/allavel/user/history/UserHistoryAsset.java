/*
 * One history entry as a value object. toJsonString and getObject4JsonString convert it to and
 * from the JSON text that UserHistoryService keeps per asset. The two must use the same eight
 * keys.
 */
package com.allavel.user.history;

import com.allavel.common.VideoAsset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One watched asset: the episode (index, or showtime for variety shows) last played and when.
 */
public class UserHistoryAsset {
	private long assetId;
	/**
	 * Text fields start as "" rather than null, so an entry built with the no-argument constructor
	 * still writes every key.
	 */
	private String assetKey = "";
	private String assetType = "";
	private String assetName = "";
	private String bigImageUrl = "";
	private long index;
	private String showtime = "";
	/**
	 * Milliseconds since the epoch at recording time; the history list is sorted by it.
	 */
	private long time;

	public UserHistoryAsset() {
	}

	public UserHistoryAsset(VideoAsset asset, long index, String showtime, long time) {
		this.assetId = asset.getAssetId();
		this.assetKey = asset.getAssetKey();
		this.assetType = asset.getAssetType();
		this.assetName = asset.getAssetName();
		this.bigImageUrl = asset.getBigImageUrl();
		this.index = index;
		// A null showtime is stored as "", because the parser reads the key as a string.
		this.showtime = showtime == null ? "" : showtime;
		this.time = time;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public String getAssetType() {
		return assetType;
	}

	public String getAssetName() {
		return assetName;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public long getIndex() {
		return index;
	}

	public String getShowtime() {
		return showtime;
	}

	public long getTime() {
		return time;
	}

	public String toJsonString() {
		try {
			return new JSONObject().put("assetId", assetId).put("assetKey", assetKey).put("assetType", assetType)
					.put("assetName", assetName).put("bigImageUrl", bigImageUrl).put("index", index)
					.put("showtime", showtime).put("time", time).toString();
		} catch (JSONException e) {
			// Returns null instead of throwing.
			return null;
		}
	}

	/** The asset stored as JSON, or null for no text or text that is not one. */
	public static UserHistoryAsset getObject4JsonString(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			UserHistoryAsset asset = new UserHistoryAsset();
			// Every key is required. One missing key or one of the wrong type throws
			// JSONException, and the whole entry is dropped as null.
			asset.assetId = obj.getLong("assetId");
			asset.assetKey = obj.getString("assetKey");
			asset.assetType = obj.getString("assetType");
			asset.assetName = obj.getString("assetName");
			asset.bigImageUrl = obj.getString("bigImageUrl");
			asset.index = obj.getLong("index");
			asset.showtime = obj.getString("showtime");
			asset.time = obj.getLong("time");
			return asset;
		} catch (JSONException e) {
			return null;
		}
	}
}
