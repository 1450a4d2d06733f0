package org.jivesoftware.smack;

import android.util.Log;

import com.google.android.gtalkservice.proto.ProtoBufStreamSerializer;
import com.google.android.gtalkservice.rmq.Rmq2Manager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.packet.Packet;

/**
 * Writes queued packets to the socket on its own thread, in the order they were queued. While an
 * Rmq2Manager is set it serializes each packet, stamping the RMQ2 stream ids; a packet it gives
 * no bytes for (a stored RMQ1 frame, RmqPacket tag 0) is written as the packet serializes itself.
 * A packet with no protobuf form is dropped; a write error closes the connection.
 */
class PacketWriter {

    private static final String LOG_TAG = "Smack";

    private final XMPPConnection connection;
    private final OutputStream out;
    private final ProtoBufStreamSerializer serializer;
    private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
    private final Thread writerThread;
    private volatile boolean done = false;

    PacketWriter(XMPPConnection connection, OutputStream out, ProtoBufStreamSerializer serializer) {
        this.connection = connection;
        this.out = out;
        this.serializer = serializer;
        writerThread = new Thread("Smack Packet Writer") {
            public void run() {
                writePackets();
            }
        };
        writerThread.setDaemon(true);
    }

    /**
     * Queues a packet; once the writer has stopped, the packet is never written.
     */
    void sendPacket(Packet packet) {
        queue.add(packet);
    }

    int getQueueSize() {
        return queue.size();
    }

    void startup() {
        writerThread.start();
    }

    void shutdown() {
        done = true;
        writerThread.interrupt();
    }

    private void writePackets() {
        try {
            while (!done) {
                Packet packet = queue.take();
                byte[] bytes = null;
                try {
                    bytes = serialize(packet);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "cannot serialize " + packet.getClass().getName(), e);
                }
                if (bytes == null) {
                    continue;
                }
                out.write(bytes);
                out.flush();
                connection.packetSent(packet, bytes.length);
            }
        } catch (InterruptedException e) {
            // shut down
        } catch (IOException e) {
            if (!done) {
                connection.resetConnection(e);
            }
        }
    }

    private byte[] serialize(Packet packet) throws Exception {
        Rmq2Manager rmq2Manager = connection.getRmq2Manager();
        byte[] bytes = null;
        if (rmq2Manager != null) {
            bytes = rmq2Manager.serializePacketAsProtoBuf(serializer, packet);
        }
        if (bytes == null) {
            bytes = packet.serializeAsProtoBuf(serializer);
        }
        return bytes;
    }
}
