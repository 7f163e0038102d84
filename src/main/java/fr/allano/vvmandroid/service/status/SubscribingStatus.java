package fr.allano.vvmandroid.service.status;

import fr.allano.vvmandroid.service.MainService;
import fr.allano.vvmandroid.service.sms.client.ClientSMSManager;
import fr.allano.vvmandroid.service.sms.client.ClientSms;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton to manage subscription status (retrieved or set by SMS)
 * 
 */
@SuppressWarnings("PMD.SystemPrintln")
public final class SubscribingStatus {

	private static final String TAG = VVMApplication.getApplicationTag()
			+ "-Subscribing status";
	public static final String PROVISIONING_STATUS = "provisioning_status";

	private static SubscribingStatus mInstance = null;

	/**
	 * Maps stored status strings back to enum values by constant name. A stored string not listed
	 * here gives null.
	 */
	private static Map<String, ProvisioningStatus> sStatusParameters;
	static {
		Map<String, ProvisioningStatus> mStatusParameters = new HashMap<String, ProvisioningStatus>();
		mStatusParameters.put("NEW", ProvisioningStatus.NEW);
		mStatusParameters.put("READY", ProvisioningStatus.READY);
		mStatusParameters.put("PROVISIONED", ProvisioningStatus.PROVISIONED);
		mStatusParameters.put("UNKNOWN", ProvisioningStatus.UNKNOWN);
		mStatusParameters.put("BLOCKED", ProvisioningStatus.BLOCKED);
		mStatusParameters.put("LOCALLY_UNKNOWN_INITIAL",
				ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL);
		mStatusParameters.put("LOCALLY_UNKNOWN_AGAIN",
				ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN);
		mStatusParameters.put("LOCALLY_UNKNOWN_NOSIM",
				ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM);

		sStatusParameters = Collections.unmodifiableMap(mStatusParameters);
	}

	/**
	 * Get instance.
	 * 
	 * @return instance.
	 */
	public static synchronized SubscribingStatus get() {
		if (mInstance == null) {
			mInstance = new SubscribingStatus();
		}
		return mInstance;
	}

	private SubscribingStatus() {
	}

	public enum ProvisioningStatus {

		/**
		 * Status to set an autoregistration.
		 */
		NEW,

		/**
		 * Status ready to be registered.
		 */
		READY,

		/**
		 * Status already registered.
		 */
		PROVISIONED,

		/**
		 * Status unkown, numero introuvable
		 */
		UNKNOWN,

		/**
		 * Status bloqué.
		 */
		BLOCKED,

		/**
		 * Local status unknown: initial
		 */
		LOCALLY_UNKNOWN_INITIAL,

		/**
		 * Local status unknown: once again
		 */
		LOCALLY_UNKNOWN_AGAIN,

		/**
		 * Local status unknown: SIM is absent
		 */
		LOCALLY_UNKNOWN_NOSIM
	};

	/**
	 * Gets the current status.
	 * 
	 * @return current status.
	 */
	public synchronized ProvisioningStatus getCurrentStatus() {
		ProvisioningStatus result = null;

		// This runs first so that a SIM change resets the stored status to LOCALLY_UNKNOWN_AGAIN,
		// and sends a status SMS, before the status is read below.
		simChanged();
		if (PhoneStatus.get().isSimPresent()
				&& !PhoneStatus.get().isAirPlaneMode()) {
			// Off the configured operator, UNKNOWN is returned without reading the stored status
			// or sending any SMS.
			if (!PhoneStatus.get().isOnOperatorNetwork()) {
				result = ProvisioningStatus.UNKNOWN;
			} else {
				String currentStatus = VVMApplication.getServiceConfiguration()
						.getParameter(PROVISIONING_STATUS);

				if ("".equals(currentStatus)
						|| ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL.name()
								.equals(currentStatus)
						|| ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN.name()
								.equals(currentStatus)
						|| ProvisioningStatus.UNKNOWN.name().equals(currentStatus)) {

					// Si l'on n'a pas encore le statut ou qu'il est inconnu, on
					// envoi le SMS de requete de statut
					updateStatus();
					// The answer to the status SMS is not awaited. The caller gets the stored
					// value, or LOCALLY_UNKNOWN_INITIAL when nothing is stored.
					if ("".equals(currentStatus)) {
						result = ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
					} else {
						result = sStatusParameters.get(currentStatus);
					}
				} else {
					result = sStatusParameters.get(currentStatus);
				}
			}
		} else {
			// With no SIM or in airplane mode, only the stored value is used and no SMS is sent.
			result = getCurrentLocalStatus();
		}
		return result;
	}

