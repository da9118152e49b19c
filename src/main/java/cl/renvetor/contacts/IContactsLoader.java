/*
 * Fills the given list with contact entries, up to the given maximum.
 */
package cl.renvetor.contacts;

import java.util.List;

public interface IContactsLoader {
    public  void loadContacts(List<ContactEntry> entries, int max);
}
