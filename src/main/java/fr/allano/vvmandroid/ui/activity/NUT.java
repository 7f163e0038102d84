package fr.allano.vvmandroid.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.common.android.ui.toolkit.wizard.WizardGroupActivity;
import fr.allano.common.android.ui.toolkit.wizard.WizardPage;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.status.SubscribingStatus;
import fr.allano.vvmandroid.service.status.SubscribingStatus.ProvisioningStatus;
import fr.allano.vvmandroid.tools.ErrorHandler;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * This class is the new user tutorial activity, which is used to explain and configure
 * the application.
 */
public class NUT extends WizardGroupActivity {
	/** Log tag used for this class */
	private static final String TAG = Application.getApplicationTag() + "-" + NUT.class.getName();

	/** Store NUT counters in a dedicated file */
	static final String COUNTERS_PREFERENCES = NUT.class.getName() + ".counters";
	
	/** Factory implemented to return NUTPage instances  */
	private static final PageFactory mFactory = new PageFactory() {
		// Builds every wizard element as a NUTPage so each page carries its own display counters.
		@Override
		protected WizardPage buildPage(WizardPage.PageType type, XmlResourceParser parser) {
			return new NUTPage(type, parser);
		}
	};
	
	/** to distinguish the request send to the service when it's binded */
	private  int mServiceRequestType = 0;
	/**
	 * Values stored in mServiceRequestType. Only one request is kept, so the connection message
	 * acts on whichever was stored last.
	 */
	private final int SERVICE_REQUEST_REGISTER = 1;
	private final int SERVICE_REQUEST_UNREGISTER = 2;
	private final int SERVICE_REQUEST_CLOSE = 3;
	
	private Handler mHandler;
	/** Reference to the ErrorHandler instance and methods */
	private final ErrorHandler mErrorHandler;
	
	/**
	 * Constructor: Call parent with NUT xml and layout descriptors as
	 * well as PageFactory instance 
	 */
	public NUT(){
		// The factory is a static field because super() runs before any instance member can be
		// referenced.
		super(R.xml.nut_setup, R.layout.nut, mFactory);
		mHandler= new Handler(){
			public void handleMessage(Message msg) {
		        // 99: the service is connected
		        if(msg.what==VVMApplication.SERVICE_STATUS_CONNECTED){
		        	IMainService iService = VVMApplication.getIService();
					try {
						// The request type is read when the message arrives, not when the service
						// was started.
						switch(mServiceRequestType){
							case SERVICE_REQUEST_REGISTER:
								NUT.this.mErrorHandler.register(iService);
								break;
							case SERVICE_REQUEST_UNREGISTER:
								NUT.this.mErrorHandler.unregister(iService);
								break;
							case SERVICE_REQUEST_CLOSE:
								 iService.closeNUT(null);
								break;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
		        }
		    }
		};
		// Assigned after the handler is built. The handler reads it only when a message arrives,
		// after the constructor has finished.
		mErrorHandler = new ErrorHandler(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only request code 1 is handled. Any other code falls through with no dialog.
			case 1: {
				// An empty result array counts as a denial and shows the dialog.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					break;
				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.permission_title));

				// True when the user denied but can still be asked again, so the dialog only
				// informs. Otherwise it offers to open the app's system settings.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, getResources().getString(R.string.permission_record_audio)))
				{
					builder.setMessage(getResources().getString(R.string.permission_general_error)).setCancelable(true);

					builder.setPositiveButton(getResources().getString(R.string.permission_ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});
				}
				else
				{
					builder.setMessage(getResources().getString(R.string.permission_microphone_error)).setCancelable(true);

					builder.setPositiveButton(getResources().getString(R.string.permission_ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
							myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
							myAppSettings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(myAppSettings);
						}
					});

					builder.setNegativeButton(getResources().getString(R.string.permission_nok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});
				}

				// Overrides the earlier setCancelable(true), so the dialog can only be closed
				// through one of its buttons.
				builder.setCancelable(false);
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
		}
	}
	
