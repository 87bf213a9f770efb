/*
 * Holds one error code in a volatile field, so a code set on one thread is seen by readers on
 * others. Across processes it travels as a single int through CREATOR. The static helpers classify
 * or name a bare code without an instance.
 */
package com.google.android.gtalkservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The last error of a chat connection: 0 none, 1 no network, 2 connection failed, 3 unknown host,
 * 4 authentication failed, 5 authentication expired, 6 heartbeat timeout, 7 server failure,
 * 9 reset after a settings change, 10 unknown.
 */
public class ConnectionError implements Parcelable {
    /**
     * The array index is the code. Code 8 has no name, so toString(8) gives "UNKNOWN(8)".
     */
    private static final String[] NAMES = { "NONE", "NO_NETWORK", "CONNECTION_FAILED",
            "UNKNOWN_HOST", "AUTHENTICATION_FAILED", "AUTHENTICATION_EXPIRED", "HEARTBEAT_TIMEOUT",
            "SERVER_FAILED", null, "RESET_BY_SETTINGS", "UNKNOWN" };

    private volatile int mError;

    public ConnectionError(int error) {
        mError = error;
    }

    public int getError() {
        return mError;
    }

    public void setError(int error) {
        mError = error;
    }

    public static boolean isAuthenticationError(int error) {
        // Only codes 4 and 5 count as authentication errors.
        return error == 4 || error == 5;
    }

    public static String toString(int error) {
        // Out of range or unnamed: -1 gives "UNKNOWN(-1)".
        String name = error >= 0 && error < NAMES.length ? NAMES[error] : null;
        return name != null ? name : "UNKNOWN(" + error + ")";
    }

    @Override
    public String toString() {
        return toString(mError);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The single int written here is all that createFromParcel reads back.
        dest.writeInt(mError);
    }

    public static final Parcelable.Creator<ConnectionError> CREATOR =
            new Parcelable.Creator<ConnectionError>() {
                public ConnectionError createFromParcel(Parcel source) {
                    return new ConnectionError(source.readInt());
                }

                public ConnectionError[] newArray(int size) {
                    return new ConnectionError[size];
                }
            };
}
