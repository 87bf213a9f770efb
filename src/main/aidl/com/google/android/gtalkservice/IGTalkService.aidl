package com.google.android.gtalkservice;

import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkConnectionListener;
import com.google.android.gtalkservice.IImSession;

interface IGTalkService {
    void createGTalkConnection(String user, IGTalkConnectionListener listener);
    List getActiveConnections();
    IGTalkConnection getConnectionForUser(String user);
    IGTalkConnection getDefaultConnection();
    IImSession getImSessionForAccountId(long accountId);
    void dismissNotifications(long providerId);
    void dismissNotificationFor(String username, long providerId);
    String printDiagnostics();
}
