/*
 * Int constants number the fields of a message stanza, from 1 to 16. The MESSAGE_TYPE_* values 0
 * to 4 form their own set.
 */
package com.google.android.gtalkservice.proto;

public interface MessageStanza {
    int RMQ_ID = 1;

    /** Type Enumeration Values */
    int MESSAGE_TYPE_NORMAL = 0;

    int MESSAGE_TYPE_CHAT = 1;

    int MESSAGE_TYPE_GROUPCHAT = 2;

    int MESSAGE_TYPE_HEADLINE = 3;

    int MESSAGE_TYPE_ERROR = 4;

    /**
     * The TYPE field number 2 equals MESSAGE_TYPE_GROUPCHAT, so the two sets must not be mixed.
     */
    int TYPE = 2;

    int ID = 3;

    int FROM = 4;

    int TO = 5;

    int SUBJECT = 6;

    int BODY = 7;

    int THREAD = 8;

    int ERROR = 9;

    int EXTENSION = 10;

    int NOSAVE = 11;

    int TIMESTAMP = 12;

    int PERSISTENT_ID = 13;

    int STREAM_ID = 14;

    int LAST_STREAM_ID_RECEIVED = 15;

    int READ = 16;
}
