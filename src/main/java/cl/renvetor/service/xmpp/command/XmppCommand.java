/*
 * Base for XMPP operations. Each command keeps its target account and a priority, and a subclass's
 * execute() does the work against a given connection, reporting through the listener notifier
 * where needed.
 */
package cl.renvetor.service.xmpp.command;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.connection.XmppConnection;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;

/**
 * Command interface.
 *
 */
public abstract class XmppCommand {
	
	/**
	 * HIGH is 0 and LOW is 2. A command built without a priority gets NORMAL.
	 */
	public static final int PRIORITY_HIGH = 0;
	public static final int PRIORITY_NORMAL = 1;
	public static final int PRIORITY_LOW = 2;
	private int mPriority = PRIORITY_NORMAL;
	private XmppAccount mAccount;
	
	public XmppCommand(XmppAccount account){
		mAccount = account;
	}
	
	public XmppCommand(XmppAccount account, int priority){
		mAccount = account;
		mPriority = priority;
	}
	
	public int getPriority(){
		return mPriority;
	}
	
	public void setPriority(int priority){
		mPriority = priority;
	}
	
	public XmppAccount getAccount(){
		return mAccount;
	}
	
	/**
	 * Executes command.
	 * 
	 * @param connection
	 * @param listeners
	 * @throws XmppException 
	 */
    public abstract void execute(XmppConnection connection, XmppListenersNotifier listeners) throws XmppException;
}
