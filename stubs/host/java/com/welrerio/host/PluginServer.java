/*
 * Stand-in for the plug-in and wallpaper server of plugin/PluginUtils (the code's address
 * https://203.0.113.15/appdata/RichMessage/). A small HTTP server on 127.0.0.1 that serves the
 * files it is given under /appdata/RichMessage/: the catalogues plugins.xml and wallpapers.xml,
 * icons, thumbnails, wallpapers and plug-in packages. A "Range: bytes=N" request (as Downloader
 * sends) gets the bytes from N on with 206. Unknown paths get 404.
 * Point the app at it with the system property plugin.server.url = url().
 */
package com.welrerio.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginServer {
    private static final String BASE = "/appdata/RichMessage/";

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    public PluginServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BASE, exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(BASE.length()));
            int code = 200;
            if (body == null) {
                code = 404;
                body = new byte[0];
            } else {
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.startsWith("bytes=")) {
                    String from = range.substring(6).split("-")[0].trim();
                    int start = from.isEmpty() ? 0 : Integer.parseInt(from);
                    if (start > 0) {
                        code = 206;
                        body = Arrays.copyOfRange(body, Math.min(start, body.length), body.length);
                    }
                }
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves body at url() + path, e.g. "plugins.xml" or "icons/a.png". */
    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }
}
