/*
 * Abstract read-only view of a contact's vCard: names, e-mails, avatar bytes and hash, plus phone
 * and address lookups selected by the int constants below. Subclasses supply every value, and this
 * class only builds a short log summary.
 */
package cl.renvetor.service.xmpp;

/**
 * User's details in vCard format.
 */
public abstract class XmppVCard {

	public static final int ADDRESS_TYPE_INVALID = 0;
	public static final int ADDRESS_COUNTRY = 1;
	public static final int ADDRESS_LOCALITY = 2;
	public static final int ADDRESS_STREET = 3;

	public static final int PHONE_TYPE_INVALID = 0;
	public static final int PHONE_TYPE_VOICE = 1;
	public static final int PHONE_TYPE_FAX = 2;
	public static final int PHONE_TYPE_PAGER = 3;
	public static final int PHONE_TYPE_MSG = 4;
	public static final int PHONE_TYPE_CELL = 5;
	
	public abstract String getJid();
	public abstract byte[] getAvatar();
	public abstract String getAvatarHash();
	public abstract String getFirstName();
	public abstract String getMiddleName();
	public abstract String getLastName();
	public abstract String getNickName();	
	public abstract String getEmailHome();
	public abstract String getEmailWork();

	/**
	 * phoneType takes one of the PHONE_TYPE_* values and addressField one of the ADDRESS_* values,
	 * where 0 marks an invalid selector.
	 */
	public abstract String getPhoneHome(int phoneType);
	public abstract String getPhoneWork(int phoneType);
	public abstract String getAddressFieldHome(int addressField);
	public abstract String getAddressFieldWork(int addressField);
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Reports only whether avatar bytes are present, never the bytes themselves.
		return String.format("vCard jid: %s avatarHash: %s avatarData: %b", getJid(),
				getAvatarHash(), getAvatar() != null);
	}

}
