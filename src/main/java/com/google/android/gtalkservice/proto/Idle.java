/*
 * Int constants 1 and 2 numbering the fields of an idle notice.
 */
package com.google.android.gtalkservice.proto;

public interface Idle {
    int IDLE = 1;

    int AWAY = 2;
}
