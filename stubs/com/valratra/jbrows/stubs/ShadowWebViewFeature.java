// Stand-in for the parts of Android System WebView that Robolectric's WebView lacks: androidx.webkit
// reports every feature unsupported there. This shadow answers yes for the three features that the
// other stand-ins here carry out (ShadowProxyController, ShadowWebViewCompat, ShadowWebSettingsCompat).
package com.valratra.jbrows.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.PROXY_OVERRIDE.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)
            || WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST.equals(feature);
    }
}
