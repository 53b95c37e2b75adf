/*
 * Stand-in for the outside MobiSage ad SDK's banner listener.
 */
package com.mobisage.android;

public interface IMobiSageAdViewListener {
	void onMobiSageAdViewHide(Object adView);

	void onMobiSageAdViewShow(Object adView);

	void onMobiSageAdViewUpdate(Object adView);
}
