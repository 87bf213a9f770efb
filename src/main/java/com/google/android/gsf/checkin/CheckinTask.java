/*
 * Runs one checkin on a background thread: each round builds a request from device, account,
 * locale and network state plus pending dropbox events, gzips and posts it, and parses the reply.
 * Rounds repeat while the dropbox bookmark keeps advancing, up to the request limit. The bookmark,
 * security token and acknowledged market data persist in the optional SharedPreferences, so a
 * later run resumes where this one stopped. An SSL failure triggers a plain-http time query that
 * may set the device clock before a single retry. Replies from all rounds merge into one response,
 * dropping intents whose action repeats.
 */
package com.google.android.gsf.checkin;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.DropBoxManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.common.OperationScheduler;
import com.google.android.common.http.GoogleHttpClient;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.checkin.proto.Checkin$AndroidCheckinRequest;
import com.google.android.gsf.checkin.proto.Checkin$AndroidCheckinResponse;
import com.google.common.io.protocol.ProtoBuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Given a {@link Context} and {@link Params}, run a checkin with
 * the Android checkin server.
 */
public class CheckinTask extends AsyncTask<CheckinTask.Params, Void, Checkin$AndroidCheckinResponse> {
  /** The request last sent, whose account cookies an INVALIDATE from the server applies to. */
  Checkin$AndroidCheckinRequest request;

  /**
   * Parameters for running a checkin.  The client should construct a
   * {@link Params} object with the relevant parameters and pass it to
   * the {@link CheckinTask} when executing it.
   */
  public static class Params {
    /** Your application context -- required */
    Context context;
    /** Your dropbox manager -- optional */
    DropBoxManager dropbox = null;
    /** Persistent storage for the checkin state -- optional */
    SharedPreferences storage = null;
    /** Supervisor for the moratorium timeout -- optional */
    OperationScheduler scheduler = null;
    /** Market properties -- optional */
    String marketData = null;
    /** The checkin URL to use -- never normally overridden */
    String serverUrl = "https://android.clients.google.com/checkin";
    /** Don't upload huge dropbox events -- optional */
    int maxEventBytes = 128 * 1024;
    /** Don't upload huge requests -- optional */
    int maxRequestBytes = 128 * 1024;
    /** Maximum number of requests sent per checkin -- optional */
    int maxRequests = 10;
    /** Don't set the clock if it's within this many msec of
     * the server's given time -- optional */
    long minTimeAdjustmentMillis = 7L * 24L * 60L * 60L * 1000L;
    /** Don't set the clock to a date earlier than this -- optional */
    long minTimeSettingMillis = -1971417728L;
  }

  // Synchronously run checkin, with the given argument
  @Override
  protected Checkin$AndroidCheckinResponse doInBackground(Params... args) {
    // execute must be given exactly one Params; zero or several fail here before any network work
    // happens.
    if (args.length != 1) {
      throw new IllegalArgumentException("Must be one Params object");
    }
    Params params = args[0];
    GoogleHttpClient httpClient = null;
    // Position in the dropbox event stream; it stays 0 without storage, so events are read from
    // the start.
    long bookmark = 0L;
    Checkin$AndroidCheckinResponse result = null;
    int i = 0;
    try {
      if (params.storage != null) {
        bookmark = params.storage.getLong("CheckinTask_bookmark", 0L);
      }
      String marketData = params.marketData;
      // Market data is sent only when it differs from the value the server last acknowledged; an
      // equal value becomes null and is omitted.
      if (marketData != null && params.storage != null) {
        String lastMarketData = params.storage.getString("CheckinTask_marketData", null);
        if (marketData.equals(lastMarketData)) marketData = null;
      }
      // Keep sending requests while events remain to upload;
      // abort if we don't make any progress
      httpClient = new GoogleHttpClient(params.context, "Android-Checkin/2.0", true);
      while (i < params.maxRequests) {
        long old_bookmark = bookmark;
        request = CheckinRequestBuilder.newRequest();
        bookmark = makeRequest(params, request, bookmark, marketData);
        // The first request always goes out, even with no events. Later ones go only if addEvents
        // moved the bookmark. With the default maxRequests of 10, at most 10 posts are made.
        if (bookmark == old_bookmark && i > 0) break;
        Checkin$AndroidCheckinResponse response = sendRequest(params, httpClient, request);
        // sendRequest throws on any failure, so reaching this line means the request succeeded.
        if (params.scheduler != null) params.scheduler.resetTransientError();
        result = (result == null) ? response : combineResponses(result, response);
        // Save our bookmark and security token, if we got one.
        if (params.storage != null) {
          SharedPreferences.Editor editor = params.storage.edit();
          // The bookmark is saved after every successful round, so a failure in a later round does
          // not re-upload events that were already accepted.
          editor.putLong("CheckinTask_bookmark", bookmark);
          if (response != null && response.has(8)) {
            long newSecurityToken = response.getLong(8);
            // A zero token, or one equal to the stored token, is not written.
            if (newSecurityToken != 0 &&
                newSecurityToken != params.storage.getLong("CheckinTask_securityToken", 0L)) {
              editor.putLong("CheckinTask_securityToken", newSecurityToken);
            }
          }
          editor.commit();
        }
        // Field 6 set to true acknowledges the market data; it is stored and cleared so later
        // rounds in this run omit it.
        if (marketData != null && response.has(6) &&
            response.getBool(6)) {
          if (params.storage != null) {
            params.storage.edit().putString("CheckinTask_marketData", marketData).commit();
          }
          marketData = null;
        }
        ++i;
      }
      Log.i("CheckinTask", "Checkin success: " + params.serverUrl + " (" + i +
            " requests sent)");
      if (params.scheduler != null) params.scheduler.onSuccess();
    } catch (IOException e) {
      Log.e("CheckinTask", "Checkin failed: " + params.serverUrl + " (request #" +
            i + ")", e);
      if (params.scheduler != null) params.scheduler.onTransientError();
    } finally {
      // The client is closed on both the success and failure paths.
      if (httpClient != null) httpClient.close();
    }
    return result;
  }

