/*
 * Turns stream-ack extension protobufs back into StreamAck IQs and reports tag 13 and the
 * STREAM_ACK type for matching. XML parsing is refused with UnsupportedOperationException.
 */
package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * For stream ack.
 */
public class StreamAckProvider implements IQProvider {

    /**
     * Creates a new StreamAckProvider.
     */
    public StreamAckProvider() {
    }
    
    /**
     * Stream acks are only handled as protobufs; xml parsing is not supported.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
    	throw new UnsupportedOperationException(
    		"StreamAckProvider.parseIQ(XmlPullParser parser) should not be called!");
    }

    public IQ parseIQ(ProtoBuf ext) throws Exception {
    	// The ack has no fields, so ext is never read and any payload yields the same new
    	// SET-typed StreamAck.
    	return new StreamAck();
    }

    public int getTag() {
        return ExtensionProtoBufTag.STREAM_ACK;
    }

	public ProtoBufType getProtoBufType() {
		return GtalkExtensionsMessageTypes.STREAM_ACK;
	}
}
