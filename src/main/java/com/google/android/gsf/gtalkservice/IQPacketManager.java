/*
 * Sends IQ packets and sends replies back to the handler registered for each packet ID. sendPacket
 * stores the handler under the packet's ID, then sends either directly over the MCS connection or
 * through a reliable message queue manager. processPacket receives only RESULT and ERROR IQs,
 * looks up the handler by ID, calls it once, then removes it. mHandlersMap is shared between the
 * sending and receiving threads and every access synchronizes on the map itself.
 */
package com.google.android.gsf.gtalkservice;

import android.util.Log;

import com.google.android.gsf.gtalkservice.rmq.Rmq2Manager;
import com.google.android.gsf.gtalkservice.rmq.RmqManager;

import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class IQPacketManager implements PacketListener {
    private HashMap mHandlersMap;
    private GTalkConnection mConnection;
    private Rmq2Manager mRmq2Manager;
    private RmqManager mRmqManager;

    public IQPacketManager(GTalkConnection connection) {
        mConnection = connection;
        mHandlersMap = new HashMap();
    }

    public void initConnection(XMPPConnection conn) {
        PacketTypeFilter ptf = new PacketTypeFilter(IQ.class);
        // Only RESULT and ERROR replies pass, so incoming GET and SET requests never reach
        // processPacket.
        conn.addPacketListener(this, new AndFilter(ptf, new PacketFilter() {

            @Override
            public boolean accept(Packet packet) {
                IQ iq = (IQ)packet;
                IQ.Type iqt = iq.getType();
                return iqt == IQ.Type.ERROR || iqt == IQ.Type.RESULT;
            }
        }));
    }

    public void setRmqManager(RmqManager rmqManager) {
        mRmqManager = rmqManager;
    }

    public void setRmq2Manager(Rmq2Manager rmq2Manager) {
        mRmq2Manager = rmq2Manager;
    }

    public boolean sendPacket(IQ p, IQPacketHandler h) {
        return sendPacket(p, h, false);
    }

    /**
     * The handler is stored before the send so a fast reply can already find it; a null handler
     * means no reply is tracked. When rmq is true the Rmq2Manager is used if one was set,
     * otherwise the RmqManager. The return value is whatever the chosen transport reports.
     */
    public boolean sendPacket(IQ p, IQPacketHandler h, boolean rmq) {
        if (h != null) {
            String id = p.getPacketID();
            synchronized(mHandlersMap) {
                mHandlersMap.put(id, h);
            }
            
            if (LogTag.sVerbose) {
                log("send packet " + p.getClass().getName() + ", id=" + id);
            }
        }

        if (rmq) {
            if (mRmq2Manager != null) {
                return mRmq2Manager.send(p);
            } else {
                return mRmqManager.send(p);
            }
        } else {
            return mConnection.sendPacketOverMcsConnection(p);
        }
    }

    /**
     * A reply whose ID has no handler is ignored. The map lock is not held while handlePacket
     * runs, and the entry is removed only after it returns.
     */
    public void processPacket(Packet packet) {
        IQ iq = (IQ)packet;
        String id = iq.getPacketID();
        IQPacketHandler h = null;
        synchronized (mHandlersMap) {
            h = (IQPacketHandler)mHandlersMap.get(id);
        }
        if (h != null) {
            if (LogTag.sVerbose) {
                log("got packet " + iq.getClass().getName() + ", id=" + id);
            }
            h.handlePacket(iq);
            synchronized (mHandlersMap) {
                mHandlersMap.remove(id);
            }
        }
    }

    private void log(String msg) {
        Log.d("GTalkService", "[IQPacketMgr] " + msg);
    }

}
