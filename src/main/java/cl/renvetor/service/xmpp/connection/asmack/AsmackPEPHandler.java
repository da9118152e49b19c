/*
 * Subscribes to PEP events on one Smack connection and hands each one to the given listener,
 * wrapped in a new AsmackPEPEvent, until close destroys the PEPManager.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smackx.PEPListener;
import org.jivesoftware.smackx.PEPManager;
import org.jivesoftware.smackx.packet.PEPEvent;

/**
 * Passes the PEP events of a connection, received through Smack's PEPManager, to one
 * IAsmackPEPListener until close().
 */
public class AsmackPEPHandler {

    private final PEPManager mManager;

    public AsmackPEPHandler(Connection connection, final IAsmackPEPListener listener) {
        // The manager is bound to the connection when this handler is built, so events flow from
        // that point on.
        mManager = new PEPManager(connection);
        mManager.addPEPListener(new PEPListener() {

            @Override
            public void eventReceived(String fromJid, PEPEvent event) {
                listener.eventReceived(fromJid, new AsmackPEPEvent(event));
            }
        });
    }

    public void close() {
        mManager.destroy();
    }
}
