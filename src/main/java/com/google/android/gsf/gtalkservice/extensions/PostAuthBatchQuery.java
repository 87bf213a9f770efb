package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Sent right after the login: whether the user goes online, the device's idle state and client
 * details, and the etags of the data the device has. An online query asks the server for the
 * roster, the presences, the shared status and the user's vCard; the vCard comes as the RESULT
 * of the stanza id named here.
 */
public class PostAuthBatchQuery extends IQ {
    private boolean mIsOnline;
    private boolean mDeviceIdle;
    private boolean mShowMobileIndicator;
    private String mRosterEtag;
    private String mOtrEtag;
    private int mSharedStatusVersion;
    private String mVCardQueryStanzaId;
    private int mCapabilities;
    private String mAvatarHash;

    public PostAuthBatchQuery() {
        setType(Type.SET);
    }

    public void setIsOnline(boolean isOnline) {
        mIsOnline = isOnline;
    }

    public void setDeviceIdle(boolean idle) {
        mDeviceIdle = idle;
    }

    public void setShowMobileIndicator(boolean show) {
        mShowMobileIndicator = show;
    }

    public void setRosterEtag(String etag) {
        mRosterEtag = etag;
    }

    public void setOtrEtag(String etag) {
        mOtrEtag = etag;
    }

    public void setSharedStatusVersion(int version) {
        mSharedStatusVersion = version;
    }

    public void setVCardQUeryStanzaId(String id) {
        mVCardQueryStanzaId = id;
    }

    public void setCapabilities(int capabilities) {
        mCapabilities = capabilities;
    }

    public void setAvatarHash(String hash) {
        mAvatarHash = hash;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<batch xmlns=\"google:mobile:post-auth\"");
        buf.append(" online=\"").append(mIsOnline).append('"');
        buf.append(" idle=\"").append(mDeviceIdle).append('"');
        buf.append(" mobile-indicator=\"").append(mShowMobileIndicator).append('"');
        buf.append(" shared-status-version=\"").append(mSharedStatusVersion).append('"');
        buf.append(" caps=\"").append(mCapabilities).append('"');
        appendAttribute(buf, "roster-etag", mRosterEtag);
        appendAttribute(buf, "otr-etag", mOtrEtag);
        appendAttribute(buf, "vcard-query-id", mVCardQueryStanzaId);
        appendAttribute(buf, "avatar-hash", mAvatarHash);
        return buf.append("/>").toString();
    }

    private static void appendAttribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value))
                    .append('"');
        }
    }
}
