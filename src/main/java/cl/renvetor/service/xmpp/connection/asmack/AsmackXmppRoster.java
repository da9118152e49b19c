/*
 * Presents a Smack Roster as an XmppRoster. The constructor registers a listener that turns Smack
 * roster events into the base class callbacks, wrapping each JID's current entry in an
 * AsmackXmppRosterEntry. getPresence reads the roster's current presence for a JID and converts it
 * through AsmackPresence, falling back to PRESENCE_UNKNOWN.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppRosterEntry;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class AsmackXmppRoster extends XmppRoster {

    private Roster mRoster;

    private final RosterListener mListener = new AsmackRosterListener();

    public AsmackXmppRoster(Roster roster) {
        mRoster = roster;

        // The listener stays registered for the life of the Smack roster, since nothing here
        // removes it.
        mRoster.addRosterListener(mListener);
    }

    /**
     * Overriding in this package makes addEntry reachable from AsmackXmppConnection.getRoster,
     * which fills the wrapper with the existing entries.
     */
    @Override
    protected void addEntry(XmppRosterEntry entry) throws XmppException {
        super.addEntry(entry);
    }

    @Override
    public XmppPresence getPresence(String jid) {
        Presence presence = mRoster.getPresence(jid);
        int xmppPresence;
        // Starts empty, so an unknown presence is reported with status "" rather than null.
        String status = "";
        if (presence != null) {
            xmppPresence = AsmackPresence.convertFromAsmackPresence(presence);
            status = presence.getStatus();
        } else {
            xmppPresence = XmppPresence.PRESENCE_UNKNOWN;
        }

        return new XmppPresence(jid, xmppPresence, status);
    }

    private class AsmackRosterListener implements RosterListener {

        @Override
        public void entriesAdded(Collection<String> entries) {
            Log.i(String.format("XMPP asmack roster - entries added: %d", entries.size()));

            Collection<XmppRosterEntry> addedEntries = new ArrayList<XmppRosterEntry>(entries
                    .size());
            // Each added JID is looked up again in the roster, so the wrapper reads the entry's
            // current name and user.
            for (String en : entries) {
                RosterEntry entry = mRoster.getEntry(en);
                addedEntries.add(new AsmackXmppRosterEntry(entry));
            }

            onEntriesAdded(addedEntries);
        }

        @Override
        public void entriesDeleted(Collection<String> entries) {
            Log.i(String.format("XMPP asmack roster - entries deleted: %d", entries.size()));

            // Deleted entries are passed on as the JID strings Smack supplied, without a roster
            // lookup.
            onEntriesDeleted(entries);
        }

        @Override
        public void entriesUpdated(Collection<String> entries) {
            Log.i(String.format("XMPP asmack roster - entries updated: %d", entries.size()));
            Collection<XmppRosterEntry> updatedEntries = createXmppRosterEntries(entries);
            onEntriesUpdated(updatedEntries);
        }

        @Override
        public void presenceChanged(Presence presence) {
            final String jid = presence.getFrom();
            Log.i(String.format(
                    "XMPP asmack roster - presence changed jid: %s" + " presence: %s(%s) status: %s",
                    jid,
                    presence.getType(),
                    presence.getMode(),
                    presence.getStatus()
                    ));

            // The roster's presence for the JID is fetched alongside the one in the incoming
            // packet.
            Presence rosterPresence = mRoster.getPresence(jid);

            XmppPresence xmppPresence = AsmackPresence.createFromAsmackPresence(presence);
            XmppPresence xmppRosterPresence = AsmackPresence.createFromAsmackPresence(
                    rosterPresence);

            // FIXME: Should we always use roster presence?
            if (xmppPresence != xmppRosterPresence) {
                // Reports the roster's presence for the JID, not the presence from the incoming
                // packet.
                onPresenceChanged(xmppRosterPresence);
            }
        }

        /**
         * Wraps the current roster entry for each JID, keeping the input order, e.g. two JIDs give
         * a list of two AsmackXmppRosterEntry objects.
         */
        private Collection<XmppRosterEntry> createXmppRosterEntries(Collection<String> entries) {
            Collection<XmppRosterEntry> xmppRosterEntries = new ArrayList<XmppRosterEntry>(entries
                    .size());
            for (String en : entries) {
                RosterEntry entry = mRoster.getEntry(en);
                xmppRosterEntries.add(new AsmackXmppRosterEntry(entry));
            }

            return xmppRosterEntries;
        }
    }
}
