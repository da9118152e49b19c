/*
 * Holds one message with its address, body, date, numeric type, bit-flag status and an optional
 * confirmation type and id. Status flags are combined with OR and cleared with AND-NOT, and
 * setState also sets the flags that a later delivery stage implies. A body may start with a
 * confirmation prefix such as ~[1:42], which wrappConfirmationId writes. parseMessage strips that
 * prefix back into a confirmation type and id while it builds an AndroidMessage.
 */
package com.jalvatra.messages;

import cl.renvetor.messages.AndroidMessage;

import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.util.Uri;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message
{

	public static final int CONF_DELIVERY_REQUEST = 1;
	public static final int CONF_DELIVERY_RESPONSE = 2;
	public static final int CONF_DISPLAY = 3;
	
	/**
	 * Group 1 is the confirmation type, group 2 the id and group 3 the remaining body; only
	 * unsigned digits match, so a prefix written with a negative id is not recognized.
	 */
	public static final String confirmationRegex = "^~\\[([0-9]+):([0-9]+)\\](.*)";
	public static final String confirmationFormat = "~[%d:%d]";
	
	public static class Type
	{
		/**
		 * Represents regular SMS message.
		 */
		public static final int SMS  = 0;
		
		/**
		 * Represents message based on XMPP/Jabber technology. 
		 */
		public static final int XMPP = 1;
	}
	
	/**
	 * Status values are bit flags combined in one int; INCOMING is 0, so incoming only means the
	 * OUTGOING bit is clear, and isState(INCOMING) is always false.
	 */
	public static class Status
	{
		public static final int INCOMING  = 0x0000;
		public static final int READ      = 0x0002;
		public static final int OUTGOING  = 0x0001;
		public static final int SENT      = 0x0004;
		public static final int DELIVERED = 0x0008;
		public static final int DISPLAYED = 0x0010;
		public static final int ERROR = 0x0020;
	}
	
	public static final int DIRECTION_OUTGOING = 1;
	public static final int DIRECTION_INCOMING = 0;
	
	private long mId;
	private int  mType;
	private String mAddress;
	private String mBody;
	private Date mDate;
	private int  mStatus;
	private long mConfId;
	private int mConfType;
		
	protected Message(long id, int type, String address, String body, Date date, int status, long confId)
	{
		this.mId = id;
		this.mType = type;
		this.mAddress = address;
		this.mBody = body;
		this.mDate = date;
		this.mStatus = status;
		this.mConfId = confId;
	}
	
	public long getId()
	{
		return mId;
	}

	public void setId(long id)
	{
		this.mId = id;
	}

	public int getType()
	{
		return mType;
	}

	protected void setType(int type)
	{
		this.mType = type;
	}

	public String getAddress()
	{
		return mAddress;
	}

	protected void setAddress(String address)
	{
		this.mAddress = address;
	}

	public String getBody()
	{
		return mBody;
	}

	protected void setBody(String body)
	{
		this.mBody = body;
	}

	public Date getDate()
	{
		return mDate;
	}

	public void setDate(Date date)
	{
		this.mDate = date;
	}

	public int getStatus()
	{
		return mStatus;
	}

	protected void setSatus(int status)
	{
		this.mStatus = status;
	}
	
	public boolean isRead()
	{
		return (mStatus & Status.READ) != 0;
	}
	
	public void setAsRead(boolean value)
	{
		if (value)
			mStatus = setBits(mStatus, Status.READ);
		else
			mStatus = clearBits(mStatus, Status.READ);
	}
	
	/**
	 * Each stage also sets the earlier ones through recursion: setState(DISPLAYED) sets SENT and
	 * DELIVERED, then with no break falls into the DELIVERED case, which sets SENT again, so the
	 * status gains 0x04|0x08|0x10 = 0x1C.
	 */
	public void setState(int status)
	{
		switch (status)
		{
		case Status.DISPLAYED:
			setState(Status.DELIVERED);
		case Status.DELIVERED:
			setState(Status.SENT);
		}
		mStatus = setBits(mStatus, status);
	}
	
	public void removeState(int status)
	{
		mStatus = clearBits(mStatus, status);
	}
	
	public boolean isState(int status)
	{
		return (mStatus & status) != 0;
	}
	
	protected int setBits(int from, int what)
	{
		return from | what;
	}
	
	protected int clearBits(int from, int what)
	{
		return from & (~what) ;
	}
	
	public int getDirection()
	{
		return (mStatus & Status.OUTGOING) != 0 ? DIRECTION_OUTGOING : DIRECTION_INCOMING; 
	}
	
	@Override
	public String toString()
	{
		return String.format("id: %d address: %s body: %s isRead: %b isSent: %b", mId, mAddress, mBody, isRead(), isState(Status.SENT));
	}
	
	public static int determineMessageTypeFromUriScheme(Uri uri)
	{
		// Only the exact lowercase scheme "xmpp" selects XMPP; any other scheme, including a null
		// one, gives SMS.
		if ("xmpp".equals(uri.getScheme()))
			return Type.XMPP;
		else
			return Type.SMS;
	}
	
	public static String wrappConfirmationId(int type, long id)
	{
		return String.format(confirmationFormat, type, id);
	}

	/**
	 * DOTALL lets group 3 carry a multi-line body. For "~[1:42]hi" the result has confirmation
	 * type 1 and body "hi", and 42 is passed as the last constructor argument; a digit run too
	 * large for int or long makes parsing throw NumberFormatException.
	 */
	public static Message parseMessage(int type, ISipMessagesManager.Message message)
	{
		Message parsed = null;
		
		Pattern p = Pattern.compile(confirmationRegex, Pattern.DOTALL);
		Matcher m = p.matcher(message.getBody());
		
		if (m.find())
		{
			//parsed successfully
			if (m.groupCount() == 3)
			{
				parsed = new AndroidMessage(-1, type, message.getUri().getUser(), m.group(3), message.getDate(), Status.INCOMING, null, Long.parseLong(m.group(2))); 
				parsed.setConfType(Integer.parseInt(m.group(1)));
			}
		}
		else
		{
			// A body without the prefix is kept whole, with -1 as the last constructor argument
			// and the confirmation type not set here.
			parsed = new AndroidMessage(-1, type, message.getUri().getUser(), message.getBody(), message.getDate(), Status.INCOMING, null, -1);
		}
		
		return parsed;
	}
	
	public long getConfId()
	{
		return mConfId;
	}

	public void setConfId(long confId)
	{
		this.mConfId = confId;
	}

	public int getConfType()
	{
		return mConfType;
	}

	public void setConfType(int confType)
	{
		this.mConfType = confType;
	}
}
