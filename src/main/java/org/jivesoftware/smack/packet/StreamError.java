package org.jivesoftware.smack.packet;

/**
 * An error that ends the stream, such as "host-unknown".
 */
public class StreamError {
    private final String code;
    private final String text;

    public StreamError(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        return text != null ? code + " (" + text + ")" : code;
    }
}
