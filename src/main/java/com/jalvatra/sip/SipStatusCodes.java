/*
 * Holds the SIP response status codes as int constants and turns a code into a message for the
 * user through getReasonMessage. Most codes map to a fixed English phrase. Codes 403, 404, 480 and
 * 500 share one localized resource string, and 603 has its own, both read through the application
 * context. Codes 406 and 605 share one branch, and any unlisted code comes back as its decimal
 * number, so callers get a non-null message for every int.
 */
package com.jalvatra.sip;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;

/**
 * Collection of status codes used in SIP communication, as well as some additional methods that are used for conversion
 * between raw status codes and end user messages.
 * 
 */
public class SipStatusCodes {
	//@formatter:off
	/** 100 Trying */
	public static final int TRYING 						= 100;
	/** 180 Ringing */
    public static final int RINGING 					= 180;
    /** 181 Call Being Forwarded */
    public static final int CALL_BEING_FORWARDED 		= 181;
    /** 182 Call Queued */
    public static final int CALL_QUEUED 				= 182;
    /** 183 Session Progress */
    public static final int SESSION_PROGRESS 			= 183;
    /** 200 Ok */
    public static final int OK 							= 200;
    /** 202 Accepted */
    public static final int ACCEPTED 					= 202;

    /** 300 Multiple Choices */
    public static final int MULTIPLE_CHOICES 			= 300;
    /** 301 Moved Permanently */
    public static final int MOVED_PERMANENTLY			= 301;
    /** 302 Moved Temporarily */
    public static final int MOVED_TEMPORARILY 			= 302;
    /** 305 Use Proxy */
    public static final int USE_PROXY 					= 305;
    /** 380 Alternative Service */
    public static final int ALTERNATIVE_SERVICE 		= 380;

    /** 400 Bad Request */
    public static final int BAD_REQUEST 				= 400;
    /** 401 Unauthorized */
    public static final int UNAUTHORIZED 				= 401;
    /** 402 Payment Required */
    public static final int PAYMENT_REQUIRED 			= 402;
    /** 403 Forbidden */
    public static final int FORBIDDEN 					= 403;
    /** 404 Not Found */
    public static final int NOT_FOUND 					= 404;
    /** 405 Method Not Allowed */
    public static final int METHOD_NOT_ALLOWED 			= 405;
    /** 406 Not Acceptable */
    public static final int NOT_ACCEPTABLE 				= 406;
    /** 605 Not Acceptable */
    public static final int NOT_ACCEPTABLE2 			= 605;
    /** 407 Proxy Authentication Required */
    public static final int PROXY_AUTHENTICATION_REQUIRED = 407;
    /** 408 Request Timeout */
    public static final int REQUEST_TIMEOUT 			= 408;
    /** 409 Conflict */
    public static final int CONFLICT 					= 409;
    /** 410 Gone */
    public static final int GONE 						= 410;
    /** 411 Length Required */
    public static final int LENGTH_REQUIRED 			= 411;
    /** 413 Request Entity Too Large */
    public static final int REQUEST_ENTITY_TOO_LARGE 	= 413;
    /** 414 Request URI Too Long */
    public static final int REQUEST_URI_TOO_LONG 		= 414;
    /** 415 Unsupported Media Type */
    public static final int UNSUPPORTED_MEDIA_TYPE 		= 415;
    /** 416 Unsupported URI Scheme */
    public static final int UNSUPPORTED_URI_SCHEME 		= 416;
    /** 420 Bad Extension */
    public static final int BAD_EXTENSION 				= 420;
    /** 421 Extension Required */
    public static final int EXTENSION_REQUIRED 			= 421;
    /** 423 Interval Too Brief */
    public static final int INTERVAL_TOO_BRIEF 			= 423;
    /** 480 Temporary Unavailable */
    public static final int TEMPORARILY_UNAVAILABLE 	= 480;
    /** 481 CallOrTransaction Does Not Exist */
    public static final int CAL_OR_TRANSACTION_DOES_NOT_EXIST = 481;
    /** 482 Loop Detected */
    public static final int LOOP_DETECTED 				= 482;
    /** 483 Too Many Hops */
    public static final int TOO_MANY_HOPS 				= 483;
    /** 484 Address Incomplete */
    public static final int ADDRESS_INCOMPLETE 			= 484;
    /** 485 Ambiguous */
    public static final int AMBIGUOUS 					= 485;
    /** 486 Busy Here */
    public static final int BUSY_HERE 					= 486;
    /** 487 Request Terminated */
	public static final int REQUEST_TERMINATED 			= 487;
    /** 488 Not Acceptable Here */
	public static final int NOT_ACCEPTABLE_HERE 		= 488;
    /** 491 Request Pending */
	public static final int REQUEST_PENDING 			= 491;
    /** 493 Undecipherable */
	public static final int UNDECIPHERABLE 				= 493;

