/*
 * Stand-in for Google Play services' exception (the library is not served here); the callers
 * catch it, the stand-in never throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
