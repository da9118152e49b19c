package com.jalvatra.sip;

import com.jalvatra.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base implementation of {@link ISiplinkManager} exchanging SIPLINK commands as SIP text messages
 *
 */
public abstract class AbstractSiplinkManager implements ISiplinkManager  {
	
	/**
	 * Constructor
	 */
	protected AbstractSiplinkManager() {
		// Listeners are called in the order they were registered.
		mListeners = new LinkedList<ISiplinkManager.SiplinkManagerListener>();
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.sip.ISiplinkManager#registerListener(com.jalvatra.sip.ISiplinkManager.SiplinkManagerListener)
	 */
	@Override
	public void registerListener(SiplinkManagerListener listener) {
		// Registering the same listener twice is ignored, so each listener gets one callback per
		// event.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.sip.ISiplinkManager#unregisterListener(com.jalvatra.sip.ISiplinkManager.SiplinkManagerListener)
	 */
	@Override
	public void unregisterListener(SiplinkManagerListener listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * Open the siplink manager
	 * @param sipManager the {@link ISipManager}
	 */
	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
	}
	
	/**
	 * Close the siplink manager
	 */
	protected void close() {
		mSipManager = null;
	}

	/**
	 * Returns the {@link ISipManager}
	 * @return the <c>ISipManager</c>
	 */
	protected ISipManager getSipManager() {
		return mSipManager;
	}
	
	/**
	 * Set current account message id
	 * @param messageId the messageId of the currently opened account  
	 */
	protected void setMessagId(String messageId) {
		mMessageId = messageId;
	}
	
	/**
	 * Get current account message id
	 * @return messageId the messageId of the currently opened account
	 */
	protected String getMessagId() {
		return mMessageId;
	}
	
	/* (non-Javadoc)
	 * @see com.jalvatra.sip.ISiplinkManager#checkRate(java.lang.String)
	 */
	@Override
	public void checkRate(String number) throws SiplinkException {
		// The number is inserted as given; for example, "123" yields "SIPLINK_COMMAND : Check rate
		// : 123".
		final String COMMAND = String.format("SIPLINK_COMMAND : Check rate : %s", number);
		sendMessage(COMMAND);
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.sip.ISiplinkManager#getSmsMessages()
	 */
	@Override
	public void getSmsMessages() throws SiplinkException {
		final String COMMAND = "SIPLINK_COMMAND : Get SMS messages";
		sendMessage(COMMAND);
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.sip.ISiplinkManager#getVoicemailMessages()
	 */
	@Override
	public void getVoicemailMessages() throws SiplinkException {
		final String COMMAND = "SIPLINK_COMMAND : Get VoiceMail messages";
		sendMessage(COMMAND);
	}

	/* (non-Javadoc)
	 * @see com.jalvatra.sip.ISiplinkManager#getAccount()
	 */
	@Override
	public void getAccount() throws SiplinkException {
		Log.d("AbstractSiplinkManager force message to obtain account state");
		final String COMMAND = "SIPLINK_COMMAND : Get account";
		sendMessage(COMMAND);
	}
	
	/**
	 * Parse SIPLINK command
	 * @param message the received command text
	 * @return the parsed message; type 0 if the command is unknown
	 */
	public static SiplinkMessage parse(final String message) {
		// Type codes 1 to 5 must match the cases in onSiplinkMessage. Type 0 marks an unknown
		// command and is dropped there.
		int type = 0;
		String info = null;
		
		// Field 0 is the prefix, field 1 the command name and field 2 the payload. For example,
		// "SIPLINK_COMMAND : Rate : 0.05" gives "rate", type 3 and info "0.05". A message with no
		// ':' or no payload field leaves info null.
		String[] parts = message.split(":");
		if (parts.length > 1) {
			// The name is lowercased before comparing, so the command constants must stay
			// lowercase.
			String commandName = parts[1].trim().toLowerCase();
			if (commandName.equals(ACCOUNT_STATE)) {
				type = 1;
			} else if (commandName.equals(CALL_COST)) {
				type = 2;
			} else if (commandName.equals(RATE)) {
				type = 3;
			} else if (commandName.equals(GET_VOICEMAIL_MESSAGES)) {
				type = 4;
			} else if (commandName.equals(GET_SMS_MESSAGES)) {
				type = 5;
			}
			
			if (parts.length > 2) {
				info = "";
				// sms payload may itself contain ':' so the remaining parts are joined back
				if (type == 5) {
					// Each piece is trimmed before rejoining, so spaces around an inner ':' are
					// lost: "a : b" in the payload comes back as "a:b".
					for (int index = 2; index < parts.length; index++) {
						info += parts[index].trim();
						if (index < parts.length - 1) {
							info += ":";
						}
					}
				} else {
					// Other types keep only the third field, and anything after a further ':' is
					// dropped.
					info = parts[2].trim();
				}
			}
		}
		return new SiplinkMessage(type, info);
	}
	
    /**
     * Send a message to JalvaTra
     * @param message the message to be sent
     * @throws SiplinkException if an error occurred
     */
    protected void sendMessage(final String message) throws SiplinkException {
    	try {
        	// Any failure here, including a null manager before open or after close, surfaces as
        	// SiplinkException.
        	AbstractSipMessagesManager messagesManager = (AbstractSipMessagesManager) mSipManager.getMassagesManager();
        	// This is a plain-text message to the fixed "jalvatra" URI. It carries the id set by
        	// setMessagId, which is null until set.
        	ISipMessagesManager.Message m = new ISipMessagesManager.Message("text/plain", new SipUri("jalvatra", ""), mMessageId, message);
        	messagesManager.sendMessage(m, -1L);
    	} catch (Exception e) {
    		throw new SiplinkException(e);
    	}
    }

	/**
	 * This function is to be called when receiving a siplink type message
	 * @param siplinkMessage the message received
	 */
	protected void onSiplinkMessage(SiplinkMessage siplinkMessage) {
		// Type 0 and any other unlisted code fall through without effect.
		switch (siplinkMessage.getType()) {
		case 1:
			onAccountState(siplinkMessage.getInfo());
			break;
		case 2:
			onCallCost(siplinkMessage.getInfo());
			break;
		case 3:
			onRate(siplinkMessage.getInfo());
			break;
		case 5: {
			// A null list means the XML could not be parsed or had no sms_messages element, and
			// nothing is delivered then.
			List<SmsMessage> smsMessages = parseSMSMessages(siplinkMessage.getInfo());
			if (smsMessages != null) {
				onSmsMessages(smsMessages);
			}
			break;
		}
		case 4:
			Log.w("SIPLINK_COMMAND + voicemail messages NOT IMPLEMENTED!");
			break;
		}
	}
	
	/**
	 * Trigger event on siplink manager listeners unifying script response of account state
	 * @param info the string with account state
	 */
	protected void onAccountState(String info) {
		for (SiplinkManagerListener listener : mListeners) {
			listener.onAccountState(this, info);
		}
	}
	
	/**
	 * Trigger event on siplink manager listeners unifying script response of rate command
	 * @param info the string with rate info
	 */
	protected void onRate(String info) {
		// The RateInfo is built once and the same instance is passed to every listener.
		RateInfo rate = RateInfo.buildRateInfo(info);
		for (SiplinkManagerListener listener : mListeners) {
			listener.onRate(this, rate);
		}
	}
	
	/**
	 * Trigger event on siplink manager listeners unifying script response of call cost command
	 * @param info the string with call cost info
	 */
	protected void onCallCost(String info) {
		for (SiplinkManagerListener listener : mListeners) {
			listener.onCallCost(this, info);
		}
	}
	
	/**
	 * Deliver the parsed sms messages to the messages manager as new messages
	 * @param smsMessages the parsed sms messages
	 */
	protected void onSmsMessages(List<SmsMessage> smsMessages) {
		// Each SMS is injected as an incoming message with no content type or id, keeping the
		// parsed sender, body and delivery date.
		AbstractSipMessagesManager mm = (AbstractSipMessagesManager) mSipManager.getMassagesManager();
		for (SmsMessage smsMessage : smsMessages) {
			ISipMessagesManager.Message message = new ISipMessagesManager.Message(null, smsMessage.mFrom, null, smsMessage.mBody, smsMessage.mDate);
			mm.onNewMessage(message);
		}
	}
	
	/**
	 * Parse string information in to a list of {@link SmsMessage}(s)
	 * @param info the information in xml format
	 * @return the builded list of <c>SmsMessage</c>(s) or null
	 */
	private List<SmsMessage> parseSMSMessages(String info) {
		// The list stays null when parsing throws; the error is only logged.
		List<SmsMessage> messages = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // never resolve external entities of the received document
	        xr.setEntityResolver(new EntityResolver() {
	        	@Override
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	        SmsContentHandler smsContentHandler = new SmsContentHandler();
	        xr.setContentHandler(smsContentHandler);
	        // The payload is encoded as UTF-8 bytes before parsing.
	        xr.parse(new InputSource(new ByteArrayInputStream(info.getBytes("UTF-8"))));
	        messages = smsContentHandler.getMessages();
		} catch (Exception e) {
			Log.e(e);
		}			
		return messages;
	}

	/**
	 * {@link DefaultHandler} implementation for parsing sms messages
	 *
	 */
	static public class SmsContentHandler extends DefaultHandler {
		/**
		 * Each handler has its own formatter, since SimpleDateFormat holds parse state. KK is the
		 * 0 to 11 hour, so the aa AM/PM marker is what tells morning from afternoon.
		 */
		DateFormat mDateFormat;
		private int mTag;
		private String mFrom;
		private String mTo;
		private Date mDate;
		private String mBody;
		private List<SmsMessage> mMessages;

		public SmsContentHandler() {
			mDateFormat  = new SimpleDateFormat("MM/dd/yyyy KK:mm:ss aa");
			mMessages = null;
		}
		
		@Override
		public void startDocument() {
			mTag = TAG_NONE;
		}
		
		@Override
		public void endDocument() {
			mTag = TAG_NONE;
		}
		
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) {
			// mTag records the element whose text is expected next. Any unrecognised element
			// resets it, so that element's text is ignored.
			if (localName.equals(AbstractSiplinkManager.TAG_SMS_MESSAGES)) {
				mTag = TAG_SMS_MESSAGES;
				// A fresh list is started for each sms_messages element.
				mMessages = new LinkedList<SmsMessage>();
			} else if (localName.equals(AbstractSiplinkManager.TAG_SMS_MESSAGE)) {
				mTag = TAG_SMS_MESSAGE;
				// These fields are cleared per message, so values from the previous message never
				// carry into the next one.
				mFrom = null;
				mTo = null;
				mDate = null;
				mBody = null;
			} else if (localName.equals(AbstractSiplinkManager.TAG_FROM_NUMBER)) {
  				mTag = TAG_FROM_NUMBER;
  			} else if (localName.equals(AbstractSiplinkManager.TAG_TO_NUMBER)) {
  				mTag = TAG_TO_NUMBER;
  			} else if (localName.equals(AbstractSiplinkManager.TAG_DELIVERY_TIME)) {
  				mTag = TAG_DELIVERY_TIME;
  			} else if (localName.equals(AbstractSiplinkManager.TAG_SMS_TEXT)) {
  				mTag = TAG_SMS_TEXT;
  			} else {
				mTag = TAG_NONE;
			}
		}
		
		@Override
		public void endElement(String namespaceURI, String localName, String qName) {
			mTag = TAG_NONE;
			if (localName.equals(AbstractSiplinkManager.TAG_SMS_MESSAGE)) {
				// The message is emitted when its element closes, using whatever fields were seen;
				// fields that never appeared stay null.
				SmsMessage message = new SmsMessage(SipUri.parse(mFrom), SipUri.parse(mTo), mDate, mBody);
				mMessages.add(message);
				Log.v("SIPLINK_COMMAND SMS parsed: " + message);
			}
			
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			switch (mTag) {
			case TAG_FROM_NUMBER:
				mFrom = new String(ch, start, length);
				break;
			case TAG_TO_NUMBER:
				mTo = new String(ch, start, length);
				break;
			case TAG_DELIVERY_TIME:
				try {
					// An unparseable time is logged and leaves the date null for this message.
					mDate = mDateFormat.parse(new String(ch, start, length));
				} catch (ParseException e) {
					Log.e(e);
				}
				break;
			case TAG_SMS_TEXT:
				mBody = (mBody == null ? "" : mBody) + new String(ch, start, length);
				break;
			default:
			}
		}		

		/**
		 * Obtain the parsed messages
		 * @return the parsed messages or null if no sms_messages element was found
		 */
		public List<SmsMessage> getMessages() {
			return mMessages;
		}
		
		private static final int TAG_NONE = 0;
		private static final int TAG_SMS_MESSAGES = 1;
		private static final int TAG_SMS_MESSAGE = 2;
		private static final int TAG_FROM_NUMBER = 3;
		private static final int TAG_TO_NUMBER = 4;
		private static final int TAG_DELIVERY_TIME = 5;
		private static final int TAG_SMS_TEXT = 6;

	}
	
	/**
	 * Simple SMS message
	 *
	 */
	public static class SmsMessage {
		public final SipUri mFrom;
		public final SipUri mTo;
		public final Date mDate;
		public final String mBody;
		
		SmsMessage(SipUri from, SipUri to, Date date,
				String body) {
			mFrom = from;
			mTo = to;
			mDate = date;
			mBody = body;
		}
		
		@Override
		public String toString() {
			return "form: " + mFrom + " to: " + mTo + " date: " + mDate + "\n" + mBody;
		}

		
	};

	/**
	 * These are compared against the lowercased command name, so they must be lowercase.
	 */
	private static final String ACCOUNT_STATE = "account state";
	private static final String CALL_COST = "last call cost";
	private static final String RATE = "rate";
	private static final String GET_VOICEMAIL_MESSAGES = "voicemail messages";
	private static final String GET_SMS_MESSAGES = "sms messages";
	
	/**
	 * Element names are matched exactly against localName.
	 */
	private static final String	TAG_SMS_MESSAGES = "sms_messages";
	private static final String	TAG_SMS_MESSAGE = "sms_message";
	private static final String TAG_FROM_NUMBER = "from_number";
	private static final String TAG_TO_NUMBER = "to_number";
	private static final String TAG_DELIVERY_TIME = "delivery_time";
	private static final String TAG_SMS_TEXT = "sms_text";
	
	private ISipManager mSipManager;
	private String mMessageId = null;
	
	private List<SiplinkManagerListener> mListeners;
}
