/*
 * Adapts a Smack PEPEvent to the PacketExtension interface by passing element name, namespace and
 * XML straight to it, while getEvent gives the original back.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.PEPEvent;

/**
 * A PEP event as handed to IAsmackPEPListener: wraps Smack's PEPEvent.
 */
public class AsmackPEPEvent implements PacketExtension {

    private final PEPEvent mEvent;

    public AsmackPEPEvent(PEPEvent event) {
        mEvent = event;
    }

    public PEPEvent getEvent() {
        return mEvent;
    }

    @Override
    public String getElementName() {
        return mEvent.getElementName();
    }

    @Override
    public String getNamespace() {
        return mEvent.getNamespace();
    }

    @Override
    public String toXML() {
        return mEvent.toXML();
    }
}
