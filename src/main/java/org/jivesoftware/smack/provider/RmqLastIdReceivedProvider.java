/*
 * Rebuilds RmqLastIdReceived packets from either XML text or a protobuf extension, and reports
 * through getTag and getProtoBufType the extension tag and message type it handles. Both parse
 * paths fill only the last id.
 */
package org.jivesoftware.smack.provider;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.android.gtalkservice.proto.RmqLastId;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RmqLastIdReceived;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * An {@link IQProvider} for {@link RmqLastIdReceived}.
 */
public class RmqLastIdReceivedProvider implements IQProvider {

    /** {@inheritDoc}. */
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        RmqLastIdReceived lastIdReceived = null;

        boolean done = false;
        // Tags are skipped until the first text event, which holds the id. If the document ends
        // with no text, null is returned.
        while (!done) {
            int eventType = parser.next();

            switch (eventType) {
            case XmlPullParser.END_DOCUMENT:
                done = true;
                break;
            case XmlPullParser.TEXT:
                // The new packet starts as type SET from its constructor.
                lastIdReceived = new RmqLastIdReceived();
                lastIdReceived.setLastId(PacketParserUtils.parseRmqIdFromString(parser.getText()));
                done = true;
                break;
            }
        }
        return lastIdReceived;
    }

    /** {@inheritDoc}. */
    @Override
    public IQ parseIQ(ProtoBuf proto) throws Exception {
        RmqLastIdReceived lastIdReceived = new RmqLastIdReceived();
        // Reads the same RmqLastId.ID field that RmqLastIdReceived writes in getExtensionProtoBuf,
        // so a packet sent as protobuf parses back to the same id.
        lastIdReceived.setLastId(proto.getLong(RmqLastId.ID));
        return lastIdReceived;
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
