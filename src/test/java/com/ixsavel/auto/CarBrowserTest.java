/*
 * Drives the car browser inside a started MainActivity under Robolectric, reading private fields
 * by reflection and clicking or touching views as a user would. Before each test, openBrowser
 * resets static state left by other tests, adds the in-memory key store and grants location, then
 * starts the activity in browser mode. The helpers post page messages through the JavaScript
 * bridges, find and press keys on the on-screen keyboard, and report a finished page load, because
 * no page runs in the shadow WebView. Each test then checks one area: logins, the address bar,
 * home tiles, messages, settings, or the back and home flow.
 */
package com.ixsavel.auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import java.nio.charset.StandardCharsets;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import android.webkit.WebView;
import androidx.core.graphics.PathParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadow.class)
public class CarBrowserTest {
    MainActivity act;
    CarBrowser browser;
    WebView web;

    @Before
    public void openBrowser() {
        // HostShadow.displayId is static, and carDisplay in other tests leaves a second display
        // behind. 0 is the default display.
        HostShadow.displayId = 0;
        // The conversation store is static, so chats posted by earlier tests would otherwise show
        // up here.
        MsgService.convs.clear();
        // Provides the AndroidKeyStore provider that a plain JVM lacks. Calls after the first one
        // add nothing.
        KeyStoreHost.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        act = MainActivityTest.start(true);
        // The browser and its WebView are private fields, reached by name, so renaming them breaks
        // these tests.
        browser = ReflectionHelpers.getField(act, "browser");
        web = ReflectionHelpers.getField(browser, "web");
    }

    String screen() {
        return Start.text(act.getWindow().getDecorView());
    }

    /** A message the page posts through the MTGL bridge, from the page at `url`. */
    void post(String url, String json) {
        // Loading first makes url the WebView's current address when the message arrives, which
        // the bridge treats as the sending page.
        web.loadUrl(url);
        Object mtgl = shadowOf(web).getJavascriptInterface("MTGL");
        // Calls the bridge method the way page script would, then runs the main-thread work it
        // posted.
        ReflectionHelpers.callInstanceMethod(mtgl, "postMessage",
                ReflectionHelpers.ClassParameter.from(String.class, json));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void iconPathsParseToTheirBounds() {
        RectF b = new RectF();
        // Bounds are computed exactly (true) and compared to fixed numbers, so any edit to the
        // path data must update these values.
        PathParser.createPathFromPathData(IconDrawable.HOME).computeBounds(b, true);
        assertEquals(new RectF(3, 3, 21, 20), b);
        PathParser.createPathFromPathData(IconDrawable.SETTINGS).computeBounds(b, true);
        assertEquals(3.2f, b.left, 0.01f);
        assertEquals(20.8f, b.bottom, 0.01f);
    }

    @Test
    public void loginsThroughTheMtglBridge() {
        Logins.put(act, "https://shop.example", "ana", "pa55");
        // A "need" request from a page on an origin with a saved login should be answered by
        // script that carries the saved name and password.
        post("https://shop.example/login", "{\"t\":\"need\"}");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("onmessage") && js.contains("ana") && js.contains("pa55"));

        // A save request from a plain http page shows no prompt. The same request over https
        // prompts, and accepting stores the pair under the origin without its path.
        post("http://plain.example/login", "{\"t\":\"save\",\"u\":\"bob\",\"p\":\"x\"}");
        assertFalse(screen().contains("Запомни"));

        post("https://plain.example/login", "{\"t\":\"save\",\"u\":\"bob\",\"p\":\"x\"}");
        assertTrue(screen().contains("Да запомня ли паролата за plain.example (bob)?"));
        Start.find(act.getWindow().getDecorView(), View.class, "Запомни").performClick();
        assertArrayEquals(new String[]{"bob", "x"}, Logins.get(act, "https://plain.example"));
    }

