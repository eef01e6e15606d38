package com.teltalix.paddypower.interfaces;

/**
 * Splash callbacks: loading finished, with an update-check skip flag, or closing the application.
 */
public interface IPPSplashEventListener {
    void onSplashLoaded(boolean skipUpdateCheck);
    void closeApplication();
}
