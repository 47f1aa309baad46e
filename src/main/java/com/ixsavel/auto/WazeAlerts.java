/*
 * Turns GPS fixes into road alerts from three sources: our own server, Waze and OpenStreetMap
 * speed cameras fetched through Overpass. Each call to pos() may start a background fetch per
 * source, depending on time and distance since that source's last fetch, and then runs ahead()
 * against the lists already held. Each fetch swaps a new list into its volatile field and usually
 * calls draw() to send all layers to the map and report() to join the three status texts. vote()
 * and send() post to our own server, and the synchronized sets said and asked stop repeat
 * announcements and questions across threads.
 */
package com.ixsavel.auto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Сигнали по пътя: Waze, камери от OpenStreetMap и собствения сървър.
final class WazeAlerts {

    /**
     * draw, status and toast are called from the worker threads started in this class, not from
     * the thread that calls pos(); next and ask run on the pos() caller's thread.
     */
    interface Out {
        void next(String s);
        void status(String s);
        void draw(String json);        // маркерите за картата (заедно с нашите)
        void ask(String id, String q); // диалог до шофьора до собствен маркер
        void toast(String s);          // кратко съобщение
    }

    /**
     * The id prefix identifies the source and is checked by draw(), vote() and ahead(): "ma" is
     * our server, "osm" is an OpenStreetMap camera, and anything else came from Waze.
     */
    static final class Alert {
        String id, type, sub, street;
        double lat, lon;
    }

    private final Context c;
    private final Out out;
    private volatile boolean oBusy;
    private volatile List<Alert> ours = new ArrayList<>();
    private volatile String ourState = "RoadPal: …";
    private long oursAt, positionAt;
    /**
     * 999 is outside any real coordinate. The first fetch is triggered by oursAt being 0, so these
     * values only mean that no fetch position is stored yet.
     */
    private double oLat = 999, oLon = 999;
    private volatile boolean camBusy;
    private volatile List<Alert> cams = new ArrayList<>();
    private volatile String camState = "…";
    private long camAt;
    private double cLat = 999, cLon = 999;
    WazeAlerts(Context ctx, Out o) { c = ctx; out = o; }
    private long wazeAt;
    private volatile boolean wazeBusy;
    private volatile List<Alert> wazeList = new ArrayList<>();
    private volatile String wazeState = "…";
    private double wLat = 999, wLon = 999;
    /**
     * The last fix. send() treats a latitude of 999 as having no GPS yet.
     */
    private double lLat = 999, lLon = 999;
    /**
     * said holds ids already spoken and asked holds own-marker ids already asked about. Both are
     * written from pos() and from send()'s worker thread, so they are synchronized.
     */
    private final Set<String> said = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> asked = Collections.synchronizedSet(new HashSet<>());

    /**
     * Each source is refetched only when no fetch for it is running and either its interval has
     * passed or the car has moved far from the last fetch point. Our server and Waze use 60 s or 3
     * km; cameras use 30 min or 12 km. Fetches are asynchronous, so ahead() in this call still
     * sees the previous lists.
     */
    void pos(double lat, double lon, double bearing, int speed) {
        long now = System.currentTimeMillis();
        lLat = lat; lLon = lon; positionAt = now;
        if (!oBusy && (now - oursAt > 60_000 || dist(lat, lon, oLat, oLon) > 3000)) fetchOurs(lat, lon);
        if (!wazeBusy && (now - wazeAt > 60_000 || dist(lat, lon, wLat, wLon) > 3000)) fetchWaze(lat, lon);
        if (!camBusy && (now - camAt > 30 * 60_000 || dist(lat, lon, cLat, cLon) > 12_000)) fetchCams(lat, lon);
        ahead(lat, lon, bearing, speed);
    }

