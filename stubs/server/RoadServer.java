// Stand-in, not the real servers: a small local HTTP server for the road-alert services and the
// trial server that WazeAlerts and License talk to, which this machine cannot reach.
// Run: java stubs/server/RoadServer.java [port]   (default 8765; data from roads.tsv beside it)
//   /roadpal/                 drivers' reports: GET ?lat=&lon=, POST t=&lat=&lon=&d=, POST v=&ok=&d=
//   /api/interpreter?data=    speed cameras inside the query's (s,w,n,e) box
//   /live-map/api/georss, /row-rtserver/web/TGeoRSS   alerts inside top/bottom/left/right
//   /trial                    always refuses (403)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves canned road data over local HTTP. At startup, main loads tab-separated rows into camera
 * and alert lists, and each handler then filters them by a latitude/longitude box. For roadpal,
 * drivers' reports are held in memory: reports older than an hour are dropped, a new report merges
 * into one of the same type within 150 m, and a report is removed once its no votes outnumber its
 * yes votes. roadpal holds the class lock while it changes the shared report list, id counter and
 * per-device send times, while the other handlers only read lists filled before the server starts.
 */
public class RoadServer {
    static final long RATE_MS = 60_000, KEEP_MS = 60 * 60_000;
    static final double NEAR_M = 20_000, SAME_M = 150;

    static final class Report { int id, ok, no; String t; double lat, lon; long at; }

    static final List<String[]> cameras = new ArrayList<>(), alerts = new ArrayList<>();
    static final List<Report> reports = new ArrayList<>();
    static final Map<String, Long> lastSent = new HashMap<>();
    static int nextId = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        // Started from the project's root or from this folder.
        Path data = Files.exists(Path.of("stubs/server/roads.tsv")) ? Path.of("stubs/server/roads.tsv") : Path.of("roads.tsv");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            (f[0].equals("camera") ? cameras : alerts).add(f);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/roadpal/", RoadServer::roadpal);
        s.createContext("/api/interpreter", RoadServer::overpass);
        s.createContext("/live-map/api/georss", RoadServer::waze);
        s.createContext("/row-rtserver/web/TGeoRSS", RoadServer::waze);
        s.createContext("/trial", x -> send(x, 403, "{\"err\":\"refused\"}"));
        s.start();
        System.out.println("RoadServer on http://127.0.0.1:" + port + "/");
    }

    static synchronized void roadpal(HttpExchange x) throws IOException {
        long now = System.currentTimeMillis();
        reports.removeIf(r -> now - r.at > KEEP_MS);
        if (x.getRequestMethod().equals("GET")) {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
            StringBuilder b = new StringBuilder();
            for (Report r : reports) {
                if (dist(lat, lon, r.lat, r.lon) > NEAR_M) continue;
                b.append(b.length() == 0 ? "" : ",").append(String.format(Locale.US,
                        "{\"id\":\"%d\",\"t\":\"%s\",\"lat\":%.5f,\"lon\":%.5f,\"ago\":%d,\"ok\":%d}",
                        r.id, r.t, r.lat, r.lon, (now - r.at) / 60_000, r.ok));
            }
            send(x, 200, "{\"r\":[" + b + "]}");
            return;
        }
        Map<String, String> p = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String dev = p.getOrDefault("d", "");
        if (p.containsKey("v")) {
            Report r = null;
            for (Report z : reports) if (String.valueOf(z.id).equals(p.get("v"))) r = z;
            if (r == null) { send(x, 200, "{\"gone\":1}"); return; }
            if ("1".equals(p.get("ok"))) r.ok++; else r.no++;
            boolean gone = r.no > r.ok;
            if (gone) reports.remove(r);
            send(x, 200, "{\"gone\":" + (gone ? 1 : 0) + "}");
            return;
        }
        Long last = lastSent.get(dev);
        if (last != null && now - last < RATE_MS) { send(x, 429, "{\"err\":\"rate\"}"); return; }
        lastSent.put(dev, now);
        String t = p.get("t");
        double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
        for (Report r : reports)
            if (r.t.equals(t) && dist(lat, lon, r.lat, r.lon) < SAME_M) {
                r.ok++; r.at = now;
                send(x, 200, "{\"ok\":1,\"id\":\"" + r.id + "\",\"same\":1}");
                return;
            }
        Report r = new Report();
        r.id = nextId++; r.t = t; r.lat = lat; r.lon = lon; r.at = now;
        reports.add(r);
        send(x, 200, "{\"ok\":1,\"id\":\"" + r.id + "\",\"same\":0}");
    }

    // The Overpass query carries its box as (south,west,north,east).
    static void overpass(HttpExchange x) throws IOException {
        String q = form(x.getRequestURI().getRawQuery()).getOrDefault("data", "");
        // The real Overpass interpreter runs the whole query, but this handler takes only the
        // first parenthesized box of four numbers from it. It returns every camera row inside that
        // box and ignores any other filters or output settings in the rest of the query.
        Matcher m = Pattern.compile("\\(([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+)\\)").matcher(q);
        if (!m.find()) { send(x, 400, "{\"elements\":[]}"); return; }
        double s = Double.parseDouble(m.group(1)), w = Double.parseDouble(m.group(2)),
               n = Double.parseDouble(m.group(3)), e = Double.parseDouble(m.group(4));
        StringBuilder b = new StringBuilder();
        for (String[] c : cameras) {
            double lat = Double.parseDouble(c[2]), lon = Double.parseDouble(c[3]);
            if (lat < s || lat > n || lon < w || lon > e) continue;
            b.append(b.length() == 0 ? "" : ",").append("{\"type\":\"node\",\"id\":").append(c[1])
             .append(",\"lat\":").append(c[2]).append(",\"lon\":").append(c[3])
             .append(",\"tags\":{\"highway\":\"speed_camera\"")
             .append(c[4].isEmpty() ? "" : ",\"maxspeed\":\"" + c[4] + "\"").append("}}");
        }
        send(x, 200, "{\"elements\":[" + b + "]}");
    }

    static void waze(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        double top = Double.parseDouble(q.get("top")), bottom = Double.parseDouble(q.get("bottom")),
               left = Double.parseDouble(q.get("left")), right = Double.parseDouble(q.get("right"));
        StringBuilder b = new StringBuilder();
        for (String[] a : alerts) {
            double lat = Double.parseDouble(a[2]), lon = Double.parseDouble(a[3]);
            if (lat < bottom || lat > top || lon < left || lon > right) continue;
            b.append(b.length() == 0 ? "" : ",").append("{\"uuid\":\"").append(a[1])
             .append("\",\"type\":\"").append(a[4]).append("\",\"subtype\":\"").append(a[5])
             .append("\",\"street\":\"").append(a[6]).append("\",\"location\":{\"x\":").append(a[3])
             .append(",\"y\":").append(a[2]).append("}}");
        }
        send(x, 200, "{\"alerts\":[" + b + "]}");
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                             URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static double dist(double la1, double lo1, double la2, double lo2) {
        double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(la1))
                * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static void send(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
