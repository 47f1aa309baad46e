/* Stand-in for androidx.webkit (not served here): the members this app calls. */
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String USER_AGENT_METADATA = "USER_AGENT_METADATA";

    private WebViewFeature() {}

    /** The three features above are what this stand-in provides. */
    public static boolean isFeatureSupported(String feature) {
        return WEB_MESSAGE_LISTENER.equals(feature) || DOCUMENT_START_SCRIPT.equals(feature)
                || USER_AGENT_METADATA.equals(feature);
    }
}
