package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Receives the packets that pass the filter it was added with. See XMPPConnection for the thread
 * it is called on.
 */
public interface PacketListener {

    public void processPacket(Packet packet);
}
