/*
 * Combines click and context-menu handling for XMPP contact entries.
 */
package cl.renvetor.contacts;

public interface IXmppContactEntryHandler extends IContactEntryClickHandler, IContactEntryContextMenuHandler {
}
