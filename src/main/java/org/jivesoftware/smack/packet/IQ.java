package org.jivesoftware.smack.packet;

import android.text.TextUtils;

import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.IqStanza;
import com.google.common.io.protocol.ProtoBuf;

/**
 * An info/query packet. The type defaults to GET. Subclasses give their child element as XML and,
 * when they have a typed protobuf body, override getExtensionProtoBuf. On the wire an IQ is an
 * IQ_STANZA: 1 rmq id, 2 type, 3 id, 4 from, 5 to, 6 error, 7 extension, 8 persistent id.
 */
public abstract class IQ extends Packet {

    /**
     * The IQ types; the ordinal is the wire value.
     */
    public enum Type {
        GET, SET, RESULT, ERROR;

        public String toString() {
            return name().toLowerCase();
        }
    }

    private Type type = Type.GET;

    public Type getType() {
        return type;
    }

    /**
     * Sets the type; null means GET.
     */
    public void setType(Type type) {
        this.type = (type == null) ? Type.GET : type;
    }

    /**
     * Returns the child element as XML, or null or "" when there is none.
     */
    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<iq");
        appendAddressAttributes(buf);
        buf.append(" type=\"").append(type).append("\">");
        String childXML = getChildElementXML();
        if (childXML != null) {
            buf.append(childXML);
        }
        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }
        buf.append("</iq>");
        return buf.toString();
    }

    /**
     * Returns the EXTENSION for field 7, or null for none. By default the child element travels
     * as raw XML (extension id 0).
     */
    protected ProtoBuf getExtensionProtoBuf() {
        String xml = getChildElementXML();
        return TextUtils.isEmpty(xml) ? null : DefaultPacketExtension.toRawXmlProtoBuf(xml);
    }

    @Override
    public ProtoBuf toProtoBuf() {
        ProtoBuf protobuf = new ProtoBuf(GtalkCoreMessageTypes.IQ_STANZA);
        setStanzaFields(protobuf);
        protobuf.setInt(IqStanza.TYPE, type.ordinal());
        ProtoBuf extension = getExtensionProtoBuf();
        if (extension != null) {
            protobuf.setProtoBuf(IqStanza.EXTENSION, extension);
        }
        if (getRmq2Id() != null) {
            protobuf.setString(IqStanza.PERSISTENT_ID, getRmq2Id());
        }
        return protobuf;
    }
}
