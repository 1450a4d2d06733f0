package com.google.android.gtalkservice.proto;

import android.util.Log;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A ProtoBufStreamSerializer serializes protocol buffers against a particular protocol
 * stream specification.  Each protobuf is written as a one-byte tag, a varint
 * length and the protobuf data.
 *
 */
public class ProtoBufStreamSerializerImpl implements ProtoBufStreamSerializer {
    private final ProtoBufStreamConfiguration mConfig;

    /**
     * Instantiates an instance of a ProtoBufStreamSerializerImpl
     * with the specified {@code config}.
     * @param config the configuration
     */
    public ProtoBufStreamSerializerImpl(ProtoBufStreamConfiguration config) {
        mConfig = config;
    }

    /**
     * Writes one tag byte, then the varint length, then the data. length must equal the bytes
     * outputTo writes, because the parser reads exactly that many after the length.
     */
    private void serialize(ProtoBuf protobuf, int length, OutputStream out) 
                     throws ProtoBufStreamException, IOException { 
        ProtoBufType type = protobuf.getType();
        // Checked before anything is written, so an unknown type leaves out untouched.
        if (!mConfig.isKnownProtoBuf(type)) {
            throw new ProtoBufStreamException("Cannot serialized unknown protobuf: " + 
                    protobuf.toString());
        }

        byte tag = mConfig.getTag(type);
        // write(int) keeps only the low 8 bits, so the byte tag goes out unchanged.
        out.write(tag);
        final boolean DEBUG = Log.isLoggable(ProtoBufStreamParserImpl.TAG, Log.DEBUG);
        if (DEBUG) {
            Log.d(ProtoBufStreamParserImpl.TAG, "Tag: " + tag);
            Log.d(ProtoBufStreamParserImpl.TAG, "Length: " + length);
        }

        // write varint
        byte varLength;  
        // Example: 300 writes 0xAC then 0x02, and 0 writes a single 0x00. The unsigned shift
        // reaches zero by the fifth byte for any int, so the last byte written always has its high
        // bit clear.
        for (int i = 0; i < ProtoBufStreamParserImpl.VARINT_MAX_BYTES; i++) {
            varLength = (byte) (length & 0x7f);
            length >>>= 7;
            if (length == 0) {
                out.write(varLength);
                break;
            } 
            // A set high bit tells the parser another length byte follows.
            out.write(varLength | 0x80);
        }

        // write protobuf
        protobuf.outputTo(out);
    }
    
    /**
     * Serializes the specified {@code protobuf} according to this stream's
     * protocol format and writes the bytes to the specified {@code out}
     * stream.
     *
     * @param protobuf the protobuf to serialize
     * @param out the output stream
     * @throws IOException if an I/O error occurs, the protobuf cannot be
     * serialized, or {@code protobuf} is {@code null}.
     */
    public void serialize(ProtoBuf protobuf, OutputStream out) 
            throws ProtoBufStreamException, IOException { 
        // Null is reported as IOException, not NullPointerException, as documented above.
        if (protobuf == null) {
            throw new IOException("Cannot serialize null protobuf!");
        }
        int length = protobuf.getDataSize();
        serialize(protobuf, length, out);
    }

    /**
     * Serializes the specified {@code protobuf} according to this stream's
     * protocol format and returns a {@code byte[]} containing the
     * serialized protobuf.
     *
     * @param protobuf the protobuf to serialize
     * @return the byte[] containing the serialized protobuf
     * @throws IOException if an I/O error occurs, the protobuf cannot be
     * serialized, or {@code protobuf} is {@code null}.
     */
    public byte[] serialize(ProtoBuf protobuf) throws ProtoBufStreamException, IOException { 
        if (protobuf == null) {
            throw new IOException("Cannot serialize null protobuf!");
        }
        int length = protobuf.getDataSize();
        // Capacity is the largest possible frame: data, up to 5 length bytes and the tag. For
        // example, 300 data bytes need at most 306.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(
                length + ProtoBufStreamParserImpl.VARINT_MAX_BYTES + 1 /* tag */);
        serialize(protobuf, length, baos);
        byte[] bytes = baos.toByteArray();
        if (Log.isLoggable(ProtoBufStreamParserImpl.TAG, Log.DEBUG)) {
            Log.d(ProtoBufStreamParserImpl.TAG, dumpBytes(bytes));
        }
        return bytes;
    }

    /**
     * For debugging purposes.
     */
    private static String dumpBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Negative bytes print sign-extended, as eight hex digits.
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Integer.toHexString(bytes[i]));
        }
        return sb.toString();
    }
}
