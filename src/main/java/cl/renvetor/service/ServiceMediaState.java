/*
 * Integer codes 0 to 4 for a call's media state, kept as plain int constants with no enum or range
 * check.
 */
package cl.renvetor.service;

public class ServiceMediaState
{
    public final static int NONE = 0; 			// No media
    public final static int ACTIVE = 1; 		// The media is active
    public final static int LOCAL_HOLD = 2; 	// The media is local hold
    public final static int REMOTE_HOLD = 3; 	// The media is remotely hold / held by peer
    public final static int ERROR = 4;  		// The media has reported error (e.g. ICE negotiation)
}
