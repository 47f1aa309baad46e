/*
 * Loads average-speed road sections from a bundled JSON asset and follows GPS fixes, requested
 * once a second, to tell when the car drives through one of them. Each fix refreshes a steadied
 * heading for the alerts object. A fix accurate to under 50 then goes to the section state
 * machine. A section becomes pending when the car is near one of its ends, is entered once the car
 * moves 20 m along it in the matching direction, and ends near the far end or after 30 s off the
 * route. While inside, the running average goes to Out, and warnings are spoken at most every 45
 * s. Fixes arrive only between start and stop.
 */
package com.ixsavel.auto;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Следи отсечките за средна скорост от sections.json по GPS,
 * показва средната скорост и я казва на глас.
 */
final class RoadWatch implements LocationListener {

    /** Получава текста за текущата отсечка и дали средната скорост е над ограничението. */
    interface Out {
        void section(String text, boolean overLimit);
    }

    static final class Sec {
        /**
         * la/lo hold the polyline points and cum[k] the distance along the route up to point k.
         * len equals the last cum entry, and n/s/e/w form the bounding box that skips far sections
         * cheaply.
         */
        String name, road; int lim; double[] la, lo; double[] cum; double len; double n, s, e, w;
    }

    private final Context c;
    private final WazeAlerts alerts;
    private final Out out;
    private final List<Sec> secs = new ArrayList<>();

    /**
     * cur is the section being driven, and dir is +1 when going from the first point to the last
     * or -1 the other way. t0 is the estimated entry time, and offSince is when the car first
     * strayed more than 70 m (0 while on route).
     */
    private Sec cur; int dir; long t0, lastWarn, offSince;
    /**
     * pend is a candidate section from the previous fix, and pendS is its position along the route
     * then. pendEnd is the end the car started from: 0 for the first point, len for the last.
     */
    private Sec pend; double pendS, pendEnd;
    /**
     * The last finished section and its finish time; sections() ignores it for 3 minutes, because
     * the car is still within 300 m of its end.
     */
    private Sec done; long doneAt;
    private boolean running;
    private LocationManager lm;

    /**
     * 999 means no anchor yet. The heading is only recomputed after moving more than 15 on a fix
     * with accuracy under 60, so jitter while slow or stopped does not swing it.
     */
    private double hLat = 999, hLon = 999, head;

    RoadWatch(Context app, WazeAlerts alerts, Out out) {
        this.c = app.getApplicationContext();
        this.alerts = alerts;
        this.out = out;
        load();
    }

    boolean running() { return running; }

    void start() {
        if (running || !LocationService.hasPermission(c)) return;
        try {
            lm = c.getSystemService(LocationManager.class);
            // The main looper delivers every callback on one thread, so the fields need no
            // locking.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            running = true;
        } catch (Exception ignored) { running = false; }
    }

