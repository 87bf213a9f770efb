/*
 * A mutable presence that crosses processes through CREATOR and is copied locally by the copy
 * constructor. setStatus(Show, String) keeps each status list newest first, free of repeats and,
 * when mStatusListMax is positive, no longer than that limit. equals compares every field;
 * hashCode uses only some of them, so equal objects still hash alike. writeToParcel and
 * createFromParcel must keep the same field order.
 */
package com.google.android.gtalkservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The user's own presence: availability, show, status text, invisibility and capabilities
 * (bits 1 voice, 2 video, 4 camera, 8 group chat), with the shared status lists and limits the
 * server gives (a status list for AVAILABLE and one for DND, newest first).
 */
public class Presence implements Parcelable {
    public enum Show { NONE, AVAILABLE, AWAY, EXTENDED_AWAY, DND }

    /**
     * Unavailable, Show.NONE, no status text and no capabilities.
     */
    public static final Presence OFFLINE = new Presence();

    private boolean mAvailable;
    private Show mShow;
    private String mStatus;
    private boolean mInvisible;
    private boolean mAllowInvisibility;
    /**
     * A bit set: 1 voice, 2 video, 4 camera, 8 group chat; several bits can be set together.
     */
    private int mCapabilities;
    /**
     * mStatusMax and mStatusListContentsMax are only stored, compared and parceled here;
     * mStatusListMax is also applied, in setStatus.
     */
    private int mStatusMax;
    private int mStatusListMax;
    private int mStatusListContentsMax;
    /**
     * Both lists are created here and never replaced: the copy constructor and createFromParcel
     * fill them in place, and the getters return these same lists.
     */
    private List<String> mDefaultStatusList = new ArrayList<String>();
    private List<String> mDndStatusList = new ArrayList<String>();

    public Presence() {
        this(false, Show.NONE, null, 0);
    }

    public Presence(boolean available, Show show, String status, int capabilities) {
        mAvailable = available;
        mShow = show;
        mStatus = status;
        mCapabilities = capabilities;
    }

    public Presence(Presence other) {
        // The copy gets its own lists holding the same strings, so adding a status to one object
        // leaves the other unchanged.
        this(other.mAvailable, other.mShow, other.mStatus, other.mCapabilities);
        mInvisible = other.mInvisible;
        mAllowInvisibility = other.mAllowInvisibility;
        mStatusMax = other.mStatusMax;
        mStatusListMax = other.mStatusListMax;
        mStatusListContentsMax = other.mStatusListContentsMax;
        mDefaultStatusList.addAll(other.mDefaultStatusList);
        mDndStatusList.addAll(other.mDndStatusList);
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        mAvailable = available;
    }

    public Show getShow() {
        return mShow;
    }

