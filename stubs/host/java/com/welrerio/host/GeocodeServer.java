/*
 * Stand-in for the reverse geocoding service of map/GoogleMapActivity (the code's address
 * https://maps.googleapis.com/maps/api/geocode/json?latlng=). A small HTTP server on 127.0.0.1
 * that answers "?latlng=LAT,LNG" with the geocoder's JSON, {"results":[{"formatted_address":
 * ...}]}, naming the place of its small gazetteer nearest to the coordinates.
 * Point the app at it with the system property map.geocode.url = url().
 */
package com.welrerio.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeServer {
    private static final Object[][] PLACES = {
            { "Bund, Shanghai", 31.240, 121.490 },
            { "Tiananmen Square, Beijing", 39.903, 116.391 },
            { "Victoria Harbour, Hong Kong", 22.287, 114.173 },
            { "Trafalgar Square, London", 51.508, -0.128 },
            { "Times Square, New York", 40.758, -73.985 },
    };

    private final HttpServer server;

    public GeocodeServer() throws IOException {
        server = LoopbackServer.start("/geocode", exchange -> {
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            String[] latLng = query.replaceAll(".*latlng=([^&]*).*", "$1").split(",");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            Object[] nearest = PLACES[0];
            for (Object[] place : PLACES) {
                if (distance(place, lat, lng) < distance(nearest, lat, lng)) {
                    nearest = place;
                }
            }
            byte[] body = new JSONObject().put("status", "OK").put("results", new JSONArray()
                    .put(new JSONObject().put("formatted_address", nearest[0])))
                    .toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Degrees on an equirectangular map: near enough to pick the closest place. */
    private static double distance(Object[] place, double lat, double lng) {
        double dLat = (Double) place[1] - lat;
        double dLng = ((Double) place[2] - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode/json?latlng=";
    }

    public void stop() {
        server.stop(0);
    }
}
