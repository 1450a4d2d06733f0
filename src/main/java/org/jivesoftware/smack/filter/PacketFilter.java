package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Decides which packets a collector or listener receives.
 */
public interface PacketFilter {

    public boolean accept(Packet packet);
}
