/*
 * Wraps android.util.Log behind an abstract logger with the levels d, e, i, v and w, each in
 * plain, throwable, format and throwable-plus-format forms. getLogger always hands out one shared
 * AndroidSynoviaLogger tagged SynoviaAppTracker.TAG, built lazily through a holder class. That
 * logger forwards every call to Log, formatting patterns with String.format under Locale.US.
 * NullSynoviaLogger forwards only e and w and returns 0 for the other levels. The int results are
 * whatever Log returns.
 */
package com.synovia.apptracker;

import android.util.Log;

import java.util.Locale;

abstract class SynoviaLogger {

    /**
     * Passed as the tag of every Log call this logger makes.
     */
    protected final String tag;

    protected SynoviaLogger(String tag) {
        this.tag = tag;
    }

    /**
     * The first call loads AndroidLogger and builds the instance; later calls return the same
     * object.
     */
    static SynoviaLogger getLogger() {
        return AndroidLogger.INSTANCE;
    }

    abstract int d(String msg);
    /**
     * A call with one Throwable argument resolves here rather than to the varargs overload, since
     * Java tries fixed-arity methods first; a call with a message only resolves to d(String), so a
     * '%' in it is never formatted.
     */
    abstract int d(String msg, Throwable t);
    abstract int d(String fmt, Object...args);

    abstract int e(String msg);
    abstract int e(String msg, Throwable t);
    abstract int e(String fmt, Object...args);

    abstract int i(String msg);
    abstract int i(String msg, Throwable t);
    abstract int i(String msg, Object...args);

    abstract int v(String msg);
    abstract int v(String msg, Throwable t);
    abstract int v(String fmt, Object...args);

    abstract int w(String msg);
    abstract int w(String msg, Throwable t);
    abstract int w(String msg, Object...args);

    /**
     * Puts the Throwable first so it cannot be taken as a format argument; the formatted message
     * and t go to Log together.
     */
    abstract int d(Throwable t, String msg, Object...args);
    abstract int e(Throwable t, String msg, Object...args);
    abstract int i(Throwable t, String msg, Object...args);
    abstract int v(Throwable t, String msg, Object... args);

    abstract int w(Throwable t, String msg, Object... args);

    /**
     * Drops d, i and v, returning 0 as if nothing was written, and still sends e and w to Log
     * under the same tag.
     */
    private static class NullSynoviaLogger extends SynoviaLogger {

        protected NullSynoviaLogger(String tag) {
            super(tag);

        }

        int d(String msg){ return 0; }

        int d(String msg, Throwable t) {
            return 0;
        }

        int d(String fmt, Object... args) {
            return 0;
        }

        int e(String msg) {
            return Log.e(this.tag, msg);
        }

        int e(String msg, Throwable t) {
            return Log.e(this.tag, msg, t);
        }

        int e(String fmt, Object... args) {
            // Locale.US keeps formatting the same on every device, e.g. %.1f of 2.5 gives "2.5"
            // and not "2,5".
            return Log.e(this.tag, String.format(Locale.US, fmt, args));
        }


        int i(String msg) {
            return 0;
        }

        int i(String msg, Throwable t) {
            return 0;
        }

        int i(String fmt, Object... args) {
            return 0;
        }


        int v(String msg) {
            return 0;
        }

        int v(String msg, Throwable t) {
            return 0;
        }

        int v(String fmt, Object... args) {
            return 0;
        }


        int w(String msg) {
            return Log.w(this.tag, msg);
        }

        int w(String msg, Throwable t) {
            return Log.w(this.tag, msg, t);
        }

        int w(String fmt, Object... args) {
            return Log.w(this.tag, String.format(Locale.US, fmt, args));
        }


        int d(Throwable t, String fmt, Object... args) {
            return 0;
        }

        int e(Throwable t, String fmt, Object... args) {
            return Log.e(this.tag, String.format(Locale.US, fmt, args), t);
        }

        int i(Throwable t, String fmt, Object... args) {
            return 0;
        }

        int v(Throwable t, String fmt, Object... args) {
            return 0;
        }

        int w(Throwable t, String fmt, Object... args) {
            return Log.w(this.tag, String.format(Locale.US, fmt, args), t);
        }

    }

    /**
     * Forwards every level to the matching Log method under the same tag.
     */
    private static class AndroidSynoviaLogger extends SynoviaLogger {

        protected AndroidSynoviaLogger(String tag) {
            super(tag);
        }

        int d(String msg) {
            return Log.d(this.tag, msg);
        }

        int d(String msg, Throwable t) {
            return Log.d(this.tag, msg, t);
        }

        int d(String fmt, Object... args) {
            // String.format runs before Log decides whether the level is shown, so a pattern whose
            // specifiers don't match the arguments throws from here.
            return Log.d(this.tag, String.format(Locale.US, fmt, args));
        }


        int e(String msg) {
            return Log.e(this.tag, msg);
        }


        int e(String msg, Throwable t) {
            return Log.e(this.tag, msg, t);
        }

        int e(String fmt, Object... args) {
            return Log.e(this.tag, String.format(Locale.US, fmt, args));
        }

        int i(String msg) {
            return Log.i(this.tag, msg);
        }

        int i(String msg, Throwable t) {
            return Log.i(this.tag, msg, t);
        }

        int i(String fmt, Object... args) {
            return Log.i(this.tag, String.format(Locale.US, fmt, args));
        }


        int v(String msg) {
            return Log.v(this.tag, msg);
        }

        int v(String msg, Throwable t) {
            return Log.v(this.tag, msg, t);
        }

        int v(String fmt, Object... args) {
            return Log.v(this.tag, String.format(Locale.US, fmt, args));
        }


        int w(String msg) {
            return Log.w(this.tag, msg);
        }

        int w(String msg, Throwable t) {
            return Log.w(this.tag, msg, t);
        }

        int w(String fmt, Object... args) {
            return Log.w(this.tag, String.format(Locale.US, fmt, args));
        }

        int d(Throwable t, String fmt, Object... args) {
            return Log.d(this.tag, String.format(Locale.US, fmt, args), t);
        }

        int e(Throwable t, String fmt, Object... args) {
            return Log.e(this.tag, String.format(Locale.US, fmt, args), t);
        }

        int i(Throwable t, String fmt, Object... args) {
            return Log.i(this.tag, String.format(Locale.US, fmt, args), t);
        }

        int v(Throwable t, String fmt, Object... args) {
            return Log.v(this.tag, String.format(Locale.US, fmt, args), t);
        }

        int w(Throwable t, String fmt, Object... args) {
            return Log.w(this.tag, String.format(Locale.US, fmt, args), t);
        }
    }

    /**
     * Holder class: INSTANCE is built the first time getLogger runs, not when SynoviaLogger
     * loads.
     */
    private static final class AndroidLogger {
        /**
         * The JVM runs this initializer once, so concurrent first calls to getLogger all get the
         * same instance.
         */
        private static final SynoviaLogger INSTANCE = new AndroidSynoviaLogger(SynoviaAppTracker.TAG);
    }

    private static final class NullLogger {
        /**
         * Same holder pattern for a NullSynoviaLogger with the same tag, built only when this
         * class is first used.
         */
        private static final SynoviaLogger INSTANCE = new NullSynoviaLogger(SynoviaAppTracker.TAG);
    }

}
