package com.google.android.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBufType;

/**
 * Describes bidirectional mappings between ProtoBufs and a tag format.  The 
 * tag format specifies a unique identifier for each possible ProtoBuf.
 *
 */
public interface ProtoBufStreamConfiguration {
    /**
     * getTag returns this for unregistered types. It is 0xFF as a wire byte, so no real type
     * should be registered under it.
     */
    public static final byte UNKNOWN_TAG = -1;

    /**
     * Obtains the protobuf instance which corresponds to the specified
     * {@code tag}.  If the {@code tag} is not known by this instance, a
     * {@code null} protobuf is returned.
     * 
     * @param tag the tag
     * @return the protobuf corresponding to the tag, or {@code null} if none exists.
     */
    ProtoBufType getProtoBuf(byte tag);

    /**
     * Obtains the tag for this instance, which corresponds to the specified
     * {@code protobuf} type.  If the {@code protobuf} is not known by this
     * instance, an unknown tag is returned.
     * 
     * @param protobuf the protobuf
     * @return the tag corresponding to the protobuf, or an
     * unknown tag if no mapping exists.
     */
    byte getTag(ProtoBufType protobuf);

    /**
     * Tests whether the specified {@code tag} is a known tag.
     * @param tag the tag
     * @return true if the tag is known, otherwise false
     */
    boolean isKnownTag(byte tag);

    /**
     * Tests whether the specified {@code protobuf} is a known protobuf.
     * @param protobuf the protobuf
     * @return true if the protobuf type is known, otherwise false
     */
    boolean isKnownProtoBuf(ProtoBufType protobuf);
}
