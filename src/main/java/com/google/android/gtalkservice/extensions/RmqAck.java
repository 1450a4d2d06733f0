/*
 * IQ of type SET carrying one long acknowledgement id. The id is written as the text of a
 * stanza-ack element, or as field 1 of an RMQ_ACK protobuf inside an extension tagged RMQ_ACK.
 * RmqAckProvider reads both forms back.
 */
package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

public class RmqAck extends IQ {
    public static final String NODE_NAME = "stanza-ack";
    public static final String NAMESPACE = "android:iq:rmq";
    /**
     * Stays 0 until setAckId is called.
     */
    private long mAckId;

    public RmqAck() {
        setType(Type.SET);
    }

    public long getAckId() {
        return mAckId;
    }

    public void setAckId(long ackId) {
        mAckId = ackId;
    }

    /**
     * Example: ack id 42 gives <stanza-ack xmlns="android:iq:rmq">42</stanza-ack>.
     */
    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        buf.append(mAckId);
        buf.append("</").append(NODE_NAME).append('>');
        return buf.toString();
    }

    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        extension.setInt(Extension.ID, ExtensionProtoBufTag.RMQ_ACK);
        ProtoBuf rmqAck = new ProtoBuf(GtalkExtensionsMessageTypes.RMQ_ACK);
        // Field 1 here must match the pb.getLong(1) read in RmqAckProvider.
        rmqAck.setLong(1, mAckId);
        extension.setProtoBuf(Extension.DATA, rmqAck);
        return extension;
    }
}
