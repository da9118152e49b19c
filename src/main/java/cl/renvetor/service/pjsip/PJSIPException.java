/*
 * Checked exception for PJSIPManager failures, with or without a detail message.
 */
package cl.renvetor.service.pjsip;

public class PJSIPException extends Exception {
    private static final long serialVersionUID = 6834103837700138412L;

    public PJSIPException() {
    }

    public PJSIPException(String detailMessage) {
        super(detailMessage);
    }
}
