/* Stand-in for androidx.webkit (not served here): the members this app calls. */
package androidx.webkit;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    /** Document-start scripts per WebView, in the order they were added. */
    private static final Map<WebView, List<String>> SCRIPTS = new WeakHashMap<>();

    private WebViewCompat() {}

    /** Joins a `name` object to the page: its postMessage(String) reaches the listener. */
    public static void addWebMessageListener(WebView web, String name, Set<String> origins,
            WebMessageListener listener) {
        // Origins are ignored and isMainFrame is always true here, whereas androidx.webkit matches
        // each frame's origin against the rules and reports the real frame.
        JavaScriptReplyProxy reply = new JavaScriptReplyProxy(web, name);
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void postMessage(String message) {
                web.post(() -> {
                    String url = web.getUrl();
                    Uri u = url == null ? null : Uri.parse(url);
                    Uri origin = u == null || u.getScheme() == null || u.getAuthority() == null ? null
                            : Uri.parse(u.getScheme() + "://" + u.getAuthority());
                    listener.onPostMessage(web, new WebMessageCompat(message), origin, true, reply);
                });
            }
        }, name);
    }

    public static ScriptHandler addDocumentStartJavaScript(WebView web, String script,
            Set<String> origins) {
        synchronized (SCRIPTS) {
            // Only recorded here; androidx.webkit runs the script at the start of each matching
            // page load.
            SCRIPTS.computeIfAbsent(web, k -> new ArrayList<>()).add(script);
        }
        return () -> {
            synchronized (SCRIPTS) {
                List<String> l = SCRIPTS.get(web);
                if (l != null) l.remove(script);
            }
        };
    }
}
