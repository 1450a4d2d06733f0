/*
 * Represents a stream-ack IQ of type SET with no payload and serializes it in two ways: as a
 * self-closing stream-ack element in the rmq2 namespace, or as an EXTENSION protobuf wrapping an
 * empty STREAM_ACK message.
 */
package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import org.jivesoftware.smack.packet.IQ;

/**
 * For stream ack.
 */
public class StreamAck extends IQ {
    public static final String NODE_NAME = "stream-ack";
    public static final String NAMESPACE = "google:mobile:rmq2";

    public StreamAck() {
        setType(Type.SET);
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"")
           .append(NAMESPACE).append("\" />");

        return buf.toString();
    }

	@Override
	protected ProtoBuf getExtensionProtoBuf() {
    	// The outer id is STREAM_ACK (13), the same tag StreamAckProvider reports, and
    	// Extension.DATA holds the inner message, which is empty because the ack carries no
    	// fields.
    	ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
    	extension.setInt(Extension.ID, ExtensionProtoBufTag.STREAM_ACK);
    	
    	ProtoBuf saPB = new ProtoBuf(GtalkExtensionsMessageTypes.STREAM_ACK);
    	extension.setProtoBuf(Extension.DATA, saPB);
    	return extension;
	}
}
