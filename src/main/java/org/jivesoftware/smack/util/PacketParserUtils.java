/*
 * Decodes inbound protobuf stanzas into packet objects. parseProtoBuf dispatches on the message
 * type to a per-type parser that fills that type's own fields. The packet then goes to
 * parseEnvelope, along with a table naming where that type keeps its shared envelope fields.
 * Extensions of IQs, messages and presences are resolved through the static ProviderManager
 * registry: raw XML bodies are opened with a pull parser positioned on the root element, and typed
 * bodies are reparsed with parseBody into the provider's message type. Providers must be
 * registered before parsing; otherwise their extensions are dropped and their IQs become plain
 * IQs.
 */
package org.jivesoftware.smack.util;

import android.content.Intent;
import android.util.Xml;

import com.google.android.gtalkservice.extensions.DataMessageExtension;
import com.google.android.gtalkservice.proto.AppData;
import com.google.android.gtalkservice.proto.BatchPresenceStanza;
import com.google.android.gtalkservice.proto.DataMessageStanza;
import com.google.android.gtalkservice.proto.ErrorInfo;
import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.IqStanza;
import com.google.android.gtalkservice.proto.MessageStanza;
import com.google.android.gtalkservice.proto.PresenceStanza;
import com.google.android.gtalkservice.proto.Setting;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.DataMessage;
import org.jivesoftware.smack.packet.HeartbeatAck;
import org.jivesoftware.smack.packet.HeartbeatConfig;
import org.jivesoftware.smack.packet.HeartbeatPing;
import org.jivesoftware.smack.packet.HttpResponse;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoginResponse;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns inbound protobuf stanzas into packets. Extensions find their provider through
 * ProviderManager: by tag for typed bodies, by element and namespace for raw XML (id 0).
 */
public class PacketParserUtils {

    /*
     * Field numbers of the envelope of each stanza type, in this order: rmq id, id, from, to,
     * error, persistent id, stream id, last stream id received; 0 where the type has none.
     */
    private static final int[] HEARTBEAT_FIELDS = {0, 0, 0, 0, 0, 0, 1, 2};
    private static final int[] LOGIN_RESPONSE_FIELDS = {0, 1, 0, 0, 3, 0, 5, 6};
    /**
     * Shared by messages and presences; for example, a presence's error is in field 9 and its
     * persistent id in field 13, which matches the field list in Presence's class comment.
     */
    private static final int[] STANZA_FIELDS = {1, 3, 4, 5, 9, 13, 14, 15};
    private static final int[] IQ_FIELDS = {1, 3, 4, 5, 6, 8, 9, 10};
    /**
     * The zero in the error slot means a data message never gets an XMPPError set.
     */
    private static final int[] DATA_MESSAGE_FIELDS = {1, 2, 3, 4, 0, 9, 10, 11};
    private static final int[] BATCH_PRESENCE_FIELDS = {0, 1, 0, 2, 0, 4, 5, 6};
    /**
     * Here the rmq id is field 3, while field 2 holds the response data, which parseProtoBuf reads
     * separately.
     */
    private static final int[] HTTP_RESPONSE_FIELDS = {3, 1, 0, 0, 0, 4, 5, 6};

    private PacketParserUtils() {
    }

