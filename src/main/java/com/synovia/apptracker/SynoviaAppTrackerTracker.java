/*
 * Turns tracking calls into events on a persisted queue. getTracker keeps one instance per
 * application context. The constructor builds the configuration, the preferences, the device
 * reader, a store-backed queue (also set as the queue's shared instance), an AES cipher over the
 * configuration's RSA public key, and the dispatch that uploads through the network agent. A first
 * run with no installation id stores a new UUID and tracks an install event. Every track overload
 * ends in the four-argument one, which copies device, preference and location data into a built
 * event and adds it to the queue.
 */
package com.synovia.apptracker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The tracker: builds the configuration, the device data, the store, the queue, the cipher, the
 * network agent and the dispatch, and turns each tracking call into a queued event.
 */
public class SynoviaAppTrackerTracker implements SynoviaTracker {

    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    /**
     * Event type codes as sent in event_type; the tests expect "1" for install, "2" for open and
     * "3" for a threshold.
     */
    static final int EVENT_INSTALL = 1;
    static final int EVENT_OPEN = 2;
    static final int EVENT_THRESHOLD = 3;

    /**
     * Bit length of the symmetric session key the AES cipher is built with, next to the RSA
     * modulus and exponent from the configuration.
     */
    private static final int SESSION_KEY_BITS = 128;
    static final String META_APP_VERSION = "_app_version";
    static final String META_THRESHOLD_ID = "thresholdId";

    /**
     * The underscore-prefixed meta keys that the tracker itself puts on events; other such keys
     * are dropped before upload (but for threshold events, whose meta is not checked).
     */
    static final Set<String> mMetaSet = Collections.singleton(META_APP_VERSION);

    /**
     * The single process-wide instance, replaced only when getTracker is given a different
     * application context.
     */
    private static SynoviaAppTrackerTracker sTracker;

    private final Context mContext;
    private final SynoviaConfiguration mConfig;
    private final SynoviaPreferences mPrefs;
    private final SynoviaDevice mDevice;
    private final SynoviaEventQueue mQueue;
    private final SynoviaDispatch mDispatch;
    private SynoviaLocationTracker mLocationTracker;
    /**
     * Set by stop() and cleared by getTracker, which restarts dispatch and location on this same
     * instance instead of building a new one.
     */
    private boolean mStopped;

    /**
     * One tracker per process, that is per application context; after stop() the same tracker
     * starts again.
     */
    public static synchronized SynoviaAppTrackerTracker getTracker(Context context, int applicationId) {
        Context applicationContext = context.getApplicationContext();
        // This is an identity comparison. A wrapper whose getApplicationContext returns itself
        // gets a fresh tracker over the same preference and database files.
        if (sTracker == null || sTracker.mContext != applicationContext) {
            sTracker = new SynoviaAppTrackerTracker(applicationContext, applicationId);
        } else if (sTracker.mStopped) {
            sTracker.mStopped = false;
            sTracker.mDispatch.start();
            sTracker.startLocation();
        }
        return sTracker;
    }

    private SynoviaAppTrackerTracker(Context context, int applicationId) {
        mContext = context;
        mConfig = new SynoviaConfiguration(context, applicationId);
        mPrefs = new SynoviaPreferences(context);
        mDevice = new SynoviaDevice(context);
        mQueue = new SynoviaEventQueue(new SynoviaEventStore(context, mConfig.getStorageSettings()));
        // The queue is registered before anything is tracked, because the install event below
        // already goes through it.
        SynoviaEventQueue.setInstance(mQueue);

        RSAPublicKeySpec key = mConfig.getRsaPublicKey();
        SynoviaEncryption cipher = new SynoviaEncryptionAes(key.getModulus(), key.getPublicExponent(), SESSION_KEY_BITS);
        mDispatch = new SynoviaDispatch(context, new SynoviaNetworkAgent(mConfig, applicationId, cipher), mQueue);
        startLocation();

        // An empty installation id marks a first run. The id is committed before track is called,
        // so the install event carries it, and any later construction finds it set and queues no
        // second install.
        if (TextUtils.isEmpty(mPrefs.getInstallationId())) {
            mPrefs.edit().setInstallationId(UUID.randomUUID().toString()).commit();
            log.d("New installation %s", mPrefs.getInstallationId());
            Map<String, Object> meta = new HashMap<>();
            // _app_version is in mMetaSet, so this underscore key is kept on the install event.
            meta.put(META_APP_VERSION, appVersionCode());
            track(EVENT_INSTALL, meta);
        }
    }

