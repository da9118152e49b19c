/*
 * Callback invoked when a contact list entry is clicked.
 */
package cl.renvetor.contacts;

public interface IContactEntryClickHandler {

    public void onContactEntryClick(ContactEntry entry);
}
