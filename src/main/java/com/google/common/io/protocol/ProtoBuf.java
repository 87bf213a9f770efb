/*
 * Holds a protocol buffer message as lists of values per tag, parses the binary wire format into
 * it and writes it back. Parsing keeps numbers as Long and length-delimited data as raw byte
 * arrays; getString and getProtoBuf decode those bytes only when asked and store the result in
 * place. The optional ProtoBufType supplies defaults for absent tags, the layout of nested
 * messages and the wire type chosen by outputTo. Output goes in ascending tag order because the
 * values sit in a TreeMap.
 */
package com.google.common.io.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A protocol buffer message over a {@link ProtoBufType} layout. Values keep the form they were
 * set or read in (Long for numbers, byte[] for length-delimited fields until read as text or as
 * a message, String, ProtoBuf) and are written on the wire as the layout says.
 */
public class ProtoBuf {
    /**
     * Wire type numbers, the low three bits of every field key.
     */
    private static final int VARINT = 0, FIXED64 = 1, LENGTH = 2, START_GROUP = 3,
            END_GROUP = 4, FIXED32 = 5;

    private final ProtoBufType mType;
    /**
     * Tag to values in arrival order; a repeated field has several entries, a single field one.
     */
    private final Map<Integer, List<Object>> mValues = new TreeMap<Integer, List<Object>>();

    public ProtoBuf(ProtoBufType type) {
        mType = type;
    }

    public ProtoBufType getType() {
        return mType;
    }

    public boolean has(int tag) {
        return getCount(tag) > 0;
    }

    public int getCount(int tag) {
        List<Object> values = mValues.get(tag);
        return values == null ? 0 : values.size();
    }

    private Object get(int tag, int index) {
        // With nothing stored, index 0 falls back to the type's data for the tag; any other index
        // still throws below.
        if (!has(tag) && index == 0 && mType != null && mType.getData(tag) != null) {
            return mType.getData(tag);
        }
        if (index >= getCount(tag)) {
            throw new IllegalArgumentException("No value " + index + " for tag " + tag);
        }
        return mValues.get(tag).get(index);
    }

    private void set(int tag, int index, Object value) {
        mValues.get(tag).set(index, value);
    }

    public long getLong(int tag) {
        return getLong(tag, 0);
    }

    public long getLong(int tag, int index) {
        Object value = get(tag, index);
        // A stored or default value may be a Boolean, read as 1 or 0; any other value must be a
        // Number or this throws ClassCastException.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
    }

    public int getInt(int tag) {
        return (int) getLong(tag, 0);
    }

    public int getInt(int tag, int index) {
        return (int) getLong(tag, index);
    }

    public boolean getBool(int tag) {
        return getLong(tag, 0) != 0;
    }

    public String getString(int tag) {
        return getString(tag, 0);
    }

    public String getString(int tag, int index) {
        Object value = get(tag, index);
        // Parsed strings arrive as UTF-8 bytes; the decoded String replaces them, so later reads
        // skip decoding.
        if (value instanceof byte[]) {
            value = new String((byte[]) value, StandardCharsets.UTF_8);
            set(tag, index, value);
        }
        return (String) value;
    }

    public byte[] getBytes(int tag) {
        return getBytes(tag, 0);
    }

    public byte[] getBytes(int tag, int index) {
        Object value = get(tag, index);
        // Strings set by the caller are encoded again on each call.
        return value instanceof String
                ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
    }

    public ProtoBuf getProtoBuf(int tag) {
        return getProtoBuf(tag, 0);
    }

    public ProtoBuf getProtoBuf(int tag, int index) {
        Object value = get(tag, index);
        // Nested messages stay as raw bytes until first read; they are then parsed with the tag's
        // type from the layout and cached, so later calls return the same ProtoBuf object.
        if (value instanceof byte[]) {
            ProtoBuf message = new ProtoBuf(
                    mType == null ? null : (ProtoBufType) mType.getData(tag));
            try {
                message.parse(new ByteArrayInputStream((byte[]) value), -1);
            } catch (IOException e) {
                // A malformed nested message surfaces as an unchecked exception because getters do
                // not declare IOException.
                throw new RuntimeException(e);
            }
            set(tag, index, message);
            value = message;
        }
        return (ProtoBuf) value;
    }

    private void put(int tag, Object value, boolean append) {
        List<Object> values = mValues.get(tag);
        // A set replaces the whole list with a single value; an add keeps earlier values. Parsing
        // always adds, so repeated tags accumulate.
        if (values == null || !append) {
            values = new ArrayList<Object>();
            mValues.put(tag, values);
        }
        values.add(value);
    }

    public void setLong(int tag, long value) {
        put(tag, value, false);
    }

    public void setInt(int tag, int value) {
        put(tag, (long) value, false);
    }

    public void setBool(int tag, boolean value) {
        put(tag, value ? 1L : 0L, false);
    }

    public void setString(int tag, String value) {
        put(tag, value, false);
    }

    public void setBytes(int tag, byte[] value) {
        put(tag, value, false);
    }

    public void setProtoBuf(int tag, ProtoBuf value) {
        put(tag, value, false);
    }

    public void addLong(int tag, long value) {
        put(tag, value, true);
    }

    public void addString(int tag, String value) {
        put(tag, value, true);
    }

    public void addProtoBuf(int tag, ProtoBuf value) {
        put(tag, value, true);
    }

