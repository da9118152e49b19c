/*
 * Reads the app's Android-side settings from a SettingsEditor bound to the "vippie_settings" file
 * and exposes them through the AndroidSettings interface, with a few writers for log email,
 * registration state and tunnel switching. One lazily created shared instance is reached through
 * getInstance and dropped by release, so the next call builds a fresh editor. Almost every getter
 * looks up one key, converts it with getValue, getValueInt or getValueBoolean, and returns a
 * hard-coded default if anything in that chain throws. Tunnel getters index semicolon-separated
 * lists with getCurrentTunnelNr. Static helpers choose a writable storage root for the ZRTP file.
 */
package cl.renvetor.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import cl.renvetor.VippieApplication;
import cl.renvetor.util.StringUtils;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsManagerImpl implements AndroidSettings {

	/**
	 * Shared singleton; written only while holding the class lock in getInstance and release.
	 */
	private static SettingsManagerImpl instance = null;
	private final static String FILE_NAME = "vippie_settings";
	private Context mContext;
	/**
	 * Every read and write in this class goes through this editor, so replacing it changes the
	 * backing store for all getters at once.
	 */
	private SettingsEditor mSettingsEditor;
	
	private SettingsManagerImpl(Context context) {
		this.mContext = context;
		mSettingsEditor = new SettingsEditor(context, FILE_NAME);
	}
	
	/**
	 * Builds the instance on first use from the application context, not an activity context, so
	 * the singleton does not tie its lifetime to a screen; the class lock keeps two threads from
	 * creating two editors.
	 */
	public static SettingsManagerImpl getInstance() {

		synchronized (SettingsManagerImpl.class) {
			if(instance == null) {
				instance = new SettingsManagerImpl(VippieApplication.getContext());
			}
		}
		
		return instance;
	}
	
	/**
	 * After this, getInstance creates a new instance and a new SettingsEditor rather than reusing
	 * cached state.
	 */
	public static void release(){
		synchronized (SettingsManagerImpl.class) {
			instance = null;
		} 
	}

	@Override
	public String getUserName() {
		String login = "";
		if (!"".equals(login))
			return login;

		login = "";
		try {
			// If get returns no setting, getValue throws a NullPointerException, which is caught
			// like any other failure, leaving the empty string.
			login = mSettingsEditor.get("settings_key_user_name").getValue();

		} catch (Exception e){}

		return login;
	}
	
	@Override
	public String getTipNumber(){
		String number = "";
		try {
			number = mSettingsEditor.get("settings_screen_tipnumber").getValue();
		} catch(Exception e){}
		return number;
	}


	@Override
	public String getPassword() {
		String password = "";

		if (!"".equals(password))
			return password;

		password = "";
		try {
			password = mSettingsEditor.get("settings_key_password").getValue();
		} catch (Exception e){}

		return password;
	}

	@Override
	public String getDisplayName() {
		String displayName = "";
		try {
			displayName = mSettingsEditor.get("settings_key_display_name").getValue();
		} catch (Exception e) {}

		return displayName;
	}

	@Override
	public String getSipServer() {
		String sipServer;
		try {
			// Both a thrown exception and a null or empty stored value fall back to the same
			// built-in host, so callers never receive an empty server name.
			sipServer = mSettingsEditor.get("settings_key_sip_server")
					.getValue();
			if (StringUtils.isNullOrEmpty(sipServer))
				return "sip.voip.example";
		}
		catch (Exception exc) {
			return "sip.voip.example";
		}
		return sipServer;
	}

	@Override
	public int getSipPort() {
		// 5060 is the standard SIP port and is returned whenever the key is missing or not an
		// integer.
		int sipPort = 5060;
		try {
			sipPort = mSettingsEditor.get("settings_key_sip_port").getValueInt();
		} catch (Exception e) {}

		return sipPort;
	}
	
	@Override
	public int getSipPresence(){
		int presence = 2;
		try {
			presence = mSettingsEditor.get("settings_key_sip_presence").getValueInt();
		} catch (Exception e) {}
		return presence;
	}
	
	@Override
	public boolean isWelcomeDialogEnabled(){
		return mSettingsEditor.get("settings_show_welcome_dialog").getValueBoolean();
	}
	
	@Override
	public String getSipPresenceStatus(){
		String status = "";
		try {
			status = mSettingsEditor.get("settings_key_sip_presence_status").getValue();
		} catch (Exception e) {}
		return status;
	}
	
	@Override
	public boolean isSipPresencePublishEnabled(){
		
		// Publishing counts as enabled only when the stored method equals 2. A missing or
		// unreadable value keeps the default 2, so it reads as enabled, and that failure is logged
		// rather than swallowed.
		int method = 2;
		try {
			method = mSettingsEditor.get("settings_key_sip_presence_publish_method").getValueInt();
		} catch (Exception e) {
			Log.w(e);
		}

		return method == 2;
	}

	@Override
	public String getAuthUserName() {
		String authName = "";
		try {
			authName = mSettingsEditor.get("settings_key_auth_user_name").getValue();
		} catch (Exception e) {}
		return authName;
	}
	
	@Override
	public String getUserDid(){
		return null;
	}
	

	@Override
	public String[] getOutboundProxy() {
		String[] array;
		try {
			// Init list
			List<String> proxies = new ArrayList<String>();
			
			// Four keys are checked in a fixed order (primary, then 1, 2, 3), skipping null or
			// empty entries. For example, if only the primary and proxy2 are set, the result is a
			// two-element array holding them in that order.
			String proxyString = mSettingsEditor.get("settings_key_outbound_proxy").getValue();
			if(proxyString != null && !"".equals(proxyString)) {
				proxies.add(proxyString);
			}
			
			proxyString = mSettingsEditor.get("settings_key_outbound_proxy1").getValue();
			if(proxyString != null && !"".equals(proxyString)) {
				proxies.add(proxyString);
			}
			
			proxyString = mSettingsEditor.get("settings_key_outbound_proxy2").getValue();
			if(proxyString != null && !"".equals(proxyString)) {
				proxies.add(proxyString);
			}
			
			proxyString = mSettingsEditor.get("settings_key_outbound_proxy3").getValue();
			if(proxyString != null && !"".equals(proxyString)) {
				proxies.add(proxyString);
			}
			
			
			array = proxies.toArray(new String[]{});
		} catch (Exception e) {
			// The condition is always true, so any exception yields an empty array, and entries
			// collected before the failure are discarded.
			array = "".equals("") ? new String[]{} : new String[]{""};
		}
		
		return array;
	}
	
	@Override
	public String getLogSenderEmail() {
		// Checks for a missing setting explicitly instead of catching; a present setting whose
		// value is null still returns null.
		SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_log_sender_email");
		String email = "";
		if(null != setting)
			email = setting.getValue();
		return email;
	}

	@Override
	public void saveLogSenderEmail(String email) {		
		
		// commit runs only when setSetting reports success, so a rejected value is logged and
		// never committed.
		boolean status = mSettingsEditor.setSetting("settings_key_log_sender_email", email);

        if(status) {
        	mSettingsEditor.commit();
            Log.v(String.format("LogSenderEmail changed to: %s", email));
        }
        else {
            Log.w("Couldn't save LogSenderEmail value in settings");
        }
	}

	@Override
	public int getStunMode() {
		int mode = 0;
		try {
			mode = mSettingsEditor.get("settings_key_stun_mode").getValueInt();
		} catch (Exception e) {
			
		}
		return mode;
	}

	@Override
	public String getStunServer() {
		String host = "";
		try {
			host = mSettingsEditor.get("settings_key_stun_server").getValue();
		} catch (Exception e) {
		}
		return host;
	}

	@Override
	public int localSipPort() {
		int localPort = 0;
		try {
			localPort = mSettingsEditor.get("settings_key_local_port").getValueInt();
		} catch (Exception e) {
		}
		return localPort;
	}
	
	@Override
	public boolean isQoSEnabled() {
		boolean enabled = false;
		try {
			enabled = mSettingsEditor.get("settings_key_enabled_qos").getValueBoolean();
		} catch (Exception e) {
			
		}
		return enabled;
	}

	@Override
	public boolean isIceEnabled() {
		boolean enabled = false;
		try {
			enabled = mSettingsEditor.get("settings_key_enabled_ice").getValueBoolean();
		} catch (Exception e) {
			
		}
		return enabled;
	}

	@Override
	public boolean isTurnEnabled() {
		boolean enabled = false;
		try {
			enabled = mSettingsEditor.get("settings_key_enabled_turn").getValueBoolean();
		} catch (Exception e) {
			
		}
		return enabled;
	}

	@Override
	public String getTurnServer() {
		String host = "";
		try {
			host = mSettingsEditor.get("settings_key_turn_server").getValue();
		} catch (Exception e) {
		}
		return host;
	}

	@Override
	public String getTurnRealm() {
		String realm = "";
		try {
			realm = mSettingsEditor.get("settings_key_turn_realm").getValue();
		} catch (Exception e) {
		}
		return realm;
	}

	@Override
	public String getTurnUsername() {
		String username = "";
		try {
			username = mSettingsEditor.get("settings_key_turn_username").getValue();
		} catch (Exception e) {
		}
		return username;
	}

	@Override
	public String getTurnPassword() {
		String password = "";
		try {
			password = mSettingsEditor.get("settings_key_turn_password").getValue();
		} catch (Exception e) {
		}
		return password;
	}

	@Override
	public boolean getAllowContactRewrite() {
		boolean allow = false;
		try {
			allow = mSettingsEditor.get("settings_key_allow_contact_rewrite").getValueBoolean();
		} catch (Exception e) {
			
		}
		return allow;
	}

	@Override
	public boolean getAllowViaRewrite() {
		boolean allow = false;
		try {
			allow = mSettingsEditor.get("settings_key_allow_via_rewrite").getValueBoolean();
		} catch (Exception e) {
			
		}
		return allow;
	}
	
	@Override
	public int getTunnelLocalPort(){
		int port = 1669;
		try{
			// Tunnel values are stored as semicolon-separated lists indexed by getCurrentTunnelNr.
			// For example, "1669;1670" with current tunnel 1 gives 1670. An index past the end or
			// a non-numeric entry throws and keeps 1669.
			String[] ports = mSettingsEditor.get("settings_key_sip_tunnel_port").getValue().split(";");
			port = Integer.parseInt(ports[this.getCurrentTunnelNr()]);
		}catch (Exception e) {}
		return port;
	}
	
	@Override
	public int getTunnelRemotePort(){
		int port = 9090;
		try{
			String[] ports = mSettingsEditor.get("settings_key_sip_tunnel_remote_port").getValue().split(";");
			port = Integer.parseInt(ports[this.getCurrentTunnelNr()]);
		}catch (Exception e) {}
		return port;
	}
	
	@Override
	public String getTunnelLocalIp(){
		String ip = "203.0.113.53";
		try{
			// Same list lookup as the ports; the current tunnel number picks which IP is returned,
			// with the fixed address as the fallback.
			ip = mSettingsEditor.get("settings_key_sip_tunnel_local_id").getValue().split(";")[this.getCurrentTunnelNr()];
		}catch (Exception e) {}
		return ip;
	}
	
	@Override
	public String getTunnelRemoteIp(){
		String ip = "203.0.113.53";
		try{
			ip = mSettingsEditor.get("settings_key_sip_tunnel_remote_ip").getValue().split(";")[this.getCurrentTunnelNr()];
		}catch (Exception e) {}
		return ip;
	}
	
	@Override
	public int getCurrentTunnelNr(){
		int nr = 0;
		try{
			// Defaults to tunnel 0, the first entry of every tunnel list, when the key is missing
			// or unreadable.
			nr = mSettingsEditor.get("settings_key_tunnel_current").getValueInt();
		} catch(Exception e){}
		return nr;
	}
	
	@Override
	public String getTunnelID(){
		String ID = "";
		try{
			// The ID list is indexed the same way, so every tunnel list must keep entries in the
			// same order for the values to match one tunnel.
			ID = mSettingsEditor.get("settings_key_tunnel_ids").getValue().split(";")[this.getCurrentTunnelNr()];				
		} catch (Exception e){}
		return ID;
	}
	
	@Override
	public void useOtherTunnelNextTime(){
		// There is no try here, unlike the getters, so a failed lookup propagates to the caller
		// and nothing is committed.
		mSettingsEditor.get("settings_key_tunnel_use_next").setValue(true);
		mSettingsEditor.commit();
	}
	


	@Override
	public int getCallMode() {
		int mode = 0;
		try {
			mode = mSettingsEditor.get("settings_key_default_call").getValueInt();
		} catch (Exception e) {
			
		}
		return mode;
	}
	
	@Override
	public int getVideoCamera() {
		boolean front = true;
		try {
			front = mSettingsEditor.get("settings_key_video_front_camera").getValueBoolean();
		} catch (Exception e) {
		
		}
		// Maps the front-camera flag to an int: true or unreadable gives 2, false gives 1.
		return front? 2 : 1;
	}

	@Override
	public boolean isVideoTabletFixEnabled() {
		boolean enabled = false;
		try {
			enabled = mSettingsEditor.get("settings_key_video_tablet_fix").getValueBoolean();
		} catch (Exception e) {
			
		}
		return enabled;
	}
	
	@Override
	public boolean isPreviewHorizontalFixEnabled() {
		boolean enabled = false;
		try {
			enabled = mSettingsEditor.get("settings_key_video_preview_horizontal_flip_fix").getValueBoolean();
		} catch (Exception e) {
			
		}
		return enabled;
	}

	@Override
	public int getVideoBPS() {
		int bps = 96000;
		try {
			bps = mSettingsEditor.get("settings_key_video_bps").getValueInt();
		} catch (Exception e) {
			
		}
		return bps;
	}

	@Override
	public Settings.VideoSize getVideoSize() {
		int sizeId = 2;
		
		try {
			// An unreadable id keeps 2, which matches QCIF and so yields 176x144.
			sizeId = mSettingsEditor.get("settings_key_video_res").getValueInt();
		} catch (Exception e) {
			
		}
		
		int width = 0;
		int height = 0;
		// The stored id is translated through VideoSizeId. For example, 4 gives 320x240. DEFAULT
		// (0) or any id without a case leaves width and height at 0, giving a 0x0 size.
		switch(sizeId){
		
			case VideoSizeId.SQCIF:
				width = 128;
				height = 96;
			break;
			case VideoSizeId.QCIF:
				width = 176;
				height = 144;
			break;
			case VideoSizeId.CIF:
				width = 352;
				height = 288;
			break;
			case VideoSizeId.QVGA:
				width = 320;
				height = 240;
			break;
			case VideoSizeId.VGA:
				width = 640;
				height = 480;
			break;
			case VideoSizeId.HD:
				width = 1280;
				height = 720;
		}
		
		return new Settings.VideoSize(width,height);
		
		
	}

	@Override
	public int getVideoFPS() {
		int fps = 10;
		try {
			fps = mSettingsEditor.get("settings_key_video_fps").getValueInt();
		} catch (Exception e) {
			fps = 10;
		}
		return fps;
	}

	@Override
	public Uri getRingtoneUri() {
		String path;
		try {
			path = mSettingsEditor.get("settings_key_ringtone").getValue();
		} catch (Exception exc) {
			// Only a failed lookup uses the device default; a stored empty string is kept and
			// parsePath turns it into a null Uri.
			path = SettingsEditor.getDefaultRingtone(mContext);
		}
		
		
		return parsePath(path);
	}
	
	@Override
	public Uri getSmsRingtoneUri() {
		String path;
		try {
			path = mSettingsEditor.get("settings_sms_key_ringtone").getValue();
		} catch (Exception exc) {
			path = SettingsEditor.getDefaultRingtoneSMS(mContext);
		}
		
		return parsePath(path);
	}



	@Override
	public boolean isDialpadButtonsToneEnabled() {
		boolean tone = true;
		try {
			tone = mSettingsEditor.get("settings_key_keytones").getValueBoolean();
		} catch (Exception e) {
			
		}
		return tone;
	}

	@Override
	public boolean isButtonsVibrationEnabled() {
		boolean vibration = true;
		try {
			vibration = mSettingsEditor.get("settings_key_vibration").getValueBoolean();
		} catch (Exception e) {
			
		}
		return vibration;
	}

	@Override
	public boolean isBluetoothEnable() {
		boolean enabled = false;
		try {
			enabled = mSettingsEditor.get("settings_key_bluetooth").getValueBoolean();
		} catch (Exception e) { }
		
		return enabled;
	}
	

	@Override
	public int getEchoCancellationTail() {
		boolean enabled = true;
		try {
			enabled = mSettingsEditor.get("settings_key_ec").getValueBoolean();
		} catch(Exception exc) {}

		// Echo cancellation is on unless the stored flag is false; when on, the tail comes from
		// getECTail (200), otherwise 0.
		return enabled ? getECTail() : 0;
	}
	
	/**
	 * No path (the device has no default sound) or an empty one gives a null Uri.
	 */
	private Uri parsePath(String path) {
		return path == null || path.equals("") ? null : Uri.parse(path);
	}

	@Override
	public String getVoiceMailNumber() {
		String voiceMailNumber = "";
		try {
			voiceMailNumber = mSettingsEditor.get("settings_key_voice").getValue(); 
		} catch(Exception e) {
			
		}
		return voiceMailNumber;
	}
	
	@Override
	public int getTransport() {
		int transport;
		try {
			transport = mSettingsEditor.get("settings_key_transport").getValueInt();
		} catch (Exception e) {
			// The fallback is parsed from a string constant on SettingsEditor, so that constant
			// must stay a valid integer or this catch itself throws.
			transport = Integer.parseInt(SettingsEditor.DEFAULT_TRANSPORT);
		}
		
		return transport;
	}
	
	@Override
	public int getSecurityTransport() {
		int transport = 0;
		try {
			transport = mSettingsEditor.get("settings_key_call_security_mode").getValueInt();
		} catch (Exception e) {
			transport = Integer.parseInt("0");
		}
		
		return transport;
	}
	
	@Override
	public int getMessageType() {
		int type = 0;
		try {
			type = mSettingsEditor.get("settings_key_message_type").getValueInt();
		} catch (Exception e) {
			
		}
		return type;
	}
	
	private int getECTail() {
		return 200;
	}

	@Override
	public int getNativeCallMode() {
		int mode = 1;
		try {
			mode = mSettingsEditor.get("settings_key_native_call_mode").getValueInt();
		} catch(Exception e) {
			
		}
		return mode;
	}
	
	@Override
	public boolean useNativeCallLog() {
		boolean use = true;
		try {
			use = mSettingsEditor.get("settings_key_native_calllog").getValueBoolean();
		} catch(Exception e) {
			
		}
		return use;
	}
	
	@Override
	public boolean autoStartSipManager() {
		boolean autostart = true;
		try {
			autostart = mSettingsEditor.get("settings_key_service_auto_start").getValueBoolean();
		} catch(Exception e) {
			
		}
		return autostart;
	}
	
	@Override
	public boolean isVideoEnabled() {
		return false;
	}
	
	@Override
	public int getDtmfMode() {
		int mode = 0;
		try {
			mode = mSettingsEditor.get("settings_key_dtmf_mode").getValueInt();
		} catch (Exception e) {
			
		}
		return mode;
	}

	@Override
	public SettingsEditor getEditor() {
		return mSettingsEditor;
	}
	
	@Override
	public boolean isCreditionalsRememberd() {
		boolean remember_password = false;
		try {
			remember_password =  mSettingsEditor.get("settings_key_remember_creditionals").getValueBoolean();
		}
		catch(Exception exc) {
		}
		return remember_password;
	}
	
	@Override
	public boolean getWasRegistered() {
		SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_was_registered");
        boolean wasRegistered = false;
        if(null != setting)
        	wasRegistered = setting.getValueBoolean();
        
        return wasRegistered;
	}
	
	@Override
	public void setWasRegistered(boolean wasRegistered) {		
		// As with the log email, a value that setSetting rejects is only logged and not committed.
		boolean status = mSettingsEditor.setSetting("settings_key_was_registered", wasRegistered);
		
		if(status) {
			mSettingsEditor.commit();
			Log.v(String.format("wasRegistered changed to: %b", wasRegistered));
		}
        else {
        	Log.w("Couldn't save wasRegistered value in settings");
        }
	}
	
	@Override
	public int getT1Timeout() {
		int msTimeout;
		try {
			// Only a NumberFormatException triggers the 500 ms fallback; any other exception from
			// the lookup reaches the caller.
			msTimeout = mSettingsEditor.get("settings_key_t1_timeout").getValueInt();
		}
		catch(NumberFormatException e) {
			// use default t1 if couldn't read value
			msTimeout = 500;
			Log.w("Couldn't read T1 timeout value in settings, using default one: 500");
		}
		return msTimeout;
	}
	
	public String getCallthruNumber() {
		return mSettingsEditor.get("settings_key_callthru_number").getValue();
	}
	
	public boolean isCallThruEnabled() {
		return false;
	}
	
	@Override
	public File getZrtpConfigFile(Context ctx) {
		// preferCache is true here, so the root is always the app cache directory. If that is not
		// writable, getSubFolder returns null and the File becomes a bare "vippie.zid" relative
		// path.
		return new File(getSubFolder(ctx, ZRTP_FOLDER, true), ZRTP_CFG);
	}
	
	private static final String ZRTP_CFG = "vippie.zid";
	private static final String ZRTP_FOLDER = "zrtp"; 
	
	/**
	 * Builds <root>/<subFolder> under the root from getStorageFolder and creates it; returns null
	 * only when no writable root exists.
	 */
	private static File getSubFolder(Context ctxt, String subFolder, boolean preferCache) {
		File tmpRootFolder = getStorageFolder(ctxt, preferCache);
		if (tmpRootFolder != null) {
			File tmpFolder = new File(tmpRootFolder.getAbsoluteFile() + File.separator + subFolder);
			tmpFolder.mkdirs();
			
			return tmpFolder;
		}
		
		return null;
	}
	
	private static File getStorageFolder(Context ctxt, boolean preferCache) {
		final String dirname = "Vippie";
		
		File sdcard = Environment.getExternalStorageDirectory();
		File folder = sdcard;
		
		// External storage is used only when it is writable and the cache is not preferred;
		// otherwise the app cache directory is tried.
		if (!sdcard.canWrite() || preferCache)
			folder = ctxt.getCacheDir();
		
		// If the chosen folder is not writable, the method returns null without trying the other
		// location; otherwise a "Vippie" subdirectory is created on first use and returned.
		if (folder.canWrite()) {
			File result = new File(folder.getAbsolutePath() + File.separator + dirname);
			
			if (!result.exists()) {
				result.mkdirs();
				
				Log.d("SettingManagerImpl Create directory " + result.getAbsolutePath());
			}
			
			return result;
		}
		
		return null;
	}
	

	/**
	 * Integer ids stored under settings_key_video_res and matched by getVideoSize; DEFAULT has no
	 * resolution of its own there.
	 */
	public static class VideoSizeId {
		public  static final int DEFAULT =0;
		public static final int SQCIF=1;
		public static final int QCIF=2;
		public static final int CIF=3;
		public static final int QVGA=4;
		public static final int VGA =5;
		public static final int HD=6;
	}
}
