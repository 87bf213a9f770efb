/*
 * Keeps a network monitor and a login-service handle for the activity's lifetime, creating them in
 * onCreate and releasing them in onDestroy. Work that needs the service goes through runWithGls:
 * it runs at once when a handle is held, otherwise it waits in a queue until onGlsConnected stores
 * the handle, passes it to the backend stub and runs the waiting tasks in order. Both start
 * overrides copy the launching intent's glsOptionData bundle into each outgoing intent, so the
 * option data follows every screen started from here.
 */
package com.google.android.gsf.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gsf.IGoogleLoginService;

import java.util.ArrayList;

/**
 * Activity that tracks network connectivity and the connection to the Google login service.
 */
public class NetworkMonitoringActivity extends Activity implements NetworkMonitor.Callback {

    private static final boolean LOCAL_LOGV = Log.isLoggable("SetupWizard", Log.VERBOSE);

    private NetworkMonitor mNetworkMonitor = null;
    private IGoogleLoginService mGls;
    private ArrayList<Runnable> mGlsActionQueue = new ArrayList<Runnable>();
    protected BackendStub mBackendStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackendStub = new BackendStub(this);
        mNetworkMonitor = new NetworkMonitor(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check skips cleanup if the monitor was never created, and nulling it makes
        // hasNetworkConnection report false afterwards.
        if (mNetworkMonitor != null) {
            mNetworkMonitor.close();
            mNetworkMonitor = null;
            mBackendStub.setGls(null);
        }
    }

    /**
     * No-op hook; subclasses may override to react to connectivity changes.
     */
    public void onNetworkConnected() {
    }

    public void onNetworkDisconnected() {
    }

    public void onGlsConnected(IGoogleLoginService gls) {
        mGls = gls;
        mBackendStub.setGls(gls);
        // The queue is swapped out before running so a task that calls runWithGls while the handle
        // is still null adds to the fresh list rather than the one being iterated.
        ArrayList<Runnable> items = mGlsActionQueue;
        mGlsActionQueue = new ArrayList<Runnable>();
        for (Runnable r : items) {
            r.run();
        }
    }

    public IGoogleLoginService getGls() {
        return mGls;
    }

    /**
     * Runs on the caller's thread; queued tasks keep their submission order.
     */
    public void runWithGls(Runnable task) {
        if (mGls != null) {
            task.run();
        } else {
            mGlsActionQueue.add(task);
        }
    }

    public boolean hasNetworkConnection() {
        return mNetworkMonitor != null && mNetworkMonitor.isNetworkConnected();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Read from this activity's own launching intent; when absent, the outgoing intent is left
        // unchanged.
        Bundle glsOptionData = getIntent().getBundleExtra("glsOptionData");
        if (glsOptionData != null) {
            intent.putExtra("glsOptionData", glsOptionData);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        Bundle glsOptionData = getIntent().getBundleExtra("glsOptionData");
        if (glsOptionData != null) {
            intent.putExtra("glsOptionData", glsOptionData);
        }
        super.startActivity(intent);
    }
}
