/*
 * Routes log messages, filtered by a process-wide minimum level, to Android logcat and, when
 * enabled, to a remote NSLoggerClient. Settings live in volatile static fields, so logging calls
 * on any thread see the latest values; network setup is synchronized because it replaces the
 * client and the stored ip together. Every d/v/i/w/e shortcut funnels into the four-argument log,
 * which applies the level filter, finds the calling frame and hands it to the console and network
 * sinks independently.
 */
package com.teltalix.core;

import android.content.Context;
import android.util.Log;
import android.webkit.ConsoleMessage;

import com.NSLogger.NSLoggerClient;

public class MBLog {

    /**
     * Declaration order matters: log compares ordinals, so each level passes itself and every
     * level declared after it, and OFF (ordinal 5) sits above every message level.
     */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        OFF;

        public boolean isOn() {
            return (this != OFF);
        }

        /**
         * Maps WebView console levels to logger levels; TIP becomes VERBOSE, LOG becomes INFO, and
         * any level not listed falls back to DEBUG.
         */
        public static LogLevel fromWeb(ConsoleMessage.MessageLevel level) {
            switch (level) {
                case TIP:
                    return VERBOSE;

                case LOG:
                    return INFO;

                case WARNING:
                    return LogLevel.WARNING;

                case ERROR:
                    return LogLevel.ERROR;

                case DEBUG:
                    return DEBUG;
            }

            return DEBUG;
        }

        /**
         * Matches the upper-cased input against the constant names, so "warning" gives WARNING; a
         * name with no match throws IllegalArgumentException.
         */
        public static LogLevel fromString(String level) {
            for(LogLevel ll : LogLevel.values()) {
                if(ll.toString().equals(level.toUpperCase())) {
                    return  ll;
                }
            }
            throw new IllegalArgumentException("Illegal Log Level: " + level);
        }
    }

    /**
     * Starts at OFF, so nothing is logged until a lower level is set.
     */
    private static volatile LogLevel sLogLevel = LogLevel.OFF;
    private static volatile String sTag = null;
    private static volatile NSLoggerClient sLoggerClient = null;
    private static volatile Context sContext = null;
    private static volatile boolean sNetworkLoggingEnabled = false;
    private static volatile boolean sConsoleLoggingEnabled = false;

    /**
     * Host the current client was built for, compared on each call to decide whether that client
     * must be discarded.
     */
    private static String sStoredIp;

    public static LogLevel getLogLevel() {
        return sLogLevel;
    }

    public static void setLogLevel(LogLevel level) {
        sLogLevel = level;
    }

    public static void setLogLevel(String level) {
        sLogLevel = LogLevel.fromString(level);
    }

    public static void setConsoleLoggingEnabled(boolean enabled) {
        sConsoleLoggingEnabled = enabled;
    }

    /**
     * A null context leaves every setting unchanged. A client is created only while enabled and
     * when none exists; a different ip discards the old one first, but the same ip with a new port
     * keeps the existing client. Disabling keeps the client and clears only the flag, so
     * re-enabling with the same ip reuses it.
     */
    public synchronized static void setNetworkLoggingEnabled(Context context, boolean enabled, String ip, int port) {
        if (context != null) {
            sContext = context;

            if (sStoredIp != null && !sStoredIp.equals(ip) && sLoggerClient != null) {
                /* the ip changed, so drop the client for the old destination */
                sLoggerClient = null;
            }

            if (sLoggerClient == null && enabled) {
                sLoggerClient = new NSLoggerClient(context);

                sLoggerClient.setRemoteHost(ip, port, true);

                sStoredIp = ip;
            }

            sNetworkLoggingEnabled = enabled;
        }
    }

    public static void setDefaultTag(String defaultTag) {
        sTag = defaultTag;
    }

    public static void d(String tag, String line) {
        log(LogLevel.DEBUG, line, tag);
    }
    public static void v(String tag, String line) {
        log(LogLevel.VERBOSE, line, tag);
    }
    public static void i(String tag, String line) {
        log(LogLevel.INFO, line, tag);
    }
    public static void w(String tag, String line) {
        log(LogLevel.WARNING, line, tag);
    }
    public static void e(String tag, String line) {
        log(LogLevel.ERROR, line, tag);
    }

    public static void d(String line) {
        log(LogLevel.DEBUG, line, sTag);
    }
    public static void v(String line) {
        log(LogLevel.VERBOSE, line, sTag);
    }
    public static void i(String line) {
        log(LogLevel.INFO, line, sTag);
    }
    public static void w(String line) {
        log(LogLevel.WARNING, line, sTag);
    }
    public static void e(String line) {
        log(LogLevel.ERROR, line, sTag);
    }

    public static void log(LogLevel logLevel, String line, String tag) {
        log(logLevel, line, tag, null);
    }

    public static void log(LogLevel logLevel, String line, String tag, StackTraceElement stack) {
        // Example: with sLogLevel WARNING (3), ERROR (4) and WARNING pass, while INFO (2) is
        // dropped before any stack walk.
        if(sLogLevel.ordinal() <= logLevel.ordinal()) {
            StackTraceElement ste = null;
            if (stack != null) {
                ste = stack;
            } else {
                /* skip the frames of the logger itself; index 4 is taken as the caller */
                StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
                // With no usable frame ste stays null, and the console sink then prints nothing.
                if (stackElements != null && stackElements.length < 4) {
                    stackElements = null;
                }
                if(stackElements != null) {
                    ste = stackElements[4];
                }
            }

            // The sinks are independent: either, both or neither may receive a message that passed
            // the filter.
            if (sConsoleLoggingEnabled) {
                logToConsole(ste, logLevel, line, tag);
            }

            if (sNetworkLoggingEnabled) {
                logToNetwork(ste, logLevel, line, tag);
            }
        }
    }

    /**
     * Prints only when a caller frame is known, as "[at com.app.Foo(Foo.java:42)] text". OFF has
     * no case in the switch, so a message logged at OFF is not printed.
     */
    private static void logToConsole(StackTraceElement ste, LogLevel logLevel, String line, String tag) {
        if(ste != null) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("[");
            logBuilder.append("at " + ste.getClassName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
            logBuilder.append("] ");
            logBuilder.append(line);

            switch (logLevel) {
                case DEBUG:
                    Log.d(tag, logBuilder.toString());
                    break;
                case ERROR:
                    Log.e(tag, logBuilder.toString());
                    break;
                case INFO:
                    Log.i(tag, logBuilder.toString());
                    break;
                case VERBOSE:
                    Log.v(tag, logBuilder.toString());
                    break;
                case WARNING:
                    Log.w(tag, logBuilder.toString());
                    break;
            }
        }
    }

    /**
     * Sends file, line, "Class.method()", tag, the level ordinal as the numeric level and the
     * text; nothing is sent while no client exists.
     */
    private static void logToNetwork(StackTraceElement ste, LogLevel logLevel, String line, String tag) {
        if (sLoggerClient != null) {
            sLoggerClient.log(ste.getFileName(),
                    ste.getLineNumber(),
                    ste.getClassName() + "." + ste.getMethodName() + "()",
                    tag,
                    logLevel.ordinal(),
                    line);
        }
    }


}
