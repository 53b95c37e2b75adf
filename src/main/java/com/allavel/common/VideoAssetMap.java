/*
 * Keeps one shared map of assets, each under its key, with parents also under "id/type". On a miss
 * off the main thread, find sends a one-row Solr query, parses the answer with AssetListSaxHandler
 * and then reads the map again. A result comes back only if that parse put the asset into the map.
 */
package com.allavel.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import android.app.Application;
import android.os.Looper;

/**
 * The assets the lists have read, by key and, for parents, by id and type. An asset not read yet
 * is asked of the Solr index, off the main thread only.
 */
public class VideoAssetMap {

	private static final String SELECT = "http://solr.videoportal.example/solr/spiderSchemaIndex/select/?rows=1&q=";
	private static VideoAssetMap instance;

	private final Map<String, VideoAsset> assets = new HashMap<String, VideoAsset>();

	public static synchronized VideoAssetMap instance() {
		if (instance == null) {
			instance = new VideoAssetMap();
		}
		return instance;
	}

	public synchronized void put(VideoAsset asset, Application app) {
		assets.put(asset.getAssetKey(), asset);
		if (asset.isParentAsset()) {
			// This second key is the one getAsset(long, String) builds: assetId 42 and type "1"
			// give "42/1".
			assets.put(asset.getAssetId() + "/" + asset.getAssetType(), asset);
		}
	}

	public VideoAsset getAsset(String assetKey, String assetType, Application app) {
		return find(assetKey, "assetKey%3A" + assetKey, app);
	}

	/** The parent (type 0) asset of that id and type. */
	public VideoAsset getAsset(long assetId, String assetType, Application app) {
		// Decoded, the query for that example reads id:42 AND type:0 AND assetType:1.
		return find(assetId + "/" + assetType, "id%3A" + assetId + "+AND+type%3A0+AND+assetType%3A" + assetType, app);
	}

	private VideoAsset find(String key, String query, Application app) {
		synchronized (this) {
			// On the main thread no request is made: the cached asset, or null, comes back at
			// once.
			if (assets.containsKey(key) || Looper.myLooper() == Looper.getMainLooper()) {
				return assets.get(key);
			}
		}
		// The lock is released for the request, so other threads can read and put in the meantime.
		try {
			AssetList found = new AssetList();
			InputStream in = KSHttpClient.getStreamFromGet(SELECT + query);
			if (in != null) {
				SAXParserFactory.newInstance().newSAXParser().parse(in, new AssetListSaxHandler(app, found));
			}
		} catch (Exception e) {
			Log.e("VideoAssetMap", key + ": " + e);
		}
		synchronized (this) {
			return assets.get(key);
		}
	}
}
