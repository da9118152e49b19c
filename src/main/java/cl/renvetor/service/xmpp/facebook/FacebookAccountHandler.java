/*
 * Account handler that sends presence changes for a Facebook account by scheduling a
 * FacebookPresenceCommand. Under mLock it calls throwIfNotRegistered before anything is scheduled.
 * Exceptions raised while building or scheduling the command are logged rather than thrown.
 */
package cl.renvetor.service.xmpp.facebook;

import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.command.XmppCommand;
import cl.renvetor.service.xmpp.connection.IXmppConnectionStateHandler;
import cl.renvetor.service.xmpp.core.XmppAccountHandler;
import cl.renvetor.service.xmpp.core.XmppListenersNotifierProvider;

import com.jalvatra.util.Log;

public class FacebookAccountHandler extends XmppAccountHandler {
	public FacebookAccountHandler(XmppAccount account, 
			IXmppConnectionStateHandler reconnectionHandler,
			XmppListenersNotifierProvider listenersNotifierProvider) 
	{
		super(account, reconnectionHandler, listenersNotifierProvider);
	}
	
	@Override
	public void sendMyPresence(int presence, String status) throws XmppException {
		synchronized (mLock) {
			throwIfNotRegistered();
			
			try {
				XmppCommand command = new FacebookPresenceCommand(getAccount(), presence, status);
				// Scheduling only queues the command, so this method returns before the presence
				// is actually sent.
				mCommandExecutor.schedule(command);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}
}
