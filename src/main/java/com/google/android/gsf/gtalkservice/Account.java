/*
 * Holds one set of connection settings for a chat-server connection: host, port, reconnect and
 * heartbeat timings, RMQ flags and extra login settings, along with the user name, device id and a
 * replaceable auth token. createAccountFromSettings reads each value from Gservices, falling back
 * to a built-in default, and copies every "gtalk:"-prefixed entry into a login-settings map. It
 * then passes everything through createGTalkAccount to the constructor. connectionSettingsMatch
 * compares two instances on host, port, login settings, ack interval and the three RMQ flags only,
 * so the other values can differ between instances without counting as a connection change.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.gtalkservice.service.GTalkService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/**
 * This class contains all fields and settings necessary to configure a connection to
 * GTalk servers.
 */
public class Account {
    /**
     * createGTalkAccount always passes null here, and only toString reads it.
     */
    private String mName;
    private String mHost;
    /**
     * Not passed in but derived in the constructor from the server part of mUsername, as parsed by
     * the Smack StringUtils helper.
     */
    private String mDomain;

    private String mUsername;
    /**
     * The only field with a setter; connectionSettingsMatch and toString both leave it out.
     */
    private String mAuthToken;
    /**
     * Never null in a constructed instance, because the constructor throws before storing a null
     * value.
     */
    private String mDeviceId;

    /**
     * Together with mSupportRmqAndRmq2 and mRmq2IncludeStreamId, part of the set of fields that
     * connectionSettingsMatch compares and logs when they differ.
     */
    private boolean mUseRmq2;

    private int mPort;
    private int mRmqAckInterval;
    /**
     * The reconnect, downtime and heartbeat values below are stored and returned exactly as given.
     * Nothing in this class checks their range or their relation to each other, and
     * connectionSettingsMatch ignores them all, so changing one of them alone never makes two
     * accounts differ.
     */
    private int mMinReconnectDelayShort;
    private int mReconnectVariantShort;
    private int mMinReconnectDelayLong;
    private int mReconnectVariantLong;
    private int mMaxReconnectDelay;
    private int mShortNetworkDowntime;
    private int mActiveHeartbeatInterval;
    private int mIdleHeartbeatInterval;
    private int mSyncHeartbeatInterval;
    private int mNosyncHeartbeatInterval;
    private int mWifiHeartbeatInterval;
    private int mHeartbeatAckTimeout;

    private boolean mSupportRmqAndRmq2;
    private boolean mRmq2IncludeStreamId;
    private long mClockSkewThresholdMs;
    private int mMaxConnectionHistoryRecords;
    /**
     * Held by reference and handed out unchanged by getLoginSettings. loginSettingsMatch reads it
     * with no null check, so it must be non-null; createAccountFromSettings always passes a fresh
     * HashMap.
     */
    private Map<String, String> mLoginSettings;

