package org.jivesoftware.smack;

/**
 * Per-connection settings.
 */
public class ConnectionConfiguration {
    private boolean compressionEnabled;

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    /**
     * Deflate the stream after the login. Set it before login(); the login asks the server for
     * it with a compress value of 1.
     */
    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }
}
