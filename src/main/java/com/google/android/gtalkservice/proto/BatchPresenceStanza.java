/*
 * Names tags 1 to 6 of BATCH_PRESENCE_STANZA; tag 3 nests PRESENCE_STANZA messages.
 */
package com.google.android.gtalkservice.proto;

public interface BatchPresenceStanza {

	public static final int ID = 1;
	public static final int TO = 2;
	public static final int PRESENCE = 3;
	public static final int PERSISTENT_ID = 4;
	public static final int STREAM_ID = 5;
	public static final int LAST_STREAM_ID_RECEIVED = 6;
}
