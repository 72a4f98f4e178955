// Stand-in for the IM server's HTTP plugins on 127.0.0.1: the capability update
// (/plugins/xDevice/updatecapability), the IM file upload (/plugins/xDevice/upload) and the
// download of the uploaded files (/plugins/xDevice/files/...).
package com.welrerio.notification;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LinxHttpServer implements HttpHandler {
    private static final String BASE = "/plugins/xDevice/";

    private final HttpServer mServer;
    /** Capability last reported per user. */
    public final Map<String, Integer> capabilities = new ConcurrentHashMap<String, Integer>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger mIds = new AtomicInteger();

    public LinxHttpServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(BASE, this);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(BASE.length());
        Map<String, String> query = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body = read(ex.getRequestBody());
        if (path.equals("updatecapability")) {
            capabilities.put(query.get("username"), Integer.valueOf(query.get("capability")));
            reply(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("upload") && "POST".equals(ex.getRequestMethod())) {
            String name = "files/" + mIds.incrementAndGet() + "/" + query.get("filename");
            mFiles.put(name, body);
            reply(ex, 200, ("http://127.0.0.1:" + getPort() + BASE + name).getBytes(StandardCharsets.UTF_8));
        } else if (mFiles.containsKey(path)) {
            reply(ex, 200, mFiles.get(path));
        } else {
            reply(ex, 404, new byte[0]);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
