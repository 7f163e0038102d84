package fr.allano.vvmandroid.service.status;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.service.config.ServiceConfiguration;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Singleton to get phone status (SIM card state)
 * 
 */
@SuppressWarnings("PMD.SystemPrintln")
public final class PhoneStatus {
	/**
	 * Created lazily under the class lock by get(). tm and sc are fetched once, in the
	 * constructor.
	 */
	private static PhoneStatus mInstance = null;
	private final TelephonyManager tm;
	private final ServiceConfiguration sc;

	/**
	 * Gets the instance.
	 * 
	 * @return the instance
	 */
	public static synchronized PhoneStatus get() {
		if (mInstance == null) {
			mInstance = new PhoneStatus();
		}
		return mInstance;
	}

	private PhoneStatus() {
		tm = (TelephonyManager) Application.getContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		sc = VVMApplication.getServiceConfiguration();
	}

	/**
	 * Checks if is new sim.
	 * 
	 * @return true, if is new sim
	 */
	public synchronized boolean isNewSim() {
		boolean result = false;
		// the SIM serial number is not checked while in airplane mode
		boolean inAirplaneMode = false;

		// The default of 0 makes a missing setting count as not in airplane mode, with no
		// exception path as in isAirPlaneMode().
		if (Settings.System.getInt(Application.getContext().getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
			inAirplaneMode = true;
		}
		if (!inAirplaneMode) {
			// Only a READY SIM is compared. Any other state returns false and leaves the stored
			// serial untouched.
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String newSim = tm.getSimSerialNumber();
				if (newSim != null) {
					String oldSim = sc.getParameter(SIM_PARAM);

					// The first serial seen is stored without reporting a change, so an empty
					// configuration never triggers a SIM-change reset.
					if ("".equals(oldSim)) {
						sc.setParameter(SIM_PARAM, newSim);
					} else if (!newSim.equals(oldSim)) {
						sc.setParameter(SIM_PARAM, newSim);
						result = true;
					}
				} else {
					// A READY SIM with no readable serial counts as changed whenever a serial was
					// stored. The stored value is kept, so this repeats on every call.
					result = "".equals(sc.getParameter(SIM_PARAM)) ? false : true;
				}
			}
		} else if (Application.DEBUG) {
			Log.i(VVMApplication.getApplicationTag(),
					"no check for SIM card change");
		}
		return result;
	}

	/**
	 * Checks if is sim present.
	 * 
	 * @return true, if is sim present
	 */
	public boolean isSimPresent() {
		int iSimStatus = tm.getSimState();
		// if status is unknown
		if (iSimStatus == TelephonyManager.SIM_STATE_UNKNOWN
				|| iSimStatus == TelephonyManager.SIM_STATE_ABSENT) {
			// An unknown or absent state during airplane mode is treated as present, so airplane
			// mode alone never reports the SIM as missing.
			if (isAirPlaneMode()) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks if is air plane mode.
	 * 
	 * @return true, if is air plane mode
	 */
	public boolean isAirPlaneMode() {
		boolean isAirPlaneMode = false;
		try {
			isAirPlaneMode = Settings.System.getInt(Application.getContext()
					.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) != 0;
		} catch (Settings.SettingNotFoundException e) {
			// if not found
			return false;
		}
		return isAirPlaneMode;
	}

	/**
	 * Checks if phone is on the configured operator network.
	 * 
	 * @return false if the subscriber MCC/MNC does not match the configured
	 *         operator, true otherwise (also when no subscriber id or no
	 *         operator is configured)
	 */
	public boolean isOnOperatorNetwork() {
		String operatorName = null;
		String operatorMCC = null;
		String operatorMNC = null;
		if (tm.getSubscriberId() != null) {
			operatorMCC = sc.getParameter(OPERATOR_MCC);
			operatorMNC = sc.getParameter(OPERATOR_MNC);
			if (operatorMCC != null && operatorMNC != null && !operatorMCC.equals("") && !operatorMNC.equals("")) {
				// The MNC setting may list several values separated by commas. Each is appended to
				// the MCC and compared with the first five IMSI digits. Example: MCC "208" and MNC
				// "20,21" match IMSIs starting "20820" or "20821".
				String[] mncS = operatorMNC.split(OPERATOR_MNC_SEPARATOR);
				operatorName = operatorMCC;
				for (String mnc : mncS) {
					if ((operatorName + mnc).equals(tm.getSubscriberId().substring(0, 5))) {
						return true;
					}
				}
				// A configured operator with no matching MNC is the only case that returns false.
				return false;
			}
		}
		return true;
	}

	// configuration property for the name of the list of operator that enable the
	// use of VVM
	private final static String OPERATOR_PARAM = "operator_numeric_name";
	private final static String OPERATOR_MCC = "operator_sim_mcc";
	private final static String OPERATOR_MNC = "operator_sim_mnc";
	private static final String OPERATOR_MNC_SEPARATOR = ",";
	
	// stored SIM serial number
	private final static String SIM_PARAM = "sim_serial_number";
}
