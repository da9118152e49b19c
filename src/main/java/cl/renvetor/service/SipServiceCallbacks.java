/*
 * Shared string names for the broadcasts the SIP service sends and the extras they carry. Action
 * names are prefixed with cl.renvetor and passed to new Intent, as SipService does with the
 * service-ready actions. Each extra key's value is its own name. Nothing here ties an extra to an
 * action, so the sender and the receiver must use the same constants.
 */
package cl.renvetor.service;

public class SipServiceCallbacks
{
    /* Common parameters */
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";
    public static final String EXTRA_URI = "EXTRA_URI";

    /* Registration Action ID */
    public static final String INTENT_REGSTATE_CHANGED = "cl.renvetor.REGSTATE_CHANGED";
    public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";
    public static final String EXTRA_REGSTATE_INFO = "EXTRA_REGSTATE_INFO";
    
    /* Call Action ID */
    public static final String INTENT_CALLSTATE_CHANGED = "cl.renvetor.CALLSTATE_CHANGED";
    public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";
    /**
     * EXTRA_CALLSTATE and EXTRA_CALL_STATE are distinct keys: a value put under one is not found
     * under the other, so the sender and the reader must use the same one.
     */
    public static final String EXTRA_CALL_STATE = "EXTRA_CALL_STATE";

    /* Media State Action ID */
    public static final String INTENT_AUDIO_MEDIA_STATE_CHANGED = "cl.renvetor.MEDIASTATE_CHANGED";
    public static final String EXTRA_AUDIO_MEDIA_STATE = "EXTRA_AUDIO_MEDIA_STATE";

    /**
     * The action string reads VIDEOMODE_CHANGED rather than matching the constant's name;
     * receivers filter on the string value.
     */
    public static final String INTENT_VIDEO_MEDIA_STATE_CHANGED = "cl.renvetor.VIDEOMODE_CHANGED";
    public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";

    /* IncomingCall Action ID */
    public static final String INTENT_INCOMING_CALL = "cl.renvetor.INCOMING_CALL";
    public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
    public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";

    /* MWI Action ID */
    public static final String INTENT_MWI = "cl.renvetor.MWI";

    /* Remote Video Offer Action ID */
    public static final String INTENT_REMOTE_VIDEO_OFFER = "cl.renvetor.INTENT_REMOTE_VIDEO_OFFER";
    public static final String EXTRA_IS_VIDEO_CALL_REQUESTED = "EXTRA_IS_VIDEO_CALL_REQUESTED";

    ////////////////////////////////////    
    // Message
    public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";
    public static final String EXTRA_MESSAGE_FROM = "EXTRA_MESSAGE_FROM";
    public static final String EXTRA_MESSAGE_TO = "EXTRA_MESSAGE_TO";
    public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";

    /* Message received Action ID */
    public static final String INTENT_MESSAGE_RECEIVED = "cl.renvetor.MESSAGE_RECEIVED";

    /* Message status response Action ID */
    public static final String INTENT_MESSAGE_SEND_STATUS = "cl.renvetor.MESSAGE_SEND_STATUS";

    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    public static final String EXTRA_MESSAGE_CONFIRMATION_ID = "EXTRA_MESSAGE_CONFIRMATION_ID";
    public static final String INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST = "cl.renvetor.SIP_PRESENCE_SUBSCRIPTION_REQUEST";
    public static final String INTENT_SIP_PRESENCE = "cl.renvetor.SIP_PRESENCE";
    /**
     * SipService.notifyServiceReady sends INITED after its init built the stack, and
     * ALREADY_INITED when an INIT found the stack already running.
     */
    public static final String INTENT_SERVICE_INITED = "cl.renvetor.SERVICE_INITED";
    public static final String INTENT_SERVICE_ALREADY_INITED = "cl.renvetor.SERVICE_ALREADY_INITED";
}
