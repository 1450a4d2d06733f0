package com.google.common.io.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A protocol buffer message of a given {@link ProtoBufType}, in the standard wire format.
 * Integers and booleans are held as Long, data fields as String, byte[] or ProtoBuf, and message
 * or group fields as ProtoBuf. Required fields are a label only and are not enforced.
 */
public class ProtoBuf {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final int WIRE_VARINT = 0;
    private static final int WIRE_FIXED64 = 1;
    private static final int WIRE_LENGTH = 2;
    private static final int WIRE_START_GROUP = 3;
    private static final int WIRE_END_GROUP = 4;
    private static final int WIRE_FIXED32 = 5;

    private final ProtoBufType mType;
    /** Values by field number; written in ascending field order. */
    private final TreeMap<Integer, ArrayList<Object>> mValues =
            new TreeMap<Integer, ArrayList<Object>>();

    public ProtoBuf(ProtoBufType type) {
        mType = type;
    }

    public ProtoBufType getType() {
        return mType;
    }

    public boolean has(int field) {
        return getCount(field) > 0;
    }

    /** Returns the number of values of {@code field}: 0 or 1 unless it is repeated. */
    public int getCount(int field) {
        ArrayList<Object> values = mValues.get(field);
        return values == null ? 0 : values.size();
    }

    public int getInt(int field) {
        return (int) getLong(field);
    }

    public long getLong(int field) {
        Object value = get(field, 0);
        return value == null ? 0 : (Long) value;
    }

    public boolean getBool(int field) {
        return getLong(field) != 0;
    }

    public String getString(int field) {
        return getString(field, 0);
    }

    public String getString(int field, int index) {
        Object value = get(field, index);
        return value == null || value instanceof String
                ? (String) value : new String(toBytes(value), UTF8);
    }

    /** Returns a data field's bytes: a string's UTF-8, or a message's serialized form. */
    public byte[] getBytes(int field) {
        Object value = get(field, 0);
        return value == null ? null : toBytes(value);
    }

    public ProtoBuf getProtoBuf(int field) {
        return getProtoBuf(field, 0);
    }

    public ProtoBuf getProtoBuf(int field, int index) {
        return (ProtoBuf) get(field, index);
    }

    public void setInt(int field, int value) {
        set(field, Long.valueOf(value));
    }

    public void setLong(int field, long value) {
        set(field, Long.valueOf(value));
    }

    public void setBool(int field, boolean value) {
        set(field, Long.valueOf(value ? 1 : 0));
    }

    /** A null value clears the field. */
    public void setString(int field, String value) {
        set(field, value);
    }

    /** A null value clears the field. */
    public void setBytes(int field, byte[] value) {
        set(field, value);
    }

    /** On a data field, {@code value} is sent as its serialized bytes. */
    public void setProtoBuf(int field, ProtoBuf value) {
        set(field, value);
    }

    public void addString(int field, String value) {
        add(field, value);
    }

    public void addProtoBuf(int field, ProtoBuf value) {
        add(field, value);
    }

    /** Reads fields until the end of {@code in}. Unknown fields are skipped. */
    public void parse(InputStream in) throws IOException {
        parse(in, -1);
    }

    public void outputTo(OutputStream out) throws IOException {
        for (Map.Entry<Integer, ArrayList<Object>> entry : mValues.entrySet()) {
            int field = entry.getKey();
            int type = mType.getType(field) & ProtoBufType.MASK_TYPE;
            for (Object value : entry.getValue()) {
                if (type == ProtoBufType.TYPE_GROUP) {
                    writeVarint(out, (field << 3) | WIRE_START_GROUP);
                    ((ProtoBuf) value).outputTo(out);
                    writeVarint(out, (field << 3) | WIRE_END_GROUP);
                } else if (value instanceof Long) {
                    writeVarint(out, (field << 3) | WIRE_VARINT);
                    writeVarint(out, (Long) value);
                } else {
                    byte[] bytes = toBytes(value);
                    writeVarint(out, (field << 3) | WIRE_LENGTH);
                    writeVarint(out, bytes.length);
                    out.write(bytes);
                }
            }
        }
    }

    public byte[] toByteArray() throws IOException {
        return serialize();
    }

    /** Returns the number of bytes that {@link #outputTo} writes. */
    public int getDataSize() {
        return serialize().length;
    }