    /** 500 Server Internal Error */
    public static final int SERVER_INTERNAL_ERROR 		= 500;
    /** 501 Not Implemented */
    public static final int NOT_IMPLEMENTED 			= 501;
    /** 502 Bad Gateway */
    public static final int BAD_GATEWAY					= 502;
    /** 503 Service Unavailable */
    public static final int SERVICE_UNAVAILABLE 		= 503;
    /** 504 Server Timeout */
    public static final int SERVER_TIME_OUT 			= 504;
    /** 505 Version Not Supported */
    public static final int VERSION_NOT_SUPPORTED 		= 505;
    /** 513 Message Too Large */
    public static final int MESSAGE_TOO_LARGE 			= 513;

    /** 600 Busy Everywhere */
    public static final int BUSY_EVERYWHERE 			= 600;
    /** 603 Decline */
    public static final int DECLINED 					= 603;
    /** 604 Does Not Exist Anywhere */
    public static final int DOES_NOT_EXIST_ANYWHERE 	= 604;
	//@formatter:on

    /**
     * Returns string user message based on status code
     * 
     * @param statusCode
     *            status code value
     * @return reason message associated with code
     */
    public static String getReasonMessage(int statusCode) {
        // Every branch, including default, assigns message before it breaks, so the variable is
        // definitely assigned at the return and is never left null.
        String message;
        // The constants are compile-time int constants, so they can serve as case labels; a second
        // label with the same value would not compile, which keeps each code mapped to exactly one
        // branch.
        switch (statusCode) {
        // The 1xx provisional responses map straight to their reason phrase.
        case TRYING:
            message = "Trying";
            break;
        case RINGING:
            message = "Ringing";
            break;
        case CALL_BEING_FORWARDED:
            message = "Call Being Forwarded";
            break;
        case CALL_QUEUED:
            message = "Call Queued";
            break;
        case SESSION_PROGRESS:
            message = "Session Progress";
            break;
        // The 2xx success codes map to their reason phrase in the same way.
        case OK:
            message = "Ok";
            break;
        case ACCEPTED:
            message = "Accepted";
            break;
        // The 3xx redirection codes map to fixed phrases.
        case MULTIPLE_CHOICES:
            message = "Multiple Choices";
            break;
        case MOVED_PERMANENTLY:
            message = "Moved Permanently";
            break;
        case MOVED_TEMPORARILY:
            message = "Moved Temporarily";
            break;
        case USE_PROXY:
            message = "Use Proxy";
            break;
        case ALTERNATIVE_SERVICE:
            message = "Alternative Service";
            break;
        // The 4xx client errors start here; most keep their reason phrase, but a few below swap it
        // for a localized user message.
        case BAD_REQUEST:
            message = "Bad Request";
            break;
        case UNAUTHORIZED:
            message = "Unauthorized";
            break;
        case PAYMENT_REQUIRED:
            message = "Payment Required";
            break;
        // 403 shows the cannot_make_call resource text instead of a phrase; getText returns a
        // CharSequence, hence toString. This branch needs the static application context to be
        // available whenever a 403 is converted.
        case FORBIDDEN:
            message = VippieApplication.getContext().getText(R.string.cannot_make_call).toString();
            break;
        // 404 yields the same cannot_make_call text as 403, so the returned message alone does not
        // tell these two codes apart.
        case NOT_FOUND:
            message = VippieApplication.getContext().getText(R.string.cannot_make_call).toString();
            break;
        case METHOD_NOT_ALLOWED:
            message = "Method Not Allowed";
            break;
        // 605 has no statements and no break, so it falls through into the 406 branch; both codes
        // return "Not Acceptable".
        case NOT_ACCEPTABLE2:
        case NOT_ACCEPTABLE:
            message = "Not Acceptable";
            break;
        case PROXY_AUTHENTICATION_REQUIRED:
            message = "Proxy Authentication Required";
            break;
        case REQUEST_TIMEOUT:
            message = "Request Timeout";
            break;
        case CONFLICT:
            message = "Conflict";
            break;
        case GONE:
            message = "Gone";
            break;
        case LENGTH_REQUIRED:
            message = "Length Required";
            break;
        case REQUEST_ENTITY_TOO_LARGE:
            message = "Request Entity Too Large";
            break;
        case REQUEST_URI_TOO_LONG:
            message = "Request URI Too Long";
            break;
        case UNSUPPORTED_MEDIA_TYPE:
            message = "Unsupported Media Type";
            break;
        case UNSUPPORTED_URI_SCHEME:
            message = "Unsupported URI Scheme";
            break;
        case BAD_EXTENSION:
            message = "Bad Extention";
            break;
        case EXTENSION_REQUIRED:
            message = "Extension Required";
            break;
        case INTERVAL_TOO_BRIEF:
            message = "Interval Too Brief";
            break;
        // 480 also yields the shared cannot_make_call resource text rather than its reason phrase,
        // and it reads the application context in the same way.
        case TEMPORARILY_UNAVAILABLE:
            message = VippieApplication.getContext().getText(R.string.cannot_make_call).toString();
            break;
        case CAL_OR_TRANSACTION_DOES_NOT_EXIST:
            message = "Call Or Transaction Does Not Exist";
            break;
        case LOOP_DETECTED:
            message = "Loop Detected";
            break;
        case TOO_MANY_HOPS:
            message = "Too Many Hops";
            break;
        case ADDRESS_INCOMPLETE:
            message = "Address Incomplete";
            break;
        case AMBIGUOUS:
            message = "Ambiguous";
            break;
        case BUSY_HERE:
            message = "Busy Here";
            break;
        case REQUEST_TERMINATED:
            message = "Request Terminated";
            break;
        case NOT_ACCEPTABLE_HERE:
            message = "Not Acceptable Here";
            break;
        case REQUEST_PENDING:
            message = "Request Pending";
            break;
        case UNDECIPHERABLE:
            message = "Undecipherable";
            break;
        // Among the 5xx codes, only 500 is replaced by the cannot_make_call text; the other server
        // errors keep their reason phrases.
        case SERVER_INTERNAL_ERROR:
            message = VippieApplication.getContext().getText(R.string.cannot_make_call).toString();
            break;
        case NOT_IMPLEMENTED:
            message = "Not Implemented";
            break;
        case BAD_GATEWAY:
            message = "Bad Gateway";
            break;
        case SERVICE_UNAVAILABLE:
            message = "Service Unavailable";
            break;
        case SERVER_TIME_OUT:
            message = "Server Timeout";
            break;
        case VERSION_NOT_SUPPORTED:
            message = "Version Not Supported";
            break;
        case MESSAGE_TOO_LARGE:
            message = "Message Too Large";
            break;
        // The 6xx global failures start here; 600 and 604 keep fixed phrases.
        case BUSY_EVERYWHERE:
            message = "Busy Everywhere";
            break;
        // 603 is the only code that uses the destination_reject_call resource, so a declined call
        // reads differently from the cannot_make_call group.
        case DECLINED:
            message = VippieApplication.getContext().getText(R.string.destination_reject_call).toString();
            break;
        case DOES_NOT_EXIST_ANYWHERE:
            message = "Does Not Exist Anywhere";
            break;
        // Any code without a case falls back to its decimal text. For example, 499 returns "499",
        // and 0 or -1 return "0" or "-1"; the method has no range check and throws nothing for
        // unknown codes.
        default:
            message = String.valueOf(statusCode);
        }
        
        // The result is either a literal, a resource string or the numeric fallback; only the
        // resource branches depend on the application context.
        return message;
    }

}
