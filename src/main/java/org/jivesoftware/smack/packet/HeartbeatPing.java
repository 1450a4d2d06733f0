/*
 * Heartbeat ping packet. toXML writes a HeartbeatPing element with a last-stream-id child only
 * when that id is not -1. toProtoBuf returns an empty HEARTBEAT_PING message with no fields set,
 * so the stream id appears only in the XML form.
 */
package org.jivesoftware.smack.packet;

import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

public class HeartbeatPing extends Packet {

    @Override
    public String toXML() {

        StringBuilder buf = new StringBuilder();
        buf.append("<HeartbeatPing>");
        long last_stream_id = getLastStreamId();
        if (last_stream_id != -1)      
            buf.append("<last-stream-id id=\"")
               .append(last_stream_id)
               .append("\" />");
        buf.append("</HeartbeatPing>");
        return buf.toString();
    }

    @Override
    public ProtoBuf toProtoBuf() {
        return new ProtoBuf(GtalkCoreMessageTypes.HEARTBEAT_PING);
    }
}
