/*
 * Stand-in for the outside MobiSage ad SDK's banner: an empty view that reaches no ad server.
 */
package com.mobisage.android;

import android.app.Activity;
import android.view.View;

public class MobiSageAdBanner extends View {

	public MobiSageAdBanner(Activity activity, String publisherId, String keyword, String searchText) {
		super(activity);
	}

	public void setAdRefreshInterval(int seconds) {
	}

	public void setAnimeType(int type) {
	}
}
