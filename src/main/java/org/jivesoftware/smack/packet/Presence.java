package org.jivesoftware.smack.packet;

import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.PresenceStanza;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A presence packet. On the wire it is a PRESENCE_STANZA: 1 rmq id, 2 type (absent when
 * available), 3 id, 4 from, 5 to, 6 show, 7 status, 8 priority, 9 error, 10 extensions,
 * 11 client type, 12 avatar hash, 13 persistent id.
 */
public class Presence extends Packet {

    /**
     * The presence types. The wire value is the ordinal minus one; AVAILABLE has none.
     */
    public enum Type {
        AVAILABLE, UNAVAILABLE, SUBSCRIBE, SUBSCRIBED, UNSUBSCRIBE, UNSUBSCRIBED, PROBE, ERROR;

        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * The availability modes. The wire value (show) is given; AVAILABLE has none.
     */
    public enum Mode {
        AVAILABLE(-1, "available"), CHAT(1, "chat"), AWAY(0, "away"), EXTENDED_AWAY(3, "xa"),
        DO_NOT_DISTURB(2, "dnd");

        final int show;
        private final String value;

        private Mode(int show, String value) {
            this.show = show;
            this.value = value;
        }

        public String toString() {
            return value;
        }

        /**
         * Returns the mode of a wire show value, or null for an unknown one.
         */
        public static Mode fromShow(int show) {
            for (Mode mode : values()) {
                if (mode.show == show) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * The kinds of client; the ordinal is the wire value.
     */
    public enum ClientType {
        MOBILE, ANDROID
    }

    private Type type;
    private Mode mode = null;
    private String status = null;
    private int priority = 0;
    private ClientType clientType = null;
    private String avatarHash = null;

    public Presence(Type type) {
        setType(type);
    }

    public Type getType() {
        return type;
    }

    /**
     * Sets the type; null means AVAILABLE.
     */
    public void setType(Type type) {
        this.type = (type == null) ? Type.AVAILABLE : type;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the sender's kind of client, or null for the default.
     */
    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }

    /**
     * Returns the hash of the sender's avatar, or null when it advertises none.
     */
    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<presence");
        appendAddressAttributes(buf);
        if (type != Type.AVAILABLE) {
            buf.append(" type=\"").append(type).append('"');
        }
        buf.append('>');
        if (status != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        }
        if (priority != 0) {
            buf.append("<priority>").append(priority).append("</priority>");
        }
        if (mode != null && mode != Mode.AVAILABLE) {
            buf.append("<show>").append(mode).append("</show>");
        }
        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }
        buf.append(getExtensionsXML());
        buf.append("</presence>");
        return buf.toString();
    }

    @Override
    public ProtoBuf toProtoBuf() {
        ProtoBuf protobuf = new ProtoBuf(GtalkCoreMessageTypes.PRESENCE_STANZA);
        setStanzaFields(protobuf);
        if (type != Type.AVAILABLE) {
            protobuf.setInt(PresenceStanza.TYPE, type.ordinal() - 1);
        }
        if (mode != null && mode != Mode.AVAILABLE) {
            protobuf.setInt(PresenceStanza.SHOW, mode.show);
        }
        if (status != null) {
            protobuf.setString(PresenceStanza.STATUS, status);
        }
        if (priority != 0) {
            protobuf.setInt(PresenceStanza.PRIORITY, priority);
        }
        for (PacketExtension ext : getExtensions()) {
            protobuf.addProtoBuf(PresenceStanza.EXTENSION, ext.toProtoBuf());
        }
        if (clientType != null) {
            protobuf.setInt(PresenceStanza.CLIENT, clientType.ordinal());
        }
        if (avatarHash != null) {
            protobuf.setString(PresenceStanza.AVATAR_HASH, avatarHash);
        }
        if (getRmq2Id() != null) {
            protobuf.setString(PresenceStanza.PERSISTENT_ID, getRmq2Id());
        }
        return protobuf;
    }
}
