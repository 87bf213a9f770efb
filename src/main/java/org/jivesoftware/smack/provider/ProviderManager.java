/*
 * Keeps two process-wide tables, one for IQ providers and one for extension providers, each keyed
 * by element name and namespace joined with '#'. PacketParserUtils looks up a provider for the
 * root element of each IQ child or extension and chooses how to parse by the provider's class, so
 * a provider only takes effect if it is registered before packets arrive.
 * initializeBuiltInProviders registers three providers, and removeBultInProviders removes the same
 * three keys. The instance methods write into the same static tables.
 */
package org.jivesoftware.smack.provider;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The providers that turn the XML of IQ children and stanza extensions into packets, by
 * element name and namespace. An IQ provider is an {@link IQProvider} (a
 * {@link RawXmlIQProvider} keeps the XML raw); an extension provider is a
 * {@link PacketExtensionProvider} (a {@link RawXmlExtensionProvider} keeps it raw). One table
 * serves the whole process; an instance adds the raw providers other apps ask for.
 */
public class ProviderManager {
    /**
     * ConcurrentHashMap lets lookups during parsing run alongside registration from other threads;
     * it rejects a null provider with a NullPointerException.
     */
    private static final Map<String, Object> sIQProviders = new ConcurrentHashMap<String, Object>();
    private static final Map<String, Object> sExtensionProviders =
            new ConcurrentHashMap<String, Object>();

    private static final String ROSTER = "jabber:iq:roster";
    private static final String VCARD = "vcard-temp";
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    /**
     * For "query" in "jabber:iq:roster" the key is "query#jabber:iq:roster"; a null name or
     * namespace becomes the text "null" in the key.
     */
    private static String key(String elementName, String namespace) {
        return elementName + '#' + namespace;
    }

    /** The roster and vCard IQs and the MUC user extension. */
    public static void initializeBuiltInProviders() {
        addIQProvider("query", ROSTER, new IQProvider() {
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                return PacketParserUtils.parseRoster(parser);
            }
        });
        addIQProvider("vCard", VCARD, new IQProvider() {
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                return PacketParserUtils.parseVCard(parser);
            }
        });
        // This extension provider handles XML only: its protobuf parse throws, its tag is 0 and it
        // has no protobuf type.
        addExtensionProvider("x", MUC_USER, new PacketExtensionProvider() {
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                return PacketParserUtils.parseMUCUser(parser);
            }

            public PacketExtension parseExtension(ProtoBuf protoBuf) {
                throw new UnsupportedOperationException("XML only");
            }

            public int getTag() {
                return 0;
            }

            public ProtoBufType getProtoBufType() {
                return null;
            }
        });
    }

    public static void removeBultInProviders() {
        removeIQProvider("query", ROSTER);
        removeIQProvider("vCard", VCARD);
        removeExtensionProvider("x", MUC_USER);
    }

    /**
     * Providers are stored as Object, and a second registration under the same name and namespace
     * replaces the first.
     */
    public static void addIQProvider(String elementName, String namespace, Object provider) {
        sIQProviders.put(key(elementName, namespace), provider);
    }

    public static void removeIQProvider(String elementName, String namespace) {
        sIQProviders.remove(key(elementName, namespace));
    }

    /**
     * Returns null when nothing is registered; PacketParserUtils then keeps the XML itself instead
     * of calling a provider.
     */
    public static Object getIQProvider(String elementName, String namespace) {
        return sIQProviders.get(key(elementName, namespace));
    }

    public static void addExtensionProvider(String elementName, String namespace,
            Object provider) {
        sExtensionProviders.put(key(elementName, namespace), provider);
    }

    public static void removeExtensionProvider(String elementName, String namespace) {
        sExtensionProviders.remove(key(elementName, namespace));
    }

    public static Object getExtensionProvider(String elementName, String namespace) {
        return sExtensionProviders.get(key(elementName, namespace));
    }

    /**
     * Writes into the same static table as addIQProvider, so the raw provider is seen across the
     * whole process, not only through this instance.
     */
    public void addRawXmlIqProvider(String elementName, String namespace,
            RawXmlIQProvider provider) {
        addIQProvider(elementName, namespace, provider);
    }

    public void addRawXmlExtensionProvider(String elementName, String namespace,
            RawXmlExtensionProvider provider) {
        addExtensionProvider(elementName, namespace, provider);
    }
}
