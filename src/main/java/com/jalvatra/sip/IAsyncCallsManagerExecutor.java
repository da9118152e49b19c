/*
 * Declares an executor with open and close, posting of Runnables at once or after a delay in
 * milliseconds, a thread check that takes a function name, and void forms of the call operations,
 * so none of them hands a result back to its caller.
 */
package com.jalvatra.sip;

public interface IAsyncCallsManagerExecutor {
	
	public void open();
	public void close();
	public void checkIfMainHandlerThread(String function);

	public void post(int delayMillis, Runnable runnable);
	public void post(Runnable runnable);
	
	//async operations
	public void makeCall(ISipCall call);
	public void acceptCall(ISipCall call, boolean video);
	public void endCall(ISipCall call);
	public void transferCall(ISipCall call, SipUri destinationUri);
	public void transferCall(ISipCall call, ISipCall destination);
	public void sendDTMF(ISipCall call, String key);
	
	public void setCallHold(ISipCall call, boolean shouldHold);
	public void setCallRecord(ISipCall call, boolean shouldRecord);
	public void toggleVideoStream(ISipCall call);
}
