/*
 * Names the twelve tags, 1 to 12, of DATA_MESSAGE_STANZA for use with ProtoBuf getters and
 * setters. APP_DATA (tag 7) nests APP_DATA messages, whose own tags AppData names.
 */
package com.google.android.gtalkservice.proto;

public interface DataMessageStanza {

	public static final int RMQ_ID = 1;
	public static final int ID = 2;
	public static final int FROM = 3;
	public static final int TO = 4;
	public static final int CATEGORY = 5;
	public static final int TOKEN = 6;
	public static final int APP_DATA = 7;
	public static final int FROM_TRUSTED_SERVER = 8;
	public static final int PERSISTENT_ID = 9;
	public static final int STREAM_ID = 10;
	public static final int LAST_STREAM_ID_RECEIVED = 11;
	public static final int PERMISSION = 12;
}
