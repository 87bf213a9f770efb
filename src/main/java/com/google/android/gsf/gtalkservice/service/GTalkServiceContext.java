package com.google.android.gsf.gtalkservice.service;

import com.google.android.gsf.TalkContract;

/**
 * What the service shares with its connections: the service itself and the id of the chat
 * provider it serves.
 */
public class GTalkServiceContext {
    private final GTalkService mService;
    private long mGtalkProviderId;

    public GTalkServiceContext(GTalkService service) {
        mService = service;
    }

    public GTalkService getService() {
        return mService;
    }

    /** The id of the "GTalk" provider row, read once. */
    public synchronized long getGtalkProviderId() {
        if (mGtalkProviderId <= 0) {
            mGtalkProviderId = TalkContract.Provider.getProviderIdForName(
                    mService.getContentResolver(), "GTalk");
        }
        return mGtalkProviderId;
    }
}
