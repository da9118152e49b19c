/*
 * Registers the vCard IQ provider with Smack's ProviderManager once per process.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import com.jalvatra.util.Log;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.VCardProvider;

/**
 * One-time Smack set-up. Android builds may not load the providers listed in the jars'
 * META-INF/smack.providers, so the providers this code needs are registered by hand. Safe to call
 * any number of times.
 */
public class AsmackInitHandler {

    private static boolean sInitialized;

    /**
     * Synchronized so concurrent first calls register once; sInitialized is set only after the
     * registration, so if it throws, the next call tries again.
     */
    public static synchronized void init() {
        if (sInitialized) {
            return;
        }
        Log.d("XMPP asmack - registering providers");
        // VCard.load parses the reply through this provider.
        ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
        sInitialized = true;
    }
}
