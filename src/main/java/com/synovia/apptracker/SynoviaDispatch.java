package com.synovia.apptracker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the data to the Synovia servers.
 *
 */
class SynoviaDispatch implements SynoviaEventQueue.SynoviaEventObserver {

    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    /**
     * Every upload runs on this single thread, so sends never overlap.
     */
    private HandlerThread mThread;
    private static final int MESSAGE_SEND = 16;

    private SynoviaDispatch.DispatchHandler mHandler;

    // The time that the moderation blocks until.  Synchronize on mBackoffLock for any change.
    private Long mErrorBackoff = 0L;
    private final Object mBackoffLock = new Object();

    private final SynoviaEventQueue mEventQueue;
    private final SynoviaNetworkAgent mNetworkAgent;
    private final StatusUpdate mFeedback;

    private Context mContext;

    /**
     * Static, so the permission check runs once per process and its result is reused.
     */
    private static Boolean hasAccessNetStatePermission = null;
    private BroadcastReceiver mConnectionReceiver;
    private SynoviaPreferences mPrefs;


    private ConnectivityManager mConnectivityManager;


    public SynoviaDispatch(Context applicationContext, SynoviaNetworkAgent networkAgent, SynoviaEventQueue eventQueue) {

        mContext = applicationContext;

        mNetworkAgent = networkAgent;
        mFeedback = getStatusUpdater();
        mEventQueue = eventQueue;

        mThread = new HandlerThread("SynoviaAppTracker");
        mThread.start();
        mHandler = new SynoviaDispatch.DispatchHandler(mThread.getLooper());

        mPrefs = new SynoviaPreferences(mContext);

        mConnectivityManager = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE));

        start();
    }

    /**
     * Runs the upload when a send message arrives.
     */
    private class DispatchHandler extends Handler {

        public DispatchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_SEND) {
                log.d("MESSAGE_SEND");
                uploadRunnable.run();
            } else {
                log.e("Unknown message type %d", msg.what);
            }
        }

    }

    private Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {

            if (isConnected()) {

                // Once connected, the connectivity receiver has done its job. It is removed so it
                // stops firing on each change.
                if (mConnectionReceiver != null) {
                    mContext.unregisterReceiver(mConnectionReceiver);
                    mConnectionReceiver = null;
                }

                try {
                    List<SynoviaEvent> sendingEvents = new ArrayList<SynoviaEvent>();

                    boolean sent = false;
                    // Copies the queue. Events added during the send stay queued and schedule
                    // their own send through notifyEventAdded.
                    sendingEvents.addAll(mEventQueue.getEvents());

                    if (sendingEvents.size() > 0) {
                        sent = mNetworkAgent.send(sendingEvents, mFeedback, mContext);
                    }

                    // Drop the sent events from the queue
                    if (sent) {
                        // Removes only the events that were sent, so events added meanwhile
                        // survive. After a failed send, everything stays queued for the next send
                        // message.
                        mEventQueue.removeEvents(sendingEvents);
                        sendingEvents.clear();
                    } else {
                        log.d("Return has failed");
                    }

                } catch (Exception e) {
                    Log.e(SynoviaAppTracker.TAG, "Cannot upload Synovia AppTracker event(s)");
                }
            } else {
                log.d("No active connection");
                // Registered at most once. When connectivity returns it schedules a send, still
                // delayed by any backoff.
                if (mConnectionReceiver == null) {
                    mConnectionReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (isConnected()) {
                                mHandler.removeMessages(MESSAGE_SEND);
                                mHandler.sendEmptyMessageDelayed(MESSAGE_SEND, getModeration());
                            }
                        }
                    };

                    // When connectivity changes, we try again
                    IntentFilter filters = new IntentFilter();
                    filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    mContext.registerReceiver(mConnectionReceiver, new IntentFilter(filters));
                }
            }
        }
    };

    private boolean isConnected () {

        if (hasAccessNetStatePermission == null) {
            int pm = mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            hasAccessNetStatePermission = (pm == PackageManager.PERMISSION_GRANTED);
        }

        if (!hasAccessNetStatePermission) {
            // Thrown on the dispatch thread, outside the upload's try block.
            throw new IllegalStateException("SynoviaAppTracker SDK requires ACCESS_NETWORK_STATE permission");
        }

        // Null if no active network again available
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // Report if the info is available
        return info != null && info.isAvailable();
    }

    // Returns time in millis for which the next message with an upload should be moderated.
    // The moderation should block *all* upload messages (not just the immediately following one),
    // including the ones triggered by a freshly recorded event.
    long getModeration() {
        // Example: a backoff deadline at now+30000 gives 30000. A deadline in the past, or 0,
        // gives 0, an immediate send.
        long moderation = 0;

        long now = System.currentTimeMillis();
        synchronized (mBackoffLock) {
            if (mErrorBackoff > now) {
                moderation = mErrorBackoff - now;
            }
        }

        log.d("Moderating by %d millis", moderation);
        return moderation;
    }

    @Override // From SynoviaEventObserver
    public void notifyEventAdded() {
        log.d("notifyEventAdded");

        // Removing first collapses a burst of added events into a single pending send.
        mHandler.removeMessages(MESSAGE_SEND);
        mHandler.sendEmptyMessageDelayed(MESSAGE_SEND, getModeration());
    }

    // Interface class used to pass status update info to be used
    interface StatusUpdate {

        void setDelayTime(long delay);

    }

    /**
     * @return a {@link SynoviaDispatch.StatusUpdate} used to update
     * the uploading status.
     */
    StatusUpdate getStatusUpdater() {

        return new StatusUpdate() {
            @Override
            public void setDelayTime(long delay) {

                // Turns the relative delay into an absolute deadline: a delay of 60000 becomes
                // now+60000.
                delay += System.currentTimeMillis();
                // Remove pending messages and reschedule the send
                mHandler.removeMessages(MESSAGE_SEND);

                synchronized (mBackoffLock) {
                    // The deadline only moves later, so a shorter delay never cancels a longer
                    // backoff.
                    if (delay > mErrorBackoff) {
                        mErrorBackoff = delay;
                        // getModeration takes mBackoffLock again. Java monitors are reentrant, so
                        // this does not deadlock.
                        log.d("Update backoff value to %d millis. Moderation now set to %d millis", mErrorBackoff, getModeration());
                    }
                }

                mHandler.sendEmptyMessageDelayed(MESSAGE_SEND, getModeration());
            }
        };
    }

    void resetModeration() {
        // A send already queued keeps its delay. The cleared value is persisted, so the next start
        // reads 0.
        mErrorBackoff = 0L;
        mPrefs.edit().setDispatchBackoff(mErrorBackoff).commit();
    }

    // Adds the observer for this dispatcher to the queue and begins the dispatch loop.
    void start() {

        // Restores the absolute deadline saved by stop, so the backoff holds across a restart and
        // expires on its own.
        mErrorBackoff = mPrefs.getDispatchBackoff();

        // Send queued events
        if (mEventQueue.getEventCount() > 0) {
            mHandler.removeMessages(MESSAGE_SEND);
            mHandler.sendEmptyMessageDelayed(MESSAGE_SEND, getModeration());
        }

        // Attach the observer
        mEventQueue.addObserver(this);
    }

    // Disassociates with the queue and terminates the dispatch looper.
    void stop() {
        if (mConnectionReceiver != null) {
            mContext.unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }

        mEventQueue.removeObserver(this);

        mPrefs.edit().setDispatchBackoff(mErrorBackoff).commit();

        // Drops pending sends. The handler thread itself keeps running.
        mHandler.removeCallbacksAndMessages(null);
    }

}
