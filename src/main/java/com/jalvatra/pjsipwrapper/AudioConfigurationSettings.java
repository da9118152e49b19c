/*
 * Builds a settings screen in code that edits the audio configuration of the current device. Each
 * preference takes its initial value from PJSIPAudioDevices.getConfigurationForThisDevice(), and
 * its change listener writes the chosen value straight back to that configuration. List choices
 * are held as decimal strings and parsed back to ints, while each hack checkbox carries its bit
 * value in its summary text. onCreate builds the whole tree: the root screen first, then one
 * category that holds every option.
 */
package com.jalvatra.pjsipwrapper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Activity that enables user to configure audio parameters of the PJSIP engine
 */
public class AudioConfigurationSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys under which the keyed preferences store their values in SharedPreferences; the hack
	 * checkboxes get no key.
	 */
	public static final String MAIN_CATEGORY_KEY 	= "key_device_audio_configuration";
	public static final String AUDIO_MODES_KEY 		= "key_audio_modes";
	public static final String SAMPLE_RATE_KEY 		= "key_sample_rate";
	public static final String HACKS_SCREEN_KEY 	= "key_hacks_screen";
	public static final String OPENSL_KEY  			= "key_opensl";
	public static final String AUDIO_SOURCE_KEY  	= "key_audio_source";
	public static final String REC_CHANNEL_KEY  	= "key_rec_channel";
	public static final String AUDIO_FOCUS_KEY  	= "key_audio_focus";
	
	public static final String MAIN_CATEGORY_TITLE 	= "Device Audio Configuration";
	public static final String AUDIO_MODES_TITLE 	= "Audio mode";
	public static final String SAMPLE_RATE_TITLE 	= "Sample rate";
	public static final String HACKS_SCREEN_TITLE 	= "Hacks";
	public static final String OPENSL_TITLE  		= "OpenSL";
	public static final String AUDIO_SOURCE_TITLE  	= "Audio source";
	public static final String REC_CHANNEL_TITLE  	= "Rec channel";
	public static final String AUDIO_FOCUS_TITLE  	= "Audio focus";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createDeviceAudioConfigurationCategory();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}

	/**
	 * The root screen is set on the activity and the category is added to it before any option, so
	 * the category is already attached to the preference manager when its children join it.
	 */
	private void createDeviceAudioConfigurationCategory() {
		// Create root preference screen
		PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(
				this);	    	
		setPreferenceScreen(ps);

		// create main category for audio configuration
		PreferenceCategory pc = new PreferenceCategory(this);
		pc.setKey(MAIN_CATEGORY_KEY);
		pc.setTitle(MAIN_CATEGORY_TITLE);
		ps.addPreference(pc);

		// add various configuration options
		pc.addPreference(createAudioModesPreference());
		pc.addPreference(createOpenslPreference());
		pc.addPreference(createHacksPreference());
		pc.addPreference(createAudioSourcePreference());
		pc.addPreference(createRecChannelPreference());
		pc.addPreference(createAudioFocusPreference());
	}

	private ListPreference createAudioModesPreference() {

		// Entry values line up by index with the names: Auto is -1, MODE_IN_CALL is 2 and
		// MODE_NORMAL is 0. If the configured mode matches none of these strings, no entry appears
		// selected.
		String[] names = new String[]{"Auto", "MODE_IN_CALL", "MODE_NORMAL"};
		String[] stringValues = new String[]{String.valueOf(-1), String.valueOf(2), String.valueOf(0)};

		ListPreference audioModes = new ListPreference(this);
		audioModes.setKey(AUDIO_MODES_KEY);
		audioModes.setTitle(AUDIO_MODES_TITLE);
		audioModes.setEntries(names);
		audioModes.setEntryValues(stringValues);		
		audioModes.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().audioMode()));
		audioModes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// newValue is one of the entry value strings, so parseInt always gets a decimal
				// integer; choosing MODE_IN_CALL stores 2.
				int entryValue = Integer.parseInt((String)newValue);
				PJSIPAudioDevices.getConfigurationForThisDevice().audioMode(entryValue);
				// Returning true lets the preference accept and store the new value; returning
				// false would reject the change.
				return true;
			}
		});
		return audioModes;
	}

	private Preference createOpenslPreference() {

		String[] names = new String[]{"Use if available", "Force use", "Dont use"};
		// "Use if available" maps to 1, "Force use" to 2 and "Dont use" to 0.
		String[] values = new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(0)};

		ListPreference list = new ListPreference(this);
		list.setKey(OPENSL_KEY);
		list.setTitle(OPENSL_TITLE);
		list.setEntries(names);
		list.setEntryValues(values);		
		list.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().openSL()));
		list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				int entryValue = Integer.parseInt((String)newValue);
				PJSIPAudioDevices.getConfigurationForThisDevice().openSL(entryValue);
				return true;
			}
		});
		return list;
	}

	// various hacks
	private Preference createHacksPreference() {
		// The hack values 1, 2 and 4 are distinct bits, so several hacks can be enabled together
		// in one flag set.
		String[] names = new String[]{"HACK_SGS", "HACK_TONE", "HACK_SPEAKER"};
		String[] values = new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(4)};

		// Create "Hacks" menu subsection
		PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(
				this);
		ps.setKey(HACKS_SCREEN_KEY);
		ps.setTitle(HACKS_SCREEN_TITLE);

		// Create a preference for every element in names and values of this subsection
		for (int i = 0; i < names.length; i++) {
			final String name = names[i];
			final String value = values[i];
			CheckBoxPreference p = new CheckBoxPreference(this);
			p.setTitle(name);
			// The summary shows the flag value and is also what the listener parses back, so it
			// must stay the decimal flag; other text would make parseInt throw.
			p.setSummary(value);
			// Each box starts checked when its bit is enabled in the configuration; since no key
			// is set, the box state itself is not persisted.
			p.setChecked(PJSIPAudioDevices.getConfigurationForThisDevice().isHackEnabled(Integer.parseInt(value)));
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean checked = ((Boolean)newValue).booleanValue();
					// the summary holds the hack flag value
					String summ = preference.getSummary().toString();
					// Checking HACK_TONE adds flag 2 to the configuration, and unchecking it
					// removes flag 2.
					if (checked) {
						PJSIPAudioDevices.getConfigurationForThisDevice().addHacks(Integer.parseInt(summ));
					} else {
						PJSIPAudioDevices.getConfigurationForThisDevice().removeHacks(Integer.parseInt(summ));
					}
					return true;
				}
			});
			ps.addPreference(p);
		}
		return ps;
	}

	// audio source
	private Preference createAudioSourcePreference() {

		String[] names = new String[]{"Auto", "MIC"};
		// Auto maps to -1 and MIC to 0.
		String[] values = new String[]{String.valueOf(-1), String.valueOf(0)};

		ListPreference list = new ListPreference(this);
		list.setKey(AUDIO_SOURCE_KEY);
		list.setTitle(AUDIO_SOURCE_TITLE);
		list.setEntries(names);
		list.setEntryValues(values);		
		list.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().audioSource()));
		list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				int entryValue = Integer.parseInt((String)newValue);
				PJSIPAudioDevices.getConfigurationForThisDevice().audioSource(entryValue);
				return true;
			}
		});
		return list;
	}

	// rec channel
	private Preference createRecChannelPreference() {

		String[] names = new String[]{"Default", "MONO"};
		// Default maps to 0 and MONO to 1.
		String[] values = new String[]{String.valueOf(0), String.valueOf(1)};

		ListPreference list = new ListPreference(this);
		list.setKey(REC_CHANNEL_KEY);
		list.setTitle(REC_CHANNEL_TITLE);
		list.setEntries(names);
		list.setEntryValues(values);		
		list.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().recChannel()));
		list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				int entryValue = Integer.parseInt((String)newValue);
				PJSIPAudioDevices.getConfigurationForThisDevice().recChannel(entryValue);
				return true;
			}
		});
		return list;
	}
	
	// audio focus
	private Preference createAudioFocusPreference() {

		CheckBoxPreference p = new CheckBoxPreference(this);
		p.setKey(AUDIO_FOCUS_KEY);
		p.setTitle(AUDIO_FOCUS_TITLE);
		p.setChecked(PJSIPAudioDevices.getConfigurationForThisDevice().isAudioFocusEnabled());
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The checkbox delivers its new state as a Boolean, which is passed on unchanged
				// to the configuration.
				boolean checked = ((Boolean) newValue).booleanValue();
				PJSIPAudioDevices.getConfigurationForThisDevice().audioFocus(checked);
				return true;
			}
		});
		return p;
	}
}
