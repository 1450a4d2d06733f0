package com.google.android.gtalkservice.rmq;

import java.util.List;

/**
 * Interface to a class that stores Reliable Message Queues.
 */
public interface ReliableMessageQueue {
    
    /**
     * Gets the next available RMQ id.
     *
     * @return the next rmq id.
     */
    public long getNextRmqId();
    
    /**
     * Enqueues a message
     * @param rmqId the id associated with the message
     * @param msg the message to enqueue
     */
    public void enqueueMessage(long rmqId, RmqPacket msg);
    
    /**
     * Remove all messages up to the given rmq id from the RMQ.
     * @param rmqId the id to remove up to (inclusive).
     */
    public void removeMessagesUntil(long rmqId);
    
    /**
     * Remove all messages with the given rmq2 ids from the RMQ.
     * @param rmq2Ids a list of rmq2 ids that have to be removed.
     */
    public int removeMessagesByRmq2Ids(List<String> rmq2Ids);
    
    /**
     * Returns a list of all of the rmq1 messages currently in the message queue.
     *
     * @return the list of rmq1 packets.
     */
    public RmqPacketList getRmq1Packets();
    
    /**
     * Returns a list of all of the rmq2 messages currently in the queue.
     *
     * @return the list of rmq2 packets.
     */
    public RmqPacketList getRmq2Packets();
}
