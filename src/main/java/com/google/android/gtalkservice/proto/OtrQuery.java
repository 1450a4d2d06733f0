/*
 * Int constants 1 to 4 numbering the fields of an OTR query.
 */
package com.google.android.gtalkservice.proto;

public interface OtrQuery {
    int NOSAVE_DEFAULT = 1;

    int ITEM = 2;

    int ETAG = 3;

    int NOT_MODIFIED = 4;
}
