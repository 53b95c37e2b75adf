/*
 * Builds an asset's public page link by appending its type and key as query parameters to a fixed
 * base address.
 */
package com.allavel.common;

import android.content.Context;

/**
 * The public web page of an asset, for the links in share texts.
 */
public class SiteViewUrl {

	public static String getAssetUrl4W(String assetType, String assetKey, Context context) {
		return BaseInterfaceConstants.ASSETVIEW_URL + "?assettype=" + assetType + "&assetkey=" + assetKey;
	}
}
