/*
 * Resolves phone numbers to contact details through ContactsContract, and supplies that provider's
 * URIs, pick intent and insert-extra keys. getContact runs one PhoneLookup query by number for id,
 * name and phone type. It then queries the e-mail data table by contact id and decodes the contact
 * photo stream with the options prepared in the constructor. Numbers that match nothing come back
 * as ContactWrapper.getUnmatchedContact. Queries use getCr, which falls back to the application
 * context's resolver unless setCr supplied one; the e-mail query reads the field directly after
 * getCr has filled it.
 */
package fr.allano.common.android.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * @brief ContactAPI Implementation for Android 2.x version
 * 
 * Provides ContactAPI implementation for new Android (2.x) ContactProvider version
 */
@SuppressLint("NewApi")
public class ModernContactAPI extends ContactAPI
{

	/** Instance of the ContentResolver for this API */
	private ContentResolver cr;

	/**
	 * @brief Options for contact pictures loading
	 * 
	 * Options for contact pictures loading: <br />
	 * - purging memory used for the image <br />
	 * - setting the size to the contact_picture_size dimension <br />
	 */
	private final BitmapFactory.Options imgOptions = new BitmapFactory.Options();

	/**
	 * Application.getContext() must already be available here, because ContactAPI.getAPI creates
	 * this class by reflection and the picture dimension is read during construction. The int cast
	 * truncates the float dimension, so 48.9 becomes 48.
	 */
	public ModernContactAPI()
	{
		super();
		int spriteSize = (int) Application.getContext().getResources().getDimension(R.dimen.contact_picture_size);
		imgOptions.outHeight = spriteSize;
		imgOptions.outWidth = spriteSize;
		imgOptions.inPurgeable = true;
	}

	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#getAPIContactUri()
	 */
	public Uri getAPIContactUri() 
	{
		return ContactsContract.Contacts.CONTENT_URI;
	}
	
