package com.google.android.gtalkservice.rmq;

import android.content.ContentResolver;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.collect.Lists;
import com.google.android.gtalkservice.LogTag;
import com.google.android.gtalkservice.PacketSender;
import com.google.android.gtalkservice.extensions.SelectiveAck;
import com.google.android.gtalkservice.extensions.StreamAck;
import com.google.android.gtalkservice.proto.DataMessageStanza;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.HeartbeatAck;
import com.google.android.gtalkservice.proto.HeartbeatPing;
import com.google.android.gtalkservice.proto.HttpRequest;
import com.google.android.gtalkservice.proto.IqStanza;
import com.google.android.gtalkservice.proto.MessageStanza;
import com.google.android.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.android.gtalkservice.proto.PresenceStanza;
import com.google.android.gtalkservice.proto.ProtoBufStreamException;
import com.google.android.gtalkservice.proto.ProtoBufStreamSerializer;
import com.google.android.gtalkservice.proto.ProtoBufStreamSerializerImpl;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

/**
 * Tracks RMQ2 ids and stream ids for messages in both directions.
 * 
 * RMQ2
 * Device -> Server       D2S
 * Server -> Device       S2D
 * 
 * D2S: Device-to-server messages are ones that the device sends to the server. 
 * S2D: Server-to-device messages are ones that the server sends to the device. 
 *  
 * The device has to track the ids on both types of messages.
 * 
 * "stream_id": Each message will have an incrementing stream id.
 * 
 * "stream_ack": Each message may also carry the stream id of the last S2D message received.
 * A "stream_ack" packet lets the client tell the server which was the latest message
 * received from the server.
 * 
 * The device keeps a map of its own stream ids to the lists of server ids that were
 * acknowledged with them, so the server ids can be dropped from persistent storage once
 * the server confirms having received that stream id.
 * 
 * "select_ack": A selective ack from the server lists the device generated ids that it
 * has received; these are removed from the message queue and the rest is resent.
 */
public class Rmq2Manager {

    /**
     * Never read; debug logging is switched by LogTag.sDebugRmq instead.
     */
    @SuppressWarnings("unused")
    private static final boolean DEBUG_RMQ2 = false;

    /* inbound (server to device) message info */
    private int mLastStreamIdAcked;

    /**
     * Count of server-to-device messages received since the last reset, so the first inbound
     * message is stream id 1. It is guarded by mRmqAckLock.
     */
    private int mStreamIdIn;

    /**
     * Stays 0 until setAckingInterval is called. While it is 0, the gap check in sendStreamAck
     * always passes, so every inbound message triggers a stream ack.
     */
    private int mAckingInterval;

    /* outbound (device to server) message info */
    private int mStreamIdOut;

    /**
     * Appended with ever larger mStreamIdOut values, so the list is in stream id order.
     * internalProcessS2dMessage relies on that order to stop at the first entry the server has not
     * confirmed.
     */
    private final ArrayList<D2sInfo> mD2sIds;

    /**
     * Server ids received but not yet carried by an outgoing message. processD2sMessage replaces
     * the list instead of clearing it, so the old list can be handed to mAckedS2dMap as is.
     */
    private List<String> mUnackedS2dIds;

    /**
     * A TreeMap keeps the keys (outgoing stream ids) ascending, so the confirmation scan can stop
     * at the first key above the server's last stream id.
     */
    private final Map<Integer, List<String>> mAckedS2dMap;

    private ProtoBufStreamSerializer mProtobufSerializer;

    private MobileProtoBufStreamConfiguration mProtobufConfig;

    // Whether outgoing protobufs carry their stream id.
    private static boolean sIncludeStreamId = false;

    /**
     * Packets are added with addFirst and taken with removeLast, so they leave in the order they
     * were queued. While it is non-empty, send() queues behind it instead of overtaking older
     * packets.
     */
    private final LinkedList mResendQueue;

    /**
     * Links an outgoing stream id to the rmq2 id sent with it. equals compares both fields and
     * hashCode only the id, which stays consistent because equal objects share an id.
     */
    public static class D2sInfo {
        public int streamId;
        public String d2sId;

        public D2sInfo(int streamId, String d2sId) {
            this.streamId = streamId;
            this.d2sId = d2sId;
        }

