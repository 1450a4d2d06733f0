/*
 * Indexed view of stored RMQ packets; by default close releases nothing.
 */
package com.google.android.gtalkservice.rmq;

import org.jivesoftware.smack.packet.Packet;

public abstract class RmqPacketList {
    public abstract int size();
    public abstract Packet getPacketAt(int position);
    public void close() {}
}
