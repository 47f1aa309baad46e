package com.ixsavel.auto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;
import androidx.core.graphics.PathParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadow.class)
public class CarBrowserTest {
    MainActivity act;
    CarBrowser browser;
    WebView web;

    @Before
    public void openBrowser() {
        HostShadow.displayId = 0;
        KeyStoreHost.install();
        act = MainActivityTest.start(true);
        browser = ReflectionHelpers.getField(act, "browser");
        web = ReflectionHelpers.getField(browser, "web");
    }

    String screen() {
        return Start.text(act.getWindow().getDecorView());
    }

    /** A message the page posts through the MTGL bridge, from the page at `url`. */
    void post(String url, String json) {
        web.loadUrl(url);
        Object mtgl = shadowOf(web).getJavascriptInterface("MTGL");
        ReflectionHelpers.callInstanceMethod(mtgl, "postMessage",
                ReflectionHelpers.ClassParameter.from(String.class, json));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void iconPathsParseToTheirBounds() {
        RectF b = new RectF();
        PathParser.createPathFromPathData(IconDrawable.HOME).computeBounds(b, true);
        assertEquals(new RectF(3, 3, 21, 20), b);
        PathParser.createPathFromPathData(IconDrawable.SETTINGS).computeBounds(b, true);
        assertEquals(3.2f, b.left, 0.01f);
        assertEquals(20.8f, b.bottom, 0.01f);
    }

    @Test
    public void loginsThroughTheMtglBridge() {
        Logins.put(act, "https://shop.example", "ana", "pa55");
        post("https://shop.example/login", "{\"t\":\"need\"}");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("onmessage") && js.contains("ana") && js.contains("pa55"));

        post("http://plain.example/login", "{\"t\":\"save\",\"u\":\"bob\",\"p\":\"x\"}");
        assertFalse(screen().contains("Запомни"));

        post("https://plain.example/login", "{\"t\":\"save\",\"u\":\"bob\",\"p\":\"x\"}");
        assertTrue(screen().contains("Да запомня ли паролата за plain.example (bob)?"));
        Start.find(act.getWindow().getDecorView(), View.class, "Запомни").performClick();
        assertArrayEquals(new String[]{"bob", "x"}, Logins.get(act, "https://plain.example"));
    }
}
