/*
 * Turns a contact URL into an insert-contact request built from properties parsed from the URL.
 * The address fields are joined into one postal string at construction. perform starts
 * ACTION_INSERT with the name, email, phone, company, postal address, fax as a work-fax secondary
 * phone and the link as notes. A launch failure is reported to the ad model.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public class ClickToContact extends AbstractClickToAction {

	private static final String[] POSTAL_KEYS = new String[] {"street", "city", "state", "zip", "country"};
	private static final String ADDRESS_DELIM = ", ";
	
    private PropertiesMap properties;
    private String postal;
    
    public ClickToContact(String url) throws ParseActionException {
	    super(url);
	    
	    properties = parseProperties(url);
	    postal = parsePostal();
    }
    
    /**
     * Joins the non-empty fields in key order, each followed by ", ", then appends the last key
     * without a delimiter. Example: city "Paris", zip "75001", others empty, gives "Paris, 75001,
     * ", ending in a delimiter because country is empty.
     */
    private String parsePostal() {
    	final StringBuilder builder = new StringBuilder();

    	final int length = POSTAL_KEYS.length;
    	for (int i = 0; i < length - 1; i++) {
    		final String param = properties.get(POSTAL_KEYS[i]);
    		if (!param.isEmpty()) {
    			builder.append(param);    			
    			builder.append(ADDRESS_DELIM);
    		}
    	}

    	if (length - 1 >= 0) {
    		final String param = properties.get(POSTAL_KEYS[length - 1]);
			if (!param.isEmpty()) {
				builder.append(param);    			
			}
    	}

    	return builder.toString();
    }
    
    public String getCompany() {
        return properties.get("company");
    }
    public String getEmail() {
        return properties.get("email");
    }
    public String getFax() {
        return properties.get("fax");
    }
    public String getFirstName() {
        return properties.get("firstName");
    }
    public String getFullName() {
        // The last name is added, after a space, only when the key is present.
        return properties.get("firstName") + (properties.containsKey("lastName") ?  " " + properties.get("lastName") : "");
    }
    public String getLastName() {
        return properties.get("lastName");
    }
    public String getPhoneNumber() {
        return properties.get("phone");
    }

    public String getPostal() {
        return postal;
    }
    
    public String getWorkUrl() {
        return properties.get("url");
    }

    @Override
	public void perform(AdModel adModel) {

		Intent i = new Intent(Intent.ACTION_INSERT);
		if (!properties.isEmpty()) {
			i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			i.putExtra(Intents.Insert.NAME, getFullName());
			i.putExtra(Intents.Insert.EMAIL, getEmail());
			i.putExtra(Intents.Insert.PHONE, getPhoneNumber());
			i.putExtra(Intents.Insert.COMPANY, getCompany());
			i.putExtra(Intents.Insert.POSTAL, getPostal());

			i.putExtra(Intents.Insert.SECONDARY_PHONE, getFax());
			i.putExtra(Intents.Insert.SECONDARY_PHONE_TYPE, Phone.TYPE_FAX_WORK);

			i.putExtra(Intents.Insert.NOTES, getWorkUrl());

			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        	try {
        		adModel.getApplicationContext().startActivity(i);
        	} catch (Exception e) {
				Log.e(ClickToContact.class.getSimpleName() + " throws: " + e.getMessage());
				adModel.onClickthroughFailure();
        	}
		}
	}	
}
