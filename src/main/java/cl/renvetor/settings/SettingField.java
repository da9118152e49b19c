/*
 * Holds preference keys for the SIP, XMPP, video and audio screens and the SIP categories. It also
 * lists the advanced SIP options, each pairing a distinct power-of-two flag with its preference
 * key, and each option can remove its own preference from the advanced category of a given screen.
 */
package cl.renvetor.settings;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SettingField {
    public static final String KEY_CATEGORY_SIP_PRESENCE = "settings_key_category_sip_presence";
    public static final String KEY_CATEGORY_SIP_SERVER = "settings_key_category_sip_server";
    public static final String KEY_CATEGORY_SIP_ADVANCED = "settings_key_category_sip_advanced";
    public static final String KEY_CATEGORY_SIP_NAT_TRAVERSAL = "settings_key_category_sip_nat_traversal";
    public static final String KEY_SCREEN_SIP = "settings_screen_sip";
    public static final String KEY_SCREEN_XMPP  = "settings_screen_xmpp";
    public static final String KEY_SCREEN_VIDEO = "settings_screen_video";
    public static final String KEY_SCREEN_AUDIO = "settings_screen_audio";
    
    /**
     * The flag values never overlap, so they can be OR-ed into one mask: TRANSPORT |
     * AUTH_USER_NAME gives 1 + 16 = 17.
     */
    public enum SipAdvancedField {
        TRANSPORT(1, "settings_key_transport"),
        SECURE_TRANSPORT(2, "settings_key_call_security_mode"),
        DTMF_MODE(4, "settings_key_dtmf_mode"),
        MESSAGE_TYPE(8, "settings_key_message_type"),
        AUTH_USER_NAME(16, "settings_key_auth_user_name"),
        OUTBOUND_PROXY(32, "settings_key_outbound_proxy"),        
        ALLOW_CONTACT_REWRITE(64, "settings_key_allow_contact_rewrite"),
        ALLOW_VIA_REWRITE(128, "settings_key_allow_via_rewrite"),
        T1_TIMEOUT(256, "settings_key_t1_timeout");
        
        private String key;
        private int bitPosition;

        SipAdvancedField(int bitPosition, String key) {
            this.key = key;
            this.bitPosition = bitPosition;
        }

        public String getKey() {
            return key;
        }

        /**
         * Returns the flag value itself rather than a shift count, e.g. 256 for T1_TIMEOUT, which
         * is 1 << 8.
         */
        public int getBitPosition() {
            return bitPosition;
        }
        
        public void removeField(PreferenceScreen rootScreen) {
            PreferenceCategory advancedCategory = (PreferenceCategory)rootScreen.findPreference(KEY_CATEGORY_SIP_ADVANCED);
            // When the root screen has no advanced category, the call does nothing. The field
            // itself is looked up from the root, which searches nested groups too.
            if(null != advancedCategory) {
                Preference pref = rootScreen.findPreference(getKey());
                advancedCategory.removePreference(pref);
            }
        }
    }
}
