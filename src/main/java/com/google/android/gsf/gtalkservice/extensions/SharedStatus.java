/*
 * Holds the user's shared status in both directions. SharedStatusProvider fills a RESULT through
 * the package-private setters, while the Presence constructor builds a SET to send.
 * getChildElementXML writes status, show, lists and invisible only for a SET; any other type
 * writes just the empty versioned query element. Code outside the package can only read the
 * server's limits.
 */
package com.google.android.gsf.gtalkservice.extensions;

import com.google.android.gtalkservice.Presence;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The status the user shares among clients ("query", google:shared-status): the current status
 * and show, whether invisible, the user's custom status lists for available and busy, and the
 * server's limits.
 */
public class SharedStatus extends IQ {
    private int mStatusMax;
    private int mStatusListMax;
    private int mStatusListContentsMax;
    /**
     * This is boxed so that a missing status-min-ver attribute stays distinct from 0;
     * hasStatusMinVersion tests it.
     */
    private Integer mStatusMinVersion;
    private final List<String> mDefaultStatusList = new ArrayList<String>();
    private final List<String> mDndStatusList = new ArrayList<String>();
    private String mShow;
    private String mStatus;
    private boolean mInvisible;

    public SharedStatus(IQ.Type type) {
        setType(type);
    }

    /** Sets the shared status to a presence of the user. */
    public SharedStatus(Presence presence) {
        setType(Type.SET);
        mStatus = presence.getStatus();
        // Any show other than DND is shared as "default".
        mShow = presence.getShow() == Presence.Show.DND ? "dnd" : "default";
        mInvisible = presence.isInvisible();
        // The strings are added to this object's own lists, so later changes to these lists don't
        // touch the presence's.
        mDefaultStatusList.addAll(presence.getDefaultStatusList());
        mDndStatusList.addAll(presence.getDndStatusList());
    }

    /** 0 when the server gave none, as for the two list limits. */
    public int getStatusMax() {
        return mStatusMax;
    }

    public int getStatusListMax() {
        return mStatusListMax;
    }

    public int getStatusListContentsMax() {
        return mStatusListContentsMax;
    }

    public boolean hasStatusMinVersion() {
        return mStatusMinVersion != null;
    }

    public int getStatusMinVersion() {
        // Returns 0 when no minimum was given; use hasStatusMinVersion to tell that apart from a
        // real 0.
        return mStatusMinVersion != null ? mStatusMinVersion : 0;
    }

    public List<String> getDefaultStatusList() {
        return mDefaultStatusList;
    }

    public List<String> getDndStatusList() {
        return mDndStatusList;
    }

    public String getShow() {
        return mShow;
    }

    public String getStatus() {
        return mStatus;
    }

    public boolean isInvisible() {
        return mInvisible;
    }

    /**
     * This is package-private, so only code in this package, such as SharedStatusProvider, sets
     * the limits; statusMinVersion may be null for none.
     */
    void setLimits(int statusMax, int statusListMax, int statusListContentsMax,
            Integer statusMinVersion) {
        mStatusMax = statusMax;
        mStatusListMax = statusListMax;
        mStatusListContentsMax = statusListContentsMax;
        mStatusMinVersion = statusMinVersion;
    }

    void setShow(String show) {
        mShow = show;
    }

    void setStatus(String status) {
        mStatus = status;
    }

    void setInvisible(boolean invisible) {
        mInvisible = invisible;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"google:shared-status\" version=\"2\"");
        // Any type but SET carries no content; a GET, for example, becomes <query
        // xmlns="google:shared-status" version="2"/>.
        if (getType() != Type.SET) {
            return buf.append("/>").toString();
        }
        buf.append('>');
        // Status is optional and XML-escaped, while show is always written and is not escaped.
        if (mStatus != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(mStatus)).append("</status>");
        }
        buf.append("<show>").append(mShow).append("</show>");
        appendStatusList(buf, "default", mDefaultStatusList);
        appendStatusList(buf, "dnd", mDndStatusList);
        // Invisible is always written, as "true" or "false", after both lists.
        buf.append("<invisible value=\"").append(mInvisible).append("\"/>");
        return buf.append("</query>").toString();
    }

    private static void appendStatusList(StringBuilder buf, String show, List<String> list) {
        // An empty list writes nothing. The dnd list [Lunch] writes <status-list
        // show="dnd"><status>Lunch</status></status-list>.
        if (!list.isEmpty()) {
            buf.append("<status-list show=\"").append(show).append("\">");
            for (String status : list) {
                buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
            }
            buf.append("</status-list>");
        }
    }
}
