/*
 * Carries the outcome of one HTTP action to its caller: a Status plus either parsed result strings
 * or, for errors, a message resource id or text and the cause.
 */
package cl.renvetor.http;

/**
 * Result of an {@link IHttpAction}: a status and, when OK, the values parsed from the response
 * body. On failure it keeps the message and the error that caused it.
 */
public class HttpActionResponse {

	public enum Status {
		OK, FAIL, AUTH_FAIL
	}

	private final Status mStatus;
	private final String[] mResults;
	private final int mMsgResId;
	private final String mMsg;
	private final Throwable mError;

	public HttpActionResponse(Status status) {
		// Uses an empty array rather than null, so getResults().length is 0.
		this(status, new String[0]);
	}

	public HttpActionResponse(Status status, String... results) {
		mStatus = status;
		// The varargs array is stored as given and getResults returns that same array, so a change
		// made by a caller shows in this response.
		mResults = results;
		mMsgResId = 0;
		mMsg = null;
		mError = null;
	}

	public HttpActionResponse(Status status, int msgResId, Throwable t) {
		mStatus = status;
		mResults = new String[0];
		mMsgResId = msgResId;
		mMsg = null;
		mError = t;
	}

	public HttpActionResponse(Status status, String msg, Exception e) {
		mStatus = status;
		mResults = new String[0];
		mMsgResId = 0;
		mMsg = msg;
		mError = e;
	}

	public Status getStatus() {
		return mStatus;
	}

	public String[] getResults() {
		return mResults;
	}

	@Override
	public String toString() {
		return String.format("%s msgResId=%d msg=%s error=%s", mStatus, mMsgResId, mMsg, mError);
	}
}
