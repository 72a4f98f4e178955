/*
 * Part of the server stand-ins (not a stand-in itself): starts an HTTP server on 127.0.0.1 at a
 * free port with one handler; a handler that throws answers 500.
 */
package com.welrerio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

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
}
