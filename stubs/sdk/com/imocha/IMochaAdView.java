/*
 * Stand-in for the outside iMocha ad SDK's banner view. It reaches no ad server: downloadAd
 * reports, on the main thread, the start of a download and then downloadError1 (no ad), so the
 * mediation moves on.
 */
package com.imocha;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.imocha.AdView.IMochaAdListener.IMochaEventCode;

public class IMochaAdView extends AdView {

	private IMochaAdListener listener;

	public IMochaAdView(Activity activity, IMochaAdType type, String publishId) {
		super(activity);
	}

	public void setIMochaAdListener(IMochaAdListener listener) {
		this.listener = listener;
	}

	public void setUpdateTime(int seconds) {
	}

	public void setRefresh(boolean refresh) {
	}

	public void downloadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onEvent(IMochaAdView.this, IMochaEventCode.startDownloadAd);
					listener.onEvent(IMochaAdView.this, IMochaEventCode.downloadError1);
				}
			}
		});
	}
}
