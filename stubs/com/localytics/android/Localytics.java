/*
 * Stand-in for the Localytics analytics SDK, which is not served here: it keeps the session state,
 * writes each call to the Android log under the tag "Localytics" and tells the listeners; nothing
 * is uploaded.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Localytics {
    private static final String TAG = "Localytics";

    private static final List<AnalyticsListener> sListeners = new CopyOnWriteArrayList<>();
    private static boolean sSessionOpen;
    private static boolean sFirstSession = true;

    public static void integrate(Context context) {
        Log.i(TAG, "integrate " + context.getPackageName());
    }

    public static void addAnalyticsListener(AnalyticsListener listener) {
        sListeners.add(listener);
    }

    public static synchronized void openSession() {
        if (sSessionOpen) {
            return;
        }
        for (AnalyticsListener listener : sListeners) {
            listener.localyticsSessionWillOpen(sFirstSession, false, false);
        }
        sSessionOpen = true;
        Log.i(TAG, "openSession");
        for (AnalyticsListener listener : sListeners) {
            listener.localyticsSessionDidOpen(sFirstSession, false, false);
        }
        sFirstSession = false;
    }

    public static synchronized void closeSession() {
        if (!sSessionOpen) {
            return;
        }
        for (AnalyticsListener listener : sListeners) {
            listener.localyticsSessionWillClose();
        }
        sSessionOpen = false;
        Log.i(TAG, "closeSession");
    }

    public static void upload() {
        Log.i(TAG, "upload");
    }

    public static void tagEvent(String eventName) {
        tagEvent(eventName, null);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        Log.i(TAG, "tagEvent " + eventName + " " + attributes);
        for (AnalyticsListener listener : sListeners) {
            listener.localyticsDidTagEvent(eventName, attributes, 0);
        }
    }

    public static void tagScreen(String screenName) {
        Log.i(TAG, "tagScreen " + screenName);
    }
}
