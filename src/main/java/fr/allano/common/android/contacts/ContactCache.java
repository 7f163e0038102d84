package fr.allano.common.android.contacts;

import android.util.Log;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.tools.VVMApplication;

import java.util.HashMap;

/**
 * @brief Cache implementation for the contact system
 * 
 * This class is responsible for caching contact informations. <br />
 */
public final class ContactCache
{
	/**
	 * @brief Constant defining a TAG for logs
	 * 
	 * Field used as TAG in every log() messages done in this class.
	 */
	private static final String TAG = VVMApplication.getApplicationTag() + "-ContactCache";

	/**
	 * Reference to the contact API
	 */
	private static ContactAPI mApi = ContactAPI.getAPI();
	/**
	 * Actual cache, contains a map of ContactWrappers identified by a phone number 
	 */
	private final HashMap<String, ContactWrapper> ContactMap;
	/**
	 * Singleton
	 */
	private static ContactCache mCache;

	/**
	 * @brief Private constructor, creates an empty cache
	 */
	private ContactCache() 
	{
		// Create map
		this.ContactMap = new HashMap<String, ContactWrapper>();
	}

	/**
	 * @brief returns the cache singleton instance
	 * 
	 * returns the cache singleton instance, creating it first if needed
	 * 
	 * @return a cache instance 
	 */
	public static synchronized ContactCache getInstance()
	{
		// Created lazily on first request. Callers share this instance and its map.
		if (mCache == null)
			mCache = new ContactCache();
		return mCache;
	}

	/**
	 * @brief Empties the cache
	 * 
	 * Empties the cache
	 */
	public synchronized void wipe() 
	{
		// Drops every entry, unmatched ones included, so the next lookup of any number queries the
		// provider again.
		Log.i(TAG, "wiping ContactMap, " + ContactMap.size() + " entries");	
		ContactMap.clear();
	}

	/**
	 * @brief returns the cached contact for the given phone number
	 * @param phone a phone number
	 * @return a matching or an unmatched contact
	 * 
	 * Retrieve the contact matching the phone number <br />
	 * If the contact is not in the cache, then search the actual contact database, and update the cache <br />
	 * If not found, an unmatched contact is created. <br />
	 * 
	 */
	public synchronized ContactWrapper getContact(String phone) 
	{
		ContactWrapper contact;

		if(Application.DEBUG) 
			Log.d(TAG, "getting contact from cache for number " + phone);

		// Unmatched results are cached too, so a number that had no contact is not looked up again
		// until wipe or refresh. Keys are the exact strings passed in, so the same number written
		// with and without a country prefix gives two entries.
		if(ContactMap.containsKey(phone)) 
		{
			if(Application.DEBUG) 
			{
				Log.d(TAG, "Cache hit for number " + phone);
				Log.d(TAG, "Associated contact :  " + ContactMap.get(phone).toString());
			}
			contact = ContactMap.get(phone);
		} 
		else
		{
			if(Application.DEBUG)
				Log.d(TAG, "Cache miss for number " + phone);
			// On a miss the provider is queried and the result is stored before it is returned.
			contact = getUpToDateContact(phone);
		}

		return contact;
	}

	/**
	 * @brief returns the contact matching the given phone number
	 * @param phone a phone number
	 * @return a matching or an unmatched contact
	 * 
	 * Search the actual contact database for the given phone.
	 * If not found, an unmatched contact is created. <br />
	 * 
	 * Put the contact in the cache.
	 */
	public synchronized ContactWrapper getUpToDateContact(String phone)
	{
		ContactWrapper contact;
		contact = mApi.getContact(phone);
		// This overwrites any entry already held for the same string.
		this.ContactMap.put(phone, contact);
		return contact;
	}

	/**
	 * @brief updates the cache for the given contact
	 * @param phone a phone number
	 * 
	 * Retrieves the actual contact given its phone number,
	 * and updates the cache
	 */
	public synchronized void refreshContact(String phone)
	{
		// Same as getUpToDateContact, but the fresh contact is not returned.
		this.ContactMap.put(phone, mApi.getContact(phone));
	}
}
