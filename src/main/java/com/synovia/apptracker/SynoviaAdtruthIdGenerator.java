package com.synovia.apptracker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the configuration's fingerprint script in a WebView and waits, for a bounded time, for the
 * script to hand back the fingerprint and the tdl through the JavaScript interface.
 */
class SynoviaAdtruthIdGenerator {

    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    /**
     * The name under which the script finds the interface: SynoviaAdtruth.setFingerprint(fingerprint, tdl).
     */
    static final String JAVASCRIPT_INTERFACE = "SynoviaAdtruth";
    /**
     * Ten seconds; the caller blocks for up to this long.
     */
    private static final long TIMEOUT_MILLIS = 10 * 1000;

    /**
     * Counted down once; a later callback overwrites the fields but the wait has already ended.
     */
    private final CountDownLatch mLatch = new CountDownLatch(1);
    /**
     * Written on the thread that runs JavaScript interface calls and read on the waiting thread.
     */
    private volatile String mFingerprint;
    private volatile String mTdl;
    /**
     * Only touched on the main thread.
     */
    private WebView mWebView;

    /**
     * Called off the main thread; the WebView is made and dropped on the main thread.
     */
    Map<String, String> getAdtruthFingerprintId(final Context context, final String fingerprintUri, final String javaScript) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView = new WebView(context);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.addJavascriptInterface(new Callback(), JAVASCRIPT_INTERFACE);
                // The fingerprint URI is the base URL, so the script runs with that page's origin.
                mWebView.loadDataWithBaseURL(fingerprintUri, "<html><body><script>" + javaScript + "</script></body></html>",
                        "text/html", "UTF-8", null);
            }
        });

        try {
            // A timeout is only logged; a fingerprint that arrives later is not used.
            if (!mLatch.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                log.w("No fingerprint within %d ms", TIMEOUT_MILLIS);
            }
        } catch (InterruptedException e) {
            log.w("Fingerprint wait interrupted");
        }

        // Posted on the same handler after the creating runnable, so it runs after it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.destroy();
                }
            }
        });

        // No fingerprint gives null; a fingerprint without a tdl is kept with a null tdl.
        if (mFingerprint == null) {
            return null;
        }
        Map<String, String> fingerprint = new HashMap<>();
        fingerprint.put(SynoviaEvent.EventFields.FINGERPRINT.field(), mFingerprint);
        fingerprint.put(SynoviaEvent.EventFields.TDL.field(), mTdl);
        return fingerprint;
    }

    class Callback {
        @JavascriptInterface
        public void setFingerprint(String fingerprint, String tdl) {
            mFingerprint = fingerprint;
            mTdl = tdl;
            mLatch.countDown();
        }
    }
}
