package org.jivesoftware.smack;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An XMPPConnection over TLS.
 */
public class SSLXMPPConnection extends XMPPConnection {
    private final int handshakeTimeoutMs;
    private final boolean startHandshake;
    private final SSLSocketFactory factory;

    /**
     * @param startHandshake whether connect() runs the TLS handshake itself, within the
     *        handshake timeout, so that a failed handshake fails the connect
     * @param serviceName the XMPP domain served
     */
    public SSLXMPPConnection(String host, int port, int handshakeTimeoutMs,
            boolean startHandshake, String serviceName, SSLSocketFactory factory) {
        super(host, port, serviceName);
        this.handshakeTimeoutMs = handshakeTimeoutMs;
        this.startHandshake = startHandshake;
        this.factory = factory;
    }

    protected Socket createSocket() throws IOException {
        SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
        if (startHandshake) {
            try {
                socket.setSoTimeout(handshakeTimeoutMs);
                socket.startHandshake();
                socket.setSoTimeout(0);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }
        return socket;
    }
}
