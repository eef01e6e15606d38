package com.teltalix.paddypower.interfaces;

/**
 * Splash screen operations: close, no-internet handling, open check, JSON-driven update.
 */
public interface IPPSplash {
    void close ();
    void handleNoInternet();
    boolean isOpen();
    void updateApplication(String jsonData);
}
