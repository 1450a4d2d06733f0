package org.jivesoftware.smack.provider;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an extension of a message or presence, from XML (raw XML payloads, extension id 0) or
 * from its typed protobuf body (extension id getTag()).
 */
public interface PacketExtensionProvider {

    /**
     * Parses the extension element; the parser stands on its START_TAG.
     */
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception;

    /**
     * Parses the body, a message of getProtoBufType().
     */
    public PacketExtension parseExtension(ProtoBuf proto) throws Exception;

    /**
     * Returns the ExtensionProtoBufTag id of the body; 0 if there is only an XML form.
     */
    public int getTag();

    public ProtoBufType getProtoBufType();
}
