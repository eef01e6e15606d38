/*
 * Stand-in for Google Play services' exception (the library is not served here): thrown when the
 * Google Play services package is not on the device.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
