/*
 * Checked exception carrying an XmppError alongside the usual message and cause, stored by each
 * constructor. toString returns only the error's text, for example "XmppError: 7", leaving out
 * message and cause, and needs a non-null error.
 */
package cl.renvetor.service.xmpp;

public class XmppException extends Exception {

    private static final long serialVersionUID = -7428139938695879675L;

    private XmppError mError;

    public XmppException(XmppError error) {
        mError = error;
    }

    public XmppException(XmppError error, String message, Throwable cause) {
        super(message, cause);
        mError = error;
    }

    public XmppException(XmppError error, String message) {
        super(message);
        mError = error;
    }

    public XmppException(XmppError error, Throwable cause) {
        super(cause);
        mError = error;
    }

    public XmppError getError() {
        return mError;
    }

    @Override
    public String toString() {
        return mError.toString();
    }
}
