/*
 * Matches HTTP response packets from the XMPP connection to callbacks registered earlier by tag. A
 * caller stores an IHttpRequestCallback with addPending, and when a response whose packet ID
 * equals that tag arrives, processPacket removes the entry and passes the response data to the
 * callback. Each callback is used for at most one response.
 */
package com.google.android.gsf.gtalkservice;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gtalkservice.IHttpRequestCallback;

import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.HttpResponse;
import org.jivesoftware.smack.packet.Packet;

public class HttpResponseManager implements PacketListener {
    private HashMap<String, IHttpRequestCallback> pending
            = new HashMap<String, IHttpRequestCallback>();

    public void init(Context context, GTalkConnectionContext connectionContext, Handler handler) {
        // nothing to do
    }

    /**
     * Registers only for HttpResponse packets, which is what lets processPacket cast without a
     * check.
     */
    void initConnection(XMPPConnection conn) {
        conn.addPacketListener(this, new PacketTypeFilter(HttpResponse.class));
    }

    /**
     * A second addPending with the same tag replaces the earlier callback, which will then never
     * be called.
     */
    public void addPending(String tag, IHttpRequestCallback callback) {
        pending.put(tag, callback);
    }

    public void processPacket(Packet packet) {
        HttpResponse response = (HttpResponse) packet;
        if (LogTag.sVerbose) {
            log("received packet " + response.toXML());
        }

        String tag = response.getPacketID();
        // Removing rather than reading means a repeated response with the same tag finds no
        // callback and is only logged.
        IHttpRequestCallback callback = pending.remove(tag);
        if (callback == null) {
            log("no callback for tag [" + tag + "]!");
        } else {
            try {
                // A RemoteException means the calling process is gone; the response is dropped and
                // the entry is already removed.
                callback.requestComplete(response.getData());
            } catch (RemoteException e) {
                // the caller process has gone away, ignore
                log("remote exception for tag [" + tag + "]");
            }
        }
    }

    private static void log(String msg) {
        Log.d("GTalkService", "[HttpRespMgr] " + msg);
    }    
}
