package cl.renvetor.settings.social;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.core.XmppManager;

/**
 * Wrapper representing an account, its login state and error which occurred on accounts last login.
 * 
 */
class XmppAccountWrapper {

    private XmppAccount mAccount;

    /**
     * Stays null until setLoginState is called; getLoginState then reports DISCONNECTED.
     */
    private XmppManager.XmppLoginState mLoginState;

    private XmppError mError;

    /**
     * Creates an instance.
     * 
     * @param account Account to wrap.
     */
    public XmppAccountWrapper(XmppAccount account) {
        mAccount = account;
    }

    /**
     * Returns wrapped account.
     * 
     * @return The {@link XmppAccount} instance.
     */
    XmppAccount getAccount() {
        return mAccount;
    }

    /**
     * Returns current login state or DISCONNECTED if login state has not been set.
     */
    XmppManager.XmppLoginState getLoginState() {
        return mLoginState == null ? XmppManager.XmppLoginState.DISCONNECTED : mLoginState;
    }

    /**
     * Sets login state.
     */
    void setLoginState(XmppManager.XmppLoginState state) {
        mLoginState = state;
    }

    /**
     * Returns {@link XmppError} which occurred on last login or null if login succeeded.
     */
    XmppError getError() {
        return mError;
    }

    /**
     * Sets error from last failed login or null if login succeeded.
     */
    void setError(XmppError error) {
        mError = error;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        // Equality depends only on the wrapped account. Two wrappers for the same account are
        // equal whatever their login state or error. The wrapped account must be non-null.
        XmppAccount account = ((XmppAccountWrapper) object).getAccount();
        return mAccount.equals(account);
    }
}
