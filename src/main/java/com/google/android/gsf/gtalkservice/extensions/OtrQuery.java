package com.google.android.gsf.gtalkservice.extensions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The off-the-record settings ("query", google:nosave): for each contact whether chats with it
 * are kept off the record, and the etag of the list.
 */
public class OtrQuery extends IQ {
    private String mEtag;
    private final Map<String, Boolean> mItems = new LinkedHashMap<String, Boolean>();

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    /** Off the record, by contact. */
    public Map<String, Boolean> getItems() {
        return mItems;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"google:nosave\"");
        if (mEtag != null) {
            buf.append(" etag=\"").append(StringUtils.escapeForXML(mEtag)).append('"');
        }
        buf.append('>');
        for (Map.Entry<String, Boolean> item : mItems.entrySet()) {
            buf.append("<item jid=\"").append(StringUtils.escapeForXML(item.getKey()))
                    .append("\" value=\"").append(item.getValue() ? "enabled" : "disabled")
                    .append("\"/>");
        }
        return buf.append("</query>").toString();
    }
}
