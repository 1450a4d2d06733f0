package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the packets that both filters accept; the second is asked only if the first accepts.
 */
public class AndFilter implements PacketFilter {

    private final PacketFilter filter1;
    private final PacketFilter filter2;

    public AndFilter(PacketFilter filter1, PacketFilter filter2) {
        this.filter1 = filter1;
        this.filter2 = filter2;
    }

    public boolean accept(Packet packet) {
        return filter1.accept(packet) && filter2.accept(packet);
    }
}
