/*
 * Stand-in for the configuration server that http/IpSmsMessageSender shares a file through for an
 * IP SMS (the code's address http://api.configuration.example/v2/configuration/). A small HTTP
 * server on 127.0.0.1: a multipart upload/internal of id, config_key, sign_method, sign and the
 * part "file" keeps the file under that id and key; a multipart get/internal of id and config_key
 * (which the client's HttpURLConnection sends as a POST) answers {"value": the file's download
 * url}; a GET of that url serves the file under its own name, so its extension stays. An upload
 * that lacks a field is refused (400), a key that is not held is not found (404). The signature
 * is not checked: the app's secret is a placeholder.
 * Point the app at it with the system property configuration.server.url = url().
 */
package com.welrerio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.json.JSONObject;

public class ConfigurationServer {
    private static final String BASE = "/v2/configuration/";

    private final HttpServer server;
    /** The files held, in the order uploaded: {name, bytes}. */
    private final List<Object[]> files = new CopyOnWriteArrayList<Object[]>();
    /** id + "/" + config_key -> the index of its file */
    private final Map<String, Integer> keys = new ConcurrentHashMap<String, Integer>();

    public ConfigurationServer() throws IOException {
        server = LoopbackServer.start(BASE, this::handle);
    }

    /** The server's base address, for the configuration.server.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring(BASE.length());
        if ("GET".equals(ex.getRequestMethod()) && path.startsWith("files/")) {
            // files/<index>/<name>
            String[] at = path.split("/", 3);
            int index = at.length < 3 || !at[1].matches("\\d{1,9}") ? -1 : Integer.parseInt(at[1]);
            Object[] file = index < files.size() && index >= 0 ? files.get(index) : null;
            if (file == null || !file[0].equals(at[2])) {
                ex.sendResponseHeaders(404, -1);
            } else {
                reply(ex, "application/octet-stream", (byte[]) file[1]);
            }
            return;
        }
        final byte[] body = ex.getRequestBody().readAllBytes();
        FileItemIterator parts = new FileUpload().getItemIterator(new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return ex.getRequestHeaders().getFirst("Content-Type"); }
            public int getContentLength() { return body.length; }
            public InputStream getInputStream() { return new ByteArrayInputStream(body); }
        });
        Map<String, String> fields = new HashMap<String, String>();
        Object[] upload = null;
        while (parts.hasNext()) {
            FileItemStream part = parts.next();
            byte[] bytes = part.openStream().readAllBytes();
            if (part.isFormField()) {
                fields.put(part.getFieldName(), new String(bytes, "UTF-8"));
            } else if (part.getFieldName().equals("file")) {
                upload = new Object[] { part.getName(), bytes };
            }
        }
        String key = fields.get("id") + "/" + fields.get("config_key");
        if (!fields.containsKey("id") || !fields.containsKey("config_key")) {
            ex.sendResponseHeaders(400, -1);
        } else if (path.equals("upload/internal")) {
            if (upload == null || !fields.containsKey("sign_method") || !fields.containsKey("sign")) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            synchronized (files) {
                keys.put(key, files.size());
                files.add(upload);
            }
            reply(ex, "application/json", new JSONObject().put("config_key", fields.get("config_key"))
                    .toString().getBytes("UTF-8"));
        } else if (path.equals("get/internal") && keys.containsKey(key)) {
            int index = keys.get(key);
            String name = URLEncoder.encode((String) files.get(index)[0], "UTF-8").replace("+", "%20");
            reply(ex, "application/json", new JSONObject().put("config_key", fields.get("config_key"))
                    .put("value", url() + "files/" + index + "/" + name).toString().getBytes("UTF-8"));
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