    <T> T field(String name) {
        return ReflectionHelpers.getField(browser, name);
    }

    /** The on-screen key showing `glyph`. */
    static View key(View kbd, String glyph) {
        // A one-element array lets the lambda record its result. Only the first match is kept, and
        // null comes back when no key shows the glyph, so callers then fail on the click.
        View[] hit = new View[1];
        Start.walk(kbd, v -> {
            if (hit[0] == null && v.getClass().getSimpleName().equals("Key")
                    && glyph.equals(ReflectionHelpers.getField(v, "glyph"))) hit[0] = v;
        });
        return hit[0];
    }

    static void type(View kbd, String text) {
        // Each character is one key tap, so every character must exist on the current layout. The
        // tests switch to the EN layout before typing Latin text.
        for (char c : text.toCharArray()) key(kbd, String.valueOf(c)).performClick();
    }

    static void press(View key) {
        // Sends raw down and up events instead of performClick, for views that react to touch
        // rather than to clicks, such as the backspace key and the floating button.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The page that the app loaded finishes loading, as the WebView reports it. */
    void loaded() {
        // Reports the end of the load by hand with the last loaded url, as the app expects after a
        // navigation.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addressBarTypesGoesSearchesAndKeepsFavourites() {
        EditText addr = field("addr");
        View kbd = field("kbd");
        addr.requestFocus();
        assertEquals(View.VISIBLE, kbd.getVisibility());
        key(kbd, "EN").performClick();
        // Typing a wrong last letter, deleting it and retyping checks backspace. OK on a bare host
        // loads it with https added.
        type(kbd, "news.examplx");
        press(key(kbd, "⌫"));
        type(kbd, "e");
        key(kbd, "OK").performClick();
        assertEquals("https://news.example", shadowOf(web).getLastLoadedUrl());
        loaded();
        assertEquals("https://news.example", addr.getText().toString());

        ImageView star = field("star");
        // The star toggles the favourite: the first click saves it titled with the host, and the
        // second removes it and shows a toast.
        star.performClick();
        assertEquals("news.example", Store.load(act).get(Store.indexOf(act, "https://news.example"))[0]);
        star.performClick();
        assertEquals(-1, Store.indexOf(act, "https://news.example"));
        assertEquals("Премахнато от любими", ShadowToast.getTextOfLatestToast());

        addr.requestFocus();
        // Text with spaces is not an address, so OK loads a search URL with the text encoded. The
        // history list keeps the newest entry first.
        addr.setText("времето в София");
        key(kbd, "OK").performClick();
        assertEquals("https://www.google.com/search?q=" + Uri.encode("времето в София"), shadowOf(web).getLastLoadedUrl());
        assertEquals(List.of("https://www.google.com/search?q=" + Uri.encode("времето в София"), "https://news.example"),
                Store.history(act).subList(0, 2));
    }

    String served(String url) throws Exception {
        // Reads the whole response body that Start.serve gives for url as UTF-8 text.
        return new String(Start.serve(web, url).getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void homeTilesAppsAndContactsThroughTheMtgBridge() throws Exception {
        Object mtg = shadowOf(web).getJavascriptInterface("MTG");
        // n is the tile count before the test, so the site added next lands at index n.
        int n = Store.load(act).size();
        Start.call(mtg, "addSite", "Новини", "news.example");
        Start.call(mtg, "edit", n, "Вести", "vesti.example");
        // edit replaces the title and address at n and adds https to the bare host. Only the first
        // three fields are compared.
        assertArrayEquals(new String[]{"Вести", "https://vesti.example", "m"}, Arrays.copyOf(Store.load(act).get(n), 3));
        assertTrue(served("https://mtg.home/").contains("Вести"));
        // Builds "n,0,1,…,n-1"; with n = 3 this is "3,0,1,2", which moves the new tile to the
        // front.
        StringBuilder order = new StringBuilder(String.valueOf(n));
        for (int i = 0; i < n; i++) order.append(',').append(i);
        Start.call(mtg, "reorder", order.toString());
        assertEquals("Вести", Store.load(act).get(0)[0]);
        Start.call(mtg, "remove", 0);
        assertEquals(-1, Store.indexOf(act, "https://vesti.example"));

        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Main");
        ShadowPackageManager pm = shadowOf(act.getPackageManager());
        // Registers a fake launcher activity so the apps list contains it and opening its tile
        // starts it.
        pm.addActivityIfNotPresent(maps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(maps, launcher);
        assertTrue(((String) Start.call(mtg, "apps")).contains("org.example.maps"));
        Start.call(mtg, "addApp", "Карти", "org.example.maps");
        int app = Store.load(act).size() - 1;
        Start.call(mtg, "open", app);
        assertEquals("org.example.maps", shadowOf(act).getNextStartedActivity().getComponent().getPackageName());

        shadowOf(act).grantPermissions(Manifest.permission.CALL_PHONE);
        // The fake contacts provider answers every query with one row using whatever columns the
        // app asks for. The number with spaces, brackets and dashes is expected to be stored as
        // tel: followed by the plus and digits only.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] cols, String sel, String[] args, String sort) {
                MatrixCursor c = new MatrixCursor(cols);
                c.addRow(new Object[]{"Мама", "+359 (88) 123-45", null});
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Start.call(mtg, "contact");
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        // The contact picker must be started with request code 77; the result below is delivered
        // back under that code.
        assertEquals(77, pick.requestCode);
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        ShadowLooper.idleMainLooper();
        int mum = Store.load(act).size() - 1;
        assertEquals("tel:+3598812345", Store.load(act).get(mum)[1]);
        Start.call(mtg, "open", mum);
        ShadowTelecomManager tm = shadowOf(act.getSystemService(TelecomManager.class));
        assertEquals("tel:+3598812345", tm.getLastOutgoingCall().address.toString());

        // After the removal, tile 0 is a site again, so opening it loads that tile's address in
        // the WebView.
        Start.call(mtg, "open", 0);
        assertEquals(Store.load(act).get(0)[1], shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void messagesBannerChatsReadAloudAndReplies() {
        ServicesTest.freshSpeaker();
        ServicesTest.postChat("Ана", "Къде си?");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports init, so success is sent by hand before anything is
        // spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        View banner = field("banner");
        // The banner text starts with the sender and message lines, followed by its button labels,
        // so it is cut at the read-aloud label.
        assertEquals("Ана\nКъде си?", Start.text(banner).split("\nПрочети")[0]);
        Start.find(banner, View.class, "Отговори").performClick();
        ShadowLooper.idleMainLooper();

        View panel = field("settingsLayer");
        View kbd = field("kbd");
        EditText reply = field("replyField");
        reply.requestFocus();
        assertEquals(View.VISIBLE, kbd.getVisibility());
        key(kbd, "EN").performClick();
        type(kbd, "ok");
        key(kbd, "OK").performClick();
        assertEquals("ok", ServicesTest.sentReply());
        // The sent reply must be recorded in the conversation as the user's own last message.
        assertTrue(MsgService.conv("com.whatsapp|Ана").last().mine);

        // Utterances spoken before the tap are skipped. Whitespace is removed so the check does
        // not depend on how the speech is split.
        int said = shadowOf(tts).getSpokenTextList().size();
        Start.find(panel, View.class, "Прочети").performClick();
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertEquals("Ана,пише:Къдеси?", String.join("", spoken.subList(said, spoken.size())).replaceAll("\\s", ""));

        shadowOf(act).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName recognizer = new ComponentName("com.google.android.tts", "com.google.Recognizer");
        ShadowPackageManager pm = shadowOf(act.getPackageManager());
        // A registered recognition service lets the microphone button create a recognizer, whose
        // results the shadow then delivers.
        pm.addServiceIfNotPresent(recognizer);
        pm.addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        Start.find(panel, View.class, "🎤").performClick();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("идвам след малко")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        ShadowLooper.idleMainLooper();
        assertEquals("идвам след малко", ((EditText) field("replyField")).getText().toString());

        // A second chat makes showMessages list the chats, and picking a sender opens that
        // conversation.
        ServicesTest.postChat("Боби", "Тръгваш ли?");
        browser.showMessages();
        assertTrue(Start.text(panel).startsWith("Чатове"));
        Start.find(panel, View.class, "Боби").performClick();
        assertTrue(Start.text(panel).contains("Тръгваш ли?"));
    }

    void tap(String label) {
        // Clicks the first view in the settings layer with that label, then runs posted work.
        Start.find(field("settingsLayer"), View.class, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsSwitchAdBlockLoginsAgentAndDesktop() {
        Logins.put(act, "https://shop.example", "ana", "pa55");
        web.loadUrl("https://m.news.example/");
        loaded();
        browser.showSettings();
        boolean ads = Store.adBlock(act);
        tap("Блокиране на реклами");
        // The switch must change both the saved setting and the flag AdBlock reads right away.
        assertEquals(!ads, Store.adBlock(act));
        assertEquals(!ads, AdBlock.enabled);
        // The label shows the saved login count, here the one stored above.
        tap("Забрави запазените пароли (1)");
        assertEquals(0, Logins.count(act));
        tap("Firefox");
        assertTrue(web.getSettings().getUserAgentString().contains("Android 14; Mobile; rv:"));
        tap("Десктоп по подразбиране: ИЗКЛ");
        assertTrue(web.getSettings().getUserAgentString().contains("Windows NT 10.0; Win64; x64; rv:"));
        // Switching to desktop both changes the agent and reloads the current page on the www
        // host.
        assertEquals("https://www.news.example/", shadowOf(web).getLastLoadedUrl());
        tap("Среден");
        assertEquals(900, Store.deskWidth(act));
        tap("Затвори");
        assertEquals(View.GONE, ((View) field("settingsLayer")).getVisibility());
    }

    @Test
    public void arrowDockFullscreenKeyboardBackHomeAndRelease() {
        web.loadUrl("https://news.example/");
        loaded();
        // Lets the delayed tip and floating button appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View fab = field("fab"), dock = field("dockWrap"), tip = field("tipView");
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.GONE, dock.getVisibility());
        assertTrue(Start.text(tip).startsWith("Аз съм MAuto"));
        Start.find(tip, View.class, "Разбрах").performClick();
        assertNull(field("tipView"));

        press(fab);
        assertEquals(View.VISIBLE, dock.getVisibility());
        // Each back() first closes the topmost open thing (dock, full screen, keyboard) and
        // returns true to say it was handled.
        assertTrue(browser.back());
        assertFalse(ReflectionHelpers.<Boolean>getField(browser, "dockOpen"));

        boolean[] left = {false};
        // Simulates full-screen video; back must leave it by calling the callback the page
        // supplied.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(act), () -> left[0] = true);
        assertEquals(View.VISIBLE, ((View) field("fullHolder")).getVisibility());
        assertTrue(browser.back());
        assertTrue(left[0]);
        assertEquals(View.GONE, ((View) field("fullHolder")).getVisibility());

        browser.toggleKeyboard();
        assertEquals(View.VISIBLE, ((View) field("kbd")).getVisibility());
        assertTrue(browser.back());
        assertEquals(View.GONE, ((View) field("kbd")).getVisibility());

        assertFalse(browser.atHome());
        browser.home();
        assertTrue(browser.atHome());
        browser.open("https://other.example/");
        ShadowLooper.idleMainLooper();
        assertEquals("https://other.example/", shadowOf(web).getLastLoadedUrl());

        // Destroying the activity is expected to destroy the WebView as well.
        MainActivityTest.started.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
