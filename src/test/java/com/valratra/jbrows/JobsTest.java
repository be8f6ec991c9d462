/*
 * Drives Jbrows through each job a user does, starting MainActivity through the helpers inherited
 * from Screen, then typing, tapping and answering dialogs as a person would. Each test starts a
 * fresh activity and checks results on Robolectric shadows: the current WebView's last URL and
 * headers, the latest dialog title and toast, started intents, window flags and the "jb"
 * preferences. Some tests reach into the activity's package-visible fields (tabs, cur, addr, info,
 * backBtn) or call its WebView clients directly to act as the page would. Preferences written
 * before start() are read during launch, so they must come first.
 */
package com.valratra.jbrows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebSettingsCompat;

import com.valratra.jbrows.stubs.ShadowFileChooserParams;
import com.valratra.jbrows.stubs.ShadowWebSettingsCompat;
import com.valratra.jbrows.stubs.ShadowWebViewCompat;
import com.valratra.jbrows.stubs.ShadowWebViewFeature;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

// One test a job of ../shared/PLAN.md (the tunnel's is TunnelTest), through Jbrows as Robolectric launches it.
public class JobsTest extends Screen {

    @Test public void startOpensHomeClearsLeftoversBlocksScreenshotsAndStartsTheTunnel() throws Exception {
        // Statics outlive each test's activity in one JVM, so this is reset for launch to treat
        // the run as the first one; the leftover-file check below depends on it.
        MainActivity.engineUsed = false;   // a new process
        // A leftover cookie store under the app's data directory that launch is expected to
        // delete.
        File left = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "app_webview/Cookies");
        left.getParentFile().mkdirs();
        assertTrue(left.createNewFile());
        // Written before start() so that launch reads it and tries to start the tunnel.
        prefs().edit().putBoolean("autoTunnel", true).commit();
        start();
        assertFalse(left.exists());
        assertEquals(1, a.tabs.size());
        view("Bookmarks");
        // The flags are a bitmask, so a nonzero result means FLAG_SECURE is set by default.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals("The tunnel cannot start", title());   // autoTunnel, on a WebView without proxy support
    }

    @Test public void addressBarOpensHttpsSearchesWordsAndIgnoresBlanks() {
        start();
        // Only spaces: nothing loads, because toUrl returns null for blanks (see RulesTest).
        go("   ");
        assertNull(loaded());
        // No scheme, so https is added; utm_source is stripped while id stays.
        go("example.com/?utm_source=x&id=3");
        assertEquals("https://example.com/?id=3", loaded());
        // Each load through the address bar carries both headers, each set to "1".
        assertEquals("1", shadowOf(web()).getLastAdditionalHttpHeaders().get("Sec-GPC"));
        assertEquals("1", shadowOf(web()).getLastAdditionalHttpHeaders().get("DNT"));
        // Words with a space are not an address, so they become a search on the default engine
        // with the space encoded as %20; the keyboard's Go action must work as the Go button does.
        a.addr.setText("private browsers");
        a.addr.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://duckduckgo.com/?q=private%20browsers", loaded());
    }

    @Test public void plainHttpAsksFirst() {
        start();
        // Plain http is held back: nothing loads until the dialog is answered.
        go("http://example.com/a");
        assertNull(loaded());
        assertEquals("This page is not encrypted", title());
        // Loads the same path over https.
        answer("Try the encrypted address");
        assertEquals("https://example.com/a", loaded());
        go("http://example.com/b");
        answer("Open anyway");
        assertEquals("http://example.com/b", loaded());
    }

    @Test public void linksInsidePagesAreCleanedAskedAboutOrHandedOutBrowsable() {
        start();
        go("example.com");
        WebViewClient wc = shadowOf(web()).getWebViewClient();
        // False lets the WebView load a clean https link itself.
        assertFalse(wc.shouldOverrideUrlLoading(web(), req("https://example.org/p", true)));
        // True means the app takes the link over and loads it with fbclid removed.
        assertTrue(wc.shouldOverrideUrlLoading(web(), req("https://example.org/?fbclid=1", true)));
        assertEquals("https://example.org/", loaded());
        assertTrue(wc.shouldOverrideUrlLoading(web(), req("http://example.org/", true)));
        assertEquals("This page is not encrypted", title());
        // The link names a component in another package, yet the intent started after "Open" has
        // BROWSABLE and no component, so only apps that accept browser links can take it.
        assertTrue(wc.shouldOverrideUrlLoading(web(), req("intent://scan/#Intent;scheme=zxing;component=com.other/.Grab;end", true)));
        assertEquals("Open another app?", title());
        answer("Open");
        Intent out = shadowOf(a).getNextStartedActivity();
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(out.getComponent());
    }

    @Test public void trackerRequestsAreAnsweredEmptyAndCountedUnlessTurnedOff() throws Exception {
        start();
        go("example.com");
        WebViewClient wc = shadowOf(web()).getWebViewClient();
        // A non-main-frame request to a listed tracker host gets a response with empty data; null
        // means the WebView loads the request normally.
        assertEquals(0, wc.shouldInterceptRequest(web(), req("https://ads.doubleclick.net/t.js", false)).getData().available());
        assertNull(wc.shouldInterceptRequest(web(), req("https://cdn.example.com/app.js", false)));
        // Runs pending main-thread work before the info line is read.
        idle();
        assertEquals("1 trackers blocked  |  Tunnel off", a.info.getText().toString());
        // The preference is read on each request, not once at start, as the next call shows.
        prefs().edit().putBoolean("blockTrackers", false).commit();
        assertNull(wc.shouldInterceptRequest(web(), req("https://ads.doubleclick.net/t.js", false)));
    }

    @Test public void backForwardHomeAndTheBackKey() {
        start();
        // Alpha is 0.4 on an arrow with nowhere to go and 1 once there is.
        assertEquals(0.4f, a.backBtn.getAlpha(), 0);
        assertEquals(0.4f, a.fwdBtn.getAlpha(), 0);
        go("example.com");
        assertEquals(1f, a.backBtn.getAlpha(), 0);
        // Home replaces the page, which makes forward available; forward puts the tab's WebView
        // back as the holder's first child.
        tap("Home");
        assertTrue(a.tab().home);
        assertEquals(1f, a.fwdBtn.getAlpha(), 0);
        a.fwdBtn.performClick();
        assertSame(web(), a.holder.getChildAt(0));
        // The shadow is told the page has history, so back reaches the WebView's goBack.
        shadowOf(web()).setCanGoBack(true);
        a.backBtn.performClick();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        // With no page history the back key leads to Home; from Home the back button only toasts,
        // and the back key finishes the activity.
        a.onBackPressed();
        assertTrue(a.tab().home);
        a.backBtn.performClick();
        assertEquals("Nothing to go back to", toast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void tabsOpenSwitchAndCloseButNeverToZero() {
        start();
        go("example.com");
        // The Tabs button's label carries the tab count.
        tap("Tabs 1");
        answer("+ New tab");
        assertEquals(2, a.tabs.size());
        tap("Tabs 2");
        // The list holds the new-tab action, then each tab, marked "> " when current and three
        // spaces otherwise, and last the close action; a page with no received title is listed as
        // New tab.
        assertArrayEquals(new CharSequence[]{"+ New tab", "   New tab", "> Home", "Close the tab I am on"},
                          shadowOf(dialog()).getItems());
        // Switching puts that tab's URL back into the address bar.
        answer("   New tab");
        assertEquals("https://example.com", a.addr.getText().toString());
        tap("Tabs 2");
        answer("Close the tab I am on");
        assertEquals(1, a.tabs.size());
        assertTrue(a.tab().home);
        // Closing the only tab replaces it with a new WebView rather than leaving none.
        WebView last = web();
        tap("Tabs 1");
        answer("Close the tab I am on");
        assertEquals(1, a.tabs.size());
        assertNotSame(last, web());
    }

    @Test public void bookmarksToggleListOpenAndRemove() {
        start();
        a.markBtn.performClick();
        // Mark with no page open only explains itself.
        assertEquals("Open a page first, then tap Mark to bookmark it.", toast());
        for (String site : new String[]{"example.com", "example.org"}) {
            go(site);
            // The received title becomes the bookmark's label on Home.
            shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), "Site " + site);
            a.markBtn.performClick();
            assertEquals("Bookmarked. It is on the Home screen.", toast());
        }
        // Mark on a page already bookmarked removes it; the next tap adds it back, so both sites
        // are on Home.
        a.markBtn.performClick();
        assertEquals("Bookmark removed", toast());
        a.markBtn.performClick();
        tap("Home");
        tap("Site example.com");
        assertEquals("https://example.com", loaded());
        tap("Home");
        // A long press offers Remove, which updates both Home and the stored list, leaving one
        // entry.
        view("Site example.org").performLongClick();
        answer("Remove");
        assertNull(find(a.getWindow().getDecorView(), "Site example.org"));
        assertEquals(1, a.marks().length());
        // Home also links to MainActivity.SUITE.
        tap("My Suite");
        assertEquals(MainActivity.SUITE, loaded());
    }

    @Test public void menuSharesReloadsOpensTabsAndCloses() {
        start();
        go("example.com");
        menu("Share this page");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Share starts a chooser whose wrapped intent carries the page URL as EXTRA_TEXT.
        assertEquals("https://example.com", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu("Reload");
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        menu("The tunnel and privacy");
        assertEquals("The tunnel is off", title());
        answer("Close");
        menu("New tab");
        assertEquals(2, a.tabs.size());
        // Closing finishes the activity and drops every tab.
        menu("Close Jbrows and clear everything");
        assertTrue(a.isFinishing());
        assertTrue(a.tabs.isEmpty());
    }

    @Test public void settingsAreSavedReadBackAndVpnOnlyPausesLoads() {
        start();
        menu("Settings");
        // A click toggles the item's check; Save writes the checks to the preferences.
        shadowOf(dialog()).clickOnItem(1);   // hideRecents off
        shadowOf(dialog()).clickOnItem(4);   // vpnOnly on
        answer("Save");
        assertFalse(prefs().getBoolean("hideRecents", true));
        assertTrue(prefs().getBoolean("vpnOnly", false));
        // Turning hideRecents off clears FLAG_SECURE at once, without a restart.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        menu("Settings");
        // Reopening Settings shows the stored values.
        assertFalse(dialog().getListView().isItemChecked(1));
        assertTrue(dialog().getListView().isItemChecked(4));
        answer("Cancel");

        // With vpnOnly on and no VPN, the info line says browsing is paused and each load asks
        // first; the one-time choice loads the page.
        assertEquals("Tunnel off: browsing is paused", a.info.getText().toString());
        go("example.com");
        assertEquals("The tunnel is off", title());
        answer("Open this once anyway");
        assertEquals("https://example.com", loaded());

        // The active network is given a VPN transport; from then on loads go straight through and
        // the info line reports VPN on.
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        go("example.org");
        assertEquals("https://example.org", loaded());
        assertEquals("0 trackers blocked  |  VPN on", a.info.getText().toString());
    }

    @Test public void searchEngineIsChosen() {
        start();
        menu("Settings");
        // Opens a list of engines; the one chosen builds the next search URL.
        answer("Search engine");
        answer("Brave Search");
        go("cats");
        assertEquals("https://search.brave.com/search?q=cats", loaded());
    }

    @Test public void downloadsAreAskedThenHandedToDownloadManagerUnlessNotHttp() {
        start();
        go("example.com");
        CookieManager.getInstance().setCookie("https://example.com/", "s=1");
        offerDownload("https://example.com/f.pdf");
        assertEquals("Download this file?", title());
        answer("Download");
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        // One request reaches DownloadManager, and the toast names the file from the URL's last
        // segment.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("Downloading f.pdf", toast());
        // A link that is not http or https is refused after the user agrees, so the request count
        // stays at 1.
        offerDownload("ftp://example.com/g.pdf");
        answer("Download");
        assertEquals("Jbrows cannot download this kind of link.", toast());
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test public void locationCameraAndMicrophoneAreRefused() {
        start();
        WebChromeClient cc = shadowOf(web()).getWebChromeClient();
        // answered[0] records a deny and answered[1] the latest grant or allow; [1] starts true so
        // that a missing answer fails the checks.
        final boolean[] answered = {false, true};
        cc.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.com"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] r) { answered[1] = true; }
            public void deny() { answered[0] = true; answered[1] = false; }
        });
        assertTrue(answered[0] && !answered[1]);
        assertEquals("A site asked for the camera or microphone. Jbrows said no.", toast());
        // The geolocation callback must be called with allow false.
        cc.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answered[1] = allow);
        assertFalse(answered[1]);
        assertEquals("A site asked where you are. Jbrows said no.", toast());
    }

    @Test public void aBadCertificateIsNotOpened() {
        start();
        final boolean[] cancelled = {false};
        // proceed throws, so any attempt to go on past the error fails the test; the SslError
        // passed is null, so the answer cannot depend on its details.
        shadowOf(web()).getWebViewClient().onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Config(shadows = ShadowFileChooserParams.class)
    @Test public void fileUploadReachesThePage() {
        start();
        final Uri[][] got = {null};
        // The callback records what the page would receive; createIntent supplies the picker
        // intent that the activity starts for a result.
        shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), v -> got[0] = v, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // The returned content URI must reach the callback as a one-element array, and fileCb is
        // null afterwards.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1")}, got[0]);
        assertNull(a.fileCb);
    }

    @Test public void fullscreenVideoCoversAllAndBackLeavesIt() {
        start();
        View video = new View(a);
        final boolean[] hidden = {false};
        // A fullscreen view hides the normal layout and is attached to the window; back must call
        // the hide callback and restore the layout instead of finishing.
        shadowOf(web()).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, a.root.getVisibility());
        assertTrue(video.isAttachedToWindow());
        a.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, a.root.getVisibility());
        assertFalse(video.isAttachedToWindow());
        assertFalse(a.isFinishing());
    }

    @Test public void linksFromOtherAppsOpenInATab() {
        // The manifest routes a VIEW intent for an https link to MainActivity, and the link opens
        // with gclid removed.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?gclid=1"));
        assertEquals(MainActivity.class.getName(),
            RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        start(view);
        assertEquals(1, a.tabs.size());
        assertEquals("https://example.com/", loaded());
        // Sent to the running activity: shared plain text that is not an address opens a search in
        // a second tab.
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "open source"));
        assertEquals(2, a.tabs.size());
        assertEquals("https://duckduckgo.com/?q=open%20source", loaded());
    }

    @Test public void clearingNowOnLeavingAndOnClosing() {
        start();
        go("example.com");
        CookieManager.getInstance().setCookie("https://example.com/", "s=1");
        tap("Home");
        // Clears now: one Home tab is left, cookies are gone and a toast starting "Cleared:" sums
        // up.
        tap("Clear everything now");
        assertEquals(1, a.tabs.size());
        assertTrue(a.tab().home);
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"));
        assertTrue(toast().startsWith("Cleared:"));

        go("example.com");
        WebView old = web();
        // Recreating the activity destroys the old WebView.
        c.recreate(); a = c.get();   // made again, as after a rotation
        assertTrue(shadowOf(old).wasDestroyCalled());

        // With leaveClear on, stopping the activity destroys the page's WebView and returns the
        // tab to Home.
        prefs().edit().putBoolean("leaveClear", true).commit();
        go("example.com");
        old = web();
        c.pause().stop();
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertTrue(a.tab().home);

        c.resume();
        go("example.com");
        old = web();
        // Finishing and destroying destroys the WebView and empties the tab list.
        a.finish();
        c.pause().stop().destroy();
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertTrue(a.tabs.isEmpty());
    }

    @Test public void aCrashIsKeptAndOfferedOnceAtTheNextStart() {
        // Installs its own default handler to check that the app's handler passes the throwable
        // on; the original is restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passedOn = {null};
        Thread.UncaughtExceptionHandler passOn = (t, e) -> passedOn[0] = e;
        Thread.setDefaultUncaughtExceptionHandler(passOn);
        try {
            start();
            // 7000 'x' characters; the stored report keeps only 6000 of them after its first line.
            RuntimeException boom = new RuntimeException(new String(new char[7000]).replace('\0', 'x'));
            // Calls the default handler now installed, which start() has replaced with the app's.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, passedOn[0]);
            String kept = prefs().getString("crash", "");
            // The report's first line names the app version and the Android version.
            assertTrue(kept.startsWith("Jbrows 1.2, Android "));
            assertEquals(6000, kept.length() - kept.indexOf('\n') - 1);
            c.pause().stop().destroy();   // the process-wide handler lets go of the old screen
            assertSame(passOn, Thread.getDefaultUncaughtExceptionHandler());

            // The next start offers the kept report, and sharing puts exactly the stored text in
            // the chooser.
            start();
            assertEquals("Jbrows stopped last time", title());
            AlertDialog offered = dialog();
            answer("Share the report");
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(kept, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
            // A third start shows no new dialog: the latest is still the one offered before.
            start();
            assertSame(offered, dialog());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class, ShadowWebSettingsCompat.class})
    @Test public void everyTabIsLockedDown() {
        start();
        // A second tab, so the checks cover tabs made after launch as well.
        menu("New tab");
        for (MainActivity.Tab t : a.tabs) {
            WebSettings s = t.w.getSettings();
            assertFalse(s.getSaveFormData());
            assertFalse(s.getAllowFileAccess());
            assertFalse(s.getAllowContentAccess());
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
            // A fixed generic user agent: Android 10, device K, and only Chrome's major version,
            // with the other parts zero.
            assertTrue(s.getUserAgentString(), s.getUserAgentString().matches(
                "Mozilla/5\\.0 \\(Linux; Android 10; K\\) AppleWebKit/537\\.36 \\(KHTML, like Gecko\\) Chrome/\\d+\\.0\\.0\\.0 Mobile Safari/537\\.36"));
            // Third-party cookies are refused for each tab's WebView.
            assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(t.w));
            // No origin may receive the requested-with header.
            assertEquals(Collections.emptySet(), WebSettingsCompat.getRequestedWithHeaderOriginAllowList(s));
            // Exactly one injected script per WebView, mentioning RTCPeerConnection and applied to
            // every origin ('*').
            Map<String, Set<String>> scripts = ShadowWebViewCompat.scripts(t.w);
            assertEquals(1, scripts.size());
            assertTrue(scripts.keySet().iterator().next().contains("'RTCPeerConnection'"));
            assertEquals(Collections.singleton("*"), scripts.values().iterator().next());
        }
    }
}
