/* Stand-in for androidx.webkit (not served here): the members this app calls. */
package androidx.webkit;

import android.webkit.WebSettings;
import java.util.Map;
import java.util.WeakHashMap;

public final class WebSettingsCompat {
    private static final Map<WebSettings, UserAgentMetadata> META = new WeakHashMap<>();

    private WebSettingsCompat() {}

    public static void setUserAgentMetadata(WebSettings settings, UserAgentMetadata metadata) {
        synchronized (META) { META.put(settings, metadata); }
    }
}
