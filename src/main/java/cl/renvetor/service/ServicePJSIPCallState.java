/*
 * Integer codes 0 to 6 for the stages of a SIP call session, in the order a call normally moves
 * through them. They are plain ints, so nothing checks that a stored value is within range.
 */
package cl.renvetor.service;

public class ServicePJSIPCallState
{
    public final static int IDLE = 0; 			// Invitation not sent/received or call has been disconnected
    public final static int CALLING = 1; 		// Outgoing call initialized; Remote party's call indication (e.g. INVITE is received but not yet answered)
    public final static int INCOMING = 2;		// Incoming call indicated but not yet answered
    public final static int EARLY = 3; 			// Response to incoming call sent with provisional status code (e.g. 180)
    public final static int CONNECTING = 4;		// The final response to INVITE has been sent or received, but ACK not yet received
    public final static int CONFIRMED = 5; 		// Session established
    public final static int DISCONNECTED = 6;	// Session terminated
}
