/*
 * Maps a package name to its row in a fixed table and returns one column: index 1 is the AdWhirl
 * key, and index 2 onward holds the network ids.
 */
package com.adwhirl.eventadapter;

import com.adwhirl.eventadapter.GmAdWhirlEventHandler.GmEventADType;

/**
 * The app's ad ids for each of its packages: its AdWhirl key and its id at each ad network
 * (for juliu, the zone of the in-house ad server). An unknown package gets the first row's.
 */
public class KuaishouAdapterData {

	// package, AdWhirl key, then one id per GmEventADType in its order
	private static final String[][] IDS = {
		{ "com.allavel.vodapp", "vodapp", "101", "vodapp-imocha", "vodapp-mobisage" },
		{ "com.allavel.vodapp4pad7in", "vodapp4pad7in", "102", "vodapp4pad7in-imocha", "vodapp4pad7in-mobisage" },
		{ "com.allavel.vodappv2012", "vodappv2012", "103", "vodappv2012-imocha", "vodappv2012-mobisage" },
	};

	private static String[] row(String packageName) {
		for (String[] row : IDS) {
			if (row[0].equals(packageName)) {
				return row;
			}
		}
		// An unmatched package, and also null, falls back to the first row.
		return IDS[0];
	}

	public static String getAdwhirlID(String packageName) {
		return row(packageName)[1];
	}

	public static String getPublishID(GmEventADType type, String packageName) {
		// The column is 2 plus the enum ordinal: imocha (ordinal 1) with com.allavel.vodappv2012
		// reads index 3, vodappv2012-imocha.
		return row(packageName)[2 + type.ordinal()];
	}
}
