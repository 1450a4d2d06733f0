package com.google.android.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A ProtoBufStreamSerializer serializes protocol buffers against a particular protocol
 * stream specification.
 *
 */
public interface ProtoBufStreamSerializer {
    /**
     * Serializes the specified {@code protobuf} according to this stream's
     * protocol format and writes the bytes to the specified {@code out}
     * stream.
     *
     * @param protobuf the protobuf to serialize
     * @param out the output stream
     * @throws IOException if an I/O error occurs, or the protobuf cannot be
     * serialized.
     */
    void serialize(ProtoBuf protobuf, OutputStream out) 
            throws ProtoBufStreamException, IOException;

    /**
     * Serializes the specified {@code protobuf} according to this stream's
     * protocol format and returns a {@code byte[]} containing the
     * serialized protobuf.
     *
     * @param protobuf the protobuf to serialize
     * @return the byte[] containing the serialized protobuf
     * @throws IOException if an I/O error occurs, or the protobuf cannot be
     * serialized.
     */
    byte[] serialize(ProtoBuf protobuf) throws ProtoBufStreamException, IOException;
}
