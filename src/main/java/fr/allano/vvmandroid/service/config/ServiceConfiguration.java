/*
 * Merges two sources of configuration: parameters read once at construction from the service_setup
 * XML resource, and values saved in a private preferences file. Getters check the preferences
 * first and fall back to the XML values, so a setter call overrides the XML default for that key.
 * The constructor loads both sources and records the device SDK level before any getter can be
 * called.
 */
package fr.allano.vvmandroid.service.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import fr.allano.vvmandroid.R;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceConfiguration {
	private int sdk_version;              
	/**
	 * Maps parameter names to values from the XML resource; it is filled only during construction.
	 */
	private final HashMap<String,String> mStaticConf = new HashMap<String,String>();
	/**
	 * Writable store that every setter writes to; it takes precedence over the XML values in
	 * reads.
	 */
	private SharedPreferences mDynaConf;
	private final Context mContext;
	
	private static final String XML_TAG_PARAMETER = "parameter";
	private static final String XML_ATTR_NAME = "name";
	private static final String XML_ATTR_VALUE = "value";
	
	
	public ServiceConfiguration(Context appcontext) {
		mContext = appcontext;
		loadServiceConfiguration();
		findSdkVersion();	
	}
	
	private void findSdkVersion() {
		try {
			sdk_version = android.os.Build.VERSION.SDK_INT;
		} 
		catch (NumberFormatException nfe) {
			sdk_version = 0;
		}
		
	}
	
	private void loadServiceConfiguration() {
		mDynaConf = mContext.getSharedPreferences("VVMClient-service", Context.MODE_PRIVATE);
		
        XmlResourceParser xpp = mContext.getResources().getXml(R.xml.service_setup);
        try {
	        // Walks the parser events one at a time; only parameter start tags are read, and other
	        // elements are skipped.
	        while (XmlPullParser.END_DOCUMENT != xpp.getEventType()) {
	        	if (XmlPullParser.START_TAG == xpp.getEventType()) {
	        		if (xpp.getName().equals(XML_TAG_PARAMETER)) {
	    	        	String name = xpp.getAttributeValue(null, XML_ATTR_NAME);
	    	        	// A parameter without a name ends loading, so later parameters in the
	    	        	// resource are not read.
	    	        	if (null == name || name.length() == 0) return;
	    	        	String value = xpp.getAttributeValue(null, XML_ATTR_VALUE);
	    	        	mStaticConf.put(name, value);
	        		}
	        	}
	        	xpp.next();
	        }
        }
        catch (XmlPullParserException ee) {
        } 
        catch (IOException oe) {
        }
        finally {
        	// Releases the resource parser in every outcome, including parse errors.
        	xpp.close();
        }
	}
	
	public int	getSdkVersion() {
		return sdk_version;
	}
	public String getParameter(String param) {
    	if (mDynaConf.contains(param))
    		return mDynaConf.getString(param, "");
    	if (mStaticConf.containsKey(param))
    		return mStaticConf.get(param);
    	// Unknown keys give an empty string rather than null.
    	return "";
	}
	public int getIntParameter(String param) {
    	int result = 0;
    	if (mDynaConf.contains(param))
    		result = mDynaConf.getInt(param, 0);
    	else if (mStaticConf.containsKey(param)) {
    		String value = mStaticConf.get(param);
    		// An XML value that is not a number makes parseInt throw NumberFormatException to the
    		// caller; a missing key returns 0.
    		result = Integer.parseInt(value);
    	}
    	return result;
	}
	public long getLongParameter(String param) {
    	long result = 0;
    	if (mDynaConf.contains(param))
    		result = mDynaConf.getLong(param, 0);
    	else if (mStaticConf.containsKey(param)) {
    		String value = mStaticConf.get(param);
    		result = Long.parseLong(value);
    	}
    	return result;
	}
	/**
	 * Only the preferences are consulted; XML values are ignored, and a missing key gives false.
	 */
	public boolean getBoolParameter(String param) {
    	if (mDynaConf.contains(param))
    		return mDynaConf.getBoolean(param, false);
    	return false;
	}
	
	public void setParameter(String param, String value) {
		SharedPreferences.Editor mEditor = mDynaConf.edit();

		mEditor.putString(param, value);
		// commit writes synchronously, so the new value is stored before returning and is visible
		// to the next getter.
		mEditor.commit();
		return;
	}
	public void setIntParameter(String param, int value) {
		SharedPreferences.Editor mEditor = mDynaConf.edit();

		mEditor.putInt(param, value);
		mEditor.commit();
		return;
	}
	public void setLongParameter(String param, long value) {
		SharedPreferences.Editor mEditor = mDynaConf.edit();

		mEditor.putLong(param, value);
		mEditor.commit();
		return;
	}
	public void setBoolParameter(String param, boolean value) {
		SharedPreferences.Editor mEditor = mDynaConf.edit();

		mEditor.putBoolean(param, value);
		mEditor.commit();
		return;
	}
}
