/*
 * Tests turning the tunnel on and off and what happens when its service goes away, with TorService
 * and the WebView proxy APIs served by the shadows in @Config. startWithTor creates TorService and
 * registers its binder, so the activity's bindService connects to it. waitFor polls the info line
 * while the service works on its own thread, and override reads the proxy config applied through
 * ProxyController, which is null when none is set.
 */
package com.valratra.jbrows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import com.valratra.jbrows.stubs.ShadowProxyController;
import com.valratra.jbrows.stubs.ShadowTorService;
import com.valratra.jbrows.stubs.ShadowWebSettingsCompat;
import com.valratra.jbrows.stubs.ShadowWebViewCompat;
import com.valratra.jbrows.stubs.ShadowWebViewFeature;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.torproject.jni.TorService;

// The tunnel, with the stand-ins of stubs/. Without them it cannot start: JobsTest's start test shows that.
@Config(shadows = {ShadowTorService.class, ShadowWebViewFeature.class, ShadowProxyController.class,
                   ShadowWebViewCompat.class, ShadowWebSettingsCompat.class})
public class TunnelTest extends Screen {

    // The service made for the test; the proxy must point at its SOCKS port.
    TorService tor;

    /** Starts Jbrows with the stand-ins, doing the host's part: bindService gets TorService's binder. */
    void startWithTor() {
        Application app = RuntimeEnvironment.getApplication();
        tor = Robolectric.buildService(TorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorService.class),
            tor.onBind(new Intent(app, TorService.class)));
        start();
    }

    /** Lets the tunnel's thread run until the info line says this. */
    void waitFor(String info) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, running the main looper each time so that
        // updates from the tunnel's thread reach the info line.
        for (int i = 0; i < 200 && !a.info.getText().toString().startsWith(info); i++) { Thread.sleep(50); idle(); }
        assertTrue(a.info.getText().toString(), a.info.getText().toString().startsWith(info));
    }

    // The cast works only while ShadowProxyController is installed.
    static ProxyConfig override() { return ((ShadowProxyController.Controller) ProxyController.getInstance()).config; }

    @Test public void tunnelOnRefusesDownloadsThenOff() throws Exception {
        startWithTor();
        tap("Tunnel\noff");
        answer("Turn the tunnel on");
        // While starting, the badge shows progress and even a main-frame request is answered
        // empty.
        waitFor("Tunnel starting, 50%");
        assertEquals("Tunnel\n50%", a.shield.getText().toString());
        assertEquals(0, shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), req("https://example.com/", true))
            .getData().available());   // nothing goes out while it starts
        waitFor("Tunnel on");
        // Once on, the proxy override sends traffic to the service's local SOCKS port.
        assertEquals("socks://127.0.0.1:" + tor.getSocksPort(), override().getProxyRules().get(0).getUrl());
        assertEquals("Tunnel\non", a.shield.getText().toString());

        go("example.com");
        offerDownload("https://example.com/f.pdf");
        answer("Download");
        assertEquals("Downloads are off while the tunnel is on", title());

        tap("Tunnel\non");
        answer("Turn the tunnel off");
        // Turning it off removes the override and returns the info line to its idle text.
        assertNull(override());
        assertEquals("0 trackers blocked  |  Tunnel off", a.info.getText().toString());
    }

    @Test public void aTunnelThatStopsWhileStartingResets() {
        startWithTor();
        // Starts the tunnel directly, without the badge dialog.
        a.startTunnel();
        idle();
        // A disconnect before the tunnel is on only toasts and resets the info line.
        a.conn.onServiceDisconnected(new ComponentName(a, TorService.class));
        assertEquals("The tunnel stopped.", toast());
        assertEquals("Tunnel off: tap the badge to hide your address", a.info.getText().toString());
    }

    @Test public void aTunnelThatDiesCutsPagesOffUntilTheUserChooses() throws Exception {
        startWithTor();
        a.startTunnel();
        idle();
        waitFor("Tunnel on");
        // A disconnect once on keeps the override, so pages cannot go out directly, and asks the
        // user; downloads stay refused meanwhile.
        a.conn.onServiceDisconnected(new ComponentName(a, TorService.class));
        idle();
        assertEquals("The tunnel stopped", title());
        AlertDialog died = dialog();
        assertNotNull(override());
        go("example.com");
        offerDownload("https://example.com/f.pdf");
        answer("Download");
        assertEquals("Downloads are off while the tunnel is on", title());
        // The negative button turns the tunnel off, which removes the override and toasts text
        // starting "Tunnel off.".
        died.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(override());
        assertTrue(toast().startsWith("Tunnel off."));
    }
}
