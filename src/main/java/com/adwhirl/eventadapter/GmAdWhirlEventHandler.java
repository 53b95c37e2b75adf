/*
 * Connects the AdWhirl layout to the app's ad network adapters. The constructor registers the
 * handler with the layout. Each event method builds one adapter and hands it to show, which
 * disposes the previous adapter so only the latest one is kept.
 */
package com.adwhirl.eventadapter;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.eventadapter.IGmAdWhirlEventAdapter.GmAdWhirlCustomEventAdapter;

/**
 * The app's side of the AdWhirl layout: each event ration names one of the public methods below,
 * which replaces the shown adapter with that network's.
 */
public class GmAdWhirlEventHandler implements AdWhirlLayout.AdWhirlInterface {

	/**
	 * KuaishouAdapterData.getPublishID picks its column by ordinal, so reordering these constants
	 * changes which id each network gets.
	 */
	public enum GmEventADType {
		juliu, imocha, mobisage
	}

	private final AdWhirlLayout adWhirlLayout;
	private final Object data;
	private IGmAdWhirlEventAdapter adapter;

	/** data goes to each adapter's init. */
	public GmAdWhirlEventHandler(AdWhirlLayout layout, Object data) {
		this.adWhirlLayout = layout;
		this.data = data;
		layout.setAdWhirlInterface(this);
	}

	public void adWhirlGeneric() {
	}

	public void adWhirlEventInterstitial_juliu() {
		show(new GmAdWhirlEventAdapter_cn_juliu(adWhirlLayout, data));
	}

	public void adWhirlEventInterstitial_imocha() {
		show(new GmAdWhirlEventAdapter_cn_iMocha(adWhirlLayout, data));
	}

	public void adWhirlEventInterstitial_mobisage() {
		show(new GmAdWhirlEventAdapter_cn_mobisage(adWhirlLayout, data));
	}

	/**
	 * The old adapter is disposed before the new one's init runs, so only the new adapter can
	 * still reach the layout.
	 */
	private void show(GmAdWhirlCustomEventAdapter next) {
		if (adapter != null) {
			adapter.dispose();
		}
		adapter = next;
		next.init(data);
	}
}
