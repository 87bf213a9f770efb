package com.google.android.gsf.gtalkservice;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Listener setup receives the connection. login takes no arguments.
 */
public interface DelayedLogin {

    /**
     * Registers listeners on the connection.
     */
    void setupConnectionListeners(XMPPConnection connection);

    /**
     * Do the actual login. 
     */
    void login();
}
