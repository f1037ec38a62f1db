/*
 * Stand-in for the two servers the compass-weather screens call, which these machines cannot
 * reach: OpenWeatherMap's current weather and forecast (/data/2.5/weather, /data/2.5/forecast with
 * lat, lon, units) and Nominatim's search (/search with q="lat lon", format=json). It serves both
 * on 127.0.0.1 and answers each request from places.tsv beside it: the place nearest to the asked
 * point, its weather converted to the asked units (metric: °C and m/s, imperial: °F and mph,
 * otherwise kelvin and m/s), its sunrise and sunset on its own current day, and its address.
 *
 * Start: java -cp target/classes stubserver.PlaceServer [port]   (port 8089 by default)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers from a fixed table of places rather than live data: every request gets the nearest
 * listed place, however far away it is, and the readings stay the same between calls except for
 * the timestamp and the sun times moved onto today.
 */
public final class PlaceServer {
    private final List<String[]> places = new ArrayList<>();

    private PlaceServer() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PlaceServer.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    places.add(line.split("\t"));
                }
            }
        }
    }

    /** Serves on 127.0.0.1:port (0 picks a free port) until stopped. */
    public static HttpServer start(int port) throws IOException {
        PlaceServer data = new PlaceServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/weather", exchange -> data.answer(exchange, "weather"));
        server.createContext("/data/2.5/forecast", exchange -> data.answer(exchange, "forecast"));
        server.createContext("/search", exchange -> data.answer(exchange, "search"));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Weather and address stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void answer(HttpExchange exchange, String kind) throws IOException {
        // No appid key is read, so requests succeed without one, unlike OpenWeatherMap, which
        // rejects calls that lack a valid key.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        try {
            double lat, lon;
            if (kind.equals("search")) {
                String[] point = query.getOrDefault("q", "").trim().split("\\s+");
                lat = Double.parseDouble(point[0]);
                lon = Double.parseDouble(point[1]);
            } else {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("lon"));
            }
            String[] place = nearest(lat, lon);
            String units = query.getOrDefault("units", "standard");
            body = kind.equals("weather") ? weather(place, units) : kind.equals("forecast") ? forecast(place, units) : search(place);
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** The place with the shortest great-circle distance to the point. */
    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestAngle = Double.MAX_VALUE;
        for (String[] place : places) {
            double pLat = Math.toRadians(Double.parseDouble(place[2])), pLon = Math.toRadians(Double.parseDouble(place[3]));
            double qLat = Math.toRadians(lat), qLon = Math.toRadians(lon);
            double h = Math.pow(Math.sin((pLat - qLat) / 2), 2) + Math.cos(pLat) * Math.cos(qLat) * Math.pow(Math.sin((pLon - qLon) / 2), 2);
            double angle = 2 * Math.asin(Math.min(1, Math.sqrt(h)));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = place;
            }
        }
        return best;
    }

    private static double temperature(String celsius, String units) {
        double c = Double.parseDouble(celsius);
        return units.equals("metric") ? c : units.equals("imperial") ? c * 9 / 5 + 32 : c + 273.15;
    }

    /** The first time the UTC clock shows utcTime on the place's current day, by its mean solar time. */
    private static long onPlaceDay(String utcTime, double longitude) {
        ZoneOffset solar = ZoneOffset.ofTotalSeconds((int) Math.round(longitude * 240));
        long dayStart = LocalDate.now(solar).atStartOfDay(solar).toEpochSecond();
        return dayStart + Math.floorMod(LocalTime.parse(utcTime).toSecondOfDay() - dayStart, 24 * 60 * 60);
    }

    private static String weather(String[] p, String units) {
        double wind = Double.parseDouble(p[11]) * (units.equals("imperial") ? 2.2369363 : 1);
        long sunrise = onPlaceDay(p[13], Double.parseDouble(p[3]));
        long sunset = sunrise + Math.floorMod(LocalTime.parse(p[14]).toSecondOfDay() - LocalTime.parse(p[13]).toSecondOfDay(), 24 * 60 * 60);
        return String.format(Locale.US, "{\"coord\":{\"lat\":%s,\"lon\":%s},\"weather\":[{\"id\":%s,\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f,\"humidity\":%s,\"pressure\":%s},\"wind\":{\"speed\":%.2f,\"deg\":%s},"
                        + "\"dt\":%d,\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"name\":\"%s\",\"cod\":200}",
                p[2], p[3], p[4], json(p[5]), temperature(p[6], units), p[9], p[10], wind, p[12],
                System.currentTimeMillis() / 1000, json(p[1]), sunrise, sunset, json(p[0]));
    }

    private static String forecast(String[] p, String units) {
        // Only one forecast entry is returned, whereas OpenWeatherMap's forecast lists many
        // three-hourly ones.
        return String.format(Locale.US, "{\"cod\":\"200\",\"list\":[{\"main\":{\"temp_min\":%.2f,\"temp_max\":%.2f}}],\"city\":{\"name\":\"%s\",\"country\":\"%s\"}}",
                temperature(p[7], units), temperature(p[8], units), json(p[0]), json(p[1]));
    }

    private static String search(String[] p) {
        // Exactly one result comes back, whereas Nominatim's search can return an empty list or
        // several matches.
        return String.format(Locale.US, "[{\"lat\":\"%s\",\"lon\":\"%s\",\"display_name\":\"%s\"}]", p[2], p[3], json(p[15]));
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
