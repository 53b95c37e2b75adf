/*
 * A lazily built singleton: the first successful instance call fetches the JSON and keeps its
 * "sites" array as SiteConfigs, and later calls return that cached object.
 */
package com.allavel.common;

import org.json.JSONObject;

import android.app.Application;

/**
 * The configuration the server gives the app, loaded once: the video sites it plays from.
 * Null while the server can't be reached.
 */
public class SystemConfigs {

	private static SystemConfigs instance;

	private SiteConfigs siteConfigs;

	/**
	 * Synchronized, so concurrent first callers wait on the one fetch; a failed fetch leaves
	 * instance null, and the next call tries again.
	 */
	public static synchronized SystemConfigs instance(Application app) {
		if (instance == null) {
			try {
				SystemConfigs configs = new SystemConfigs();
				JSONObject json = new JSONObject(KSHttpClient.getStringFromGet(BaseInterfaceConstants.SYSTEMCONFIG_URL));
				configs.siteConfigs = new SiteConfigs(json.getJSONArray("sites"));
				// Assigned only after the sites have parsed, so a half-filled object is never
				// returned.
				instance = configs;
			} catch (Exception e) {
				Log.e("SystemConfigs", "not loaded: " + e);
			}
		}
		return instance;
	}

	public SiteConfigs getSiteConfigs() {
		return siteConfigs;
	}
}
