/*
 * Resolves phone numbers to contact details through the older android.provider.Contacts provider,
 * and supplies that provider's URIs, pick intent and insert-extra keys. getContact first asks
 * getContactName for a display name through the phone filter. It then searches people by that name
 * and fills a ContactWrapper with id, label, e-mails and photo. A lookup that finds nothing yields
 * ContactWrapper.getUnmatchedContact. Queries go through getCr, which falls back to the
 * application context's resolver when setCr was never called.
 */
package fr.allano.common.android.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;

/**
 * @brief ContactAPI Implementation for Android 1.x version
 * 
 * Provides ContactAPI implementation whith old Android (1.x) ContactProvider version
 */
public class LegacyContactAPI extends ContactAPI
{
	/** Instance of the ContentResolver for this API */
	private ContentResolver cr;

	public Uri getAPIContactUri() 
	{
		return Contacts.People.CONTENT_URI;
	}
	
	public String getContactInsertIntentParam() 
	{
		return android.provider.Contacts.Intents.Insert.PHONE;
	}

	/**
	 * Takes the application context's resolver on first use and keeps it, so later direct reads of
	 * the field in getContact see a non-null value once this has run.
	 */
	public ContentResolver getCr()
	{
		if(this.cr == null)
			cr = Application.getContext().getContentResolver();
		return cr;
	}

	public void setCr(ContentResolver cr)
	{
		this.cr = cr;
	}

	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#getContactIntent()
	 */
	public Intent getContactIntent()
	{
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}

	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#getContactName(java.lang.String)
	 */
	public String getContactName(String phone)
	{
		// Stays null when the cursor is null or empty, and getContact treats that null as "no such
		// contact".
		String name = null;
		final String[] projection = new String[] {
				Contacts.PeopleColumns.DISPLAY_NAME,
				Contacts.PhonesColumns.NUMBER
		};

		Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(phone));
		Cursor c = getCr().query(uri, projection, null, null, null);

		// Only the first matching row is read, so when several contacts share the number the
		// provider's first row wins.
		if(c != null && c.moveToFirst()) 
		{ 
			int nameIndex  = c.getColumnIndex(Contacts.Phones.DISPLAY_NAME);
			name = c.getString(nameIndex);
			c.close();
		} 
		else if (c != null)
		{
			c.close();
		}

		return name;
	}

	/**
	 * @see fr.allano.common.android.contacts.ContactAPI#getContact(java.lang.String)
	 */
	public ContactWrapper getContact(String phone)
	{
		ContactWrapper contactDetails;
		String name = getContactName(phone);
		if(name == null) 
		{
			contactDetails = ContactWrapper.getUnmatchedContact(phone);
		} 
		else 
		{
			final String[] projection = new String[] {
					Contacts.People._ID,
					Contacts.PeopleColumns.DISPLAY_NAME,
					Contacts.PhonesColumns.TYPE,
					Contacts.PhonesColumns.LABEL,
			};
			// The second lookup goes by name, not by number, so two people with the same display
			// name resolve to whichever row the name filter returns first.
			Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri.encode(name));
			Cursor c = getCr().query(uri, projection, null, null, null);

			if(c != null && c.moveToFirst()) 
			{ 
				long contactId = 0;
				contactDetails = new ContactWrapper();
				contactId = c.getLong(c.getColumnIndex(Contacts.People._ID));
				contactDetails.setPhone(phone);
				contactDetails.setId(contactId);
				contactDetails.setDisplayName(c.getString(c.getColumnIndex(Contacts.People.DISPLAY_NAME)));
				int type = c.getInt(c.getColumnIndex(Contacts.PhonesColumns.TYPE));
				String typeCustom = c.getString(c.getColumnIndex(Contacts.PhonesColumns.LABEL));
				// getDisplayLabel turns the numeric phone type into text, and uses the custom
				// LABEL column when the type is the custom one.
				String typeLabel = Contacts.Phones.getDisplayLabel(Application.getContext(),type,typeCustom,null).toString();
				contactDetails.setType(typeLabel);
				c.close();
				c = null;

				final String[] mailProjection = new String[] {Contacts.ContactMethods.DATA};
				final String selection = "contact_methods.person = ?";
				final String[] args = new String[] {Long.toString(contactId)};

				try 
				{
					// Reads the field directly; it is already filled because getCr() ran for the
					// two earlier queries.
					c = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, mailProjection, selection, args, null);
					if(c != null && c.moveToFirst()) 
					{
						// The first row is read before the loop because moveToFirst has already
						// positioned the cursor there, so three e-mail rows give three addMail
						// calls.
						contactDetails.addMail(c.getString(c.getColumnIndex(Contacts.ContactMethods.DATA)));
						while( c.moveToNext()) 
						{
							contactDetails.addMail(c.getString(c.getColumnIndex(Contacts.ContactMethods.DATA)));
						}
						c.close();
						c = null;
					}
				} 
				catch (SQLException e) 
				{
					Log.e(TAG,"sql exception :" + e.getLocalizedMessage());
				}
				try 
				{
					// Any photo failure leaves the image null instead of aborting the lookup;
					// getContactUri returns null for ids of zero or less.
					Bitmap bp = Contacts.People.loadContactPhoto(Application.getContext(), this.getContactUri(contactId), 0, null);
					contactDetails.setImage(bp);
				} 
				catch (Exception e) 
				{
					contactDetails.setImage(null);
				}
			} 
			else 
			{
				contactDetails = ContactWrapper.getUnmatchedContact(phone);
			}
		}

		return contactDetails;
	}

	public Uri getContactLookupUri(String contactLookupId) {
		return null;
	}

	public Uri getContactUri(long contactId)
	{
		Uri uri = null;
		// Ids of zero or less, including UNMATCHED_CONTACT_ID (-1), give null; id 42 gives
		// People.CONTENT_URI with "/42" appended.
		if ( contactId > 0 )
		{
			uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(contactId));
		}
		return uri;
	}

	public String getAPIContactNameParam()
	{
		return android.provider.Contacts.Intents.Insert.NAME;
	}

	public String getAPIContactPhoneNumberParam()
	{
		return android.provider.Contacts.Intents.Insert.PHONE;
	}

	public String getAPIContactItemType()
	{
		return Contacts.People.CONTENT_ITEM_TYPE;
	}
}
