/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient (the legacy Apache HTTP library
 * that the SDK 35 class path no longer carries): a DefaultHttpClient over a thread-safe
 * connection manager, with the members the app calls.
 */
package android.net.http;

import android.content.Context;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(ThreadSafeClientConnManager manager, HttpParams params) {
        super(manager, params);
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new AndroidHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    public void close() {
        getConnectionManager().shutdown();
    }

    /** Logs each request as a curl command under the tag, when that tag is loggable at level. */
    public void enableCurlLogging(final String name, final int level) {
        addRequestInterceptor((HttpRequest request, org.apache.http.protocol.HttpContext ctx) -> {
            if (Log.isLoggable(name, level)) {
                StringBuilder curl = new StringBuilder("curl -X ")
                        .append(request.getRequestLine().getMethod());
                for (Header header : request.getAllHeaders()) {
                    curl.append(" --header \"").append(header).append('"');
                }
                Log.println(level, name, curl.append(' ')
                        .append(request.getRequestLine().getUri()).toString());
            }
        });
    }
}
