/*
 * Provides a fixed static table of audio and video codecs, each with a priority and a type (0 for
 * audio, 1 for video). initCodecs first enables or disables each codec from a boolean setting and
 * then lets the inherited initCodecs proceed. Because it passes false, video codecs are always
 * disabled at init, while audio codecs follow their settings, and a missing setting counts as off.
 * setUpdateCodec sends one codec's name, priority and type to the SIP service.
 */
package cl.renvetor.sip;

import android.content.Context;

import cl.renvetor.VippieApplication;
import cl.renvetor.service.ISipService;
import cl.renvetor.settings.SettingsEditor;

import com.jalvatra.sip.AbstractSipCodecsManager;
import com.jalvatra.sip.ISipCodecsManager.Codec;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

public class SipCodecsManager extends AbstractSipCodecsManager {

	// Key keys to audio codecs
	private static final String G729 = "G729";
	private static final String G722 = "G722/16000";
	private static final String PCMU = "PCMU/8000";
	private static final String PCMA = "PCMA/8000";
	private static final String SILK_8 = "SILK/8000";
	private static final String SILK_12 = "SILK/12000";
	private static final String SILK_16 = "SILK/16000";
	private static final String SILK_24 = "SILK/24000";
	private static final String GSM = "GSM/8000";
	private static final String AMR_NB = "AMR/8000/1";
	private static final String AMR_WB = "AMR-WB/16000/1";
	private static final String SPEEX_16 = "speex/16000";
	private static final String SPEEX_8 = "speex/8000";
	private static final String ILBC = "iLBC/8000";
	// Key keys to video codecs
	private static final String H264_1 = "H264/116";
	private static final String H264_2 = "H264/117";
	private static final String KEY_H263_1998_90000 = "H263-1998/115";
	private static final String KEY_H263_90000 = "H263/34";

	// Codec type: 0 = audio, 1 = video
	private static final Codec[] sCodecs = {
			new Codec(G729, 14, 0, true),
			new Codec(G722, 13, 0, true),
			new Codec(PCMU, 12, 0, true),
			new Codec(PCMA, 11, 0, true),
			new Codec(SILK_8, 7, 0, true),	
			new Codec(SILK_12, 6, 0, true),
			new Codec(SILK_16, 5, 0, true),
			new Codec(SILK_24, 4, 0, true),
			new Codec(GSM, 10, 0, true),
			new Codec(AMR_NB, 9, 0, true),
			new Codec(AMR_WB, 8, 0, true),
			new Codec(SPEEX_16, 3, 0, true), 
			new Codec(SPEEX_8, 2, 0, true),
			new Codec(ILBC, 1, 0, true),
			
			new Codec(H264_1, 16, 1, false), 
			new Codec(H264_2, 0, 1, false), 
			new Codec(KEY_H263_1998_90000, 4, 1, false),
			new Codec(KEY_H263_90000, 2, 1, false), };

	/**
	 * The context is not used.
	 */
	protected SipCodecsManager(Context context) {
	}

	@Override
	public void open(ISipManager sipManager) {
		super.open(sipManager);
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Returns the shared static array itself, so enable changes made through setEnable are visible
	 * to every caller and instance.
	 */
	@Override
	public Codec[] getCodecs() {
		return sCodecs;
	}

	@Override
	public void initCodecs() {
		setCodecsConfigurationFormSettings(false);
		super.initCodecs();
	}

	/**
	 * Errors from the service, including a failed service lookup, are logged and not rethrown.
	 */
	@Override
	public void setUpdateCodec(Codec codec) {
		try {
			Log.i(codec.getName() + " - priority: " + codec.getPriority() + " - type: " + codec.getType());
			getService().setCodecPriority(codec.getName(), codec.getPriority(), codec.getType());
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * A video codec is enabled only when enableVideo is true and its setting exists and is true.
	 * An audio codec needs only its setting to be true. Every codec is written on each pass, so
	 * codecs enabled earlier are reset.
	 */
	private void setCodecsConfigurationFormSettings(boolean enableVideo) {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		for (Codec codec : sCodecs) {
			boolean enable = false;
			if (codec.isVideo()) {
				if (enableVideo) {
					SettingsEditor.Setting setting = settings.get(getKey(codec));
					if (setting != null && setting.getValueBoolean()) {
						enable = true;
					}
				}
			} else {
				SettingsEditor.Setting setting = settings.get(getKey(codec));
				if (setting != null && setting.getValueBoolean()) {
					enable = true;
				}
			}
			codec.setEnable(enable);
		}
	}

	private ISipService getService() {
		return SipManager.getService();
	}

	private static final String SETTINGS_KEY_PREFIX = "settings_key_";

	/**
	 * Removes slashes and dashes. For example, "AMR-WB/16000/1" becomes
	 * "settings_key_AMR_WB_16000_1", and "H263-1998/115" becomes "settings_key_H263_1998_115".
	 */
	public String getKey(Codec codec) {
		return (SETTINGS_KEY_PREFIX + codec.getName()).replace("/", "_").replace("-", "_");
	}
}
