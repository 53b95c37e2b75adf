/*
 * Builds its site list from a JSON array, one Site per object in order, and derives a Solr source
 * filter from the site codes.
 */
package com.allavel.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Application;

/**
 * The video sites the app can play and download from: code, name and bitrate level (0 is low).
 */
public class SiteConfigs {

	public static class Site {
		private final String code;
		private final String name;
		private final int bitratelevel;

		Site(JSONObject json) throws JSONException {
			// All three keys are required; one incomplete entry makes the whole SiteConfigs
			// constructor throw.
			code = json.getString("code");
			name = json.getString("name");
			bitratelevel = json.getInt("bitratelevel");
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		public int getBitratelevel() {
			return bitratelevel;
		}
	}

	private final List<Site> sites = new ArrayList<Site>();

	public SiteConfigs(JSONArray json) throws JSONException {
		for (int i = 0; i < json.length(); i++) {
			sites.add(new Site(json.getJSONObject(i)));
		}
	}

	public List<Site> getSiteConfigs() {
		return sites;
	}

	/** A Solr filter, without the leading '&', that keeps the assets one of these sites has. */
	public String getDownloadSourcesQueryString(Application app) {
		StringBuilder codes = new StringBuilder();
		for (Site site : sites) {
			// E.g. codes a and b give fq=sourceCode%3A(a+OR+b), where %3A is a colon and + a space
			// in the query; with no sites the parentheses are empty.
			codes.append(codes.length() == 0 ? "" : "+OR+").append(site.getCode());
		}
		return "fq=sourceCode%3A(" + codes + ")";
	}
}
