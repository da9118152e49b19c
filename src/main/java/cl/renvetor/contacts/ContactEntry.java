/*
 * Abstract row model for a contact list: each entry builds its own row view, supplies click and
 * context-menu handlers, takes a filter string and gives a display name.
 */
package cl.renvetor.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class ContactEntry {
	
	public abstract View getView(Context context, LayoutInflater inflater, View convertView, int position);
	
	public abstract IContactEntryClickHandler getClickHandler();
	
	public abstract IContactEntryContextMenuHandler getContextMenuHandler();
	
	public abstract boolean setFilter(String filter);
	
	public abstract String getDisplayName();
}
