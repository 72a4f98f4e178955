/*
 * Stand-in for the update server of util/UpdateManager (the code's address
 * https://release.updates.example/apk/find.php). A small HTTP server on 127.0.0.1: the app POSTs
 * an <update> with an <item> (package, version) for itself to /apk/find.php; the answer lists an
 * <item> (package, version, size, url, release notes) for each package of which the server holds
 * a newer version, and none when the app is up to date. A GET of such an item's url serves the
 * package held.
 * Point the app at it with the system property update.server.url = url().
 */
package com.welrerio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateServer {
    private final HttpServer server;
    /** package name -> the newest release held */
    private final Map<String, Release> releases = new ConcurrentHashMap<String, Release>();

    private static final class Release {
        final int version;
        final String notes;
        final byte[] apk;

        Release(int version, String notes, byte[] apk) {
            this.version = version;
            this.notes = notes;
            this.apk = apk;
        }
    }

    public UpdateServer() throws IOException {
        server = LoopbackServer.start("/apk/", this::handle);
    }

    /** The address of the update check, for the update.server.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apk/find.php";
    }

    /** Holds version of the package, with its release notes and file. */
    public void release(String packageName, int version, String notes, byte[] apk) {
        releases.put(packageName, new Release(version, notes, apk));
    }

    public void stop() {
        server.stop(0);
    }

    private String apkPath(String packageName, int version) {
        return "/apk/" + packageName + "-" + version + ".apk";
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            for (Map.Entry<String, Release> e : releases.entrySet()) {
                if (path.equals(apkPath(e.getKey(), e.getValue().version))) {
                    reply(exchange, "application/vnd.android.package-archive", e.getValue().apk);
                    return;
                }
            }
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (!path.equals("/apk/find.php")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        NodeList asked = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(exchange.getRequestBody()).getDocumentElement().getElementsByTagName("item");
        StringBuilder answer = new StringBuilder("<update>\r\n");
        for (int i = 0; i < asked.getLength(); i++) {
            String pkg = text((Element) asked.item(i), "package");
            int version = Integer.parseInt(text((Element) asked.item(i), "version"));
            Release r = releases.get(pkg);
            if (r != null && r.version > version) {
                answer.append("<item>\r\n<package>").append(pkg).append("</package>\r\n<version>")
                        .append(r.version).append("</version>\r\n<size>").append(r.apk.length)
                        .append("</size>\r\n<url>http://127.0.0.1:")
                        .append(server.getAddress().getPort()).append(apkPath(pkg, r.version))
                        .append("</url>\r\n<releasenotes_en>").append(r.notes)
                        .append("</releasenotes_en>\r\n<releasenotes_cn>").append(r.notes)
                        .append("</releasenotes_cn>\r\n</item>\r\n");
            }
        }
        answer.append("</update>");
        reply(exchange, "text/xml; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
