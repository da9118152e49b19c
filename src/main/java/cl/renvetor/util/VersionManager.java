package cl.renvetor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;

import com.jalvatra.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Version manager.
 */
public class VersionManager {

    // flavors definitions

    /** Release. */
    private static final int VERSION_RETAIL = 0;

    /** Release for market. */
    private static final int VERSION_MARKET = 1;

    /** Full. */
    private static final int VERSION_FULL = 3;

    /** Custom. */
    private static final int VERSION_CUSTOM = 4;

    /** Current version. */
    private static final int VERSION = VERSION_MARKET;

    public static final boolean RELEASE = false;

    public static final boolean DEBUG_AUDIO_OPTIONS = true;

    public static final boolean ALLOW_USER_CODECS_CUSTOMIZATION = false;

    public static final boolean TUNNEL_ENABLED = false;

    /** Custom SIP server. */
    public static final boolean CUSTOM_SERVER = true;

    public static final boolean SIPLINK = false;

    public static final boolean DEMO = false;

    public static final boolean HAS_CUSTOM_MENU_ITEM = false;
    public static final String CUSTOM_MENU_ITEM_URL = "";
    public static final String CUSTOM_MENU_ITEM_TEXT = "";

    /** Show domain in notificator */
    public static final boolean SHOW_DOMAIN_IN_NOTIFCATOR = false;

    /** Auto answer */
    public static final boolean AUTO_ANSWER_ON_CALL = false;

    /** Use auth name for SIP account */
    public static final boolean USE_AUTH_NAME = false;

    // basic settings
    public static final String SIP_SERVER = "pxext.voip.example";

    public static final int SIP_PORT = 5060;

    public static final String SIP_USERNAME = "";

    public static final String SIP_PASSWORD = "";

    /** false - disables advanced settings, true - enables advanced settings */
    public static final boolean SETTING_SIP_ADVANCED_ENABLE = true;

    /** Field bit number for disabling advanced settings menu option. */
    public static final String SETTING_SIP_ADVANCED_ENABLE_FIELD_BIT = "";

    // advanced settings
    public static final String SIP_USER_AGENT_NAME = "";

    public static final String SIP_TRANSPORT_MODE = "UDP";

    public static final String SIP_TRANSPORT_STREAM_SECURITY = "0";

    public static final boolean SIP_OUTBOUNDPROXY_ROUTE_HIDE = false;

    public static final boolean SIP_IS_OUR_VOIP_SWITCH_SERVER = false;

    public static final boolean USE_SRV_RECORDS = false;

    // Tunnel settings

    public static final int SIP_TUNNEL_PORT = 1669;

    public static final String SIP_TUNNEL_REMOTE_IP = "203.0.113.10";

    public static final int SIP_TUNNEL_REMOTE_PORT = 9090;

    public static final String SIP_TUNNEL_LOCAL_IP = "203.0.113.10";

    public static final boolean PRESENCE_ENABLED = false;

    /**
     * Each codec has a distinct priority value from 1 to 14, with G729 at 1. Keep them unique when
     * reordering.
     */
    public static final int G722_PRIORITY = 2;

    public static final int PCMU_PRIORITY = 3;

    public static final int PCMA_PRIORITY = 4;

    public static final int GSM_PRIORITY = 5;

    public static final int AMR_NB_PRIORITY = 6;

    public static final int AMR_WB_PRIORITY = 7;

    public static final int SILK_8_PRIORITY = 8;

    public static final int SILK_12_PRIORITY = 9;

    public static final int SILK_16_PRIORITY = 10;

    public static final int SILK_24_PRIORITY = 11;

    public static final int SPEEX_16_PRIORITY = 12;

    public static final int SPEEX_8_PRIORITY = 13;

    public static final int ILBC_PRIORITY = 14;

    public static final int G729_PRIORITY = 1;

    // SIP+XMPP merge values here
    public static final boolean XMPP = false;

    public static final boolean XMPP_SSL_ENCRIPTION = false;

    public static final boolean XMPP_GOOGLE_ENABLED = false;

    public static final boolean XMPP_FACEBOOK_ENABLED = false;

    public static final String XMPP_SERVER = "jabber.org";

    public static final boolean XMPP_CUSTOM_SERVER = true;

    public static final int XMPP_PORT = 5222;