    private byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            outputTo(out);
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private Object get(int field, int index) {
        ArrayList<Object> values = mValues.get(field);
        return values == null || index >= values.size() ? null : values.get(index);
    }

    private void set(int field, Object value) {
        if (mType.getType(field) == 0) {
            throw new IllegalArgumentException("Field " + field + " not declared in " + mType);
        }
        if (value == null) {
            mValues.remove(field);
            return;
        }
        ArrayList<Object> values = new ArrayList<Object>(1);
        values.add(value);
        mValues.put(field, values);
    }

    /** Appends to a repeated field; on any other field this acts as set. */
    private void add(int field, Object value) {
        ArrayList<Object> values = mValues.get(field);
        if (values == null || (mType.getType(field) & ProtoBufType.REPEATED) == 0) {
            set(field, value);
        } else if (value != null) {
            values.add(value);
        }
    }

    /**
     * Reads fields until the end of input, or until the end-group key of {@code group} when it is
     * not -1. A singular field read twice keeps the last value.
     */
    private void parse(InputStream in, int group) throws IOException {
        while (true) {
            int first = in.read();
            if (first == -1) {
                if (group != -1) {
                    throw new EOFException("Group " + group + " has no end");
                }
                return;
            }
            long key = readVarint(in, first);
            int field = (int) (key >>> 3);
            int wire = (int) key & 7;
            int kind = mType.getType(field) & ProtoBufType.MASK_TYPE;
            Object value;
            switch (wire) {
                case WIRE_VARINT:
                    value = readVarint(in, in.read());
                    break;
                case WIRE_FIXED64:
                    value = readBytes(in, 8);
                    break;
                case WIRE_FIXED32:
                    value = readBytes(in, 4);
                    break;
                case WIRE_LENGTH:
                    long length = readVarint(in, in.read());
                    if (length < 0 || length > Integer.MAX_VALUE) {
                        throw new IOException("Invalid length " + length);
                    }
                    byte[] bytes = readBytes(in, (int) length);
                    value = bytes;
                    if (kind == ProtoBufType.TYPE_MESSAGE) {
                        ProtoBuf message = new ProtoBuf((ProtoBufType) mType.getData(field));
                        message.parse(new ByteArrayInputStream(bytes));
                        value = message;
                    }
                    break;
                case WIRE_START_GROUP:
                    // an unknown group is read into an empty type, which skips all its fields
                    ProtoBuf groupValue = new ProtoBuf(kind == ProtoBufType.TYPE_GROUP
                            ? (ProtoBufType) mType.getData(field) : new ProtoBufType());
                    groupValue.parse(in, field);
                    value = groupValue;
                    break;
                case WIRE_END_GROUP:
                    if (field != group) {
                        throw new IOException("Unexpected end of group " + field);
                    }
                    return;
                default:
                    throw new IOException("Unknown wire type " + wire);
            }
            if (wire == wireType(kind)) {
                add(field, value);
            }
        }
    }

    private static int wireType(int kind) {
        switch (kind) {
            case ProtoBufType.TYPE_INT64:
            case ProtoBufType.TYPE_INT32:
            case ProtoBufType.TYPE_BOOL:
                return WIRE_VARINT;
            case ProtoBufType.TYPE_DATA:
            case ProtoBufType.TYPE_MESSAGE:
                return WIRE_LENGTH;
            case ProtoBufType.TYPE_GROUP:
                return WIRE_START_GROUP;
            default:
                return -1;
        }
    }

    /** Reads a varint whose first byte, or -1 at the end of input, is {@code b}. */
    private static long readVarint(InputStream in, int b) throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (b == -1) {
                throw new EOFException("Truncated varint");
            }
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
            b = in.read();
        }
        throw new IOException("Varint longer than 10 bytes");
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int n = 0; n < length; ) {
            int read = in.read(bytes, n, length - n);
            if (read == -1) {
                throw new EOFException("Truncated field");
            }
            n += read;
        }
        return bytes;
    }

    /** Writes {@code value} as a varint; a negative value takes 10 bytes. */
    private static void writeVarint(OutputStream out, long value) throws IOException {
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static byte[] toBytes(Object value) {
        if (value instanceof String) {
            return ((String) value).getBytes(UTF8);
        }
        if (value instanceof ProtoBuf) {
            return ((ProtoBuf) value).serialize();
        }
        return (byte[]) value;
    }
}