	/**
	 * Get the curent status whithout sending any SMS
	 * 
	 * @return current status
	 */
	public ProvisioningStatus getCurrentLocalStatus() {
		String currentStatus = VVMApplication.getServiceConfiguration()
				.getParameter(PROVISIONING_STATUS);

		if ("".equals(currentStatus)) {
			return ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
		} else if (ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM.name().equals(
				currentStatus)
				&& PhoneStatus.get().isSimPresent()) {
			// A NOSIM status stored earlier is reported as INITIAL once a SIM is back, without
			// rewriting the stored value.
			return ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL;
		} else {
			return sStatusParameters.get(currentStatus);
		}
	}

	/**
	 * Checks if the Android client is activated (provisioned)
	 * 
	 * @return true if configured false otherwise
	 */
	public synchronized boolean isActivated() {
		ProvisioningStatus status = getCurrentLocalStatus();
		// Only NEW and READY count as activated; PROVISIONED does not.
		return ProvisioningStatus.NEW == status
				|| ProvisioningStatus.READY == status;
	}

	/**
	 * Sets the current status.
	 * 
	 * @param status
	 *            new status value.
	 */
	public void setCurrentStatus(ProvisioningStatus status) {
		String paramValue = null;

		// Each branch stores the enum name so that sStatusParameters can map it back. A null
		// status throws NullPointerException here.
		switch (status) {
		case NEW:
			paramValue = ProvisioningStatus.NEW.name();
			break;

		case READY:
			paramValue = ProvisioningStatus.READY.name();
			break;

		case PROVISIONED:
			paramValue = ProvisioningStatus.PROVISIONED.name();
			// send an SMS only if activation state changed
			if (!VVMApplication.getConfiguration().activationChangeOngoing()) {
				ClientSMSManager.getInstance().sendSMS(ClientSms.SMSType.ACTIVATE);
			}
			break;

		case UNKNOWN:
			paramValue = ProvisioningStatus.UNKNOWN.name();
			break;

		case BLOCKED:
			paramValue = ProvisioningStatus.BLOCKED.name();
			break;

		case LOCALLY_UNKNOWN_AGAIN:
			paramValue = ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN.name();
			updateStatus();
			break;

		case LOCALLY_UNKNOWN_NOSIM:
			paramValue = ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM.name();
			break;

		default:
			// LOCALLY_UNKNOWN_INITIAL lands here. It is stored and also triggers a status SMS.
			paramValue = ProvisioningStatus.LOCALLY_UNKNOWN_INITIAL.name();
			updateStatus();
			break;
		}

		VVMApplication.getServiceConfiguration().setParameter(
				PROVISIONING_STATUS, paramValue);
	}

	/**
	 * Sends "status request" SMS.
	 */
	public void updateStatus() {
		ClientSMSManager.getInstance().sendSMS(ClientSms.SMSType.STATUS);
	}

	/**
	 * Updates status if SIM card has been changed.
	 * 
	 * @return true, if SIM card has been changed.
	 */
	private boolean simChanged() {
		boolean result = false;

		// isNewSim() stores the new serial, so this branch runs once per SIM change.
		if (PhoneStatus.get().isNewSim()) {
			// Nouvelle sim -> on reset
			ClientSMSManager.getInstance().reset();
			// Si la sim change, on ne peut plus être ACTIVATED. On met donc à
			// jour l'état local
			setCurrentStatus(ProvisioningStatus.LOCALLY_UNKNOWN_AGAIN);

			// On supprime la configuration IMAP et les besoins de synchro
			VVMApplication.getServiceConfiguration()
					.setParameter("imap_server", "");
			VVMApplication.getServiceConfiguration().setIntParameter(
					"imap_port", 0);
			VVMApplication.getServiceConfiguration().setParameter("imap_user",
					"");
			VVMApplication.getServiceConfiguration().setParameter(
					"imap_password", "");
			VVMApplication.getServiceConfiguration().setBoolParameter(
					MainService.MSGSYNCNEED, false);
			VVMApplication.getServiceConfiguration().setBoolParameter(
					MainService.GREETINGSYNCNEED, false);

			result = true;
		} else {
			// La sim est absente, on met à jour l'état local
			if (!PhoneStatus.get().isSimPresent()) {
				// With no SIM, any stored status is overwritten with NOSIM on every call,
				// including PROVISIONED.
				setCurrentStatus(ProvisioningStatus.LOCALLY_UNKNOWN_NOSIM);
			}
			// La sim n'a pas changé, on ne touche à rien
		}

		return result;
	}
}
