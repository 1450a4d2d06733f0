package com.google.android.gtalkservice.rmq;

import android.content.ContentResolver;
import android.util.Log;

import com.google.android.gtalkservice.LogTag;
import com.google.android.gtalkservice.PacketSender;
import com.google.android.gtalkservice.extensions.RmqAck;
import com.google.android.gtalkservice.extensions.RmqLastIdReceived;
import com.google.android.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.android.gtalkservice.proto.ProtoBufStreamException;
import com.google.android.gtalkservice.proto.ProtoBufStreamSerializer;
import com.google.android.gtalkservice.proto.ProtoBufStreamSerializerImpl;

import java.io.IOException;
import java.util.LinkedList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * A class to manage reliable messages
 */
public class RmqManager {

    /**
     * Number of incoming packets after which ack request is sent.
     */
    public static final int DEFAULT_ACKING_INTERVAL = 10;
    private PacketSender mPacketSender;
    private ReliableMessageQueue mRmq;
    private RmqServer2DeviceIdStore mS2dIdStore;
    private ProtoBufStreamSerializer mProtobufSerializer =
            new ProtoBufStreamSerializerImpl(
                new MobileProtoBufStreamConfiguration());
    /**
     * Zero until setAckingInterval is called. With zero, every incoming packet that is counted
     * triggers an ack.
     */
    private int mAckingInterval;
    /**
     * Counts incoming packets that carry an rmq id since the last ack. It is reset to 0 each time
     * an ack is due.
     */
    private int mNumPacketsReceivedSinceLastAck = 0;
    private Object mRmqAckLock = new Object();
    /**
     * Holds packets waiting to be resent, with the oldest at the tail, because entries are added
     * with addFirst and taken with removeLast. While it is non-empty, send() queues new packets
     * instead of transmitting them.
     */
    private final LinkedList mResendQueue;

    public RmqManager(PacketSender packetSender, ContentResolver resolver) {
        this(packetSender, new PersistentMessageQueue(resolver),
                new RmqServer2DeviceIdStoreImpl(resolver));
    }

    public RmqManager(PacketSender packetSender,
            ReliableMessageQueue rmq,
            RmqServer2DeviceIdStore s2dIdStore)
    {
        mPacketSender = packetSender;
        mRmq = rmq;
        mS2dIdStore = s2dIdStore;
        mResendQueue = new LinkedList();
    }

    public void initConnection(XMPPConnection xmppConnection) {
        // no-op
    }

    /**
     * @return the value of interval used for sending ack messages - ack messages are sent
     * once after x number of incoming messages.
     */
    public int getAckingInterval() {
        return mAckingInterval;
    }

    /**
     * sets the interval used for sending ack messages - ack messages are sent
     * once after every x number of incoming messages.
     * @param interval number of messages after which ack message is sent.
     * Value of interval must be greater than zero.
     */
    public void setAckingInterval(int interval) {
        if (interval <= 0) {
            throw new IllegalArgumentException();
        }

        mAckingInterval = interval;
    }

    // for S2D response queue

    /**
     * @return the last rmq id received from the server
     */
    public long getLastReceivedRmqIdFromServer() {
        return mS2dIdStore.getLastReceivedRmqIdFromServer();
    }

    private void setLastReceivedRmqIdFromServer(long id) {
        mS2dIdStore.setLastReceivedRmqIdFromServer(id);
    }

    /**
     * sends an RmqAck
     * @param rmqIdToAck the RMQ id asked for ack.
     */
    private void sendRmqAck(long rmqIdToAck) {
        RmqAck rmqAck = new RmqAck();
        rmqAck.setAckId(rmqIdToAck);
        mPacketSender.sendPacketOverMcsConnection(rmqAck);
    }

    /**
     * send a message - The RMQ details are set on the message and
     *                  it is sent on the MCS connection.
     *
     * @param packet the message(packet) to send, must be a D2S packet.
     *
     * @returns true - if message is successfully transmitted / enqued
     *                  for transmission,
     *          false - otherwise. The caller must try to retransmit the message
     *                  later.
     */
    public boolean send(Packet packet) {
        long rmqId = mRmq.getNextRmqId();
        if (LogTag.sDebugRmq) {
            log("send: rmqId=" + rmqId);
        }

        packet.setRmqId(rmqId);

        RmqPacket rmqPacket = makeRmqPacket(rmqId, packet);

        // Null means serialization failed, and nothing has been enqueued.
        if (rmqPacket == null) {
            Log.e("Rmq", "send: cannot make RmqPacket from " + packet);
            return false;
        }

        // Stored before sending, so the message stays resendable until an ack or a last-id report
        // removes it.
        mRmq.enqueueMessage(rmqId, rmqPacket);

        boolean retVal = true;
        // Checking the queue and sending under one lock keeps a new message from overtaking
        // pending resends. resendPackets sends while holding the same lock.
        synchronized (mResendQueue) {
            if (mResendQueue.size() == 0) {
                // resending is done, send the new message
                retVal = mPacketSender.sendPacketOverMcsConnection(rmqPacket);
            } else {
                // we are still resending old packets from the PersistentMessageQueue,
                // we need to put the new message in the resend queue so that new messages
                // won't be sent before old messages.
                if (LogTag.sDebugRmq) {
                    log("send: add packet " + rmqId + " to resend queue");
                }
                mResendQueue.addFirst(packet);
            }
        }
        // Queuing a packet for resend counts as success, so true is returned in that case too.
        return retVal;
    }

