/*
 * Checks the helpers of MainActivity that the jobs rest on: matching tracker hosts, removing
 * tracking query parameters, telling addresses from search words, building a search URL for each
 * engine, keeping the right current tab after a close, and loading bookmarks from a corrupt stored
 * value. The static helpers are called without an activity; the rest need start() first.
 */
package com.valratra.jbrows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

// The rules that the jobs rest on.
public class RulesTest extends Screen {

    @Test public void trackerMatchesListedHostsAndTheirSubdomainsOnly() {
        assertTrue(MainActivity.tracker("doubleclick.net"));
        assertTrue(MainActivity.tracker("a.b.doubleclick.net"));
        // Matching ignores case and takes a listed domain or any subdomain of it, but not a name
        // that merely ends in the same letters.
        assertTrue(MainActivity.tracker("Stats.Google-Analytics.COM"));
        assertFalse(MainActivity.tracker("notdoubleclick.net"));
        assertFalse(MainActivity.tracker("example.com"));
        // Neither null nor a bare top-level name matches.
        assertFalse(MainActivity.tracker("com"));
        assertFalse(MainActivity.tracker(null));
    }

    @Test public void cleanDropsTrackingTagsOnly() {
        // Names match case-insensitively, and utm_ by prefix; the fragment and the other
        // parameters stay in order.
        assertEquals("https://x.org/p?a=1#top", MainActivity.clean("https://x.org/p?utm_new=1&a=1&FBCLID=2#top"));
        // When no parameter remains, the '?' goes too.
        assertEquals("https://x.org/p", MainActivity.clean("https://x.org/p?fbclid=x"));
        String unchanged = "https://x.org/p?a=1&&b=2#f";
        // With nothing to remove, the same String object comes back, empty pairs (&&) included.
        assertSame(unchanged, MainActivity.clean(unchanged));
    }

    @Test public void toUrlTellsAddressesFromWordsAndSearchUrlFollowsTheEngine() {
        start();
        assertEquals("https://example.com", a.toUrl(" example.com "));
        // An explicit http scheme is kept, not upgraded.
        assertEquals("http://example.com", a.toUrl("http://example.com"));
        assertNull(a.toUrl("  "));
        // A leading or trailing dot makes the text a search, not a host.
        assertEquals("https://duckduckgo.com/?q=example.", a.toUrl("example."));
        assertEquals("https://duckduckgo.com/?q=.profile", a.toUrl(".profile"));
        prefs().edit().putString("engine", "startpage").commit();
        // The query is URL-encoded, so & becomes %26; an unknown engine name falls back to the
        // default.
        assertEquals("https://www.startpage.com/sp/search?query=a%26b", a.searchUrl("a&b"));
        prefs().edit().putString("engine", "brave").commit();
        assertEquals("https://search.brave.com/search?q=a%26b", a.searchUrl("a&b"));
        prefs().edit().putString("engine", "gone").commit();
        assertEquals("https://duckduckgo.com/?q=a%26b", a.searchUrl("a&b"));
    }

    @Test public void closingATabKeepsTheRightCurrentTab() {
        start();
        a.newTab(null); a.newTab(null); a.newTab(null);   // A B C D
        MainActivity.Tab b = a.tabs.get(1), c = a.tabs.get(2), d = a.tabs.get(3);
        // Makes the third tab, C, current.
        a.cur = 2;
        a.closeTab(0);                                    // one before the current one
        assertSame(c, a.tab());
        a.closeTab(a.cur);                                // the current one: the next takes its place
        assertSame(d, a.tab());
        a.closeTab(a.cur);                                // the current last one: the one before it
        assertSame(b, a.tab());
    }

    @Test public void bookmarksSurviveACorruptStoredValue() throws Exception {
        prefs().edit().putString("marks", "{not json").commit();
        start();
        view("No bookmarks yet. Open a page and tap Mark to keep it here. Press and hold a bookmark to remove it.");
        go("example.com");
        a.markBtn.performClick();
        assertEquals("https://example.com", new JSONArray(prefs().getString("marks", "")).getJSONObject(0).getString("u"));
    }
}
