/*
 * Rotates between the tunnel IDs stored as a semicolon-separated list in settings.
 * tunnelConnectionFailed defers to the settings' useOtherTunnelNextTime. When the use-next flag is
 * set, tunnelConfig advances the current index by one, wrapping past the last ID, and clears the
 * flag so that each request produces a single switch.
 */
package cl.renvetor.features.tunnel;

import cl.renvetor.VippieApplication;
import cl.renvetor.settings.AndroidSettings;
import cl.renvetor.settings.SettingsEditor;

import com.jalvatra.util.Log;

public class TunnelHandler implements ITunnelHandler {

	public TunnelHandler() {
	}

	@Override
	public void tunnelConfig() {
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		boolean hasSwitchToNext = settingsEditor.get("settings_key_tunnel_use_next").getValueBoolean();
		if (hasSwitchToNext) {
			int currentTunnelnr = settingsEditor.get("settings_key_tunnel_current").getValueInt();
			String ids = settingsEditor.get("settings_key_tunnel_ids").getValue();
			String[] splittedIds = ids.split(";");
			
			//Pick the next tunnel ID, wrapping around to the first one
			currentTunnelnr = (currentTunnelnr+1)%splittedIds.length;
			settingsEditor.get("settings_key_tunnel_current").setValue(currentTunnelnr);
			settingsEditor.get("settings_key_tunnel_use_next").setValue(false);
			settingsEditor.commit();
			Log.d(String.format("TunnelHandler Swith to use tunnel nr [%s] with ID [%s]", currentTunnelnr, splittedIds[currentTunnelnr]));
		}
	}

	@Override
	public void tunnelConnectionSucces() {
		VippieApplication.getSettings();
	}

	@Override
	public void tunnelConnectionFailed() {
		AndroidSettings settings = VippieApplication.getSettings();
		settings.useOtherTunnelNextTime();
	}
}
