/*
 * Int constants number the fields of a post-auth batch query, contiguously from 1 to 8.
 */
package com.google.android.gtalkservice.proto;

public interface PostAuthBatchQuery {
    int AVAILABLE = 1;

    int DEVICE_IDLE = 2;

    int MOBILE_INDICATOR = 3;

    int SHARED_STATUS_VERSION = 4;

    int ROSTER_ETAG = 5;

    int OTR_ETAG = 6;

    int AVATAR_HASH = 7;

    int VCARD_QUERY_STANZA_ID = 8;
}
