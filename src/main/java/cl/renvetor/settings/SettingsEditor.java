/*
 * Keeps the app's settings in memory as a map from key to Setting, where each Setting holds its
 * value as text plus a type tag and a default. Construction fills the map with defaults and copies
 * two recording sounds into the cache directory. It then loads a private file of key=value lines.
 * If that file does not exist yet, values are read from the default SharedPreferences and written
 * straight to the file. Callers change values through setSetting or Setting.setValue and persist
 * them with commit, while loadFromPreferences and saveToPreferences copy values between the map
 * and a SharedPreferences instance.
 */
package cl.renvetor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import cl.renvetor.VippieApplication;
import cl.renvetor.util.VersionManager;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * No method takes a lock, and the map and its Setting objects are changed in place, so threads
 * that share one instance must coordinate among themselves.
 */
public class SettingsEditor {


    /**
     * initDefaults registers these four as STRING settings, the ports with the numeric text
     * defaults "1669" and "9090", so setSetting(key, int) returns false for them and they must be
     * set as text.
     */
    public static final String KEY_SIP_TUNNEL_PORT = "settings_key_sip_tunnel_port";
    public static final String KEY_SIP_TUNNEL_REMOTE_PORT = "settings_key_sip_tunnel_remote_port";
    public static final String KEY_SIP_TUNNEL_LOCAL_IP = "settings_key_sip_tunnel_local_id";
    public static final String KEY_SIP_TUNNEL_REMOTE_IP = "settings_key_sip_tunnel_remote_ip";

    public static final boolean DEFAULT_KEY_SIP_BCK_TUNNEL_AVAILABLE = false;
    public static final boolean DEFAULT_KEY_SIP_USE_BCK_TUNNEL = false;

    /**
     * These three have three different types: the id list is STRING with an empty default,
     * use-next is BOOLEAN false, and current is one of the few INT settings, starting at 0.
     */
    public static final String KEY_TUNNEL_IDS = "settings_key_tunnel_ids";
    public static final String KEY_TUNNEL_USE_NEXT = "settings_key_tunnel_use_next";
    public static final String KEY_TUNNEL_CURRENT = "settings_key_tunnel_current";

    public static final String KEY_ERROR_REPORTS_INFO = "settings_key_complex_connection_info";

    public static final String KEY_VSL_LAST_SUCCESSFULL_CON = "settings_key_vsl_last_successfull_con";

    public static final String KEY_SIP_PRESENCE = "settings_key_sip_presence";
    /**
     * KEY_SIP_PRESENCE is registered as a STRING setting with DEFAULT_XMPP_PRESENCE as its
     * default, which also holds 2, so a fresh editor reads it as the text "2".
     */
    public static final int DEFAULT_SIP_PRESENCE = 2;
    
    /**
     * The Constant KEY_SIP_PRESENCE_PUBLISH_METHOD. KEY which determines how the presence is managed.
     */
    public static final String KEY_SIP_PRESENCE_PUBLISH_METHOD = "settings_key_sip_presence_publish_method";
    /**
     * Equals PRESENCE_PUBLISH_METHOD_AGENT, but the publish-method setting is registered as
     * STRING, so comparing it with the int constants needs Integer.parseInt on getValue().
     */
    public static final int DEFAULT_SIP_PRESENCE_PUBLISH_METHOD = 2;
    
    /**
     * The Constant PRESENCE_PUBLISH_METHOD_AGENT. Presence information is sent to server.
     */
    public static final int PRESENCE_PUBLISH_METHOD_AGENT = 2;
    
    /**
     * The Constant PRESENCE_PUBLISH_METHOD_P2P. Presence information is sent directly between users.
     */
    public static final int PRESENCE_PUBLISH_METHOD_P2P = 3;

    public static final String KEY_ACTIVATION_CODE = "settings_key_activation_code";
    public static final String KEY_SMS_ACTIVATION_CODE = "settings_key_sms_activation_code";
    public static final String KEY_SMS_ACTIVATION_CODE_IS_READ = "settings_key_sms_activation_code_is_read";
    public static final String KEY_OPERATOR_CODE = "settings_key_operator_code";
    /**
     * Both timestamps are stored as STRING settings with the default "0", so getValueLong on them
     * yields 0 until a real value is written.
     */
    public static final String KEY_ACTIVATION_TIMESTAMP = "settings_key_activation_timestamp";
    public static final String KEY_ACTIVATION_LOCK_TIMESTAMP = "settings_key_activation_lock_timestamp";
    /**
     * The try count is registered as INT, so it can be changed with setSetting(key, int) and read
     * with getValueInt.
     */
    public static final String KEY_ACTIVATION_TRY_COUNT = "settings_key_activation_try_count";
    public static final String KEY_ACTIVATION_PREFIX_URL = "settings_key_activation_prefix_url";
    public static final String KEY_ACTIVATION_PREFIX_URL_BACKUP = "settings_key_activation_prefix_url_backup";
    public static final String KEY_ACTIVATION_VALID_URLS = "settings_key_activation_valid_urls";
    public static final String KEY_ACTIVATION_FAKE_URLS = "settings_key_activation_fake_urls";
    public static final String KEY_ACTIVATION_VALID_POOL = "settings_key_activation_valid_pool";
    public static final String KEY_ACTIVATION_FAKE_POOL = "settings_key_activation_fake_pool";
    public static final String KEY_ACITVATION_NEW_ALG = "settings_key_activation_new_alg";

    // avalble values for video
    public static final String KEY_VIDEO_BPS = "settings_key_video_bps";
    /**
     * Registered as a STRING setting, so a fresh editor holds the text "96000", not an int.
     */
    public static final int DEFAULT_VIDEO_BPS = 96000;
    public static final String KEY_VIDEO_FPS = "settings_key_video_fps";
    public static final int DEFAULT_VIDEO_FPS = 10;

    public static final String KEY_WSDL_USERNAME = "settings_key_wsdl_username";

    // KEY for user name
    public static final String KEY_USER_NAME = "settings_key_user_name";
    /**
     * Also serves as the default for both WSDL username and WSDL password in initDefaults.
     */
    public static final String DEFAULT_USER_NAME = "";

    // KEY for password
    public static final String KEY_PASSWORD = "settings_key_password";
    public static final String DEFAULT_PASSWORD = "";

    // KEY for display name
    public static final String KEY_DISPLAY_NAME = "settings_key_display_name";
    public static final String DEFAULT_DISPLAY_NAME = "";

    // KEY for sip server
    public static final String KEY_SIP_SERVER = "settings_key_sip_server";

    // KEY for sip port
    public static final String KEY_SIP_PORT = "settings_key_sip_port";

    // KEY for auth user name
    public static final String KEY_AUTH_USER_NAME = "settings_key_auth_user_name";
    public static final String DEFAULT_AUTH_USER_NAME = "";

    // KEY for outbound proxy
    public static final String KEY_OUTBOUND_PROXY = "settings_key_outbound_proxy";
    public static final String DEFAULT_OUTBOUND_PROXY = "";

    public static final String KEY_OUTBOUND_PROXY1 = "settings_key_outbound_proxy1";
    public static final String KEY_OUTBOUND_PROXY2 = "settings_key_outbound_proxy2";
    public static final String KEY_OUTBOUND_PROXY3 = "settings_key_outbound_proxy3";

    public static final String DEFAULT_OUTBOUND_PROXY1 = "";
    public static final String DEFAULT_OUTBOUND_PROXY2 = "";
    public static final String DEFAULT_OUTBOUND_PROXY3 = "";

    // KEY for stun mode
    public static final String KEY_STUN_MODE = "settings_key_stun_mode";
    /**
     * Stored as the text "0", because the stun-mode setting is typed STRING.
     */
    public static final int DEFAULT_STUN_MODE = 0;

    // KEY for stun server
    public static final String KEY_STUN_SERVER = "settings_key_stun_server";
    public static final String DEFAULT_STUN_SERVER = "";

