/*
 * A single int constant, 1, numbering the id field of an RMQ ack.
 */
package com.google.android.gtalkservice.proto;

public interface RmqAck {
    int ID = 1;
}
