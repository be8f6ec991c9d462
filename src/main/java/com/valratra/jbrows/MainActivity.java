/*
 * Runs a single-activity browser that keeps the WebViews, the tab list, the optional Tor tunnel
 * state and the user's settings in one class. Addresses that are typed, shared or opened from
 * links pass through toUrl and go, which strip tracking parameters with clean and ask allowed
 * whether the load may happen now. Each tab's WebViewClient repeats those checks for in-page
 * navigations and blanks subresources from listed hosts. The tunnel moves through the tun states
 * 0, 1 and 2: startTunnel binds TorService, watchTunnel polls its bootstrap progress on a worker
 * thread, and useProxy routes the WebViews through the local SOCKS port before marking the tunnel
 * on. Stored browsing data is erased by wipeData and scrub at start, on exit and on request, while
 * bookmarks and settings live in the "jb" preferences. Screen updates go through show and refresh,
 * which touch views and so run on the main thread.
 */
package com.valratra.jbrows;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.torproject.jni.TorService;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// Jbrows. A small private browser. The point is to keep nothing.
//
// The home page is drawn by the app, so it loads instantly and is never
// downloaded. Browsing is done by the Android System WebView.
public class MainActivity extends Activity {

    /**
     * Opaque ARGB colours shared by the hand-built views: BG fills the root and home screen, BG2
     * the buttons and address field, INK and DIM the text, ACC the Go button, and GOOD and WARN
     * colour the shield and info line when the page is protected or not.
     */
    static final int BG    = 0xFF0E1626;
    static final int BG2   = 0xFF17233A;
    static final int INK   = 0xFFE8EEF8;
    static final int DIM   = 0xFF9FB3D9;
    static final int ACC   = 0xFF6CB6FF;
    static final int GOOD  = 0xFF57D68D;
    static final int WARN  = 0xFFFFB454;

    /**
     * Address loaded by the fixed first button under Bookmarks on the home screen; it goes through
     * go like any other address, so it is cleaned and checked the same way.
     */
    static final String SUITE = "https://suite.example/suite/";

    // Third-party hosts known for tracking and advertising. A request to any
    // of these is answered with an empty file before it ever leaves the
    // phone, so the page renders without the tracker ever hearing of you.
    static final String[] TRACKERS = {
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "google-analytics.com", "googletagmanager.com", "googletagservices.com", "adservice.google.com",
        "connect.facebook.net", "pixel.facebook.com", "scorecardresearch.com", "quantserve.com", "adnxs.com",
        "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "amazon-adsystem.com", "moatads.com",
        "rubiconproject.com", "pubmatic.com", "openx.net", "casalemedia.com", "adsrvr.org", "bluekai.com",
        "demdex.net", "omtrdc.net", "hotjar.com", "mixpanel.com", "cdn.segment.com", "api.segment.io",
        "nr-data.net", "chartbeat.com", "chartbeat.net", "crwdcntrl.net", "krxd.net", "rlcdn.com", "adform.net",
        "smartadserver.com", "bidswitch.net", "33across.com", "sharethrough.com", "teads.tv", "zedo.com",
        "media.net", "advertising.com", "adsafeprotected.com", "doubleverify.com", "app.link", "appsflyer.com",
        "adjust.com", "clarity.ms", "bat.bing.com", "analytics.tiktok.com", "ads.linkedin.com",
        "px.ads.linkedin.com", "snap.licdn.com", "analytics.twitter.com", "ads-twitter.com", "sc-static.net",
        "tr.snapchat.com", "ct.pinterest.com", "fullstory.com", "optimizely.com", "mouseflow.com", "crazyegg.com",
        "parsely.com", "permutive.com", "id5-sync.com", "tapad.com", "lijit.com", "indexww.com", "yieldmo.com",
        "gumgum.com", "3lift.com", "onetag-sys.com", "sonobi.com", "contextweb.com", "agkn.com", "exelator.com",
        "eyeota.net", "mathtag.com", "turn.com", "simpli.fi", "stickyadstv.com", "spotxchange.com",
        "serving-sys.com", "flashtalking.com", "everesttech.net", "bounceexchange.com", "amplitude.com",
        "heapanalytics.com", "kissmetrics.com", "branch.io"
    };

    /**
     * Set form of TRACKERS, filled once when the class loads, so tracker can test each candidate
     * host with one lookup. The lookup is an exact string match, so entries must be lowercase with
     * no leading dot.
     */
    static final HashSet<String> BLOCK = new HashSet<String>();
    static {
        for (String t : TRACKERS) BLOCK.add(t);
    }

    // Matches the host itself and each parent domain that still has a dot in it.
    static boolean tracker(String host) {
        // Walks from the full host up through its parents. For a.b.doubleclick.net it tests
        // a.b.doubleclick.net, then b.doubleclick.net, then doubleclick.net, and matches; for
        // example.com it tests example.com, then stops at com, because a bare top-level label is
        // never looked up. A request with no host is never blocked.
        if (host == null) return false;
        host = host.toLowerCase();
        while (true) {
            if (BLOCK.contains(host)) return true;
            int dot = host.indexOf('.');
            if (dot < 0) return false;
            host = host.substring(dot + 1);
            if (host.indexOf('.') < 0) return false;
        }
    }

    // Set once a WebView or the WebView storage has been touched in this
    // process; the startup scrub is skipped from then on.
    static boolean engineUsed = false;
    // Query parameters that exist only to follow you around the web. Dropped
    // from the address before a page is fetched.
    static final String[] TAGS = {
        "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content", "utm_id",
        "fbclid", "gclid", "dclid", "gbraid", "wbraid", "msclkid", "mc_eid",
        "mc_cid", "igshid", "yclid", "twclid", "ttclid", "li_fat_id",
        "_hsenc", "_hsmi", "vero_id", "oly_enc_id", "oly_anon_id", "s_cid"
    };

