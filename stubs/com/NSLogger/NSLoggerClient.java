/*
 * Stand-in for the NSLogger client library, which is not served here: a small client that sends
 * each log entry as one line of text over plain TCP (the ssl flag is not used) to the host and
 * port it was given, from a worker thread, connecting on the first entry.
 */
package com.NSLogger;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NSLoggerClient {
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private String mHost;
    private int mPort;
    private Writer mWriter;

    public NSLoggerClient(Context context) {
    }

    public void setRemoteHost(String host, int port, boolean useSSL) {
        mHost = host;
        mPort = port;
    }

    /**
     * Sends "tag level file:line method message" as one line.
     */
    public void log(String file, int line, String method, String tag, int level, String message) {
        final String entry = tag + " " + level + " " + file + ":" + line + " " + method + " " + message + "\n";
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mWriter == null) {
                        mWriter = new OutputStreamWriter(new Socket(mHost, mPort).getOutputStream(), StandardCharsets.UTF_8);
                    }
                    mWriter.write(entry);
                    mWriter.flush();
                } catch (IOException e) {
                    mWriter = null;
                }
            }
        });
    }
}
