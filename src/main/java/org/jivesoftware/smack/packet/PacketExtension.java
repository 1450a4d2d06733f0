package org.jivesoftware.smack.packet;

import com.google.common.io.protocol.ProtoBuf;

/**
 * An extension of a message or presence, identified by its element name and namespace. Its
 * protobuf form is an EXTENSION message: 1 the ExtensionProtoBufTag id, 2 the body.
 */
public interface PacketExtension {

    public String getElementName();

    public String getNamespace();

    public String toXML();

    public ProtoBuf toProtoBuf();
}