	public String getContactInsertIntentParam() 
	{
		return ContactsContract.Intents.Insert.PHONE;
	}
	
	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#getCr()
	 */
	public ContentResolver getCr()
	{
		if(this.cr == null)
			cr = Application.getContext().getContentResolver();
		return cr;
	}

	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#setCr(android.content.ContentResolver)
	 */
	public void setCr(ContentResolver cr)
	{
		this.cr = cr;
	}


	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#getContactName(String)
	 */
	public String getContactName(String phone)
	{
		// When PhoneLookup finds no row, the number itself is returned instead of null, so a
		// non-null phone always yields a non-null name here.
		String name = null;
		String[] projection = new String[] 
		                                 {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME
                                 };

		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				Uri.encode(phone)
		);
		Cursor c = getCr().query(uri, projection, null, null, null);
		// Only the first row is used when several contacts share the number.
		if (c != null && c.moveToFirst()) 
		{
			name = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
			c.close();
		}
		else
		{
			if (c!=null) c.close(); //do not forget to close the cursor if opened
			name=phone;
		}
		return name;
	}


	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#getContact(String)
	 */
	public ContactWrapper getContact(String phone)
	{
		ContactWrapper contactDetails;
		String[] projection = new String[] {
				ContactsContract.PhoneLookup._ID,
				/**
				 * An identifier used to lookup the contact in the contact database. 
				 * 
				 * @see ContactsContract.Contacts#getLookupUri(long, String)
				 */
				ContactsContract.PhoneLookup.LOOKUP_KEY,
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.TYPE,
				ContactsContract.PhoneLookup.LABEL,
				ContactsContract.PhoneLookup.PHOTO_ID
		};
		// Cursor represent the data returned by the query
		Cursor c = null;
		long contactId = 0;
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone)
		);

		// fetch the Contact details
		c = getCr().query(uri, projection, null, null, null);
		// Everything in this branch reads from the cursor's first row; the else branch still
		// closes a non-null empty cursor before building the unmatched contact.
		if (c != null && c.moveToFirst()) // data found
		{ 
			contactDetails = new ContactWrapper();

			contactId = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
			if (Application.DEBUG)
				Log.v(TAG, "contact found for number " + phone + ", ID id set to " + contactId);			
			contactDetails.setId(contactId);

			contactDetails.setPhone(phone);
			contactDetails.setDisplayName(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
			int type = c.getInt(c.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
			String typeCustom = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.LABEL));
			// getTypeLabel uses system resources, so the label comes from the framework's strings;
			// for the custom type it returns the LABEL column text.
			String typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(Resources.getSystem(),type,typeCustom).toString();
			contactDetails.setType(typeLabel);
			// Builds Contacts.CONTENT_URI plus the numeric id, so id 42 gives that URI followed by
			// "/42", and encoding leaves the digits unchanged. The photo stream is opened here and
			// read later in the try block.
			Uri contactPhotoUri = ContactsContract.Contacts.CONTENT_URI;
			contactPhotoUri = Uri.withAppendedPath(contactPhotoUri, Uri.encode(Long.toString(contactId)));
			InputStream phi = ContactsContract.Contacts.openContactPhotoInputStream(Application.getContext().getContentResolver(),contactPhotoUri);

			// All needed columns have been copied out by this point, so everything after the close
			// works from local values and contactDetails.
			c.close(); // close it here, maybe not after the tests because of queries.
			Cursor cmail = null;

			final String[] mailProjection = new String[] 
			                                   {
					ContactsContract.CommonDataKinds.Email.DATA
                                   };
			final String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
			final String[] pArgs = new String[] {Long.toString(contactId)};
			// The contact id is bound as a string selection argument, so a contact with three
			// e-mail rows yields three addMail calls in row order.
			cmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, mailProjection, where, pArgs, null);
			if(! cmail.moveToFirst()) { // no data found
				cmail.close();
			} else {
				if ( ! cmail.isAfterLast() ) // we have data
				{
					if (cmail.moveToFirst())
					{
						while (! cmail.isAfterLast() ) 
						{
							String mail = cmail.getString(cmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							contactDetails.addMail( mail );
							cmail.moveToNext();
						}
					} 
					cmail.close();
				}
			}

			/** Set photo */
			try 
			{
				// A stream reporting zero available bytes, or a decode that returns null, leaves
				// the image null.
				if (phi != null && phi.available() > 0) 
				{
					Bitmap bpp = BitmapFactory.decodeStream(phi,null,imgOptions);
					if ( bpp == null)
						contactDetails.setImage(null);
					else
						contactDetails.setImage(bpp);
				} 
				else 
				{
					contactDetails.setImage(null);
				}
			} 
			catch (IOException e) 
			{
				Log.e(TAG,"error processing contact image : " + e.getMessage());
				contactDetails.setImage(null);
			}
			finally
			{
				// The stream is closed whether decoding succeeded or threw, and any failure while
				// closing is ignored.
				if (phi != null)
				{
					try { phi.close(); } catch (IOException e) { }
				}
			}
		} 
		else 
		{
			if(c != null) {
				c.close();
			}
			contactDetails = ContactWrapper.getUnmatchedContact(phone);
		}
		return contactDetails;
	}

	public Uri getContactLookupUri(String contactLookupId) 
	{
		// An empty key gives null; a key such as "abc" is appended to CONTENT_LOOKUP_URI.
		if (contactLookupId.length() > 0)
			return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,contactLookupId);
		else
			return null;
	}
	
	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#getContactUri(long)
	 */
	public Uri getContactUri(long contactId)
	{
		Uri uri = null;
		// Ids of zero or less, including UNMATCHED_CONTACT_ID, give null, so unmatched contacts
		// never get a contact URI.
		if ( contactId > 0 )
		{
			uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(contactId));
		}
		return uri;
	}

	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#getContactIntent()
	 */
	public Intent getContactIntent()
	{
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	public String getAPIContactNameParam()
	{
		return ContactsContract.Intents.Insert.NAME;
	}

	public String getAPIContactPhoneNumberParam()
	{
		return ContactsContract.Intents.Insert.PHONE;
	}

	public String getAPIContactItemType()
	{
		return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
	}
}
