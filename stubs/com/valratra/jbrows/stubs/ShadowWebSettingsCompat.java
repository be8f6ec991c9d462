// Stand-in for the WebView's X-Requested-With allow-list (androidx.webkit.WebSettingsCompat), which
// Robolectric's WebView lacks: each WebSettings keeps the allow-list it was given.
package com.valratra.jbrows.stubs;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat {
    private static final Map<WebSettings, Set<String>> allow = new WeakHashMap<>();

    @Implementation protected static void setRequestedWithHeaderOriginAllowList(WebSettings s, Set<String> origins) {
        allow.put(s, new HashSet<>(origins));
    }

    @Implementation protected static Set<String> getRequestedWithHeaderOriginAllowList(WebSettings s) {
        // Before any set, this gives null, whereas the WebView gives an empty allow-list.
        return allow.get(s);
    }
}
