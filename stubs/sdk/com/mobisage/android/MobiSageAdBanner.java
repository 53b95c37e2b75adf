/*
 * Stand-in for the outside MobiSage ad SDK's banner: an empty view that reaches no ad server. It
 * shows its (empty) ad at once, telling its listener on the main thread.
 */
package com.mobisage.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MobiSageAdBanner extends View {

	private IMobiSageAdViewListener listener;

	public MobiSageAdBanner(Activity activity, String publisherId, String keyword, String searchText) {
		super(activity);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onMobiSageAdViewShow(MobiSageAdBanner.this);
				}
			}
		});
	}

	public void setMobiSageAdViewListener(IMobiSageAdViewListener listener) {
		this.listener = listener;
	}

	public void setAdRefreshInterval(int seconds) {
	}

	public void setAnimeType(int type) {
	}
}