    // наш сървър: live сигналите на шофьорите около нас.
    private void fetchOurs(double lat, double lon) {
        // Time and position are recorded before the thread starts, so later pos() calls do not
        // start a second fetch. oBusy is cleared in finally.
        oBusy = true; oursAt = System.currentTimeMillis(); oLat = lat; oLon = lon;
        new Thread(() -> {
            try {
                JSONArray r = new JSONObject(http(String.format(Locale.US,
                        API + "?lat=%.4f&lon=%.4f", lat, lon), null)).getJSONArray("r");
                List<Alert> l = new ArrayList<>();
                for (int i = 0; i < r.length(); i++) {
                    JSONObject o = r.getJSONObject(i);
                    Alert a = new Alert();
                    a.id = "ma" + o.getString("id");
                    a.type = o.getString("t");
                    // Camera reports from drivers are tagged MOBILE so that what() names them
                    // "Мобилна камера".
                    a.sub = "CAMERA".equals(a.type) ? "MOBILE" : "";
                    a.lat = o.getDouble("lat"); a.lon = o.getDouble("lon");
                    int ago = o.optInt("ago");
                    // For example, ago 0 gives "току-що", and ago 5 with ok 3 gives "преди 5 мин ·
                    // ✔ 3".
                    a.street = "RoadPal · " + (ago < 1 ? "току-що" : "преди " + ago + " мин")
                            + (o.optInt("ok") > 0 ? " · ✔ " + o.optInt("ok") : "");
                    l.add(a);
                }
                ours = l; ourState = "RoadPal: " + l.size();
                draw();
            } catch (Throwable t) { ourState = "RoadPal: няма връзка"; oursAt -= 40_000; }
            finally { oBusy = false; report(); }
        }).start();
    }

    /**
     * The base address can be overridden by a system property. GET queries and form POSTs for
     * votes and reports all go to it.
     */
    static final String API = System.getProperty("roadpal", "https://api.roadpal.example/");
    private static final String KEY = "YOUR_API_KEY";
    // идентификатор на устройството, пазен в настройките
    private String dev() {
        // A random UUID is created on first use and kept in the private prefs "ma_dev". It is sent
        // as the anonymous device id in vote() and send().
        SharedPreferences p =
                c.getSharedPreferences("ma_dev", Context.MODE_PRIVATE);
        String d = p.getString("id", null);
        if (d == null) { d = UUID.randomUUID().toString(); p.edit().putString("id", d).apply(); }
        return d;
    }