    // KEY for local port
    public static final String KEY_LOCAL_PORT = "settings_key_local_port";
    /**
     * The local-port setting is registered with an empty text default instead of this constant, so
     * a fresh editor reports "" for the local port.
     */
    public static final int DEFAULT_LOCAL_PORT = 0;

    // KEY for enable qos
    public static final String KEY_ENABLED_QOS = "settings_key_enabled_qos";
    public static final boolean DEFAULT_ENABLED_QOS = false;

    // KEY for enabled ice
    public static final String KEY_ENABLED_ICE = "settings_key_enabled_ice";
    public static final boolean DEFAULT_ENABLED_ICE = false;
    
    public static final String KEY_ENABLED_TURN = "settings_key_enabled_turn";
    public static final boolean DEFAULT_ENABLED_TURN = false;
    
    
    
    
    // KEY for turn server configuration
    public static final String KEY_TURN_SERVER = "settings_key_turn_server";
    public static final String DEFAULT_TURN_SERVER = "";
    
    public static final String KEY_TURN_REALM = "settings_key_turn_realm";
    public static final String DEFAULT_TURN_REALM = "";
    
    public static final String KEY_TURN_USERNAME = "settings_key_turn_username";
    public static final String DEFAULT_TURN_USERNAME = "";
    
    public static final String KEY_TURN_PASSWORD = "settings_key_turn_password";
    public static final String DEFAULT_TURN_PASSWORD = "";
    
    
    
    
    
    
    

    // KEY for sip default call
    public static final String KEY_DEFAULT_CALL = "settings_key_default_call";
    public static final int DEFAULT_DEFAULT_CALL = 0;

    // KEY for front camera
    public static final String KEY_VIDEO_FRONT_CAMERA = "settings_key_video_front_camera";
    public static final boolean DEFAULT_VIDEO_FRONT_CAMERA = true;

    public static final String KEY_VIDEO_TABLET_FIX = "settings_key_video_tablet_fix";
    public static final boolean DEFAULT_VIDEO_TABLET_FIX = false;
    
    public static final String KEY_VIDEO_CAMERA_PREVIEW_FIX = "settings_key_video_preview_horizontal_flip_fix";
    public static final boolean DEFAULT_VIDEO_CAMERA_PREVIEW_FIX = false;

    // KEY for allow contact rewite
    public static final String KEY_CONTACT_REWRITE = "settings_key_allow_contact_rewrite";
    public static final boolean DEFAULT_CONTACT_REWRITE = false;

    // KEY for allow via rewite
    public static final String KEY_VIA_REWRITE = "settings_key_allow_via_rewrite";
    public static final boolean DEFAULT_VIA_REWRITE = false;

    // KEY for xmpp user name
    public static final String KEY_XMPP_LOGIN = "settings_key_xmpp_user_name";
    public static final String DEFAULT_XMPP_LOGIN = "";

    // KEY for xmpp password
    public static final String KEY_XMPP_PASSWORD = "settings_key_xmpp_password";
    public static final String DEFAULT_XMPP_PASSWORD = "";

    public static final String KEY_XMPP_SERVER_LIST = "settings_key_xmpp_server_list";
    /**
     * Unlike most defaults here, the server list starts non-empty, with this single domain as its
     * text value.
     */
    public static final String DEFAULT_XMPP_SERVER_LIST_VALUE = "gmail.com";

    // KEY for xmpp server
    public static final String KEY_XMPP_SERVER = "settings_key_xmpp_server";
    public static final String DEFAULT_XMPP_SERVER = "";

    // KEY for xmpp port
    public static final String KEY_XMPP_PORT = "settings_key_xmpp_port";
    /**
     * Registered as a STRING setting, so the port starts as the text "5222".
     */
    public static final int DEFAULT_XMPP_PORT = 5222;

    // KEY for sxmpp service
    public static final String KEY_XMPP_SERVICE = "settings_key_xmpp_service";
    public static final String DEFAULT_XMPP_SERVICE = "";

    // KEY if autologin
    public static final String KEY_XMPP_REGISTER_ON_STARTUP = "settings_key_xmpp_register_on_startup";
    public static final boolean DEFAULT_XMPP_REGISTER_ON_STARTUP = true;

    // default for xmpp contacts importing
    public static final boolean DEFAULT_XMPP_IMPORT_CONTACTS = true;

    // KEY for xmpp presence
    public static final String KEY_XMPP_PRESENCE = "settings_key_xmpp_presence";
    public static final int DEFAULT_XMPP_PRESENCE = 2;

    // KEY for keytones
    public static final String KEY_KEYTONES = "settings_key_keytones";
    public static final boolean DEFAULT_KEYTONES = true;

    // KEY for vibration
    public static final String KEY_VIBRATION = "settings_key_vibration";
    public static final boolean DEFAULT_VIBRATION = true;

    // KEY for ringtone
    public static final String KEY_RINGTONE = "settings_key_ringtone";
    /**
     * initDefaults does not use this value. It gives KEY_RINGTONE the system default ringtone URI
     * found at construction time.
     */
    public static final String DEFAULT_RINGTONE = "";

    // KEY for ringtone SMS
    public static final String KEY_RINGTONE_SMS = "settings_sms_key_ringtone";
    public static final String DEFAULT_RINGTONE_SMS = "";

    // KEY for sip presence status
    public static final String KEY_SIP_PRESENCE_STATUS = "settings_key_sip_presence_status";
    public static final String DEFAULT_SIP_PRESENCE_STATUS = "";

    // KEY xmpp presence status
    public static final String KEY_XMPP_PRESENCE_STATUS = "settings_key_xmpp_presence_status";
    public static final String DEFAULT_XMPP_PRESENCE_STATUS = "";

    // KEY for support screen
    public static final String KEY_SUPPORT = "settings_screen_support";

    // KEY for email source
    public static final String KEY_BY_EMAIL = "settings_screen_support_email";

    // KEY for phone source
    public static final String KEY_BY_PHONE = "settings_screen_support_phone";

    // KEY for version
    public static final String KEY_VERSION = "settings_screen_support_version";

    // KEY for voicemail
    public static final String KEY_VOICEMAIL = "settings_key_voice";
    public static final String DEFAULT_VOICEMAIL = "";

    // KEY for bluetooth
    public static final String KEY_BLUETOOTH = "settings_key_bluetooth";
    public static final boolean DEFAULT_BLUETOOTH = false;

    // KEY for messages types
    public static final String KEY_MESSAGE_TYPE = "settings_key_message_type";
    public static final int DEFAULT_MESSAGE_TYPE = 0;

    // KEY for native call mode
    public static final String KEY_NATIVE_CALL_MODE = "settings_key_native_call_mode";
    public static final int DEFAULT_NATIVE_CALL_MODE = 1;

    // KEY for native call log
    public static final String KEY_NATIVE_CALLLOG = "settings_key_native_calllog";
    public static final boolean DEFAULT_NATIVE_CALLLOG = true;

    // KEY for auto service start
    public static final String KEY_SERVICE_AUTO_START = "settings_key_service_auto_start";
    public static final boolean DEFAULT_SERVICE_AUTO_START = true;

    // KEY for ec activatin service
    public static final String KEY_EC = "settings_key_ec";
    public static final boolean DEFAULT_EC = true;

    // KEY for transport
    public static final String KEY_TRANSPORT = "settings_key_transport";
    /**
     * Computed once when the class is initialized, from whatever Settings.Transport.getMode
     * returns for "UDP".
     */
    public static final String DEFAULT_TRANSPORT = Settings.Transport.getMode("UDP");

    // KEY for security transport
    public static final String KEY_SECURITY_TRANSPORT = "settings_key_call_security_mode";
    /**
     * Text, not a number: the security transport setting is typed STRING.
     */
    public static final String DEFAULT_SECURITY_TRANSPORT = "0";
    
    
    
