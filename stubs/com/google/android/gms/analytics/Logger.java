/*
 * Stand-in for Google Analytics' logger (see GoogleAnalytics): hits are logged at levels up to
 * INFO.
 */
package com.google.android.gms.analytics;

public class Logger {
    static final int INFO = 1;

    private volatile int mLogLevel = INFO;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    boolean logsHits() {
        return mLogLevel <= INFO;
    }
}
