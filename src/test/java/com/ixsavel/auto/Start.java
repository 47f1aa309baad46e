package com.ixsavel.auto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The start: opens MainActivity as the launcher does and prints the screen's text.
 *  mvn -q test -Dtest=Start [-Dbrowser=true] */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadow.class)
public class Start {

    @Test
    public void start() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("browser", Boolean.getBoolean("browser"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        print(a.getWindow().getDecorView());
    }

    /** The visible text of the screen (TextViews and Buttons), one line each, in order. */
    static String text(View v) {
        StringBuilder b = new StringBuilder();
        walk(v, w -> {
            if (w instanceof TextView && ((TextView) w).getText().length() > 0)
                b.append(((TextView) w).getText()).append('\n');
        });
        return b.toString();
    }

    /** First visible view of the type whose text starts with `start` (any when null). */
    static <T extends View> T find(View v, Class<T> type, String start) {
        List<T> hit = new ArrayList<>();
        walk(v, w -> {
            if (type.isInstance(w) && (start == null || w instanceof TextView
                    && ((TextView) w).getText().toString().startsWith(start))) hit.add(type.cast(w));
        });
        return hit.isEmpty() ? null : hit.get(0);
    }

    /** Calls a bridge method as a page does (numbers as double/int, flags as boolean, else String). */
    static Object call(Object bridge, String method, Object... args) {
        ReflectionHelpers.ClassParameter<?>[] p = new ReflectionHelpers.ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = args[i] instanceof Double ? double.class : args[i] instanceof Integer ? int.class
                    : args[i] instanceof Boolean ? boolean.class : String.class;
            p[i] = new ReflectionHelpers.ClassParameter(type, args[i]);
        }
        Object r = ReflectionHelpers.callInstanceMethod(bridge, method, p);
        ShadowLooper.idleMainLooper();
        return r;
    }

    /** What the page's WebViewClient serves for a main-frame GET of `url`. */
    static WebResourceResponse serve(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static void print(View v) {
        System.out.print(text(v));
    }

    static void walk(View v, Consumer<View> each) {
        if (v.getVisibility() != View.VISIBLE) return;
        each.accept(v);
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) walk(((ViewGroup) v).getChildAt(k), each);
    }
}
