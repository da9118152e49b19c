/*
 * Turns the vcard-temp:x:update child of a presence into an AsmackVCardUpdateExtension that holds
 * the photo hash, and writes it back as XML. parseExtension walks the pull parser from the x start
 * tag to its matching end tag and keeps the last photo text it saw. The extension only holds that
 * value, and toXML emits an empty x element when there is no hash.
 */
package cl.renvetor.service.xmpp.connection.asmack;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the avatar hash of a presence: {@code <x xmlns="vcard-temp:x:update"><photo>hash</photo></x>}.
 * An empty photo element gives "", a missing one null.
 */
public class AsmackVCardUpdateProvider implements PacketExtensionProvider {

    public AsmackVCardUpdateProvider() {
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String photo = null;
        // This is the depth of the x element. The loop ends on the end tag at this same depth, so
        // inner end tags such as </photo> don't stop it, and the caller gets the parser positioned
        // on </x>.
        int depth = parser.getDepth();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.START_TAG && "photo".equals(parser.getName())) {
                // nextText leaves the parser on the photo end tag, so the following next() steps
                // past it. A second photo element overwrites the first.
                photo = parser.nextText().trim();
            }
            event = parser.next();
        }
        return new AsmackVCardUpdateExtension(photo);
    }

    public static class AsmackVCardUpdateExtension implements PacketExtension {

        private final String mPhoto;

        public AsmackVCardUpdateExtension(String photo) {
            mPhoto = photo;
        }

        public String getPhoto() {
            return mPhoto;
        }

        @Override
        public String getElementName() {
            return "x";
        }

        @Override
        public String getNamespace() {
            return "vcard-temp:x:update";
        }

        @Override
        public String toXML() {
            // A null hash gives a self-closing x, while "" gives an empty photo element, so the
            // two cases stay distinct.
            if (mPhoto == null) {
                return "<x xmlns=\"vcard-temp:x:update\"/>";
            }
            return "<x xmlns=\"vcard-temp:x:update\"><photo>" + mPhoto + "</photo></x>";
        }
    }
}
