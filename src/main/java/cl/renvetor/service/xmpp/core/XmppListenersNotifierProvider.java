/*
 * Holds the current notifier behind synchronized access and never returns null; it substitutes a
 * shared empty notifier when none is set.
 */
package cl.renvetor.service.xmpp.core;

public class XmppListenersNotifierProvider
{
    private static final XmppListenersNotifier EMPTY_NOTIFIER = new XmppListenersNotifier(); 
    
    private XmppListenersNotifier mNotifier;
   
    public XmppListenersNotifierProvider()
    {
    }
    
    
    /**
     * Passing null, as XmppAccountHandler.close does, makes getNotifier fall back to the empty
     * notifier.
     */
    public synchronized void setNotifier(XmppListenersNotifier notifier)
    {
        mNotifier = notifier;
    }
    
    public synchronized XmppListenersNotifier getNotifier()
    {
        return mNotifier != null ? mNotifier : EMPTY_NOTIFIER;
    }
}
