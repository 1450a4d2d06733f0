package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Queues the packets that pass its filter until they are taken, e.g. the reply to a request.
 * The reader fills it as packets arrive, before the packet listeners run. Cancel it when done.
 */
public class PacketCollector {

    private final XMPPConnection connection;
    private final PacketFilter packetFilter;
    private final LinkedBlockingQueue<Packet> resultQueue = new LinkedBlockingQueue<Packet>();

    PacketCollector(XMPPConnection connection, PacketFilter packetFilter) {
        this.connection = connection;
        this.packetFilter = packetFilter;
    }

    /**
     * Waits up to timeout ms for the next packet; returns null if none came.
     */
    public Packet nextResult(long timeout) {
        try {
            return resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Stops collecting; packets arriving later are no longer queued.
     */
    public void cancel() {
        connection.removePacketCollector(this);
    }

    void processPacket(Packet packet) {
        if (packetFilter == null || packetFilter.accept(packet)) {
            resultQueue.add(packet);
        }
    }
}
