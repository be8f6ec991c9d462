// Stand-in for the WebView's proxy override (androidx.webkit.ProxyController), which Robolectric's
// WebView lacks: getInstance() gives one controller that keeps the override it was given, drops it
// when cleared, and runs each callback on the given executor, as the WebView does once it has applied it.
package com.valratra.jbrows.stubs;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProxyController.class)
public class ShadowProxyController {
    public static class Controller extends ProxyController {
        /** The override in force, or null. */
        public ProxyConfig config;

        @Override public void setProxyOverride(ProxyConfig c, Executor e, Runnable done) { config = c; e.execute(done); }

        @Override public void clearProxyOverride(Executor e, Runnable done) { config = null; e.execute(done); }
    }

    private static final Controller instance = new Controller();

    /**
     * Unlike androidx.webkit, which throws UnsupportedOperationException when the WebView lacks
     * proxy override, this always gives the one shared controller.
     */
    @Implementation protected static ProxyController getInstance() { return instance; }
}