    /**
     * This method creates a RmqPacket object for the given packet.
     *
     * It serializes the wrapped packet in the specified serializer.
     *
     * @param rmqId the RMQ ID of the packet
     * @param packet XML packet to serialize. This should be the original packet, so its
     * RMQ Id will be set if we send this RmqPacket twice.
     * @return RmqPacket for the given packet.
     */
    private RmqPacket makeRmqPacket(long rmqId, Packet packet) {
        RmqPacket retVal = null;
        try {
            byte[] serializedBytes = packet.serializeAsProtoBuf(mProtobufSerializer);
            // Tag 0 marks the data as already serialized, so RmqPacket hands these bytes back
            // unchanged when it is sent.
            retVal =
                    new RmqPacket(packet, rmqId, (byte) 0,
                            serializedBytes);
        } catch (ProtoBufStreamException pbse) {
            Log.e("Rmq", "makeRmqPacket: caught ProtoBufStreamException", pbse);
        } catch (IOException ioe) {
            Log.e("Rmq", "makeRmqPacket: caught IOException", ioe);
        }
        return retVal;
    }

    /**
     * This method should be called to allow the RmqManager to process
     * S2D incoming messages.
     */
    public void processS2dMessage(Packet packet) {
        processRmqId(packet);
        processRmqAck(packet);
    }

    /**
     * This method processes the rmq_id from server.
     * The ack counter is guarded by mRmqAckLock.
     */
    private void processRmqId(Packet packet) {
        long rmqId = packet.getRmqId();

        // -1 means the packet carries no rmq id.
        if (rmqId == -1) {
            return;
        }

        // Don't handle error packets with rmqId.
        if (packet instanceof IQ && packet.getError() != null) {
            if (LogTag.sDebugRmq) {
                log("processS2d: skipping error IQ packet with rmqId=" + rmqId);
            }
            return;
        }

        if (LogTag.sDebugRmq) {
            log("processS2dMessage: rmq-id " + rmqId);
        }

        // Recorded before the ack decision, so every accepted id is stored even when no ack
        // follows.
        setLastReceivedRmqIdFromServer(rmqId);

        boolean sendAck = false;
        synchronized (mRmqAckLock) {
            mNumPacketsReceivedSinceLastAck++;

            // Example: with an interval of 10, the 10th counted packet sends an ack for its own id
            // and the counter restarts at 0.
            if (mNumPacketsReceivedSinceLastAck >= getAckingInterval()) {
                sendAck = true;
                mNumPacketsReceivedSinceLastAck = 0;
            }
        }

        if (sendAck) {
            if (LogTag.sDebugRmq) {
                log("rmqIdReceived: mNumPacketsReceivedSinceLastAck=" +
                        mNumPacketsReceivedSinceLastAck);
            }
            // Sent outside mRmqAckLock so the network write does not hold the counter lock.
            sendRmqAck(rmqId);
        }
    }

    private void processRmqAck(Packet packet) {
        if (packet instanceof RmqAck) {
            RmqAck rmqAck = (RmqAck) packet;
            IQ.Type type = rmqAck.getType();
            // Only SET acks remove stored messages; other types are ignored.
            if (type == IQ.Type.SET) {
                long ackId = rmqAck.getAckId();
                if (ackId == -1) {
                    // ignore
                } else {
                    if (LogTag.sDebug) {
                        log("GOT RmqAck " + ackId);
                    }

                    // Drops every stored message up to ackId as delivered.
                    mRmq.removeMessagesUntil(ackId);
                }
            }
        } else if (packet instanceof RmqLastIdReceived) {
            RmqLastIdReceived rmqLastIdReceived = (RmqLastIdReceived) packet;
            IQ.Type type = rmqLastIdReceived.getType();
            if (type == IQ.Type.SET) {
                long lastId = rmqLastIdReceived.getLastId();
                if (lastId == -1) {
                    // ignore
                } else {
                    if (LogTag.sDebug) {
                        log("GOT RmqLastIdReceived " + lastId);
                    }
                    // A last id of 0 removes nothing: the server has none, so all are resent.
                    if (lastId >= 0) {
                        // remove the acknowledged packets, then resend the rest
                        mRmq.removeMessagesUntil(lastId);
                        resendRmqPackets();
                    }
                }
            }
        }
    }

    private void resendRmqPackets() {
        // What remains in the store after removal has not been confirmed by the server.
        RmqPacketList packets = mRmq.getRmq1Packets();
        int packetCount = packets.size();
        try {
            if (packetCount == 0) {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("no rmq packets to resend");
                }
                return;
            }

            synchronized (mResendQueue) {
                // Each addFirst pushes earlier entries toward the tail, so packet 0 is resent
                // first and list order is kept.
                for (int i = 0; i < packetCount; i++) {
                    Packet packet = packets.getPacketAt(i);
                    if (LogTag.sDebugRmq) {
                        log("resendRmqPackets: add packet " + packet.getRmqId() + " to queue");
                    }
                    mResendQueue.addFirst(packet);
                }
            }

            // Sending runs on its own thread, and this method returns once the queue is filled.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    resendPackets();
                    if (LogTag.sDebugRmq) {
                        log("finished resending packets");
                    }
                }
            }).start();
        } finally {
            // The list may be lazy, so every packet is read into mResendQueue before it is closed.
            // The thread only uses mResendQueue.
            packets.close();
        }
    }

    private void resendPackets() {
        // The lock is taken once per packet, so a send() can run only between two resends, and
        // then it queues behind them.
        while (true) {
            synchronized (mResendQueue) {
                if (mResendQueue.size() == 0) {
                    return;
                }

                Packet resendPacket = (Packet) mResendQueue.removeLast();

                if (LogTag.sDebugRmq) {
                    log("resend packet " + resendPacket.getRmqId());
                }

                // Sent while holding the lock so a concurrent send() cannot transmit ahead of it.
                mPacketSender.sendPacketOverMcsConnection(resendPacket);
            }
        }
    }

    private void log(String msg) {
        Log.d("Rmq", "[RmqMgr] " + msg);
    }
}
