/*
 * Gives read-only access to an intent from a check-in response: the action at tag 1, data URI at
 * 2, MIME type at 3, and the repeated extras at tag 5. Each has-method reports whether its string
 * field is present, so a caller can check it before reading.
 */
package com.google.android.gsf.checkin.proto;

import com.google.common.io.protocol.ProtoBuf;

/** A view of an intent sent by the check-in server ({@link CheckinMessageTypes#ANDROID_INTENT_PROTO}). */
public class Logs$AndroidIntentProto {
    /** A view of one extra of the intent: the group EXTRA. */
    public static class Extra {
        private final ProtoBuf mProto;

        Extra(ProtoBuf proto) {
            mProto = proto;
        }

        /**
         * An extra's name is tag 6 and its value tag 7 of the element read from tag 5.
         */
        public boolean hasName() {
            return mProto.has(6);
        }

        public String getName() {
            return mProto.getString(6);
        }

        public boolean hasValue() {
            return mProto.has(7);
        }

        public String getValue() {
            return mProto.getString(7);
        }
    }

    private final ProtoBuf mProto;

    public Logs$AndroidIntentProto(ProtoBuf proto) {
        mProto = proto;
    }

    public boolean hasAction() {
        return mProto.has(1);
    }

    public String getAction() {
        return mProto.getString(1);
    }

    public boolean hasDataUri() {
        return mProto.has(2);
    }

    public String getDataUri() {
        return mProto.getString(2);
    }

    public boolean hasMimeType() {
        return mProto.has(3);
    }

    public String getMimeType() {
        return mProto.getString(3);
    }

    public int getExtraCount() {
        return mProto.getCount(5);
    }

    /**
     * Wraps the extra at this index, which must be below getExtraCount.
     */
    public Extra getExtra(int index) {
        return new Extra(mProto.getProtoBuf(5, index));
    }
}
