package org.jivesoftware.smack;

/**
 * Told when a connection ends, with the local id the connection was given.
 */
public interface ConnectionListener {
    /** The server closed the stream. */
    void connectionClosed(int connectionId);

    /** The stream broke: an IOException, a ProtoBufStreamException or an XMPPException. */
    void connectionClosedOnError(int connectionId, Exception e);
}
