package com.google.android.gsf.gtalkservice.rmq;

/**
 * The last rmq id the device received from the server (RMQ1).
 */
public interface RmqServer2DeviceIdStore {
    long getLastReceivedRmqIdFromServer();

    void setLastReceivedRmqIdFromServer(long id);
}
