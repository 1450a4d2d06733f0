package org.jivesoftware.smack.packet;

import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.MessageStanza;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A message packet. On the wire it is a MESSAGE_STANZA: 1 rmq id, 2 type, 3 id, 4 from, 5 to,
 * 7 body, 9 error, 10 extensions, 11 nosave, 12 timestamp (ms), 13 persistent id, 16 read.
 */
public class Message extends Packet {

    /**
     * The message types; the ordinal is the wire value.
     */
    public enum Type {
        NORMAL("normal"), CHAT("chat"), GROUP_CHAT("groupchat"), HEADLINE("headline"),
        ERROR("error");

        private final String value;

        private Type(String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }
    }

    private Type type = Type.NORMAL;
    private String body = null;
    private Boolean noSave = null;
    private long timestamp = 0;
    private boolean read = false;

    public Type getType() {
        return type;
    }

    /**
     * Sets the type; null means NORMAL.
     */
    public void setType(Type type) {
        this.type = (type == null) ? Type.NORMAL : type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Marks the message as received or sent by this client. Nothing reads the mark, so it is not
     * kept.
     */
    public void setIsIncoming(boolean isIncoming) {
    }

    /**
     * True when the server marked the message as already read on another client.
     */
    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * True when the server said whether the conversation is off the record.
     */
    public boolean hasNoSave() {
        return noSave != null;
    }

    public boolean getNoSave() {
        return (noSave != null) && noSave;
    }

    public void setNoSave(boolean noSave) {
        this.noSave = noSave;
    }

    /**
     * Returns the server's timestamp in ms, or 0 when the message carries none.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<message");
        appendAddressAttributes(buf);
        if (type != Type.NORMAL) {
            buf.append(" type=\"").append(type).append('"');
        }
        buf.append('>');
        if (body != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
        }
        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }
        buf.append(getExtensionsXML());
        buf.append("</message>");
        return buf.toString();
    }

    @Override
    public ProtoBuf toProtoBuf() {
        ProtoBuf protobuf = new ProtoBuf(GtalkCoreMessageTypes.MESSAGE_STANZA);
        setStanzaFields(protobuf);
        protobuf.setInt(MessageStanza.TYPE, type.ordinal());
        if (body != null) {
            protobuf.setString(MessageStanza.BODY, body);
        }
        for (PacketExtension ext : getExtensions()) {
            protobuf.addProtoBuf(MessageStanza.EXTENSION, ext.toProtoBuf());
        }
        if (getRmq2Id() != null) {
            protobuf.setString(MessageStanza.PERSISTENT_ID, getRmq2Id());
        }
        return protobuf;
    }
}
