/*
 * Int constants 1 to 3 numbering the fields of a heartbeat statistic.
 */
package com.google.android.gtalkservice.proto;

public interface HeartbeatStat {
    int IP = 1;

    int TIMEOUT = 2;

    int INTERVAL_MS = 3;

}