    //advertisement url
    public static final String KEY_ADVERTISEMENT_URL = "settings_key_advertisement_url";
    public static final String DEFAULT_KEY_ADVERTISEMENT_URL = "";
    
    
    public static final String KEY_BALANCE_URL = "settings_key_balance_url";
    /**
     * Taken from VersionManager.BALANCE_URL when the class is initialized.
     */
    public static final String DEFAULT_KEY_BALANCE_URL = VersionManager.BALANCE_URL;

    /**
     * Its Setting is built with existsInPreferences false, so it is saved only in the settings
     * file and never copied to or from SharedPreferences.
     */
    public static final String KEY_LOG_SENDER_EMAIL = "settings_key_log_sender_email";
    
    //callthrough
    public static final String KEY_CALL_THRU_ENABLE = "settings_key_callthru_enabled";
    public static final boolean DEFAULT_CALL_THRU_VALUE = true;
    
    public static final String KEY_CALL_THRU_NUMBER= "settings_key_callthru_number";
    public static final String DEFAULT_CALL_THRU_NUMBER = "";
    
    //auto answer
    public static final String KEY_AUTOANSWER_AUDIO = "settings_key_auto_answer_audio";
    public static final boolean DEFAULT_AUTOANSWER_AUDIO= false;
    
    public static final String KEY_AUTOANSWER_VIDEO = "settings_key_auto_answer_video";
    public static final boolean DEFAULT_AUTOANSWER_VIDEO = false;
    
    //status bar text
    public static final String KEY_STATUS_BAR_CUSTOM_TEXT = "settings_key_status_bar_custom_text";
    public static final String DEFAULT_STATUS_BAR_CUSTOM_TEXT = "";
    
    
    

    // codecs
    public static final String KEY_G729 = "settings_key_G729";
    public static final boolean DEFAULT_G729 = false;

    public static final String KEY_G722_16000 = "settings_key_G722_16000";
    public static final boolean DEFAULT_G722_16000 = false;

    public static final String KEY_PCMU_8000 = "settings_key_PCMU_8000";
    public static final boolean DEFAULT_PCMU_8000 = false;

    public static final String KEY_PCMA_8000 = "settings_key_PCMA_8000";
    public static final boolean DEFAULT_PCMA_8000 = false;

    public static final String KEY_SILK_8000 = "settings_key_SILK_8000";
    public static final boolean DEFAULT_SILK_8000 = false;

    public static final String KEY_SILK_12000 = "settings_key_SILK_12000";
    public static final boolean DEFAULT_SILK_12000 = false;

    public static final String KEY_SILK_16000 = "settings_key_SILK_16000";
    public static final boolean DEFAULT_SILK_16000 = false;

    public static final String KEY_SILK_24000 = "settings_key_SILK_24000";
    public static final boolean DEFAULT_SILK_24000 = false;

    public static final String KEY_GSM_8000 = "settings_key_GSM_8000";
    public static final boolean DEFAULT_GSM_8000 = false;

    public static final String KEY_AMR_NB = "settings_key_AMR_8000_1";
    public static final boolean DEFAULT_AMR_NB_8000_1 = false;

    public static final String KEY_AMR_WB = "settings_key_AMR_WB_16000_1";
    public static final boolean DEFAULT_AMR_WB_16000_1 = false;

    public static final String KEY_SPEEX_16000 = "settings_key_speex_16000";
    public static final boolean DEFAULT_SPEEX_16000 = false;

    public static final String KEY_SPEEX_8000 = "settings_key_speex_8000";
    public static final boolean DEFAULT_SPEEX_8000 = false;

    public static final String KEY_ILBC_8000 = "settings_key_iLBC_8000";
    public static final boolean DEFAULT_ILBC_8000 = false;

    public static final String KEY_H264_1 = "settings_key_H264_116";
    public static final boolean DEFAULT_H264_1 = false;

    public static final String KEY_H264_2 = "settings_key_H264_117";
    public static final boolean DEFAULT_H264_2 = false;

    public static final String KEY_H263_1998_90000 = "settings_key_H263_1998_115";
    public static final boolean DEFAULT_H263_1998_90000 = false;

    public static final String KEY_H263_90000 = "settings_key_H263_34";
    public static final boolean DEFAULT_H263_90000 = false;

    //activation

    public static final String DEFAULT_ACTIVATION_CODE = "";

    public static final String DEFAULT_SMS_ACTIVATION_CODE = "";
    /**
     * Starts as true, so a fresh editor treats the SMS activation code as already read until this
     * is set to false.
     */
    public static final boolean DEFAULT_SMS_ACTIVATION_CODE_IS_READ = true;

    public static final String DEFAULT_OPERATOR_CODE = "";
    public static final String DEFAULT_ACTIVATION_TIMESTAMP = "0";

    // KEY for dtmf mode
    public static final String KEY_DTMF_MODE = "settings_key_dtmf_mode";
    public static final int DEFAULT_DTMF_MODE = 0;

    // KEY for remember creditionals
    public static final String KEY_REMEMBER_CREDITIONALS = "settings_key_remember_creditionals";
    public static final boolean DEFAULT_REMEMBER_CREDITIONALS = false;

    public static final String KEY_WAS_REGISTERED = "settings_key_was_registered";
    public static final boolean DEFAULT_WAS_REGISTERED = false;

    // KEY for t1 timeout
    public static final String KEY_T1_TIMEOUT = "settings_key_t1_timeout";
    /**
     * Stored as the text "500", because the T1 setting is typed STRING.
     */
    public static final int DEFAULT_T1_TIMEOUT = 500;

    public static final String DEFAULT_LAST_ACTIVATED_USERNAME = "settings_key_last_activated_username";
    public static final String KEY_LAST_ACTIVATED_USERNAME = "settings_key_last_activated_username";

    /**
     * Used by load and save to open the private settings file, so it must be able to call
     * openFileInput and openFileOutput.
     */
    private Context mContext = null;
    /**
     * Name of the app-private file, passed to openFileInput and openFileOutput; it must be a plain
     * file name with no path.
     */
    private String mFileName = null;
    /**
     * Owned by this editor and filled by initDefaults before the first load; load ignores any key
     * that is missing from this map.
     */
    private Map<String, Setting> mSettings;

    /**
     * Asks RingtoneManager for the system's current default ringtone URI and returns its string
     * form, or null when none is set. It is called once per construction, so a later change to the
     * system default does not reach an existing editor.
     */
    static String getDefaultRingtone(Context context) {
        // A null default survives into the Setting. save builds each line by string concatenation,
        // so it writes key=null, and a later load then sets the four-letter text "null".
        Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        return (defaultRingtoneUri == null) ? null : defaultRingtoneUri.toString();
    }

    /**
     * Same as getDefaultRingtone but for the notification sound, which backs the SMS ringtone
     * setting.
     */
    static String getDefaultRingtoneSMS(Context context) {
        Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        return (defaultRingtoneUri == null) ? null : defaultRingtoneUri.toString();
    }

    /**
     * Both saved-contact settings start as empty text, and the welcome-dialog flag starts as true.
     */
    public static final String KEY_SAVED_CONTACT_NAME = "settings_key_saved_contact_name";
    public static final String KEY_SAVED_CONTACT_NUMBER = "settings_key_saved_contact_number";
    public static final String KEY_SHOW_WELCOME_DIALOG = "settings_show_welcome_dialog";

    // KEY for size

    public static final String KEY_VIDEO_RES = "settings_key_video_res";
    /**
     * Stored as the text "2", because the resolution setting is typed STRING.
     */
    public static final int DEFAULT_VIDEO_RES = 2;

    /**
     * The Class Setting.
     */
    public static class Setting {
        /**
         * Together these fields form one setting. The value is always kept as text, and mType only
         * decides which parse or SharedPreferences getter and putter is used.
         */
        private String mKey;
        private int mType;
        private String mDefaultValue;
        private String mValue;
        /**
         * Defaults to true. Only the constructors that take an explicit flag can turn it off,
         * which keeps the setting out of both preference copy methods but not out of the file.
         */
        private boolean mExistsInPreferences = true;

