/*
 * Stand-in for a Google Analytics tracker (see GoogleAnalytics): each hit, with the screen and app
 * name set, is written to the Android log under the tag "GAv4".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String mTrackingId;
    private final Logger mLogger;
    private String mAppName;
    private String mScreenName;

    Tracker(String trackingId, Logger logger) {
        mTrackingId = trackingId;
        mLogger = logger;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>(hit);
        params.put("tid", mTrackingId);
        params.put("an", mAppName);
        params.put("cd", mScreenName);
        if (mLogger.logsHits()) {
            Log.i("GAv4", "hit " + params);
        }
    }
}
