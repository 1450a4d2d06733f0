package com.google.android.gtalkservice.proto;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A ProtoBufStreamParser parses buffers of data against a particular protocol
 * stream specification.  A {@code ProtoBufStreamParser}
 * instance is not thread-safe and should not be used by multiple threads.
 *
 */
public interface ProtoBufStreamParser {
    /**
     * Parses the specified {@code buffer} according to this stream's format.
     * When this method returns, {@code buffer} will have position equal to 
     * it's limit, indicating all data has been read.  This call be called
     * multiple times.  Upon each call, this stream will parse the provided
     * buffer.  If an error occurs during parsing, this stream may not be
     * further utilized until {@code reset()} is called.  Errors may
     * be attributable to malformed data or I/O errors (which may be
     * recoverable.)
     *
     * @param buffer the buffer to read
     * @throws IOException if an I/O error occurs
     * @throws ProtoBufStreamException if errors occur while deserializing from protobuf.
     */
    void parse(ByteBuffer buffer) throws ProtoBufStreamException, IOException;

    /**
     * Resets this parser's associated stream to a starting state, enabling
     * further utilization of this instance after an error occurs.  
     *
     */
    void reset(); 
}
