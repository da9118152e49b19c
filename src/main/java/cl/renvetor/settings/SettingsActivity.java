/*
 * Shows the app's settings as a preference screen and keeps them in step with the application-wide
 * settings object. On create, the stored settings are written into the default SharedPreferences
 * before the screen is inflated and pruned. While the screen is visible, each preference change is
 * sorted into a restart, re-register or presence flag and the summaries are refreshed. On pause,
 * the SharedPreferences are copied back and committed, and the strongest flagged action is applied
 * to the SIP manager. Click handlers open dialogs or other activities for the test call, number
 * copy, logout, how-to, support and Wi-Fi entries.
 */
package cl.renvetor.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import cl.renvetor.DialerTabsActivity;
import cl.renvetor.HowToScreen;
import cl.renvetor.R;
import cl.renvetor.RegisterScreen;
import cl.renvetor.VippieApplication;
import cl.renvetor.http.HttpAction;
import cl.renvetor.http.HttpActionResponse;
import cl.renvetor.http.HttpActionResponse.Status;
import cl.renvetor.http.HttpRequestAsyncTask;
import cl.renvetor.http.HttpResponseBodyFromXmlParser;
import cl.renvetor.http.HttpResponseBodyFromXmlParser.CallThruNumberArray;
import cl.renvetor.http.IHttpAction;

import com.jalvatra.audio.bluetooth.Bluetooth;
import com.jalvatra.pjsipwrapper.AudioConfigurationSettings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Acts as its own listener for both preference changes and clicks, so the click entries registered
 * in initSettings all route into the single onPreferenceClick method below.
 */
public class SettingsActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, OnPreferenceClickListener {

	/**
	 * Set when an account identity key changes; onPause then unregisters and registers again,
	 * unless a service restart is also pending.
	 */
	private boolean mReRegister;
	/**
	 * Set by the presence keys; it only leads to a presence publish when neither a restart nor a
	 * re-register is pending in the same pause.
	 */
	private boolean mSipPresenceChanged;
	/**
	 * Highest-priority flag; when set, onPause closes and reopens the SIP manager, which overrides
	 * the other two flags.
	 */
	private boolean mServiceRestart;

	/**
	 * Holds this activity so that anonymous listeners can build intents without qualifying the
	 * outer class.
	 */
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The settings object is written into the default SharedPreferences before the XML screen
		// is inflated, so each preference widget shows the stored value instead of its XML
		// default.
		SettingsEditor settingsEditor = VippieApplication.getSettings()
				.getEditor();
		settingsEditor.saveToPreferences(PreferenceManager
				.getDefaultSharedPreferences(this));
		super.onCreate(savedInstanceState);
		mContext = this;
		addPreferencesFromResource(R.layout.settings);

		// Pruning must run after addPreferencesFromResource, because every lookup it makes needs
		// the inflated tree.
		initSettings();
		// The STUN server field must be enabled or disabled to match the stored mode from the
		// start, not only after the user changes that mode.
		this.updateStunServerSetting();

