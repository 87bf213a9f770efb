/*
 * Holds the result of a credentials request as a Parcelable: the account, the credentials string
 * and the intent. Any of the three may be null. writeToParcel and the CREATOR read the fields back
 * in the same order, and that order is the whole wire format.
 */
package com.google.android.gsf;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What IGoogleLoginService.blockingGetCredentials gives back: the credentials (an auth token)
 * when it has them, else the intent of the screen that signs the account in.
 */
public class GoogleLoginCredentialsResult implements Parcelable {
    private String mAccount;
    private String mCredentialsString;
    private Intent mCredentialsIntent;

    public GoogleLoginCredentialsResult() {
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getCredentialsString() {
        return mCredentialsString;
    }

    public void setCredentialsString(String credentialsString) {
        mCredentialsString = credentialsString;
    }

    public Intent getCredentialsIntent() {
        return mCredentialsIntent;
    }

    public void setCredentialsIntent(Intent credentialsIntent) {
        mCredentialsIntent = credentialsIntent;
    }

    @Override
    public int describeContents() {
        // No file descriptors among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mAccount);
        out.writeString(mCredentialsString);
        // A null intent is written as a null marker and read back as null.
        out.writeParcelable(mCredentialsIntent, flags);
    }

    /**
     * The framework finds this creator by its field name to rebuild instances sent through a
     * Parcel.
     */
    public static final Parcelable.Creator<GoogleLoginCredentialsResult> CREATOR =
            new Parcelable.Creator<GoogleLoginCredentialsResult>() {
        public GoogleLoginCredentialsResult createFromParcel(Parcel in) {
            GoogleLoginCredentialsResult result = new GoogleLoginCredentialsResult();
            result.mAccount = in.readString();
            result.mCredentialsString = in.readString();
            // Intent's class loader is passed so the intent can be rebuilt in the receiving
            // process.
            result.mCredentialsIntent = in.readParcelable(Intent.class.getClassLoader());
            return result;
        }

        public GoogleLoginCredentialsResult[] newArray(int size) {
            return new GoogleLoginCredentialsResult[size];
        }
    };
}
