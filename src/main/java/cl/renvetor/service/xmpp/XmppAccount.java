/*
 * Holds the settings of one XMPP account (credentials, server, port, presence, token, avatar, SSL
 * flag) with its account type, is Serializable, and turns itself into a ContentValues row.
 * XmppAccountType gives each kind of account its UI resource ids and enabled flag, and fromInt
 * maps a stored ordinal back to a type. createDefaultAccount builds a starting account per type on
 * port 5222. Most String getters return "" for null fields, and equals and hashCode compare only
 * host, id, login and password through those getters.
 */
package cl.renvetor.service.xmpp;

import android.content.ContentValues;

import cl.renvetor.R;

import java.io.Serializable;

@SuppressWarnings("serial")
public class XmppAccount implements Serializable {

    /**
     * The ordinal is what toContentValues stores in account_type, so reordering or inserting
     * constants changes which type fromInt returns for rows already stored.
     */
    public static enum XmppAccountType implements XmppAccountTypeFactory {
        /**
         * Disabled, like FACEBOOK and PREDEFINED; CUSTOM is the only constant whose isEnabled
         * returns true.
         */
        GOOGLE {

            @Override
            public int getTitleId() {
                return R.string.account_google_title;
            }

            @Override
            public int getIconId() {
                return R.drawable.google_icon;
            }

            @Override
            public int getAccountDetailsDialogLayoutId() {
                return R.layout.accountdetails_dialog;
            }

            @Override
            public boolean isEnabled() {
                return false;
            }

        },
        FACEBOOK {

            @Override
            public int getTitleId() {
                return R.string.account_facebook_title;
            }

            @Override
            public int getIconId() {
                return R.drawable.facebook_icon;
            }

            @Override
            public int getAccountDetailsDialogLayoutId() {
                return R.layout.accountdetails_dialog_facebook;
            }

            @Override
            public boolean isEnabled() {
                return false;
            }
        },
        CUSTOM {

            @Override
            public int getTitleId() {
                return R.string.account_custom_title;
            }

            @Override
            public int getIconId() {
                return R.drawable.ic_message_type_xmpp;
            }

            @Override
            public int getAccountDetailsDialogLayoutId() {
                return R.layout.accountdetails_dialog_custom;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

        },
        /**
         * Shares CUSTOM's title and icon but uses the plain account details dialog layout, as
         * GOOGLE does.
         */
        PREDEFINED {

            @Override
            public int getTitleId() {
                return R.string.account_custom_title;
            }

            @Override
            public int getIconId() {
                return R.drawable.ic_message_type_xmpp;
            }

            @Override
            public int getAccountDetailsDialogLayoutId() {
                return R.layout.accountdetails_dialog;
            }

            @Override
            public boolean isEnabled() {
                return false;
            }

        };

        /**
         * Linear search over values() by ordinal: fromInt(2) gives CUSTOM, and any value outside 0
         * to 3 returns null instead of throwing, so callers must check the result.
         */
        public static XmppAccountType fromInt(int value) {
            for(XmppAccountType type : XmppAccountType.values())
                if(type.ordinal() == value) return type;

            return null;
        }
    }

    /**
     * Per-type lookups each enum constant implements: layout, drawable and string resource ids
     * from R, plus an enabled flag.
     */
    interface XmppAccountTypeFactory {
        int getAccountDetailsDialogLayoutId();

        int getIconId();

        int getTitleId();

        boolean isEnabled();
    }

    /**
     * Resource set by createDefaultAccount; toString shows it after a slash.
     */
    public static final String DEFAULT_XMPP_RESOURCE = "vippie";

    /**
     * Fixed stream version for Serializable; changing it makes previously serialized accounts fail
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -7970315975976255793L;

    /**
     * Compared by equals and hashed by hashCode, but not among the columns toContentValues writes.
     */
    private long mId;

    private XmppAccountType mType;

    private String mLogin;

    private String mPassword;

    /**
     * Token and expiration time are kept as given; unlike most String getters, getToken passes
     * null through.
     */
    private String mToken;

    private long mExpirationTime;

    private String mHost;

    private int mPort;

    private int mPresence;

    private String mPresenceStatus;

    private String mServiceName;

    private String mResource;

    /**
     * Raw image bytes, returned by the getter as the same array and written as-is to the avatar
     * column.
     */
    private byte[] mAvatar;

    private boolean mRegisterOnStartup;

    private String mName;

    private boolean mSslEnabled;

    public XmppAccount() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    /**
     * Null becomes "" here, as in the getters for resource, service name, login, password and
     * presence status; getToken and getName can still return null.
     */
    public String getHost() {
        return mHost != null ? mHost : "";
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public String getResource() {
        return mResource != null ? mResource : "";
    }

    public void setResource(String resource) {
        this.mResource = resource;
    }

    public String getServiceName() {
        return mServiceName != null ? mServiceName : "";
    }

    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }

    public String getLogin() {
        return mLogin != null ? mLogin : "";
    }

    public void setLogin(String login) {
        this.mLogin = login;
    }

