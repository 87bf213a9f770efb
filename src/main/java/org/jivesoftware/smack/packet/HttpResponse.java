package org.jivesoftware.smack.packet;

/**
 * The server's answer to an {@link HttpRequest}, under the request's packet id.
 */
public class HttpResponse extends Packet {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String toXML() {
        return startXML("http-response").append(" length=\"")
                .append(data != null ? data.length : 0).append("\"/>").toString();
    }
}