    private int appVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for the app's own package is rethrown unchecked, so it escapes the
            // constructor and getTracker.
            throw new RuntimeException(e);
        }
    }

    private void startLocation() {
        if (mConfig.getLocationSettings().isLocationTrackingEnabled()) {
            // Made once and reused across stop and start cycles. With location tracking disabled,
            // none exists and events carry no location.
            if (mLocationTracker == null) {
                mLocationTracker = new SynoviaLocationTracker(mContext, mConfig.getLocationSettings());
            }
            mLocationTracker.start();
        }
    }

    @Override
    public void stop() {
        mStopped = true;
        mDispatch.stop();
        if (mLocationTracker != null) {
            mLocationTracker.stop();
        }
    }

    /**
     * Counts the opens; an open count that equals a threshold's "min" also tracks that threshold.
     */
    @Override
    public void trackOpen() {
        // The count is incremented and committed before the open is tracked, so the first open
        // after install counts as 1.
        int opens = mPrefs.getNoUserOpenEvent() + 1;
        mPrefs.edit().setNoUserOpenEvents(opens).commit();
        track(EVENT_OPEN);

        Map<Integer, Integer> thresholds = mConfig.getThresholdData();
        // Keys are open counts and values are threshold ids. With {2: 7}, the second open finds
        // key 2 and queues a threshold event with thresholdId 7 right after the open event.
        if (thresholds != null && thresholds.containsKey(opens)) {
            Map<String, Object> meta = new HashMap<>();
            meta.put(META_THRESHOLD_ID, thresholds.get(opens));
            track(EVENT_THRESHOLD, meta);
        }
    }

    @Override
    public void track(int eventType) {
        track(eventType, null, null, null);
    }

    @Override
    public void track(int eventType, Map<String, Object> params) {
        track(eventType, params, null, null);
    }

    @Override
    public void track(int eventType, Map<String, Object> params, Currency currency, BigDecimal price) {
        // The location is read when the event is built; without a tracker or a fix it is null. A
        // fix at 53.35, -6.26 becomes "53.35,-6.26".
        Location location = mLocationTracker != null ? mLocationTracker.getLocation() : null;
        SynoviaEvent event = new SynoviaEvent.Builder()
                .eventType(eventType)
                .sdkVersion(SynoviaAppTracker.SDK_VERSION)
                .handset(mDevice.getHandset())
                .manufacturer(mDevice.getManufacturer())
                .os(mDevice.getOS())
                .connection(mDevice.getConnection())
                .operator(mDevice.getOperator())
                .batteryInfo(mDevice.getBatteryInfo())
                .magneticField(mDevice.getMagneticField())
                .deviceOrientation(mDevice.getOrientation())
                .proximity(mDevice.getProximity())
                .advetisingId(mDevice.getAdvertisingId())
                .advetisingIdLimited(mDevice.getAdvertisingIdLimited())
                .androidId(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID))
                .deviceId(mPrefs.getDeviceId())
                .referrer(mPrefs.getReferrer())
                .installationId(mPrefs.getInstallationId())
                .location(location != null ? location.getLatitude() + "," + location.getLongitude() : null)
                .locale(Locale.getDefault().toString())
                .eventTime(System.currentTimeMillis())
                .meta(params)
                .revenue(currency, price)
                .build();
        // The event only joins the queue here; sending is left to the dispatch built over this
        // same queue.
        mQueue.addEvent(event);
    }
}