    public static final boolean XMPP_USE_SIP_LOGIN = false;

    public static final String XMPP_SERVICE = null;

    /**
     * Together with the SIP_* defaults above, this forms the build-time account configuration.
     */
    public static final boolean HAS_LOGIN_PAGE = true;

    /** Max calls during conference */
    public static final int MAX_CALLS_COUNT = 4;

    /** Number of supported codecs */
    public static final int CODECS_COUNT = 15;

    public static final boolean VIDEO = false;

    /** IAC */
    public static final boolean IAC = false;

    public static final String LICENSE_PROVIDER = "vshop";

    public static final String APP_ID = "YOUR_APP_ID";

    // SMS confirmation
    public static final boolean SMS = true;

    /**
     * Takes one of the SMS_CONFIRMATION_* values below. 0 means no confirmation.
     */
    public static final int SMS_CONFIRMATION_MODE = 0;

    /** Don't use SMS confirmation */
    public static final int SMS_CONFIRMATION_NONE = 0;

    /** Show delivery time and delivery report status. */
    public static final int SMS_CONFIRMATION_DELIVERY = 1;

    /** Show activation code too. */
    public static final int SMS_CONFIRMATION_DISPLAY = 2;

    /** Grouping regular expression for activation code in SMS message */
    public static final String SMS_ACTIVATION_CODE_REGEX = "Codigo Tipwifi: (\\w+)";

    /** Sender number from which activation code SMS is sent */
    public static final String SMS_ACTIVATION_CODE_SENDER = null;

    // Balance
    public static final int BALANCE = 4;

    /**
     * BALANCE above selects one of these modes. Its value must be one of these constants.
     */
    public static final int BALANCE_NONE = 0;

    public static final int BALANCE_VPS = 1;

    public static final int BALANCE_HTTP = 2;

    public static final int BALANCE_PORTA = 3;

    public static final int BALANCE_WSDL = 4;

    public static final boolean VPS = false;

    public static final boolean VOICEMAIL = false;

    public static final String BALANCE_URL = null;

    // Check rate
    public static final int CHECK_RATE = 3;

    /**
     * CHECK_RATE above selects one of these modes.
     */
    public static final int CHECK_RATE_NONE = 0;

    public static final int CHECK_RATE_VPS = 1;

    public static final int CHECK_RATE_HTTP = 2;

    public static final int CHECK_RATE_WSDL = 3;

    public static final String CHECK_RATE_URL = null;

    // Callback
    public static final int CALLBACK = 0;

    /**
     * CALLBACK above selects one of these modes.
     */
    public static final int CALLBACK_NONE = 0;

    public static final int CALLBACK_VPS = 1;

    public static final int CALLBACK_HTTP = 2;

    public static final String CALLBACK_URL = null;

    public static final String ADVERTISEMENT_URL = "";

    // SyslogProxy settings

    public static final String LOG_SMTP_USER = "logger@mail.example";
    public static final String LOG_SMTP_PASS = "YOUR_SMTP_PASSWORD";
    public static final String LOG_SMTP_FROM = "reports@mail.example";
    public static final String LOG_SMTP_TO = "developer@mail.example";
    /**
     * Evaluated when the class is first loaded, so VippieApplication.getContext() must already
     * return a context before any member of VersionManager is touched; otherwise class
     * initialization fails.
     */
    public static final String LOG_SMTP_SUBJECT = String.format("[%s] Dialer - Sys Log", VippieApplication.getContext()
            .getString(R.string.app_name));
    public static final String LOG_SMTP_HOST = "smtp.mail.example";
    public static final int LOG_SMTP_PORT = 465;

    // Start: VSHOP MOBILE
    /** false - disables recharge button, */
    public static final int RECHARGE_DISPLAY_OFF = 0x00;

    /** 1 - on dialer screen */
    public static final int RECHARGE_DISPLAY_ON_DIALER = 0x01;

    /** 2 - on menu screen */
    public static final int RECHARGE_DISPLAY_ON_MENU = 0x02;

    /** Control where the button for recharging account. */
    public static final int RECHARGE_DISPLAY = RECHARGE_DISPLAY_OFF;

    /**
     * Recharge requires the user to log in with account data given, in this field you may define text that will be
     * displayed in this window to help the user.
     */
    public static final String LOGIN_DESCRIPTION = "";

