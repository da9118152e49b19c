/*
 * Exposes a Smack RosterEntry as an XmppRosterEntry. The name and the JID are read from the
 * wrapped entry on every call, so later changes show through.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import cl.renvetor.service.xmpp.XmppRosterEntry;

import org.jivesoftware.smack.RosterEntry;

public class AsmackXmppRosterEntry extends XmppRosterEntry {

    private RosterEntry mEntry;

    public AsmackXmppRosterEntry(RosterEntry entry) {
        mEntry = entry;
    }

    @Override
    public String getName() {
        return mEntry.getName();
    }

    @Override
    public String getJid() {
        return mEntry.getUser();
    }
}
