package org.jivesoftware.smack.provider;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.SimpleVCardProvider;

/**
 * The process-wide registry of IQ and extension providers. Raw XML payloads find their provider
 * by element name and namespace, typed protobuf bodies by the provider's tag. Tag 0 is raw XML
 * and never selects a provider by tag, so an XML-only provider (getTag() 0) cannot shadow it.
 */
public class ProviderManager {

    private static final String ROSTER_ELEMENT = "query";
    private static final String VCARD_ELEMENT = "vCard";
    private static final String VCARD_NAMESPACE = "vcard-temp";

    private static final Map<String, IQProvider> iqProviders =
            new ConcurrentHashMap<String, IQProvider>();
    private static final Map<String, PacketExtensionProvider> extensionProviders =
            new ConcurrentHashMap<String, PacketExtensionProvider>();

    private ProviderManager() {
    }

    /**
     * Registers the providers of this layer: roster, vCard and MUC user.
     */
    public static void initializeBuiltInProviders() {
        addIQProvider(ROSTER_ELEMENT, RosterPacket.NAMESPACE, new RosterPacketProvider());
        addIQProvider(VCARD_ELEMENT, VCARD_NAMESPACE, new SimpleVCardProvider());
        addExtensionProvider(MUCUser.ELEMENT, MUCUser.NAMESPACE, new MUCUserProvider());
    }

    public static void removeBultInProviders() {
        removeIQProvider(ROSTER_ELEMENT, RosterPacket.NAMESPACE);
        removeIQProvider(VCARD_ELEMENT, VCARD_NAMESPACE);
        removeExtensionProvider(MUCUser.ELEMENT, MUCUser.NAMESPACE);
    }

    public static void addIQProvider(String elementName, String namespace, IQProvider provider) {
        iqProviders.put(getKey(elementName, namespace), provider);
    }

    public static void removeIQProvider(String elementName, String namespace) {
        iqProviders.remove(getKey(elementName, namespace));
    }

    public static IQProvider getIQProvider(String elementName, String namespace) {
        return iqProviders.get(getKey(elementName, namespace));
    }

    /**
     * Returns the IQ provider whose tag is the given extension id, or null; always null for 0.
     */
    public static IQProvider getIQProvider(int tag) {
        if (tag != ExtensionProtoBufTag.RAW_XML) {
            for (IQProvider provider : iqProviders.values()) {
                if (provider.getTag() == tag) {
                    return provider;
                }
            }
        }
        return null;
    }

    public static void addExtensionProvider(String elementName, String namespace,
            PacketExtensionProvider provider) {
        extensionProviders.put(getKey(elementName, namespace), provider);
    }

    public static void removeExtensionProvider(String elementName, String namespace) {
        extensionProviders.remove(getKey(elementName, namespace));
    }

    public static PacketExtensionProvider getExtensionProvider(String elementName,
            String namespace) {
        return extensionProviders.get(getKey(elementName, namespace));
    }

    /**
     * Returns the extension provider whose tag is the given extension id, or null; always null
     * for 0.
     */
    public static PacketExtensionProvider getExtensionProvider(int tag) {
        if (tag != ExtensionProtoBufTag.RAW_XML) {
            for (PacketExtensionProvider provider : extensionProviders.values()) {
                if (provider.getTag() == tag) {
                    return provider;
                }
            }
        }
        return null;
    }

    private static String getKey(String elementName, String namespace) {
        return "<" + elementName + "/><" + namespace + "/>";
    }
}
