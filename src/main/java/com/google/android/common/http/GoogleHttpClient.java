package com.google.android.common.http;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.SystemClock;
import android.util.EventLog;
import android.util.Log;

import com.google.android.gsf.Gservices;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Security;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * HttpClient wrapper that applies URL rules to requests and records request stats.
 */
public class GoogleHttpClient implements HttpClient {

    /**
     * http 的代理类
     */
    private HttpClient mClient;

    private final ContentResolver mResolver;

    private final String mAppName;
    private final String mUserAgent;

    /**
     * This is per thread so that concurrent requests on one client each track their own connection
     * flag. Only the wrapped factories' connectSocket sets it, and executeWithoutRewriting clears
     * it.
     */
    private final ThreadLocal<Boolean> mConnectionAllocated = new ThreadLocal<Boolean>();

    /**
     * Thrown when a URL rule blocks the request.
     */
    public static class BlockedRequestException extends IOException {

        private final UrlRules.Rule mRule;

        BlockedRequestException(UrlRules.Rule rule) {
            super("Blocked by rule: " + rule.mName);
            this.mRule = rule;
        }
    }

    /**
     * Socket factory that records when a new connection is opened.
     */
    private class WrappedSocketFactory implements SocketFactory {

        private SocketFactory mDelegate;

        private WrappedSocketFactory(SocketFactory delegate) {
            this.mDelegate = delegate;
        }

        @Override
        public final Socket createSocket() throws IOException {
            return mDelegate.createSocket();
        }

        @Override
        public final boolean isSecure(Socket socket) {
            return mDelegate.isSecure(socket);
        }

        @Override
        public final Socket connectSocket(Socket sock, String host, int port,
                                          InetAddress localAddress, int localPort, HttpParams params)
                throws IOException {
            // This marks that the current thread's request opened a new connection. createSocket
            // is not marked because creating a socket is not connecting it.
            mConnectionAllocated.set(Boolean.TRUE);
            return mDelegate.connectSocket(sock, host, port, localAddress, localPort, params);
        }
    }

