/*
 * Exposes a GTalkConnection to binder clients through the IGTalkConnection stub, with most methods
 * forwarding straight to the connection. The constructor registers the wrapper on the connection
 * as its session wrapper, so each gets a reference to the other. getDeviceId returns null when the
 * connection has no account. sendHeartbeat first checks a permission through the owning
 * GTalkService and only then forwards to the connection.
 */
package com.google.android.gsf.gtalkservice.service;

import com.google.android.gsf.gtalkservice.Account;
import com.google.android.gsf.gtalkservice.GTalkConnection;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IHttpRequestCallback;
import com.google.android.gtalkservice.IImSession;

/**
 * Wrapper for the GTalkConnection which serves as a communication channel between GTalkConnection and GTalkService.
 */
public class GTalkConnectionWrapper extends IGTalkConnection.Stub {
    private GTalkConnection mConnection;

    /**
     * The service is used only for the permission check in sendHeartbeat.
     */
    private GTalkService mService;

    /**
     * The wrapper also back-references to android side connection object.
     */
    public GTalkConnectionWrapper(GTalkConnection conn, GTalkService service) {
        mConnection = conn;
        // Registering here means the connection can reach its binder object as soon as
        // construction ends; a null conn throws NullPointerException at this call.
        mConnection.setSessionWrapper(this);
        mService = service;
    }

    public GTalkConnection getGTalkConnection() {
        return mConnection;
    }

    /**
     * Being package-private, this cannot implement a public interface method, so logout is
     * reachable only from code in this package, not over the binder.
     */
    void logout() {
        mConnection.logout();
    }

    public String getUsername() {
        return mConnection.getUsername();
    }

    public String getJid() {
        return mConnection.getJid();
    }

    public String getDeviceId() {
        String deviceId = null;
        Account account = mConnection.getAccount();
        if (account != null) {
            deviceId = account.getDeviceId();
        }
        return deviceId;
    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    public IImSession createImSession() {
        // This is shorthand for the provider named "GTalk", passing the same true flag as
        // createImSessionForProviderId.
        return mConnection.getImSessionForProvider("GTalk", true);
    }

    public IImSession createImSessionForProviderId(long providerId) {
        return mConnection.getImSessionForProviderId(providerId, true);
    }

    public IImSession getImSessionForAccountId(long accountId) {
        return mConnection.getImSessionForAccountId(accountId);
    }

    public IImSession getDefaultImSession() {
        return mConnection.getDefaultImSession();
    }

    public long getLastActivityFromServerTime() {
        return mConnection.getLastActivityFromServerTime();
    }

    public long getLastActivityToServerTime() {
        return mConnection.getLastActivityToServerTime();
    }

    public int getNumberOfConnectionsMade() {
        return mConnection.getNumberOfConnectionsMade();
    }

    public int getNumberOfConnectionsAttempted() {
        return mConnection.getNumberOfConnectionsAttempted();
    }

    public int getConnectionUptime() {
        return mConnection.getConnectionUptime();
    }

    public void clearConnectionStatistics() {
        mConnection.clearStats();
    }

    public void sendHttpRequest(byte[] data, IHttpRequestCallback callback) {
        mConnection.sendHttpRequest(data, callback);
    }

    public void sendHeartbeat() {
        // Throws SecurityException when neither the binder caller nor this process holds the
        // permission, so such callers never reach the send below.
        mService.enforceCallingOrSelfPermission("com.google.android.gtalkservice.permission.SEND_HEARTBEAT",
                "Need SEND_HEART_BEAT permission");
        // With no connection, the caller gets an IllegalStateException instead of a heartbeat that
        // is silently dropped.
        if (mConnection != null) {
            mConnection.sendHeartbeatToServer();
        } else {
            throw new IllegalStateException("no connection object");
        }
    }
}
