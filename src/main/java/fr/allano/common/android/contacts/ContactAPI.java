package fr.allano.common.android.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * @brief Generic API to query contact informations, works on Android 1.x/2.x OS
 *
 * Example : How to use
 * <pre>
 * ContactAPI contacts = ContactAPI.getAPI();
 * ContactWrapper contact = contacts.getContact(phoneNumber); 
 * if(contact.isUnmatched()) 
 * {
 * &nbsp;&nbsp;// TODO put some code to process unknown numbers
 * }</pre>
 */
public abstract class ContactAPI
{
	/**
	 * @brief Constant defining a TAG for logs
	 * 
	 * Field used as TAG in every log() messages done in this class.
	 */
	public static final String TAG = VVMApplication.getApplicationTag()+"-ContactAPI";

	/**
	 * @brief     ContactAPI instance
	 * 
	 * Contains a reference to a ContactAPI singleton
	 */
	private static ContactAPI api;

	/**
	 * @brief    retrieves ContactAPI for this android system
	 * 
	 * @return    api instance corresponding to this real android system
	 * 
	 * Returns the appropriate API for the current SDK version <br />
	 * If not already instantiated, this method will dialog some reflection to obtain the right class
	 */
	public static final synchronized ContactAPI getAPI()
	{
		// Built once and reused; the method is synchronized so two threads on a first call still
		// create a single instance.
		if(api == null)
		{
			// SDK_INT 5 and above gets the ContactsContract implementation, and anything lower
			// gets the old Contacts provider one.
			String targetClass = null;
			// Running Android platform version 1.x or 2.x
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				targetClass = "fr.allano.common.android.contacts.ModernContactAPI";
			}
			else {
				targetClass = "fr.allano.common.android.contacts.LegacyContactAPI";
			}

			try 
			{
				// The class is loaded by name so that this class never refers to either
				// implementation directly. asSubclass throws if the loaded class is not a
				// ContactAPI.
				Class<? extends ContactAPI> realClass = Class.forName(targetClass).asSubclass(ContactAPI.class);
				// This needs a public no-argument constructor. ModernContactAPI's constructor
				// reads a resource through the application context, so that context must already
				// exist.
				api = realClass.newInstance();
			}
			catch (Exception e)
			{ 
				Log.e(TAG, "API Selector crashed");
				// Every failure surfaces as an unchecked exception. api stays null, so the next
				// call tries the selection again.
				throw new IllegalStateException(e);
			}
		}
		return api;
	}

	/**
	 * @brief    Adapts the ContentResolver instance to the current api
	 * 
	 * Each api needs a specific ContentResolver instance <br />
	 * it must be provided by this method before using API class
	 * 
	 * @param    cr current ContentResolver instance
	 */
	public abstract void setCr(ContentResolver cr);

	/**
	 * @return    ContentResolver instance corresponding to the current API
	 * 
	 * Returns the ContentResolver used in this API class
	 */
	public abstract ContentResolver getCr();

	/**
	 * 
	 * @param contactLookupId Lookup key of the contact
	 * @return See {@link ContactsContract.Contacts#getLookupUri(long, String)}
	 */
	public abstract Uri getContactLookupUri(String contactLookupId);
	/**
	 * 
	 * @return content URI of the Contact's Provider
	 */
	public abstract Uri getAPIContactUri();
	
	/**
	 * 
	 * @return extra data to pass to the contact intent
	 */
	public abstract String getContactInsertIntentParam();
	
	/**
	 * 
	 * @return contact intent
	 */
	public abstract Intent getContactIntent();
	/**
	 * 
	 * @return name key for contact intent
	 */
	public abstract String getAPIContactNameParam();
	/**
	 * 
	 * @return phone number key for contact intent
	 */
	public abstract String getAPIContactPhoneNumberParam();
	/**
	 * 
	 * @return item type key for contact intent
	 */
	public abstract String getAPIContactItemType();

	/**
	 * @brief     returns the display name of the contact owning the given phone number
	 * @param phone a phone number
	 * @return the display name of the contact, null if not found
	 * 
	 * Returns the Contact's display name for the given phone <br />
	 * If not found, returns null
	 */
	abstract String getContactName(String phone);
	
	/**
	 * @brief     returns the contact matching the given phone number
	 * @param phone a phone number
	 * @return the matching contact, or an unmatched contact if not found
	 * 
	 * Returns the Contact object matching the given phone <br />
	 * If not found, returns an unmatched contact, with the name field set to the given phone
	 */
	public abstract ContactWrapper getContact(String phone);

	/**
	 * @brief     returns the 'normal' contact Uri for the given ID
	 * @param contactId a contact id
	 * @return the matching contact uri, null if not found
	 * 
	 * Returns the Uri matching the given ID <br />
	 * If not found, returns null
	 */
	public abstract Uri getContactUri(long contactId);
}
