/*
 * Stand-in for the update server (the address the setting update_url names): a plain HTTP server on
 * 127.0.0.1 at a port chosen at run time. It serves one update package with its Content-Length,
 * answers "Range: bytes=N-" with 206 and the rest of the package, and can cut its next answer short
 * as a dropped connection does.
 *
 *     UpdateServer server = new UpdateServer(UpdateServer.updatePackage(300000)).start();
 *     Device.settings("update_url", server.url());
 */
package com.google.android.gsf.update;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    private byte[] mPackage;
    private int mCutAfter = -1;
    private final List<String> mRequests = new ArrayList<String>();
    private ServerSocket mSocket;

    public UpdateServer(byte[] updatePackage) {
        mPackage = updatePackage;
    }

    /** An update package: a zip holding a payload of the given number of random bytes. */
    public static byte[] updatePackage(int payloadBytes) throws IOException {
        byte[] payload = new byte[payloadBytes];
        new Random().nextBytes(payload);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            zip.write("post-build=stand-in\n".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("payload.bin"));
            zip.write(payload);
        }
        return bytes.toByteArray();
    }

    /** The package served from now on. */
    public synchronized UpdateServer serve(byte[] updatePackage) {
        mPackage = updatePackage;
        return this;
    }

    /** The next answer stops after this many bytes of the package, and the connection drops. */
    public synchronized UpdateServer cutAfter(int bytes) {
        mCutAfter = bytes;
        return this;
    }

    public UpdateServer start() throws IOException {
        mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!mSocket.isClosed()) {
                try (Socket socket = mSocket.accept()) {
                    answer(socket);
                } catch (IOException closedOrDropped) {
                    // the server stopped, or the app went away
                }
            }
        }, "update server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + mSocket.getLocalPort() + "/update.zip";
    }

    /** The Range header of each request, "" when it had none. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    public void stop() throws IOException {
        mSocket.close();
    }

    /** Answers one GET (whatever its path) with the package, or its rest for "bytes=N-". */
    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String range = null;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                range = line.substring(6).trim();
            }
        }
        byte[] body;
        int cut;
        synchronized (this) {
            body = mPackage;
            cut = mCutAfter;
            mCutAfter = -1;
            mRequests.add(range == null ? "" : range);
        }
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
        }
        String head;
        if (from >= body.length) {
            head = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Length: 0\r\n";
        } else if (from > 0) {
            head = "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-"
                    + (body.length - 1) + "/" + body.length + "\r\n";
        } else {
            head = "HTTP/1.1 200 OK\r\n";
        }
        OutputStream out = socket.getOutputStream();
        if (from < body.length) {
            head += "Content-Type: application/zip\r\nContent-Length: " + (body.length - from) + "\r\n";
        }
        out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (from < body.length) {
            // A cut answer ends early: the socket closes after these bytes.
            out.write(body, from, cut >= 0 ? Math.min(cut, body.length - from) : body.length - from);
        }
        out.flush();
    }
}
