package com.google.android.gtalkservice;

import com.google.android.gtalkservice.ConnectionError;
import com.google.android.gtalkservice.ConnectionState;

interface IConnectionStateListener {
    void connectionStateChanged(in ConnectionState state, in ConnectionError error, long accountId,
            String username);
}
