package org.jivesoftware.smack.packet;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

/**
 * An extension with no typed protobuf form: it travels as raw XML, extension id 0, with the
 * element's XML text as the body. Subclasses override toXML to add content.
 */
public class DefaultPacketExtension implements PacketExtension {

    private final String elementName;
    private final String namespace;

    public DefaultPacketExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    public String getElementName() {
        return elementName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String toXML() {
        return "<" + elementName + " xmlns=\"" + namespace + "\"/>";
    }

    public ProtoBuf toProtoBuf() {
        return toRawXmlProtoBuf(toXML());
    }

    /**
     * Returns the EXTENSION that carries the given XML as raw XML (extension id 0).
     */
    static ProtoBuf toRawXmlProtoBuf(String xml) {
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        extension.setInt(Extension.ID, ExtensionProtoBufTag.RAW_XML);
        extension.setString(Extension.DATA, xml);
        return extension;
    }
}
