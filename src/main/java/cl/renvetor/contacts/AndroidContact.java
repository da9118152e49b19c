/*
 * Gives same-package code a way to set a library Contact's id and display name and to add phones
 * to it.
 */
package cl.renvetor.contacts;

import com.jalvatra.contacts.Contact;

public class AndroidContact extends Contact {
	
	AndroidContact() {
		
	}

	void setId(long id) {
		this.mId = id;
	}
	
	void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}
	
	static void addPhone(AndroidContact c, String number, int type) {
		c.addPhone(number, type);
	}
}
