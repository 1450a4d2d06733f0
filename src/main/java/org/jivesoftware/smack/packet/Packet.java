package org.jivesoftware.smack.packet;

import com.google.android.gtalkservice.proto.ProtoBufStreamException;
import com.google.android.gtalkservice.proto.ProtoBufStreamSerializer;
import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Base class for all packets of the stream. A packet has an id, addresses, an optional error and
 * extensions, and the reliable-delivery ids: rmqId (-1 when unset), rmq2Id (null when unset),
 * streamId and lastStreamId (-1 when unset). Each packet renders itself as XML (for logs and raw
 * XML payloads) and as a protobuf (for the wire).
 */
public abstract class Packet {

    /**
     * A random prefix keeps ids unique across connections and process restarts.
     */
    private static final String prefix = StringUtils.randomString(5) + "-";
    private static long id = 0;

    private static synchronized String nextID() {
        return prefix + Long.toString(id++);
    }

    private String packetID = null;
    private String to = null;
    private String from = null;
    private XMPPError error = null;
    private long rmqId = -1;
    private String rmq2Id = null;
    private int streamId = -1;
    private int lastStreamId = -1;
    private final List<PacketExtension> extensions = new ArrayList<PacketExtension>();

    /**
     * Returns the packet id, creating a unique one on first use.
     */
    public synchronized String getPacketID() {
        if (packetID == null) {
            packetID = nextID();
        }
        return packetID;
    }

    public synchronized void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public long getRmqId() {
        return rmqId;
    }

    public void setRmqId(long rmqId) {
        this.rmqId = rmqId;
    }

    public String getRmq2Id() {
        return rmq2Id;
    }

    public void setRmq2Id(String rmq2Id) {
        this.rmq2Id = rmq2Id;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public int getLastStreamId() {
        return lastStreamId;
    }

    public void setLastStreamId(int lastStreamId) {
        this.lastStreamId = lastStreamId;
    }

    /**
     * Returns a copy of the extensions, in the order they were added.
     */
    protected List<PacketExtension> getExtensions() {
        synchronized (extensions) {
            return new ArrayList<PacketExtension>(extensions);
        }
    }

    /**
     * Returns the first extension with the given element name and namespace, or null.
     */
    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension ext : getExtensions()) {
            if (elementName.equals(ext.getElementName()) && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        synchronized (extensions) {
            extensions.add(extension);
        }
    }

    /**
     * Returns the XML of the extensions, to be placed inside the packet's element.
     */
    protected String getExtensionsXML() {
        StringBuilder buf = new StringBuilder();
        for (PacketExtension ext : getExtensions()) {
            buf.append(ext.toXML());
        }
        return buf.toString();
    }

    /**
     * Appends the id, to and from attributes shared by message, presence and iq elements.
     */
    protected void appendAddressAttributes(StringBuilder buf) {
        buf.append(" id=\"").append(getPacketID()).append('"');
        if (to != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append('"');
        }
        if (from != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append('"');
        }
    }

    /**
     * Sets the fields shared by message, presence and iq stanzas: 1 rmq id, 3 id, 4 from, 5 to.
     */
    protected void setStanzaFields(ProtoBuf protobuf) {
        if (rmqId != -1) {
            protobuf.setLong(1, rmqId);
        }
        protobuf.setString(3, getPacketID());
        if (from != null) {
            protobuf.setString(4, from);
        }
        if (to != null) {
            protobuf.setString(5, to);
        }
    }

    public abstract String toXML();

    /**
     * Returns the protobuf form of this packet, or null if it has none.
     */
    public abstract ProtoBuf toProtoBuf();

    /**
     * Returns the framed bytes of this packet, or null if it has no protobuf form.
     */
    public byte[] serializeAsProtoBuf(ProtoBufStreamSerializer serializer)
            throws ProtoBufStreamException, IOException {
        ProtoBuf protobuf = toProtoBuf();
        return (protobuf == null) ? null : serializer.serialize(protobuf);
    }

    public byte[] serializeAsXml() throws UnsupportedEncodingException {
        return toXML().getBytes("UTF-8");
    }
}
