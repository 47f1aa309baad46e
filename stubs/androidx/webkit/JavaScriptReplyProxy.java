/* Stand-in for androidx.webkit (not served here): the members this app calls. */
package androidx.webkit;

import android.webkit.WebView;
import org.json.JSONObject;

/** Answers the page: calls the bridge object's onmessage with {data: message}. */
public class JavaScriptReplyProxy {
    private final WebView web;
    private final String name;

    JavaScriptReplyProxy(WebView web, String name) { this.web = web; this.name = name; }

    public void postMessage(String message) {
        String js = "(function(){var o=window." + name + ";if(o&&o.onmessage)o.onmessage({data:"
                + JSONObject.quote(message) + "})})()";
        web.post(() -> web.evaluateJavascript(js, null));
    }
}
