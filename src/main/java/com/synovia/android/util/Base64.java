/*
 * Static pass-throughs to android.util.Base64: the flag constants carry the platform's values, and
 * both methods return its results and throw its exceptions unchanged.
 */
package com.synovia.android.util;

/**
 * Base64 helpers of the tracker, handing on to android.util.Base64.
 */
public class Base64 {
    public static final int NO_WRAP = android.util.Base64.NO_WRAP;
    public static final int URL_SAFE = android.util.Base64.URL_SAFE;

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
