/*
 * Int constants 1 to 6 numbering the fields of an HTTP response.
 */
package com.google.android.gtalkservice.proto;

public interface HttpResponse {
    int ID = 1;

    int BODY = 2;

    int RMQ_ID = 3;

    int PERSISTENT_ID = 4;

    int STREAM_ID = 5;

    int LAST_STREAM_ID_RECEIVED = 6;
}
