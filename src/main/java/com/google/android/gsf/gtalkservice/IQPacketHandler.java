package com.google.android.gsf.gtalkservice;

import org.jivesoftware.smack.packet.IQ;

/**
 * Receives the reply (RESULT or ERROR) to an IQ sent through IQPacketManager.
 */
public interface IQPacketHandler {
    void handlePacket(IQ reply);
}
