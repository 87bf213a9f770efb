/*
 * Holds logging flags read from system log tags and writes packed integer records to the Android
 * event log. The flags stay false until queryLoggingLevel runs and are read directly as static
 * fields by other classes. The log methods pack several small fields into one int by shifting
 * before writing under a fixed event tag.
 */
package com.google.android.gsf.gtalkservice;

import android.util.EventLog;
import android.util.Log;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBufType;

public class LogTag {
    public static boolean sDebug;
    public static boolean sVerbose;
    public static boolean sDebugPresence;
    public static boolean sDebugConnection;
    public static boolean sDebugRmq;
    public static boolean sDebugWakeLock;

    /** Whether debug logs are on, which queryLoggingLevel reads from the GTalkService tag. */
    public static boolean getShowDebugLogs() {
        return sDebug;
    }

    /**
     * Flags are read only here, so a log level changed at runtime takes effect only after this is
     * called again.
     */
    public static void queryLoggingLevel() {
        sDebug = Log.isLoggable("GTalkService", Log.DEBUG);
        sVerbose = Log.isLoggable("GTalkService", Log.VERBOSE);

        sDebugConnection = Log.isLoggable("GTalkService/c", Log.DEBUG);
        sDebugPresence = Log.isLoggable("GTalkService/p", Log.DEBUG);
        sDebugRmq = Log.isLoggable("Rmq", Log.DEBUG);
        sDebugWakeLock = Log.isLoggable("GTalkService/wake", Log.DEBUG);
    }

    // event log tags
    static final int GTALK_SERVICE_CONNECT          = 204001;
    static final int GTALK_CONNECTION               = 204002;
    static final int GTALK_CONNECTION_CLOSED        = 204003;
    static final int HEARTBEAT_RESET                = 204004;
    static final int RMQ2_STATISTICS                = 204005;

    /**
     * These stanza codes are what getMessageType returns; login stanzas use 1, which has no named
     * constant.
     */
    static final int MESSAGE_STANZA_SENT            = 2;
    static final int DATA_MESSAGE_STANZA_SENT       = 3;
    static final int IQ_STANZA_SENT                 = 4;
    static final int PRESENCE_STANZA_SENT           = 5;
    static final int HEARTBEAT_PING_SENT            = 7;
    static final int HEARTBEAT_ACK_SENT             = 8;
    static final int CLOSE_SENT                     = 9;
    static final int STREAM_ERROR_STANZA_SENT       = 10;

    /**
     * Shares the value 10 with STREAM_ERROR_STANZA_SENT, but it is written under
     * GTALK_SERVICE_CONNECT by logEvent while stanza codes go under RMQ2_STATISTICS, so the two do
     * not mix.
     */
    static final int HELD_WAKELOCK                  = 10;

    /**
     * Writes the given code as the value of a GTALK_SERVICE_CONNECT event, e.g. HELD_WAKELOCK
     * writes 10.
     */
    static public void logEvent(int tag) {
        EventLog.writeEvent(GTALK_SERVICE_CONNECT, tag);
    }

    static public void logConnectionEvent(int connEvent, int state, int error,
            int networkState) {
        // Each field takes 8 bits, connEvent highest; e.g. connEvent=1, state=2, error=0,
        // networkState=3 gives 16777216 + 131072 + 0 + 3 = 16908291. Because the fields are added
        // rather than masked, a value wider than 8 bits spills into the next field.
        int eventMsg = (connEvent << 24) + (state << 16) + (error << 8) + networkState;
        EventLog.writeEvent(GTALK_CONNECTION, eventMsg);        
    }

    static public void logConnectionClosed(int cause, int networkType, int uptimeSeconds) {
        // cause sits in the low 8 bits and networkType above it. For example, networkType=2 and
        // cause=5 gives 517.
        int eventMsg = (networkType << 8) + cause;
        EventLog.writeEvent(GTALK_CONNECTION_CLOSED, eventMsg, uptimeSeconds);        
    }

    static public void logHeartbeatReset(int hbInterval, int networkType,
            String hostIP) {
        // hbInterval sits in the low 16 bits and networkType above it. For example, networkType=1
        // and hbInterval=300 gives 65836.
        int timeAndType = (networkType << 16) + hbInterval;
        EventLog.writeEvent(HEARTBEAT_RESET, timeAndType, hostIP);        
    }

    /**
     * Compares by identity against the known stanza types; any other stanza gives 0. For example,
     * a heartbeat ping gives -7 when sent and 7 when received.
     */
    static private int getMessageType(ProtoBufType stanza, boolean sent) {
        int type = 0;
        if (stanza == GtalkCoreMessageTypes.HEARTBEAT_PING) {
            type = HEARTBEAT_PING_SENT;
        } else if (stanza == GtalkCoreMessageTypes.HEARTBEAT_ACK) {
            type = HEARTBEAT_ACK_SENT;
        } else if (stanza == GtalkCoreMessageTypes.MESSAGE_STANZA) {
            type = MESSAGE_STANZA_SENT;
        } else if (stanza == GtalkCoreMessageTypes.LOGIN_RESPONSE
                || stanza == GtalkCoreMessageTypes.LOGIN_REQUEST) {
            type = 1;
        } else if (stanza == GtalkCoreMessageTypes.PRESENCE_STANZA
                || stanza == GtalkCoreMessageTypes.BATCH_PRESENCE_STANZA) {
            type = PRESENCE_STANZA_SENT;
        } else if (stanza == GtalkCoreMessageTypes.IQ_STANZA) {
            type = IQ_STANZA_SENT;
        } else if (stanza == GtalkCoreMessageTypes.DATA_MESSAGE_STANZA) {
            type = DATA_MESSAGE_STANZA_SENT;
        } else if (stanza == GtalkCoreMessageTypes.CLOSE) {
            type = CLOSE_SENT;
        } else if (stanza == GtalkCoreMessageTypes.STREAM_ERROR_STANZA) {
            type = STREAM_ERROR_STANZA_SENT;
        }
        // messages that are sent are indicated by negative value
        return sent ? -type : type;
    }

    static public void logRmq2(ProtoBufType stanza, String persistentId, int rmqId,
            int lastRcvdRmqId, boolean isSent) {
        int eventType = getMessageType(stanza, isSent);
        // Zero marks an unmapped stanza in either direction, since negating 0 still gives 0, so
        // such stanzas are not logged.
        if (eventType != 0) {
            EventLog.writeEvent(RMQ2_STATISTICS, eventType, persistentId, rmqId, lastRcvdRmqId);
        }
    }

}
