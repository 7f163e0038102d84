/*
 * Lazily creates one cached instance of each alpha implementation; the synchronized getters keep
 * concurrent first calls from building two.
 */
package fr.allano.vvmandroid.ui;

public class AlphaCompatibilityManager {

	private static AlphaCompatibilty oldAlphaCompatibiliy;
	private static AlphaCompatibilty recentAlphaCompatibilty;

	public static synchronized AlphaCompatibilty getRecentAlpha() {
		if (recentAlphaCompatibilty == null)
			recentAlphaCompatibilty = new RecentAlpha();
		return recentAlphaCompatibilty;
	}

	public static synchronized AlphaCompatibilty getOldAlpha() {
		if (oldAlphaCompatibiliy == null)
			oldAlphaCompatibiliy = new AlphaOld();
		return oldAlphaCompatibiliy;
	}

}
