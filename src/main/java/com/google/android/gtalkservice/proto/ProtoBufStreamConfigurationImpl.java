/*
 * Keeps two hash maps, from tag to type and from type to tag, so lookups work in both directions.
 * addProtoBuf writes both maps, and the getters and tests only read them. A subclass constructor
 * fills the maps before any lookup is made.
 */
package com.google.android.gtalkservice.proto;

import com.google.android.collect.Maps;
import com.google.common.io.protocol.ProtoBufType;

import java.util.HashMap;

public class ProtoBufStreamConfigurationImpl implements ProtoBufStreamConfiguration {
    /**
     * Keys are boxed Byte values. Because each method takes a byte, it boxes to Byte and its
     * lookups match.
     */
    private final HashMap<Byte, ProtoBufType> mTagProtoMap = Maps.newHashMap();
    /**
     * The reverse map, which getTag and isKnownProtoBuf consult.
     */
    private final HashMap<ProtoBufType, Byte> mProtoTagMap = Maps.newHashMap();

    public ProtoBufStreamConfigurationImpl() {
    }

    /**
     * Adds the mapping between the specified {@code tag} and {@code protobuf}
     * type.
     * 
     * @param tag
     *            the tag to add to this configuration
     * @param protobuf
     *            the protobuf to add
     */
    public void addProtoBuf(byte tag, ProtoBufType protobuf) {
        // Adding an existing tag again replaces its type here, but the old type keeps its entry in
        // the reverse map.
        mTagProtoMap.put(tag, protobuf);
        if (protobuf == null) {
            throw new NullPointerException("ProtoBufType may not be null!");
        }
        mProtoTagMap.put(protobuf, tag);
    }

    /**
     * Returns null for a tag that was never added.
     */
    public ProtoBufType getProtoBuf(byte tag) {
        return mTagProtoMap.get(tag);
    }

    /**
     * Adding tag 5 with type T makes getTag(T) return 5. An unregistered type returns -1, and a
     * null type throws.
     */
    public byte getTag(ProtoBufType protobuf) {
        if (protobuf == null) {
            throw new NullPointerException("protobuf instance should not be null!");
        }
        return mProtoTagMap.containsKey(protobuf) ? mProtoTagMap.get(protobuf) : UNKNOWN_TAG;
    }

    public boolean isKnownTag(byte tag) {
        return mTagProtoMap.containsKey(tag);
    }

	/**
	 * A null argument returns false, because no null key is ever stored, whereas getTag throws on
	 * null.
	 */
	public boolean isKnownProtoBuf(ProtoBufType protobuf) {
		return mProtoTagMap.containsKey(protobuf);
	}
}