    public String getPassword() {
        return mPassword != null ? mPassword : "";
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    /**
     * Returns whether registration on service startup is enabled for this account
     * 
     * @return Flag indicating whether registration on service startup is enabled
     */
    public boolean isRegisterOnStartupEnabled() {
        return mRegisterOnStartup;
    }

    /**
     * Sets registration on service startup flag
     * 
     * @param registerOnStartup Flag indicating whether registration on service startup is enabled
     */
    public void setRegisterOnStartup(boolean registerOnStartup) {
        mRegisterOnStartup = registerOnStartup;
    }

    public int getPresence() {
        return mPresence;
    }

    public void setPresence(int presence) {
        mPresence = presence;
    }

    public String getPresenceStatus() {
        return mPresenceStatus != null ? mPresenceStatus : "";
    }

    public void setPresenceStatus(String presenceStatus) {
        mPresenceStatus = presenceStatus;
    }

    /**
     * True only when login and host are both non-null and not blank after trimming; a login
     * already containing "@" still needs a host here.
     */
    public boolean isJidValid() {
        return mLogin != null && !mLogin.trim().equals("") && mHost != null &&
            !mHost.trim().equals("");
    }

    /**
     * Gets JID (e.g. login@host)
     * 
     * @return JID
     */
    public String getJid() {
        // A login containing "@" is used whole and the host ignored; otherwise login "user" with
        // host "srv" gives "user@srv".
        return mLogin != null && mLogin.contains("@") ? mLogin : String.format("%s@%s", mLogin,
            mHost);
    }

    public XmppAccountType getType() {
        return mType;
    }

    public void setType(XmppAccountType type) {
        this.mType = type;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.mExpirationTime = expirationTime;
    }

    public byte[] getAvatar() {
        return mAvatar;
    }

    public void setAvatar(byte[] avatar) {
        this.mAvatar = avatar;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns whether ssl/tls should be enabled for this account
     * 
     * @return Flag indicating whether ssl/tls should be enabled for this account
     */
    public boolean isSslEnabled() {
        return mSslEnabled;
    }

    /**
     * Sets ssl/tls enabled or not
     * 
     * @param enabled Flag indicating whether ssl/tls should be enabled for this account
     */
    public void setSsl(boolean enabled) {
        mSslEnabled = enabled;
    }

    @Override
    public String toString() {
        // Example: login "user", host "srv", port 5222, resource "res", empty service name gives
        // "user@srv:5222/res"; the slash part and " sn:" part appear only when non-empty.
        String resource = !getResource().equals("") ? "/" + getResource() : "";
        String serviceName = !getServiceName().equals("") ? " sn:" + getServiceName() : "";
        return String.format("%s@%s:%s%s%s", getLogin(), getHost(), mPort, resource, serviceName);
    }

    /**
     * Combines the fields that equals compares, with the standard 31-multiplier combination. The
     * 64-bit id is folded into an int by XORing its high and low halves.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Going through the getters means a null host and an empty host hash alike, matching
        // equals.
        result = prime * result + ((getHost() == null) ? 0 : getHost().hashCode());
        result = prime * result + (int) (getId() ^ (getId() >>> 32));
        result = prime * result + ((getLogin() == null) ? 0 : getLogin().hashCode());
        result = prime * result + ((getPassword() == null) ? 0 : getPassword().hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the same four values as hashCode; the exact class must match, so a subclass
        // instance never equals a plain XmppAccount.
        if(this == obj) return true;

        if(obj == null) return false;

        if(getClass() != obj.getClass()) return false;

        XmppAccount other = (XmppAccount)obj;
        // Getters turn null into "", so an account with a null host equals one with an empty host.
        if(getHost() == null) {
            if(other.getHost() != null) return false;
        }
        else if(!getHost().equals(other.getHost())) return false;

        if(getId() != other.getId()) return false;

        if(getLogin() == null) {
            if(other.getLogin() != null) return false;
        }
        else if(!getLogin().equals(other.getLogin())) return false;

        if(getPassword() == null) {
            if(other.getPassword() != null) return false;
        }
        else if(!getPassword().equals(other.getPassword())) return false;

        return true;
    }

    /**
     * getType must be non-null here, since its ordinal fills account_type. Defaulted string
     * getters store "" for null fields, while token, name and avatar may go in as null; the SSL
     * flag is stored as 1 or 0.
     */
    public ContentValues toContentValues() {
        ContentValues content = new ContentValues();

        content.put("account_type", getType().ordinal());
        content.put("login", getLogin());
        content.put("passwd", getPassword());
        content.put("host", getHost());
        content.put("port", getPort());
        content.put("presence", getPresence());
        content.put("presence_text", getPresenceStatus());
        content.put("service_name", getServiceName());
        content.put("token", getToken());
        content.put("expiration_time", getExpirationTime());
        content.put("avatar", getAvatar());
        content.put("name", getName());
        content.put("ssl_enabled", isSslEnabled() ? 1 : 0);

        return content;
    }

    /**
     * Creates default XmppAccount with define settings for given account type
     * 
     * @param type Type of the account
     * @return XmppAccount with define defaults and unset credentials
     */
    public static XmppAccount createDefaultAccount(XmppAccountType type) {
        int presence = XmppPresence.PRESENCE_AVAILABLE;
        String host = null;
        int port = 5222;
        boolean sslEnabled = false;
        // Only host and SSL vary by type: GOOGLE gets its own host with SSL on, FACEBOOK and
        // PREDEFINED get fixed hosts without SSL, and CUSTOM keeps a null host so getHost returns
        // "" until one is set.
        switch (type) {
        case GOOGLE:
            host = "gmail.com";
            sslEnabled = true;
            break;
        case FACEBOOK:
            host = "facebook.com";
            break;
        case CUSTOM:
            //Empty values
            break;
        case PREDEFINED:
            host = "jabber.org";
            break;
        }

        XmppAccount account = new XmppAccount();
        account.setPresence(presence);
        account.setType(type);
        account.setHost(host);
        account.setPort(port);
        // Login and password stay unset, so isJidValid is false until a login is supplied, and for
        // CUSTOM a host as well.
        account.setServiceName("");
        account.setSsl(sslEnabled);
        account.setResource(DEFAULT_XMPP_RESOURCE);

        return account;
    }
}
