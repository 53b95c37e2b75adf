/*
 * Supplies only the list URL from BaseInterfaceConstants; the inherited KSFamilyListActivity loads
 * and shows that list.
 */
package com.allavel.vodapp;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.ksfamily.KSFamilyListActivity;

/** Recommended software: the server's list of other apps, each with its download link. */
public class ExchangeListActivity extends KSFamilyListActivity {

	@Override
	protected String getListUrl() {
		return BaseInterfaceConstants.EXCHANGE_URL;
	}
}
