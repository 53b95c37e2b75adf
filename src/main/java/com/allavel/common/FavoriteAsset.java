/*
 * Copies five identifying fields of a VideoAsset at construction and exposes them read-only, so
 * later changes to that asset do not show here.
 */
package com.allavel.common;

/** An asset the user adds to the cloud favourites. */
public class FavoriteAsset {
	private long assetId;
	private long idx;
	private String assetKey;
	private String assetName;
	private String assetType;

	public FavoriteAsset(VideoAsset asset) {
		assetId = asset.getAssetId();
		idx = asset.getAssetIdX();
		assetKey = asset.getAssetKey();
		assetName = asset.getAssetName();
		assetType = asset.getAssetType();
	}

	public long getAssetId() {
		return assetId;
	}

	public long getIdx() {
		return idx;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public String getAssetName() {
		return assetName;
	}

	public String getAssetType() {
		return assetType;
	}
}
