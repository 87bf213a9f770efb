/*
 * Stand-in for the check-in server (https://android.clients.google.com/checkin): a plain HTTP
 * server on 127.0.0.1 at a port chosen at run time, speaking the app's own check-in protocol
 * (CheckinMessageTypes over ProtoBuf, gzip both ways). It gives each device an id (the setting
 * android_id) and a security token, and answers every check-in with the settings and intents it was
 * given, as a full replacement of the device's settings; those settings include the url: rule that
 * points the app at this server.
 *
 *     CheckinServer checkin = new CheckinServer().setting("gtalk_hostname", "127.0.0.1").start();
 *     Device.settings(checkin.urlRule());   // the app now checks in here
 */
package com.google.android.gsf.checkin;

import android.content.Intent;

import com.google.android.gsf.checkin.proto.Checkin$AndroidCheckinRequest;
import com.google.android.gsf.checkin.proto.Checkin$AndroidCheckinResponse;
import com.google.android.gsf.checkin.proto.CheckinMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CheckinServer {
    /** The address the app posts its check-ins to. */
    public static final String CHECKIN_URL = "https://android.clients.google.com/checkin";

    private final Map<String, String> mSettings = new LinkedHashMap<String, String>();
    private final List<ProtoBuf> mIntents = new ArrayList<ProtoBuf>();
    private final List<Checkin$AndroidCheckinRequest> mRequests =
            new ArrayList<Checkin$AndroidCheckinRequest>();
    /** The security token of each android id given out. */
    private final Map<Long, Long> mTokens = new HashMap<Long, Long>();
    private final Random mRandom = new Random();
    private boolean mRefusing;
    private HttpServer mServer;

    /** A setting sent with every check-in. */
    public synchronized CheckinServer setting(String name, String value) {
        mSettings.put(name, value);
        return this;
    }

    /** An intent (action, data, type and extras, as text) sent with every check-in. */
    public synchronized CheckinServer intent(Intent intent) {
        ProtoBuf proto = new ProtoBuf(CheckinMessageTypes.ANDROID_INTENT_PROTO);
        proto.setString(1, intent.getAction());
        if (intent.getDataString() != null) {
            proto.setString(2, intent.getDataString());
        }
        if (intent.getType() != null) {
            proto.setString(3, intent.getType());
        }
        if (intent.getExtras() != null) {
            for (String name : intent.getExtras().keySet()) {
                ProtoBuf extra = new ProtoBuf(
                        (ProtoBufType) CheckinMessageTypes.ANDROID_INTENT_PROTO.getData(5));
                extra.setString(6, name);
                extra.setString(7, String.valueOf(intent.getExtras().get(name)));
                proto.addProtoBuf(5, extra);
            }
        }
        mIntents.add(proto);
        return this;
    }

    /** Whether the server refuses check-ins (it answers, but not with a check-in). */
    public synchronized CheckinServer refuse(boolean refusing) {
        mRefusing = refusing;
        return this;
    }

    public CheckinServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/checkin", this::handle);
        mServer.start();
        setting("url:checkin", urlRule()[1]);
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/checkin";
    }

    /** The setting (name, value) that sends the app's check-ins to this server. */
    public String[] urlRule() {
        return new String[] { "url:checkin", CHECKIN_URL + " rewrite " + url() };
    }

    /** The requests received so far. */
    public synchronized List<Checkin$AndroidCheckinRequest> requests() {
        return new ArrayList<Checkin$AndroidCheckinRequest>(mRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        Checkin$AndroidCheckinRequest request = new Checkin$AndroidCheckinRequest();
        request.parse(in);
        ProtoBuf response = answer(request);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gzip = accept != null && accept.contains("gzip");
        OutputStream out = gzip ? new GZIPOutputStream(body) : body;
        response.outputTo(out);
        out.close();
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-protobuffer");
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    private synchronized ProtoBuf answer(Checkin$AndroidCheckinRequest request) {
        mRequests.add(request);
        ProtoBuf response = new ProtoBuf(CheckinMessageTypes.ANDROID_CHECKIN_RESPONSE);
        response.setBool(1, !mRefusing);
        response.setLong(3, System.currentTimeMillis());
        if (mRefusing) {
            return response;
        }
        long androidId = request.has(2) ? request.getLong(2) : 0;
        while (androidId == 0) {
            androidId = mRandom.nextLong() & Long.MAX_VALUE;
        }
        Long token = mTokens.get(androidId);
        if (token == null) {
            mTokens.put(androidId, token = mRandom.nextLong() | 1);
        }
        response.setLong(8, token);
        Map<String, String> settings = new LinkedHashMap<String, String>(mSettings);
        settings.put("android_id", Long.toString(androidId));
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            ProtoBuf proto = new ProtoBuf(CheckinMessageTypes.GSERVICES_SETTING);
            proto.setString(1, setting.getKey());
            proto.setString(2, setting.getValue());
            response.addProtoBuf(5, proto);
        }
        response.setBool(Checkin$AndroidCheckinResponse.SETTINGS_DIFF, false);
        for (ProtoBuf intent : mIntents) {
            response.addProtoBuf(2, intent);
        }
        return response;
    }
}
