package cl.renvetor.service.social;

import java.io.Serializable;

/**
 * this class represents item that will be displayed on social hub
 */
public class HubContact implements Serializable {

    private static final long serialVersionUID = 7659279992754053681L;

    /**
     * Kind of hub row. Each constant carries the integer stored in the database, so ids must stay
     * unique and unchanged.
     */
    public enum ElementType {

        LABEL(0), REGULAR(1);

        private int mDatabaseId;

        ElementType(int databaseId) {
            mDatabaseId = databaseId;
        }

        /**
         * Maps a stored id back to its type, for example 1 gives REGULAR. Any unknown id throws
         * IllegalStateException instead of returning null.
         */
        public static ElementType createFromId(int id) {
            for (ElementType el : values()) {
                if (el.getId() == id) {
                    return el;
                }
            }
            throw new IllegalStateException(
                    "Trying to create unsupported hub contact. Probably error in database");
        }

        private int getId() {
            return mDatabaseId;
        }
    };


    //  ------------- Class fields --------------------------

    
    private long mId;

    private long mAccountId;

    /**
     * text label which will be displayed on hub
     */
    private String mName;

    /**
     * name of jid which is holding this contact data
     */
    private String mJid;

    /** Presence status */
    private int mPresence;

    /** Presence status details: (at home, vacation, in transit..) */
    private String mPresenceText;

    /**
     * Kept separately from mAvatar; setting one never updates the other.
     */
    private String mAvatarHash;

    /** byte image used for avatar*/
    private byte[] mAvatar;

    /** regular or label */
    private ElementType mType;

    /**
     * this property is used only when account separator should be added on GUI
     */
    private String mAccountSeparator;

    private int mUnreadMessages;

    /**
     * @return id identifying this contact instance
     */
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * @return id of the account this contact belongs to
     */
    public long getAccountId() {
        return mAccountId;
    }

    /**
     * @param accountId id of the account this contact belongs to
     */
    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    /**
     * @return full contact name
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return jid this people or label refers to
     */
    public String getJid() {
        return mJid;
    }

    /**
     * @param jid refering to people or store
     */
    public void setJid(String jid) {
        mJid = jid;
    }

    /**
     * @return presence status (if applicable)
     */
    public int getPresence() {
        return mPresence;
    }

    public void setPresence(int presence) {
        mPresence = presence;
    }

    /**
     * @return presence details string (if applicable)
     */
    public String getPresenceText() {
        return mPresenceText;
    }

    public void setPresenceText(String presenceText) {
        mPresenceText = presenceText;
    }

    public void setAvatarHash(String avatarHash) {
    	mAvatarHash = avatarHash;
    }

    /**
     * @return avatar hash
     */
    public String getAvatarHash() {
        return mAvatarHash;
    }
    
    /**
     * Returns the stored array itself, not a copy, so changes made by the caller show up in this
     * contact.
     */
    public byte[] getAvatar() {
        return mAvatar;
    }

    /**
     * @param photo byte array
     */
    public void setAvatar(byte[] photo)	{
    	mAvatar = photo;
    }

    /**
     * @return element type, can be LABEL or REGULAR
     */
    public ElementType getType() {
        return mType;
    }

    public void setType(ElementType type) {
        mType = type;
    }

    /**
     * @return String value which should separate different accounts group, for readability
     */
    public String getAccountSeparator() {
        return mAccountSeparator;
    }

    public void setAccountSeparator(String accountSeparator) {
        mAccountSeparator = accountSeparator;
    }

    /**
     * @return number of unread messages
     */
    public int getUnreadMessagesCount() {
        return mUnreadMessages;
    }

    public void setUnreadMessagesCount(int unread) {
        mUnreadMessages = unread;
    }

    /**
     * Returns the jid, which stays null until setJid is called.
     */
    @Override
	public String toString() {
		return getJid();
	}
}
