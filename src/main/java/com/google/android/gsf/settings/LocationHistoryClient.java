/*
 * Reads and writes a per-account location history setting on a remote HTTP service, for the Google
 * accounts known to the Android account manager. Callers pass accounts to
 * queryLocationHistoryEnabled or modifyLocationHistoryEnabled, and each starts an AsyncTask. That
 * task's doInBackground walks the accounts in order and calls getLocationHistoryState or
 * putLocationHistoryState, which fetch an auth token and make one HTTP request per account. The
 * results come back as one int code per account and reach the callback on the UI thread through
 * onPostExecute.
 */
package com.google.android.gsf.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.common.http.GoogleHttpClient;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

class LocationHistoryClient
{
  public static abstract interface LocationHistoryCallback
  {
    /**
     * Receives one code per account, in the same order as the accounts passed in.
     */
    public abstract void onResult(int[] results);
  }

  class ModifyLocationHistoryTask extends AsyncTask<Account[], Integer, int[]>
  {
    Account[] mAccounts;
    LocationHistoryClient.LocationHistoryCallback mCallback;
    /**
     * Holds the requested states on input; entry i is overwritten in place with the outcome for
     * account i, so the caller's own array is what gets returned.
     */
    int[] mStates;

    public ModifyLocationHistoryTask(int[] states, LocationHistoryClient.LocationHistoryCallback callback)
    {
      this.mCallback = callback;
      this.mStates = states;
    }

    public int[] doInBackground(Account[]...accounts)
    {
      int i = 0;
      // execute wraps the single accounts array, so index 0 holds every account.
      this.mAccounts = accounts[i];
      // Stops at the first account that fails
      while ( i < this.mAccounts.length )
      {
        // A stored 1 requests enabling and any other value requests disabling; for example, states
        // {1, 0} sends true for the first account and false for the second.
        this.mStates[i] = LocationHistoryClient.this.putLocationHistoryState( this.mAccounts[i], this.mStates[i] == 1 );
        if (this.mStates[i] == 2)
          break;
        i++;
      }
      // Entries after a failed account keep the value the caller asked for, because they were
      // never sent.
      return this.mStates;
    }

    public void onPostExecute(int[] results)
    {
      this.mCallback.onResult(results);
    }
  }

  class QueryLocationHistoryTask extends AsyncTask<Account[], Integer, int[]>
  {
    Account[] mAccounts;
    LocationHistoryClient.LocationHistoryCallback mCallback;

    public QueryLocationHistoryTask(LocationHistoryClient.LocationHistoryCallback callback)
    {
      this.mCallback = callback;
    }

    public int[] doInBackground(Account[]...accounts)
    {
      int i = 0;
      this.mAccounts = accounts[i];
      // Sized to match the accounts, so entries after a failed account keep Java's default of 0.
      int[] results = new int[this.mAccounts.length];
      // Stops at the first account that fails
      while ( i < this.mAccounts.length )
      {
        results[i] = LocationHistoryClient.this.getLocationHistoryState(this.mAccounts[i]);
        if (results[i] == 2)
          break;
        i++;
      }
      return results;
    }

    public void onPostExecute(int[] results)
    {
      this.mCallback.onResult(results);
    }
  }
  
  final AccountManager mAccountManager;
  final Context mContext;

  LocationHistoryClient(Context context)
  {
    this.mContext = context;
    // "account" is the value of Context.ACCOUNT_SERVICE.
    this.mAccountManager = ((AccountManager)this.mContext.getSystemService("account"));
  }

  Account[] getGoogleAccounts()
  {
    return this.mAccountManager.getAccountsByType("com.google");
  }

  String getAuthToken(Account account) 
  {
    String authToken = null;
    try {
      // This call blocks, and it is reached only from the tasks' doInBackground. Any exception
      // leaves the token null, and the request is still sent with that value.
      authToken = mAccountManager.blockingGetAuthToken(account, "ac2dm", true); 
    } catch (Exception e) { }
    return authToken;
  }

  // Returns 1 if enabled, 0 if disabled, 2 on error
  private int getLocationHistoryState(Account account)
  {
    String authToken = getAuthToken(account);
    // A new client is made for each call and is closed in finally, whether the request succeeds,
    // returns early or throws.
    GoogleHttpClient httpClient = new GoogleHttpClient(this.mContext, "GoogAppsLocHist 1.0", false);
    HttpGet httpget = new HttpGet("https://android.clients.google.com/locationhistory/getsavehistory");
    httpget.setHeader("Authorization", "GoogleLogin auth=" + authToken);
    httpget.setHeader("Host", "android.clients.google.com");
    try
    {
      HttpResponse response = httpClient.execute(httpget);
      StatusLine statusLine = response.getStatusLine();
      Log.d("LocationHistoryClient", "Retrieving location history: " + statusLine.getStatusCode());
      if (statusLine.getStatusCode() != 200)
        return 2; 
      // The setting arrives in a response header rather than the body; a 200 reply without that
      // header falls through to the error code.
      Header headers[] = response.getHeaders("locationSetting");
      if ((headers != null) && (headers.length > 0))
      {
        // Any header value other than exactly "true" counts as disabled.
        boolean enabled = headers[0].getValue().equals("true");
        int intEnabled = enabled ? 1 : 0;
        Log.d("LocationHistoryClient", "Location history value: " + intEnabled);
        return intEnabled;
      } 
    } 
    catch (IOException e) { }
    finally
    {
      httpClient.close();
    }
    return 2;
  }

  // Returns 1 if enabled, 0 if disabled, 2 on error
  private int putLocationHistoryState(Account account, boolean enabled)
  {
    String authToken = getAuthToken(account);
    GoogleHttpClient httpClient = new GoogleHttpClient(this.mContext, "GoogAppsLocHist 1.0", false);
    HttpPost httppost = new HttpPost("https://android.clients.google.com/locationhistory/setsavehistory");
    httppost.setHeader("Authorization", "GoogleLogin auth=" + authToken);
    httppost.setHeader("Host", "android.clients.google.com");
    httppost.setHeader("Accept-Encoding", "gzip");
    httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
    try
    {
      // The boolean is converted to the text "true" or "false", which gives a form body such as
      // locationSetting=false.
      httppost.setEntity(new StringEntity("locationSetting=" + enabled));
      HttpResponse response = httpClient.execute(httppost);
      StatusLine statusLine = response.getStatusLine();
      Log.d("LocationHistoryClient", "Updating location history: " + statusLine.getStatusCode());
      if (statusLine.getStatusCode() == 200)
        return enabled ? 1 : 0; 
      return 2;
    } 
    catch (IOException e) { }
    finally
    {
      httpClient.close();
    }
    return 2;
  }

  void modifyLocationHistoryEnabled(Account[] accounts, int[] states, LocationHistoryCallback callback)
  {
    ModifyLocationHistoryTask modifyTask = new ModifyLocationHistoryTask(states, callback);
    // The accounts array is wrapped so that the varargs parameter receives it as a single element.
    modifyTask.execute(new Account[][] { accounts });
  }

  void queryLocationHistoryEnabled(Account[] accounts, LocationHistoryCallback callback)
  {
    QueryLocationHistoryTask queryTask = new QueryLocationHistoryTask(callback);
    queryTask.execute(new Account[][] { accounts });
  }
}
