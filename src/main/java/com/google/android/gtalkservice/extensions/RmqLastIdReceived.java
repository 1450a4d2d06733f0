/*
 * IQ of type SET carrying the last received stanza id as a long. It shares the android:iq:rmq
 * namespace with RmqAck but uses a last-stanza element, and in protobuf form an RMQ_LAST_ID
 * message tagged RMQ_LAST_ID. RmqLastIdReceivedProvider reads both forms back.
 */
package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.android.gtalkservice.proto.RmqLastId;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

public class RmqLastIdReceived extends IQ {
    public static final String NODE_NAME = "last-stanza";
    public static final String NAMESPACE = "android:iq:rmq";
    /**
     * Stays 0 until setLastId is called.
     */
    private long mLastId;

    public RmqLastIdReceived() {
        setType(Type.SET);
    }

    public long getLastId() {
        return mLastId;
    }

    public void setLastId(long newId) {
        mLastId = newId;
    }

    /**
     * Example: last id 7 gives <last-stanza xmlns="android:iq:rmq">7</last-stanza>.
     */
    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        buf.append(mLastId);
        buf.append("</").append(NODE_NAME).append('>');
        return buf.toString();
    }

    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        extension.setInt(Extension.ID, ExtensionProtoBufTag.RMQ_LAST_ID);
        ProtoBuf rmqLastIdReceived = new ProtoBuf(GtalkExtensionsMessageTypes.RMQ_LAST_ID);
        // Stored under RmqLastId.ID, the same field the provider reads.
        rmqLastIdReceived.setLong(RmqLastId.ID, mLastId);
        extension.setProtoBuf(Extension.DATA, rmqLastIdReceived);
        return extension;
    }
}
