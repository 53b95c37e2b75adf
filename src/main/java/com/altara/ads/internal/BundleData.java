package com.altara.ads.internal;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;

/**
 * BundleData.java converts ad params into bundle type.
 *
 */
public final class BundleData {
	/**
	 * bundle action and bundle parameters, stored in an android bundle
	 * under the keys "action" and "params".
	 */
	private String action;
	private HashMap params;

	/**
	 * Constructor: store bundle action into "action" and its params into "params".
	 */
	public BundleData(Bundle bundle) {
		// params becomes null when the key is missing or holds something other than a HashMap, so
		// callers of getParams must handle null.
		action = bundle.getString("action");
		Serializable paramsData = bundle.getSerializable("params");
		if (paramsData instanceof HashMap) {
			this.params = (HashMap)paramsData;
		} else {
			this.params = null;
		}
	}

	public BundleData(String action) {
		this.action = action;
	}

	public BundleData(String action, HashMap params) {
		this(action);
		this.params = params;
	}

	/**
	 * stuff action and params into a new bundle,
	 * finally return this bundle.
	 */
	public final Bundle createBundle() {
		// These keys must match the ones read by the Bundle constructor so data survives a round
		// trip.
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putSerializable("params", params);
		return bundle;
	}

	public final String getAction() {
		return action;
	}

	public final HashMap getParams() {
		return params;
	}
}
