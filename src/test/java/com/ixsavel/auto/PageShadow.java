package com.ixsavel.auto;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Host: keeps every script the app runs in a page, as a page would receive them. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    static final List<String> js = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        js.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Runs the main looper until a script that `test` accepts has reached a page (10 s at most). */
    static String await(Predicate<String> test) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (String s : js) if (test.test(s)) return s;
            Thread.sleep(50);
        }
        throw new AssertionError("no such script among " + js);
    }
}
