/*
 * Sets up what the tests share: start() builds MainActivity under Robolectric from an optional
 * intent, keeps its controller in c and the instance in a, and runs the main looper. The other
 * helpers act through what is on screen: find searches the window for a shown TextView with the
 * exact text, tap clicks it, go types into the address bar and taps Go, and answer clicks a dialog
 * button or list item. Each action idles the main looper afterwards so posted work has run before
 * the next check.
 */
package com.valratra.jbrows;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// What the tests share: Jbrows launched by Robolectric from the project's manifest, and a user's hands.
@RunWith(RobolectricTestRunner.class)
abstract class Screen {
    /**
     * Set by start(); after a recreate or a second start, a must be refreshed from c.
     */
    ActivityController<MainActivity> c;
    MainActivity a;

    MainActivity start() { return start(null); }

    MainActivity start(Intent i) {
        c = Robolectric.buildActivity(MainActivity.class, i).setup();
        a = c.get(); idle(); return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The "jb" preferences file; tests write to it before or after start() to steer the activity.
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("jb", 0); }

    /**
     * The current tab's WebView, which changes with tab switches and recreation.
     */
    WebView web() { return a.tab().w; }

    String loaded() { return shadowOf(web()).getLastLoadedUrl(); }

    /** The view on the screen that shows this text. */
    View view(String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("on the screen: " + text, v);
        return v;
    }

    static View find(View v, String text) {
        // isShown needs the view and all its ancestors visible, so hidden text never matches; the
        // first match in depth-first order wins.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    void tap(String text) { view(text).performClick(); idle(); }

    /** Types into the address bar and taps Go. */
    void go(String typed) { a.addr.setText(typed); tap("Go"); }

    /** The page offers a file, as the WebView tells the tab's download listener. */
    void offerDownload(String url) {
        shadowOf(web()).getDownloadListener().onDownloadStart(url, "UA", null, "application/pdf", 9);
    }

    /**
     * Opens the menu by its button's label, then picks the item.
     */
    void menu(String item) { tap("\u2630 Menu"); answer(item); }

    /**
     * The most recent dialog shown, which may already have been dismissed.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * String.valueOf turns a null title into "null" rather than throwing.
     */
    static String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }

    /** Taps the open dialog's button or list item with this text. */
    static void answer(String choice) {
        AlertDialog d = dialog();
        // Buttons are tried first, then list items; a button counts only while it is shown.
        for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button k = d.getButton(b);
            if (k != null && k.isShown() && choice.equals(k.getText().toString())) { k.performClick(); idle(); return; }
        }
        CharSequence[] items = shadowOf(d).getItems();
        int i = items == null ? -1 : Arrays.asList(items).indexOf(choice);
        // Fails naming the dialog's title when neither buttons nor items hold the choice.
        if (i < 0) throw new AssertionError("no " + choice + " in " + title());
        shadowOf(d).clickOnItem(i); idle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** A request as the WebView hands it to the page's client. */
    static WebResourceRequest req(final String url, final boolean mainFrame) {
        // A GET with a gesture and no redirect; mainFrame tells a page load from a subresource
        // load.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }
}
