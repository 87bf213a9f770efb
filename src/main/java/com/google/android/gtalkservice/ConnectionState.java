/*
 * Holds one state code in a volatile field, so reads on any thread see the latest set. The
 * predicates and the names are derived from that code alone. It crosses processes as one int
 * through CREATOR.
 */
package com.google.android.gtalkservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a chat connection: 0 idle, 1 reconnect pending, 2 connecting, 3 logged in (the
 * connection is authenticated), 4 online (roster and presence requested).
 */
public class ConnectionState implements Parcelable {
    /**
     * The array index is the state code.
     */
    private static final String[] NAMES =
            { "IDLE", "PENDING_RECONNECT", "CONNECTING", "LOGGED_IN", "ONLINE" };

    private volatile int mState;

    public ConnectionState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public boolean isOnline() {
        // Only state 4 counts as online.
        return mState == 4;
    }

    public boolean isLoggedIn() {
        // Uses >= 3, so ONLINE counts as logged in, and so does any code above 4.
        return mState >= 3;
    }

    public boolean isPendingReconnect() {
        return mState == 1;
    }

    public static String toString(int state) {
        // A code outside 0 to 4, such as 5, gives "UNKNOWN(5)".
        return state >= 0 && state < NAMES.length ? NAMES[state] : "UNKNOWN(" + state + ")";
    }

    @Override
    public String toString() {
        return toString(mState);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The only field written; createFromParcel rebuilds the object from it.
        dest.writeInt(mState);
    }

    public static final Parcelable.Creator<ConnectionState> CREATOR =
            new Parcelable.Creator<ConnectionState>() {
                public ConnectionState createFromParcel(Parcel source) {
                    return new ConnectionState(source.readInt());
                }

                public ConnectionState[] newArray(int size) {
                    return new ConnectionState[size];
                }
            };
}
