/*
 * Int constants number the fields of an IQ stanza, from 1 to 10. The IQ_TYPE_* values 0 to 3 form
 * a separate set that overlaps those numbers, so IQ_TYPE_SET and RMQ_ID are both 1.
 */
package com.google.android.gtalkservice.proto;

public interface IqStanza {
    int RMQ_ID = 1;

    /** Type Enumeration Values */
    int IQ_TYPE_GET = 0;

    int IQ_TYPE_SET = 1;

    int IQ_TYPE_RESULT = 2;

    int IQ_TYPE_ERROR = 3;

    int TYPE = 2;

    int ID = 3;

    int FROM = 4;

    int TO = 5;

    int ERROR = 6;

    int EXTENSION = 7;

    int PERSISTENT_ID = 8;

    int STREAM_ID = 9;

    int LAST_STREAM_ID_RECEIVED = 10;
}
