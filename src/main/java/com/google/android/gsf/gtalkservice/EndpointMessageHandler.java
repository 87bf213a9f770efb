/*
 * Runs Endpoint actions on the thread of the given Looper. Callers post messages whose what code
 * selects one Endpoint method, and any code not listed in the switch is ignored. Some cases check
 * the connection state first, so close and go-online requests do nothing when they don't apply.
 */
package com.google.android.gsf.gtalkservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class EndpointMessageHandler extends Handler {
    private Endpoint mEndpoint;

    public EndpointMessageHandler(Endpoint endpoint, Looper looper) {
        super(looper);

        mEndpoint = endpoint;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                mEndpoint.doConnect();
                break;

            case 200:
                mEndpoint.doLogout();
                break;

            case 300: {
                // only close a connection that is open
                boolean networkConnected = mEndpoint.isConnected();
                if (networkConnected) {
                    mEndpoint.closeConnection(true, true, false);
                }
                break;
            }

            case 400:
                mEndpoint.updateAccountStatus();
                break;

            case 500: {
                // Senders must put the error code in arg1 and the connection id in arg2, because
                // connectionClosed takes them in the opposite order.
                int errorCode = msg.arg1;
                int connectionId = msg.arg2;
                mEndpoint.connectionClosed(connectionId, errorCode, true);
                break;
            }

            case 600:
                mEndpoint.closeSettingsQueryMap();
                break;

            case 700: {
                // Going online needs an open connection. If the connection state already reports
                // online, a repeated request is only logged.
                if (!mEndpoint.isConnected()) {
                    log("EVENT_GO_ONLINE: not connected");
                } else if (mEndpoint.getConnectionState().isOnline()) {
                    log("EVENT_GO_ONLINE: already ONLINE, ignore");
                } else {
                    mEndpoint.goOnline();
                }
                break;
            }
        }
    }

    private void log(String text) {
        Log.d("GTalkService", "[EndpointMessageHandler] " + text);
    }
}
