/*
 * Callbacks that build a contact entry's context menu and handle the item chosen from it.
 */
package cl.renvetor.contacts;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public interface IContactEntryContextMenuHandler {

    public void onCreateContextMenu(ContactEntry entry, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    public boolean onMenuItemSelected(ContactEntry entry, int itemId, MenuItem item);
}
