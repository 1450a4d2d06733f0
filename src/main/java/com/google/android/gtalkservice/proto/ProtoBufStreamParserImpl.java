package com.google.android.gtalkservice.proto;

import android.util.Log;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A robust protocol buffer stream parser which can handle finely partitioned
 * protobufs, including the parts of the stream which make up the protobuf
 * tag and length.  This parser can interpret both complete and partial ProtoBufs.
 * Upon receiving each complete ProtoBuf, this parser notifies a
 * {@link ProtoBufEventHandler} instance of the read protobuf.
 *
 */
public class ProtoBufStreamParserImpl implements ProtoBufStreamParser {
    static final String TAG = "ProtoBuf";
    /**
     * Five 7-bit groups hold 35 bits, enough for any 32-bit length. The serializer uses the same
     * cap.
     */
    static final int VARINT_MAX_BYTES = 5;

    /** Describes the state of this parser. */
    enum State {
        START,
        READ_TAG,
        READ_LENGTH,
        READ_DATA,
        ERROR
    }

    private final ProtoBufEventHandler mHandler;
    private final ProtoBufStreamConfiguration mConfig;

    // State data.  Should be cleanly reset after each message has been handled
    // or after an error, to allow recovery from errors.

    /** The current parser state */
    private State mState = State.READ_TAG;

    /** The most recently read tag */
    private byte mTag = 0;

    /** The number of bytes read of the length data */
    private byte mLengthBytesRead = 0;

    /** The length of the protobuf, as read from the length data. */
    private int mLength = 0;

    /** A buffer of bytes of the protobuf.  Used to read large protobuf's over
     * multiple calls.
     */
    private ByteArrayOutputStream mBytes = new ByteArrayOutputStream();


    /**
     * config is consulted for every completed message. handler may be null, in which case parsed
     * messages are dropped.
     */
    public ProtoBufStreamParserImpl(final ProtoBufStreamConfiguration config,
            final ProtoBufEventHandler handler) {
        mConfig = config;
        mHandler = handler;
    }

