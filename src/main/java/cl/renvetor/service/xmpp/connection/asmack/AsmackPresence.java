/*
 * Translates between the application's XmppPresence codes and Smack's Presence type and mode, both
 * for outgoing presence (convertToAsmackPresence) and for incoming presence
 * (convertFromAsmackPresence and createFromAsmackPresence).
 */
package cl.renvetor.service.xmpp.connection.asmack;

import cl.renvetor.service.xmpp.XmppPresence;

import org.jivesoftware.smack.packet.Presence;

/**
 * Maps XmppPresence values to and from Smack presence type and mode.
 */
public class AsmackPresence {

    /**
     * Sets the type and mode of target for the given XmppPresence value. An unknown value leaves
     * target unchanged.
     */
    public static void convertToAsmackPresence(int presence, Presence target) {
        // Every available-like code sets type available plus a mode, so a round trip returns the
        // code: PRESENCE_AWAY becomes available/away, which convertFromAsmackPresence maps back to
        // PRESENCE_AWAY.
        switch (presence) {
            case XmppPresence.PRESENCE_AVAILABLE:
                target.setType(Presence.Type.available);
                target.setMode(Presence.Mode.available);
                break;
            case XmppPresence.PRESENCE_AWAY:
                target.setType(Presence.Type.available);
                target.setMode(Presence.Mode.away);
                break;
            case XmppPresence.PRESENCE_FREE_TO_CHAT:
                target.setType(Presence.Type.available);
                target.setMode(Presence.Mode.chat);
                break;
            case XmppPresence.PRESENCE_DO_NOT_DISTURB:
                target.setType(Presence.Type.available);
                target.setMode(Presence.Mode.dnd);
                break;
            case XmppPresence.PRESENCE_AWAY_FOR_LONG_TIME:
                target.setType(Presence.Type.available);
                target.setMode(Presence.Mode.xa);
                break;
            case XmppPresence.PRESENCE_UNAVAILABLE:
                // Only the type changes; a mode left on target from earlier is kept.
                target.setType(Presence.Type.unavailable);
                break;
            default:
                break;
        }
    }

    /**
     * Unavailable gives 7; available gives the value of its mode (no mode means available).
     * Subscription and error presences give -1.
     */
    public static int convertFromAsmackPresence(Presence presence) {
        if (presence.getType() == Presence.Type.unavailable) {
            return XmppPresence.PRESENCE_UNAVAILABLE;
        }
        // Checked before the mode, so a non-available presence that carries a mode is not read as
        // online.
        if (presence.getType() != Presence.Type.available) {
            return XmppPresence.PRESENCE_UNKNOWN;
        }
        Presence.Mode mode = presence.getMode();
        if (mode == null || mode == Presence.Mode.available) {
            return XmppPresence.PRESENCE_AVAILABLE;
        }
        // mode cannot be null here, so the switch does not throw.
        switch (mode) {
            case away:
                return XmppPresence.PRESENCE_AWAY;
            case chat:
                return XmppPresence.PRESENCE_FREE_TO_CHAT;
            case dnd:
                return XmppPresence.PRESENCE_DO_NOT_DISTURB;
            case xa:
                return XmppPresence.PRESENCE_AWAY_FOR_LONG_TIME;
            default:
                return XmppPresence.PRESENCE_UNKNOWN;
        }
    }

    public static XmppPresence createFromAsmackPresence(Presence presence) {
        // Builds the application's presence from the sender address, the converted code and the
        // status text.
        return new XmppPresence(presence.getFrom(), convertFromAsmackPresence(presence),
                presence.getStatus());
    }
}
