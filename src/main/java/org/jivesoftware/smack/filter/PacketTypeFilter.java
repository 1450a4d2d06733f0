package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the packets of a class and of its subclasses, e.g. every IQ for IQ.class and every
 * DataMessage for Message.class.
 */
public class PacketTypeFilter implements PacketFilter {

    private final Class<?> packetType;

    public PacketTypeFilter(Class<?> packetType) {
        this.packetType = packetType;
    }

    public boolean accept(Packet packet) {
        return packetType.isInstance(packet);
    }
}