    /**
     * Stores each argument as given, except that mDomain is computed from username and
     * gTalkService is not kept. Throws NullPointerException when deviceId is null, which
     * createGTalkAccount catches and turns into a null result.
     */
    Account(GTalkService gTalkService,
            String name,
            String host,
            int port,
            int rmqAckInterval,
            int minReconnectDelay,
            int reconnectVariantShort,
            int minReconnectDelayLong,
            int reconnectVariantLong,
            int maxReconnectDelay,
            int shortTerm,
            int hbActive, int hbIdle, int hbSync, int hbNosync, int hbWifi, int hbAckTimeout,
            String username, String authToken, String deviceId,
            boolean useRmq2, boolean supportRmqAndRmq2, boolean rmq2IncludeStreamId,
            long clockSkewThresholdMs, int maxConnectionHistoryRecords,
            Map<String, String> loginSettings) {
        mName = name;
        mHost = host;
        mPort = port;
        mRmqAckInterval = rmqAckInterval;
        mMinReconnectDelayShort = minReconnectDelay;
        mReconnectVariantShort = reconnectVariantShort;
        mMinReconnectDelayLong = minReconnectDelayLong;
        mReconnectVariantLong = reconnectVariantLong;
        mMaxReconnectDelay = maxReconnectDelay;

        mShortNetworkDowntime = shortTerm;

        mActiveHeartbeatInterval = hbActive;
        mIdleHeartbeatInterval = hbIdle;
        mSyncHeartbeatInterval = hbSync;
        mNosyncHeartbeatInterval = hbNosync;
        mWifiHeartbeatInterval = hbWifi;
        mHeartbeatAckTimeout = hbAckTimeout;

        mUsername = username;
        // Runs after mUsername is assigned because it parses that field. For an address of the
        // form user@server/resource, the server part becomes the domain.
        mDomain = StringUtils.parseServer(mUsername);
        mAuthToken = authToken;
        // Checked before mDeviceId is assigned, so no instance escapes with a null device id.
        if (deviceId == null) throw new NullPointerException("deviceId must not be null");
        mDeviceId = deviceId;
        mUseRmq2 = useRmq2;
        mSupportRmqAndRmq2 = supportRmqAndRmq2;
        mRmq2IncludeStreamId = rmq2IncludeStreamId;
        mClockSkewThresholdMs = clockSkewThresholdMs;
        mMaxConnectionHistoryRecords = maxConnectionHistoryRecords;
        mLoginSettings = loginSettings;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Changing the token never affects connectionSettingsMatch, since the token is not one of the
     * compared fields.
     */
    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public int getRmqAckInterval() {
        return mRmqAckInterval;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getMinReconnectDelayShort() {
        return mMinReconnectDelayShort;
    }

    public int getReconnectVariantShort() {
        return mReconnectVariantShort;
    }
    
    public int getMinReconnectDelayLong() {
        return mMinReconnectDelayLong;
    }
    
    public int getReconnectVariantLong() {
        return mReconnectVariantLong;
    }

    public int getMaxReconnectDelay() {
        return mMaxReconnectDelay;
    }
    
    public int getShortNetworkDowntime() {
        return mShortNetworkDowntime;
    }   

    public int getActiveHeartbeatInterval() {
        return mActiveHeartbeatInterval;
    }

    public int getIdleHeartbeatInterval() {
        return mIdleHeartbeatInterval;
    }

    public int getSyncHeartbeatInterval() {
        return mSyncHeartbeatInterval;
    }

    public int getNosyncHeartbeatInterval() {
        return mNosyncHeartbeatInterval;
    }

    public int getWifiHeartbeatInterval() {
        return mWifiHeartbeatInterval;
    }

    public int getHeartbeatAckTimeout() {
        return mHeartbeatAckTimeout;
    }

    public boolean getUseRmq2() {
        return mUseRmq2;
    }

    public boolean getSupportRmqAndRmq2() {
        return mSupportRmqAndRmq2;
    }

    public boolean getRmq2IncludeStreamId() {
        return mRmq2IncludeStreamId;
    }

    public long getClockSkewThresholdMs() {
        return mClockSkewThresholdMs;
    }
    
    public int getMaxConnectionHistoryRecords() {
        return mMaxConnectionHistoryRecords;
    }

    /**
     * Returns the same map object that was passed to the constructor, so changes made through it
     * are seen by loginSettingsMatch.
     */
    public Map<String, String> getLoginSettings() {
        return mLoginSettings;
    }

    /**
     * Creates a google talk account.
     */
    private static Account createGTalkAccount(
            GTalkService gTalkService,
		    String host,
		    int port,
            int rmqAckInterval,
            int minReconnectDelayShort,
            int reconnectVariantShort,
            int minReconnectDelayLong,
            int reconnectVariantLong,
            int maxReconnectDelay,
            int shortTerm,
            int hb_active,
		    int hb_idle,
            int hb_sync,
            int hb_nosync,
            int hb_wifi,
            int hb_ack,
		    String username,
		    String authToken,
            String deviceId,
            boolean rmq2Enabled,
            boolean supportRmqAndRmq2,
            boolean rmq2IncludeStreamId,
            long clockSkewThresholdMs,
            int maxConnectionHistoryRecords,
            Map<String, String> loginSettings) {

        // The debug dump lists every argument except the auth token and the login-settings map.
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            Log.d("GTalkService", "create GTalk account: " + "HOST=" + host +
                  ", PORT=" + port + ", RMQ_ACK_INTERVAL=" + rmqAckInterval +
                  ", MIN_RECONNECT_DELAY_SHORT=" + minReconnectDelayShort +
                  ", RECONNECT_VARIANT_SHORT=" + reconnectVariantShort +
                  ", MIN_RECONNECT_DELAY_LONG=" + minReconnectDelayLong +
                  ", RECONNECT_VARIANT_LONG=" + reconnectVariantLong +
                  ", MAX_RECONNECT_DELAY=" + maxReconnectDelay +
                  ", SHORT_NETWORK_DOWNTIME=" + shortTerm +
                  ", HEART_BEAT_ACTIVE=" + hb_active +
                  ", HEART_BEAT_IDLE=" + hb_idle +
                  ", HEART_BEAT_SYNC=" + hb_sync +
                  ", HEART_BEAT_LONG=" + hb_nosync +
                  ", HEART_BEAT_WIFI=" + hb_wifi +
                  ", HEART_BEAT_ACK=" + hb_ack +
                  ", USERNAME=" + username +
                  ", DEVICE_ID=" + deviceId +
                  ", USE_RMQ2=" + rmq2Enabled +
                  ", SUPPORT_RMQ_AND_RMQ2=" + supportRmqAndRmq2 +
                  ", RMQ2_INCL_STREAM_ID=" + rmq2IncludeStreamId +
                  ", CLOCK_SKEW_THRESHOLD=" + clockSkewThresholdMs +
                  ", MAX_CONN_HISTORY_REC=" + maxConnectionHistoryRecords);
        }

        // Any exception from the constructor, such as the NullPointerException for a null
        // deviceId, is logged as a warning and yields null, so callers of this method and of
        // createAccountFromSettings must handle a null account.
        Account a = null;
        try {
            a = new Account(
                    gTalkService,
                    null,
                    host,
                    port,
                    rmqAckInterval,
                    minReconnectDelayShort,
                    reconnectVariantShort,
                    minReconnectDelayLong,
                    reconnectVariantLong,
                    maxReconnectDelay,
                    shortTerm,
                    hb_active, hb_idle, hb_sync, hb_nosync, hb_wifi, hb_ack,
                    username, authToken, deviceId, rmq2Enabled, supportRmqAndRmq2,
                    rmq2IncludeStreamId, clockSkewThresholdMs, maxConnectionHistoryRecords,
                    loginSettings);
        } catch (Exception ex) {
            Log.w("GTalkService", "Unable to create GTalk account", ex);
        }
        return a;
    }

    /**
     * Compare to see if the connection parameters of this account matches another account.
     *
     * @param other The other account to compare connection properties. Can be null.
     * @return Whether the connection properties of the other account and this account match.
     */
    public boolean connectionSettingsMatch(Account other) {

        // A null argument gives false rather than an exception, so a missing previous account
        // always counts as a mismatch.
        if (other == null) {
            return false;
        }
        
        // Two null hosts count as equal; otherwise String.equals decides, which is case-sensitive.
        boolean hostMatch = false;
        if (other.mHost == null) {
            hostMatch = (mHost == null);
        } else {
            hostMatch = other.mHost.equals(mHost);
        }

        // Computed before the logging block because both the log text and the final result use it.
        boolean isLoginSettingMatch = loginSettingsMatch(other);

        // The diff is built only when verbose logging is on. Each differing field is written as
        // other/this: if the other account has port 443 and this one has 5228, the text gets "
        // mPort: 443/5228". An empty result means none of the compared fields differ.
        if (Log.isLoggable("GTalkService", Log.VERBOSE)) {
            StringBuilder sb = new StringBuilder();
            Log.d("GTalkService", "Account.settingsMatch():");
            if (!hostMatch) {
                sb.append(" mHost: ").append(other.mHost).append('/').append(mHost);
            }
            if (other.mPort != mPort) {
                sb.append(" mPort: ").append(other.mPort).append('/').append(mPort);
            }
            if (other.mRmqAckInterval != mRmqAckInterval) {
                sb.append(" mRmqAckInterval: ")
                        .append(other.mRmqAckInterval).append('/').append(mRmqAckInterval);
            }
            if (other.mUseRmq2 != mUseRmq2) {
                sb.append(" mUseRmq2: ").append(other.mUseRmq2).append('/').append(mUseRmq2);
            }
            if (other.mSupportRmqAndRmq2 != mSupportRmqAndRmq2) {
                sb.append(" mSupportRmqAndRmq2: ")
                        .append(other.mSupportRmqAndRmq2).append('/').append(mSupportRmqAndRmq2);
            }
            if (other.mRmq2IncludeStreamId != mRmq2IncludeStreamId) {
                sb.append(" mRmq2IncludeStreamId: ")
                        .append(other.mRmq2IncludeStreamId).append('/').append(mRmq2IncludeStreamId);
            }
            if (!isLoginSettingMatch) {
                sb.append(" loginSetting ");
            }
            String out = sb.toString();
            if (TextUtils.isEmpty(out)) {
                Log.d("GTalkService", "[Account] connectionSettingsMatch: no material changes");
            } else {
                Log.d("GTalkService", out);
            }
        }

        // Only these seven checks decide the result. Username, device id, auth token, reconnect
        // and heartbeat timings, the clock-skew threshold and the history limit are never
        // compared.
        return hostMatch
               && isLoginSettingMatch
                && other.mPort == mPort
                && other.mRmqAckInterval == mRmqAckInterval
                && other.mUseRmq2 == mUseRmq2
                && other.mSupportRmqAndRmq2 == mSupportRmqAndRmq2
                && other.mRmq2IncludeStreamId == mRmq2IncludeStreamId;
    }

    /**
     * Compares sizes first, then looks up each key of this map in the other and compares the two
     * values, treating two nulls as equal. The loop stops at the first difference. For {a=1,b=2}
     * against {a=1,b=3}, the sizes match, a matches, and b gives false. Both accounts' maps must
     * be non-null.
     */
    private boolean loginSettingsMatch(Account other) {
        boolean match = true;
        Map<String, String> otherLoginSetting = other.getLoginSettings();
        Set<String> names = mLoginSettings.keySet();
        Set<String> otherNames = otherLoginSetting.keySet();
        if (names.size() != otherNames.size()) return false;
        for (String name : names) {
            String value = mLoginSettings.get(name);
            String otherValue = otherLoginSetting.get(name);
            if (value == null || otherValue == null) {
                if (value != otherValue) {
                    match = false;
                    break;
                }
            } else if (!value.equals(otherValue)) {
                match = false;
                break;
            }
        }
        return match;
    }

    /**
     * For debugging.
     *
     * @return the string rep of this object.
     */
    @Override
    public String toString() {
        // Leaves out the auth token, the login settings, the wifi heartbeat interval, the
        // clock-skew threshold and the history limit.
        String s = " mName=" + mName;
        String s1 = " mHost=" + mHost;
        String s2 = " mPort=" + mPort;
        String s3 = " mDomain=" + mDomain;
        String s4 = " mUsername=" + mUsername;
        String s5 = " mDeviceId=" + mDeviceId;

        String s6 = " mRmqAckInterval=" + mRmqAckInterval;
        String s7 = " mUseRmq2=" + mUseRmq2;
        String s8 = " mSupportRmqAndRmq2=" + mSupportRmqAndRmq2;
        String s9 = " mRmq2IncludeStreamId=" + mRmq2IncludeStreamId;
        String s10 = " mMinReconnectDelay=" + mMinReconnectDelayShort;
        String s11 = " mReconnectVariantShort=" + mReconnectVariantShort;
        String s12 = " mMinReconnectDelayLong=" + mMinReconnectDelayLong;
        String s13 = " mReconnectVariantLong=" + mReconnectVariantLong;
        String s14 = " mMaxReconnectDelay=" + mMaxReconnectDelay;
        String s15 = " mShortNetworkDowntime=" + mShortNetworkDowntime;
        String s16 = " mActiveHeartbeatInterval=" + mActiveHeartbeatInterval;
        String s17 = " mIdleHeartbeatInterval=" + mIdleHeartbeatInterval;
        String s18 = " mSyncHeartbeatInterval=" + mSyncHeartbeatInterval;
        String s19 = " mNosyncHeartbeatInterval=" + mNosyncHeartbeatInterval;
        String s20 = " mHeartbeatAckTimeout=" + mHeartbeatAckTimeout;

        String retVal = "Account:" + s + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 +
            s9 + s10 + s11 + s12 + s13 + s14 + s15 + s16 + s17 + s18 + s19 + s20;
        return retVal;
    }

    /**
     * Reads every setting from Gservices through the service's ContentResolver, using the given
     * default where Gservices supplies no value, then delegates to createGTalkAccount. Returns
     * null when construction fails, for example when deviceId is null.
     */
    public static Account createAccountFromSettings(GTalkService gTalkService,
            String userName, String authToken, String deviceId) {
        ContentResolver cr = gTalkService.getContentResolver();
        String hostName = Gservices.getString(cr, "gtalk_hostname");
        // TextUtils.isEmpty treats both null and an empty string as missing, so either falls back
        // to the built-in host name.
        if (TextUtils.isEmpty(hostName)) {
            if (Log.isLoggable("GTalkService", Log.DEBUG)) {
                Log.d("GTalkService", "createAccountFromSettings: gservices has no hostname!");
            }
            hostName = "mtalk.google.com";
        }
        int port = Gservices.getInt(cr, "gtalk_secure_port", 5228);
        int rmqAckInterval = Gservices.getInt(cr, "gtalk_rmq_ack_interval", 10);
        // The reconnect defaults are 15000 and 15000 for the short pair and 30000 and 90000 for
        // the long pair, in the same unit as the other timing values.
        int minReconnectDelayShort = Gservices.getInt(cr, "gtalk_min_reconnect_delay_short", 15000);
        int reconnectVariantShort = Gservices.getInt(cr, "gtalk_reconnect_variant_short", 15000);
        int minReconnectDelayLong = Gservices.getInt(cr, "gtalk_min_reconnect_delay_long", 30000);
        int reconnectVariantLong = Gservices.getInt(cr, "gtalk_reconnect_variant_long", 90000);
        int shortNetworkDowntime = Gservices.getInt(cr, "gtalk_short_network_downtime", 45 * 60 * 1000);
        int maxReconnectDelay = Gservices.getInt(cr, "gtalk_max_reconnect_delay", 10 * 60 * 1000);
        int activeHeartbeatInterval = Gservices.getInt(cr, "gtalk_active_heartbeat_ping_interval_ms", 7 * 60 * 1000 + 30 * 1000);
        int idleHeartbeatInterval = Gservices.getInt(cr, "gtalk_heartbeat_ping_interval_ms", 15 * 60 * 1000);
        int syncHeartbeatInterval = Gservices.getInt(cr, "gtalk_sync_heartbeat_ping_interval_ms", 15 * 60 * 1000);
        int nosyncHeartbeatInterval = Gservices.getInt(cr, "gtalk_nosync_heartbeat_ping_interval_ms", 28 * 60 * 1000);
        int wifiHeartbeatInterval = Gservices.getInt(cr, "gtalk_wifi_max_heartbeat_ping_interval_ms", 15 * 60 * 1000);
        int heartbeatAckTimeout = Gservices.getInt(cr, "gtalk_heartbeat_ack_timeout_ms", 60 * 1000);

        // The defaults turn RMQ2 and dual support on and leave stream-id inclusion off.
        boolean useRmq2Enabled = Gservices.getBoolean(cr, "gtalk_rmq2", true);
        boolean supportRmqAndRmq2 = Gservices.getBoolean(cr, "gtalk_support_rmq_and_rmq2", true);
        boolean rmq2IncludeStreamId = Gservices.getBoolean(cr, "gtalk_rmq2_include_stream_id", false);
        // Read with getLong because the field is a long; the default is 30000.
        long clockSkew = Gservices.getLong(cr, "gtalk_clock_skew_threshold_ms", 30000L);
        int maxConnectionHistoryRecords = Gservices.getInt(cr, "gtalk_max_conn_history_records", 10);
                        
        // Gservices entries prefixed with "gtalk:" are passed on as login settings, minus the prefix
        Map<String, String> loginSettings = new HashMap<String, String>();
        // Every matching entry is copied, so the number of login settings follows whatever
        // Gservices holds under the prefix, including none, which gives an empty map.
        Map <String, String> expSettings = Gservices.getStringsByPrefix(cr, "gtalk:");
        Set<String> names = expSettings.keySet();
        for (String name : names) {
            String value = expSettings.get(name);
            if (LogTag.sVerbose) {
                Log.d("GTalkService", "[Account] createAccountFromSettings: expSetting name=" + name
                        + ", val=" + value);
            }
            // Strips the six-character prefix, so an entry named gtalk:foo is stored under foo.
            // This relies on each returned key starting with the prefix.
            loginSettings.put(name.substring("gtalk:".length()), value);
        }

        // May be null if the constructor threw; the caller receives that null unchanged.
        Account account =
                createGTalkAccount(gTalkService,
                        hostName,
                        port,
                        rmqAckInterval,
                        minReconnectDelayShort,
                        reconnectVariantShort,
                        minReconnectDelayLong,
                        reconnectVariantLong,
                        maxReconnectDelay,
                        shortNetworkDowntime,
                        activeHeartbeatInterval,
                        idleHeartbeatInterval,
                        syncHeartbeatInterval,
                        nosyncHeartbeatInterval,
                        wifiHeartbeatInterval,
                        heartbeatAckTimeout,
                        userName,
                        authToken,
                        deviceId,
                        useRmq2Enabled,
                        supportRmqAndRmq2,
                        rmq2IncludeStreamId,
                        clockSkew,
                        maxConnectionHistoryRecords,
                        loginSettings);
        return account;
    }
}
