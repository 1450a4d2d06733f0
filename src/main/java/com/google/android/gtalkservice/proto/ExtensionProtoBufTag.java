/*
 * Assigns each extension kind an integer id from 0 to 13. Providers report these ids through
 * getTag, and StreamAck writes STREAM_ACK into Extension.ID, so each value serves as a distinct
 * extension id. The private constructor prevents instantiation.
 */
package com.google.android.gtalkservice.proto;

public final class ExtensionProtoBufTag {

	private ExtensionProtoBufTag() {}
	
    public static final int RAW_XML = 0;
    public static final int ROSTER = 1;
    public static final int RMQ_LAST_ID = 2;
    public static final int RMQ_ACK = 3;
    public static final int VCARD = 4;
    public static final int SHARED_STATUS = 5;
    public static final int CHAT_READ = 6;
    public static final int CHAT_CLOSED = 7;
    public static final int CAPABILITIES = 8;
    public static final int OTR = 9;
    public static final int IDLE = 10;
    public static final int POST_AUTH_BATCH_QUERY = 11;
    public static final int SELECTIVE_ACK = 12;
    public static final int STREAM_ACK = 13;
}
