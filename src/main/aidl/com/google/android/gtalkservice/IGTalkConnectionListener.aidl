package com.google.android.gtalkservice;

import com.google.android.gtalkservice.IGTalkConnection;

interface IGTalkConnectionListener {
    void onConnectionCreated(IGTalkConnection connection);
    void onConnectionCreationFailed(String username);
}
