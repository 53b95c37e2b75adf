/*
 * A single callback that fires once the ad page has finished loading.
 */
package com.altara.ads;

/**
 * Told when the ad's page has been loaded and shown (message 5).
 */
public interface WebViewLoadListener {
	void onViewLoadFinished();
}
