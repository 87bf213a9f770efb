package com.google.android.gsf.gtalkservice.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * The server's list of the persistent ids it received (RMQ2): the device drops those from its
 * queue and sends the rest again.
 */
public class SelectiveAck extends IQ {
    private final List<String> mIds = new ArrayList<String>();

    public List<String> getIdList() {
        return mIds;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<selective-ack xmlns=\"google:mobile:rmq2\">");
        for (String id : mIds) {
            buf.append("<id>").append(id).append("</id>");
        }
        return buf.append("</selective-ack>").toString();
    }
}
