/*
 * Runs the map screen under Robolectric on a landscape 800×480 display against RoadServer.java,
 * which runs in its own JVM on port 8765 for the whole class. Each test opens MainActivity through
 * MainActivityTest.start, toggles the split view, and takes the map WebView and the object it
 * exposes to pages as MAP. Tests feed it locations or bridge calls, then wait through
 * PageShadow.await for scripts the app evaluates in the map page. PageShadow.js is static, so
 * openMap clears it first.
 */
package com.ixsavel.auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The map split on a car display, with the road-alert and trial servers' stand-in running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = {HostShadow.class, PageShadow.class})
public class RoadAlertsTest {
    static Process server;
    MainActivity act;
    CarBrowser browser;
    WebView map;
    Object bridge;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the running JVM's own java launcher in single-file source mode with 8765 as the
        // program's argument; the source path is relative to the working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/RoadServer.java", "8765").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, with error output merged into this
        // stream. If the process ends silently, readLine gives null and the tests go on
        // regardless.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Opens the browser on the car display or the phone (landscape) and shows the map beside it. */
    void openMap(boolean car) {
        // displayId is static on HostShadow, so it is reset to 0 on every open before carDisplay
        // may change it; otherwise a car test would carry over into a phone test.
        HostShadow.displayId = 0;
        if (car) HostShadow.carDisplay();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        KeyStoreHost.install();
        PageShadow.js.clear();
        act = MainActivityTest.start(true);
        // Reads private members by name, so renaming browser, mapWeb or toggleSplit in the app
        // breaks these lines at run time, not at compile time.
        browser = ReflectionHelpers.getField(act, "browser");
        ReflectionHelpers.callInstanceMethod(browser, "toggleSplit");
        map = ReflectionHelpers.getField(browser, "mapWeb");
        bridge = shadowOf(map).getJavascriptInterface("MAP");
    }

    WebResourceResponse serve(String url) {
        return Start.serve(map, url);
    }

    void call(String method, Object... args) {
        Start.call(bridge, method, args);
    }

    @Test
    public void mapPageAndLeafletServed() throws Exception {
        openMap(false);
        assertEquals("text/html", serve("https://mtg.home/map/").getMimeType());
        assertEquals("application/json", serve("https://mtg.home/map/sections.json").getMimeType());
        WebResourceResponse js = serve("https://mtg.home/map/leaflet/leaflet.js");
        assertEquals("application/javascript", js.getMimeType());
        assertTrue(new String(js.getData().readAllBytes(), "UTF-8").contains("Leaflet"));
    }

    @Test
    public void roadWatchShowsTheSectionOnTheMap() throws Exception {
        openMap(true);
        LocationManager lm = act.getSystemService(LocationManager.class);
        // Three fixes along the straight line from (42.5615, 23.7045) to (42.5312, 23.7480), at
        // fractions 0, 0.01 and 0.2. At 0.2 the fix is 42.5615 − 0.2·0.0303 = 42.55544 and 23.7045
        // + 0.2·0.0435 = 23.7132.
        for (double f : new double[]{0, 0.01, 0.2}) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(42.5615 + f * (42.5312 - 42.5615));
            l.setLongitude(23.7045 + f * (23.7480 - 23.7045));
            l.setAccuracy(10);
            l.setSpeed(30);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The slash reaches the script escaped as \/, so the expected prefix carries that escape.
        PageShadow.await(s -> s.startsWith("setSection(\"⏱ Вакарел - Ихтиман · средна – \\/ 140 · остават"));
    }

    @Test
    public void reportsVotesCamerasAndWazeReachTheMap() throws Exception {
        openMap(false);
        // A report from another device, posted straight to the server before the app asks for
        // anything, so the test can see it come back as an alert labelled RoadPal.
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:8765/roadpal/").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write("t=ACCIDENT&lat=42.69800&lon=23.32200&d=other-driver".getBytes());
        assertEquals(200, other.getResponseCode());

        call("pos", 42.6977, 23.3219, 0.0, 50);
        String all = PageShadow.await(s -> s.startsWith("setAlerts(") && s.contains("Катастрофа · RoadPal")
                && s.contains("Камера за скорост · 50 км") && s.contains("Полиция · бул. Цариградско шосе"));
        assertTrue(all.contains("Дупка на пътя") && !all.contains("Варненчик") && !all.contains("Христо Ботев"));

        PageShadow.await(s -> s.equals("setSrc(\"RoadPal: 1 · Waze: 2 · камери: 2\")"));

        call("pos", 42.6977, 23.3219, 60.0, 50);
        PageShadow.await(s -> s.equals("setNext(\"👮 Полиция · 750 м\")"));
        // The group captures the alert id that the vote call below sends back.
        Matcher ask = Pattern.compile("setAsk\\(\"(ma\\d+)\",\"💥 Катастрофа – още ли е там\\?\"")
                .matcher(PageShadow.await(s -> s.startsWith("setAsk(")));
        assertTrue(ask.find());
        // Cleared so the next await can only match a setAlerts written after the vote, not one
        // left from before it.
        PageShadow.js.clear();
        call("vote", ask.group(1), false);
        PageShadow.await(s -> s.startsWith("setAlerts(") && !s.contains("Катастрофа"));

        call("report", "POLICE");
        PageShadow.await(s -> s.equals("toast(\"Сигналът е изпратен – благодаря!\")"));
        PageShadow.await(s -> s.contains("Полиция · RoadPal · току-що"));
        // A second report straight after the first is expected to be refused with a wait message.
        call("report", "HAZARD");
        PageShadow.await(s -> s.equals("toast(\"Изчакай малко преди следващия сигнал\")"));
    }

    @Test
    public void trialSyncAgainstARefusingServerKeepsTheLocalTrial() throws Exception {
        openMap(false);
        SharedPreferences lic = act.getSharedPreferences("mtg_lic", 0);
        long start = lic.getLong("start", 0);
        CountDownLatch done = new CountDownLatch(1);
        License.sync(act, done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // A refusing server must leave the stored trial start unchanged (0 when none was stored)
        // and the app unlocked.
        assertEquals(start, lic.getLong("start", 0));
        assertFalse(License.locked(act));
    }
}
