/*
 * Int constants number the fields of a presence stanza, from 1 to 15. Three separate sets of
 * values sit beside them: PRESENCE_TYPE_* from 0 to 6, SHOW_TYPE_* from 0 to 3 and CLIENT_TYPE_*
 * from 0 to 1. These value sets overlap the field numbers.
 */
package com.google.android.gtalkservice.proto;

public interface PresenceStanza {
    int RMQ_ID = 1;

    /** Type Enumeration Values */
    int PRESENCE_TYPE_UNAVAILABLE = 0;

    int PRESENCE_TYPE_SUBSCRIBE = 1;

    int PRESENCE_TYPE_SUBSCRIBED = 2;

    int PRESENCE_TYPE_UNSUBSCRIBE = 3;

    int PRESENCE_TYPE_UNSUBSCRIBED = 4;

    int PRESENCE_TYPE_PROBE = 5;

    int PRESENCE_TYPE_ERROR = 6;

    int TYPE = 2;

    int ID = 3;

    int FROM = 4;

    int TO = 5;

    /** Show Enumeration Values */
    int SHOW_TYPE_AWAY = 0;

    int SHOW_TYPE_CHAT = 1;

    int SHOW_TYPE_DND = 2;

    int SHOW_TYPE_XA = 3;

    /**
     * SHOW is the field number 6, which is a different thing from the SHOW_TYPE_* values above it.
     */
    int SHOW = 6;

    int STATUS = 7;

    int PRIORITY = 8;

    int ERROR = 9;

    int EXTENSION = 10;

    /**
     * CLIENT is field number 11, and its values come from CLIENT_TYPE_* below.
     */
    int CLIENT = 11;

    int AVATAR_HASH = 12;

    int PERSISTENT_ID = 13;

    int STREAM_ID = 14;

    int LAST_STREAM_ID_RECEIVED = 15;

    /** Client Enumeration Values */
    int CLIENT_TYPE_MOBILE = 0;

    int CLIENT_TYPE_ANDROID = 1;

}
