/*
 * One roster contact: database id, XmppUri, display name and last presence status, writable to and
 * readable from an Android Parcel. Identity rests on the uri alone, so equals and hashCode ignore
 * id, name and status. There are no setters; updateLastPresenceStatus returns a modified clone and
 * leaves the given contact unchanged.
 */
package cl.renvetor.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Log;

public class XmppContact implements Parcelable, Cloneable {

    public static final String PARCEL_KEY_ID = "id";
    public static final String PARCEL_KEY_JID = "jid";
    public static final String PARCEL_KEY_NAME = "name";
    public static final String PARCEL_KEY_LAST_PRESENCE_STATUS = "last_presence_status";

    /**
     * Id given by constructors called without one.
     */
    public static final long INVALID_ID = -1;

    public XmppContact(XmppUri uri) {
        this(uri, null);
    }

    public XmppContact(XmppUri uri, String name) {
        this(INVALID_ID, uri, name);
    }

    public XmppContact(long id, XmppUri uri) {
        this(id, uri, null);
    }

    public XmppContact(long id, XmppUri uri, String name) {
        this(id, uri, name, "");
    }

    /**
     * The other non-parcel constructors end here; a null uri throws NullPointerException at once,
     * which lets equals and hashCode use mUri without null checks.
     */
    public XmppContact(long id, XmppUri uri, String name, String lastPresenceStatus) {
        if(uri == null) throw new NullPointerException();

        mId = id;
        mUri = uri;
        mName = name;
        mLastPresenceStatus = lastPresenceStatus;
    }

    /**
     * Reads id, uri, name and status in the order writeToParcel writes them; changing one side
     * alone misreads every field after the change.
     */
    public XmppContact(Parcel in) {
        mId = in.readLong();
        mUri = new XmppUri(in);
        mName = in.readString();
        mLastPresenceStatus = in.readString();
    }

    public long getId() {
        return mId;
    }

    public XmppUri getUri() {
        return mUri;
    }

    public String getName() {
        return mName;
    }

    public String getLastPresenceStatus() {
        return mLastPresenceStatus;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o != null && o instanceof XmppContact) {
            if(o == this) result = true;
            else {
                XmppContact other = (XmppContact)o;
                // Two contacts with the same uri are equal even when their ids or names differ.
                result = mUri.equals(other.mUri);
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return mUri.hashCode();
    }

    @Override
    public String toString() {
        return String.format("jid: %s name: %s", mUri, mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        mUri.writeToParcel(dest, flags);
        dest.writeString(mName);
        dest.writeString(mLastPresenceStatus);
    }

    public static final Parcelable.Creator<XmppContact> CREATOR = new Parcelable.Creator<XmppContact>() {

        @Override
        public XmppContact[] newArray(int size) {
            return new XmppContact[size];
        }

        @Override
        public XmppContact createFromParcel(Parcel source) {
            return new XmppContact(source);
        }
    };

    public static XmppContact updateLastPresenceStatus(XmppContact contact, String newPresanceStatus) {
        try {
            // Object.clone makes a shallow copy, so the copy shares the XmppUri with the original
            // and only its status differs; logs and returns null if cloning fails.
            XmppContact cloned = (XmppContact)contact.clone();
            cloned.mLastPresenceStatus = newPresanceStatus;
            return cloned;
        }
        catch (CloneNotSupportedException e) {
            Log.e(e);
            return null;
        }
    }

    private long mId;
    private XmppUri mUri;
    private String mName;
    private String mLastPresenceStatus;

}
