/*
 * Handler for regular contact entries: adds per-contact choices about presence, avatars, icons and
 * the entry's button to the click and context-menu callbacks.
 */
package cl.renvetor.contacts;

import android.graphics.Bitmap;

import com.jalvatra.contacts.Contact;

public interface IRegularContactEntryHandler extends IContactEntryClickHandler, IContactEntryContextMenuHandler {

    public boolean isPresenceSupported(Contact contact);

    public boolean isAvatarSupported(Contact contact);

    public int getDefaultIconForContact();

    public int getIconForContact(Contact contact);

    public int getIconButtonIconForContact(Contact contact);

    public void onContactButtonClick(Contact contact);

    public Bitmap getAvatarBitmap(Contact contact);

}
