/*
 * Int constants 1 and 2 numbering the stream-id fields of a heartbeat ping.
 */
package com.google.android.gtalkservice.proto;

public interface HeartbeatPing {
    int STREAM_ID = 1;

    int LAST_STREAM_ID_RECEIVED = 2;
}
