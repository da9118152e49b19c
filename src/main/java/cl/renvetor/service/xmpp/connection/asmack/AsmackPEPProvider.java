/*
 * Makes Smack's PEPProvider available under this package's name, adding nothing of its own.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import org.jivesoftware.smackx.provider.PEPProvider;

/**
 * Parser of pubsub event extensions: Smack's PEPProvider, to which node parsers are added with
 * registerPEPParserExtension.
 */
public class AsmackPEPProvider extends PEPProvider {

    public AsmackPEPProvider() {
    }
}
