/*
 * Stand-in for the outside iMocha ad SDK's base view: only the listener and type declarations the
 * app's adapter uses. No ads are fetched.
 */
package com.imocha;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public enum IMochaAdType {
		BANNER
	}

	public interface IMochaAdListener {

		enum IMochaEventCode {
			startDownloadAd, adDownloadFinish, downloadError1, downloadError2, downloadError3, downloadError5;

			public String getValue() {
				return name();
			}
		}

		void onEvent(AdView ad, IMochaEventCode event);
	}

	public AdView(Context context) {
		super(context);
	}
}
