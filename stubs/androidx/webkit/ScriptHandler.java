/* Stand-in for androidx.webkit (not served here): the members this app calls. */
package androidx.webkit;

public interface ScriptHandler {
    void remove();
}
