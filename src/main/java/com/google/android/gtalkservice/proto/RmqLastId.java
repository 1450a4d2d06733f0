/*
 * A single int constant, 1, numbering the id field of an RMQ last-id.
 */
package com.google.android.gtalkservice.proto;

public interface RmqLastId {
    int ID = 1;
}
