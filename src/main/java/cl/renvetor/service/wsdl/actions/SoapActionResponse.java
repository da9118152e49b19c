/*
 * Fixed result of a SOAP action, set once in the constructor: a status code such as
 * RESPONSE_CODE_OK or RESPONSE_CODE_FAILED, the response object and any exception.
 */
package cl.renvetor.service.wsdl.actions;

public class SoapActionResponse {

    public static int RESPONSE_CODE_OK = 1;

    public static int RESPONSE_CODE_FAILED = 2;

    private final int status;

    private final Object response;

    private final Exception exception;

    public SoapActionResponse(int status, Object response, Exception exception) {
        this.status = status;
        this.response = response;
        this.exception = exception;
    }

    public int getStatus() {
        return status;
    }

    public Object getResponse() {
        return response;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Delegates to the wrapped response, so the response must be non-null when this is called.
     */
    public String toString() {
        return response.toString();
    }
}