	@Override
	protected void onPause(){
		IMainService iService =VVMApplication.getIService();
		if(iService!=null){
			// Unregistered before super.onPause(). If the service is not bound yet, this is
			// deferred until it connects.
			mErrorHandler.unregister(iService);
		}
		else{
			mServiceRequestType=SERVICE_REQUEST_UNREGISTER;
			VVMApplication.startService(mHandler);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		IMainService iService =VVMApplication.getIService();
		if(iService!=null){
			// Registered after super.onResume(), deferred the same way when the service is not
			// bound.
			mErrorHandler.register(iService);
		}
		else{
			mServiceRequestType=SERVICE_REQUEST_REGISTER;
			VVMApplication.startService(mHandler);
		}
	}
	
	@Override
	public void onWizardComplete() {
		if(Application.DEBUG) Log.d(TAG,"NUT Complete");
		
		// In case of update, tell the Application class the current version is running
		Application.synchronizeStoredVersionCode();

		// Resets NUT counters, just in case
		getSharedPreferences(COUNTERS_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
		
		// Mark NUT as complete in service
		try {
			// The service is told only if the operator allows closing without a PIN or a PIN has
			// been set (a timestamp above 0). Otherwise the NUT stays open there.
			if ( getResources().getBoolean(R.bool.operator_allow_closenut_when_pincode_not_set) ||
			     0 < VVMApplication.getConfiguration().pinCodeLastSet() ) {
				IMainService iService =VVMApplication.getIService();
				if(iService!=null){
					iService.closeNUT(null);
				}
				else{
					mServiceRequestType=SERVICE_REQUEST_CLOSE;
					VVMApplication.startService(mHandler);
				}				
			}
		} catch (RemoteException e) {
			if(Application.DEBUG) Log.d(TAG, "MainService.closeNUT - RemoteException: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * This class extends WizardPage to define criterias
	 * to display or not a certain NUT page
	 */
	private static class NUTPage extends WizardPage {
		/**
		 * Counter value meaning the page is shown on every run and never decremented.
		 */
		private static final int NO_LIMIT = -1;
		/* XML attributes for counters */
		private static final String XML_ATTR_SHOW_ON_NEW = "show_on_new";
		private static final String XML_ATTR_SHOW_ON_FIRST_INSTALL = "show_on_first_install";
		private static final String XML_ATTR_SHOW_ON_UPDATE = "show_on_update";
	
		/* Preferences instance to store counters */
		private final SharedPreferences mCountersPrefs =
				Application.getContext().getSharedPreferences(COUNTERS_PREFERENCES, Context.MODE_PRIVATE);
		/* Status at creation */
		private final ProvisioningStatus mStatus =
				SubscribingStatus.get().getCurrentLocalStatus();
		/* Unique id pattern */
		private final String mId = "-" + String.valueOf(getId());
	
		/**
		 * Constructor:
		 * Initializes counters values stored in XML descriptors
		 * @param pType Element type, can be group, setup or page
		 * @param parser XML parser, referenced at the current parsing position
		 */
		NUTPage(PageType pType, XmlResourceParser parser) {
			super(pType, parser);
			// Runs after the field initializers, so mCountersPrefs and mId are already set.
			initPageCounters(parser);
		}
	
		/**
		 * Initialize Counters to the initial values defined in the XML.
		 * This is the easiest to ensure the right initialization at first run on application update.
		 * - Store the value in application's preferences in each COUNTERS_PREFERENCES[name] entry
		 * - name is the attribute name followed by the page id
		 * - do not overwrite existing values (what should have been set by the application)
		 * Attributes take 2 values: -1 = displayed infinitely; x (>0) = displayed x times
		 * @param parser: XML parser 
		 */
		private void initPageCounters(XmlResourceParser parser) {
			String[] counters = new String[] {XML_ATTR_SHOW_ON_NEW, XML_ATTR_SHOW_ON_FIRST_INSTALL, XML_ATTR_SHOW_ON_UPDATE}; 
			for(String counter : counters) {
				// Existing values are kept so decrements survive restarts. A missing XML attribute
				// stores 0, which disables that criterion.
				if(!mCountersPrefs.contains(counter + mId)) {
					int value = parser.getAttributeIntValue(null, counter, 0);
					mCountersPrefs.edit().putInt(counter + mId, value).commit();
				}
			}
		}
		
		/**
		 * Decrement a counter according to the defined id.
		 * @param counter The name of the counter to decrement
		 * @return "True" if the counter was decremented or has no limit, "False" if it reached 0 or was not initialized
		 */
		private boolean decrementCounter(String counter) {
			boolean decremented = true;
			int currentValue = mCountersPrefs.getInt(counter + mId, 0);
			
			// For example, 2 becomes 1 and returns true, and -1 stays -1 and returns true. 0, or
			// any other negative value, returns false and is left unchanged.
			if(currentValue > 0) {
				mCountersPrefs.edit().putInt(counter + mId, currentValue-1).commit();
			} else if(NO_LIMIT != currentValue) {
				decremented = false;
			}
			return decremented;
		}
		
		
		/**
		 * Check counter
		 * @param name Name of the entry to be checked, can be
		 * 	XML_ATTR_SHOW_ON_NEW / XML_ATTR_SHOW_ON_FIRST_INSTALL / XML_ATTR_SHOW_ON_UPDATE
		 * @return "true" if the label can be displayed, "false" if NUT won't be displayed
		 */
		private boolean checkCounter(String name) {
			// Any non-zero value, including NO_LIMIT, allows display.
			return 0 != mCountersPrefs.getInt(name + mId, 0);
		}
	
		/**
		 * Criterias to display the NUT
		 */
		protected boolean shallDisplay() {
			// mStatus was captured when the page was built, while the install and update flags are
			// read on every call.
			return
					(ProvisioningStatus.NEW == mStatus && checkCounter(XML_ATTR_SHOW_ON_NEW))
					||
					(Application.appFreshInstall() && checkCounter(XML_ATTR_SHOW_ON_FIRST_INSTALL))
					||
					(Application.appUpdated() && checkCounter(XML_ATTR_SHOW_ON_UPDATE));
		}
		
		/**
		 *  Decrement counters when the NUT page is validated
		 */
		protected void onValidation() {
			if(Application.DEBUG) Log.d(TAG, "NUT page validated: " + getId());
			// Each matching criterion is consumed separately. With new=1 and first_install=2 on a
			// fresh NEW install, one validation leaves 0 and 1, and the page still displays
			// through the install criterion.
			if(ProvisioningStatus.NEW == mStatus) decrementCounter(XML_ATTR_SHOW_ON_NEW);
			if(Application.appFreshInstall()) decrementCounter(XML_ATTR_SHOW_ON_FIRST_INSTALL);
			if(Application.appUpdated()) decrementCounter(XML_ATTR_SHOW_ON_UPDATE);
		}
	}
}
