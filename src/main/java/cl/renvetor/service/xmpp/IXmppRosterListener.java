/*
 * Roster change callbacks: added and updated entries come as XmppRosterEntry collections,
 * deletions as address strings, plus presence changes, each with its XmppRoster.
 */
package cl.renvetor.service.xmpp;

import java.util.Collection;

public interface IXmppRosterListener {

    public void onEntriesAdded(final XmppRoster roster, final Collection<XmppRosterEntry> addresses);

    public void onEntriesUpdated(final XmppRoster roster, final Collection<XmppRosterEntry> addresses);

    public void onEntriesDeleted(final XmppRoster roster, final Collection<String> addresses);

    public void onPresenceChanged(final XmppRoster roster, final XmppPresence presence);
}
