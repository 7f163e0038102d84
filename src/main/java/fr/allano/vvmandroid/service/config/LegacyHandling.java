/*
 * Keeps one shared instance that reads the legacy_filtering parameter from the application's
 * service configuration to decide whether filtering applies.
 */
package fr.allano.vvmandroid.service.config;

import fr.allano.vvmandroid.tools.VVMApplication;

public final class LegacyHandling {
	private static LegacyHandling mInstance = null;
	
	public static synchronized LegacyHandling get() {
		if (null == mInstance) {			
			mInstance = new LegacyHandling();
		}
		return mInstance;
	}
	
	private LegacyHandling() {}
	
	public Boolean	shouldFilter() {
		// A missing parameter gives an empty string, so it yields false; the match ignores case.
		return VVMApplication.getServiceConfiguration().getParameter("legacy_filtering").equalsIgnoreCase("true")?true:false;
	}
	
}
