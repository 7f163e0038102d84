package fr.allano.vvmandroid.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.common.android.tools.TextUtils;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.common.android.ui.toolkit.ToastManager;
import fr.allano.common.android.ui.toolkit.wizard.WizardGroupActivity;
import fr.allano.common.android.ui.toolkit.wizard.WizardPage;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.service.IMainService;
import fr.allano.vvmandroid.service.MainServiceCallback;
import fr.allano.vvmandroid.service.status.SubscribingStatus;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class defines the activity responsible for updating the PIN code.
 * It displays a new PIN code form whose layout is defined by the pincode_activity.xml
 * file.
 * {@link EditText} components are used to get PIN code values and check their 
 * consistency locally (via {@link #checkPINCode()}). They can be commit to the service 
 * via {@link #commitPINCode()}.
 *
 */
public class PINCodeSetup extends AppCompatActivity {
	/** Log tag used for this class */
	private static final String TAG = Application.getApplicationTag() + "-" + PINCodeSetup.class.getSimpleName();

	/** EditText field where the current PIN code is displayed */
	EditText mCurrentPINText;
	/** EditText field where the next PIN code is displayed, 1st entry */
	EditText mNewPINText;
	/** EditText field where the next PIN code is displayed, 2nd entry*/
	EditText mRepeatPINText;
	/** Save button  */
	Button mSaveButton;
	
	/** True if currently in NUT */
	boolean mInNUT = false;

	/** Id of the "wait" popup */
	private static final int NUT_WAIT_DIALOG_ID = 1;
	
	/** PIN Code minimum length */
	private int mCodeMinLength = 0;
	/** Define if empty value for current PIN shall be verified */
	private boolean mCheckEmptyCurrent = false;

	/*
	 * PIN code update result callback
	 */
	private final MainServiceCallback mCallBack = new MainServiceCallback(){
		// Dialog and toast work is posted to the UI thread because the service may deliver this
		// call on another thread.
		public void updatePasswordResult(final boolean result) throws RemoteException {
			// The service keeps every callback it was given: this one is dropped once it has its
			// answer, so a later change made from another screen does not reach this page.
			VVMApplication.getIService().unregisterFromServiceUpdates(this);
			PINCodeSetup.this.runOnUiThread(new Runnable() {
				public void run() {
					// Dismisses the wait dialog shown by commitToServer. This callback is only
					// passed when waiting in NUT, so getParent() is the wizard.
					PINCodeSetup.this.removeDialog(NUT_WAIT_DIALOG_ID);
					if ( result ) {
						ToastManager.getInstance().shortToast(PINCodeSetup.this, R.string.pincode_set_toast);
						((WizardGroupActivity)PINCodeSetup.this.getParent()).acknowledgeValidate();						
					} else {
						// On failure the page stays open so the user can try again.
						ToastManager.getInstance().shortToast(PINCodeSetup.this, R.string.pincode_error_toast);
					}
				}
			});
		}
	};
	/**
	 * Handler
	 */
	private Handler mHandler = new Handler(){
		// Completes a commit that was deferred while the service was not bound. The field values
		// are read at this point, not when save was pressed.
		public void handleMessage(final Message msg) {
			// 99: the service is connected
			if( msg.what == VVMApplication.SERVICE_STATUS_CONNECTED ) {
				IMainService iService =VVMApplication.getIService();
				commitToServer(iService);
			}
		}
	};

	/*
	 * Generic listener called on save button click
	 */
	private final View.OnClickListener mSaveClickListener = new View.OnClickListener(){
		public void onClick(final View v) {
			// check PIN code and call the save
			if (checkPINCode()) {
				commitPINCode();
			}
		}
	};

	/**
	 * onCreate() method, called at the creation of the activity.
	 * It populates the PIN code page
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		TagCo.sendPageEvent("Code", "Code","Information","Code_secret");

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra means the standalone screen, not the wizard.
			mInNUT = extras.getBoolean(WizardPage.EXTRA_WIZARD_MODE);
		}

		if (!mInNUT) {
			if(SubscribingStatus.ProvisioningStatus.NEW == SubscribingStatus.get().getCurrentLocalStatus()) {
				ToastManager.getInstance().shortToast(this, R.string.pincode_nut_not_done_toast);
				// finish() does not return early. The layout below is still set up before the
				// activity closes.
				finish();
			}
		}
		setContentView(R.layout.pincode_activity);

		// Window title (last set date of PIN code)
		final long lastSet = VVMApplication.getConfiguration().pinCodeLastSet();
		// 0 means no PIN was ever set. Otherwise the title shows the last set time in the default
		// date format.
		if (0 == lastSet) {
			// Setup new code
			setTitle(R.string.pincode_title);
		} else {
			// Update previously set code
			setTitle(getString(R.string.pincode_title_last_set, new SimpleDateFormat().format(new Date(lastSet))));
		}

		// Save button
		mSaveButton = (Button)findViewById(R.id.pincode_ok_btn);

		// Filter input to service value from config file
		final InputFilter[] lengthFilters = new InputFilter[1];
		// The maximum length is enforced while typing in all three fields. The minimum length is
		// only checked on save, in checkPINCode().
		lengthFilters[0] = new InputFilter.LengthFilter(VVMApplication.getServiceConfiguration().getIntParameter("tui_pwd_max_length"));
		mCodeMinLength = VVMApplication.getServiceConfiguration().getIntParameter("tui_pwd_min_length");
		
		// Current PIN field
		mCurrentPINText = (EditText)findViewById(R.id.pincode_current_pin);
		mCurrentPINText.setFilters(lengthFilters);
		// In NUT the hidden current PIN stays empty, so its length check in checkPINCode() is
		// skipped.
		if (mInNUT) {
			// Don't show current PIN widgets in NUT
			mCurrentPINText.setVisibility(View.GONE);
			findViewById(R.id.pincode_keep_field_blank).setVisibility(View.GONE);
			findViewById(R.id.pincode_current_pin_prompt).setVisibility(View.GONE);
		}

		// New PIN field
		mNewPINText = (EditText)findViewById(R.id.pincode_new_pin);
		mNewPINText.setFilters(lengthFilters);

		// Repeat PIN field
		mRepeatPINText = (EditText)findViewById(R.id.pincode_repeat_pin);
		mRepeatPINText.setFilters(lengthFilters);

		mSaveButton.setOnClickListener(mSaveClickListener);
		// In NUT the wizard validates the page through onNewIntent with EXTRA_WIZARD_VALIDATE
		// instead of this button.
		mSaveButton.setVisibility((mInNUT) ? View.GONE : View.VISIBLE);

		// Computed once at creation. A later status change does not alter whether the current PIN
		// is required. In NUT the current PIN field is hidden, so it is never required there.
		if (!mInNUT && SubscribingStatus.ProvisioningStatus.READY == SubscribingStatus.get().getCurrentLocalStatus())
			mCheckEmptyCurrent = true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Get intent passed to the activity by the NUT
		// and auto-validate the wizard if set in the Intent
		super.onNewIntent(intent);
		final Bundle extras = intent.getExtras();
		if(extras.getBoolean(WizardGroupActivity.EXTRA_WIZARD_VALIDATE) && checkPINCode()) {
			commitPINCode();
		}
	}
	
	/**
	 * This method checks the consistency of PIN code following these rules:
	 * <li>New PIN code must not be empty
	 * <li>New PIN code must have the minimum defined length
	 * <li>Current PIN code must not be empty when the provisioning status is READY
	 * <li>Current PIN code, if given, must have the minimum defined length
	 * <li>New PIN codes must be identical
	 * <li>New PIN codes can't have all their digits identical (for example, 111111)
	 * <li>New PIN codes can't have consecutive numbers
	 * @return true if the PIN code is consistent / false otherwise
	 */
	boolean checkPINCode() {
		// Check that the new PIN codes are strictly identical,
		// and that they are not too short (0 length or below minimum length)
		// and that the current PIN is not empty, in case the current PIN has already been set
		// then validate them:
		// - no same digits
		// - no consecutive numbers
		final String newPIN = mNewPINText.getText().toString();
		final String repeatPIN = mRepeatPINText.getText().toString();
		final String currentPIN = mCurrentPINText.getText().toString();
		int currentPINLength = (currentPIN == null) ? 0 : currentPIN.length();
		
		// Rules are tried in order and only the first failure is reported. With a minimum of 4,
		// new "12" and repeat "123" give the too-short toast, not the mismatch toast.
		if (mCheckEmptyCurrent && ((currentPIN == null) || (currentPINLength == 0))) {
			Toast.makeText(this, R.string.pincode_empty_toast, Toast.LENGTH_SHORT).show();		
		} else if ( (newPIN == null) ||
			    (newPIN.length() == 0) ||
			    (repeatPIN == null) ||
			    (repeatPIN.length() == 0) ) {
			Toast.makeText(this, R.string.pincode_empty_toast, Toast.LENGTH_SHORT).show();
		} else if ( (mCodeMinLength > newPIN.length()) ||
			    (mCodeMinLength > repeatPIN.length()) ||
			    ((currentPINLength != 0) && (mCodeMinLength > currentPINLength)) ) {
			Toast.makeText(this, R.string.pincode_tooshort_toast, Toast.LENGTH_SHORT).show();
		} else if ( !(newPIN.equals(repeatPIN)) ) {
			// Check if the new PIN codes are strictly identical
			Toast.makeText(this, R.string.pincode_mismatch_toast, Toast.LENGTH_SHORT).show();
		} else if ( getResources().getBoolean(R.bool.operator_pincode_forbid_same_digits) &&
				TextUtils.sameChars(newPIN)) {
			// Check if PIN code is only formed by the same digit
			Toast.makeText(this, R.string.pincode_same_digits_toast, Toast.LENGTH_SHORT).show();
		} else if ( getResources().getBoolean(R.bool.operator_pincode_forbid_consecutive_digits) &&
				TextUtils.consecutiveChars(newPIN)) {
			// Check if PIN code is only formed by consecutive digits
			Toast.makeText(this, R.string.pincode_consecutive_digits_toast, Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

    /**
     * Creates and returns a {@link Dialog} instance
     * @param id define the expected dialog. We support only one dialog
     * @returns the expected {@link Dialog} instance
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if(NUT_WAIT_DIALOG_ID ==  id){
            final ProgressDialog pDialog = new ProgressDialog(this);
            dialog = pDialog;
            // Not cancelable, so the user cannot leave the page before the service answers.
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            pDialog.setTitle(R.string.pincode_updating_dialog_title);
            pDialog.setMessage(getString(R.string.pincode_updating_dialog_msg));
        }
        else{
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    /**
     * This method commits the PIN code, which shall have been checked before (via {@link #checkPINCode()}).
     * The service call itself is done in {@link #commitToServer(IMainService)}, once the service is available.
     * 
     */
	void commitPINCode(){
		IMainService iService =VVMApplication.getIService();
		if( iService!=null){
			commitToServer(iService);
		}
		else{
			VVMApplication.startService(mHandler);
		}
	}

    private void commitToServer(IMainService iService){
    	try {
    		// Waiting applies only inside NUT and only when the operator flag is set. Otherwise no
    		// callback is passed and the result is not awaited.
    		final boolean shallWait = (mInNUT && getResources().getBoolean(R.bool.operator_nut_pinsetup_wait_server_result));
			iService.updatePassword(shallWait ? mCallBack : null, mCurrentPINText.getText().toString(), mNewPINText.getText().toString());
			if (shallWait) showDialog(NUT_WAIT_DIALOG_ID);
			else {
				TagCo.sendPageEvent("Code", "Code","Confirmation","Confirmation_code_secret");
				// Without waiting, the toast only says the update is in progress. The page then
				// validates the wizard or closes at once.
				ToastManager.getInstance().shortToast(this, R.string.pincode_updating_dialog_msg);
				if (mInNUT)	((WizardGroupActivity)getParent()).acknowledgeValidate();
				else finish();
			}
		} catch (RemoteException e) {
			// The page stays open and no wait dialog is shown.
			ToastManager.getInstance().shortToast(this, R.string.pincode_error_toast);
			if(Application.DEBUG) Log.d(TAG, "MainService.updatePassword RemoteException: " + e.getLocalizedMessage());
		}
    }
    
    @Override
    protected void onPause(){
        super.onPause();
    }
}
