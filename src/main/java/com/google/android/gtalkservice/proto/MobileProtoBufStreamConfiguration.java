/*
 * Fills the tag maps of its base class with the tags of the mobile stream, one byte per message
 * type. Construction registers all thirteen pairs, so an instance is ready to use once built.
 * Parsers and serializers can then turn tag 5 into the message-stanza type and back.
 */
package com.google.android.gtalkservice.proto;

/**
 * Subclasses the map-based configuration and only adds entries, so every lookup comes from the
 * base class.
 */
public class MobileProtoBufStreamConfiguration extends ProtoBufStreamConfigurationImpl {
    /**
     * The tags run from 0 to 12 with no gaps or repeats, so none of them clashes with UNKNOWN_TAG,
     * which is -1.
     */
    public static final byte HEARTBEAT_PING_TAG = 0;
    public static final byte HEARTBEAT_ACK_TAG = 1;
    public static final byte LOGIN_REQUEST_TAG = 2;
    public static final byte LOGIN_RESPONSE_TAG = 3;
    public static final byte CLOSE_TAG = 4;
    public static final byte MESSAGE_TAG = 5;
    public static final byte PRESENCE_TAG = 6;
    public static final byte IQ_TAG = 7;
    public static final byte DATA_MESSAGE = 8;
    public static final byte BATCH_PRESENCE = 9;
    public static final byte STREAM_ERROR = 10;
    public static final byte HTTP_REQUEST = 11;
    public static final byte HTTP_RESPONSE = 12;

    /**
     * Each call adds one entry in each direction. A null type throws NullPointerException and
     * stops construction. If two tags named the same type, getTag would return the tag registered
     * last.
     */
    public MobileProtoBufStreamConfiguration() {
        addProtoBuf(HEARTBEAT_PING_TAG, GtalkCoreMessageTypes.HEARTBEAT_PING);
        addProtoBuf(HEARTBEAT_ACK_TAG, GtalkCoreMessageTypes.HEARTBEAT_ACK);
        addProtoBuf(LOGIN_REQUEST_TAG, GtalkCoreMessageTypes.LOGIN_REQUEST);
        addProtoBuf(LOGIN_RESPONSE_TAG, GtalkCoreMessageTypes.LOGIN_RESPONSE);
        addProtoBuf(CLOSE_TAG, GtalkCoreMessageTypes.CLOSE);
        addProtoBuf(MESSAGE_TAG, GtalkCoreMessageTypes.MESSAGE_STANZA);
        addProtoBuf(PRESENCE_TAG, GtalkCoreMessageTypes.PRESENCE_STANZA);
        addProtoBuf(IQ_TAG, GtalkCoreMessageTypes.IQ_STANZA);
        addProtoBuf(DATA_MESSAGE, GtalkCoreMessageTypes.DATA_MESSAGE_STANZA);
        addProtoBuf(BATCH_PRESENCE, GtalkCoreMessageTypes.BATCH_PRESENCE_STANZA);
        addProtoBuf(STREAM_ERROR, GtalkCoreMessageTypes.STREAM_ERROR_STANZA);
        addProtoBuf(HTTP_REQUEST, GtalkCoreMessageTypes.HTTP_REQUEST);
        addProtoBuf(HTTP_RESPONSE, GtalkCoreMessageTypes.HTTP_RESPONSE);
    }
}
