/*
 * Fetches or refreshes an account's auth token through AccountManager's blocking call while
 * holding a partial wake lock. Both public methods refuse to run on the main thread, require a
 * callback and report a null account through accountMissing. Both then share internalFetch, which
 * reports failures through the callback and returns null in those cases.
 */
package com.google.android.gsf.gtalkservice;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * A helper class for fetching auth tokens from the AccountManager.
 * 
 * The fetch calls block and hold a wake lock while they run, so they must not be
 * called from the main thread.
 */
public class AuthTokenFetcher {
    private Context mContext;

    /**
     * One lock shared by both fetch methods; each acquire is paired with a release in a finally
     * block.
     */
    private PowerManager.WakeLock mWakeLock;
    
    private String mAuthTokenType;

    /**
     * authFailed is called when the token call returns null, fetchAuthTokenLater when it throws an
     * I/O, authenticator or cancellation error, and accountMissing when the account name is null.
     */
    public interface FetchFailedCallback {
        void authFailed(String account);
        void fetchAuthTokenLater(String account);
        void accountMissing();
    }
    
    public AuthTokenFetcher(Context aContext, String aAuthTokenType) {
        mContext = aContext;
        mAuthTokenType = aAuthTokenType;
        
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GTALK_AUTH_TOKEN");
   }
    
    /**
     * A thread with no Looper passes; only a thread whose Looper is the main one is rejected, with
     * the exception both logged and thrown.
     */
    private void throwIfRunningInUiThread() {
        Looper myLooper = Looper.myLooper();
        if ((myLooper != null) && (myLooper == Looper.getMainLooper())) {
            RuntimeException ex = new RuntimeException("don't run on main thread!");
            Log.e("GTalkService", "Not allowed to run on main thread ", ex);
            throw ex;
        }
    }

    public String blockingFetch(String account, FetchFailedCallback cb) {
        throwIfRunningInUiThread();

        if (cb == null) {
            throw new IllegalStateException("blockingFetch: missing callback");
        }

        String authToken = null;

        // Returns before the wake lock is taken, so a missing account never acquires it.
        if (account == null) {
            Log.e("GTalkService", "asyncFetch: no username");
            cb.accountMissing();
            return null;            
        }

        // The release sits in finally so the lock is dropped even if internalFetch throws
        // something the catch blocks do not handle.
        try {
            mWakeLock.acquire();
            authToken = internalFetch(account, cb);
        } finally {
            mWakeLock.release();
        }
        return authToken;
    }
    
    /**
     * Refresh the auth token. This is done by invalidating the current one and requesting
     * a new one.
     */
    public String blockingRefreshAuthToken(String account, String authToken, FetchFailedCallback cb) {
        throwIfRunningInUiThread();

        if (cb == null) {
            throw new IllegalStateException("blockingRefreshAuthToken: missing callback");
        }

        String retVal = null;

        if (account == null) {
            Log.e("GTalkService", "asyncFetchAuthToken: no username!");
            cb.accountMissing();
            return null;            
        }

        try {

            mWakeLock.acquire();

            if (LogTag.sDebug) {
                log("blockingRefreshAuthToken: inval old and fetch new token for " + account);
            }

            // Only a non-empty token is invalidated; a null or empty one goes straight to a fresh
            // fetch.
            if (!TextUtils.isEmpty(authToken)) {
                // Invalidating with the same account type that internalFetch uses clears the old
                // token from AccountManager's cache, so the fetch that follows has to obtain a new
                // one.
                AccountManager.get(mContext).invalidateAuthToken("com.google", authToken);
            } else {
                if (LogTag.sDebug) {
                    log("blockingRefreshAuthToken: auth token is already empty.");
                }
            }

            retVal = internalFetch(account, cb);

        } finally {
            mWakeLock.release();
        }

        return retVal;
    }

    /**
     * The caller must already have acquired the wake lock. This method blocks at
     * AccountManager.blockingGetAuthToken until the auth token is fetched.
     */
    private String internalFetch(String account, FetchFailedCallback cb) {
        android.accounts.Account acc = new android.accounts.Account(account, "com.google");

        String authToken = null;

        try {
            if (LogTag.sDebug) {
                log("internalFetch: get auth token for " + account);
            }
            // The third argument, true, asks AccountManager to post a notification when the user
            // must act before a token can be issued.
            authToken =
                    AccountManager.get(mContext).blockingGetAuthToken(acc,
                            mAuthTokenType, true);

            if (authToken == null) {
                cb.authFailed(account);
                return null;
            }
        } catch (IOException e) {
            cb.fetchAuthTokenLater(account);
        } catch (AuthenticatorException e) {
            cb.fetchAuthTokenLater(account);
        } catch (OperationCanceledException e) {
            cb.fetchAuthTokenLater(account);
        }

        return authToken;
    }
    
    private void log(String message) {
        Log.e("GTalkService", "[AuthTokenFetcher] " + message);
    }
}
