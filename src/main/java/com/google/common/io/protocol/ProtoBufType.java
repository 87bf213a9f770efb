package com.google.common.io.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The layout of a protocol buffer message: for each tag, its type code (a label of 0x100
 * required, 0x200 optional or 0x400 repeated, or'ed with a type of 16 + the protobuf descriptor
 * type, e.g. 19 int64, 24 bool, 26 group, 27 message, 28 text) and its data (the nested layout of
 * a group or message, or the default value of a scalar). Layouts are compared by identity.
 */
public class ProtoBufType {
    private final Map<Integer, Integer> mTypes = new HashMap<Integer, Integer>();
    private final Map<Integer, Object> mData = new HashMap<Integer, Object>();
    private final String mName;

    public ProtoBufType() {
        this(null);
    }

    public ProtoBufType(String name) {
        mName = name;
    }

    public ProtoBufType addElement(int optionsAndType, int tag, Object data) {
        mTypes.put(tag, optionsAndType);
        mData.put(tag, data);
        return this;
    }

    /** The type of the tag without its label, or 0 when the layout does not name the tag. */
    public int getType(int tag) {
        Integer type = mTypes.get(tag);
        return type == null ? 0 : type & 0xff;
    }

    public Object getData(int tag) {
        return mData.get(tag);
    }

    @Override
    public String toString() {
        return mName != null ? mName : super.toString();
    }
}
