/*
 * Drives one start of the app under Robolectric and prints what it shows. Device.prepare readies
 * the device with a collector that asks for the device id, Android id and advertiser id.
 * Device.launch starts the activity, and waitFor runs the main looper until the WebView has loaded
 * a URL and the collector holds at least one event. The method then prints the visible view tree,
 * the loaded URL, the decoded cookie for the app's host and the received events, and stops the
 * collector.
 */
package com.teltalix.paddypower;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.synovia.collector.Collector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;

/**
 * Starts the app under Robolectric as a device would and prints what it shows. Not a test: run it
 * with mvn -q test -Dtest=Launcher (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Collector collector = Device.prepare("{\"collect\":[\"DEVICE_ID\",\"ANDROID_ID\",\"ADVERTISER_ID\"]}");
        PPWebActivity activity = Device.launch(null).get();
        WebView webView = activity.findViewById(R.id.webview);
        // The boolean from waitFor is not checked, so after ten seconds without both conditions
        // the printout still runs on whatever state was reached.
        Device.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null && !collector.getEvents().isEmpty());

        System.out.println("== Views on screen");
        print(activity.getWindow().getDecorView(), "");
        System.out.println("== WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(activity.getString(R.string.host));
        System.out.println("== Cookie: " + URLDecoder.decode(cookie, "UTF-8"));
        System.out.println("== Collector received " + collector.getEvents().size() + " event(s): " + collector.getEvents());
        collector.stop();
    }

    /**
     * Depth-first walk, indenting two spaces per level. A view that is not VISIBLE is skipped
     * along with its whole subtree. A view prints its simple class name, then "#" and its resource
     * entry name if it has an id, then its text in quotes if it is a TextView.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
