package com.google.android.gsf.checkin.proto;

import com.google.common.io.protocol.ProtoBuf;

import java.nio.charset.StandardCharsets;

/** A view of one setting of a check-in response ({@link CheckinMessageTypes#GSERVICES_SETTING}). */
public class Checkin$GservicesSetting {
    /** The bytes of a name or value. */
    public static class Bytes {
        private final byte[] mData;

        Bytes(byte[] data) {
            mData = data;
        }

        public String toStringUtf8() {
            return new String(mData, StandardCharsets.UTF_8);
        }
    }

    private final ProtoBuf mProto;

    public Checkin$GservicesSetting(ProtoBuf proto) {
        mProto = proto;
    }

    public Bytes getName() {
        return new Bytes(mProto.getBytes(1));
    }

    public Bytes getValue() {
        return new Bytes(mProto.getBytes(2));
    }
}