    private class WrappedLayeredSocketFactory extends WrappedSocketFactory implements
            LayeredSocketFactory {

        /**
         * This re-declares the delegate with the layered type so the four-argument createSocket
         * can be called without a cast. It is the same object the superclass holds.
         */
        private LayeredSocketFactory mDelegate;

        private WrappedLayeredSocketFactory(LayeredSocketFactory delegate) {
            super(delegate);
            mDelegate = delegate;
        }

        @Override
        public final Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            return mDelegate.createSocket(socket, host, port, autoClose);
        }
    }

    /**
     * Creates a new HTTP client with the specified user agent.
     *
     * @param context          A Context to use for accessing Gservices and other information.
     * @param userAgent        The app name and version, used as the start of the User-Agent header
     * @param gzipCapable      if true, client accepts gzip response encoding.
     * @param securedByGmsCore if true, the SSL socket factory is loaded from GmsCore when
     *                         available.
     */
    public GoogleHttpClient(Context context, String userAgent, boolean gzipCapable,
                            boolean securedByGmsCore) {
        // Construct the User-Agent String by appending the package name/version and
        // the device/build id to the passed in String.
        String deviceVersion = " (" + Build.DEVICE + " " + Build.ID + ")";
        // Example: userAgent "App/1.0" with device "d" and build "b" becomes "App/1.0 (d b)", or
        // "App/1.0 (d b); gzip" when gzipCapable is true.
        String fullUserAgent = userAgent + deviceVersion;
        if (gzipCapable) {
            fullUserAgent += "; gzip";
        }

        mResolver = context.getContentResolver();

        // Default to the "fall back" http client.
        // Set the gservices key to use the new class.
        int httpFallback = 0;
        try {
            // The default of 1 keeps the platform client. If reading Gservices throws
            // SecurityException, httpFallback stays 0, so the GMS client is still tried.
            httpFallback = Gservices.getInt(mResolver, "http_fallback", 1);
        } catch (SecurityException se) {
            // Ignore - we probably don't have access at this early point in setup.
        }
        // Use reflection to use the new GMS HTTP client, if it exists.
        if (httpFallback == 0) {
            try {
                Class<?> httpClientClass = Class.forName("com.google.android.gms.http.GoogleHttpClient");
                Constructor<?> constructor = httpClientClass.getConstructor(Context.class,
                        String.class,
                        boolean.class,
                        boolean.class);
                // gzip is passed as false because fullUserAgent already carries "; gzip" when it
                // was requested.
                mClient = (HttpClient)constructor.newInstance(context, fullUserAgent, false, securedByGmsCore);
                Log.i ("GoogleHttpClient", "Using GMS GoogleHttpClient");
            } catch (ClassNotFoundException e) {
                Log.i ("GoogleHttpClient", "GMS http client unavailable, use old client");
            } catch (Throwable t) {
                Log.i ("GoogleHttpClient", "Falling back to old http client " +
                        httpFallback + " " + t.toString());
            }
        }

        if (mClient == null) {
            mClient = AndroidHttpClient.newInstance(fullUserAgent, context);

            LayeredSocketFactory gmsSSLFactory = null;
            if (securedByGmsCore) {
                gmsSSLFactory = loadSocketFactoryFromGmsCore(context);
            }

            // Each scheme is replaced by one with the same name and default port whose factory is
            // wrapped to record new connections. Layered factories stay layered so TLS upgrades
            // keep working. When the GmsCore factory loaded, it replaces every layered factory.
            SchemeRegistry schemeRegistry = getConnectionManager().getSchemeRegistry();
            for (String schemeName: schemeRegistry.getSchemeNames()) {
                Scheme scheme = schemeRegistry.unregister(schemeName);
                SocketFactory socketFactory = scheme.getSocketFactory();
                if (socketFactory instanceof LayeredSocketFactory) {
                    if (gmsSSLFactory != null) {
                        socketFactory = new WrappedLayeredSocketFactory (gmsSSLFactory);
                    } else {
                        socketFactory =
                                new WrappedLayeredSocketFactory((LayeredSocketFactory)socketFactory);
                    }
                } else {
                    socketFactory = new WrappedSocketFactory(socketFactory);
                }
                schemeRegistry.register(new Scheme(schemeName, socketFactory,
                        scheme.getDefaultPort()));
            }
        }

        // This is the caller's string without the device and gzip suffix. It is what stats and the
        // event log record.
        mAppName = userAgent;
        mUserAgent = fullUserAgent;
    }

    public GoogleHttpClient(Context context, String userAgent, boolean gzipCapable) {
        // Use the GmsCore socket factory only when its security provider is installed.
        this(context, userAgent, gzipCapable, Security.getProvider("GmsCore_OpenSSL") != null);
    }

    /**
     * Load a socket factory from GmsCore, via Reflection.
     */
    public LayeredSocketFactory loadSocketFactoryFromGmsCore(Context context) {
        try {
            Class<?> sslCertClass;
            Context gmsPkgContext =
                    context.createPackageContext ("com.google.android.gms",
                            Context.CONTEXT_INCLUDE_CODE |
                                    Context.CONTEXT_IGNORE_SECURITY);
            sslCertClass = gmsPkgContext.getClassLoader().
                    loadClass("com.google.android.gms.common.net.SSLCertificateSocketFactory");

            Method gmsSSLFactoryMethod = sslCertClass.getMethod("getHttpSocketFactoryWithSessionCache",
                    Integer.TYPE,
                    Context.class);
            // The null receiver means the method must be static. The int argument passed is
            // 60*1000 = 60000.
            return (LayeredSocketFactory)gmsSSLFactoryMethod.invoke(null, 60*1000, context);
        } catch (PackageManager.NameNotFoundException |
                 ClassNotFoundException |
                 NoSuchMethodException |
                 IllegalAccessException |
                 IllegalArgumentException |
                 InvocationTargetException e) {
            Log.i ("GoogleHttpClient","Not using GmsCore SSLCertificateSocketFactory");
            if (Log.isLoggable("GoogleHttpClient", Log.DEBUG)) {
              Log.d ("GoogleHttpClient", "GmsCore SSLCertificateSocketFactory load failure", e);
            }
        } catch (Exception e) {
            // Any other failure falls back to the platform socket factory.
            Log.w("GoogleHttpClient", "Falling back to platform SSLCertificateSocketFactory. Unexpected " +
                  "exception when trying to load it from GmsCore", e);
        }
        // A null result makes the constructor keep each scheme's own layered factory.
        return null;
    }

    public void close() {
        // close is not part of HttpClient, so the GMS client is closed by reflection. Any other
        // client type is not closed here.
        if (mClient instanceof AndroidHttpClient) {
            ((AndroidHttpClient)mClient).close();
        } else if (mClient.getClass().getName().equals("com.google.android.gms.http.GoogleHttpClient")) {
            Class<?> httpClientClass = mClient.getClass();
            try {
                Method closeMethod = httpClientClass.getMethod("close");
                closeMethod.invoke(mClient);
            }
            catch (NoSuchMethodException |
                   IllegalAccessException |
                   IllegalArgumentException |
                   InvocationTargetException e) {
                Log.w("GoogleHttpClient", "Unable to close GMS GoogleHttpClient");
            }
        }
    }

    /**
     * Make the request without rules filtering
     */
    public HttpResponse executeWithoutRewriting(HttpUriRequest request, HttpContext context)
            throws IOException {

        HttpResponse response;
        if (!(mClient instanceof AndroidHttpClient)) {
            // Nothing to log for this request.
            response = mClient.execute(request, context);
        } else {
            int statusCode = -1;
            long now = SystemClock.elapsedRealtime();
            try {
                // Clear the flag left by an earlier request on this thread. Otherwise a reused
                // connection would be logged as newly opened.
                mConnectionAllocated.set(null);

                // Only collect network stats if enabled in Gservices.
                if (Gservices.getBoolean(mResolver, "http_stats", false)) {

                    int uid = android.os.Process.myUid();
                    // These byte counters are taken before the request so the entity wrapper gets
                    // the starting values for this uid.
                    long uidTxBefore = TrafficStats.getUidTxBytes(uid);
                    long uidRxBefore = TrafficStats.getUidRxBytes(uid);

                    response = mClient.execute(request, context);
                    HttpEntity entity = response == null ? null : response.getEntity();
                    if (entity != null) {
                        // Wrap the entity to record network stats as the content is read.
                        long responseTime = SystemClock.elapsedRealtime();
                        long elapsed = responseTime - now;
                        entity = new NetworkStatsEntity(entity, mAppName, uid,
                                uidTxBefore, uidRxBefore, elapsed, responseTime);
                        response.setEntity(entity);
                    }
                } else {
                    // Simply execute this call, no added instrumentation.
                    response = mClient.execute(request, context);
                }
                statusCode = response.getStatusLine().getStatusCode();
                return response;
            } finally {
                // Errors while recording stats are caught so they never replace the request's
                // result or its exception.
                try {
                    long duration = SystemClock.elapsedRealtime() - now;
                    // A request counts as reusing a pooled connection only if no socket was
                    // connected during it (the flag is still null) and a status code was read. A
                    // failed request leaves statusCode at -1, so it is never counted as reused.
                    boolean reusedConnection = mConnectionAllocated.get() == null && statusCode >= 0;
                    // The fields are elapsed milliseconds, the status code (-1 if none was read),
                    // the app name, and 1 for a reused connection or 0 otherwise.
                    EventLog.writeEvent(203002, duration, statusCode, mAppName,
                            reusedConnection ? 1 : 0);
                } catch (Exception e) {
                    Log.e("GoogleHttpClient", "Error recording stats", e);
                }
            }
        }
        return response;
    }

    /**
     * Applies the URL rules to the request before executing it.
     *
     * @throws IOException if a protocol error occurs
     */
    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {

        HttpResponse response;
        if (!(mClient instanceof AndroidHttpClient)) {
            // Nothing to log for this request.
            response = mClient.execute(request, context);
        } else {
            URI uri = request.getURI();
            String uriString = uri.toString();
            UrlRules rules = UrlRules.getRules(mResolver);
            UrlRules.Rule rule = rules.matchRule(uriString);
            // static mapping
            String rewrite = rule.apply(uriString);
            // A null rewrite means the rule blocks the URL. Otherwise only the very same String
            // instance counts as unchanged. An equal but distinct string takes the wrapper path,
            // which sends the same URI.
            if (rewrite == null) {
                Log.w("GoogleHttpClient", "Blocked by " + rule.mName + ": " + uriString);
                // This is an IOException, so callers already handling network failures also see
                // blocked requests.
                throw new BlockedRequestException(rule);
            } else if (rewrite == uriString) {
                // no rewrite, proceed as normal
                response = executeWithoutRewriting(request, context);
            } else {
                URI rewriteUri;
                try {
                    rewriteUri = new URI(rewrite);
                } catch (URISyntaxException e) {
                    // A rule that yields an unparsable URL is a rule error, not a network error,
                    // so it is not thrown as IOException.
                    throw new RuntimeException("Bad URL from rule: " + rule.mName, e);
                }
                // The wrapper carries the rewritten URI, and the caller's request object keeps its
                // original URI.
                RequestWrapper wrapper = wrapRequest(request);
                wrapper.setURI(rewriteUri);

                response = executeWithoutRewriting(wrapper, context);
            }
        }

        return response;
    }

    private static RequestWrapper wrapRequest(HttpUriRequest request) throws IOException {
        try {
            RequestWrapper wrapper = request instanceof HttpEntityEnclosingRequest ?
                    new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request) :
                    new RequestWrapper(request);
            // Reset the headers to those of the original request.
            wrapper.resetHeaders();
            return wrapper;
        } catch (ProtocolException e) {
            // ProtocolException is rewrapped as ClientProtocolException, an IOException, to fit
            // the execute signature.
            throw new ClientProtocolException(e);
        }
    }

    public HttpParams getParams() {
        return mClient.getParams();
    }

    public ClientConnectionManager getConnectionManager() {
        return mClient.getConnectionManager();
    }

    /**
     * The cast selects this overload over the ResponseHandler one. A bare null would be ambiguous.
     * This path applies URL rules, unlike the overloads below.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return execute(request, (HttpContext) null);
    }

    /**
     * This overload and the remaining execute overloads go straight to the delegate. They skip URL
     * rules and stats logging.
     */
    public HttpResponse execute(HttpHost target, HttpRequest request)
            throws IOException {
        return mClient.execute(target, request);
    }

    public HttpResponse execute(HttpHost target, HttpRequest request,
                                HttpContext context) throws IOException {
        return mClient.execute(target, request, context);
    }

    public <T> T execute(
            HttpUriRequest request,
            ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        return mClient.execute(request, responseHandler);
    }

    public <T> T execute(
            HttpUriRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        return mClient.execute(request, responseHandler, context);
    }

    public <T> T execute(
            HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        return mClient.execute(target, request, responseHandler);
    }

    public <T> T execute(
            HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        return mClient.execute(target, request, responseHandler, context);
    }

    /**
     * Enables cURL request/response dump for HTTP request/response pairs in the debug log.
     * <p>
     * Because this may dump private data from the request/response, this is only suitable for
     * enabling on accounts via secret codes.
     *
     * @param name  the name of the filter
     * @param level the log level
     */
    public void enableCurlLogging(String name, int level) {
        enableCurlLogging(name, level, false);
    }


    /**
     * Enables cURL request/response dump for HTTP request/response pairs in the debug log.
     * <p>
     * Because this may dump private data from the request/response, this is only suitable for
     * enabling on accounts via secret codes.
     *
     * @param name  the name of the filter
     * @param level the log level
     * @param logAuthToken If true, allow (highly sensitive) authorization token to be emitted to log.
     */
    public void enableCurlLogging(String name, int level, boolean logAuthToken) {
        try {
            // AndroidHttpClient takes no logAuthToken argument, so the flag only reaches the GMS
            // client.
            if (mClient instanceof AndroidHttpClient) {
                ((AndroidHttpClient)mClient).enableCurlLogging(name, level);
            } else if (mClient.getClass().equals
                    (Class.forName("com.google.android.gms.http.GoogleHttpClient"))) {
                // The GMS client's method is not part of HttpClient, so call it via reflection.
                Class<?> cls = mClient.getClass();
                // getMethod throws NoSuchMethodException rather than returning null. The outer
                // catch logs that case.
                Method mthd = cls.getMethod("enableCurlLogging", java.lang.String.class,
                        java.lang.Integer.TYPE, java.lang.Boolean.TYPE);
                if (mthd != null) {
                    mthd.invoke(mClient, name, level, logAuthToken);
                }
            } else {
                Log.w("GoogleHttpClient", "common.GoogleHttpClient logging disabled, please transition to" +
                        "gms GoogleHttpClient to re-enable");
            }
        } catch (Exception e) {
            Log.e("GoogleHttpClient","Failed to enable curl logging", e);
        }
    }
}
