/*
 * Int constants 1 to 7 numbering the fields of a login response.
 */
package com.google.android.gtalkservice.proto;

public interface LoginResponse {
    int ID = 1;

    int JID = 2;

    int ERROR = 3;

    int SETTING = 4;

    int STREAM_ID = 5;

    int LAST_STREAM_ID_RECEIVED = 6;

    int HEARTBEAT_CONFIG = 7;
}
