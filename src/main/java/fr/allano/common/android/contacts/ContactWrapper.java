package fr.allano.common.android.contacts;

import android.content.Context;
import android.graphics.Bitmap;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

import java.util.ArrayList;

/**
 * @brief Wrapper for Android contacts
 * 
 * This class is a wrapper around the Android contacts. <br />
 * <br />
 * Usage exemple: <br />
 * <pre>ContactWrapper contact = ContactAPI.getAPI().getContact(myCallNumber);<br />
 * Bitmap contactPicture = contact.getImage();</pre>
 */
public class ContactWrapper
{
	/**
	 * Marks a contact that was not found. getContactUri returns null for any id of 0 or below, so
	 * this id never maps to a Uri.
	 */
	public static final long UNMATCHED_CONTACT_ID = -1;
	
	/**
	 * @brief builds an unmatched contact
	 * 
	 * Fills up the fields with display name = phone (or the anonymous name for the anonymous sender),
	 * id = UNMATCHED_CONTACT_ID, an empty label and null for other values
	 */
	static ContactWrapper getUnmatchedContact(String phone) 
	{
		// phone must not be null, since equalsIgnoreCase is called on it. The application context
		// must be available to read the string resources.
		ContactWrapper contact = new ContactWrapper();
		Context context = Application.getContext();
		
		// The match ignores case, so the operator's anonymous sender string is shown as the
		// anonymous name whatever its casing.
		if(phone.equalsIgnoreCase(context.getString(R.string.operator_anonymous_sender)))
			contact.setDisplayName(context.getString(R.string.anonymous_name));
		else
			contact.setDisplayName(phone);
		
		/** Builds an unmatched contact */
		contact.setId(UNMATCHED_CONTACT_ID);
		contact.setLookupId(null);
		// The label is empty rather than null, so getLabel on an unmatched contact needs no null
		// check.
		contact.setType("");
		contact.setImage(null);
		// The phone field stays null even though the display name usually holds the number. Read
		// getDisplayName for the number of an unmatched contact.
		contact.setPhone(null);
		contact.setMail(null);

		return contact;
	}

	/** Contact ID */
	private long  id;
	/** Contact LOOKUP */
	private String lookupId;
	/** Contact Display Name */
	private String displayName;
	/** Contact Picture */
	private Bitmap image = null;
	/** Contact (main) Phone */
	private String callNumber;
	/** Contact (main) Type */
	private String label;
	/** Contact (main) Mail list */
	private ArrayList<String> email;

	/**
	 * @brief     getter for the contact picture bitmap
	 * 
	 * Getter for the contact picture bitmap
	 * 
	 * @return Bitmap contains the picture
	 */
	public Bitmap getImage()
	{
		return this.image;
	}

	/**
	 * @brief     setter for the contact picture bitmap
	 * 
	 * setter for the contact picture bitmap
	 * 
	 * @param img Bitmap contains the picture
	 */
	public void setImage(Bitmap img)
	{
		this.image = img;
	}

	/**
	 * @brief    getter contact phone type
	 * 
	 * getter for the contact phone type
	 * 
	 * @return String contains the phone type String
	 */
	public String getLabel()
	{
		return this.label;
	}

	/**
	 * @brief    getter contact LOOKUP id
	 * 
	 * getter contact LOOKUP id
	 * 
	 * @return String contains the LOOKUP id String
	 */
	public String getLookupId()
	{
		return this.lookupId;
	}
	
	/**
	 * @brief    setter contact LOOKUP id
	 * 
	 * setter contact LOOKUP id
	 * 
	 * @param lookupId in String contains the LOOKUP id String
	 */
	public void setLookupId(String lookupId)
	{
		this.lookupId = lookupId;
	}

	/**
	 * @brief    setter for the contact phone type
	 * 
	 * setter for the contact phone type
	 * 
	 * @param type in String contains the contact phone type
	 */
	public void setType(String type)
	{
		this.label = type;
	}

	/**
	 * @brief    getter contact id
	 * 
	 * getter for the contact id
	 * 
	 * @return long contains the contact id
	 */
	public long getId()
	{
		return this.id;
	}

	/**
	 * @brief    setter for the contact id
	 * 
	 * setter for the contact id
	 * 
	 * @param id long contains the contact id
	 */
	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * @brief    getter for the contact name
	 * 
	 * getter for the contact name to display
	 * 
	 * @return String contains the contact name to display
	 */
	public String getDisplayName()
	{
		return this.displayName;
	}

	/**
	 * @brief    setter for the contact name to display
	 * 
	 * setter for the contact name to display
	 * 
	 * @param dName in String contains the contact name to display
	 */
	public void setDisplayName(String dName)
	{
		this.displayName = dName;
	}


	/**
	 * @brief     getter contact popoed caller number
	 * 
	 * getter for the contact popoed caller number
	 * 
	 * @return String contains the contact poped caller number
	 */
	public String getPhone()
	{
		return this.callNumber;
	}

	/**
	 * @brief    setter for the contact poped caller number
	 * 
	 * setter for the contact poped caller number
	 * 
	 * @param phone in String contains the contact poped caller number
	 */
	public void setPhone(String phone)
	{
		this.callNumber = phone;
	}

	/**
	 * @brief     getter list of contact email adresses
	 * 
	 * getter for the list of contact email adresses
	 * 
	 * @return String table whith the list of all user email adresses
	 */
	public ArrayList<String> getMail()
	{
		return this.email;
	}

	/**
	 * @brief     setter list of contact email adresses
	 * 
	 * setter for the list of contact email adresses
	 * 
	 * @param mail String table whith the list of all user email adresses
	 */
	public void setMail(ArrayList<String> mail)
	{
		// The given list itself is stored, so later changes by the caller show through getMail.
		this.email = mail;
	}

	/**
	 * @brief     add of contact email adress in the list
	 * 
	 * add of contact email adress in the list
	 * 
	 * @param mail in String contains the contact email adress
	 */
	public void addMail(String mail)
	{
		// The list is created on the first add. getMail returns null until addMail or setMail is
		// called. Duplicates are kept.
		if(this.email == null) this.email = new ArrayList<String>();
		this.email.add(mail);
	}

	/**
	 * @brief Tells whether the instance is unmatched
	 * @return true if the contact doesn't exist in the contact database
	 *  
	 * The instance is unmatched if it's identifier is UNMATCHED_CONTACT_ID
	 */
	public boolean isUnmatched() {
		// Only the id decides this. A wrapper from the default constructor has id 0 and so counts
		// as matched.
		return (UNMATCHED_CONTACT_ID==id);
	}

	/**
	 * @brief Builds a contact wrapper
	 * 
	 * Default constructor, creates an empty ContactWrapper 
	 */
	public ContactWrapper() {}

	public String toString()
	{
		// Fields that are unset print as "null".
		return getDisplayName() + "("  + getId() + ") : "
		+getMail() + " " 
		+ getPhone() + " "
		+ getLabel();

	}
}
