/*
 * Stand-in for the outside AdWhirl mediation SDK's manager: instead of the config the AdWhirl
 * server would send for the key, a fixed list of rations (the app's event methods, in priority
 * order), taken in turn by each rotation; rollover moves on to the next until each had its turn.
 */
package com.adwhirl;

public class AdWhirlManager {

	static final String[] RATIONS = { "adWhirlEventInterstitial_juliu", "adWhirlEventInterstitial_imocha",
			"adWhirlEventInterstitial_mobisage" };

	final String keyAdWhirl;
	final int cycleTime = 30;
	private int current = -1;
	private int rollovers;

	AdWhirlManager(String keyAdWhirl) {
		this.keyAdWhirl = keyAdWhirl;
	}

	String getRation() {
		rollovers = 0;
		current = (current + 1) % RATIONS.length;
		return RATIONS[current];
	}

	/** null once every ration was tried since the last rotation or reset */
	String getRollover() {
		if (++rollovers >= RATIONS.length) {
			return null;
		}
		current = (current + 1) % RATIONS.length;
		return RATIONS[current];
	}

	public void resetRollover() {
		rollovers = 0;
	}
}
