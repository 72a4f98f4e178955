/*
 * Part of the server stand-ins (not a stand-in itself): starts an HTTP server on 127.0.0.1 at a
 * free port with one handler; a handler that throws answers 500. params() reads a query or form.
 */
package com.welrerio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

final class LoopbackServer {

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private LoopbackServer() {
    }

    static HttpServer start(String path, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The name=value pairs of a URL-encoded query or form, in their order; a bare name is "". */
    static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
