package org.jivesoftware.smack.packet;

import android.text.TextUtils;

import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

public class HttpRequest extends Packet {
    private final byte[] data;

    public HttpRequest(byte[] data) {
        this.data = data;
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<http-request id=\"");
        // The id attribute is always written with whatever getPacketID returns. The request body
        // is never part of the XML.
        sb.append(getPacketID()).append("\" ");

        String rmq2Id = getRmq2Id();
        int lastStreamId = getLastStreamId();
        // The XML skips an empty persistent id, but toProtoBuf still sends an empty one as long as
        // it is not null.
        if (!TextUtils.isEmpty(rmq2Id))
            sb.append("persistent_id=\"").append(rmq2Id).append("\" ");
        if (lastStreamId != -1)
            sb.append("last_stream_id=\"").append(lastStreamId).append("\" ");

        sb.append("/>");
        return sb.toString();
    }

    public ProtoBuf toProtoBuf() {
        ProtoBuf protobuf = new ProtoBuf(GtalkCoreMessageTypes.HTTP_REQUEST);

        // As for data messages: the persistent id when there is one, else the rmq id unless -1.
        String persistentId = getRmq2Id();
        if (persistentId != null) {
            protobuf.setString(4, persistentId);
        } else if (getRmqId() != -1) {
            protobuf.setLong(3, getRmqId());
        }

        int last_stream_id = getLastStreamId();
        if (last_stream_id != -1) {
            protobuf.setInt(6, last_stream_id);
        }

        // The packet id in field 1 and the body bytes in field 2 are always set. Fields 3, 4 and 6
        // are optional.
        protobuf.setString(1, getPacketID());
        protobuf.setBytes(2, data);
        return protobuf;
    }
}
