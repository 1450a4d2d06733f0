/*
 * Int constants 1 to 3 numbering the fields of a heartbeat configuration.
 */
package com.google.android.gtalkservice.proto;

public interface HeartbeatConfig {
    int UPLOAD_STAT = 1;

    int IP = 2;

    int INTERVAL_MS = 3;

}
