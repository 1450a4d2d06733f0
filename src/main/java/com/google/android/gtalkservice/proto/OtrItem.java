/*
 * Int constants 1 to 3 numbering the fields of an OTR item.
 */
package com.google.android.gtalkservice.proto;

public interface OtrItem {
    int JID = 1;

    int NOSAVE = 2;

    int CHANGED_BY_BUDDY = 3;
}