  /**
   * Fills the given request in place and returns the bookmark after adding events; with no dropbox
   * the bookmark comes back unchanged.
   */
  private static long makeRequest(Params params, ProtoBuf request,
                                  long bookmark, String marketData) {
    ConnectivityManager cm = (ConnectivityManager)params.context
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    TelephonyManager tm = (TelephonyManager)params.context.getSystemService(Context.TELEPHONY_SERVICE);
    WifiManager wm = (WifiManager)params.context.getSystemService(Context.WIFI_SERVICE);
    CheckinRequestBuilder.addBuildProperties(request);
    CheckinRequestBuilder.addPackageProperties(params.context, request);
    CheckinRequestBuilder.addNetworkProperties(tm, wm, networkInfo, request);
    CheckinRequestBuilder.addLocaleProperty(Locale.getDefault(), request);
    // A token of 0 is sent when there is no storage or none has been saved yet.
    long securityToken = (params.storage == null) ? 0L :
      params.storage.getLong("CheckinTask_securityToken", 0L);
    CheckinRequestBuilder.addIdProperties(params.context, securityToken,
                                          request);
    if (marketData != null) {
      CheckinRequestBuilder.addMarketProperty(marketData, request);
    }
    CheckinRequestBuilder.addAccountInfo(params.context, request);
    CheckinRequestBuilder.addTimeZone(TimeZone.getDefault(), request);
    if (params.dropbox != null) {
      ContentResolver resolver = params.context.getContentResolver();
      // Gservices settings whose keys start with this prefix are passed to addEvents as per-tag
      // overrides.
      Map<String, String> tagOverrides = Gservices.getStringsByPrefix
        (resolver, "checkin_dropbox_upload");
      // addEvents is bounded by both the per-request and per-event byte limits and returns the
      // position after the last event it added.
      bookmark = CheckinRequestBuilder.addEvents
        (params.dropbox, params.maxRequestBytes, params.maxEventBytes,
         tagOverrides, bookmark, request);
    }
    return bookmark;
  }

  private static Checkin$AndroidCheckinResponse sendRequest(Params params, HttpClient httpClient,
                                      ProtoBuf request) throws IOException {
    HttpPost httpPost = new HttpPost(params.serverUrl);
    httpPost.setHeader("Content-type",
                       "application/x-protobuffer");
    // The body is compressed in memory and marked gzip, so the logged length is the compressed
    // size.
    ByteArrayOutputStream requestString = new ByteArrayOutputStream();
    OutputStream gzipOut = new GZIPOutputStream(requestString);
    request.outputTo(gzipOut);
    gzipOut.close();
    ByteArrayEntity entity = new ByteArrayEntity(requestString.toByteArray());
    entity.setContentEncoding("gzip");
    httpPost.setEntity(entity);
    httpPost.addHeader("Accept-Encoding", "gzip");
    HttpResponse response;
    try {
      Log.i("CheckinTask", "Sending checkin request (" + entity.getContentLength() + " bytes)");
      response = httpClient.execute(httpPost);
    } catch (SSLException e) {
      Log.e("CheckinTask", "SSL error, attempting time correction: " + e);
      // The post is retried only if maybeSetTime actually changed the clock. A second SSL failure
      // then propagates, and otherwise the original exception is rethrown.
      if (maybeSetTime(httpClient, params)) {
        response = httpClient.execute(httpPost);
      } else {
        throw e;
      }
    }
    return parseResponse(params, response);
  }

