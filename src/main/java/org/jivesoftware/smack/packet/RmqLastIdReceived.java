package org.jivesoftware.smack.packet;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.android.gtalkservice.proto.RmqLastId;
import com.google.common.io.protocol.ProtoBuf;

/**
 * Notify the last id received. This is initially sent by the client to initiate
 * the resume sequence. This is also received from the server upon a successful
 * resume.
 */
public class RmqLastIdReceived extends IQ {

    /**
     * Name and namespace of the sub-element used by this packet.
     */
    public static final String NODE_NAME = "last-stanza";
    public static final String NAMESPACE = "android:iq:rmq";

    /**
     * Last stanza id received.
     */
    private long mLastId;

    /**
     * Creates a new RmqLastIdReceived instance.
     */
    public RmqLastIdReceived() {
        // The constructor fixes the type to SET, so instances built by the provider are SET as
        // well.
        setType(Type.SET);
    }

    /**
     * Returns the last stanza id.
     */
    public long getLastId() {
        return mLastId;
    }

    /**
     * Sets the last stanza id.
     */
    public void setLastId(long id) {
        mLastId = id;
    }

    /** {@inheritDoc}. */
    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        // The id is written as plain decimal text, so an id of 42 gives <last-stanza
        // xmlns="android:iq:rmq">42</last-stanza>.
        buf.append(mLastId);
        buf.append("</").append(NODE_NAME).append('>');
        return buf.toString();
    }

    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        // GtalkCoreMessageTypes.EXTENSION, extension type 2 is the RMQ last id
        ProtoBuf outerProto = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        // Field 1 of the outer message holds the extension type, and 2 marks the RMQ last id. It
        // must match RmqLastIdReceivedProvider.getTag().
        outerProto.setInt(Extension.ID, ExtensionProtoBufTag.RMQ_LAST_ID);
        // RMQ_LAST_ID
        ProtoBuf innerProto = new ProtoBuf(GtalkExtensionsMessageTypes.RMQ_LAST_ID);
        // The id goes in field 1 of the inner message, which is the field the provider reads back.
        innerProto.setLong(RmqLastId.ID, mLastId);
        // Set the innerProto to the outerProto.
        outerProto.setProtoBuf(Extension.DATA, innerProto);
        return outerProto;
    }
}
