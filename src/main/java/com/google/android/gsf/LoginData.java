/*
 * A mutable bag of public fields for one sign-in attempt, filled partly by the caller and partly
 * by whoever handles the reply. The copy constructor copies every field, but the captcha byte
 * array stays shared between the two objects. writeToParcel and readFromParcel must handle the
 * same fields in the same order, and status travels as its enum name.
 */
package com.google.android.gsf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sign-in attempt: what the user or the account store gives (name, password, service, flags,
 * captcha answer) and what the sign-in server answers (status, tokens, captcha, raw reply).
 * Passed between the login service, its screens and the setup screens, in-process and over
 * IGoogleLoginService.
 */
public class LoginData implements Parcelable {

    /** The outcome of an attempt; null until one is made. */
    public enum Status {
        /**
         * Constants travel by name, so renaming one makes valueOf fail on the other side of a
         * parcel.
         */
        SUCCESS,
        LOGIN_FAIL,
        CAPTCHA,
        OAUTH_MIGRATION_REQUIRED,
        BAD_REQUEST,
        SERVER_ERROR,
        NETWORK_ERROR,
        CANCELLED,
        NO_GMAIL,
        BAD_USERNAME,
        MISSING_APPS,
        DMAGENT,
        DELETED_GMAIL
    }

    public String mUsername;
    public String mPassword;
    public String mEncryptedPassword;
    public String mService;
    public String mAuthtoken;
    public String mSid;
    public String mOAuthAccessToken;
    public String mCaptchaToken;
    public String mCaptchaAnswer;
    public byte[] mCaptchaData;
    /**
     * Written and read as a plain int; its bits are not interpreted here.
     */
    public int mFlags;
    public Status mStatus;
    public String mJsonString;

    public LoginData() {
    }

    public LoginData(LoginData other) {
        mUsername = other.mUsername;
        mPassword = other.mPassword;
        mEncryptedPassword = other.mEncryptedPassword;
        mService = other.mService;
        mAuthtoken = other.mAuthtoken;
        mSid = other.mSid;
        mOAuthAccessToken = other.mOAuthAccessToken;
        mCaptchaToken = other.mCaptchaToken;
        mCaptchaAnswer = other.mCaptchaAnswer;
        // The array reference is copied, so both objects see later changes to its bytes.
        mCaptchaData = other.mCaptchaData;
        mFlags = other.mFlags;
        mStatus = other.mStatus;
        mJsonString = other.mJsonString;
    }

    /** For logs: everything but the secrets. */
    public String dump() {
        // Password, encrypted password, tokens and captcha answer are left out; only their
        // presence or size is shown.
        return "username: " + mUsername + "\nservice: " + mService + "\nflags: " + mFlags
                + "\nstatus: " + mStatus + "\npassword set: " + (mPassword != null)
                + "\nauthtoken set: " + (mAuthtoken != null)
                + "\ncaptcha: " + (mCaptchaData != null ? mCaptchaData.length + " bytes" : "none");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order: username, password, encrypted password, service, authtoken, sid, OAuth token,
        // captcha token, captcha answer, captcha bytes, flags, status, JSON. A new field needs the
        // same position here and in readFromParcel.
        out.writeString(mUsername);
        out.writeString(mPassword);
        out.writeString(mEncryptedPassword);
        out.writeString(mService);
        out.writeString(mAuthtoken);
        out.writeString(mSid);
        out.writeString(mOAuthAccessToken);
        out.writeString(mCaptchaToken);
        out.writeString(mCaptchaAnswer);
        // A null array is written so that createByteArray reads it back as null.
        out.writeByteArray(mCaptchaData);
        out.writeInt(mFlags);
        // A null status is sent as a null string, which readFromParcel maps back to null.
        out.writeString(mStatus == null ? null : mStatus.name());
        out.writeString(mJsonString);
    }

    /**
     * Overwrites every field of this instance, reading them in writeToParcel's order.
     */
    public void readFromParcel(Parcel in) {
        mUsername = in.readString();
        mPassword = in.readString();
        mEncryptedPassword = in.readString();
        mService = in.readString();
        mAuthtoken = in.readString();
        mSid = in.readString();
        mOAuthAccessToken = in.readString();
        mCaptchaToken = in.readString();
        mCaptchaAnswer = in.readString();
        mCaptchaData = in.createByteArray();
        mFlags = in.readInt();
        String status = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant.
        mStatus = status == null ? null : Status.valueOf(status);
        mJsonString = in.readString();
    }

    public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>() {
        public LoginData createFromParcel(Parcel in) {
            LoginData data = new LoginData();
            // Builds an empty instance and fills it with readFromParcel, so both paths read the
            // same way.
            data.readFromParcel(in);
            return data;
        }

        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };
}