        /**
         * The Class Type.
         */
        public static class Type {
            /**
             * loadFromPreferences has no case for LONG, so a LONG setting keeps its current value
             * while loading, yet saveToPreferences writes it with putLong. None of the settings
             * registered in initDefaults uses LONG.
             */
            public static final int STRING = 1;
            public static final int BOOLEAN = 2;
            public static final int INT = 3;
            public static final int LONG = 4;
        }

        /**
         * Every constructor goes through init, so a new Setting's value equals its default. The
         * type argument does not depend on which overload is used, so an int default such as 5060
         * can back a STRING setting as the text "5060".
         */
        Setting(String key, int type, String defaultValue) {
            init(key, type, defaultValue);
        }

        /**
         * Passing false makes loadFromPreferences and saveToPreferences skip this setting. load
         * and save still read and write it in the file.
         */
        Setting(String key, int type, String defaultValue, boolean existsInPreferences) {
            init(key, type, defaultValue);
            mExistsInPreferences = existsInPreferences;
        }

        /**
         * String.valueOf turns the boolean into "true" or "false", which is the text
         * getValueBoolean and getDefaultValueBoolean parse back.
         */
        Setting(String key, int type, boolean defaultValue) {
            init(key, type, String.valueOf(defaultValue));
        }

        Setting(String key, int type, boolean defaultValue, boolean existsInPreferences) {
            init(key, type, String.valueOf(defaultValue));
            mExistsInPreferences = existsInPreferences;
        }

        /**
         * String.valueOf gives the decimal text, for example -1 becomes "-1", which
         * Integer.parseInt reads back unchanged.
         */
        Setting(String key, int type, int defaultValue) {
            init(key, type, String.valueOf(defaultValue));
        }

        Setting(String key, int type, int defaultValue, boolean existsInPreferences) {
            init(key, type, String.valueOf(defaultValue));
            mExistsInPreferences = existsInPreferences;
        }

        public int getType() {
            return mType;
        }

        public String getKey() {
            return mKey;
        }

        public String getDefaultValue() {
            return mDefaultValue;
        }

        /**
         * Boolean.parseBoolean returns true only for "true" in any letter case; any other text,
         * including null, gives false, and it never throws.
         */
        public boolean getDefaultValueBoolean() {
            return Boolean.parseBoolean(mDefaultValue);
        }

        /**
         * Throws NumberFormatException when the default is not decimal text. loadFromPreferences
         * calls this for every INT setting, so each INT default must be numeric.
         */
        public int getDefaultValueInt() {
            return Integer.parseInt(mDefaultValue);
        }

        /**
         * Stores the text without checking it against mType. load uses this overload for every
         * setting, so a bad number in the file only shows up later, in getValueInt or
         * getValueLong.
         */
        public void setValue(String value) {
            mValue = value;
        }

        public void setValue(boolean value) {
            mValue = String.valueOf(value);
        }

        public void setValue(int value) {
            mValue = String.valueOf(value);
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Declares NumberFormatException, but Boolean.parseBoolean never throws: "yes" or "1"
         * simply read as false.
         */
        public boolean getValueBoolean() throws NumberFormatException {
            return Boolean.parseBoolean(mValue);
        }

        /**
         * Throws NumberFormatException for empty text, null, or text outside the int range; for
         * example "3000000000" fails here even though getValueLong would accept it.
         */
        public int getValueInt() throws NumberFormatException {
            return Integer.parseInt(mValue);
        }

        /**
         * Parses the stored text as a long, so it works on the STRING timestamp settings whose
         * default is "0".
         */
        public long getValueLong() {
            return Long.parseLong(mValue);
        }

        public boolean existsInPreferences() {
            return mExistsInPreferences;
        }

        /**
         * Changes only the in-memory value. commit or saveToPreferences is needed to make the
         * reset last.
         */
        public void reset() {
            mValue = mDefaultValue;
        }

        private void init(String key, int type, String defaultValue) {
            mKey = key;
            mType = type;
            // The value starts equal to the default, so reading a Setting before any load returns
            // its default.
            mValue = mDefaultValue = defaultValue;
        }
    }

    /**
     * Instantiates a new settings editor.
     * 
     * @param context
     *            the context
     * @param fileName
     *            the file name
     */
    public SettingsEditor(Context context, String fileName) {
        mContext = context;
        mFileName = fileName;
        mSettings = new HashMap<String, Setting>();
        // Must run before load: load applies only lines whose key is already in the map, so a key
        // that is not registered here is logged and dropped. A RuntimeException from the sound
        // copy inside initDefaults aborts the constructor.
        initDefaults(context, mSettings);
        // On the first run no file exists, so this call reads SharedPreferences and creates the
        // file at once.
        load();
    }

    /**
     * Saves the settings to the file.
     */
    public void commit() {
        // Writes the whole map to the settings file and leaves SharedPreferences untouched. Write
        // errors are only logged, so the caller gets no sign of failure.
        save();
    }

    public void reload() {
        // Re-reads the file over the current values. A setting with no line in the file keeps its
        // in-memory value and does not go back to its default; if the file is gone, values come
        // from SharedPreferences and the file is recreated.
        load();
    }

    public void resetToDefaults() {
        // Sets every registered setting back to its default in memory only; nothing is written
        // until commit.
        Collection<Setting> settings = mSettings.values();
        for (Setting s : settings) {
            s.reset();
        }
    }

    /**
     * Get.
     * 
     * @param key
     *            the key
     * @return the setting
     */
    public Setting get(String key) {
        // Returns null for an unregistered key. The object returned is the editor's own instance,
        // so calling setValue on it changes the editor's state directly and skips the type check
        // that setSetting does.
        return mSettings.get(key);
    }

