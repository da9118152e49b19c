/*
 * Callback receiving a PEP event together with the jid it came from.
 */
package cl.renvetor.service.xmpp.connection.asmack;

public interface IAsmackPEPListener
{
    public void eventReceived(String fromJid, AsmackPEPEvent event);
}
