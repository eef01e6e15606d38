package com.synovia.apptracker;

/**
 * Names shared by the tracker's classes: the log tag and the SDK version the events carry.
 */
public class SynoviaAppTracker {
    public static final String TAG = "SynoviaAppTracker";
    /**
     * Sent as sdk_version on every event.
     */
    static final String SDK_VERSION = "4.1";
}
