package com.google.android.gtalkservice.rmq;

/**
 * A listener who is notified about the RMQ packet resending state.
 */
public interface RmqStateListener {
    /**
     * Notify the RMQ acks/resending process is done.
     */
    void notifyRmqPacketsResendDone();
}