    /**
     * Parses the specified {@code buffer} according to this stream's format.
     * When this method returns, {@code buffer} will have position equal to 
     * it's limit, indicating all data has been read.  This call be called
     * multiple times.  Upon each call, this stream will parse the provided 
     * buffer.  If an error occurs during parsing, this stream may not be
     * further utilized until {@code reset()} is called (which will put
     * this stream back into a mostly-clean state.)  The error may be due
     * to malformed or incomplete data that prevented the correct delineation
     * of streamed units, after which the stream will need to be reset and
     * re-delineated.
     *
     * @param buffer the buffer to read
     * @throws IOException if an I/O error occurs
     */
    public void parse(ByteBuffer buffer) throws ProtoBufStreamException, IOException {
        final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
        
        // A failed parse leaves tag, length or data state that cannot be resynchronised, so only
        // reset() clears ERROR.
        if (mState == State.ERROR) {
            throw new IllegalStateException("Cannot parse -- previously encountered error.  " + 
                    "Must call reset() and parse new stream.");
        }

        // Read the buffer completely (e.g. when buffer.remaining() == 0.)
        while (true) {
            int available = buffer.remaining();
            // An empty buffer normally ends the call. The exception is a zero-length message that
            // is already delimited, which must still be delivered.
            if (available <= 0 && !(mState == State.READ_DATA && mLength == 0)) {
                break;
            }
            
            switch (mState) {
            case ERROR:
                throw new IllegalStateException("Cannot parse -- previously " + 
                        "encountered error.  Must call reset() and parse new stream.");
            // START is set only by reset() and moves to READ_TAG without consuming a byte.
            case START:
                mState = State.READ_TAG;
                continue;
            case READ_TAG:
                mTag = buffer.get();
                if (DEBUG) {
                    Log.d(TAG, "Read tag " + mTag);
                }
                // Clears length state so each varint decode starts from zero.
                mLength = 0;
                mLengthBytesRead = 0;
                mState = State.READ_LENGTH;
                break;
            case READ_LENGTH:
                // A sixth length byte means the high bit never cleared. The message can no longer
                // be delimited.
                if (mLengthBytesRead >= VARINT_MAX_BYTES) {
                    mState = State.ERROR;
                    throw new ProtoBufStreamException("Attempting to read more than " + 
                            VARINT_MAX_BYTES + " bytes of length.  Should not happen.");
                }

                // length is a varint: 7 bits per byte, high bit set on all but the last byte
                int shift = mLengthBytesRead * 7;
                byte lenByte = buffer.get();
                mLengthBytesRead++;
                // Example: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 44 + 256 = 300. The fifth
                // byte shifts by 28, so its top bits fall off the int.
                mLength |= ((lenByte & 0x7f) << shift);
                if ((lenByte & 0x80) == 0) {
                    // A fifth byte that sets bit 31 yields a negative length, which cannot size a
                    // read.
                    if (mLength < 0) {
                        mState = State.ERROR;
                        throw new ProtoBufStreamException("Invalid protobuf length " + mLength);
                    }
                    // A zero length also goes here. The loop guard lets it complete even with no
                    // bytes left.
                    mState = State.READ_DATA;
                }
                break;
            case READ_DATA:
                // eager parsing (reading everything at once)
                int numBytesThusFar = mBytes.size();
                // Buffered bytes mean this message began in an earlier call, so the rest is
                // appended to them.
                if (numBytesThusFar > 0) {
                    int remainingData = mLength - numBytesThusFar;
                    // Takes everything available and stays in READ_DATA for the next call.
                    if (available < remainingData) {
                        // partial read
                        byte[] buf = new byte[available];
                        buffer.get(buf);
                        try {
                            mBytes.write(buf);
                        } catch (IOException ioe) {
                            // An I/O failure leaves the message half-buffered, so ERROR is set
                            // before rethrowing.
                            mState = State.ERROR;
                            throw ioe;
                        }
                        break;
                    }

                    // finish reading
                    byte[] buf = new byte[remainingData];
                    // Reads exactly up to this message's end, leaving the next tag in the buffer.
                    buffer.get(buf);
                    try {
                        mBytes.write(buf);
                    } catch (IOException ioe) {
                        mState = State.ERROR;
                        throw ioe;
                    }
                    // parse and notify
                    parseData(mBytes.toByteArray(), 0, mBytes.size());
                } else {
                    // An empty buffer reaches this branch only when mLength is 0, and that takes
                    // the full-read path.
                    if (available < mLength) {
                        // partial read required
                        byte[] buf = new byte[available];
                        buffer.get(buf);
                        try {
                            mBytes.write(buf);
                        } catch (IOException ioe) {
                            mState = State.ERROR;
                            throw ioe;
                        }
                        break;
                    }
                    
                    // full read
                    // optimization -> pull array depending on buffer's backing
                    if (buffer.hasArray()) {
                        if (DEBUG) {
                            Log.d(TAG, "Parsing data in one shot.");
                        }
                        // Parses straight from the backing array. arrayOffset plus position gives
                        // the first unread byte, e.g. offset 4 and position 10 give index 14. No
                        // get() consumed the bytes, so the position is advanced by hand. The
                        // Buffer cast binds that call to Buffer.position(int).
                        parseData(buffer.array(), buffer.arrayOffset() + buffer.position(), mLength);
                        ((Buffer) buffer).position(buffer.position() + mLength);
                    } else {
                        // copy data to array
                        byte[] buf = new byte[mLength];
                        // Buffers without an accessible array, such as direct or read-only ones,
                        // are copied first.
                        buffer.get(buf);
                        parseData(buf, 0, buf.length);
                    }
                }
                
                // reset state
                if (mBytes.size() > 0) {
                    // A fresh stream, so the size check above sees zero at the start of every
                    // message.
                    mBytes = new ByteArrayOutputStream();
                }
                mTag = 0;
                mLength = 0;
                mLengthBytesRead = 0;
                // The next byte read is the following message's tag.
                mState = State.READ_TAG;
                break;
            default:
            }
        }
    }

    /**
     * For debugging purposes.
     */
    private static final String dumpBytes(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // Covers data[offset] through data[offset + length - 1].
        for (int i = offset; i < length + offset; i++) {
            sb.append(Integer.toHexString(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Builds a protobuf of the type registered for mTag and passes it to the handler. Unknown tags
     * are consumed and skipped without error, so the stream stays aligned on the next tag.
     */
    private void parseData(byte[] data, int offset, int length) throws IOException {
        final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
        
        if (DEBUG) {
            Log.d(TAG, "Have length " + mLength);
        }
        if (!mConfig.isKnownTag(mTag)) {
            if (DEBUG) {
                Log.d(TAG, "Skipping unknown tag " + mTag);
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "Attempting to parse.");
                Log.d(TAG, "Parsing " + dumpBytes(data, offset, length));
            }
            ProtoBufType type = mConfig.getProtoBuf(mTag);

            try {
                ProtoBuf proto = new ProtoBuf(type);
                InputStream in = new ByteArrayInputStream(data, offset, length);
                proto.parse(in);
                if (DEBUG) {
                    Log.d(TAG, "Parsed data.");
                }
                if (mHandler != null) {
                    // length counts only the payload, not the tag or length bytes.
                    mHandler.handleProtoBuf(proto, length);
                }
            } catch (IOException ioe) {
                Log.w(TAG, "Unable to parse protobuf.", ioe);
                // the parser must be reset before it can be used again
                mState = State.ERROR;
                throw ioe;
            }
        }
    }

    /**
     * Resets this parser's associated stream to a starting state, enabling
     * further utilization of this instance after an error occurs.  
     *
     */
    public void reset() {
        // Discards any partial tag, length or data. The next byte parsed is taken as a tag.
        mState = State.START;
        mTag = 0;
        mLength = 0;
        mLengthBytesRead = 0;
        mBytes = new ByteArrayOutputStream();
    }

}
