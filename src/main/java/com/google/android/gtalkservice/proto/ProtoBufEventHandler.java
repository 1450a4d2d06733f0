package com.google.android.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBuf;

/**
 * A handler which receives parsed ProtoBufs.
 *
 */
public interface ProtoBufEventHandler {
    /**
     * Receives the specified, parsed ProtoBuf.  The specified {@code nbytes}
     * represents the number of bytes originally contained in the serial
     * representation of the received {@code protobuf}.
     *
     * @param protobuf the parsed protobuf
     * @param nbytes the number of bytes contained in the serial representation
     * of the protobuf.
     */
    void handleProtoBuf(ProtoBuf protobuf, long nbytes);
}
