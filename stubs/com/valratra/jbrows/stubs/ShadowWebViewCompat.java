// Stand-in for the WebView's document-start scripts (androidx.webkit.WebViewCompat), which
// Robolectric's WebView lacks: each WebView keeps the scripts added to it with their origin rules.
package com.valratra.jbrows.stubs;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Set<String>>> scripts = new WeakHashMap<>();

    @Implementation protected static ScriptHandler addDocumentStartJavaScript(WebView w, String script, Set<String> origins) {
        final Map<String, Set<String>> kept = scripts(w);
        // The same script added twice keeps one entry, which either handler removes, whereas the
        // WebView keeps each addition apart.
        kept.put(script, origins);
        return () -> kept.remove(script);
    }

    /** The document-start scripts of this WebView, each with its origin rules. */
    public static Map<String, Set<String>> scripts(WebView w) { return scripts.computeIfAbsent(w, k -> new HashMap<>()); }
}