    /** Caption in Menu on Android View which redirects user to recharge account. */
    public static final String RECHARGE_BUTTON_TEXT = "Recharge";

    /** Link used to recharge account. */
    public static final String RECHARGE_URL = "";

    public static final String SIGN_UP_URL = "";

    public static final String LOGIN_CREDENTIAL_URL = "";

    public static final String CALL_THROUGH_ACCESS_NUMS_URL = "";

    /** Allowed links for activation - to avoid all hacking methods via Web View */
    public static final String ACTIVATION_VALID_URLS = "";

    // End: VSHOP MOBILE

    // Start: TRANSPAK MOBILE
    public static final int ACTIVATION_NONE = 0;

    public static final int ACTIVATION_AC = 1;

    public static final int ACTIVATION_IAC = 2;

    public static final int ACTIVATION_IAC_WITH_USERNAME = 3;

    public static final int ACTIVATION_AC_OPERATOR_CODE = 4;

    public static final int ACTIVATION_AC_USER_DATA = 5;

    public static final int ACTIVATION_AC_OP_USER_DATA = 6;

    /**
     * Selects one of the ACTIVATION_* modes above. Keep the mode values distinct.
     */
    public static final int ACTIVATION_TYPE = ACTIVATION_NONE;

    /** Link to server communicating with WebView during activation */
    public static final String ACTIVATION_PREFIX_URL = "https://activation.example/export.ashx";

    /** Backup link to server communicating with WebView during activation */
    public static final String ACTIVATION_PREFIX_URL_BACKUP = "";

    public static final String ACTIVATION_FAKE_URLS = "";

    /** Optional. This web address will be visible in menu. */
    public static final String VOISSNET_TERMS_CONDITIONS_URL = "http://www.carrier.example/index.php/terminos-y-condiciones";

    /** Url forwarding user to recharge view. */
    public static String VOISSNET_RECHARGE_URL = "http://www.carrier.example";

    /** Wsdl web address forwarding application to XML API. */
    public static final String VOISSNET_WSDL_URL = "https://provisioning.voip.example/WebserviceSoftphoneDroid/";

    /** Enables call-through feature. */
    public static final boolean CALL_THROUGH_ENABLE = false;

    // End: TRANSPAK MOBILE

    private static CpuInfo sCpuInfo;

    /**
     * Parsed once at class load from the string form of the SDK level.
     */
    private static int sApiLevel = Integer.parseInt(Build.VERSION.SDK);

    /**
     * The manufacturer is lowercased so that any capitalization of "samsung" matches.
     */
    private static boolean sSamsung = Build.MANUFACTURER.toLowerCase().equals("samsung");

    /**
     * Whether the balance checking is supported by a certain build version.
     * @return true or false if balance checking is supported or not.
     */
    public static boolean isBalanceSupported() {
        // True for every mode other than BALANCE_NONE, so the BALANCE_WSDL setting above enables
        // it.
        return BALANCE != BALANCE_NONE;
    }

    /**
     * CheckRate supported by a certain build version.
     * @return true or false if check rate is supported or not.
     */
    public static boolean isCheckRateSupported() {
        // True for every mode other than CHECK_RATE_NONE, so the CHECK_RATE_WSDL setting above
        // enables it.
        return CHECK_RATE != CHECK_RATE_NONE;
    }

    /**
     * CallBack supported by a certain build version.
     * @return true or false if callback is supported or not.
     */
    public static boolean isCallbackSupported() {
        // CALLBACK is CALLBACK_NONE, so this returns false with the current settings.
        return CALLBACK != CALLBACK_NONE;
    }

    /**
     * Get current android version.
     * @return True if android version is >= 2.0, otherwise false.
     */
    public static boolean isAndroid2() {
        // DONUT is API level 4, so this is true from API level 5 (Android 2.0) upward.
        return (sApiLevel > Build.VERSION_CODES.DONUT);
    }

    /**
     * Whether the mobile device is produced by Samsung.
     * @return True if the device is produced form Samsung, otherwise false.
     */
    public static boolean isSamsung() {
        // A Nexus S is treated as Samsung whatever manufacturer it reports.
        return sSamsung || isGoogleNexusS();
    }

    /**
     * Whether the mobile device is Nexus S
     */
    private static boolean isGoogleNexusS() {
        // This is a case-insensitive substring match on the model, so any model name containing
        // "nexus s" counts.
        return Build.MODEL.toLowerCase().contains("nexus s") || Build.MODEL.toLowerCase().contains("nexus s 4g");
    }