    void stop() {
        running = false;
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) { }
    }

    @Override public void onLocationChanged(Location loc) {
        double lat = loc.getLatitude(), lon = loc.getLongitude();
        // Converts m/s to km/h, so 25 m/s gives 90; -1 means the fix has no speed.
        int kmh = loc.hasSpeed() ? Math.round(loc.getSpeed() * 3.6f) : -1;
        if (hLat == 999) { hLat = lat; hLon = lon; }
        else if (loc.getAccuracy() < 60) {
            double d = WazeAlerts.dist(hLat, hLon, lat, lon);
            if (d > 15) { head = bearing(hLat, hLon, lat, lon); hLat = lat; hLon = lon; }
        }
        if (alerts != null) alerts.pos(lat, lon, head, kmh);
        if (loc.getAccuracy() < 50) sections(lat, lon, kmh, System.currentTimeMillis());
    }

    private void sections(double lat, double lon, int kmh, long now) {
        if (cur != null) { inside(lat, lon, now); return; }

        Sec best = null; double bC = 0;
        for (Sec z : secs) {
            // The margins widen the box by .004° of latitude (about 445 m) and .005° of longitude.
            if (lat < z.s - .004 || lat > z.n + .004 || lon < z.w - .005 || lon > z.e + .005) continue;
            double[] g = project(z, lat, lon);
            // вход само до 35 м от трасето и до 300 м от началото или края
            if (!(g[0] > 35) && (g[1] < 300 || z.len - g[1] < 300)) { best = z; bC = g[1]; break; }
        }
        if (best == null) { pend = null; return; }
        if (best == done && now - doneAt < 3 * 60000L) return;
        if (pend != best) {
            // The half the car is in sets the expected direction: with len 5000 and bC 120,
            // pendEnd is 0, so the position must grow.
            pend = best; pendS = bC; pendEnd = bC < best.len / 2 ? 0 : best.len; return;
        }
        double along = bC - pendS;
        // A later fix must show more than 20 m of progress toward the far end. Smaller or opposite
        // moves leave the candidate pending.
        if (pendEnd == 0 && along > 20) { enter(best, +1, bC, kmh, now); return; }
        if (pendEnd > 0 && along < -20) enter(best, -1, bC, kmh, now);
    }

    private void enter(Sec z, int d, double bC, int kmh, long now) {
        cur = z; dir = d; pend = null;
        // With dir -1, len 5000 and bC 4700, rem is 300.
        double rem = d > 0 ? bC : z.len - bC;           // изминато от началото
        double v = Math.max(kmh, 30) / 3.6;             // приемаме поне 30 км/ч
        // t0 is backdated as if rem was driven at the current speed: rem 300 at 54 km/h (15 m/s)
        // puts it 20 s before now.
        t0 = now - (long) (rem / v * 1000);
        lastWarn = now; offSince = 0;

        say("Отсечка за средна скорост, " + z.name.replace(" - ", " – ") + ". Ограничение " + z.lim + ", дължина " + kmText(z.len, true) + ".");
    }

    private void inside(double lat, double lon, long now) {
        Sec z = cur;
        double[] g = project(z, lat, lon);
        double v = g[0];
        // Straying over 70 m starts a 30 s grace period, and coming back resets it. When it runs
        // out, the display is cleared with no announcement and done is not set.
        if (v > 70) {
            if (offSince == 0) offSince = now;
            if (now - offSince > 30000) { cur = null; out.section("", false); return; }
            return;
        }
        offSince = 0;
        double prog = (dir > 0) ? g[1] : (z.len - g[1]);
        double left = Math.max(0, z.len - prog);
        double el = (now - t0) / 1000.0;
        // The average is withheld (-1, shown as a dash) for the first 5 s or 50 m, and over stays
        // false meanwhile. For example, 2000 m in 80 s gives 90.
        int avg = (el <= 5 || prog <= 50) ? -1 : (int) Math.round(prog / el * 3.6);
        boolean over = avg > z.lim;

        if (left < 40) {
            cur = null; done = z; doneAt = now; out.section("", false);
            say("Край на отсечката." + (avg > 0 ? " Средна скорост " + avg + "." : ""));
            return;
        }
        out.section("⏱ " + z.name + " · средна " + (avg < 0 ? "–" : avg) + " / " + z.lim + " · остават " + kmText(left, false), over);
        // предупреждение най-много веднъж на 45 с
        if (!over || el <= 20 || now - lastWarn <= 45000) return;
        lastWarn = now;
        // toEnd is the time left before the whole section would take exactly its length at the
        // limit. With len 10000 and lim 100 that is 360 s; at el 300, toEnd is 60, and left 2000
        // gives good = floor(2000/60*3.6) = 120.
        double toEnd = z.len / (z.lim / 3.6) - el;
        String adv;
        if (toEnd <= 0) adv = "Намали – вече няма как да слезеш под ограничението.";
        else {
            int good = (int) Math.floor(left / toEnd * 3.6);
            adv = good < 30 ? "Намали." : "Карай до " + good + " до края.";
        }
        say("Внимание, средната скорост е " + avg + ". " + adv);
    }

    private static double[] project(Sec z, double lat, double lon) {
        // Uses a flat local projection centred on the car, where metres per degree of longitude
        // shrink with cos(lat). Returns the distance to the nearest segment and the along-route
        // position of the closest point on it. A one-point section yields about 1e9 m, so it never
        // matches.
        double m = Math.cos(Math.toRadians(lat)) * 111320.0;
        double best = 1e18, bC = 0;
        for (int k = 0; k + 1 < z.la.length; k++) {
            double ax = (z.lo[k] - lon) * m, ay = (z.la[k] - lat) * 111320.0,
                   bx = (z.lo[k + 1] - lon) * m, by = (z.la[k + 1] - lat) * 111320.0;
            double vx = bx - ax, vy = by - ay, sq = vx * vx + vy * vy;
            double t = sq == 0 ? 0 : Math.max(0, Math.min(1, -(ax * vx + ay * vy) / sq));
            double px = ax + vx * t, py = ay + vy * t, dd = px * px + py * py;
            if (dd < best) { best = dd; bC = z.cum[k] + t * (z.cum[k + 1] - z.cum[k]); }
        }
        return new double[]{Math.sqrt(best), bC};
    }

    private void say(String text) {
        // Speaks only when Store gives 1 for wazeSay, with 1 passed as the default.
        if (Store.getInt(c, "wazeSay", 1) == 1) Speaker.say(c, text);
    }

    private static String kmText(double m, boolean words) {
        // Under 1 km, the value is rounded to 50: 730 gives 750. Above that it has one decimal
        // with a comma, and the spoken form drops ",0": 2000 gives "2 километра", 2500 gives "2,5
        // километра".
        if (m < 1000) return (Math.round(m / 50.0) * 50) + (words ? " метра" : " м");
        String k = String.format(Locale.ROOT, "%.1f", m / 1000).replace('.', ',');
        return words ? k.replace(",0", "") + " километра" : k + " км";
    }
    private static double bearing(double p1, double l1, double p2, double l2) {
        double f1 = Math.toRadians(p1), f2 = Math.toRadians(p2), dl = Math.toRadians(l2 - l1);
        double y = Math.sin(dl) * Math.cos(f2),
                x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        // Initial great-circle bearing, shifted into 0–360.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private void load() {
        try (InputStream in = c.getAssets().open("sections.json")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            JSONArray arr = new JSONArray(b.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i); JSONArray pe = o.getJSONArray("p");
                Sec z = new Sec(); z.name = o.getString("n"); z.road = o.optString("r"); z.lim = o.getInt("lim");
                int m = pe.length(); z.la = new double[m]; z.lo = new double[m]; z.cum = new double[m];
                // The box starts inverted so the first point sets every edge.
                z.n = -90; z.s = 90; z.e = -180; z.w = 180;
                for (int j = 0; j < m; j++) {
                    z.la[j] = pe.getJSONArray(j).getDouble(0); z.lo[j] = pe.getJSONArray(j).getDouble(1);
                    if (j > 0) z.cum[j] = z.cum[j - 1] + WazeAlerts.dist(z.la[j - 1], z.lo[j - 1], z.la[j], z.lo[j]);
                    z.n = Math.max(z.n, z.la[j]); z.s = Math.min(z.s, z.la[j]);
                    z.e = Math.max(z.e, z.lo[j]); z.w = Math.min(z.w, z.lo[j]);
                }
                // Any exception stops loading, but the sections added before it stay.
                z.len = z.cum[m - 1]; secs.add(z);
            }
        } catch (Exception ignored) { /* без отсечки */ }
    }

    @Override public void onProviderDisabled(String p) { }
    @Override public void onProviderEnabled(String p) { }
}
