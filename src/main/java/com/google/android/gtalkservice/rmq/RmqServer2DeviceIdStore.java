/*
 * Reads and writes the last RMQ id the device received from the server.
 */
package com.google.android.gtalkservice.rmq;

public interface RmqServer2DeviceIdStore {
    long getLastReceivedRmqIdFromServer();
    void setLastReceivedRmqIdFromServer(long id);
}