    /**
     * Get proper api level for current android version.
     * @return API level of the platform.
     */
    public static int getApiLevel() {
        return sApiLevel;
    }

    /**
     * Get current application version.
     * @return Application version.
     */
    public static String getAppVersion() {
        String result = "";

        // Any exception, not just a missing package, is logged and leaves the empty string as the
        // result.
        try {
            Context context = VippieApplication.getContext();
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(e);
        }

        return result;
    }

    /**
     * Get current application directory location.
     * @return Current application directory location.
     */
    public static String getAppDir() {
        String result = null;

        // Only NameNotFoundException is caught, and it yields null. Other exceptions reach the
        // caller.
        try {
            Context context = VippieApplication.getContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            result = info.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
        }

        return result;
    }

    /**
     * Get information about CPU architecture.
     */
    public static CpuInfo getCpuInfo() {
        // The first call parses /proc/cpuinfo and caches the result, and later calls return that
        // same object. Any failure still caches a CpuInfo with defaults (arch 0, mips 0, neon
        // false), so parsing is never retried.
        CpuInfo result;

        if (sCpuInfo != null) {
            result = sCpuInfo;
        } else {
            result = new CpuInfo();

            FileInputStream fis = null;
            try {
                // try to read from /proc/cpuinfo
                fis = new FileInputStream("/proc/cpuinfo");
                // Only one read of at most 4096 bytes is parsed, so fields that appear later in
                // the file are not seen.
                final byte[] buf = new byte[4096];
                final int len = fis.read(buf);
                // If the file is empty, read returns -1 and this constructor throws. The outer
                // catch then leaves the defaults in place.
                final String info = new String(buf, 0, len);

                // parse info
                int index = info.indexOf("ARMv");
                if (index >= 0) {
                    // The digit after "ARMv" becomes the architecture number, for example "ARMv7"
                    // gives '7' - '0' = 7. Only the first occurrence is used.
                    final char arch = info.charAt(index + 4);
                    result.arch = arch - '0';
                }

                // This is a case-sensitive substring match anywhere in the text, not a check of a
                // specific field.
                if (info.indexOf("neon") >= 0) {
                    result.neon = true;
                }

                index = info.indexOf("BogoMIPS");
                if (index >= 0) {
                    try {
                        index = info.indexOf(":", index);
                        if (index >= 0) {
                            // The value runs from the colon to the next newline, for example
                            // "BogoMIPS\t: 996.14\n" gives 996.14. Only the first BogoMIPS entry
                            // is read. If no newline follows, substring throws, the inner catch
                            // keeps mips at 0, and the raw text is dumped.
                            final String mipsStr = info.substring(index + 1, info.indexOf("\n", index + 1)).trim();
                            Log.v("MIPS: " + mipsStr);
                            result.mips = Float.parseFloat(mipsStr);
                        }
                    } catch (final Exception e) {
                        Log.w("Error while parsing cpu mips: " + e);

                        // dump cpu info
                        Log.d("*** CPU INFO ***");
                        Log.d(info);
                        Log.d("*** CPU INFO ***");
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                // The stream is closed even when reading or parsing failed, and a close error is
                // only logged.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e(e);
                    }
                }
            }

            sCpuInfo = result;
        }

        return result;
    }

    /**
     * Get current version of installed app.
     * @param context Current application context
     * @return Application version
     */
    public static String getCurrentVersion(Context context) {
        String currentVersion = "";
        // Uses the caller's context instead of the application context and returns "" when the
        // package cannot be found.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            currentVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Error retrieve package version: " + e);
        }
        return currentVersion;
    }

    /**
     * Get current platform version.
     * @return Android platform version.
     */
    public static String getPlatformVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Fetches the manufacturer of the device.
     * @return String value representing the manufacturer
     */
    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Fetches the device model of the device.
     * @return String value representing the mobile device model
     */
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Information about CPU architecture.
     */
    public static class CpuInfo {

        /**
         * CPU architecture, 0 means unknown.
         */
        public int arch;

        /**
         * CPU bogo mips value.
         */
        public float mips;

        /**
         * Whether the device has neon extension.
         */
        public boolean neon;
    }
}