    /** Reads fields until the end of the stream, adding them to this message. */
    public ProtoBuf parse(InputStream in) throws IOException {
        parse(in, -1);
        return this;
    }

    public ProtoBuf parse(byte[] data) throws IOException {
        return parse(new ByteArrayInputStream(data));
    }

    /** Reads fields up to the end group of the given tag, or to the end of the stream for -1. */
    private void parse(InputStream in, int groupTag) throws IOException {
        while (true) {
            // End of stream is accepted only at a key boundary of the top-level message; inside a
            // group, or mid-field, it throws EOFException.
            long key = readVarint(in, groupTag == -1);
            if (key == -1) {
                return;
            }
            // The key packs tag and wire type: key 10 (0x0A) gives tag 1 and wire type 2,
            // length-delimited.
            int tag = (int) (key >>> 3);
            Object value;
            switch ((int) key & 7) {
                case VARINT:
                    value = readVarint(in, false);
                    break;
                case FIXED64:
                    value = readFixed(in, 8);
                    break;
                case LENGTH:
                    // The length varint is cast to int; the bytes are copied unparsed and decoded
                    // later by the getters.
                    byte[] data = new byte[(int) readVarint(in, false)];
                    readFully(in, data);
                    value = data;
                    break;
                case START_GROUP:
                    ProtoBuf group = new ProtoBuf(
                            mType == null ? null : (ProtoBufType) mType.getData(tag));
                    // The nested group reads from the same stream until its matching end-group
                    // key.
                    group.parse(in, tag);
                    value = group;
                    break;
                case END_GROUP:
                    // An end-group key must close the group being read; at the top level groupTag
                    // is -1, so any end-group key fails.
                    if (tag != groupTag) {
                        throw new IOException("Unexpected end of group " + tag);
                    }
                    return;
                case FIXED32:
                    value = readFixed(in, 4);
                    break;
                default:
                    throw new IOException("Unknown wire type in key " + key);
            }
            put(tag, value, true);
        }
    }

    /** Reads a varint; -1 at a clean end of the stream when {@code eofAllowed}. */
    private static long readVarint(InputStream in, boolean eofAllowed) throws IOException {
        long result = 0;
        // Seven bits per byte, least significant first, until a byte without the high bit.
        // Example: 0xAC 0x02 gives 44 | 2 << 7 = 300.
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b == -1) {
                if (shift == 0 && eofAllowed) {
                    return -1;
                }
                throw new EOFException();
            }
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
    }

    private static long readFixed(InputStream in, int size) throws IOException {
        byte[] bytes = new byte[size];
        readFully(in, bytes);
        long result = 0;
        // Little-endian: the last byte is shifted in first and ends up highest. Bytes 01 00 00 00
        // give 1; four-byte values come back unsigned in a long.
        for (int i = size - 1; i >= 0; i--) {
            result = (result << 8) | (bytes[i] & 0xff);
        }
        return result;
    }

    private static void readFully(InputStream in, byte[] data) throws IOException {
        // InputStream.read may return fewer bytes than asked for, so this loops until the buffer
        // is full or the stream ends.
        for (int read = 0; read < data.length; ) {
            int n = in.read(data, read, data.length - read);
            if (n == -1) {
                throw new EOFException();
            }
            read += n;
        }
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        outputTo(out);
        return out.toByteArray();
    }

    public void outputTo(OutputStream out) throws IOException {
        for (Map.Entry<Integer, List<Object>> entry : mValues.entrySet()) {
            int tag = entry.getKey();
            // Without a layout every tag counts as type 0, so Long values go out as varints and
            // everything else as length-delimited data.
            int type = mType == null ? 0 : mType.getType(tag);
            for (Object value : entry.getValue()) {
                // A ProtoBuf under type 26 is written as a group between start and end keys; under
                // other types it goes out as length-delimited bytes below.
                if (type == 26 && value instanceof ProtoBuf) {
                    writeVarint(out, tag << 3 | START_GROUP);
                    ((ProtoBuf) value).outputTo(out);
                    writeVarint(out, tag << 3 | END_GROUP);
                } else if (value instanceof Long && (type == 17 || type == 22 || type == 32)) {
                    writeVarint(out, tag << 3 | FIXED64);
                    writeFixed(out, (Long) value, 8);
                } else if (value instanceof Long && (type == 18 || type == 23 || type == 31)) {
                    writeVarint(out, tag << 3 | FIXED32);
                    writeFixed(out, (Long) value, 4);
                } else if (value instanceof Long) {
                    writeVarint(out, tag << 3 | VARINT);
                    writeVarint(out, (Long) value);
                } else {
                    // Nested messages are serialized on every write, and Strings are encoded as
                    // UTF-8 again each time.
                    byte[] data = value instanceof ProtoBuf ? ((ProtoBuf) value).toByteArray()
                            : value instanceof String
                            ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
                    writeVarint(out, tag << 3 | LENGTH);
                    writeVarint(out, data.length);
                    out.write(data);
                }
            }
        }
    }

    private static void writeVarint(OutputStream out, long value) throws IOException {
        // Writes seven bits per byte with the high bit marking more to come; 300 becomes 0xAC
        // 0x02. The unsigned shift ends the loop for negative values after ten bytes.
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static void writeFixed(OutputStream out, long value, int size) throws IOException {
        // Little-endian low bytes only; with size 4 any bits above the lowest 32 are dropped.
        for (int i = 0; i < size; i++) {
            out.write((int) (value >>> (8 * i)) & 0xff);
        }
    }
}
