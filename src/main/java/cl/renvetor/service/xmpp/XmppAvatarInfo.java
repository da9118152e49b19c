package cl.renvetor.service.xmpp;

/**
 * Xmpp Avatar Info
 */
public class XmppAvatarInfo {

    private String mJid;

    private String mHash;

    private String mUrl;

    /**
     * This form leaves the URL null.
     */
    public XmppAvatarInfo(String jid, String hash) {
        mJid = jid;
        mHash = hash;
    }

    public XmppAvatarInfo(String jid, String hash, String url) {
        mJid = jid;
        mHash = hash;
        mUrl = url;
    }

    /**
     * Returns Jid to which this Avatar Information relates to
     * 
     * @return JID
     */
    public String getJid() {
        return mJid;
    }

    /**
     * Returns hash of the avatar
     * 
     * @return hash
     */
    public String getHash() {
        return mHash;
    }

    /**
     * Returns URL of the avatar
     * 
     * @return URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Missing fields print as "null".
     */
    @Override
    public String toString() {
        return String.format("jid: %s hash: %s url: %s", mJid, mHash, mUrl);
    }
}
