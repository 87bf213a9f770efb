/*
 * An invitation is built once through the constructor; its fields are final and never change. It
 * crosses processes as a Parcel. The reason field is written and read with the others but has no
 * getter. writeToParcel and createFromParcel must keep one order: four strings, then the long.
 */
package com.google.android.gtalkservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An invitation to a group chat room, handed to the group chat invitation listeners.
 */
public class GroupChatInvitation implements Parcelable {
    private final String mRoomAddress;
    private final String mInviter;
    private final String mReason;
    private final String mPassword;
    /**
     * Written and read as the last value of the parcel.
     */
    private final long mGroupContactId;

    public GroupChatInvitation(String roomAddress, String inviter, String reason, String password,
            long groupContactId) {
        mRoomAddress = roomAddress;
        mInviter = inviter;
        mReason = reason;
        mPassword = password;
        mGroupContactId = groupContactId;
    }

    public String getRoomAddress() {
        return mRoomAddress;
    }

    public String getInviter() {
        return mInviter;
    }

    public String getPassword() {
        return mPassword;
    }

    public long getGroupContactId() {
        return mGroupContactId;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Order: room address, inviter, reason, password, then group contact id.
        dest.writeString(mRoomAddress);
        dest.writeString(mInviter);
        dest.writeString(mReason);
        dest.writeString(mPassword);
        dest.writeLong(mGroupContactId);
    }

    public static final Parcelable.Creator<GroupChatInvitation> CREATOR =
            new Parcelable.Creator<GroupChatInvitation>() {
                public GroupChatInvitation createFromParcel(Parcel in) {
                    // Java evaluates arguments left to right, so these reads fill the
                    // constructor's parameters in the order writeToParcel wrote them. Moving a
                    // field on either side alone would put values in the wrong fields.
                    return new GroupChatInvitation(in.readString(), in.readString(),
                            in.readString(), in.readString(), in.readLong());
                }

                public GroupChatInvitation[] newArray(int size) {
                    return new GroupChatInvitation[size];
                }
            };
}