        @Override
        public int hashCode() {
            // d2sId must not be null; processD2sMessage only builds entries for non-empty ids.
            return d2sId.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof D2sInfo)) return false;
            D2sInfo that = (D2sInfo) obj;
            return this.streamId == that.streamId && this.d2sId.equals(that.d2sId);
        }
    }

    private PacketSender mPacketSender;

    private ReliableMessageQueue mMessageQueue;

    private Rmq2Server2DeviceIdStore mS2dIdStore;

    /**
     * Guards mStreamIdIn and mLastStreamIdAcked, which are read and compared together.
     */
    private Object mRmqAckLock;

    public Rmq2Manager(PacketSender packetSender, ContentResolver resolver) {
        this(packetSender, new PersistentMessageQueue(resolver),
                new Rmq2Server2DeviceIdStoreImpl(resolver));
    }

    public Rmq2Manager(PacketSender packetSender, ReliableMessageQueue clientRmq,
            Rmq2Server2DeviceIdStore s2dIdStore) {
        mProtobufConfig = new MobileProtoBufStreamConfiguration();
        mProtobufSerializer = new ProtoBufStreamSerializerImpl(mProtobufConfig);
        mD2sIds = Lists.newArrayList();
        mUnackedS2dIds = Lists.newArrayList();
        mAckedS2dMap = new TreeMap<Integer, List<String>>();
        mRmqAckLock = new Object();
        mPacketSender = packetSender;
        mMessageQueue = clientRmq;
        mS2dIdStore = s2dIdStore;
        mResendQueue = new LinkedList();
    }

    public void initConnection(XMPPConnection connection) {
        resetStreamIds();
    }

    /**
     * Stream ids are counted per connection, so only the in-memory tracking is dropped. The
     * persistent message queue and the server id store keep their contents for resending and
     * re-acking.
     */
    public void resetStreamIds() {
        synchronized (mRmqAckLock) {
            mStreamIdIn = 0;
            mLastStreamIdAcked = 0;
        }
        mStreamIdOut = 0;

        synchronized (mD2sIds) {
            mD2sIds.clear();
        }

        synchronized (mUnackedS2dIds) {
            mUnackedS2dIds.clear();
        }

        synchronized (mAckedS2dMap) {
            mAckedS2dMap.clear();
        }

    }

    public ReliableMessageQueue getMessageQueue() {
        return mMessageQueue;
    }

    public static boolean getIncludeStreamIdInProtobuf() {
        return sIncludeStreamId;
    }

    public static void setIncludeStreamId(boolean includeStreamId) {
        sIncludeStreamId = includeStreamId;
    }

    public int getLastStreamIdReceived() {
        synchronized (mRmqAckLock) {
            return mStreamIdIn;
        }
    }

    public int getLastStreamIdAcked() {
        synchronized (mRmqAckLock) {
            return mLastStreamIdAcked;
        }
    }

    /**
     * Set the last acked stream id.
     * 
     * @param id the latest id acked
     * @return true if lastStreamIdAcked has been updated, otherwise false
     */
    private boolean setLastStreamIdAcked(int id) {
        synchronized (mRmqAckLock) {
            // Only a larger id counts. A repeated or stale value returns false, so the caller
            // leaves the last-stream-id field out of the packet.
            if (id > mLastStreamIdAcked) {
                mLastStreamIdAcked = id;
                return true;
            } else {
                return false;
            }
        }
    }

    public int getAckingInterval() {
        return mAckingInterval;
    }

    public void setAckingInterval(int interval) {
        // A zero or negative interval would make sendStreamAck ack on every message.
        if (interval <= 0) {
            throw new IllegalArgumentException();
        }
        mAckingInterval = interval;
    }

    /**
     * Returns the currently pending d2s ids.
     * 
     * @return the currently pending d2s ids.
     */
    public List<D2sInfo> getD2sIds() {
        synchronized (mD2sIds) {
            // A copy is returned, so callers can iterate without holding the lock while new ids
            // are added.
            return new ArrayList<D2sInfo>(mD2sIds);
        }
    }

    public Rmq2Server2DeviceIdStore getS2dIdStore() {
        return mS2dIdStore;
    }

    /**
     * - Retrieves the set of outstanding s2dIds from persistent store - Adds these to the current
     * un-acked S2D ids. - Returns the list of ids to be acked to the caller.
     * 
     * @return list of ids that have do not have their persistence confirmed yet
     */
    public List<String> processAndRetrieveInitialS2dIds() {
        // Persisted ids rejoin the unacked list. The next outgoing message hands them to
        // mAckedS2dMap under its stream id, and they are deleted from the store once the server
        // confirms that id.
        List<String> s2dIds = mS2dIdStore.getS2dIds();
        synchronized (mUnackedS2dIds) {
            for (String id : s2dIds) {
                mUnackedS2dIds.add(id);
            }
        }
        return s2dIds;
    }

    public boolean send(Packet packet) {
        long rmqId = mMessageQueue.getNextRmqId();
        String rmq2Id = String.valueOf(rmqId);
        if (LogTag.sDebugRmq) {
            log("send: rmq2Id=" + rmq2Id);
        }
        // set the rmq2 id and before processing the packet
        packet.setRmq2Id(rmq2Id);

        RmqPacket rmqPacket = makeRmqPacket(rmqId, packet);
        if (rmqPacket == null) {
            Log.e("Rmq", "send: cannot make RmqPacket from " + packet);
            return false;
        } else {
            // The packet is persisted before any send attempt, so a failed send leaves it in the
            // queue to be resent after a selective ack.
            mMessageQueue.enqueueMessage(rmqId, rmqPacket);
            boolean sendFailed = false;
            synchronized (mResendQueue) {
                int size = mResendQueue.size();
                // With packets still waiting to be resent, this one is queued behind them and
                // send() reports success without a transmit attempt.
                if (size == 0) {
                    sendFailed = !mPacketSender.sendPacketOverMcsConnection(rmqPacket);
                } else {
                    if (LogTag.sDebugRmq) {
                        log("send: add packet " + rmqId + " to resend queue");
                    }
                    mResendQueue.addFirst(packet);
                }
            }
            return !sendFailed;
        }
    }

    /**
     * Returns null on IOException; send() then returns false. The rmq id it drew is not used in
     * that case.
     */
    private RmqPacket makeRmqPacket(long rmqId, Packet packet) {
        RmqPacket retVal = null;
        try {
            ProtoBuf buf = packet.toProtoBuf();
            byte tag = mProtobufConfig.getTag(buf.getType());
            byte[] protobufBytes = buf.toByteArray();
            retVal = new RmqPacket(packet, rmqId, tag, protobufBytes);
        } catch (IOException ioe) {
            Log.e("Rmq", "makeRmqPacket: caught IOException", ioe);
        }
        return retVal;
    }

    /**
     * Increments stream id and processes d2sId. Returns the new stream id.
     */
    public int processD2sMessage(String d2sId) {
        // Every outgoing message consumes a stream id, even one with no rmq2 id, so the count
        // matches what the server sees. The first message gets 1.
        mStreamIdOut++;

        if (!TextUtils.isEmpty(d2sId)) {
            D2sInfo d2sInfo = new D2sInfo(mStreamIdOut, d2sId);
            synchronized (mD2sIds) {
                mD2sIds.add(d2sInfo);
            }
        }
        if (LogTag.sDebugRmq) {
            log("processD2sMessage: mStreamIdOut=" + mStreamIdOut);
        }

        List<String> unackedS2dIds = null;
        // Every pending server id is tied to this stream id. For example, ids "a" and "b" pending
        // at stream id 5 give map entry 5 -> [a, b]. A later lastStreamId of 5 or more deletes
        // them from the store.
        synchronized (mUnackedS2dIds) {
            if (mUnackedS2dIds.size() > 0) {
                // Copied and cleared, so the list that every thread locks stays the same object.
                unackedS2dIds = new ArrayList<String>(mUnackedS2dIds);
                mUnackedS2dIds.clear();
            }
        }

        synchronized (mAckedS2dMap) {
            if (unackedS2dIds != null) {
                mAckedS2dMap.put(mStreamIdOut, unackedS2dIds);
            }
        }

        return mStreamIdOut;
    }

    /**
     * A wrapper around the toProtoBuf() call that fills in the rmq2 stream fields while the
     * protobuf is created.
     */
    public byte[] serializePacketAsProtoBuf(ProtoBufStreamSerializer protobufSerializer,
            Packet packet) throws ProtoBufStreamException, IOException {
        ProtoBuf buf = packet.toProtoBuf();
        byte[] out = null;
        // A packet with no protobuf still consumes a stream id, keeping the count aligned.
        if (buf == null) {
            // packets that can't be converted to a protobuf.
            processD2sMessage(null);
        } else {
            ProtoBufType type = buf.getType(); // just need to check type once
            // This value is written into the packet only if it is newer than the last one acked,
            // so each inbound stream id is piggybacked at most once.
            int streamId = getLastStreamIdReceived();

            try {
                if (type == GtalkCoreMessageTypes.HEARTBEAT_PING) {
                    int newStreamId = processD2sMessage(null);
                    if (getIncludeStreamIdInProtobuf()) {
                        buf.setInt(HeartbeatPing.STREAM_ID, newStreamId);
                    }
                    if (setLastStreamIdAcked(streamId)) {
                        buf.setInt(HeartbeatPing.LAST_STREAM_ID_RECEIVED, streamId);
                    }
                } else if (type == GtalkCoreMessageTypes.HEARTBEAT_ACK) {
                    int newStreamId = processD2sMessage(null);

                    if (getIncludeStreamIdInProtobuf()) {
                        buf.setInt(HeartbeatAck.STREAM_ID, newStreamId);
                    }
                    if (setLastStreamIdAcked(streamId)) {
                        buf.setInt(HeartbeatAck.LAST_STREAM_ID_RECEIVED, streamId);
                    }

                } else if (type == GtalkCoreMessageTypes.IQ_STANZA) {
                    String rmqId = null;
                    if (buf.has(IqStanza.PERSISTENT_ID)) {
                        rmqId = buf.getString(IqStanza.PERSISTENT_ID);
                    }
                    int newStreamId = processD2sMessage(rmqId);
                    if (getIncludeStreamIdInProtobuf()) {
                        buf.setInt(IqStanza.STREAM_ID, newStreamId);
                    }
                    if (setLastStreamIdAcked(streamId)) {
                        buf.setInt(IqStanza.LAST_STREAM_ID_RECEIVED, streamId);
                    }
                } else if (type == GtalkCoreMessageTypes.MESSAGE_STANZA) {
                    String rmqId = null;
                    if (buf.has(MessageStanza.PERSISTENT_ID)) {
                        rmqId = buf.getString(MessageStanza.PERSISTENT_ID);
                    }
                    int newStreamId = processD2sMessage(rmqId);
                    if (getIncludeStreamIdInProtobuf()) {
                        buf.setInt(MessageStanza.STREAM_ID, newStreamId);
                    }
                    if (setLastStreamIdAcked(streamId)) {
                        buf.setInt(MessageStanza.LAST_STREAM_ID_RECEIVED, streamId);
                    }
                } else if (type == GtalkCoreMessageTypes.HTTP_REQUEST) {
                    String rmqId = null;
                    if (buf.has(HttpRequest.PERSISTENT_ID)) {
                        rmqId = buf.getString(HttpRequest.PERSISTENT_ID);
                    }
                    int newStreamId = processD2sMessage(rmqId);
                    if (getIncludeStreamIdInProtobuf()) {
                        buf.setInt(HttpRequest.STREAM_ID, newStreamId);
                    }
                    if (setLastStreamIdAcked(streamId)) {
                        buf.setInt(HttpRequest.LAST_STREAM_ID_RECEIVED, streamId);
                    }
                } else if (type == GtalkCoreMessageTypes.PRESENCE_STANZA) {
                    String rmqId = null;
                    if (buf.has(PresenceStanza.PERSISTENT_ID)) {
                        rmqId = buf.getString(PresenceStanza.PERSISTENT_ID);
                    }
                    int newStreamId = processD2sMessage(rmqId);
                    if (getIncludeStreamIdInProtobuf()) {
                        buf.setInt(PresenceStanza.STREAM_ID, newStreamId);
                    }
                    if (setLastStreamIdAcked(streamId)) {
                        buf.setInt(PresenceStanza.LAST_STREAM_ID_RECEIVED, streamId);
                    }
                } else if (type == GtalkCoreMessageTypes.DATA_MESSAGE_STANZA) {
                    String rmqId = null;
                    if (buf.has(DataMessageStanza.PERSISTENT_ID)) {
                        rmqId = buf.getString(DataMessageStanza.PERSISTENT_ID);
                    }
                    int newStreamId = processD2sMessage(rmqId);
                    if (getIncludeStreamIdInProtobuf()) {
                        buf.setInt(DataMessageStanza.STREAM_ID, newStreamId);
                    }
                    if (setLastStreamIdAcked(streamId)) {
                        buf.setInt(DataMessageStanza.LAST_STREAM_ID_RECEIVED, streamId);
                    }
                } else if (type == GtalkCoreMessageTypes.LOGIN_REQUEST) {
                    // A login request consumes a stream id but carries no rmq fields. Any type not
                    // listed here is serialised without consuming one.
                    processD2sMessage(null);
                }
            } catch (Exception ex) {
                // The stream id is already consumed at this point, and the caller receives null
                // instead of bytes.
                Log.w("GTalkService", "serializePacketAsProtoBuf: caught ", ex);
                return null;
            }

            out = protobufSerializer.serialize(buf);
        }

        return out;
    }

    /*
     * NOTE: Rmq2 related code.
     * Call whenever receiving a message from the MCS server.
     */
    public void processS2dMessage(Packet packet) {
        // Each inbound message is counted before the ack check in sendStreamAck. A selective ack
        // is handled last, after its own ids are recorded.
        synchronized (mRmqAckLock) {
            mStreamIdIn++;
        }
        internalProcessS2dMessage(packet.getRmq2Id(), packet.getLastStreamId());
        sendStreamAck();
        if (packet instanceof SelectiveAck) processSelectiveAck((SelectiveAck) packet);
    }

    private void internalProcessS2dMessage(String id, int lastStreamId) {
        if (LogTag.sDebugRmq) {
            log("processS2dMessage: s2dId=" + id + ", lastStreamId=" + lastStreamId);
        }

        // Messages without an rmq2 id only advance the stream count.
        if (!TextUtils.isEmpty(id)) {
            synchronized (mUnackedS2dIds) {
                mUnackedS2dIds.add(id);
            }
        }

        List<String> deletedS2dIds = null;
        List<Integer> deletedS2dMapKeys = null;

        // Update the state of the id -> stream ids and id register
        // if the stream id received from the server says it has persisted newer stream ids.
        if (lastStreamId != -1) {

            List<D2sInfo> d2sIds = Lists.newArrayList();
            synchronized (mD2sIds) {
                Iterator<D2sInfo> iter = mD2sIds.iterator();
                while (iter.hasNext()) {
                    D2sInfo d2sInfo = iter.next();
                    if (lastStreamId >= d2sInfo.streamId) {
                        d2sIds.add(d2sInfo);
                    } else {
                        // The list is ascending, so no later entry can be confirmed either.
                        break; // greater, so break
                    }
                }
            }
            if (d2sIds.size() > 0) {
                ackD2sMessagesInternal(d2sIds);
            }

            synchronized (mAckedS2dMap) {
                // Entries are only collected here; updateS2dIds removes them after the persistent
                // delete.
                Iterator<Integer> iter = mAckedS2dMap.keySet().iterator();
                while (iter.hasNext()) {
                    Integer key = iter.next();
                    int streamId = key.intValue();
                    if (lastStreamId >= streamId) {
                        if (deletedS2dIds == null) {
                            deletedS2dIds = Lists.newArrayList();
                            deletedS2dMapKeys = Lists.newArrayList();
                        }
                        deletedS2dMapKeys.add(key);
                        List<String> s2dIdsManagedByStreamId = mAckedS2dMap.get(key);
                        for (String s2dId : s2dIdsManagedByStreamId) {
                            deletedS2dIds.add(s2dId);
                        }

                    } else {
                        break;
                    }
                }
            }
        }

        updateS2dIds(id, deletedS2dIds, deletedS2dMapKeys);

    }

    private void ackD2sMessagesInternal(List<D2sInfo> d2sIds) {
        int size = d2sIds.size();
        if (LogTag.sDebugRmq) {
            log("ackD2sMessagesInternal: size=" + size);
        }

        List<String> rmq2Ids = new ArrayList<String>(size);
        synchronized (mD2sIds) {
            for (D2sInfo info : d2sIds) {
                rmq2Ids.add(info.d2sId);
                // Removal uses D2sInfo.equals, so both the stream id and the rmq2 id must match.
                mD2sIds.remove(info);
            }
        }
        mMessageQueue.removeMessagesByRmq2Ids(rmq2Ids);
    }

    /**
     * newS2dId may be null or empty. Both lists are null when nothing was confirmed.
     */
    private void updateS2dIds(String newS2dId, List<String> oldS2dIds, List<Integer> ackedKeys) {
        if (!TextUtils.isEmpty(newS2dId)) {
            if (LogTag.sDebugRmq) {
                log("updateS2dIds: add s2did=" + newS2dId);
            }
            mS2dIdStore.addS2dId(newS2dId);
        }

        int oldS2dIdCount = oldS2dIds != null ? oldS2dIds.size() : 0;
        if (oldS2dIdCount > 0) {
            if (LogTag.sDebugRmq) {
                log("updateS2dIds: delete " + oldS2dIdCount + " s2d ids");
            }
            mS2dIdStore.deleteS2dIds(oldS2dIds);
        }

        if (ackedKeys != null && ackedKeys.size() > 0) {
            for (Integer key : ackedKeys) {
                if (LogTag.sDebugRmq) {
                    log("updateS2dIds: remove streamId " + key + " from map");
                }
                synchronized (mAckedS2dMap) {
                    mAckedS2dMap.remove(key);
                }
            }
        }
    }

    /**
     * Sends a stream ack if warranted.
     */
    private void sendStreamAck() {
        boolean sendAck = false;
        synchronized (mRmqAckLock) {
            // For example, with an interval of 10, last acked 20 and 30 received, an ack is sent.
            // mLastStreamIdAcked only moves when serializePacketAsProtoBuf writes the
            // last-received field.
            if (mStreamIdIn - mLastStreamIdAcked >= getAckingInterval()) {
                if (LogTag.sDebugRmq) {
                    log("sendStreamAck: mStreamIdIn=" + mStreamIdIn + ", mLastStreamIdAcked="
                            + mLastStreamIdAcked);
                }
                sendAck = true;
            }
        }
        if (sendAck) {
            StreamAck ack = new StreamAck();
            mPacketSender.sendPacketOverMcsConnection(ack);
        }
    }

    /**
     * Deletes the messages from mMessageQueue in the specified selective ack.
     * 
     * @param ack the selective ack
     */
    private void processSelectiveAck(SelectiveAck ack) {
        List<String> ids = ack.getIdList();
        if (LogTag.sDebugRmq) {
            log("got SelectiveAck, size=" + ids.size());
        }
        mMessageQueue.removeMessagesByRmq2Ids(ids);

        // Now resend through all the leftover ids
        resendRmqPackets();

    }

    /**
     * Resend any messages left in the message queue to the server.
     */
    private void resendRmqPackets() {
        RmqPacketList rmqPackets = null;
        // The list is closed in the finally block on every path. The resend thread reads only from
        // mResendQueue, so closing right away does not affect it.
        rmqPackets = mMessageQueue.getRmq2Packets();
        int size = rmqPackets.size();
        try {
            if (size == 0) {
                if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                    log("no rmq packets to resend");
                }
                return;
            }

            synchronized (mResendQueue) {
                Packet tempPacket;
                for (int i = 0; i < size; i++) {
                    tempPacket = rmqPackets.getPacketAt(i);
                    if (LogTag.sDebugRmq) {
                        log("resendRmqPackets: add packet " + tempPacket.getRmqId() + " to queue");
                    }
                    // addFirst in list order followed by removeLast sends these in list order,
                    // after anything already queued.
                    mResendQueue.addFirst(tempPacket);
                }
            }

            new Thread(new Runnable() {
                public void run() {
                    resendPackets();
                    if (LogTag.sDebugRmq) {
                        log("finished resending packets");
                    }
                }
            }).start();
        } finally {
            rmqPackets.close();
        }
    }

    /**
     * Resend any packets currently in the mResendQueue.
     */
    private void resendPackets() {
        // The lock is taken again on each pass, so packets that send() queues during the resend
        // are drained by this same loop. The send happens under the lock, so send() cannot slip a
        // direct send in between.
        while (true) {
            Packet packet;
            synchronized (mResendQueue) {
                if (mResendQueue.size() == 0) break;
                packet = (Packet) mResendQueue.removeLast();
                if (LogTag.sDebugRmq) {
                    log("resend packet " + packet.getRmq2Id());
                }
                // A failed send is not retried here. The message stays in mMessageQueue until the
                // server acks it.
                mPacketSender.sendPacketOverMcsConnection(packet);
            }
        }
    }

    private void log(String msg) {
        Log.d("Rmq", "[Rmq2Mgr] " + msg);
    }
}
