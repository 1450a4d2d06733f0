/*
 * Builds SelectiveAck IQs from extension protobufs and reports tag 12 and the SELECTIVE_ACK type,
 * whose only field is tag 1. XML input is refused with UnsupportedOperationException.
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
 * For selective ack
 */
public class SelectiveAckProvider implements IQProvider {

    /**
     * Creates a new SelectiveAckProvider.
     */
    public SelectiveAckProvider() {
    }
    
    /**
     * Selective acks are only handled as protobufs; xml parsing is not supported.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
    	throw new UnsupportedOperationException(
    		"SelectiveAckProvider.parseIQ(XmlPullParser parser) should not be called!");
    }

    public IQ parseIQ(ProtoBuf ext) throws Exception {
        SelectiveAck ack = new SelectiveAck();
        
        // field 1: repeated acknowledged ids
        int N = ext.getCount(1);
        // Ids are added by index, so their order and any duplicates carry over; a count of 0
        // yields an ack with an empty list, whose XML is just the opening and closing tags.
        for (int i = 0; i < N; i ++) {
            ack.addId(ext.getString(1, i));
        }

        return ack;
    }

    public int getTag() {
        return ExtensionProtoBufTag.SELECTIVE_ACK;
    }

	public ProtoBufType getProtoBufType() {
		return GtalkExtensionsMessageTypes.SELECTIVE_ACK;
	}
}
