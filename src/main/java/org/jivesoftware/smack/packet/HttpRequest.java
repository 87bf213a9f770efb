package org.jivesoftware.smack.packet;

import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

/**
 * An HTTP request tunnelled through the chat connection; the server answers with an
 * {@link HttpResponse} of the same packet id.
 */
public class HttpRequest extends Packet {
    private final byte[] data;

    public HttpRequest(byte[] data) {
        this.data = data;
    }

    public String toXML() {
        return startXML("http-request").append(" length=\"").append(data.length).append("\"/>")
                .toString();
    }

    public ProtoBuf toProtoBuf() {
        ProtoBuf pb = new ProtoBuf(GtalkCoreMessageTypes.HTTP_REQUEST);
        pb.setString(1, getPacketID());
        pb.setBytes(2, data);
        if (getRmq2Id() != null) {
            pb.setString(4, getRmq2Id());
        }
        return pb;
    }
}
