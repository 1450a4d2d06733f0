/*
 * Rebuilds RmqLastIdReceived objects from XML text or from an RMQ_LAST_ID protobuf. The tag and
 * type it reports pair it with what RmqLastIdReceived writes.
 */
package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.android.gtalkservice.proto.RmqLastId;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class RmqLastIdReceivedProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        int eventType;
        // Only the first TEXT event is used, parsed by PacketParserUtils.parseRmqIdFromString. The
        // method returns null if the document ends before any text.
        while (true) {
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (eventType == XmlPullParser.TEXT) {
                RmqLastIdReceived rmq = new RmqLastIdReceived();
                rmq.setLastId(PacketParserUtils.parseRmqIdFromString(parser.getText()));
                return rmq;
            }
        }
        return null;
    }

    @Override
    public IQ parseIQ(ProtoBuf pb) throws Exception {
        RmqLastIdReceived rmq = new RmqLastIdReceived();
        // Reads RmqLastId.ID, matching the field RmqLastIdReceived.getExtensionProtoBuf sets.
        rmq.setLastId(pb.getLong(RmqLastId.ID));
        return rmq;
    }

    @Override
    public int getTag() {
        return ExtensionProtoBufTag.RMQ_LAST_ID;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.RMQ_LAST_ID;
    }
}
