package com.google.common.io.protocol;

import java.util.HashMap;

/**
 * Describes the fields of one protocol buffer message: for each field number, its label and type
 * code ({@code label | type}) and, for messages and groups, the nested type. Types compare by
 * identity, so two types with the same fields keep their own stream tags.
 */
public class ProtoBufType {
    public static final int REQUIRED = 0x100;
    public static final int OPTIONAL = 0x200;
    public static final int REPEATED = 0x400;
    public static final int MASK_TYPE = 0xff;

    public static final int TYPE_INT64 = 19;
    public static final int TYPE_INT32 = 21;
    public static final int TYPE_BOOL = 24;
    /** A string, raw bytes or an embedded message held as bytes. */
    public static final int TYPE_DATA = 25;
    public static final int TYPE_GROUP = 26;
    public static final int TYPE_MESSAGE = 27;

    private final String mName;
    private final HashMap<Integer, Integer> mTypes = new HashMap<Integer, Integer>();
    private final HashMap<Integer, Object> mData = new HashMap<Integer, Object>();

    public ProtoBufType() {
        this(null);
    }

    public ProtoBufType(String name) {
        mName = name;
    }

    /**
     * Declares field {@code field}. {@code data} is the nested ProtoBufType of a message or group
     * field, or null. It is kept by reference, so it may still be filled after this call.
     *
     * @return this type, so that calls can be chained
     */
    public ProtoBufType addElement(int labelAndType, int field, Object data) {
        mTypes.put(field, labelAndType);
        mData.put(field, data);
        return this;
    }

    /** Returns the label and type code of {@code field}, or 0 if it is not declared. */
    int getType(int field) {
        Integer type = mTypes.get(field);
        return type == null ? 0 : type;
    }

    /** Returns the data given for {@code field}: the nested type of a message or group field. */
    public Object getData(int field) {
        return mData.get(field);
    }

    @Override
    public String toString() {
        return mName != null ? mName : super.toString();
    }
}