    public void setShow(Show show) {
        mShow = show;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /** Puts a status first in the list of the given show (AVAILABLE or DND). */
    public void setStatus(Show show, String status) {
        // Any show other than DND, AWAY included, goes to the default list.
        List<String> list = show == Show.DND ? mDndStatusList : mDefaultStatusList;
        // Removing the status first moves a repeat to the front rather than adding it twice: [b,
        // a] with a becomes [a, b].
        list.remove(status);
        list.add(0, status);
        // The oldest entries are cut from the end. With a limit of 2, [a, b] with c becomes [c,
        // a]; a limit of 0 or less means no cap.
        while (mStatusListMax > 0 && list.size() > mStatusListMax) {
            list.remove(list.size() - 1);
        }
    }

    public List<String> getDefaultStatusList() {
        // This is the live list, so a caller's changes show up in this presence.
        return mDefaultStatusList;
    }

    public List<String> getDndStatusList() {
        return mDndStatusList;
    }

    public boolean isInvisible() {
        return mInvisible;
    }

    public void setInvisible(boolean invisible) {
        mInvisible = invisible;
    }

    public boolean allowInvisibility() {
        return mAllowInvisibility;
    }

    public void setAllowInvisibility(boolean allow) {
        mAllowInvisibility = allow;
    }

    public int getCapabilities() {
        return mCapabilities;
    }

    public void setCapabilities(int capabilities) {
        mCapabilities = capabilities;
    }

    public int getStatusMax() {
        return mStatusMax;
    }

    public void setStatusMax(int max) {
        mStatusMax = max;
    }

    public int getStatusListMax() {
        return mStatusListMax;
    }

    public void setStatusListMax(int max) {
        mStatusListMax = max;
    }

    public int getStatusListContentsMax() {
        return mStatusListContentsMax;
    }

    public void setStatusListContentsMax(int max) {
        mStatusListContentsMax = max;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Presence)) {
            return false;
        }
        Presence p = (Presence) o;
        // Every field takes part, lists included, element by element and in order.
        return mAvailable == p.mAvailable && mShow == p.mShow && mInvisible == p.mInvisible
                && mAllowInvisibility == p.mAllowInvisibility && mCapabilities == p.mCapabilities
                && mStatusMax == p.mStatusMax && mStatusListMax == p.mStatusListMax
                && mStatusListContentsMax == p.mStatusListContentsMax
                && Objects.equals(mStatus, p.mStatus)
                && mDefaultStatusList.equals(p.mDefaultStatusList)
                && mDndStatusList.equals(p.mDndStatusList);
    }

    @Override
    public int hashCode() {
        // The hash uses a subset of the fields equals compares, so two equal presences always get
        // the same hash.
        return Objects.hash(mAvailable, mShow, mStatus, mInvisible, mCapabilities);
    }

    @Override
    public String toString() {
        if (!mAvailable) {
            return "UNAVAILABLE";
        }
        // Invisibility takes the place of the show. For example, available, AWAY and "Lunch" print
        // as AWAY "Lunch", and unavailable prints as UNAVAILABLE whatever the other fields hold.
        return (mInvisible ? "INVISIBLE" : mShow.toString())
                + (mStatus != null ? " \"" + mStatus + "\"" : "");
    }

    public String printDetails() {
        return toString() + ", caps=" + mCapabilities + ", allowInvisibility=" + mAllowInvisibility
                + ", statusMax=" + mStatusMax + ", statusListMax=" + mStatusListMax
                + ", statusListContentsMax=" + mStatusListContentsMax
                + ", default=" + mDefaultStatusList + ", dnd=" + mDndStatusList;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAvailable ? 1 : 0);
        // The show travels as its ordinal, so both ends must share the same order of Show
        // constants.
        dest.writeInt(mShow.ordinal());
        dest.writeString(mStatus);
        dest.writeInt(mCapabilities);
        dest.writeInt(mInvisible ? 1 : 0);
        dest.writeInt(mAllowInvisibility ? 1 : 0);
        dest.writeInt(mStatusMax);
        dest.writeInt(mStatusListMax);
        dest.writeInt(mStatusListContentsMax);
        dest.writeStringList(mDefaultStatusList);
        dest.writeStringList(mDndStatusList);
    }

    public static final Parcelable.Creator<Presence> CREATOR = new Parcelable.Creator<Presence>() {
        public Presence createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so these reads match the first four writes:
            // available, show ordinal, status, capabilities.
            Presence p = new Presence(in.readInt() != 0, Show.values()[in.readInt()],
                    in.readString(), in.readInt());
            p.mInvisible = in.readInt() != 0;
            p.mAllowInvisibility = in.readInt() != 0;
            p.mStatusMax = in.readInt();
            p.mStatusListMax = in.readInt();
            p.mStatusListContentsMax = in.readInt();
            // The lists are filled in place, in the new object's own lists, which start empty.
            in.readStringList(p.mDefaultStatusList);
            in.readStringList(p.mDndStatusList);
            return p;
        }

        public Presence[] newArray(int size) {
            return new Presence[size];
        }
    };
}
