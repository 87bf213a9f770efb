package com.google.android.gsf.login;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.android.common.http.GoogleHttpClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONStringer;

/**
 * The setup screens' calls to the sign-in server, through GoogleHttpClient so that its URL rules
 * apply. One instance for the application.
 */
public class HttpHelper {
    private static HttpHelper sInstance;

    private final Context mContext;
    private final GoogleHttpClient mClient;

    private HttpHelper(Context context) {
        mContext = context;
        mClient = new GoogleHttpClient(context, "GoogleLoginService/1.0", false);
        HttpConnectionParams.setConnectionTimeout(mClient.getParams(), 30000);
        HttpConnectionParams.setSoTimeout(mClient.getParams(), 30000);
    }

    public static synchronized HttpHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new HttpHelper(app);
        }
        return sInstance;
    }

    /** The device's phone number, or null when it has none. */
    public String getMsisdn() {
        TelephonyManager tm =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getLine1Number();
    }

    /** Posts the JSON object and returns the JSON text of the answer. */
    public String requestJson(String url, JSONStringer json)
            throws IOException, HttpHelperException {
        HttpPost post = new HttpPost(url);
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        entity.setContentType("application/json; charset=utf-8");
        post.setEntity(entity);
        HttpResponse response = mClient.execute(post);
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new HttpHelperException(url + ": " + response.getStatusLine());
        }
        return body;
    }

    /** Gets the URL; the caller reads the status and the body. */
    public HttpResponse requestUrl(String url) throws IOException, HttpHelperException {
        return mClient.execute(new HttpGet(url));
    }
}