		this.mReRegister = false;
		this.mServiceRestart = false;
		this.showAudioConfigurationOption();
	}

	/**
	 * Builds a preference whose click opens AudioConfigurationSettings; the getPreferenceScreen
	 * call's result is not used.
	 */
	private void showAudioConfigurationOption() {
		this.getPreferenceScreen();
		Preference p = new Preference(this);
		p.setTitle("Audio configuration");
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(SettingsActivity.this,
						AudioConfigurationSettings.class);
				SettingsActivity.this.startActivity(intent);
				return true;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only while the activity is in the foreground, so flags
		// reflect only the edits made during this visit.
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering comes before copying the values back, so that any writes made while
		// loading and committing do not trigger onSharedPreferenceChanged again.
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		AndroidSettings settings = VippieApplication.getSettings();
		SettingsEditor settingsEditor = settings.getEditor();
		// Copies the edited SharedPreferences into the application settings and commits them, so
		// that the codec, register and presence calls below read the new values.
		settingsEditor.loadFromPreferences(this.getPreferenceScreen()
				.getSharedPreferences());
		settingsEditor.commit();

		try {
			ISipManager sipManager = VippieApplication.getSipManager();
			try {
				// Codecs are reinitialised on every pause, whether or not a flag is set; a failure
				// here is only logged, so the flagged actions still run.
				sipManager.getCodecsManager().initCodecs();
			} catch (Exception e) {
				Log.w("SettingsActivity call initCodecs: " + e);
			}

			// Only one action runs, in priority order. For example, if both the password and the
			// transport changed, both flags are true, and the close/open restart is the only thing
			// done.
			if (this.mServiceRestart) {
				sipManager.close();
				sipManager.open();
			} else if (this.mReRegister) {
				Log.d("SettingsActivity onPause() reregistering");
				VippieApplication.unregister();
				Log.d("Register triggered by settings activity close");
				VippieApplication.register();
			} else if (this.mSipPresenceChanged) {
				publishMyPresence();
			}
			// Flags are cleared only after the chosen action returns; if any call above throws,
			// the outer catch logs it and this line is skipped.
			this.mServiceRestart = this.mReRegister = this.mSipPresenceChanged = false;
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Changes to these identity keys only require a new registration. A key from this group
		// can also appear in the chain below, but none of these names do.
		if (key.equals("settings_key_user_name")
				|| key.equals("settings_key_password")
				|| key.equals("settings_key_sip_server")
				|| key.equals("settings_key_sip_port")
				|| key.equals("settings_key_display_name")) {
			this.mReRegister = true;
		}

		if (key.equals("settings_key_outbound_proxy")
				|| key.equals("settings_key_transport")
				|| key.equals("settings_key_call_security_mode")) {
			this.mServiceRestart = true;
		} else if (key.equals("settings_key_stun_mode")) {
			updateStunServerSetting();
			this.mServiceRestart = true;
		} else if (key.equals("settings_key_stun_server")
				|| key.equals("settings_key_enabled_ice")
				|| key.equals("settings_key_enabled_turn")
				|| key.equals("settings_key_turn_realm")
				|| key.equals("settings_key_turn_server")
				|| key.equals("settings_key_turn_username")) {
			this.mServiceRestart = true;
		} else if (key.equals("settings_key_sip_presence_publish_method")) {
			this.mServiceRestart = true;
		} else if (key.equals("settings_key_local_port")) {
			this.mServiceRestart = true;
		} else if (key.equals("settings_key_enabled_qos")) {
			this.mServiceRestart = true;
		} else if (key.equals("settings_key_video_bps")
				|| key.equals("settings_key_video_res")
				|| key.equals("settings_key_video_fps")) {
			this.mServiceRestart = true;
		} else if (key.equals("settings_key_sip_presence")
				|| key.equals("settings_key_sip_presence_status")) {
			// Presence changes only flag a publish, not a restart, so they are the cheapest change
			// to apply when the screen is left.
			this.mSipPresenceChanged = true;
		} else if (key.equals("settings_key_t1_timeout")) {
			this.mServiceRestart = true;
		}

		// Summaries are rebuilt after every change, so the text under each entry follows the new
		// value, or falls back to its help text when the value is empty.
		updateSummaries();
	}

	/**
	 * Enables the STUN server entry only when the stored mode string parses to 2. An empty or
	 * non-numeric mode throws inside the try, leaves mode at 0, and disables the entry.
	 */
	private void updateStunServerSetting() {
		Preference p = this.getPreferenceScreen().findPreference(
				"settings_key_stun_server");
		if (p != null) {
			int mode = 0;
			try {
				mode = Integer.parseInt(this.getPreferenceScreen()
						.getSharedPreferences().getString(
								"settings_key_stun_mode", ""));
			} catch (Exception e) {
				Log.e(e);
			}
			p.setEnabled(mode == 2);
		}
	}

	/**
	 * Removes entries that this build does not expose, wires click listeners on the action
	 * entries, and then fills the summaries. Every lookup assumes the settings XML has already
	 * been inflated.
	 */
	private void initSettings() {
		removeFromPreferenceScreen("settings_sms_key_ringtone",
				"settings_screen_audio",
				this.getPreferenceScreen());
			
		PreferenceScreen ps = this.getPreferenceScreen();

		// Holds a binary mask of the advanced SIP fields to keep; an empty string skips all the
		// mask-based removals below.
		String disabledNumberOfFields = "";

		// Enable only some of the fields
		if (!disabledNumberOfFields.equals("")) {
			try {
				// The string is read as base 2. For example, "101" gives 5, so any field whose bit
				// position shares no bit with 5 is removed. A string that is not binary is logged
				// and ignored.
				int bitFields = Integer.parseInt(disabledNumberOfFields, 2);
				for (SettingField.SipAdvancedField field : SettingField.SipAdvancedField
						.values()) {
					if ((field.getBitPosition() & bitFields) == 0) {
						field.removeField(ps);
					}
				}
			} catch (NumberFormatException nfe) {
				Log.w("SettingActivity Cannot convert binary to int", nfe);
			}
		}

		// A non-empty mask also hides the user name and, further down, the password fields.
		boolean hideUserSettings = !disabledNumberOfFields.equals("");

		if (hideUserSettings) {
			removeFromPreferenceScreen("settings_key_user_name",
					"settings_screen_sip", ps);
		}
		
		removeFromPreferenceScreen("settings_key_auto_answer_audio", "settings_screen_sip", ps);
		removeFromPreferenceScreen("settings_key_auto_answer_video", "settings_screen_sip", ps);

		if (!disabledNumberOfFields.equals("")) {
			removeFromPreferenceScreen("settings_key_password",
					"settings_screen_sip", ps);
		}
		
		PreferenceScreen _ps = (PreferenceScreen) ps.findPreference("settings_screen_xmpp");
		if(_ps != null)
		{
			ps.removePreference(_ps);
		}
		
		Preference p = ps.findPreference("settings_key_voice");
		if (p != null) {
			ps.removePreference(p);
		}
		
		_ps = (PreferenceScreen) ps.findPreference("settings_screen_audio");
		if (_ps != null) {
			// The codecs category is looked up from the root but removed from the audio screen,
			// which relies on it being a direct child of that screen.
			PreferenceCategory _pc = (PreferenceCategory) ps.findPreference("settings_screen_codecs");
			_ps.removePreference(_pc);
		}
		
		// Remove the bluetooth setting when bluetooth isn't supported
		if (!Bluetooth.isBluetoothSupported()) {
			p = ps.findPreference("settings_key_bluetooth");
			ps.removePreference(p);
		}

		// These four entries act as buttons. Their clicks come to onPreferenceClick, which tells
		// them apart by key, so each one must be present in the XML.
		Preference pps = ps.findPreference("settings_screen_test_quality");
		pps.setOnPreferenceClickListener(this);
		
		pps = ps.findPreference("settings_screen_tipnumber");
		pps.setOnPreferenceClickListener(this);
		
		pps = ps.findPreference("settings_screen_logout");
		pps.setOnPreferenceClickListener(this);
		
		pps = ps.findPreference("settings_screen_howto");
		pps.setOnPreferenceClickListener(this);
		
		removeFromPreferenceScreen("settings_key_category_sip_presence",	"settings_screen_sip", ps);

		// The call-through entries are removed from inside the system screen before the whole
		// system screen is dropped further down.
		_ps = (PreferenceScreen) ps.findPreference("settings_screen_system");
		
		p = _ps.findPreference("settings_key_callthru_enabled");
		if(p != null) { _ps.removePreference(p); }
		
		p = _ps.findPreference("settings_key_callthru_number");
		if(p != null) { _ps.removePreference(p); }
		
		p = ps.findPreference("settings_screen_sip");
		if (p != null) {
			ps.removePreference(p);
		}
		
		p = ps.findPreference("settings_screen_audio");
		
		p = ps.findPreference("settings_screen_system");
		if (p != null) {
			ps.removePreference(p);
		}

		updateSummaries();
	}

	/**
	 * Every text entry follows the same pattern: show the stored value, or the string resource
	 * when the value is empty or null. List entries show the label of the selected item instead.
	 */
	private void updateSummaries() {

		PreferenceScreen ps = this.getPreferenceScreen();
		SharedPreferences sp = ps.getSharedPreferences();

		// Update settings screen name
		String value = sp.getString("settings_screen_name", "");
		Preference p = ps.findPreference("settings_screen_name");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_user_name_summary);
			}
			p.setSummary(value);
		}

		// Update TIP number summary
		value = sp.getString("settings_screen_tipnumber", "");
		p = ps.findPreference("settings_screen_tipnumber");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_tip_number_summary);
			}
			p.setSummary(value);
		}
		
		value = sp.getString("settings_key_user_name", "");
		p = ps.findPreference("settings_key_user_name");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_user_name_summary);
			}
			p.setSummary(value);
		}

		// Update display name summary
		value = sp.getString("settings_key_display_name", "");
		p = ps.findPreference("settings_key_display_name");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_display_name_summary);
			}
			p.setSummary(value);
		}

		// Update sip server summary
		value = sp.getString("settings_key_sip_server", "");
		p = ps.findPreference("settings_key_sip_server");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_server_summary);
			}
			p.setSummary(value);
		}

		// Update sip port summary
		value = sp.getString("settings_key_sip_port", "");
		p = ps.findPreference("settings_key_sip_port");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_sip_port_summary);
			}
			p.setSummary(value);
		}

		// Update transport summary
		ListPreference lp = (ListPreference) ps
				.findPreference("settings_key_transport");
		if (lp != null) {
			// getEntry returns the human-readable label that matches the stored value, so the
			// summary shows that label rather than the raw stored code.
			lp.setSummary(lp.getEntry());
		}

		// Update call security mode summary
		lp = (ListPreference) ps
				.findPreference("settings_key_call_security_mode");
		if (lp != null) {
			lp.setSummary(lp.getEntry());
		}

		// Update DTMF mode summary
		lp = (ListPreference) ps.findPreference("settings_key_dtmf_mode");
		if (lp != null) {
			lp.setSummary(lp.getEntry());
		}

		// Update Message type summary
		lp = (ListPreference) ps.findPreference("settings_key_message_type");
		if (lp != null) {
			lp.setSummary(lp.getEntry());
		}

		// Update authentication user name summary
		value = sp.getString("settings_key_auth_user_name", "");
		p = ps.findPreference("settings_key_auth_user_name");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_auth_user_name_summary);
			}
			p.setSummary(value);
		}

		// Update outbound proxy summary
		value = sp.getString("settings_key_outbound_proxy", "");
		p = ps.findPreference("settings_key_outbound_proxy");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_outbound_proxy_summary);
			}
			p.setSummary(value);
		}

		// Update T1 timeout summary
		lp = (ListPreference) ps.findPreference("settings_key_t1_timeout");
		if (lp != null) {
			lp.setSummary(lp.getEntry());
		}

		// Update STUN mode timeout summary
		lp = (ListPreference) ps.findPreference("settings_key_stun_mode");
		if (lp != null) {
			lp.setSummary(lp.getEntry());
		}

		// Update stun server summary
		value = sp.getString("settings_key_stun_server", "");
		p = ps.findPreference("settings_key_stun_server");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_stun_server_summary);
			}
			p.setSummary(value);
		}

		// Update local port summary
		value = sp.getString("settings_key_local_port", "");
		p = ps.findPreference("settings_key_local_port");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_local_port_summary);
			}
			p.setSummary(value);
		}

		// Update turn server summary
		value = sp.getString("settings_key_turn_server", "");
		p = ps.findPreference("settings_key_turn_server");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_turn_server_summary);
			}
			p.setSummary(value);
		}

		// Update turn realm summary
		value = sp.getString("settings_key_turn_realm", "");
		p = ps.findPreference("settings_key_turn_realm");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_turn_realm_summary);
			}
			p.setSummary(value);
		}

		// Update turn user summary
		value = sp.getString("settings_key_turn_username", "");
		p = ps.findPreference("settings_key_turn_username");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_turn_user_summary);
			}
			p.setSummary(value);
		}
		// Update turn realm summary
		value = sp.getString("settings_key_turn_realm", "");
		p = ps.findPreference("settings_key_turn_realm");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_turn_pass_summary);
			}
			p.setSummary(value);
		}

		// Update voice summary
		value = sp.getString("settings_key_voice", "");
		p = ps.findPreference("settings_key_voice");
		if (p != null) {
			if (isNullOrEmpty(value)) {
				value = getString(R.string.settings_key_voice_summary);
			}
			p.setSummary(value);
		}

		// Handle Free Wifi settings button click.
		Preference freeWifiSettings = ps
				.findPreference("settings_screen_free_wifi");
		if (freeWifiSettings != null) {
			// The listener is attached again on every summary refresh; each call replaces the
			// previous listener.
			freeWifiSettings
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The target page comes from the private "SETTINGS" preferences under
							// WIFI_ZONES, with a built-in address used when that key is absent.
							String url = getSharedPreferences("SETTINGS", 0)
									.getString(
											"WIFI_ZONES",
											"http://www.wificafespots.com/wifi/city/CL--Santiago");
							
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);

							return false;
						}
					});
		}

		// Update native calling setting.
		lp = (ListPreference) ps.findPreference("settings_key_native_call_mode");
		if (lp != null) {
			lp.setSummary(lp.getEntry());
		}

		
		
		// The support entries are searched inside their own sub-screen, so this screen must be
		// present in the XML for the lookups below.
		PreferenceScreen supportScreen = (PreferenceScreen) ps.findPreference("settings_screen_support");
		p = supportScreen.findPreference("settings_screen_support_phone");
		if (p != null) {
			p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					// The number is put on the parent activity's intent, then the dialer tab is
					// selected and the support dialog is closed. This relies on getParent()
					// returning the hosting tab activity.
					SettingsActivity.this.getParent().getIntent().putExtra("extra_number", "+56200000000");

    			    DialerTabsActivity.mTabHost.setCurrentTab(2);
    			    supportScreen.getDialog().dismiss();

					return false;
				}
			});
		}
		
		p = supportScreen.findPreference("settings_screen_support_email");
		if (p != null) {
			p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String [] { "support@mail.example" });
					// The subject line adds the stored value of settings_key_wsdl_username, read
					// from the application settings rather than from SharedPreferences.
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Problema con App Android + " + VippieApplication.getSettings().getEditor().get("settings_key_wsdl_username").getValue()  );
					sendIntent.setType("message/rfc822");
					SettingsActivity.this.startActivity(Intent.createChooser(sendIntent, "Send Mail"));
					
					
					
				return false;
				}
			});
		}
		
		
		p = supportScreen.findPreference("settings_screen_support_version");
		if (p != null) {
			// The version title joins the localized label and the application version string with
			// a single space.
			p.setTitle(getText(R.string.settings_key_version) + " " + VippieApplication.getAppVersion());
		}
	}

	
	@Override
	public void onBackPressed() {

	        super.onBackPressed();
	}
	
	/**
	 * Both keys are searched from the root, and the found preference is then removed from the
	 * parent screen. When the parent is absent, nothing is done.
	 */
	private void removeFromPreferenceScreen(String key, String parent,
			PreferenceScreen root) {
		PreferenceScreen _ps = (PreferenceScreen) root.findPreference(parent);

		if (_ps != null) {
			Preference p = root.findPreference(key);
			_ps.removePreference(p);
		}
	}

	/**
	 * Writes a string straight into SharedPreferences and then updates the matching edit-text
	 * widget, so the field on screen shows the new value. While the change listener is registered,
	 * the commit also runs onSharedPreferenceChanged.
	 */
	private void setPreferenceValue(String preferenceKey, String value) {
		Editor editor = this.getPreferenceScreen().getSharedPreferences()
				.edit();
		editor.putString(preferenceKey, value);
		editor.commit();

		final PreferenceScreen ps = this.getPreferenceScreen();
		Preference p = ps.findPreference(preferenceKey);
		if (p != null) {
			this.updateEditTextPreferenceText(p, value);
		}
	}

	/**
	 * Only EditTextPreference instances get the new text; other preference types are left
	 * untouched, and any exception is logged.
	 */
	private void updateEditTextPreferenceText(Preference p, String text) {
		if (p instanceof EditTextPreference) {
			try {
				EditTextPreference edtp = (EditTextPreference) p;
				edtp.setText(text);
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}

	private boolean isNullOrEmpty(String string) {
		return string == null || string.equals("");
	}

	
	/**
	 * Handles the four button-like entries by key and always returns false.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("settings_screen_test_quality")) {
		    // The test number comes from the private "SETTINGS" preferences. A leading plus is
		    // swapped for the 00 prefix, so "+4412" becomes "004412" before it is parsed as a SIP
		    // URI and handed to handleNumber.
		    String num = this.getSharedPreferences("SETTINGS", 0).getString("TEST_NUMBER", "");
		    
		    android.util.Log.d("TEST", "numer: " + num);
		    if(num.startsWith("+"))
		    	num = "00" + num.substring(1);
		    VippieApplication.handleNumber(this, SipUri.parse("" + num), 1);
		}
		if (key.equals("settings_screen_tipnumber")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_key_copy_tip_number);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
		                    
		                    PreferenceScreen ps = SettingsActivity.this.getPreferenceScreen();
		                    // The value is read again when OK is pressed, so the clipboard gets
		                    // the current stored number, not the one shown when the dialog opened.
		                    String value = ps.getSharedPreferences().getString("settings_screen_tipnumber", "");
		                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);   
		                    clipboard.setText(value);
		                    
		                    VippieApplication.showToast(getResources().getText(R.string.number_copied_toast).toString());
						}
					});

			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});

			AlertDialog mAlertDialog = builder.create();
			mAlertDialog.show();
		}
		if (key.equals("settings_screen_logout")) {
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			 
			// set title
			alertDialogBuilder.setTitle(this.getString(R.string.exit_confirm));
 
			alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(this.getString(R.string.button_yes) , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Forget the saved credentials, exit and go back to the register screen
						Editor editor = SettingsActivity.this.getPreferenceScreen().getEditor();
						// Clearing the remember flag and committing happen before exitApp, so the
						// register screen opened next does not find saved credentials marked as
						// remembered.
						editor.putBoolean("settings_key_remember_creditionals", false);
						editor.commit();
				        VippieApplication.exitApp();
				        
				        
				        SettingsActivity.this.startActivity(new Intent(SettingsActivity.this.mContext, RegisterScreen.class));
				        SettingsActivity.this.finish();
					}
				  })
				.setNegativeButton(this.getString(R.string.button_no),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
			
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
		}
		if (key.equals("settings_screen_howto")) {
		    Intent intent = new Intent(mContext, HowToScreen.class);
		    this.startActivity(intent);
		}
		return false;
	}

	/**
	 * Fetches call-through numbers over HTTP and shows a progress dialog for as long as the
	 * request runs.
	 */
	private class GetCallThruNumbersAsyncTask extends HttpRequestAsyncTask {

		private ProgressDialog mProgress = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The progress dialog is created before the request starts, and onPostExecute
			// dismisses it.
			mProgress = ProgressDialog.show(SettingsActivity.this,
					SettingsActivity.this
							.getText(R.string.callthruget_title),
					SettingsActivity.this.getText(R.string.callthruget_message));
		}

		@Override
		protected void onPostExecute(HttpActionResponse response) {
			super.onPostExecute(response);

			mProgress.dismiss();
		}

		@Override
		public IHttpAction getAction() {
			return HttpAction.CallThru;
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {
			// Only an OK status changes the list; any other status leaves the entries as they
			// were.
			if (HttpActionResponse.Status.OK.equals(response.getStatus())) {

				String[] result = response.getResults();
				ListPreference lp = (ListPreference) SettingsActivity.this
						.getPreferenceScreen().findPreference(
								"settings_key_callthru_number");

				// Only the first result body is parsed. Country names become the visible entries
				// and the numbers become the stored values, at matching positions. An empty result
				// array leaves the list unchanged.
				if (result.length > 0) {
					HttpResponseBodyFromXmlParser parser = new HttpResponseBodyFromXmlParser();
					CallThruNumberArray callThruNumbers = parser.parseCallThruNumbersFromXml(result[0]);

					lp.setEntries(callThruNumbers.countries);
					lp.setEntryValues(callThruNumbers.numbers);
				}

			}
		}
	}
	
	/**
	 * Reads the status and text from the application settings, which onPause has just committed,
	 * so the published presence matches the latest edits.
	 */
	private void publishMyPresence() {
		int presenceStatus = VippieApplication.getSettings().getSipPresence();
		String presenceText = VippieApplication.getSettings().getSipPresenceStatus();
		VippieApplication.getSipManager().getPresenceManager().publishMyPresence(presenceStatus, presenceText);
	}
}