    /**
     * Sets the setting.
     * 
     * @param key
     *            the key
     * @param val
     *            the val
     * @return true, if successful
     */
    public boolean setSetting(String key, String val) {
        // Succeeds only for a registered STRING setting. For example, setSetting(KEY_SIP_PORT,
        // "5070") returns true because the port is typed STRING, while setSetting(KEY_ENABLED_ICE,
        // "true") returns false and leaves the value unchanged.
        boolean result = true;
        Setting setting = mSettings.get(key);
        if (setting != null && setting.getType() == Setting.Type.STRING) {
            setting.setValue(val);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Sets the setting.
     * 
     * @param key
     *            the key
     * @param val
     *            the val
     * @return true, if successful
     */
    public boolean setSetting(String key, boolean val) {

        // Succeeds only for a registered BOOLEAN setting. An unknown key or any other type returns
        // false and changes nothing.
        Setting setting = mSettings.get(key);
        boolean result;

        if (setting != null && setting.getType() == Setting.Type.BOOLEAN) {
            setting.setValue(val);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Sets the setting.
     * 
     * @param key
     *            the key
     * @param val
     *            the val
     * @return true, if successful
     */
    public boolean setSetting(String key, int val) {

        // Accepts only INT settings, and initDefaults registers just three: current tunnel,
        // activation try count and pricing id. So setSetting(KEY_SIP_PORT, 5070) returns false,
        // because that port is a STRING setting.
        Setting setting = mSettings.get(key);
        boolean result = false;

        if (setting != null && setting.getType() == Setting.Type.INT) {
            setting.setValue(val);
            result = true;
        }
        return result;
    }

    /**
     * Load from preferences.
     * 
     * @param mPreferences
     *            the preferences
     */
    public void loadFromPreferences(SharedPreferences mPreferences) {
        // Unlike load, a key missing from the preferences resets the setting to its default here
        // rather than keeping its current value. A SharedPreferences getter throws
        // ClassCastException when the stored entry has another type, which aborts the loop
        // partway.
        Collection<Setting> settings = mSettings.values();
        for (Setting s : settings) {
            if (s.existsInPreferences()) {
                // LONG and any unknown type fall to default, so such a setting keeps whatever
                // value it already had.
                switch (s.getType()) {
                case Setting.Type.STRING:
                    s.setValue(mPreferences.getString(s.getKey(), s.getDefaultValue()));
                    break;
                case Setting.Type.BOOLEAN:
                    s.setValue(mPreferences.getBoolean(s.getKey(), s.getDefaultValueBoolean()));
                    break;
                case Setting.Type.INT:
                    s.setValue(mPreferences.getInt(s.getKey(), s.getDefaultValueInt()));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Save to preferences.
     * 
     * @param mPreferences
     *            the preferences
     */
    public void saveToPreferences(SharedPreferences mPreferences) {
        // Collects every put in a single editor and applies them with one commit at the end. If
        // getValueInt throws NumberFormatException because an INT setting holds non-numeric text,
        // the method exits before that commit and nothing is written.
        Collection<Setting> settings = mSettings.values();
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Setting s : settings) {
            if ( s.existsInPreferences() ) {
              switch (s.getType()) {
                  case Setting.Type.STRING:
                      // A STRING setting whose value is null, such as a missing system ringtone,
                      // is passed to putString as null.
                      editor.putString(s.getKey(), s.getValue());
                      break;
                  case Setting.Type.BOOLEAN:
                      editor.putBoolean(s.getKey(), s.getValueBoolean());
                      break;
                  case Setting.Type.INT:
                      editor.putInt(s.getKey(), s.getValueInt());
                      break;
                  case Setting.Type.LONG:
                      editor.putLong(s.getKey(), s.getValueLong());
                      break;
                  default:
                      break;
              }
            }
        }
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    /**
     * Inits the defaults.
     * 
     * @param context
     *            the context
     * @param sMap
     *            the s map
     */
    private static final void initDefaults(Context context, Map<String, Setting> sMap) {
        // Each setting the editor can load, save or set must be registered here. A second put for
        // the same key replaces the first, as happens for KEY_WSDL_USERNAME further down, with the
        // same type and default both times.
        sMap.put(KEY_WSDL_USERNAME, new Setting(KEY_WSDL_USERNAME, Setting.Type.STRING, DEFAULT_USER_NAME));
        sMap.put(KEY_USER_NAME, new Setting(KEY_USER_NAME, Setting.Type.STRING, DEFAULT_USER_NAME));

        sMap.put(KEY_PASSWORD, new Setting(KEY_PASSWORD, Setting.Type.STRING, DEFAULT_PASSWORD));

        sMap.put(KEY_DISPLAY_NAME, new Setting(KEY_DISPLAY_NAME, Setting.Type.STRING, DEFAULT_DISPLAY_NAME));
        // The SIP server is the only host name given as a literal default; the other server
        // settings start empty.
        sMap.put(KEY_SIP_SERVER, new Setting(KEY_SIP_SERVER, Setting.Type.STRING, "sip.voip.example"));
        // The port defaults are ints, but the settings are typed STRING, so each is stored as its
        // decimal text.
        sMap.put(KEY_SIP_PORT, new Setting(KEY_SIP_PORT, Setting.Type.STRING, 5060));
        sMap.put(KEY_SIP_TUNNEL_PORT, new Setting(KEY_SIP_TUNNEL_PORT, Setting.Type.STRING, 1669));
        sMap.put(KEY_SIP_TUNNEL_REMOTE_PORT, new Setting(KEY_SIP_TUNNEL_REMOTE_PORT, Setting.Type.STRING, 9090));
        // Both tunnel address settings start with the same literal address text.
        sMap.put(KEY_SIP_TUNNEL_LOCAL_IP, new Setting(KEY_SIP_TUNNEL_LOCAL_IP, Setting.Type.STRING, "203.0.113.10"));
        sMap.put(KEY_SIP_TUNNEL_REMOTE_IP, new Setting(KEY_SIP_TUNNEL_REMOTE_IP, Setting.Type.STRING, "203.0.113.10"));
        sMap.put(KEY_TUNNEL_IDS, new Setting(KEY_TUNNEL_IDS, Setting.Type.STRING, ""));
        sMap.put(KEY_TUNNEL_USE_NEXT, new Setting(KEY_TUNNEL_USE_NEXT, Setting.Type.BOOLEAN, false));
        sMap.put(KEY_TUNNEL_CURRENT, new Setting(KEY_TUNNEL_CURRENT, Setting.Type.INT, 0));
        sMap.put(KEY_ERROR_REPORTS_INFO, new Setting(KEY_ERROR_REPORTS_INFO, Setting.Type.STRING, ""));
        sMap.put(KEY_VSL_LAST_SUCCESSFULL_CON, new Setting(KEY_VSL_LAST_SUCCESSFULL_CON, Setting.Type.STRING, ""));
        // Both presence settings take DEFAULT_XMPP_PRESENCE, so each starts as the text "2".
        sMap.put(KEY_SIP_PRESENCE, new Setting(KEY_SIP_PRESENCE, Setting.Type.STRING, DEFAULT_XMPP_PRESENCE));
        sMap.put(KEY_SIP_PRESENCE_STATUS, new Setting(KEY_SIP_PRESENCE_STATUS, Setting.Type.STRING, DEFAULT_SIP_PRESENCE_STATUS));
        sMap.put(KEY_SIP_PRESENCE_PUBLISH_METHOD, new Setting(KEY_SIP_PRESENCE_PUBLISH_METHOD, Setting.Type.STRING, DEFAULT_XMPP_PRESENCE));
        sMap.put(KEY_AUTH_USER_NAME, new Setting(KEY_AUTH_USER_NAME, Setting.Type.STRING, DEFAULT_AUTH_USER_NAME));
        sMap.put(KEY_OUTBOUND_PROXY, new Setting(KEY_OUTBOUND_PROXY, Setting.Type.STRING, DEFAULT_OUTBOUND_PROXY));

        sMap.put(KEY_OUTBOUND_PROXY1, new Setting(KEY_OUTBOUND_PROXY1, Setting.Type.STRING, DEFAULT_OUTBOUND_PROXY1));
        sMap.put(KEY_OUTBOUND_PROXY2, new Setting(KEY_OUTBOUND_PROXY2, Setting.Type.STRING, DEFAULT_OUTBOUND_PROXY2));
        sMap.put(KEY_OUTBOUND_PROXY3, new Setting(KEY_OUTBOUND_PROXY3, Setting.Type.STRING, DEFAULT_OUTBOUND_PROXY3));

        sMap.put(KEY_STUN_MODE, new Setting(KEY_STUN_MODE, Setting.Type.STRING, DEFAULT_STUN_MODE));
        sMap.put(KEY_STUN_SERVER, new Setting(KEY_STUN_SERVER, Setting.Type.STRING, DEFAULT_STUN_SERVER));
        // An empty default means getValueInt would throw on this setting until a number is stored.
        sMap.put(KEY_LOCAL_PORT, new Setting(KEY_LOCAL_PORT, Setting.Type.STRING, ""));
        sMap.put(KEY_ENABLED_QOS, new Setting(KEY_ENABLED_QOS, Setting.Type.BOOLEAN, DEFAULT_ENABLED_QOS));
        sMap.put(KEY_ENABLED_ICE, new Setting(KEY_ENABLED_ICE, Setting.Type.BOOLEAN, DEFAULT_ENABLED_ICE));
        
        sMap.put(KEY_ENABLED_TURN, new Setting(KEY_ENABLED_TURN, Setting.Type.BOOLEAN, DEFAULT_ENABLED_TURN));
        
        sMap.put(KEY_TURN_SERVER, 	new Setting(KEY_TURN_SERVER, Setting.Type.STRING, DEFAULT_TURN_SERVER));
        sMap.put(KEY_TURN_REALM, 	new Setting(KEY_TURN_REALM, Setting.Type.STRING, DEFAULT_TURN_REALM));
        sMap.put(KEY_TURN_USERNAME, new Setting(KEY_TURN_USERNAME, Setting.Type.STRING, DEFAULT_TURN_USERNAME));
        sMap.put(KEY_TURN_PASSWORD, new Setting(KEY_TURN_PASSWORD, Setting.Type.STRING, DEFAULT_TURN_PASSWORD));
        
        
        
        
        
        
        
        // Stored as the text "0"; the type is STRING even though the default is an int.
        sMap.put(KEY_DEFAULT_CALL, new Setting(KEY_DEFAULT_CALL, Setting.Type.STRING, DEFAULT_DEFAULT_CALL));

        sMap.put(KEY_VIDEO_FRONT_CAMERA, new Setting(KEY_VIDEO_FRONT_CAMERA, Setting.Type.BOOLEAN,
                DEFAULT_VIDEO_FRONT_CAMERA));

        sMap.put(KEY_VIDEO_CAMERA_PREVIEW_FIX, new Setting(KEY_VIDEO_CAMERA_PREVIEW_FIX, Setting.Type.BOOLEAN,
        		DEFAULT_VIDEO_CAMERA_PREVIEW_FIX));
        
        sMap.put(KEY_VIDEO_TABLET_FIX, new Setting(KEY_VIDEO_TABLET_FIX, Setting.Type.BOOLEAN,
        		DEFAULT_VIDEO_TABLET_FIX));

        sMap.put(KEY_VIDEO_BPS, new Setting(KEY_VIDEO_BPS, Setting.Type.STRING, DEFAULT_VIDEO_BPS));
        sMap.put(KEY_VIDEO_RES, new Setting(KEY_VIDEO_RES, Setting.Type.STRING, DEFAULT_VIDEO_RES));
        sMap.put(KEY_VIDEO_FPS, new Setting(KEY_VIDEO_FPS, Setting.Type.STRING, DEFAULT_VIDEO_FPS));
        // The default comes from the system when the editor is built and may be null, unlike the
        // constant DEFAULT_RINGTONE.
        sMap.put(KEY_RINGTONE, new Setting(KEY_RINGTONE, Setting.Type.STRING, getDefaultRingtone(context)));
        sMap.put(KEY_RINGTONE_SMS, new Setting(KEY_RINGTONE_SMS, Setting.Type.STRING, getDefaultRingtoneSMS(context)));

        sMap.put(KEY_KEYTONES, new Setting(KEY_KEYTONES, Setting.Type.BOOLEAN, DEFAULT_KEYTONES));
        sMap.put(KEY_VIBRATION, new Setting(KEY_VIBRATION, Setting.Type.BOOLEAN, DEFAULT_VIBRATION));
        sMap.put(KEY_BLUETOOTH, new Setting(KEY_BLUETOOTH, Setting.Type.BOOLEAN, DEFAULT_BLUETOOTH));
        sMap.put(KEY_EC, new Setting(KEY_EC, Setting.Type.BOOLEAN, DEFAULT_EC));
        sMap.put(KEY_VOICEMAIL, new Setting(KEY_VOICEMAIL, Setting.Type.STRING, DEFAULT_VOICEMAIL));

        // The transport default is whatever Settings.Transport produced for "UDP" when the class
        // was initialized.
        sMap.put(KEY_TRANSPORT, new Setting(KEY_TRANSPORT, Setting.Type.STRING, DEFAULT_TRANSPORT));
        sMap.put(KEY_SECURITY_TRANSPORT, new Setting(KEY_SECURITY_TRANSPORT, Setting.Type.STRING, DEFAULT_SECURITY_TRANSPORT));

        sMap.put(KEY_MESSAGE_TYPE, new Setting(KEY_MESSAGE_TYPE, Setting.Type.STRING, DEFAULT_MESSAGE_TYPE));
        sMap.put(KEY_NATIVE_CALL_MODE, new Setting(KEY_NATIVE_CALL_MODE, Setting.Type.STRING, DEFAULT_NATIVE_CALL_MODE));

        sMap.put(KEY_SERVICE_AUTO_START, new Setting(KEY_SERVICE_AUTO_START, Setting.Type.BOOLEAN, DEFAULT_SERVICE_AUTO_START));

        // Every codec flag is BOOLEAN and starts as false, so a fresh editor has no codec enabled
        // until the file or preferences say otherwise.
        sMap.put(KEY_G729, new Setting(KEY_G729, Setting.Type.BOOLEAN, DEFAULT_G729));
        sMap.put(KEY_G722_16000, new Setting(KEY_G722_16000, Setting.Type.BOOLEAN, DEFAULT_G722_16000));
        sMap.put(KEY_PCMU_8000, new Setting(KEY_PCMU_8000, Setting.Type.BOOLEAN, DEFAULT_PCMU_8000));
        sMap.put(KEY_PCMA_8000, new Setting(KEY_PCMA_8000, Setting.Type.BOOLEAN, DEFAULT_PCMA_8000));
        sMap.put(KEY_SILK_8000, new Setting(KEY_SILK_8000, Setting.Type.BOOLEAN, DEFAULT_SILK_8000));
        sMap.put(KEY_SILK_12000, new Setting(KEY_SILK_12000, Setting.Type.BOOLEAN, DEFAULT_SILK_12000));
        sMap.put(KEY_SILK_16000, new Setting(KEY_SILK_16000, Setting.Type.BOOLEAN, DEFAULT_SILK_16000));
        sMap.put(KEY_SILK_24000, new Setting(KEY_SILK_24000, Setting.Type.BOOLEAN, DEFAULT_SILK_24000));
        sMap.put(KEY_GSM_8000, new Setting(KEY_GSM_8000, Setting.Type.BOOLEAN, DEFAULT_GSM_8000));
        sMap.put(KEY_AMR_NB, new Setting(KEY_AMR_NB, Setting.Type.BOOLEAN, DEFAULT_AMR_NB_8000_1));
        sMap.put(KEY_AMR_WB, new Setting(KEY_AMR_WB, Setting.Type.BOOLEAN, DEFAULT_AMR_WB_16000_1));
        sMap.put(KEY_SPEEX_16000, new Setting(KEY_SPEEX_16000, Setting.Type.BOOLEAN, DEFAULT_SPEEX_16000));
        sMap.put(KEY_SPEEX_8000, new Setting(KEY_SPEEX_8000, Setting.Type.BOOLEAN, DEFAULT_SPEEX_8000));
        sMap.put(KEY_ILBC_8000, new Setting(KEY_ILBC_8000, Setting.Type.BOOLEAN, DEFAULT_ILBC_8000));
        sMap.put(KEY_H264_1, new Setting(KEY_H264_1, Setting.Type.BOOLEAN, DEFAULT_H264_1));
        sMap.put(KEY_H264_2, new Setting(KEY_H264_2, Setting.Type.BOOLEAN, DEFAULT_H264_2));
        sMap.put(KEY_H263_1998_90000, new Setting(KEY_H263_1998_90000, Setting.Type.BOOLEAN, DEFAULT_H263_1998_90000));
        sMap.put(KEY_H263_90000, new Setting(KEY_H263_90000, Setting.Type.BOOLEAN, DEFAULT_H263_90000));
        sMap.put(KEY_ACTIVATION_CODE, new Setting(KEY_ACTIVATION_CODE, Setting.Type.STRING, DEFAULT_ACTIVATION_CODE));
        sMap.put(KEY_SMS_ACTIVATION_CODE, new Setting(KEY_SMS_ACTIVATION_CODE, Setting.Type.STRING, DEFAULT_SMS_ACTIVATION_CODE));
        sMap.put(KEY_SMS_ACTIVATION_CODE_IS_READ, new Setting(KEY_SMS_ACTIVATION_CODE_IS_READ, Setting.Type.BOOLEAN,
                DEFAULT_SMS_ACTIVATION_CODE_IS_READ));
        sMap.put(KEY_OPERATOR_CODE, new Setting(KEY_OPERATOR_CODE, Setting.Type.STRING, DEFAULT_OPERATOR_CODE));
        sMap.put(KEY_ACTIVATION_TIMESTAMP, new Setting(KEY_ACTIVATION_TIMESTAMP, Setting.Type.STRING, DEFAULT_ACTIVATION_TIMESTAMP));
        sMap.put(KEY_ACTIVATION_LOCK_TIMESTAMP, new Setting(KEY_ACTIVATION_LOCK_TIMESTAMP, Setting.Type.STRING,
                DEFAULT_ACTIVATION_TIMESTAMP));
        // Registered as INT with 0, so the first failed attempt can be counted with getValueInt()
        // + 1 and setSetting(key, int).
        sMap.put(KEY_ACTIVATION_TRY_COUNT, new Setting(KEY_ACTIVATION_TRY_COUNT, Setting.Type.INT, 0));
        sMap.put(KEY_ACTIVATION_PREFIX_URL, new Setting(KEY_ACTIVATION_PREFIX_URL, Setting.Type.STRING, ""));
        sMap.put(KEY_ACTIVATION_PREFIX_URL_BACKUP, new Setting(KEY_ACTIVATION_PREFIX_URL_BACKUP, Setting.Type.STRING, ""));
        sMap.put(KEY_ACTIVATION_VALID_URLS, new Setting(KEY_ACTIVATION_VALID_URLS, Setting.Type.STRING, ""));
        sMap.put(KEY_ACTIVATION_FAKE_URLS, new Setting(KEY_ACTIVATION_FAKE_URLS, Setting.Type.STRING, ""));
        sMap.put(KEY_ACTIVATION_VALID_POOL, new Setting(KEY_ACTIVATION_VALID_POOL, Setting.Type.STRING, ""));
        sMap.put(KEY_ACTIVATION_FAKE_POOL, new Setting(KEY_ACTIVATION_FAKE_POOL, Setting.Type.STRING, ""));
        // Unlike the other activation settings, this flag starts as true.
        sMap.put(KEY_ACITVATION_NEW_ALG, new Setting(KEY_ACITVATION_NEW_ALG, Setting.Type.BOOLEAN, true));

        sMap.put(KEY_CONTACT_REWRITE, new Setting(KEY_CONTACT_REWRITE, Setting.Type.BOOLEAN, DEFAULT_CONTACT_REWRITE));
        sMap.put(KEY_VIA_REWRITE, new Setting(KEY_VIA_REWRITE, Setting.Type.BOOLEAN, DEFAULT_VIA_REWRITE));
        sMap.put(KEY_XMPP_LOGIN, new Setting(KEY_XMPP_LOGIN, Setting.Type.STRING, DEFAULT_XMPP_LOGIN));
        sMap.put(KEY_XMPP_PASSWORD, new Setting(KEY_XMPP_PASSWORD, Setting.Type.STRING, DEFAULT_XMPP_PASSWORD));

        sMap.put(KEY_XMPP_SERVER_LIST, new Setting(KEY_XMPP_SERVER_LIST, Setting.Type.STRING, DEFAULT_XMPP_SERVER_LIST_VALUE));

        sMap.put(KEY_XMPP_SERVER, new Setting(KEY_XMPP_SERVER, Setting.Type.STRING, DEFAULT_XMPP_SERVER));
        sMap.put(KEY_XMPP_PORT, new Setting(KEY_XMPP_PORT, Setting.Type.STRING, DEFAULT_XMPP_PORT));
        sMap.put(KEY_XMPP_SERVICE, new Setting(KEY_XMPP_SERVICE, Setting.Type.STRING, DEFAULT_XMPP_SERVICE));
        sMap.put(KEY_XMPP_REGISTER_ON_STARTUP, new Setting(KEY_XMPP_REGISTER_ON_STARTUP, Setting.Type.BOOLEAN,
                DEFAULT_XMPP_REGISTER_ON_STARTUP));
        sMap.put(KEY_XMPP_PRESENCE, new Setting(KEY_XMPP_PRESENCE, Setting.Type.STRING, DEFAULT_XMPP_PRESENCE));
        sMap.put(KEY_XMPP_PRESENCE_STATUS, new Setting(KEY_XMPP_PRESENCE_STATUS, Setting.Type.STRING, DEFAULT_XMPP_PRESENCE_STATUS));
        sMap.put(KEY_DTMF_MODE, new Setting(KEY_DTMF_MODE, Setting.Type.STRING, DEFAULT_DTMF_MODE));
        sMap.put(KEY_NATIVE_CALLLOG, new Setting(KEY_NATIVE_CALLLOG, Setting.Type.BOOLEAN, DEFAULT_NATIVE_CALLLOG));


        // The final false argument keeps this flag out of SharedPreferences, so it lives only in
        // the settings file.
        sMap.put(KEY_WAS_REGISTERED, new Setting(KEY_WAS_REGISTERED, Setting.Type.BOOLEAN, DEFAULT_WAS_REGISTERED, false));
        sMap.put(KEY_REMEMBER_CREDITIONALS, new Setting(KEY_REMEMBER_CREDITIONALS, Setting.Type.BOOLEAN,
                DEFAULT_REMEMBER_CREDITIONALS));
        // Its default is the same text as its key, so a fresh editor holds that key string as the
        // username value.
        sMap.put(KEY_LAST_ACTIVATED_USERNAME, new Setting(KEY_LAST_ACTIVATED_USERNAME, Setting.Type.STRING,
                DEFAULT_LAST_ACTIVATED_USERNAME));


        //advertisement url
        sMap.put(KEY_ADVERTISEMENT_URL, new Setting(KEY_ADVERTISEMENT_URL, Setting.Type.STRING,
        		DEFAULT_KEY_ADVERTISEMENT_URL));            
        
        //balance url
        sMap.put(KEY_BALANCE_URL, new Setting(KEY_BALANCE_URL, Setting.Type.STRING,
        		DEFAULT_KEY_BALANCE_URL));            
        
        //log
        sMap.put(KEY_LOG_SENDER_EMAIL, new Setting(KEY_LOG_SENDER_EMAIL, Setting.Type.STRING,
        		"", false));
        
        //callthrough
        sMap.put(KEY_CALL_THRU_ENABLE, new Setting(KEY_CALL_THRU_ENABLE, Setting.Type.BOOLEAN,
        		DEFAULT_CALL_THRU_VALUE)); 
        
        // The call-through number starts empty while call-through itself starts enabled.
        sMap.put(KEY_CALL_THRU_NUMBER, new Setting(KEY_CALL_THRU_NUMBER, Setting.Type.STRING,
        		DEFAULT_CALL_THRU_NUMBER)); 
        
        //autoanswer
        sMap.put(KEY_AUTOANSWER_AUDIO, new Setting(KEY_AUTOANSWER_AUDIO, Setting.Type.BOOLEAN,
        		DEFAULT_AUTOANSWER_AUDIO)); 
        
        sMap.put(KEY_AUTOANSWER_VIDEO, new Setting(KEY_AUTOANSWER_VIDEO, Setting.Type.BOOLEAN,
        		DEFAULT_AUTOANSWER_VIDEO)); 
        
        //status bar text
        sMap.put(KEY_STATUS_BAR_CUSTOM_TEXT, new Setting(KEY_STATUS_BAR_CUSTOM_TEXT, Setting.Type.STRING,
        		DEFAULT_STATUS_BAR_CUSTOM_TEXT)); 
        

        // Like the other numeric SIP values, T1 is typed STRING and starts as "500".
        sMap.put(KEY_T1_TIMEOUT, new Setting(KEY_T1_TIMEOUT, Setting.Type.STRING, DEFAULT_T1_TIMEOUT));
        // The full-name and tip-number defaults are visible label text, so a fresh editor holds
        // "Full Name" and "Tip Number" as values.
        sMap.put(KEY_SETTINGS_FULL_NAME, new Setting(KEY_SETTINGS_FULL_NAME, Setting.Type.STRING, DEFAULT_SETTINGS_NAME));
        sMap.put(KEY_SETTINGS_TIPNUMEBER, new Setting(KEY_SETTINGS_TIPNUMEBER, Setting.Type.STRING, DEFAULT_SETTINGS_TIPNUMBER));
       
        
        sMap.put(KEY_WSDL_USERNAME, new Setting(KEY_WSDL_USERNAME, Setting.Type.STRING, DEFAULT_USER_NAME));
        // The WSDL password takes DEFAULT_USER_NAME, the empty string, as its default.
        sMap.put(KEY_WSDL_PASSWORD, new Setting(KEY_WSDL_PASSWORD, Setting.Type.STRING, DEFAULT_USER_NAME));
        
        // The native call popup flag starts as true.
        sMap.put(KEY_NATIVE_CALL_POPUP, new Setting(KEY_NATIVE_CALL_POPUP, Setting.Type.BOOLEAN, true));
        
        //initialize default value
        sMap.put(KEY_PRICING_ID, new Setting(KEY_PRICING_ID, Setting.Type.INT, DEFAULT_PRICING_ID));
        
        //last contact saved
        sMap.put(KEY_SAVED_CONTACT_NAME, new Setting(KEY_SAVED_CONTACT_NAME, Setting.Type.STRING, ""));
        sMap.put(KEY_SAVED_CONTACT_NUMBER, new Setting(KEY_SAVED_CONTACT_NUMBER, Setting.Type.STRING, ""));
        // The welcome dialog flag starts as true.
        sMap.put(KEY_SHOW_WELCOME_DIALOG, new Setting(KEY_SHOW_WELCOME_DIALOG, Setting.Type.BOOLEAN, true));

        // Runs on every construction; each sound is copied only when its cache file is missing, so
        // a cleared cache leads to a fresh copy on the next construction.
        copyRecordingSounds();
    }

    /**
     * The Constant KEY_PRICING_ID. Id of the current selected price plan.
     */
    public static final String KEY_PRICING_ID = "settings_key_pricing_id";
    
    /**
     * The Constant DEFAULT_PRICING_ID. Default pricing id.
     */
    public static final int DEFAULT_PRICING_ID = 1;
    
    public static final String KEY_NATIVE_CALL_POPUP = "settings_screen_native_popup";
    
    
    /**
     * The full name shown in the settings screen
     */
    public static final String KEY_SETTINGS_FULL_NAME = "settings_screen_name";

    public static final String DEFAULT_SETTINGS_NAME = "Full Name";

    /**
     * The tip number shown in the settings screen
     */
    public static final String KEY_SETTINGS_TIPNUMEBER = "settings_screen_tipnumber";

    public static final String DEFAULT_SETTINGS_TIPNUMBER = "Tip Number";

    public static final String KEY_WSDL_PASSWORD = "settings_key_wsdl_password";
    


    /**
     * Copies the two recording sounds from the app assets into the cache directory. It uses the
     * application context from VippieApplication rather than the context passed to the
     * constructor, and any failure is rethrown as a RuntimeException that ends construction.
     */
    private static void copyRecordingSounds() {

        // The cache directory path joined with "/startRecord.wav" gives the location other code
        // can open as a plain file.
        File startRecordFile = new File(VippieApplication.getContext().getCacheDir() + "/startRecord.wav");
        if (!startRecordFile.exists()) {

            InputStream input = null;

            try {
                input = VippieApplication.getContext().getAssets().open("startRecord.wav");

                // The buffer is sized from available() and filled with a single read call, so the
                // file gets exactly the bytes that this one read returned.
                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer);
                input.close();

                // Write the bytes in the file
                FileOutputStream fos = new FileOutputStream(startRecordFile);
                // FileOutputStream creates or truncates the cache file before the bytes are
                // written.
                fos.write(buffer);
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Wrapping in RuntimeException lets the exception leave initDefaults, which
                // declares no checked exceptions, and it stops the constructor.
                throw new RuntimeException(e);
            }

        }

        // Same steps as for the start sound, using the stop sound asset and its own cache file.
        File stopRecordFile = new File(VippieApplication.getContext().getCacheDir() + "/stopRecord.wav");
        if (!stopRecordFile.exists()) {

            InputStream input = null;

            try {
                input = VippieApplication.getContext().getAssets().open("stopRecord.wav");

                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer);
                input.close();

                // Write the bytes in the file
                FileOutputStream fos = new FileOutputStream(stopRecordFile);
                // Writes the whole stop-sound buffer in one call, then closes the file.
                fos.write(buffer);
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                // As with the start sound, a failure here propagates out of the constructor.
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Applies the file's key=value lines to the registered settings in file order, so if a key
     * appears twice, the later line wins.
     */
    private void load() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(mContext.openFileInput(mFileName)));
            String line = null;
            // DataInputStream.readLine turns each byte into one char. fromUtf8 then decodes the
            // UTF-8 that save writes, and keeps as they are the one-byte-per-char lines of files
            // written before.
            while ((line = in.readLine()) != null) {
                // fromUtf8 must run before the '=' split. Without it, a UTF-8 value such as "é"
                // would stay as two separate characters and be stored that way.
                line = fromUtf8(line);
                int pos = line.indexOf('=');
                // pos > 0 needs a non-empty key, so a line with no '=' or a line starting with '='
                // is skipped.
                if (pos > 0) {
                    String key = line.substring(0, pos);
                    // Everything after the first '=' is the value, so "a=b=c" sets key a to "b=c",
                    // and "a=" sets it to empty text.
                    String value = line.substring(pos + 1);
                    Setting setting = mSettings.get(key);
                    if (setting != null) {
                        // The text is stored without regard to the setting's type; BOOLEAN and INT
                        // settings are parsed only when read.
                        setting.setValue(value);
                    } else {
                        // An unregistered key is only logged. The next save writes just the
                        // registered settings, so the line disappears from the file.
                        Log.w("Unknow setting: " + key);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            //read from preferences

            Log.i("Loading settings for shared preferences");

            // On the first run the values come from the default SharedPreferences; any key missing
            // there takes its default through loadFromPreferences.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VippieApplication.getContext());
            loadFromPreferences(preferences);
            // Writing the file right away means later constructions read the file and skip this
            // preferences branch.
            save();

        } catch (Exception e) {
            // Any other error, such as a read failure partway through, is only logged. Lines read
            // before the failure stay applied, and the rest keep their previous values.
            Log.e(e);
        } finally {
            if (in != null) {
                try {
                    // Closing here covers both normal completion and early exit; a failed close is
                    // only logged.
                    in.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }
   

    /**
     * Decodes a line read one byte per char as UTF-8. A line that is not valid UTF-8 was written
     * one byte per char by an earlier version and is returned unchanged.
     */
    private static String fromUtf8(String line) {
        try {
            return Charset.forName("UTF-8").newDecoder()
                    .decode(ByteBuffer.wrap(line.getBytes("ISO-8859-1"))).toString();
        } catch (IOException e) {
            return line;
        }
    }

    /**
     * Writes every registered setting, including those kept out of SharedPreferences, one per
     * line. The order follows HashMap iteration and is not fixed; load does not depend on line
     * order.
     */
    private void save() {
        DataOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the existing contents. After this call the old lines are gone,
            // so an error while writing leaves only the lines written so far.
            out = new DataOutputStream(new BufferedOutputStream(mContext.openFileOutput(mFileName, Context.MODE_PRIVATE)));
            Collection<Setting> settings = mSettings.values();
            for (Setting s : settings) {
                // Encodes each line as UTF-8, which load's fromUtf8 decodes. A null value is
                // written as the text "null".
                out.write((s.getKey() + "=" + s.getValue() + "\n").getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so commit reports no failure to its caller.
            Log.e(e);
        } finally {
            if (out != null) {
                try {
                    // Closing flushes the buffered stream; lines still in the buffer reach the
                    // file only when close runs.
                    out.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }  

}