    /**
     * Whether this WebView can take a proxy override, which the tunnel needs. Any error from the
     * androidx.webkit check is treated as no support, so callers only ever see false.
     */
    boolean canProxy() {
        try { return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE); }
        catch (Throwable t) { return false; }
    }

    /**
     * Handler on the main thread. Worker-thread code, such as the tracker counter and the tunnel
     * poller, posts through it, because views and the tab list are only touched on that thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * One browser tab. Its WebView is made by makeWeb and lives until kill destroys it; the
     * activity keeps tabs in the tabs list and cur points at the one on screen.
     */
    static class Tab {
        WebView w;
        String title = "New tab";
        String url = "";
        /**
         * Count of blocked tracker requests for the page now loading. It is atomic because
         * shouldInterceptRequest increments it off the main thread while refresh reads it on the
         * main thread; onPageStarted and go set it back to zero.
         */
        final AtomicInteger blocked = new AtomicInteger();
        /**
         * True while the tab shows the app-drawn home screen instead of its WebView. The WebView
         * and url are kept meanwhile, so Fwd can return to the page: bottom sets home false again
         * when url is not empty.
         */
        boolean home = true;
    }

    // State
    final ArrayList<Tab> tabs = new ArrayList<Tab>();
    /**
     * Index into tabs of the tab on screen, or -1 when there is none. tab() returns null for any
     * out-of-range value, so callers check for null; clearAll, onStop and closeTab set -1 only
     * just before newTab adds a tab back.
     */
    int cur = -1;

    FrameLayout holder;
    LinearLayout homeList;
    ScrollView homeView;
    ProgressBar bar;
    EditText addr;
    TextView shield, info, tabsBtn, backBtn, fwdBtn, markBtn;
    LinearLayout root;
    View fullView;
    WebChromeClient.CustomViewCallback fullCb;
    PermissionRequest pendingPerm;
    ValueCallback<Uri[]> fileCb;
    SharedPreferences sp;
    // The crash handler this activity set and the one it passes on to; onDestroy puts that one back.
    Thread.UncaughtExceptionHandler crashHandler, oldHandler;

    // The built-in tunnel: 0 off, 1 starting, 2 on.
    TorService tor;
    /**
     * Worker thread started by watchTunnel to poll bootstrap progress; stopTunnel interrupts it to
     * cut its one-second sleep short.
     */
    Thread tunThread;
    /**
     * Set by tunnelDied when the tunnel ends while on. The proxy override stays in place, so while
     * this is true downloads are refused and newly made tabs keep Safe Browsing off, until
     * stopTunnel, useProxy's callback or the browse-without-it choice clears it.
     */
    boolean deadProxy = false;
    /**
     * Tunnel state, volatile because the poller thread and the WebView request thread read it
     * while the main thread writes it. Only startTunnel moves 0 to 1, only useProxy's callback
     * moves 1 to 2, and stopTunnel or a lost service moves it back to 0.
     */
    volatile int tun = 0;
    /**
     * Last bootstrap percentage from the poller, 0 to 100, shown in the shield, the info line and
     * the dialogs while tun is 1.
     */
    int tunPct = 0;
    /**
     * Whether conn is bound to TorService, so stopTunnel and onDestroy unbind only a live binding.
     */
    boolean bound = false;

    /**
     * Converts density-independent pixels to pixels, truncating: at a density of 2.625, dp(52) is
     * 136.5 and becomes 136.
     */
    int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    /**
     * Reads a boolean setting. Each key must be read with the same default the settings dialog
     * uses, or on a fresh install the dialog and the behaviour disagree.
     */
    boolean pref(String k, boolean d) { return sp.getBoolean(k, d); }

    /**
     * Any error is swallowed, so a toast from a late callback cannot crash the app.
     */
    void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable t) {} }

    /**
     * Current tab, or null while cur is -1 or outside the list.
     */
    Tab tab() { return (cur >= 0 && cur < tabs.size()) ? tabs.get(cur) : null; }

    /**
     * Solid rounded rectangle used as the background throughout; the radius is given in dp.
     */
    GradientDrawable pill(int color, float r) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(r)); return d;
    }

    TextView label(String s, float size, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }

    Drawable rip(int fill, float r) {
        // Ripple over a rounded fill: the first pill is what is drawn, and the white pill serves
        // only as the mask that keeps the ripple inside the rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(0x66FFFFFF), pill(fill, r), pill(Color.WHITE, r));
    }

    // A button that gives a short haptic tick when tapped.
    Button btn(String s, final View.OnClickListener ok) {
        // The caller's listener is wrapped so the haptic tick comes first; a device that refuses
        // haptics only skips the tick and the action still runs.
        final Button b = new Button(this); b.setText(s); b.setAllCaps(false);
        b.setTextColor(INK); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setBackground(rip(BG2, 10));
        // Dropping the state list animator removes the default pressed elevation; both minimum
        // heights are set because TextView and View keep separate minimums.
        b.setStateListAnimator(null); b.setMinHeight(dp(52)); b.setMinimumHeight(dp(52));
        b.setPadding(dp(8), 0, dp(8), 0);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try { v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); } catch (Throwable t) {}
                ok.onClick(v);
            }
        });
        return b;
    }

    // Is a VPN carrying our traffic?
    boolean vpnOn() {
        // Looks only at the transports of the active network; no active network, missing
        // capabilities or any error all count as no VPN.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            return c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable t) { return false; }
    }

    /**
     * Executor the ProxyController calls back through, so its completion runnables run on the main
     * thread, where they may touch views and tun.
     */
    final Executor now = new Executor() {
        public void execute(Runnable r) { ui.post(r); }
    };
    /**
     * Binding to TorService. Connecting hands the service to watchTunnel; a disconnect while tun
     * is not 0 means the service went away by itself.
     */
    final ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName n, IBinder b) {
            // A binder that is not TorService's local binder leaves tor null, and watchTunnel then
            // stops the tunnel and reports failure.
            try { tor = ((TorService.LocalBinder) b).getService(); }
            catch (Throwable t) { tor = null; }
            watchTunnel();
        }
        public void onServiceDisconnected(ComponentName n) {
            tor = null;
            // When the user turned the tunnel off, stopTunnel already set tun to 0, so there is
            // nothing to report here.
            if (tun == 0) return;
            // Remembers whether pages were already going through the proxy: if so, tunnelDied
            // keeps them cut off and asks what to do; if the tunnel was still starting, a toast is
            // all that is shown.
            boolean was = tun == 2;
            tun = 0; tunPct = 0;
            // The dead binding is let go, so turning the tunnel back on binds afresh and is connected.
            try { unbindService(this); } catch (Throwable t) {}
            bound = false;
            refresh();
            if (was) tunnelDied();
            else toast("The tunnel stopped.");
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Settings, bookmarks and a pending crash report all live in this one private preferences
        // file, which scrub's folder list does not include, so they survive every wipe.
        sp = getSharedPreferences("jb", MODE_PRIVATE);

        // Keep a short crash report for the next start, then let the old handler run.
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The new handler is kept in crashHandler so onDestroy can tell whether it is still the
        // installed one before restoring oldHandler.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String s = sw.toString();
                    // Caps the stored trace at 6000 characters so the report dialog stays a
                    // manageable size.
                    if (s.length() > 6000) s = s.substring(0, 6000);
                    // commit writes synchronously, because the process is about to die and an
                    // asynchronous apply might never reach disk.
                    sp.edit().putString("crash",
                        "Jbrows 1.2, Android " + Build.VERSION.RELEASE + ", " + Build.MODEL + "\n" + s).commit();
                } catch (Throwable ignore) {}
                // The previous handler still runs afterwards, so the usual crash handling and
                // process exit happen as before.
                if (oldHandler != null) oldHandler.uncaughtException(t, e);
            }
        });

        // Arrive tidy. If a previous run left anything behind, it's gone before
        // you see the screen. Skipped if a WebView in this same process has
        // already been used.
        if (pref("clearOnExit", true) && !engineUsed) scrub();
        // FLAG_SECURE keeps the window out of screenshots and the recents thumbnail; the settings
        // dialog adds or clears it again when the choice changes.
        if (pref("hideRecents", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Turns off remote debugging of page contents for every WebView in the process.
        try { WebView.setWebContentsDebuggingEnabled(false); } catch (Throwable t) {}

        // Views must exist before wipeData and newTab, because newTab calls show and refresh,
        // which write into the address field, the shield and holder.
        build();
        // Erases cookies, web storage and caches through the WebView APIs, after the file scrub
        // and before the first tab loads anything.
        if (pref("clearOnExit", true)) wipeData();
        newTab(null);

        // Honour the wish you already expressed, once, when Jbrows opens.
        if (pref("autoTunnel", false)) startTunnel();

        // An address opened from or shared to the app is handled after the first tab exists, so
        // handle always finds a current tab.
        handle(getIntent());

        // A report saved by the crash handler on the last run. It is removed before the dialog
        // shows, so it is offered only once even if the dialog is dismissed.
        final String crash = sp.getString("crash", "");
        if (crash.length() > 0) {
            sp.edit().remove("crash").apply();
            new AlertDialog.Builder(this)
                .setTitle("Jbrows stopped last time")
                .setMessage("This is the report. Send it to Claude so it can be fixed.\n\n" + crash)
                .setPositiveButton("Share the report", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { share("Jbrows crash report", crash); } })
                .setNegativeButton("Close", null)
                .show();
        }
    }

    @Override protected void onNewIntent(Intent i) {
        // setIntent keeps getIntent in step with the newest intent, and the address then opens
        // just like one given at start.
        super.onNewIntent(i); setIntent(i); handle(i);
    }

    void handle(Intent i) {
        if (i == null) return;
        String url = null;
        // VIEW intents carry the address as data and are loaded as given; SEND intents carry free
        // text, which toUrl turns into an address or a search. Any other action loads nothing.
        if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null)
            url = i.getData().toString();
        else if (Intent.ACTION_SEND.equals(i.getAction())) {
            String s = i.getStringExtra(Intent.EXTRA_TEXT);
            if (s != null) url = toUrl(s);
        }
        if (url == null) return;
        Tab t = tab();
        // A tab already showing a page is left alone and the address opens in a new tab; a tab on
        // the home screen is reused.
        if (t == null || !t.home) newTab(null);
        go(url);
    }

    /**
     * Redraws the shield and info line, since a VPN may have come on or off while the app was in
     * the background.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    // Keep nothing in the saved state.
    @Override protected void onSaveInstanceState(Bundle s) { super.onSaveInstanceState(s); s.clear(); }

    @Override protected void onStop() {
        super.onStop();
        // Optionally clear everything each time Jbrows is left, but not while a file is being chosen.
        if (!isFinishing() && pref("leaveClear", false) && fileCb == null) {
            try {
                // Each tab's cache and history are cleared and its WebView destroyed before the
                // list is emptied and a fresh home tab is made.
                for (Tab t : tabs) { t.w.clearCache(true); t.w.clearHistory(); kill(t); }
                tabs.clear(); cur = -1;
                wipeData();
                newTab(null);
            } catch (Throwable t) {}
        }
    }

    @Override protected void onDestroy() {
        // The tunnel is stopped on every destroy, finishing or not, so the TorService binding does
        // not outlive the activity.
        try { if (tun != 0 || bound) stopTunnel(); } catch (Throwable t) {}
        // The full wipe happens only when the activity is finishing with clear-on-exit on; a
        // destroy that is not finishing keeps stored data.
        boolean full = isFinishing() && pref("clearOnExit", true);
        if (full) {
            try {
                for (Tab t : tabs) kill(t);
                tabs.clear();
                wipeData();
            } catch (Throwable t) {}
        }
        // Otherwise the tabs' WebViews are destroyed all the same, so they don't outlive the activity.
        else for (Tab t : tabs) kill(t);
        super.onDestroy();
        // Scrub once now and once more shortly after, then end the process.
        if (full) {
            // The files are scrubbed once the WebViews are destroyed, then again 350 ms later, and
            // the process is killed, so the next start is a new process where engineUsed is false
            // and onCreate scrubs again.
            scrub();
            ui.postDelayed(new Runnable() { public void run() {
                scrub();
                android.os.Process.killProcess(android.os.Process.myPid());
            } }, 350);
        }
        // A new activity then chains the handler from before this one, not this activity's.
        if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler) Thread.setDefaultUncaughtExceptionHandler(oldHandler);
    }

    // UI
    void build() {
        // Builds the whole interface in code as one vertical column: top bar, a 3 dp progress bar,
        // the info line, the holder that takes all remaining height, and the bottom navigation.
        // The home scroll view is made here but only placed into holder by show.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setFitsSystemWindows(true);

        // Top bar: tunnel badge, address, Go.
        LinearLayout topBar = new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL); topBar.setPadding(dp(6), dp(6), dp(6), dp(4));

        // The shield doubles as the tunnel button; its text and colours are set later by refresh.
        shield = label("VPN", 12, INK, true); shield.setPadding(dp(8), dp(6), dp(8), dp(6));
        shield.setGravity(Gravity.CENTER); shield.setMinWidth(dp(48)); shield.setMinHeight(dp(44));
        shield.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tunnelDialog(); } });

        addr = new EditText(this); addr.setSingleLine(true);
        addr.setHint("Search privately, or type an address");
        addr.setHintTextColor(DIM); addr.setTextColor(INK); addr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // URI keyboard without suggestions, plus IME flags asking the keyboard not to learn from
        // what is typed, so addresses stay out of the keyboard's own memory.
        addr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                          | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addr.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                           | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addr.setSelectAllOnFocus(true);
        addr.setBackground(pill(BG2, 22)); addr.setPadding(dp(14), dp(10), dp(14), dp(10));
        // Both the keyboard's Go action and a hardware Enter submit; only the key-down of Enter
        // counts, so one press does not submit twice.
        addr.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                if (id == EditorInfo.IME_ACTION_GO
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit(); return true;
                }
                return false;
            }
        });
        Button go = btn("Go", new View.OnClickListener() { public void onClick(View v) { submit(); } });
        go.setBackground(rip(ACC, 22)); go.setTextColor(BG); go.setTypeface(Typeface.DEFAULT_BOLD);

        // Width 0 with weight 1 lets the address field take whatever width the shield and the 64
        // dp Go button leave.
        LinearLayout.LayoutParams aw = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        aw.leftMargin = dp(6); aw.rightMargin = dp(6);
        topBar.addView(shield); topBar.addView(addr, aw);
        topBar.addView(go, new LinearLayout.LayoutParams(dp(64), dp(48)));

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setVisibility(View.INVISIBLE);

        // One line telling what protects the page right now.
        info = label("", 12, DIM, false);
        info.setPadding(dp(12), 0, dp(12), dp(4)); info.setSingleLine(true);

        holder = new FrameLayout(this); holder.setBackgroundColor(Color.BLACK);

        // Bottom navigation.
        LinearLayout nav = new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setPadding(dp(4), dp(4), dp(4), dp(6));
        // Labels in the order bottom expects: the loop index k is passed to bottom, so reordering
        // this array changes what each button does.
        String[] n = {"\u25c0 Back", "Fwd \u25b6", "Home", "Tabs", "\u2605 Mark", "\u2630 Menu"  };
        for (int i = 0; i < n.length; i++) {
            final int k = i;
            Button b = btn(n[i], new View.OnClickListener() { public void onClick(View v) { bottom(k); } });
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); b.setSingleLine(true);
            b.setPadding(dp(2), 0, dp(2), 0);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(54), 1);
            p.leftMargin = dp(2); p.rightMargin = dp(2); nav.addView(b, p);
            // Keeps the buttons whose text or dimming refresh updates later: Back, Fwd, Tabs and
            // Mark.
            if (i == 3) tabsBtn = b; if (i == 0) backBtn = b; if (i == 1) fwdBtn = b; if (i == 4) markBtn = b;
        }

        // Home, drawn by us.
        homeView = new ScrollView(this); homeView.setBackgroundColor(BG); homeView.setFillViewport(true);
        homeList = new LinearLayout(this); homeList.setOrientation(LinearLayout.VERTICAL);
        homeList.setPadding(dp(16), dp(18), dp(16), dp(24));
        homeView.addView(homeList);

        root.addView(topBar);
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        root.addView(info);
        // Height 0 with weight 1 gives holder every pixel the other rows do not use.
        root.addView(holder, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(nav);
        setContentView(root);
    }

    /**
     * Acts on the bottom button with index k as laid out in build. Fwd on a page steps forward in
     * history; on the home screen it returns to the page the tab still holds, if any. Home only
     * flips the tab's flag, so the page stays loaded behind it.
     */
    void bottom(int k) {
        Tab t = tab(); if (t == null) return;
        if (k == 0) { if (!back()) toast("Nothing to go back to"); }
        else if (k == 1) { if (!t.home && t.w.canGoForward()) t.w.goForward();
                           else if (t.home && t.url.length() > 0) { t.home = false; show(); } }
        else if (k == 2) { t.home = true; show(); }
        else if (k == 3) tabsDialog();
        else if (k == 4) mark();
        else menu();
    }

    /**
     * Puts the current tab's content into holder. The home screen is rebuilt on each call, so
     * bookmarks and tunnel text are current.
     */
    void show() {
        Tab t = tab(); if (t == null) return;
        holder.removeAllViews();
        if (t.home) {
            drawHome(); holder.addView(homeView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            addr.setText("");
        } else {
            // A view can have only one parent, so the WebView is detached from wherever it sits
            // before it is added.
            ViewGroup par = (ViewGroup) t.w.getParent();
            if (par != null) par.removeView(t.w);
            holder.addView(t.w, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            addr.setText(t.url);
        }
        addr.clearFocus(); refresh();
    }

    void refresh() {
        // Reads the VPN state once and, with tun, draws the shield, the button dimming and the
        // info line from it; called after most state changes, and only on the main thread.
        boolean vpn = vpnOn();
        Tab t = tab();
        boolean guarded = vpn || tun == 2;

        // The one shield: tap it to manage the protection. On when the page is shielded, whether that
        // comes from the tunnel or from a VPN.
        shield.setText(tun == 2 ? "Tunnel\non" : tun == 1 ? "Tunnel\n" + tunPct + "%"
                       : (vpn ? "VPN\non" : "Tunnel\noff"));
        // One fill when the page is guarded by the tunnel or a VPN and another otherwise; a tunnel
        // still starting counts as not guarded.
        shield.setBackground(pill(guarded ? 0xFF14532D : 0xFF5A3A0A, 10));
        shield.setTextColor(guarded ? GOOD : WARN);
        shield.setContentDescription(tun == 2 ? "The built-in tunnel is on"
            : tun == 1 ? "The built-in tunnel is starting"
            : (vpn ? "A VPN is on" : "The tunnel is off. Tap to turn it on."));

        // The Tabs button shows the count, for example Tabs 3.
        if (tabsBtn != null) tabsBtn.setText("Tabs " + tabs.size());

        // Dim the navigation buttons that would do nothing.
        try {
            // canBack mirrors back(): a page can always go back, at least to home, and a home
            // screen can only close itself while another tab remains. canFwd mirrors bottom:
            // forward history on a page, or the kept address when on home.
            boolean canBack = t != null && ((!t.home) || tabs.size() > 1);
            boolean canFwd  = t != null && ((!t.home && t.w.canGoForward())
                                            || (t.home && t.url.length() > 0));
            if (backBtn != null) backBtn.setAlpha(canBack ? 1f : 0.4f);
            if (fwdBtn  != null) fwdBtn.setAlpha(canFwd  ? 1f : 0.4f);
            if (markBtn != null) markBtn.setAlpha(t != null && !t.home ? 1f : 0.4f);
        } catch (Throwable ignore) {}

        // Text used on the home screen. For example, with tun 1 at 40 percent it reads Tunnel
        // starting, 40%: pages wait until it is up.
        String s = tun == 2
            ? "Tunnel on"
            : tun == 1 ? "Tunnel starting, " + tunPct + "%: pages wait until it is up"
            : vpn ? "VPN on"
            : (pref("vpnOnly", false) ? "Tunnel off: browsing is paused"
               : "Tunnel off: tap the badge to hide your address");
        // On a page the line becomes the tab's tracker count plus the protection, as in 3 trackers
        // blocked  |  Tunnel on.
        if (t != null && !t.home) {
            String a = (pref("blockTrackers", true) ? (t.blocked + " trackers blocked") : "tracker blocking is off")
                       + "  |  ";
            String b = tun == 2 ? "Tunnel on" : tun == 1 ? "Tunnel " + tunPct + "%"
                       : (vpn ? "VPN on" : "Tunnel off");
            s = a + b;
        }
        info.setText(s);
        info.setTextColor(guarded ? DIM : WARN);
    }

    // Toggles a bookmark for the open page.
    void mark() {
        // The toggle works by rebuilding the list: every stored entry is copied except those with
        // the open page's address, and when none was skipped a new {u, t} entry is appended.
        // Tapping twice therefore adds, then removes.
        Tab t = tab();
        if (t == null || t.home || t.url.length() == 0) { toast("Open a page first, then tap Mark to bookmark it."); return; }
        try {
            JSONArray a = marks();
            JSONArray b = new JSONArray(); boolean found = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.optJSONObject(i); if (m == null) continue;
                if (t.url.equals(m.optString("u"))) { found = true; continue; }
                b.put(m);
            }
            if (!found) { JSONObject m = new JSONObject(); m.put("u", t.url); m.put("t", t.title); b.put(m); }
            // Bookmarks persist as one JSON array string under the marks key; apply writes it in
            // the background.
            sp.edit().putString("marks", b.toString()).apply();
            toast(found ? "Bookmark removed" : "Bookmarked. It is on the Home screen.");
        } catch (Throwable x) { toast("That could not be bookmarked."); }
    }

    /**
     * Confirms, then removes every bookmark whose address equals url by the same
     * copy-all-but-matches approach as mark, and redraws the home screen if it is showing so the
     * button disappears.
     */
    void askRemove(final String url, String title) {
        new AlertDialog.Builder(this)
            .setTitle("Remove this bookmark?")
            .setMessage(title + "\n" + url)
            .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    try {
                        JSONArray a = marks(); JSONArray b = new JSONArray();
                        for (int i = 0; i < a.length(); i++) {
                            JSONObject m = a.optJSONObject(i);
                            if (m != null && !url.equals(m.optString("u"))) b.put(m);
                        }
                        sp.edit().putString("marks", b.toString()).apply();
                    } catch (Throwable x) {}
                    Tab t = tab(); if (t != null && t.home) show();
                } })
            .setNegativeButton("Keep", null).show();
    }

    /**
     * Rebuilds the home screen from scratch: title, tunnel status, the fixed suite button, one
     * button per stored bookmark, the clear button and a note.
     */
    void drawHome() {
        homeList.removeAllViews();
        homeList.addView(label("Jbrows", 30, INK, true));
        homeList.addView(label("Private by default. Nothing you look at is kept on this phone after you close Jbrows. Version 1.1.",
            14, DIM, false));

        // Tunnel state, tappable.
        boolean vpn = vpnOn(); boolean guarded = vpn || tun == 2;
        // Status text and colour follow the same tun and VPN rules as refresh; tapping the text
        // opens the tunnel dialog.
        TextView st = label(tun == 2
            ? "The tunnel is on. Sites see the tunnel's address, not yours, and your internet provider cannot see the sites. Tap to turn it off."
            : tun == 1 ? "The tunnel is starting (" + tunPct + "%). Pages wait until it is up."
            : vpn ? "A VPN is on. Sites see the VPN's address, not yours."
            : "The tunnel is off. Tap here to turn it on and hide your address. Nothing else to install.",
            15, guarded ? GOOD : WARN, true);
        st.setPadding(dp(12), dp(12), dp(12), dp(12)); st.setBackground(pill(BG2, 12));
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); stp.topMargin = dp(14); stp.bottomMargin = dp(14);
        st.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tunnelDialog(); } });
        homeList.addView(st, stp);

        // Bookmarks
        homeList.addView(label("Bookmarks", 18, INK, true));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); bp.topMargin = dp(8);
        homeList.addView(btn("My Suite", new View.OnClickListener() {
            public void onClick(View v) { go(SUITE); } }), bp);
        JSONArray marks = marks();
        for (int i = 0; i < marks.length(); i++) {
            JSONObject m = marks.optJSONObject(i); if (m == null) continue;
            // Each button captures its own url and title; a bookmark with an empty title shows its
            // address instead, and entries that are not JSON objects are skipped.
            final String url = m.optString("u"); final String mt = m.optString("t");
            Button b = btn(mt.length() > 0 ? mt : url, new View.OnClickListener() {
                public void onClick(View v) { go(url); } });
            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); b.setSingleLine(true);
            // Returning true consumes the long press, so the click that would open the bookmark
            // does not also fire.
            b.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) { askRemove(url, mt); return true; } });
            homeList.addView(b, bp);
        }
        // With no stored bookmarks, a hint explains how to add and remove them.
        if (marks.length() == 0) {
            TextView empty = label("No bookmarks yet. Open a page and tap Mark to keep it here. Press and hold a bookmark to remove it.", 13, DIM, false);
            empty.setPadding(0, dp(8), 0, 0); homeList.addView(empty);
        }

        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); wp.topMargin = dp(26);
        Button wipe = btn("Clear everything now", new View.OnClickListener() {
            public void onClick(View v) { clearAll(); } });
        wipe.setBackground(rip(0xFF5A1E1E, 10));
        homeList.addView(wipe, wp);
        TextView note = label("Bookmarks are the only thing Jbrows keeps. Sync between your devices is not built yet.", 12, DIM, false);
        note.setPadding(0, dp(12), 0, 0); homeList.addView(note);
    }

    /**
     * Creates the WebView first, appends the tab and makes it current, then shows it; a url is
     * loaded only after show, so go finds this tab as the current one.
     */
    void newTab(String url) {
        Tab t = new Tab(); t.w = makeWeb(t); tabs.add(t); cur = tabs.size() - 1;
        show(); if (url != null) go(url);
    }

    /**
     * Order matters: the view is detached, loading stopped and the page swapped for about:blank
     * before destroy. Any error is swallowed so a close or wipe carries on.
     */
    void kill(Tab t) {
        try {
            ViewGroup p = (ViewGroup) t.w.getParent();
            if (p != null) p.removeView(t.w);
            t.w.stopLoading(); t.w.loadUrl("about:blank"); t.w.clearHistory();
            t.w.destroy();
        } catch (Throwable x) {}
    }

    /**
     * Keeps cur on the same tab where possible. With tabs A, B, C and cur 2, closing index 0 makes
     * cur 1, still C; closing C itself moves cur to 1, now B. Closing the only tab makes a fresh
     * home tab.
     */
    void closeTab(int i) {
        if (i < 0 || i >= tabs.size()) return;
        kill(tabs.get(i)); tabs.remove(i);
        if (tabs.isEmpty()) { cur = -1; newTab(null); return; }
        if (cur >= tabs.size()) cur = tabs.size() - 1;
        else if (i < cur) cur--;
        show();
    }

    /**
     * Reads the field and hides the keyboard in every case, loading only when toUrl found
     * something; blank input does nothing.
     */
    void submit() {
        String u = toUrl(addr.getText().toString()); hideKeys();
        if (u == null) return; go(u);
    }

    void hideKeys() {
        try {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(addr.getWindowToken(), 0);
        } catch (Throwable t) {}
        addr.clearFocus();
    }

    /**
     * Creates and configures one tab's WebView and wires its callbacks to tab, which they capture.
     * Sets engineUsed first, so a later onCreate in this process skips the file scrub while this
     * engine's files may still be in use.
     */
    WebView makeWeb(final Tab tab) {
        engineUsed = true;
        final WebView w = new WebView(this);

        // Keep autofill services away from pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Excludes the view and everything inside it from autofill.
            try { w.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); }
            catch (Throwable t) {}
        }
        final WebSettings s = w.getSettings();
        // Scripts and DOM storage are on so sites work; what they store is erased by wipeData.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSaveFormData(false);        // no typed fields to be remembered
        s.setGeolocationEnabled(false);  // no location for pages
        s.setSupportMultipleWindows(false);
        s.setAllowFileAccess(false);     // no file:// to read the phone
        s.setAllowContentAccess(false);
        // A secure page never loads insecure http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true);
        s.setMediaPlaybackRequiresUserGesture(true);

        // Present a plain mobile Chrome user agent instead of the WebView's own,
        // keeping the real Chrome major version.
        try {
            // Builds the replacement user agent from the engine's real major version: for a raw
            // string containing Chrome/124.0.6367.82, the digits after the Chrome/ token give 124.
            // When no digits follow the token, 130 is used.
            String raw = s.getUserAgentString();
            String major = "130";
            int p = raw == null ? -1 : raw.indexOf("Chrome/");
            if (p >= 0) {
                int e = p + 7; while (e < raw.length() && Character.isDigit(raw.charAt(e))) e++;
                if (e > p + 7) major = raw.substring(p + 7, e);
            }
            s.setUserAgentString("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/" + major + ".0.0.0 Mobile Safari/537.36");
        } catch (Throwable t) {}

        // Send the X-Requested-With header to no site.
        try {
            // An empty allow list means the header is sent to no origin; WebViews without the
            // feature are left as they are.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST))
                WebSettingsCompat.setRequestedWithHeaderOriginAllowList(s, Collections.<String>emptySet());
        } catch (Throwable t) {}

        // Remove WebRTC before any page script runs. Left in, it can hand a
        // site the real address, straight past the tunnel.
        try {
            // The script runs at document start in every document whose origin matches *, defining
            // each WebRTC constructor as undefined, non-writable and non-configurable so page
            // scripts cannot restore it. Each name is tried on its own so one failure does not
            // stop the rest.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                WebViewCompat.addDocumentStartJavaScript(w,
                    "(function(){['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel','RTCSessionDescription','RTCIceCandidate']"
                    + ".forEach(function(k){try{Object.defineProperty(window,k,{value:undefined,writable:false,configurable:false})}catch(e){}})})();",
                    Collections.singleton("*"));
        } catch (Throwable t) {}

        // Safe Browsing only while the tunnel is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { try { s.setSafeBrowsingEnabled(tun == 0 && !deadProxy); } catch (Throwable t) {} }
        // Cookies from the page's own site are kept for the session; third-party cookies are
        // refused for this view.
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(w, false);
        } catch (Throwable t) {}

        w.setBackgroundColor(Color.WHITE);

        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                final String url = r.getUrl().toString();
                String scheme = r.getUrl().getScheme() == null ? "" : r.getUrl().getScheme().toLowerCase();

                // Only main-frame http and https navigations are checked here; subframe
                // navigations are let through, though their requests still pass
                // shouldInterceptRequest.
                if (scheme.equals("https") || scheme.equals("http")) {
                    if (!r.isForMainFrame()) return false;

                    // While the tunnel starts, allowed only shows a toast and returns false, so
                    // this navigation is cancelled and must be tried again.
                    if (tun == 1) {
                        allowed(url, new Runnable() { public void run() { w.loadUrl(url); } });
                        return true;
                    }
                    // In VPN-only mode with no VPN and no tunnel, the navigation is cancelled and
                    // allowed asks; choosing to open it once loads the address directly.
                    if (pref("vpnOnly", false) && !vpnOn() && tun == 0) {
                        allowed(url, new Runnable() { public void run() { w.loadUrl(url); } });
                        return true;
                    }
                    // Tracking tags are removed by cancelling and loading the cleaned address
                    // instead; a redirect is let through unchanged.
                    String clean = clean(url);
                    if (!clean.equals(url) && !r.isRedirect()) { w.loadUrl(clean); return true; }
                    // Plain http is cancelled and handed to allowed, which warns and offers the
                    // https address, opening as is, or cancelling.
                    if (scheme.equals("http")) {
                        allowed(url, new Runnable() { public void run() { w.loadUrl(url); } });
                        return true;
                    }
                    return false;
                }
                // about, data and blob pages stay in the view; any other scheme, such as intent:,
                // is cancelled here and offered to other apps by outside.
                if (scheme.equals("about") || scheme.equals("data") || scheme.equals("blob")) return false;
                outside(url);
                return true;
            }

            // Called off the main thread for every request, so it only reads tun and settings,
            // increments the atomic counter and posts the redraw to the main thread. Returning
            // null lets the WebView fetch the resource normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                try {
                    // While the tunnel is starting, nothing goes out at all.
                    if (tun == 1) return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream(new byte[0]));

                    // Main-frame requests are never blocked, so opening a listed host's own
                    // address still works; only resources a page pulls in are checked.
                    if (!r.isForMainFrame()) {
                        String host = r.getUrl().getHost();
                        if (pref("blockTrackers", true) && tracker(host)) {
                            tab.blocked.incrementAndGet();
                            // Redraws only if this tab is still current when the post runs, so a
                            // background tab's count does not overwrite the shown one.
                            ui.post(new Runnable() { public void run() { if (tab() == tab) refresh(); } });
                            return new WebResourceResponse("text/plain", "utf-8",
                                new ByteArrayInputStream(new byte[0]));
                        }
                    }
                } catch (Throwable t) {}
                return null;
            }

            // A new page resets the counter. The address field is overwritten only when this tab
            // is on screen showing a page and the user is not typing in it.
            @Override public void onPageStarted(WebView v, String url, Bitmap fav) {
                tab.url = url; tab.blocked.set(0);
                if (tab() == tab && !tab.home && !addr.hasFocus()) addr.setText(url);
                bar.setVisibility(View.VISIBLE); refresh();
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Falls back to the URL as title when the page has none.
                tab.url = url; tab.title = v.getTitle() != null && v.getTitle().length() > 0 ? v.getTitle() : url;
                if (tab() == tab && !tab.home && !addr.hasFocus()) addr.setText(url);
                bar.setVisibility(View.INVISIBLE); refresh();
            }

            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // Cancelling the handler stops the load, and no choice to continue is offered.
                h.cancel();
                toast("This site's security certificate is not valid, so Jbrows did not open it.");
            }
        });

        w.setWebChromeClient(new WebChromeClient() {
            // The progress bar is shared by all tabs, so only the current tab drives it, and it
            // hides at 100.
            @Override public void onProgressChanged(WebView v, int p) {
                if (tab() == tab) { bar.setProgress(p); bar.setVisibility(p >= 100 ? View.INVISIBLE : View.VISIBLE); }
            }
            @Override public void onReceivedTitle(WebView v, String x) {
                if (x != null && x.length() > 0) tab.title = x;
                if (tab() == tab) refresh();
            }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Denies the origin and asks the WebView not to remember the answer.
                cb.invoke(origin, false, false);
                toast("A site asked where you are. Jbrows said no.");
            }
            @Override public void onPermissionRequest(PermissionRequest r) {
                // Camera and microphone requests are refused outright.
                r.deny();
                toast("A site asked for the camera or microphone. Jbrows said no.");
            }
            // Only one file request is kept pending: an older callback is answered with null
            // first, since each callback must receive an answer. Request code 7 ties the picker's
            // result back in onActivityResult.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try { startActivityForResult(p.createIntent(), 7); }
                catch (Throwable t) { fileCb = null; cb.onReceiveValue(null); toast("No app on this phone can choose a file."); }
                return true;
            }
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second full-screen request while one is showing is refused at once. Otherwise
                // the whole normal interface is hidden and the page's view laid over it until
                // hideFull.
                if (fullView != null) { cb.onCustomViewHidden(); return; }
                fullView = view; fullCb = cb; root.setVisibility(View.GONE);
                addContentView(view, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                view.setBackgroundColor(Color.BLACK);
            }
            @Override public void onHideCustomView() { hideFull(); }
        });

        w.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(final String url, final String ua, String cd, final String mime, long len) {
                // Guesses a file name from the URL, content disposition and MIME type.
                final String name = URLUtil.guessFileName(url, cd, mime);
                // Asks first; when tun is not 0 the dialog carries a note, and download then
                // refuses the file.
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Download this file?")
                    .setMessage(name + "\n\nIt will be saved in the phone's Downloads folder, where it stays until you delete it."
                        + (tun != 0 ? "\n\nNote: downloads are fetched by Android itself and do NOT go through the tunnel. The site will see your real address for this download." : ""))
                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) { download(url, ua, mime, name); } })
                    .setNegativeButton("Cancel", null).show();
            }
        });
        return w;
    }

    /**
     * Undoes onShowCustomView in reverse: detach the view, show the interface again, then tell the
     * page through the callback it gave. With nothing full screen it does nothing.
     */
    void hideFull() {
        if (fullView == null) return;
        try { ((ViewGroup) fullView.getParent()).removeView(fullView); } catch (Throwable t) {}
        fullView = null; root.setVisibility(View.VISIBLE);
        try { if (fullCb != null) fullCb.onCustomViewHidden(); } catch (Throwable t) {}
        fullCb = null;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // parseResult turns the picker's result into URIs, or null when nothing was chosen;
        // clearing fileCb lets onStop wipe again.
        if (req == 7 && fileCb != null) {
            try { fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data)); }
            catch (Throwable t) { fileCb.onReceiveValue(null); }
            fileCb = null;
        }
    }

    void download(String url, String ua, String mime, String name) {
        try {
            // Covers both http and https, the only schemes the DownloadManager takes.
            if (!url.startsWith("http")) { toast("Jbrows cannot download this kind of link."); return; }
            // Downloads are handed to Android's own download service, which does
            // not go through the tunnel at all. So refuse outright rather than
            // quietly pull a file over your real connection.
            if (tun != 0 || deadProxy) {
                new AlertDialog.Builder(this)
                    .setTitle("Downloads are off while the tunnel is on")
                    .setMessage("Android fetches downloads itself, outside the tunnel, so the site and your internet provider would see your real address. To download this file, turn the tunnel off first.")
                    .setPositiveButton("OK", null).show();
                return;
            }
            // Before Android 10 writing to the public Downloads folder needs the storage
            // permission. Request code 9 has no result handler, so the user is told to tap the
            // download again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
                toast("Allow saving files, then tap the download again."); return;
            }
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            if (mime != null) r.setMimeType(mime);
            if (ua != null) r.addRequestHeader("User-Agent", ua);
            // Cookies let you download from a site you are signed in to.
            String c = CookieManager.getInstance().getCookie(url);
            if (c != null) r.addRequestHeader("Cookie", c);
            r.setTitle(name);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves under the guessed name in the public Downloads folder, which neither wipeData
            // nor scrub touches.
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            toast("Downloading " + name);
        } catch (Throwable t) { toast("The download could not start."); }
    }

    // Links for other apps are only opened after asking, and only as browsable intents.
    void outside(final String url) {
        // The link is shown cut to 160 characters plus an ellipsis.
        new AlertDialog.Builder(this)
            .setTitle("Open another app?")
            .setMessage("This link wants to leave Jbrows and open another app:\n\n"
                        + (url.length() > 160 ? url.substring(0, 160) + "..." : url))
            .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    try {
                        // intent: links are parsed into the Intent they describe; any other scheme
                        // becomes a plain VIEW intent.
                        Intent in = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                                             : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        // With BROWSABLE added and the component and selector cleared, only
                        // activities that accept browsable links can receive it, not a specific
                        // component named in the link.
                        in.setComponent(null); in.setSelector(null);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);
                    } catch (ActivityNotFoundException e) { toast("No app on this phone opens that link."); }
                    catch (Throwable t) { toast("That link could not be opened."); }
                } })
            .setNegativeButton("Stay in Jbrows", null).show();
    }

    /**
     * Parses the stored array, giving an empty one when nothing is stored or the string does not
     * parse.
     */
    JSONArray marks() { try { return new JSONArray(sp.getString("marks", "[]")); } catch (Throwable t) { return new JSONArray(); } }

    // Whether a page may load now. When it may not, asks or explains, and may run then later.
    boolean allowed(final String url, final Runnable then) {
        // Checks in order: tunnel starting, VPN-only mode without protection, then plain http.
        // Only the last two dialogs can run then, and only when the user picks the matching
        // button; a true result means the caller loads at once itself.
        if (tun == 1) {
            toast("The tunnel is still starting (" + tunPct + "%). The page will open when it is up; try again in a moment.");
            refresh(); return false;
        }
        if (pref("vpnOnly", false) && !vpnOn() && tun == 0) {
            new AlertDialog.Builder(this)
                .setTitle("The tunnel is off")
                .setMessage("Jbrows is set to browse only while the tunnel or a VPN is on, so this page was not opened.\n\nTap the badge at the top left to turn the tunnel on, then try again.")
                .setPositiveButton("OK", null)
                .setNeutralButton("Open this once anyway", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { then.run(); } })
                .show();
            refresh(); return false;
        }
        if (url.startsWith("http://")) {
            new AlertDialog.Builder(this)
                .setTitle("This page is not encrypted")
                .setMessage("Anyone on the network between you and this site can read what you see and type there.\n\n" + url)
                .setPositiveButton("Try the encrypted address", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { go("https://" + url.substring(7)); } })
                .setNeutralButton("Open anyway", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { then.run(); } })
                .setNegativeButton("Cancel", null).show();
            return false;
        }
        return true;
    }

    /**
     * Cleans the address first, so allowed and the load see the same string. The runnable is
     * either run here when allowed says yes, or kept by a dialog button to run later.
     */
    void go(String url) {
        final Tab t = tab(); if (t == null || url == null) return;
        final String clean = clean(url);
        Runnable run = new Runnable() {
            public void run() {
                // Tab state is set before show, so the WebView is the view shown and the address
                // field shows the cleaned address.
                t.home = false; t.url = clean; t.blocked.set(0);
                show();
                // Ask sites not to sell or share the visit.
                Map<String, String> h = new HashMap<String, String>();
                // Sec-GPC and DNT, both set to 1, are attached to this load.
                h.put("Sec-GPC", "1");
                h.put("DNT", "1");
                t.w.loadUrl(clean, h);
            }
        };
        if (allowed(clean, run)) run.run();
    }

    /**
     * Back steps, first match wins: leave full screen, go back in page history, return from a page
     * to home, close a home tab while another remains. false means nothing was left to do.
     */
    boolean back() {
        Tab t = tab(); if (t == null) return false;
        if (fullView != null) { hideFull(); return true; }
        if (!t.home && t.w.canGoBack()) { t.w.goBack(); return true; }
        if (!t.home) { t.home = true; show(); return true; }
        if (tabs.size() > 1) { closeTab(cur); return true; }
        return false;
    }

    @Override public void onBackPressed() {
        // With nothing to go back to, the task is finished and removed from recents.
        if (!back()) finishAndRemoveTask();
    }

    // Drops tracking parameters from the query, keeping the rest and the fragment.
    static String clean(String url) {
        try {
            int q = url.indexOf('?'); if (q < 0) return url;
            int hash = url.indexOf('#', q); String frag = hash >= 0 ? url.substring(hash) : "";
            String body = url.substring(q + 1, hash >= 0 ? hash : url.length());
            String keep = url.substring(0, q);
            StringBuilder out = new StringBuilder(); boolean changed = false;
            for (String par : body.split("&")) {
                if (par.length() == 0) continue;
                int eq = par.indexOf('=');
                String name = (eq >= 0 ? par.substring(0, eq) : par).toLowerCase();
                boolean strip = name.startsWith("utm_");
                if (!strip) for (String t : TAGS) if (t.equals(name)) { strip = true; break; }
                if (strip) { changed = true; continue; }
                if (out.length() > 0) out.append('&');
                out.append(par);
            }
            if (!changed) return url;
            return keep + (out.length() > 0 ? "?" + out : "") + frag;
        } catch (Throwable t) { return url; }
    }

    /**
     * Any stored engine id other than the two checked falls back to the default; the query is
     * percent-encoded.
     */
    String searchUrl(String q) {
        String en = sp.getString("engine", "ddg");
        String e = Uri.encode(q);
        if ("startpage".equals(en)) return "https://www.startpage.com/sp/search?query=" + e;
        if ("brave".equals(en))     return "https://search.brave.com/search?q=" + e;
        return "https://duckduckgo.com/?q=" + e;
    }

    // An address if it looks like one, otherwise a search.
    String toUrl(String raw) {
        String s = raw.trim(); if (s.length() == 0) return null;
        if (s.startsWith("http://") || s.startsWith("https://")) return s;
        if (s.indexOf(' ') < 0 && s.indexOf('.') > 0 && !s.endsWith(".")) return "https://" + s;
        return searchUrl(s);
    }

    // Cookies, web storage, saved sign-ins and form data, client certificate
    // choices, location permissions and the caches.
    void wipeData() {
        // Counts as touching the engine, so engineUsed is set as in makeWeb. Each step has its own
        // try, so one failure does not skip the rest; flush pushes the cookie removal to storage.
        engineUsed = true;
        try { CookieManager.getInstance().removeAllCookies(null); CookieManager.getInstance().flush(); } catch (Throwable t) {}
        try { WebStorage.getInstance().deleteAllData(); } catch (Throwable t) {}
        try {
            WebViewDatabase db = WebViewDatabase.getInstance(this);
            db.clearHttpAuthUsernamePassword(); db.clearFormData();
        } catch (Throwable t) {}
        try { WebView.clearClientCertPreferences(null); } catch (Throwable t) {}
        try { GeolocationPermissions.getInstance().clearAll(); } catch (Throwable t) {}
        try { del(getCacheDir()); File e = getExternalCacheDir(); if (e != null) del(e); } catch (Throwable t) {}
    }

    // Empties the WebView's folders on disk.
    void scrub() {
        // Deletes the contents of these app data folders and the external cache; the preferences
        // file is not among them, so bookmarks and settings survive. onCreate runs it only before
        // any WebView exists in the process.
        try {
            File d = new File(getApplicationInfo().dataDir);
            for (String n : new String[]{"app_webview", "app_textures", "cache", "code_cache"}) del(new File(d, n));
            File e = getExternalCacheDir(); if (e != null) del(e);
        } catch (Throwable t) {}
    }

    // Deletes everything inside a folder, leaving the folder itself.
    void del(File f) {
        // Depth first: a folder's contents go before the folder. listFiles returns null for a
        // plain file or an unreadable folder, which ends that branch; failed deletes are ignored.
        if (f == null) return;
        File[] kids = f.listFiles(); if (kids == null) return;
        for (File k : kids) { if (k.isDirectory()) del(k); k.delete(); }
    }

    /**
     * Beyond what onStop clears, also drops form data and certificate choices per view. Leaves
     * settings and bookmarks, then starts over with one home tab.
     */
    void clearAll() {
        try {
            for (Tab t : tabs) {
                t.w.clearCache(true); t.w.clearHistory(); t.w.clearFormData();
                t.w.clearSslPreferences(); kill(t);
            }
        } catch (Throwable t) {}
        tabs.clear(); cur = -1;
        wipeData();
        newTab(null);
        toast("Cleared: pages, tabs, cookies, sign-ins and saved site data. Bookmarks were kept. Closing Jbrows removes the last traces.");
    }

    /**
     * Sends text through the system chooser; the crash report uses it too.
     */
    void share(String title, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, title); i.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(i, "Share"));
        } catch (Throwable t) { toast("Nothing on this phone can share that."); }
    }

    /**
     * items holds New tab first, one row per tab, then Close. Row which maps to tab which-1; the
     * current tab is marked with >, and a home tab that never loaded a page shows as Home.
     */
    void tabsDialog() {
        final String[] items = new String[tabs.size() + 2];
        items[0] = "+ New tab";
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            items[i + 1] = (i == cur ? "> " : "   ") + (t.home && t.url.length() == 0 ? "Home" : t.title);
        }
        items[items.length - 1] = "Close the tab I am on";
        new AlertDialog.Builder(this).setTitle("Tabs").setItems(items,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    if (which == 0) newTab(null);
                    else if (which == items.length - 1) closeTab(cur);
                    else { cur = which - 1; show(); }
                } }).show();
    }

    /**
     * t is captured when the menu opens, so its actions apply to that tab. The last item stops the
     * tunnel and wipes before finishing, leaving onDestroy no binding to undo.
     */
    void menu() {
        final Tab t = tab();
        final String[] items = {
            "New tab", "Share this page", "Reload", "Clear everything now",
            "Settings", "The tunnel and privacy", "Close Jbrows and clear everything" };
        new AlertDialog.Builder(this).setItems(items,
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                if (which == 0) newTab(null);
                else if (which == 1) { if (t != null && !t.home && t.url.length() > 0) share(t.title, t.url); else toast("Open a page first."); }
                else if (which == 2) { if (t != null && !t.home) t.w.reload(); }
                else if (which == 3) clearAll();
                else if (which == 4) settings();
                else if (which == 5) tunnelDialog();
                else {
                    try {
                        stopTunnel();
                        for (Tab x : tabs) kill(x); tabs.clear(); wipeData();
                    } catch (Throwable x) {}
                    finishAndRemoveTask();
                }
            } }).show();
    }

    /**
     * keys, def and lab line up by index, and each default matches the one the pref calls
     * elsewhere use. Changes go into val and are written only on Save, which also applies the
     * screenshot flag at once; Cancel keeps the stored values.
     */
    void settings() {
        final String[] keys = { "clearOnExit", "hideRecents", "blockTrackers", "autoTunnel", "vpnOnly", "leaveClear" };
        final boolean[] def = { true, true, true, false, false, false };
        final String[] lab = {
            "Clear everything when Jbrows closes",
            "Hide Jbrows in the recent-apps screen, and block screenshots",
            "Block trackers and advertising networks",
            "Turn the built-in tunnel on whenever Jbrows opens",
            "Only browse while the tunnel or a VPN is on",
            "Also clear everything each time I leave Jbrows, even just to switch apps" };
        final boolean[] val = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) val[i] = pref(keys[i], def[i]);
        new AlertDialog.Builder(this).setTitle("Settings")
            .setMultiChoiceItems(lab, val, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface d, int w, boolean on) { val[w] = on; } })
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    SharedPreferences.Editor e = sp.edit();
                    for (int i = 0; i < keys.length; i++) e.putBoolean(keys[i], val[i]);
                    e.apply();
                    if (val[1]) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    else        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    refresh();
                    toast("Saved");
                } })
            .setNeutralButton("Search engine", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { engine(); } })
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Preselects the stored engine, or the first when the stored id is unknown; a choice is saved
     * at once and the dialog closes.
     */
    void engine() {
        final String[] ids = {"ddg", "startpage", "brave"};
        final String[] n = {"DuckDuckGo", "Startpage", "Brave Search"};
        int sel = 0;
        String stored = sp.getString("engine", "ddg");
        for (int i = 0; i < ids.length; i++) if (ids[i].equals(stored)) sel = i;
        new AlertDialog.Builder(this).setTitle("Private search engine")
            .setSingleChoiceItems(n, sel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    sp.edit().putString("engine", ids[w]).apply();
                    d.dismiss(); toast("Saved");
                } })
            .show();
    }

    /**
     * Text and the one action follow tun: off offers to turn the tunnel on, starting or on offers
     * to turn it off.
     */
    void tunnelDialog() {
        boolean vpn = vpnOn();
        String head = tun == 2 ? "The tunnel is on"
                    : tun == 1 ? "The tunnel is starting (" + tunPct + "%)"
                    : vpn ? "A VPN is on" : "The tunnel is off";
        String body = (tun == 2
            ? "Every page in Jbrows now goes out through the tunnel. Your internet provider and the Wi-Fi you are on cannot see which sites you visit, and the sites see the tunnel's address instead of yours.\n\n"
            : tun == 1 ? "It is connecting. Pages wait until it is fully up, so nothing goes out around it.\n\n"
            : vpn ? "A VPN app on this phone is on, so your address is already hidden. You can add the built-in tunnel on top, but it is not needed.\n\n"
            : "Right now your internet provider, and whoever runs the Wi-Fi you are on, can see which sites you visit, and sites see your real address.\n\n")
          + "The tunnel is built into Jbrows. Nothing else to install, no account, no cost. It uses the Tor network: your pages pass through three volunteer computers around the world, each of which knows only the step before and after it.\n\n"
          + "What to expect with it on: pages are slower; some sites ask you to prove you are a person, and a few refuse; sites may show another country's language. Downloads do not go through it. It covers Jbrows only, not your other apps.\n\n"
          + "With the tunnel off, Jbrows still keeps no history, blocks trackers and other sites' cookies, cuts tracking tags off links, and hides itself in the recent-apps screen. Only a tunnel or a VPN hides your address.\n\n"
          + "What nothing can hide: a site you sign in to knows it is you, and a search engine sees the search you send it.";
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(head).setMessage(body);
        b.setNegativeButton("Close", null);
        if (tun == 0) b.setPositiveButton("Turn the tunnel on", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { startTunnel(); } });
        else b.setPositiveButton("Turn the tunnel off", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { stopTunnel(); toast("Tunnel off."); } });
        b.show();
    }

    /**
     * Does nothing unless tun is 0. Gives up when the proxy override is missing; a missing
     * document-start script only brings a warning.
     */
    void startTunnel() {
        if (tun != 0) return;

        // Without a proxy override the pages cannot be sent through the tunnel at all.
        if (!canProxy()) {
            new AlertDialog.Builder(this)
                .setTitle("The tunnel cannot start")
                .setMessage("The part of Android that shows web pages (Android System WebView) is too old on this phone to be sent through a tunnel. Update \"Android System WebView\" in the Play Store, then try again.")
                .setPositiveButton("OK", null).show();
            return;
        }
        // DOCUMENT_START_SCRIPT is what strips WebRTC out before a page can touch it.
        // Where it is missing we say so, then start anyway.
        boolean webrtcOff = false;
        try { webrtcOff = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT); } catch (Throwable t) {}
        if (!webrtcOff) {
            new AlertDialog.Builder(this)
                .setTitle("One gap on this phone")
                .setMessage("This phone's Android System WebView is too old for Jbrows to switch off WebRTC, a feature some sites can use to learn your real address even through the tunnel. Update \"Android System WebView\" in the Play Store to close the gap. The tunnel will start now.")
                .setPositiveButton("OK", null).show();
        }
        // tun goes to 1 before anything else, so shouldInterceptRequest blanks every request and
        // navigations are held until useProxy completes.
        tun = 1; tunPct = 0;
        // Stop what's in flight, so nothing keeps loading over the ordinary connection.
        safeBrowsing();
        // Loads already in progress would finish over the ordinary connection, so they are
        // stopped.
        try { for (Tab x : tabs) if (!x.home) x.w.stopLoading(); } catch (Throwable t) {}
        refresh();

        toast("Starting the tunnel. This takes up to a minute.");
        try {
            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then starts
            // watchTunnel. A failed bind puts tun back to 0.
            bound = bindService(new Intent(this, TorService.class), conn, BIND_AUTO_CREATE);
        } catch (Throwable t) { bound = false; }
        if (!bound) { tun = 0; refresh(); toast("The tunnel could not start on this phone."); }
    }

    // Polls Tor's bootstrap progress once a second for up to three minutes,
    // then points the WebView at Tor's SOCKS port.
    void watchTunnel() {
        // Reads the service once into svc. Progress is parsed from the digits after PROGRESS= in
        // the bootstrap status, so PROGRESS=45 TAG=conn gives 45; a failed read keeps the last
        // value.
        final TorService svc = tor;
        if (svc == null) { stopTunnel(); toast("The tunnel could not start on this phone."); return; }
        // 180000 ms is the three-minute limit named in the failure dialog.
        final long deadline = System.currentTimeMillis() + 180000L;
        tunThread = new Thread(new Runnable() { public void run() {
            int p = 0;
            // The loop also ends when tun leaves 1, as it does when stopTunnel runs.
            while (tun == 1 && System.currentTimeMillis() < deadline) {
                try {
                    String s = svc.getInfo("status/bootstrap-phase");
                    if (s != null) {
                        int at = s.indexOf("PROGRESS=");
                        if (at >= 0) {
                            int e = at + 9; while (e < s.length() && Character.isDigit(s.charAt(e))) e++;
                            p = Integer.parseInt(s.substring(at + 9, e));
                        }
                    }
                } catch (Throwable ig) {}
                final int fp = p;
                // tunPct is only written on the main thread; the redraw is skipped once tun has
                // left 1.
                ui.post(new Runnable() { public void run() { tunPct = fp; if (tun == 1) refresh(); } });

                // At 100 percent with a SOCKS port known, the proxy is set on the main thread and
                // polling ends; with no port yet, polling goes on.
                if (fp >= 100) {
                    int port = 0;
                    try { port = svc.getSocksPort(); } catch (Throwable ig) {}
                    if (port > 0) {
                        final int socks = port;
                        ui.post(new Runnable() { public void run() { useProxy(socks); } });
                        return;
                    }
                }
                // An interrupt from stopTunnel ends the thread at once.
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
            // Still starting when the deadline passes: everything is stopped on the main thread
            // and the user told why.
            if (tun == 1) ui.post(new Runnable() { public void run() {
                stopTunnel();
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("The tunnel did not come up")
                    .setMessage("It could not reach the Tor network in three minutes. Some networks block it. Check the connection and try again, or try on a different network.")
                    .setPositiveButton("OK", null).show();
            } });
        } });
        tunThread.start();
    }

    void useProxy(int port) {
        // Runs on the main thread and rechecks tun, in case the tunnel was stopped between the
        // post and now.
        if (tun != 1) return;
        try {
            // One rule sends the app's WebView requests to Tor's local SOCKS port.
            ProxyConfig pc = new ProxyConfig.Builder()
                .addProxyRule("socks://127.0.0.1:" + port)
                .build();
            ProxyController.getInstance().setProxyOverride(pc, now,
                new Runnable() { public void run() {
                    if (tun != 1) return;    // stopped while we were waiting
                    tun = 2; deadProxy = false; refresh();
                    toast("Tunnel on. Pages now go through it; expect them to be slower.");
                    // Pages that were open loaded without the tunnel, so reload them through it.
                    try { for (Tab x : tabs) if (!x.home) x.w.reload(); } catch (Throwable t) {}
                    // The home screen's text depends on tun, so it is redrawn.
                    Tab t = tab(); if (t != null && t.home) show();
                } });
        } catch (Throwable t) { stopTunnel(); toast("The tunnel could not be connected to the pages."); }
    }

    // The tunnel went away on its own while it was on. The proxy override is
    // left in place so pages are cut off until the user decides.
    void tunnelDied() {
        // deadProxy goes up before pages are stopped, so downloads are refused from here on. The
        // dialog cannot be dismissed: the user either turns the tunnel back on, which runs
        // startTunnel with tun already 0, or browses without it, which removes the override.
        deadProxy = true;
        try {
            for (Tab t : tabs) if (!t.home) t.w.stopLoading();
        } catch (Throwable t) {}
        try {
            new AlertDialog.Builder(this)
                .setTitle("The tunnel stopped")
                .setMessage("The tunnel stopped by itself. Pages are cut off so that nothing goes out over the ordinary connection.\n\nTurn the tunnel back on, or choose to browse without it.")
                .setCancelable(false)
                .setPositiveButton("Turn the tunnel back on", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { startTunnel(); } })
                .setNegativeButton("Browse without it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        deadProxy = false; clearProxy(); safeBrowsing();
                        toast("Tunnel off. Sites and your provider can see your address again.");
                    } })
                .show();
        } catch (Throwable t) {}
    }

    // Safe Browsing is on only while no tunnel is involved.
    void safeBrowsing() {
        // New tabs get the same rule in makeWeb; this brings the existing tabs in line after tun
        // or deadProxy changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            boolean on = tun == 0 && !deadProxy;
            for (Tab t : tabs) t.w.getSettings().setSafeBrowsingEnabled(on);
        } catch (Throwable t) {}
    }

    void clearProxy() {
        try {
            if (canProxy()) {
                // The completion runnable is empty; nothing waits for the override to be removed.
                ProxyController.getInstance().clearProxyOverride(now, new Runnable() { public void run() {} });
            }
        } catch (Throwable t) {}
    }

    void stopTunnel() {
        // Can be called in any state. Flags are reset first so the poller and pending callbacks
        // see tun 0, then the proxy is removed, Safe Browsing turned back on, the poller stopped,
        // the service unbound and stopped, and the screen redrawn.
        tun = 0; tunPct = 0; deadProxy = false;
        clearProxy();
        safeBrowsing();
        try { if (tunThread != null) tunThread.interrupt(); } catch (Throwable t) {}
        tunThread = null;
        try { if (bound) unbindService(conn); } catch (Throwable t) {}
        bound = false; tor = null;
        try { stopService(new Intent(this, TorService.class)); } catch (Throwable t) {}
        refresh();
        Tab t = tab(); if (t != null && t.home) show();
    }
}
