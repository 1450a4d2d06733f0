/*
 * Abstraction for sending a packet over an MCS connection.
 */
package com.google.android.gtalkservice;

import org.jivesoftware.smack.packet.Packet;

public interface PacketSender {
    public abstract boolean sendPacketOverMcsConnection(Packet packet);
}
