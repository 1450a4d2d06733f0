/*
 * Wraps an already-serialized reliable message with its RMQ id and a protobuf stream tag. Tag 0
 * marks bytes that are already in their final stream form: serializeAsProtoBuf returns them
 * unchanged and toProtoBuf gives no view of them. Any other tag names a message type in the mobile
 * stream configuration. The bytes are parsed into that type and then encoded again by the caller's
 * serializer. When the original XML packet is kept, toXML renders that packet; otherwise it
 * renders a short placeholder element.
 */
package com.google.android.gtalkservice.rmq;

import com.google.android.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.android.gtalkservice.proto.ProtoBufStreamConfiguration;
import com.google.android.gtalkservice.proto.ProtoBufStreamException;
import com.google.android.gtalkservice.proto.ProtoBufStreamSerializer;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.packet.Packet;

/**
 * Class to represent GTalk RMQ2-type packet
 *
 */
public class RmqPacket extends Packet {
    /**
     * Protobuf type tag of this RmqPacket
     */
    final byte mProtobufTag;

    /**
     * Protobuf representation
     */
    final byte[] mData;

    /**
     * Original XML packet where this protobuf packet is made from, possibly null.
     */
    Packet mOriginalPacket;

    /**
     * Constructor for this class
     *
     * @param originalPacket the original packet for this object
     * @param rmqId the rmq id of this packet
     * @param protobufTag the protobuf stream tag for the protobuf format of this packet
     */
    public RmqPacket(Packet originalPacket, long rmqId, byte protobufTag, byte[] data) {
        // The chained constructor sets the ids and the payload first; the original packet is
        // attached afterwards so that toXML can render it.
        this(rmqId, protobufTag, data);
        mOriginalPacket = originalPacket;
    }

    public RmqPacket(long rmqId, byte protobufTag, byte[] data) {
        // The same id is stored twice, as the numeric RMQ id and as its decimal string, e.g. 42
        // and "42".
        setRmqId(rmqId);
        setRmq2Id(String.valueOf(rmqId));

        mProtobufTag = protobufTag;
        mData = data;
    }

    public byte getProtoBufTag() {
        return mProtobufTag;
    }

    @Override
    public String toXML() {
        // A kept original packet takes priority; without one, only a placeholder carrying the id
        // is produced, and its attribute name depends on whether the tag is 0.
        if (mOriginalPacket != null) {
            return mOriginalPacket.toXML();
        } else if (mProtobufTag == 0) {
            return "<rmqPacket rmqId=\"" + getRmqId() + "\" />";
        } else {
            return "<rmqPacket persistentId=\"" + getRmqId() + "\" />";
        }
    }

    @Override
    public ProtoBuf toProtoBuf() {
        ProtoBuf retVal = null;
        // Tag-0 data has no protobuf type to parse into, so the result is null.
        if (mProtobufTag == 0) {
            retVal = null;
        } else {
            ProtoBufStreamConfiguration pbConfiguration =
                new MobileProtoBufStreamConfiguration();
            // A new configuration is built on each call to look up the message type for this tag.
            ProtoBufType pbType = pbConfiguration.getProtoBuf(mProtobufTag);
            retVal = new ProtoBuf(pbType);
            InputStream in = new ByteArrayInputStream(mData, 0, mData.length);
            try {
                // A parse failure gives null instead of throwing; serializeAsProtoBuf then returns
                // a null byte array.
                retVal.parse(in);
            } catch (IOException e) {
                retVal = null;
            }
        }
        return retVal;
    }


    @Override
    public byte[] serializeAsProtoBuf(ProtoBufStreamSerializer streamSerializer) throws
            ProtoBufStreamException, IOException {
        byte[] retVal;
        // Tag-0 bytes pass through unchanged; any other payload is decoded and encoded again, so
        // the output format is the given serializer's.
        if (mProtobufTag == 0) {
            retVal = mData;
        } else {
            ProtoBuf wrappedProtoBuf = toProtoBuf();
            if (wrappedProtoBuf == null) {
                retVal = null;
            } else {
                retVal = streamSerializer.serialize(wrappedProtoBuf);
            }
        }
        return retVal;
    }

    @Override
    public byte[] serializeAsXml() throws UnsupportedEncodingException {
        return null;
    }

    byte[] getData() {
        return mData;
    }

    public Packet getOriginalPacket() {
        return mOriginalPacket;
    }
}