    /**
     * Parses a decimal rmq id; returns -1 if the text is no number.
     */
    public static long parseRmqIdFromString(String text) {
        // Whitespace is trimmed first, so " 42 " gives 42. Null text raises NullPointerException,
        // and non-numeric or out-of-range text raises NumberFormatException; both are caught as
        // RuntimeException and turned into -1.
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Returns the packet of an inbound stanza, or null for a type that is no packet (Close,
     * stream error, and the types only a client sends).
     */
    public static Packet parseProtoBuf(ProtoBuf proto) throws Exception {
        // Types are compared by identity against the shared type constants, so a message built
        // with any other ProtoBufType instance falls through to null.
        ProtoBufType type = proto.getType();
        if (type == GtalkCoreMessageTypes.HEARTBEAT_PING) {
            return parseEnvelope(new HeartbeatPing(), proto, HEARTBEAT_FIELDS);
        } else if (type == GtalkCoreMessageTypes.HEARTBEAT_ACK) {
            return parseEnvelope(new HeartbeatAck(), proto, HEARTBEAT_FIELDS);
        } else if (type == GtalkCoreMessageTypes.LOGIN_RESPONSE) {
            return parseLoginResponse(proto);
        } else if (type == GtalkCoreMessageTypes.MESSAGE_STANZA) {
            return parseMessage(proto);
        } else if (type == GtalkCoreMessageTypes.PRESENCE_STANZA) {
            return parsePresence(proto);
        } else if (type == GtalkCoreMessageTypes.IQ_STANZA) {
            return parseIQ(proto);
        } else if (type == GtalkCoreMessageTypes.DATA_MESSAGE_STANZA) {
            return parseDataMessage(proto);
        } else if (type == GtalkCoreMessageTypes.BATCH_PRESENCE_STANZA) {
            // Each inner presence is parsed in full, including its own envelope, before the
            // batch's envelope is applied.
            BatchPresence batch = new BatchPresence();
            for (int i = 0; i < proto.getCount(BatchPresenceStanza.PRESENCE); i++) {
                batch.addPresenceStanza(
                        parsePresence(proto.getProtoBuf(BatchPresenceStanza.PRESENCE, i)));
            }
            return parseEnvelope(batch, proto, BATCH_PRESENCE_FIELDS);
        } else if (type == GtalkCoreMessageTypes.HTTP_RESPONSE) {
            HttpResponse response = new HttpResponse();
            // Field 2 is read as raw bytes; when it is absent, the data is left unset.
            if (proto.has(2)) {
                response.setData(proto.getBytes(2));
            }
            return parseEnvelope(response, proto, HTTP_RESPONSE_FIELDS);
        }
        return null;
    }

    private static LoginResponse parseLoginResponse(ProtoBuf proto) {
        LoginResponse response = new LoginResponse();
        if (proto.has(2)) {
            response.setJid(proto.getString(2));
        }
        // The settings map is set only when at least one setting is present; if a name repeats,
        // its last value wins.
        if (proto.getCount(4) > 0) {
            Map<String, String> settings = new HashMap<String, String>();
            for (int i = 0; i < proto.getCount(4); i++) {
                ProtoBuf setting = proto.getProtoBuf(4, i);
                settings.put(setting.getString(Setting.NAME), setting.getString(Setting.VALUE));
            }
            response.setSettings(settings);
        }
        if (proto.has(7)) {
            ProtoBuf config = proto.getProtoBuf(7);
            // Absent config fields become null, 0 and null, so a caller can tell a flag that was
            // not sent from one sent as false.
            response.setHeartbeatConfig(new HeartbeatConfig(
                    config.has(1) ? Boolean.valueOf(config.getBool(1)) : null,
                    config.has(3) ? config.getLong(3) : 0,
                    config.has(2) ? config.getString(2) : null));
        }
        return parseEnvelope(response, proto, LOGIN_RESPONSE_FIELDS);
    }

    private static Message parseMessage(ProtoBuf proto) throws Exception {
        Message message = new Message();
        if (proto.has(MessageStanza.TYPE)) {
            // The wire value is used directly as the Message.Type ordinal.
            message.setType(Message.Type.values()[proto.getInt(MessageStanza.TYPE)]);
        }
        if (proto.has(MessageStanza.BODY)) {
            message.setBody(proto.getString(MessageStanza.BODY));
        }
        if (proto.has(MessageStanza.NOSAVE)) {
            message.setNoSave(proto.getBool(MessageStanza.NOSAVE));
        }
        if (proto.has(MessageStanza.TIMESTAMP)) {
            message.setTimestamp(proto.getLong(MessageStanza.TIMESTAMP));
        }
        // An absent READ field counts as unread.
        message.setRead(proto.has(MessageStanza.READ) && proto.getBool(MessageStanza.READ));
        parseExtensions(message, proto, MessageStanza.EXTENSION);
        return parseEnvelope(message, proto, STANZA_FIELDS);
    }

    private static Presence parsePresence(ProtoBuf proto) throws Exception {
        // Adds one to undo the ordinal minus one that Presence.toProtoBuf writes: wire 0 gives
        // UNAVAILABLE, and a missing TYPE field means AVAILABLE.
        Presence presence = new Presence(proto.has(PresenceStanza.TYPE)
                ? Presence.Type.values()[proto.getInt(PresenceStanza.TYPE) + 1]
                : Presence.Type.AVAILABLE);
        // Show 3 gives EXTENDED_AWAY, and an unknown show leaves the mode null. Without a show,
        // only an available presence gets Mode.AVAILABLE; every other type keeps a null mode.
        if (proto.has(PresenceStanza.SHOW)) {
            presence.setMode(Presence.Mode.fromShow(proto.getInt(PresenceStanza.SHOW)));
        } else if (presence.getType() == Presence.Type.AVAILABLE) {
            presence.setMode(Presence.Mode.AVAILABLE);
        }
        if (proto.has(PresenceStanza.STATUS)) {
            presence.setStatus(proto.getString(PresenceStanza.STATUS));
        }
        if (proto.has(PresenceStanza.PRIORITY)) {
            presence.setPriority(proto.getInt(PresenceStanza.PRIORITY));
        }
        if (proto.has(PresenceStanza.CLIENT)) {
            presence.setClientType(
                    Presence.ClientType.values()[proto.getInt(PresenceStanza.CLIENT)]);
        }
        if (proto.has(PresenceStanza.AVATAR_HASH)) {
            presence.setAvatarHash(proto.getString(PresenceStanza.AVATAR_HASH));
        }
        parseExtensions(presence, proto, PresenceStanza.EXTENSION);
        return parseEnvelope(presence, proto, STANZA_FIELDS);
    }

    /**
     * The IQ subclass comes from the provider of its extension; an IQ without one, or with one
     * that no provider knows, becomes a plain IQ that keeps any raw XML child.
     */
    private static IQ parseIQ(ProtoBuf proto) throws Exception {
        IQ iq = null;
        String rawXml = null;
        if (proto.has(IqStanza.EXTENSION)) {
            ProtoBuf extension = proto.getProtoBuf(IqStanza.EXTENSION);
            int tag = extension.getInt(Extension.ID);
            // For raw XML, the parser sits on the child's root element, whose name and namespace
            // form the provider key. The XML text is kept so that a plain IQ can still return it.
            if (tag == ExtensionProtoBufTag.RAW_XML) {
                rawXml = extension.getString(Extension.DATA);
                XmlPullParser parser = newParser(rawXml);
                IQProvider provider =
                        ProviderManager.getIQProvider(parser.getName(), parser.getNamespace());
                if (provider != null) {
                    iq = provider.parseIQ(parser);
                }
            } else {
                // For a typed body, the provider is found by tag, and its getProtoBufType decides
                // how DATA is reparsed.
                IQProvider provider = ProviderManager.getIQProvider(tag);
                if (provider != null) {
                    iq = provider.parseIQ(parseBody(extension, provider.getProtoBufType()));
                }
            }
        }
        // Reached when there is no extension, when no provider knows it, or when a provider
        // returned null; childXml is null unless the extension was raw XML.
        if (iq == null) {
            final String childXml = rawXml;
            iq = new IQ() {
                public String getChildElementXML() {
                    return childXml;
                }
            };
        }
        // TYPE is read without a presence check and used as the IQ.Type ordinal; the envelope then
        // sets ids and addresses on whichever IQ was built.
        iq.setType(IQ.Type.values()[proto.getInt(IqStanza.TYPE)]);
        return parseEnvelope(iq, proto, IQ_FIELDS);
    }

    /**
     * A DataMessage also gets the data extension that the XML form carries, so that listeners
     * of every Message (ChatMgr) tell it from a chat message.
     */
    private static DataMessage parseDataMessage(ProtoBuf proto) {
        DataMessage message = new DataMessage();
        // The intent receives the category when one is present, and it is later handed to
        // DataMessageExtension.
        Intent intent = new Intent("android.intent.action.REMOTE_INTENT");
        if (proto.has(DataMessageStanza.CATEGORY)) {
            message.setCategory(proto.getString(DataMessageStanza.CATEGORY));
            intent.addCategory(message.getCategory());
        }
        if (proto.has(DataMessageStanza.TOKEN)) {
            message.setToken(proto.getString(DataMessageStanza.TOKEN));
        }
        for (int i = 0; i < proto.getCount(DataMessageStanza.APP_DATA); i++) {
            ProtoBuf appData = proto.getProtoBuf(DataMessageStanza.APP_DATA, i);
            message.addAppData(new DataMessage.AppData(
                    appData.getString(AppData.KEY), appData.getString(AppData.VALUE)));
        }
        // An absent flag counts as false.
        message.setFromTrustedServer(proto.has(DataMessageStanza.FROM_TRUSTED_SERVER)
                && proto.getBool(DataMessageStanza.FROM_TRUSTED_SERVER));
        if (proto.has(DataMessageStanza.PERMISSION)) {
            message.setPermission(proto.getString(DataMessageStanza.PERMISSION));
        }
        // Added after the token and category are read, so the extension gets the final token,
        // which is null when TOKEN was absent.
        message.addExtension(new DataMessageExtension(message.getToken(), intent));
        return parseEnvelope(message, proto, DATA_MESSAGE_FIELDS);
    }

    /**
     * Adds the extensions of a message or presence; those no provider knows are dropped.
     */
    private static void parseExtensions(Packet packet, ProtoBuf proto, int field)
            throws Exception {
        for (int i = 0; i < proto.getCount(field); i++) {
            ProtoBuf extension = proto.getProtoBuf(field, i);
            // Each extension is resolved on its own. One with no provider is skipped, but an
            // exception from a provider propagates and aborts the whole stanza.
            int tag = extension.getInt(Extension.ID);
            PacketExtension packetExtension = null;
            if (tag == ExtensionProtoBufTag.RAW_XML) {
                XmlPullParser parser = newParser(extension.getString(Extension.DATA));
                PacketExtensionProvider provider = ProviderManager.getExtensionProvider(
                        parser.getName(), parser.getNamespace());
                if (provider != null) {
                    packetExtension = provider.parseExtension(parser);
                }
            } else {
                PacketExtensionProvider provider = ProviderManager.getExtensionProvider(tag);
                if (provider != null) {
                    ProtoBuf body = parseBody(extension, provider.getProtoBufType());
                    packetExtension = provider.parseExtension(body);
                }
            }
            if (packetExtension != null) {
                packet.addExtension(packetExtension);
            }
        }
    }

    /**
     * Returns the same packet so that callers can end with a single return. Each slot is applied
     * only when its table entry is non-zero and the field is present. When the id is absent,
     * packetID stays null, so getPacketID later generates a local id.
     */
    private static <T extends Packet> T parseEnvelope(T packet, ProtoBuf proto, int[] fields) {
        if (has(proto, fields[0])) {
            packet.setRmqId(proto.getLong(fields[0]));
        }
        if (has(proto, fields[1])) {
            packet.setPacketID(proto.getString(fields[1]));
        }
        if (has(proto, fields[2])) {
            packet.setFrom(proto.getString(fields[2]));
        }
        if (has(proto, fields[3])) {
            packet.setTo(proto.getString(fields[3]));
        }
        if (has(proto, fields[4])) {
            ProtoBuf error = proto.getProtoBuf(fields[4]);
            // The error code is read unconditionally; the message stays null when absent.
            packet.setError(new XMPPError(error.getInt(ErrorInfo.CODE),
                    error.has(ErrorInfo.MESSAGE) ? error.getString(ErrorInfo.MESSAGE) : null));
        }
        if (has(proto, fields[5])) {
            packet.setRmq2Id(proto.getString(fields[5]));
        }
        if (has(proto, fields[6])) {
            packet.setStreamId(proto.getInt(fields[6]));
        }
        if (has(proto, fields[7])) {
            packet.setLastStreamId(proto.getInt(fields[7]));
        }
        return packet;
    }

    private static boolean has(ProtoBuf proto, int field) {
        // Zero entries are skipped without asking the protobuf, which lets a table mark a field
        // that the type lacks.
        return field > 0 && proto.has(field);
    }

    /**
     * Parses an EXTENSION's body (field 2, kept as bytes) as a message of the given type.
     */
    private static ProtoBuf parseBody(ProtoBuf extension, ProtoBufType type) throws IOException {
        ProtoBuf body = new ProtoBuf(type);
        // DATA is read as bytes and decoded into a fresh message of the given type; a failure
        // while reading the body propagates as IOException.
        body.parse(new ByteArrayInputStream(extension.getBytes(Extension.DATA)));
        return body;
    }

    /**
     * Returns a namespace-aware parser over the XML, standing on its first START_TAG.
     */
    private static XmlPullParser newParser(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing must be on so that getNamespace returns the declared xmlns URI,
        // which is part of the provider key.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        // nextTag skips leading whitespace and throws XmlPullParserException if the first content
        // is not a tag.
        parser.nextTag();
        return parser;
    }
}