  private static boolean maybeSetTime(HttpClient httpClient, Params params)
                                      throws IOException {
    // Only an https URL can be rewritten; anything else gives up at once.
    if (!params.serverUrl.startsWith("https:")) return false;
    // Dropping the six characters "https:" keeps "//host/path", giving the same endpoint over
    // http.
    String rewrittenServerUrl = "http:" + params.serverUrl.substring(6);
    HttpPost httpPost = new HttpPost(rewrittenServerUrl);
    httpPost.setHeader("Content-type",
                       "application/x-protobuffer");
    // A fresh, empty request is sent uncompressed; only the server's time field is used from the
    // reply.
    ProtoBuf request = CheckinRequestBuilder.newRequest();
    httpPost.setEntity(new ByteArrayEntity(request.toByteArray()));
    HttpResponse response = httpClient.execute(httpPost);
    // parseResponse throws if the status is not 200 or the server refuses the checkin, so those
    // cases end the attempt with an IOException.
    ProtoBuf checkinResponse = parseResponse(params, response);
    if (!checkinResponse.has(3)) {
      Log.w("CheckinTask", "No time of day in checkin server response");
      return false;
    }
    long currentTimeMillis = System.currentTimeMillis();
    long serverTimeMillis = checkinResponse.getLong(3);
    // With the default of 7 days (604,800,000 ms), a clock that is one day off is left unchanged.
    if (Math.abs(serverTimeMillis - currentTimeMillis) < params.minTimeAdjustmentMillis) {
      Log.i("CheckinTask", "Server time agrees: delta " +
            Math.abs(serverTimeMillis - currentTimeMillis) + " msec");
      return false;
    }
    if (serverTimeMillis < params.minTimeSettingMillis) {
      Log.w("CheckinTask", "Server time is curiously old: " + serverTimeMillis);
      return false;
    }
    Log.w("CheckinTask", "Setting time from " + currentTimeMillis +
          " to " + serverTimeMillis);
    AlarmManager am = (AlarmManager)params.context.getSystemService(Context.ALARM_SERVICE);
    am.setTime(serverTimeMillis);
    // Returning true tells sendRequest to repeat the original post.
    return true;
  }

  private static Checkin$AndroidCheckinResponse parseResponse(Params params,
                                        HttpResponse response) throws IOException {
    // Retry-After is applied before the status check, so a moratorium is recorded even for
    // rejected responses.
    Header retryAfterHeader = response.getFirstHeader("Retry-After");
    if (retryAfterHeader != null && params.scheduler != null) {
      if (params.scheduler.setMoratoriumTimeHttp(retryAfterHeader.getValue())) {
        Log.w("CheckinTask", "Got Retry-After: " + retryAfterHeader.getValue());
      } else {
        Log.e("CheckinTask", "Can't parse Retry-After: " + retryAfterHeader.getValue());
      }
    }
    StatusLine status = response.getStatusLine();
    HttpEntity entity = response.getEntity();
    if (status.getStatusCode() != 200) {
      // The body of a rejected response is consumed so its connection can be released.
      if (entity != null) entity.consumeContent();
      throw new IOException("Rejected response from server: " + status);
    }
    if (entity == null) {
      throw new IOException("Empty response from server: " + status);
    }
    InputStream input = entity.getContent();
    Header contentEncoding = entity.getContentEncoding();
    // The stream is unzipped only when the server's Content-Encoding says gzip.
    if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
      input = new GZIPInputStream(input);
    }
    Checkin$AndroidCheckinResponse decodedResponse;
    try {
      decodedResponse = new Checkin$AndroidCheckinResponse();
      decodedResponse.parse(input);
    } catch (RuntimeException e) {
      IOException ioe = new IOException("Can't parse checkin response");
      ioe.initCause(e);
      throw ioe;
    } finally {
      input.close();
    }
    // A missing or false field 1 means the server rejected the checkin, even on a 200 status.
    if (!decodedResponse.has(1) ||
        !decodedResponse.getBool(1)) {
      throw new IOException("Server refused checkin");
    }
    return decodedResponse;
  }

  /**
   * Appends intents from the earlier accumulated response to the newer one unless their action
   * already appears there, and returns the mutated newer response. normalN is captured before
   * appending, so comparisons cover only the newer response's own intents. For example, earlier
   * [A,B] and newer [B,C] give [B,C,A].
   */
  private static Checkin$AndroidCheckinResponse combineResponses(
      Checkin$AndroidCheckinResponse intentsResponse, Checkin$AndroidCheckinResponse normalResponse) {
    // We eliminate duplicate intents
    int normalN = normalResponse.getCount(2);
    for (int intentsI = 0, intentsN = intentsResponse.getCount(2);
         intentsI < intentsN; ++intentsI) {
      ProtoBuf intent = intentsResponse.getProtoBuf(2, intentsI);
      String action = intent.getString(1);
      boolean isDuplicate = false;
      for (int normalI = 0;
           (normalI < normalN) && !isDuplicate; ++normalI) {
        ProtoBuf normalIntent = normalResponse.getProtoBuf(2, normalI);
        isDuplicate = action.equals(normalIntent.getString(1));
      }
      if (!isDuplicate) {
        normalResponse.addProtoBuf(2, intent);
      }
    }
    return normalResponse;
  }
}
