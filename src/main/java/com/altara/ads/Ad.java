/*
 * Declares the ad contract: set a listener, load with a request, check readiness and stop loading.
 */
package com.altara.ads;

/**
 * An ad that can be loaded: the AdView banner and the full-screen ad. Every AdListener call names
 * the Ad it is about.
 */
public interface Ad {
	boolean isReady();

	void loadAd(AdRequest adRequest);

	void setAdListener(AdListener adListener);

	void stopLoading();
}
