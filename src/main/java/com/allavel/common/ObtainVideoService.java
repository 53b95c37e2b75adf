/*
 * Turns two JSON endpoints into entity objects. getNewPlayUrls fills a VideoDetailInfo with rating
 * fields and one PlayUrl per source. getVideoUrl fills a VideoUrl with flags and media file
 * addresses. On failure, the first catches everything and returns null; the second returns null
 * only on a non-200 answer and throws otherwise.
 */
package com.allavel.common;

import android.app.Application;

import com.allavel.common.entity.VideoDetailInfo;
import com.allavel.common.entity.VideoUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for an asset's play sources and rating, and for the media files behind a
 * source's site page. Both calls block: run them off the main thread.
 */
public class ObtainVideoService {

	private static final String TAG = "ObtainVideoService";

	/** The sources and rating of the asset, or null when the server can't be asked. */
	public static VideoDetailInfo getNewPlayUrls(VideoAsset asset, Application app) {
		if (asset == null) {
			return null;
		}
		try {
			// A non-200 answer comes back as null, which fails to parse, so the caller gets null.
			JSONObject json = new JSONObject(KSHttpClient.getStringFromGet(BaseInterfaceConstants.PLAYURLS_URL
					+ "?assetkey=" + asset.getAssetKey() + "&assettype=" + asset.getAssetType()));
			VideoDetailInfo info = new VideoDetailInfo();
			// optString with a null fallback leaves missing rating fields null rather than empty.
			info.setGoodrate(json.optString("goodrate", null));
			info.setGoodvoter(json.optString("goodvoter", null));
			info.setBadvoter(json.optString("badvoter", null));
			JSONArray urls = json.optJSONArray("urls");
			for (int i = 0; urls != null && i < urls.length(); i++) {
				JSONObject u = urls.getJSONObject(i);
				PlayUrl playUrl = new PlayUrl();
				// resourcecode and url are required: a source missing either throws and drops the
				// whole result, while a missing hd or ipad reads as 0.
				playUrl.setResourcecode(u.getString("resourcecode"));
				playUrl.setHd(u.optInt("hd"));
				playUrl.setIpad(u.optInt("ipad"));
				playUrl.setUrl(u.getString("url"));
				info.getUrls().add(playUrl);
			}
			return info;
		} catch (Exception e) {
			Log.e(TAG, "play urls of " + asset.getAssetKey() + ": " + e);
			return null;
		}
	}

	/** The media files of a site page; an empty list when the page resolves to nothing. */
	public static VideoUrl getVideoUrl(String pageUrl, Application app, int urlType) throws Exception {
		String answer = KSHttpClient.getStringFromGet(BaseInterfaceConstants.PARSEVIDEO_URL
				+ "?url=" + StringUtil.urlEncode(pageUrl, "UTF-8") + "&type=" + urlType);
		if (answer == null) {
			return null;
		}
		JSONObject json = new JSONObject(answer);
		VideoUrl videoUrl = new VideoUrl();
		videoUrl.setValid(json.optBoolean("valid"));
		videoUrl.setIsRealfilepath(json.optBoolean("realfile"));
		videoUrl.setFiletype(json.optString("filetype", null));
		JSONArray files = json.optJSONArray("files");
		for (int i = 0; files != null && i < files.length(); i++) {
			videoUrl.getMediaFileList().add(files.getString(i));
		}
		return videoUrl;
	}
}