    /**
     * Sends a GET when post is null and a form POST otherwise. For status 400 and above it reads
     * the error stream, so the callers still get the server's JSON error body. If there is no
     * stream, it returns an empty string, which then fails JSON parsing in the caller.
     */
    private static String http(String url, String post) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(10000); h.setReadTimeout(10000);
        h.setRequestProperty("X-MA", KEY);
        h.setRequestProperty("User-Agent", "RoadPal/4");
        if (post != null) {
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            h.getOutputStream().write(post.getBytes("UTF-8"));
        }
        InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[16384]; int n;
        if (in != null) {
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
        }
        return bo.toString("UTF-8");
    }

    // шофьорът потвърждава/отхвърля наш сигнал (анонимно по device id)
    void vote(String markerId, boolean still) {
        // Only our own markers can be voted on. The two-letter prefix is stripped to get the
        // server's id.
        if (!markerId.startsWith("ma")) return;
        new Thread(() -> {
            try {
                JSONObject r = new JSONObject(http(API,
                        "v=" + markerId.substring(2) + "&ok=" + (still ? 1 : 0) + "&d=" + dev()));
                out.toast(still ? "Благодаря – сигналът остава" : "Благодаря!");
                // A "no longer there" vote, or server answer gone=1, removes the marker from the
                // local layer at once.
                if (r.optInt("gone") == 1 || !still) {
                    // The list is copied, filtered and swapped in rather than edited in place, so
                    // draw() and ahead() iterating the old reference are not disturbed. The loop
                    // runs backwards so removals do not skip elements.
                    List<Alert> l = new ArrayList<>(ours);
                    for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).id.equals(markerId)) l.remove(i);
                    ours = l; draw();
                }
            } catch (Throwable ignored) { }
        }).start();
    }

    // шофьорът подава СВОЙ сигнал (бутон) – към нашия сървър с координатите
    void send(String type) {
        // Refuses to send when there has been no fix yet or the last fix is older than 60 s.
        if (lLat == 999 || System.currentTimeMillis() - positionAt > 60_000) {
            out.toast("Още няма GPS – опитай след малко"); return;
        }
        final double lat = lLat, lon = lLon;
        new Thread(() -> {
            try {
                JSONObject r = new JSONObject(http(API,
                        String.format(Locale.US, "t=%s&lat=%.5f&lon=%.5f&d=%s", type, lat, lon, dev())));
                // The new id is added to both sets so the driver is neither asked about nor told
                // about their own report. The immediate refetch around the send position makes the
                // marker appear.
                if (r.optInt("ok") == 1) {
                    asked.add("ma" + r.optString("id")); // няма да питаме за собствения
                    said.add("ma" + r.optString("id"));
                    out.toast(r.optInt("same") == 1
                            ? "Потвърди сигнала – благодаря!"
                            : "Сигналът е изпратен – благодаря!");
                    fetchOurs(lat, lon);
                } else {
                    // An err of "rate" means the server is limiting how often reports may be sent.
                    out.toast("rate".equals(r.optString("err"))
                            ? "Изчакай малко преди следващия сигнал"
                            : "Сигналът не мина");
                }
            } catch (Throwable t) { out.toast("Няма връзка – сигналът не е изпратен"); }
        }).start();
    }

    // ---- камерите: публична база OpenStreetMap ----
    private void fetchCams(double lat, double lon) {
        camBusy = true; camAt = System.currentTimeMillis(); cLat = lat; cLon = lon;
        new Thread(() -> {
            try {
                // This Overpass query takes a south, west, north, east box of ±0.25° latitude and
                // ±0.32° longitude. At 42° latitude that is about 56 km by 53 km, so the 12 km
                // refetch distance keeps the car well inside it.
                String q = String.format(Locale.US,
                        "[out:json][timeout:20];node[\"highway\"=\"speed_camera\"](%.4f,%.4f,%.4f,%.4f);out;",
                        lat - 0.25, lon - 0.32, lat + 0.25, lon + 0.32);
                HttpURLConnection h = (HttpURLConnection) new URL(
                        System.getProperty("overpass", "https://overpass-api.de") + "/api/interpreter?data=" + URLEncoder.encode(q, "UTF-8"))
                        .openConnection();
                h.setConnectTimeout(15000); h.setReadTimeout(25000);
                h.setRequestProperty("User-Agent", "RoadPal/4 (roadpal.example)");
                if (h.getResponseCode() != 200) {
                    // Moving camAt back 25 minutes makes pos() retry after about 5 minutes instead
                    // of 30.
                    camState = "камери: грешка"; report(); camAt -= 25 * 60_000; return;
                }
                InputStream in = h.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                in.close();
                JSONArray el = new JSONObject(bo.toString("UTF-8")).optJSONArray("elements");
                List<Alert> l = new ArrayList<>();
                // At most 400 cameras are kept.
                if (el != null) for (int i = 0; i < el.length() && l.size() < 400; i++) {
                    JSONObject o = el.getJSONObject(i);
                    Alert a = new Alert();
                    a.type = "CAMERA"; a.sub = "SPEED_CAMERA";
                    a.id = "osm" + o.optLong("id");
                    a.lat = o.optDouble("lat"); a.lon = o.optDouble("lon");
                    // A maxspeed tag of "50" becomes "50 км/ч". ahead() later speaks this as a
                    // speed limit.
                    String ms = o.optJSONObject("tags") == null ? "" : o.optJSONObject("tags").optString("maxspeed");
                    a.street = ms.isEmpty() ? "" : ms + " км/ч";
                    // optDouble yields NaN for a node without coordinates, so such nodes are
                    // skipped.
                    if (!Double.isNaN(a.lat) && !Double.isNaN(a.lon)) l.add(a);
                }
                cams = l; camState = "камери: " + l.size();
                draw();
                report();
            } catch (Throwable t) {
                camState = "камери: няма връзка"; report(); camAt -= 25 * 60_000;
            } finally { camBusy = false; }
        }).start();
    }

    // маркерите за картата (всички слоеве)
    private void draw() {
        // Merges the layers in the order Waze, cameras, own. "own" is true for "ma" ids, and text
        // is the alert name plus the street when present. Any JSON error drops the whole update
        // silently.
        try {
            JSONArray a = new JSONArray();
            for (List<Alert> l : new List[]{wazeList, cams, ours})
            for (Alert x : l)
                a.put(new JSONObject().put("type", x.type).put("lat", x.lat).put("lon", x.lon)
                        .put("own", x.id.startsWith("ma"))
                        .put("text", what(x) + (x.street == null || x.street.isEmpty() ? "" : " · " + x.street)));
            out.draw(a.toString());
        } catch (Exception ignored) { }
    }

    private void fetchWaze(double lat, double lon) {
        wazeBusy = true; wazeAt = System.currentTimeMillis(); wLat = lat; wLon = lon;
        new Thread(() -> {
            try {
                // ±0.06° latitude and ±0.08° longitude is about 13 km square at mid latitudes, so
                // the 3 km refetch distance keeps the car near its centre.
                String box = String.format(Locale.US,
                        "top=%.5f&bottom=%.5f&left=%.5f&right=%.5f",
                        lat + 0.06, lat - 0.06, lon - 0.08, lon + 0.08);
                // два адреса – пробваме ги поред до първия валиден JSON
                String waze = System.getProperty("waze", "https://www.waze.com");
                String[] urls = {
                        waze + "/live-map/api/georss?" + box + "&env=row&types=alerts",
                        waze + "/row-rtserver/web/TGeoRSS?" + box + "&ma=200&mj=0&mu=0&types=alerts"
                };
                String ua = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";
                String body = null; int code = 0;
                // The URLs are tried in order, and the first 200 answer whose body starts with "{"
                // wins. code keeps the last failure: the HTTP status, -1 for an exception, or -2
                // for a non-JSON body such as an HTML page. Only the last URL's outcome reaches
                // the status text.
                for (String u : urls) {
                    try {
                        HttpURLConnection h = (HttpURLConnection) new URL(u).openConnection();
                        h.setConnectTimeout(10000); h.setReadTimeout(10000);
                        h.setRequestProperty("User-Agent", ua);
                        h.setRequestProperty("Referer", "https://www.waze.com/live-map/");
                        h.setRequestProperty("Accept", "application/json");
                        code = h.getResponseCode();
                        if (code != 200) continue;
                        InputStream in = h.getInputStream();
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] b = new byte[16384]; int n;
                        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                        in.close();
                        String t = bo.toString("UTF-8").trim();
                        if (t.startsWith("{")) { body = t; break; } else code = -2;
                    } catch (Exception e) { code = -1; }
                }
                if (body == null) {
                    // 403 and -2 are both shown as Waze blocking requests.
                    wazeState = (code == 403 || code == -2) ? "Waze спира заявките"
                              : code == -1 ? "Waze: няма интернет"
                              : "Waze: грешка " + code;
                    report(); return;
                }
                JSONObject geo = new JSONObject(body);
                JSONArray al = geo.optJSONArray("alerts");
                List<Alert> l = new ArrayList<>();
                // At most 150 alerts are kept, and entries without a location object are skipped.
                if (al != null) for (int i = 0; i < al.length() && l.size() < 150; i++) {
                    JSONObject o = al.getJSONObject(i);
                    JSONObject loc = o.optJSONObject("location");
                    if (loc == null) continue;
                    Alert a = new Alert();
                    a.type = o.optString("type");
                    a.sub = o.optString("subtype");
                    // The fallback id joins type, y and x, so it stays the same across fetches and
                    // the said set still avoids repeating the announcement.
                    a.id = o.optString("uuid", o.optString("id",
                            a.type + loc.optDouble("y") + loc.optDouble("x")));
                    a.street = o.optString("street");
                    a.lat = loc.optDouble("y"); a.lon = loc.optDouble("x");
                    if (!Double.isNaN(a.lat) && !Double.isNaN(a.lon)) l.add(a);
                }
                wazeList = l; wazeState = "Waze: " + l.size();
                draw();
                report();
            } catch (Throwable t) {
                wazeState = "Waze: грешка"; report();
            } finally { wazeBusy = false; }
        }).start();
    }

    private void report() {
        out.status(ourState + " · " + wazeState + " · " + camState);
    }

    // ---- следващият сигнал пред колата ----
    private void ahead(double lat, double lon, double bearing, int speed) {
        // The search reaches 2 km above 70 km/h and 1 km otherwise.
        double horizon = speed > 70 ? 2000 : 1000;
        List<Alert> all = new ArrayList<>(wazeList); all.addAll(cams); all.addAll(ours);
        // собствен сигнал под колелата → питаме дали още е там
        for (Alert x : ours) {
            double dd = dist(lat, lon, x.lat, x.lon);
            // Within 150 m of one of our own markers, the driver is asked once per id whether it
            // is still there, because asked.add returns false after the first time.
            if (dd < 150 && speed >= 0 && asked.add(x.id))
                out.ask(x.id, icon(x) + " " + what(x) + " – още ли е там?");
        }
        Alert best = null; double bd = 1e9;
        for (Alert x : all) {
            if ("JAM".equals(x.type)) continue;     // задръстванията не са препятствия
            double d = dist(lat, lon, x.lat, x.lon);
            // Alerts closer than 30 m are treated as already passed.
            if (d > horizon || d < 30) continue;    // 30 м – минал/твърде близо
            double b = bearing(lat, lon, x.lat, x.lon);
            // Wraps the angle difference into [-180, 180). For example, target 10° and heading
            // 350° give (10 − 350 + 540) % 360 − 180 = 20, which is inside the 35° cone.
            double diff = (b - bearing + 540) % 360 - 180;
            if (Math.abs(diff) > 35) continue;      // не е на пътя пред нас
            if (d < bd) { bd = d; best = x; }
        }
        // Below 10 km/h the hint line is cleared, even when an alert is ahead.
        if (best == null || speed < 10) {
            out.next(""); return;
        }
        out.next(icon(best) + " " + what(best) + " · " + far(bd));
        // Speaks only when the "wazeSay" setting (default 1) is 1, and only the first time for
        // each id. The opening words depend on the id prefix. A camera with a speed limit adds,
        // for example, "за 50 километра в час".
        if (Store.getInt(c, "wazeSay", 1) == 1 && said.add(best.id))
            Speaker.say(c, (best.id.startsWith("osm") ? "Напред " : best.id.startsWith("ma") ? "Сигнал от RoadPal: напред " : "Waze: напред ") + what(best).toLowerCase(Locale.ROOT)
                    + ("CAMERA".equals(best.type) && best.street != null && !best.street.isEmpty()
                       ? " за " + best.street.replace("км/ч", "километра в час") : "")
                    + ", след " + farSpoken(bd) + ".");
    }

    // ---- помощни ----
    static String what(Alert a) {
        // Known types are matched first. Any other type falls back to substring tests on the
        // subtype in a fixed order, and anything unmatched becomes a general road hazard.
        String s = a.sub == null ? "" : a.sub;
        switch (a.type) {
            case "POLICE": return "Полиция";
            case "ACCIDENT": return "Катастрофа";
            case "ROAD_CLOSED": return "Затворен път";
            case "JAM": return "Задръстване";
            case "CAMERA": return "MOBILE".equals(s) ? "Мобилна камера" : "Камера за скорост";
        }
        if (s.contains("POT_HOLE")) return "Дупка на пътя";
        if (s.contains("CAR_STOPPED")) return "Спрял автомобил";
        if (s.contains("CONSTRUCTION")) return "Ремонт на пътя";
        if (s.contains("OBJECT")) return "Предмет на пътя";
        if (s.contains("FOG")) return "Мъгла";
        if (s.contains("ICE")) return "Заледен път";
        if (s.contains("FLOOD")) return "Наводнение";
        if (s.contains("ANIMAL")) return "Животно на пътя";
        if (s.contains("CAMERA")) return "Камера";
        return "Опасност на пътя";
    }

    private static String icon(Alert a) {
        switch (a.type) {
            case "POLICE": return "👮";
            case "ACCIDENT": return "💥";
            case "CAMERA": return "📷";
            case "ROAD_CLOSED": return "⛔";
            default: return "⚠️";
        }
    }

    private static String far(double m) {
        // Below 1 km the distance is rounded to 50 m, so 730 becomes "750 м". From 1 km it shows
        // one decimal with a comma, so 1540 becomes "1,5 км".
        if (m < 1000) return (Math.round(m / 50) * 50) + " м";
        return String.format(Locale.ROOT, "%.1f км", m / 1000).replace('.', ',');
    }

    private static String farSpoken(double m) {
        if (m < 1000) return (Math.round(m / 50) * 50) + " метра";
        // km10 is tenths of a kilometre: 1540 m gives 15, read as "1 цяло 5 километра". 1000 m
        // gives "1 километър", and 2000 m gives "2 километра".
        long km10 = Math.round(m / 100);
        return km10 % 10 == 0 ? km10 / 10 + (km10 / 10 == 1 ? " километър" : " километра")
                : km10 / 10 + " цяло " + (km10 % 10) + " километра";
    }

    static double dist(double lat1, double lon1, double lat2, double lon2) {
        // Haversine distance in metres on a 6371 km sphere. min(1, …) keeps asin inside its domain
        // when rounding pushes the value just above 1.
        double R = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return R * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        // Initial great-circle bearing from the first point to the second, in degrees clockwise
        // from north and normalized to [0, 360).
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(f2),
                x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
