package com.google.android.gsf.gtalkservice.rmq;

import java.util.List;

/**
 * The persistent ids of the server's messages that the device received and the server has not
 * yet learned of (RMQ2).
 */
public interface Rmq2Server2DeviceIdStore {
    List<String> getS2dIds();

    void addS2dId(String s2dId);

    void deleteS2dIds(List<String> ids);

    void clearAll();
}
