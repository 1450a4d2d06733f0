/*
 * Int constants number the fields of a login request, contiguously from 1 to 14, each value used
 * once.
 */
package com.google.android.gtalkservice.proto;

public interface LoginRequest {
    int ID = 1;

    int DOMAIN = 2;

    int USER = 3;

    int RESOURCE = 4;

    int AUTH_TOKEN = 5;

    int DEVICE_ID = 6;

    int LAST_RMQ_ID = 7;

    int SETTING = 8;

    int COMPRESS = 9;

    int RECEIVED_PERSISTENT_ID = 10;

    int INCLUDE_STREAM_IDS = 11;

    int ADAPTIVE_HEARTBEAT = 12;

    int HEARTBEAT_STAT = 13;

    int USE_RMQ2 = 14;
}
