/*
 * Declares the Android-specific settings contract on top of the shared Settings interface: values
 * resolved through a Context or as ringtone Uris, a stored registration flag, tunnel selection and
 * access to a SettingsEditor.
 */
package cl.renvetor.settings;

import android.content.Context;
import android.net.Uri;

import com.jalvatra.settings.Settings;

import java.io.File;

public interface AndroidSettings extends Settings {
    File getZrtpConfigFile(Context context);

    boolean getWasRegistered();
    void setWasRegistered(boolean was);
    
    int getT1Timeout();
    
    boolean isWelcomeDialogEnabled();
    boolean isBluetoothEnable();
    
    public String getTunnelID();
    public int getCurrentTunnelNr();
    public void useOtherTunnelNextTime();
    
    Uri getRingtoneUri();
    Uri getSmsRingtoneUri();
    
    /**
     * @return The SettingsEditor instance
     */
    SettingsEditor getEditor();    
}
