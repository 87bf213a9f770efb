package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * A failure of the chat connection: an error from the server (XMPPError), the end of the
 * stream (StreamError), or a wrapped cause such as an IOException.
 */
public class XMPPException extends Exception {
    private XMPPError error;
    private StreamError streamError;

    public XMPPException(String message, XMPPError error) {
        super(message);
        this.error = error;
    }

    public XMPPException(XMPPError error) {
        this.error = error;
    }

    public XMPPException(StreamError streamError) {
        this.streamError = streamError;
    }

    public XMPPException(Throwable wrappedThrowable) {
        super(wrappedThrowable);
    }

    public XMPPError getXMPPError() {
        return error;
    }

    public StreamError getStreamError() {
        return streamError;
    }

    public Throwable getWrappedThrowable() {
        return getCause();
    }

    public String getMessage() {
        String message = super.getMessage();
        if (message == null && error != null) {
            return error.toString();
        }
        if (message == null && streamError != null) {
            return streamError.toString();
        }
        return message;
    }
}
