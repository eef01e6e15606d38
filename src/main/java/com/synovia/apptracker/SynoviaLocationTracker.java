/*
 * Gets one location fix per start() call from the GPS and/or network provider, according to the
 * settings. start() first reads each enabled provider's last known fix and stops there if that fix
 * is under fifteen minutes old; otherwise it registers a listener and posts a two-minute timeout.
 * The listener takes the first update, keeps it when isBetterLocation prefers it over the current
 * one, and calls stop(), as does the timeout. mListener being non-null marks an active session,
 * and getLocation returns whatever fix was last stored.
 */
package com.synovia.apptracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

class SynoviaLocationTracker {

    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    /**
     * 120000 ms: both the listening timeout and the window inside which isBetterLocation weighs
     * accuracy instead of age.
     */
    private static final long TRACKING_TIMEOUT_MILLIS = 2 * 60 * 1000;
    /**
     * 900000 ms: a cached fix younger than this is used without listening for updates.
     */
    private static final long VALID_LOCATION_TIMEOUT_MILLIS = 15 * 60 * 1000;

    /**
     * Non-null only while a tracking session is active; start() does nothing while it is set, and
     * stop() clears it.
     */
    private SynoviaLocationTracker.Listener mListener = null;
    /**
     * Overwritten by each last-known lookup even with null or a stale fix, so a stale GPS fix is
     * replaced by the network provider's last known fix when the coarse step runs.
     */
    private Location mCurrentLocation = null;

    private LocationManager mLocationManager;

    private final SynoviaConfiguration.LocationSettings mSettings;


    SynoviaLocationTracker(Context context, final SynoviaConfiguration.LocationSettings settings){
        mSettings = settings;
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * new Handler() binds to the Looper of the thread building this tracker, so it must be built
     * on a Looper thread, and the timeout runs there.
     */
    private Handler mTimeoutHandler = new Handler();
    /**
     * A single instance, so removeCallbacks in stop() can cancel exactly the posted timeout.
     */
    private TimeOut mTimeOut = new TimeOut();

    class TimeOut implements Runnable {
        @Override
        public void run() {
            log.d("Location tracker: Time out");
            // Ending on timeout leaves mCurrentLocation at whatever was last stored.
            stop();
        }
    }

    void start() {
        // Guards against a second registration while a session is running, and against a device
        // without a location service.
        if(mListener==null && mLocationManager!=null) {

            mListener = new Listener();
            boolean bTrackLocation = true;
            boolean bFineListenerRegistered = false;

            // Fine accuracy provider
            if (mSettings.isFineTrackingEnabled()) {

                mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                log.d("Location tracker: Find location fine accuracy");

                if (mCurrentLocation != null) {

                    long lLastUpdate = mCurrentLocation.getTime();
                    // Example: a fix taken 10 minutes ago is newer than now minus 15 minutes, so
                    // it is accepted and no updates are requested.
                    if (lLastUpdate > System.currentTimeMillis() - VALID_LOCATION_TIMEOUT_MILLIS) {

                        log.d("Location tracker: Have stored and valid fine accuracy location");
                        bTrackLocation = false;
                    }
                }

                if (bTrackLocation) {

                    try {

                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mSettings.mMinTimeMillis, mSettings.mMinDistanceMeters, mListener);
                        // Recorded so the coarse step can unregister the GPS listener if a cached
                        // network fix turns out to be enough.
                        bFineListenerRegistered = true;
                    }
                    catch (IllegalArgumentException e) {

                        log.d("LocationManager.GPS_PROVIDER not found");
                    }
                }
            }

            // Coarse accuracy provider
            if (bTrackLocation && mSettings.isCoarseTrackingEnabled()) {

                mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                log.d("Location tracker: Find location coarse accuracy");

                if (mCurrentLocation != null) {

                    long lLastUpdate = mCurrentLocation.getTime();
                    if (lLastUpdate > System.currentTimeMillis() - VALID_LOCATION_TIMEOUT_MILLIS) {

                        log.d("Location tracker: Have stored and valid coarse location");
                        if (bFineListenerRegistered) {
                            // stop() removes the GPS updates and clears mListener; no timeout has
                            // been posted yet, so removing it has no effect.
                            stop();
                        }
                        bTrackLocation = false;
                    }
                }

                if (bTrackLocation) {

                    try {

                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mSettings.mMinTimeMillis, mSettings.mMinDistanceMeters, mListener);
                    }
                    catch (IllegalArgumentException e) {

                        log.d("LocationManager.NETWORK_PROVIDER not found");
                    }
                }
            }

            if (bTrackLocation) {

                // Posted only when listening continues, so a session always ends after two minutes
                // even without an update.
                mTimeoutHandler.postDelayed(mTimeOut, TRACKING_TIMEOUT_MILLIS);
            } else {
                // No provider was registered, so no listener is active and the next start reads again.
                mListener = null;
            }
        }
    }

    Location getLocation() {
        return mCurrentLocation;
    }

    void stop(){

        if (mListener != null) {

            mTimeoutHandler.removeCallbacks(mTimeOut);
            mLocationManager.removeUpdates(mListener);
            mListener = null;
        }
    }

    /**
     * Ages within the two-minute window fall back to accuracy. Example: a fix 30 s newer with
     * accuracy 10.8 m against 10.2 m gives an accuracyDelta of 0 after the int cast, so it counts
     * as not less accurate and wins; at 250 m worse it loses even from the same provider.
     */
    boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;

        if(currentBestLocation == null) {
            isBetter = true;
        }
        else {
            // Check whether the new location fix is newer or older
            final long timeDelta = location.getTime() - currentBestLocation.getTime();

            final boolean isSignificantlyNewer = (timeDelta > TRACKING_TIMEOUT_MILLIS);
            final boolean isSignificantlyOlder = (timeDelta < -TRACKING_TIMEOUT_MILLIS);
            final boolean isNewer = (timeDelta > 0);

            if(isSignificantlyNewer) {
                isBetter = true;
            }

            else if(isSignificantlyOlder) {
                // If the new location is more than two minutes older, it must be worse
                isBetter = false;
            }

            else {
                // Check whether the new location fix is more or less accurate
                final int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
                final boolean isLessAccurate = (accuracyDelta > 0);
                final boolean isMoreAccurate = (accuracyDelta < 0);
                final boolean isSignificantlyLessAccurate = (accuracyDelta > 200);

                // Check if the old and new location are from the same provider
                final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if(isMoreAccurate) {
                    isBetter = true;
                }

                else if(isNewer && !isLessAccurate) {
                    isBetter = true;
                }

                else if(isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }

        return isBetter;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {

        // A missing provider name on either side counts as a different provider.
        if(provider1==null || provider2==null) {
            return false;
        }

        return provider1.equals(provider2);
    }

    private class Listener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            // A null current location makes any update better.
            if (isBetterLocation(location, mCurrentLocation)) {

                mCurrentLocation = location;
            }
            // Stops after the first update whether or not it was kept, so each session uses one
            // update at most.
            stop(); // done listening for updates
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){}

    }





}
