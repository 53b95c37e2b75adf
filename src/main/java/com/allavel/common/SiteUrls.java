/*
 * Turns an asset's PlayUrl list into two lists of SiteUrl for the screens. Each source is named
 * from the site configs, and only sources it can name are kept. The download list holds the same
 * objects as the play list.
 */
package com.allavel.common;

import android.app.Application;

import java.util.ArrayList;

/**
 * An asset's sources as the screens offer them: every source of a known site can be watched, and
 * those whose files can be fetched directly (PlayUrl.ipad 1) can also be downloaded.
 */
public class SiteUrls {

	public static class SiteUrl {
		/** the source's site page: what the media files are resolved from */
		public String url;
		/** the quality: 0 standard, 1 high (PlayUrl.hd) */
		public int urlType;
		private String resouceCode;
		private String displayName;

		public String getResouceCode() {
			return resouceCode;
		}
		public int getUrlType() {
			return urlType;
		}
		/** "<site name> <quality>", e.g. "优酷 高清" */
		public String getDisplayName() {
			return displayName;
		}
	}

	private ArrayList<SiteUrl> playUrls = new ArrayList<SiteUrl>();
	private ArrayList<SiteUrl> downloadUrls = new ArrayList<SiteUrl>();

	/** Rebuilds both lists; with no sources (null) both are empty. Without configs every site is kept. */
	public void newInitialize(ArrayList<PlayUrl> urls, SiteConfigs siteConfigs, Application app) {
		ArrayList<SiteUrl> plays = new ArrayList<SiteUrl>();
		ArrayList<SiteUrl> downloads = new ArrayList<SiteUrl>();
		for (int i = 0; urls != null && i < urls.size(); i++) {
			PlayUrl playUrl = urls.get(i);
			String name = siteConfigs == null ? playUrl.getResourcecode() : null;
			for (int j = 0; siteConfigs != null && j < siteConfigs.getSiteConfigs().size(); j++) {
				SiteConfigs.Site site = siteConfigs.getSiteConfigs().get(j);
				// There is no break, so with duplicate codes the last matching site names the
				// source; no match leaves name null and the source is skipped.
				if (site.getCode().equals(playUrl.getResourcecode())) {
					name = site.getName();
				}
			}
			if (name == null || playUrl.getUrl() == null) {
				continue;
			}
			SiteUrl siteUrl = new SiteUrl();
			siteUrl.url = playUrl.getUrl();
			siteUrl.urlType = playUrl.getHd();
			siteUrl.resouceCode = playUrl.getResourcecode();
			// E.g. a site named N with hd 1 and ipad 1 becomes "N 高清" in both lists; with hd 0 and
			// ipad 0 it becomes "N 标清" in plays only.
			siteUrl.displayName = name + " " + (playUrl.getHd() == 1 ? "高清" : "标清");
			plays.add(siteUrl);
			if (playUrl.getIpad() == 1) {
				downloads.add(siteUrl);
			}
		}
		// New lists replace the old ones, so a list handed out earlier keeps its old contents.
		playUrls = plays;
		downloadUrls = downloads;
	}

	public ArrayList<SiteUrl> getPlayUrls() {
		return playUrls;
	}

	public ArrayList<SiteUrl> getDownloadUrls() {
		return downloadUrls;
	}
}
