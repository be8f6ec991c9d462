/*
 * Resolves the activity through the package manager from either the launcher intent or a VIEW
 * intent for the url property, starts it, runs the main looper, then prints the visible texts and
 * the WebView's last URL and headers and saves a PNG of the window; print walks the view tree
 * depth-first and skips hidden branches.
 */
package com.valratra.jbrows;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The start: launches Jbrows in Robolectric as the phone's launcher does, or, given -Durl=ADDRESS,
// as another app's link does. Prints what the screen shows and saves a picture of it.
// mvn -q test -Dtest=Launch [-Durl=https://example.com/]
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test public void start() throws Exception {
        // An empty property means a plain launch.
        String url = System.getProperty("url", "");
        Intent i = url.isEmpty()
            ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valratra.jbrows")
            : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        // Fails when nothing in the manifest accepts the intent, such as a url whose scheme no
        // activity declares.
        if (ri == null) throw new AssertionError("No activity of Jbrows takes " + i);
        // The class comes from the resolve result, so the manifest decides which activity starts.
        Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), i)
            .setup().get();
        // Runs work posted during setup before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = a.getWindow().getDecorView();
        print(screen);
        // NATIVE graphics mode makes draw produce real pixels; a decor view with zero width or
        // height would make createBitmap throw.
        Bitmap pic = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(pic));
        File png = new File("target/jbrows.png");
        try (FileOutputStream out = new FileOutputStream(png)) { pic.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    static void print(View v) {
        // A hidden view hides its whole subtree, so nothing under it prints.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            WebView w = (WebView) v;
            System.out.println("[page] " + shadowOf(w).getLastLoadedUrl() + " " + shadowOf(w).getLastAdditionalHttpHeaders());
        } else if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            // Empty text falls back to the hint, so an empty address bar still prints its prompt.
            if (s.length() == 0) s = ((TextView) v).getHint();
            if (s != null && s.length() > 0) System.out.println(s.toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k));
    }
}
