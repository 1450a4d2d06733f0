/*
 * Builds RmqAck packets from an XML pull stream or from a protobuf message, and reports through
 * getTag and getProtoBufType which extension tag and message type it handles. The XML path uses
 * the first text event as the ack id.
 */
package org.jivesoftware.smack.provider;

import com.google.android.gtalkservice.extensions.RmqAck;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * An {@link IQProvider} for {@link RmqAck}.
 */
public class RmqAckProvider implements IQProvider {

    /** {@inheritDoc}. */
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        RmqAck ack = null;

        boolean done = false;
        // Other events, such as start and end tags, fall through the switch and are skipped. The
        // loop stops at the first text or at the end of the document, so a document with no text
        // returns null.
        while (!done) {
            int eventType = parser.next();

            switch (eventType) {
            case XmlPullParser.END_DOCUMENT:
                done = true;
                break;
            case XmlPullParser.TEXT:
                ack = new RmqAck();
                // The text is turned into an id by the shared RMQ id parser used by the other RMQ
                // provider.
                ack.setAckId(PacketParserUtils.parseRmqIdFromString(parser.getText()));
                done = true;
                break;
            }
        }
        return ack;
    }

    /** {@inheritDoc}. */
    @Override
    public IQ parseIQ(ProtoBuf proto) throws Exception {
        RmqAck ack = new RmqAck();
        ack.setAckId(proto.getLong(1));
        return ack;
    }

    @Override
    public int getTag() {
        return ExtensionProtoBufTag.RMQ_ACK;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.RMQ_ACK;
    }
}
