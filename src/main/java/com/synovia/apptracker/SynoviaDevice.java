/*
 * Collects a one-time snapshot of device details for a user session. The constructor reads build
 * fields, network type, operator, battery and screen orientation on the calling thread. It then
 * starts three asynchronous collectors: the magnetic and proximity listeners each keep the first
 * reading they receive and unregister themselves, so those fields stay null or -1 until a sensor
 * reports. The advertising ID is fetched on a separate thread that counts down mLatchAdvertisingId
 * in a finally block. Both advertising getters wait on that latch, so calling them can block until
 * the lookup ends, while the other getters return whatever is stored at call time.
 */
package com.synovia.apptracker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data gotten from any sensors, services and hardware on the device and stores it in
 * instance variables.  Any methods to extract data other than the super call should be private.
 * All public methods should just be getters.
 *
 */
class SynoviaDevice {

    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    // Records device type for user session detail
    private final String mHandset;
    // Records manufacturer for user session detail
    private final String mManufacturer;
    // Records OS version for user session detail
    private final String mOs;
    // Records connection type for user session detail
    private String mConnection;
    // Records operator for user session detail
    private final String mOperator;

    // Battery status codes
    private final static String BATTERY_LEVEL_CODE = "level";
    /**
     * State labels written under the "state" key of the battery JSON; getBatteryState picks
     * exactly one of the four.
     */
    private final static String BATTERY_STATE_CODE = "state";
    private final static String BATTERY_STATE_CHARGING = "Charging";
    private final static String BATTERY_STATE_FULL = "Full";
    private final static String BATTERY_STATE_UNPLUGGED = "Unplugged";
    private final static String BATTERY_STATE_UNKNOWN = "Unknown";

    // Records battery status for user session detail
    private final String mBatteryInfo;

    // Orientation options
    private static final String ORIENTATION_UNKNOWN = "Unknown";
    private static final String ORIENTATION_PORTRAIT = "Portrait";
    /**
     * Any landscape configuration is reported as this one label, whichever way the device is
     * rotated.
     */
    private static final String ORIENTATION_LANDSCAPE = "LandscapeLeft";

    // Sensor objects
    private SensorManager mSensorManager;
    /**
     * Kept as fields so each listener can unregister from exactly the sensor it was registered on.
     */
    private Sensor mMagneticSensor;
    private Sensor mProximitySensor;

    // Records values for user session detail fields
    // (set float values to a default to always have them in the payload)
    private String mMagneticField;
    /**
     * Preset so the payload has a value even before getOrientation runs; the constructor
     * overwrites it.
     */
    private String mOrientation = ORIENTATION_UNKNOWN;
    /**
     * -1 means no proximity reading has arrived yet; it stays so if the device has no proximity
     * sensor.
     */
    private float mProximity = -1;

    // Records advertising id for user session detail
    private volatile String mAdvertisingId = null;

    /**
     * Written by the lookup thread; it stays false if the lookup fails.
     */
    private volatile boolean mAdvertisingIdLimited;

    /**
     * Starts at one and is released once by the advertising lookup thread, whether the lookup
     * succeeds or throws, which is what lets the two advertising getters wait safely.
     */
    final CountDownLatch mLatchAdvertisingId = new CountDownLatch(1);

    /**
     * Constructor sets the session values for fields that don't require asynchronous initialization.
     */
    SynoviaDevice (final Context ctx) {
        // Retrieve values for fields that require no special initialization
        mHandset = Build.MODEL;
        log.i("mHandset: " +mHandset);
        mManufacturer = Build.MANUFACTURER;
        log.i("mManufacturer: " +mManufacturer);
        mOs = Build.VERSION.RELEASE;
        log.i("os: " +mOs);

        try {
            // Starts as null and stays so when there is no active network, the type is neither
            // wifi nor mobile, or any exception is thrown here.
            mConnection = null;
            NetworkInfo network = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network != null) {
                String connection = network.getTypeName();
                // Compared case-insensitively, so "wifi" or "WIFI" both become "WIFI"; another
                // type such as ethernet leaves mConnection null.
                if (connection.equalsIgnoreCase("wifi"))
                    mConnection = "WIFI";
                else if (connection.equalsIgnoreCase("mobile"))
                    mConnection = "MOBILE";
            }
        } catch(Exception e) {
            log.d( "getConnection: ", e);
        }

        log.i("connection: " +mConnection);

        TelephonyManager telephonyManager = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE));
        mOperator = telephonyManager.getNetworkOperatorName();
        log.i("operator: " +mOperator);
        // Either a JSON string with "level" and "state" keys or null.
        mBatteryInfo = getBatteryInfo(ctx);
        // Other data fields that require behind-the-scene asynchronous initialization performed in the following methods
        mOrientation = getOrientation(ctx);
        // These three calls only register listeners or start a thread, so the constructor returns
        // before their values exist.
        setMagneticField(ctx);
        setProximity(ctx);
        setAdvertisingInfo(ctx);
    }

    ///////
    // Battery Info (Sync collection)
    ///////
    private float getBatteryLevel(final Context ctx) {

        // -1 is the "no data" value; getBatteryInfo checks for it and leaves the level out.
        float returnValue = -1;
        int level = -1;
        int scale = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // Registering with a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
            // without keeping any registration.
            Intent batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // Guards against missing extras and a zero scale. Example: level 45, scale 50 gives 45 /
        // 50 * 100 = 90.0.
        if (level != -1 && scale != -1 && scale != 0) {
            returnValue = ((float) level / (float) scale) * 100.0f;
        }
        return returnValue;
    }

    private String getBatteryState(final Context ctx) {

        // Stays Unknown when the device is plugged in but neither charging nor full, or on
        // releases older than Eclair.
        String returnValue = BATTERY_STATE_UNKNOWN;

        Intent batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            // Set the status
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only USB and AC count as plugged in; any other EXTRA_PLUGGED value, including -1 for
            // a missing extra, falls through to Unplugged.
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // If not plugged in, then it's Unplugged
            if (usbCharge || acCharge) {
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    returnValue = BATTERY_STATE_CHARGING;
                } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    returnValue = BATTERY_STATE_FULL;
                }
            } else {
                returnValue = BATTERY_STATE_UNPLUGGED;
            }
        }

        return returnValue;
    }

    /**
     * Builds a small JSON object such as {"level":90.0,"state":"Charging"}, leaving the level out
     * when it is -1.
     */
    private String getBatteryInfo(final Context ctx) {

        // Get battery level
        float batteryLevel = getBatteryLevel(ctx);

        JSONObject batteryInfoObject = new JSONObject();
        // Do not add to the object if we have invalid information
        if (batteryLevel != -1) {
            try {
                batteryInfoObject.put(BATTERY_LEVEL_CODE, batteryLevel);
            } catch(JSONException e) {
                Log.d("", "No level data");
            }
        }
        // Get battery status
        try { batteryInfoObject.put(BATTERY_STATE_CODE, getBatteryState(ctx)); } catch(JSONException e) {
            Log.d("", "No state data");
        }

        // Returns null only when neither key could be added.
        return (batteryInfoObject.length() == 0 ? null : batteryInfoObject.toString());
    }

    ///////
    // Magnetic field (Async collection)
    ///////
    private void setMagneticField(final Context ctx) {
        // Shared with setProximity, which fetches the same system service again.
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Without a magnetometer nothing is registered and mMagneticField stays null.
        if (mMagneticSensor != null) {
            try {
                mSensorManager.registerListener(mMagneticSensorListener, mMagneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } catch(IllegalArgumentException e) {
                log.d ("No matching magnetics sensor");
            }
        }
    }

    /**
     * Takes a single reading: the finally block unregisters after the first magnetic event, even
     * if building the JSON fails.
     */
    SensorEventListener mMagneticSensorListener = new SensorEventListener() {

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { } // Not used, but must be there

        @Override
        public void onSensorChanged(final SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    float[] magneticFieldValues = new float[3];
                    // Copies the x, y and z components, which Android reports in microtesla, into
                    // a fresh array.
                    System.arraycopy(event.values, 0, magneticFieldValues, 0, 3);
                    JSONObject magneticFieldObject = new JSONObject();
                    try {
                        magneticFieldObject.put("xaxis", magneticFieldValues[0]);
                        magneticFieldObject.put("yaxis", magneticFieldValues[1]);
                        magneticFieldObject.put("zaxis", magneticFieldValues[2]);
                        if(magneticFieldObject.length() > 0) {
                            mMagneticField = magneticFieldObject.toString();
                        }
                    } catch(JSONException e) {
                        Log.d("", "Error collecting magentic field data");
                    } finally {
                        mSensorManager.unregisterListener(mMagneticSensorListener, mMagneticSensor);
                    }
                    break;
            }
        }
    };

    ///////
    // Orientation (Sync collection)
    ///////
    private String getOrientation(final Context ctx) {
        String returnValue = ORIENTATION_UNKNOWN;
        // Any other configuration value, such as undefined or square, leaves the result Unknown.
        if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            returnValue = ORIENTATION_LANDSCAPE;
        } else if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            returnValue = ORIENTATION_PORTRAIT;
        }
        return returnValue;
    }

    ///////
    // Proximity (Async collection)
    ///////
    private void setProximity(final Context ctx) {
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        try {
            // If registration throws IllegalArgumentException it is only logged and mProximity
            // keeps its -1.
            mSensorManager.registerListener(mProximitySensorListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch(IllegalArgumentException e) {
            log.d("No matching proximity sensor");
        }
    }

    SensorEventListener mProximitySensorListener = new SensorEventListener() {

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { } // Not used, but must be there

        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_PROXIMITY:
                    // Keeps the first distance reading and unregisters, so later changes are not
                    // tracked.
                    mProximity = event.values[0];
                    mSensorManager.unregisterListener(mProximitySensorListener, mProximitySensor);
                    break;
            }
        }
    };

    ////////
    // Advertising ID
    ////////

    private void setAdvertisingInfo(final Context ctx) {
        // Runs off the calling thread because getAdvertisingIdInfo blocks and throws
        // IllegalStateException when called on the main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                    mAdvertisingId = adInfo.getId();
                    mAdvertisingIdLimited = adInfo.isLimitAdTrackingEnabled();
                } catch (IllegalStateException e) {
                    log.e("Wrong thread");
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    log.e("GooglePlayServicesRepairableException");
                    e.printStackTrace();
                } catch (IOException e) {
                    log.e("GooglePlayServices IOException");
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    log.e("GooglePlayServicesNotAvailableException");
                    e.printStackTrace();
                } finally {
                    // Releasing the latch here means waiting getters return even after a failure,
                    // then seeing a null ID and false.
                    mLatchAdvertisingId.countDown();
                }
            }
        };

        thread.start();
    }

    public String getHandset() {
        return mHandset;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getOS() {
        return mOs;
    }

    public String getConnection() {
        return mConnection;
    }

    public String getOperator() {
        return mOperator;
    }

    public String getBatteryInfo() {
        return mBatteryInfo;
    }


    public String getMagneticField() {
        return mMagneticField;
    }


    public String getOrientation() {
        return mOrientation;
    }


    /**
     * -1 until the proximity listener has received a reading.
     */
    public float getProximity() {
        return mProximity;
    }

    /**
     * Blocks until the lookup thread finishes. If the wait is interrupted it logs and returns
     * whatever is stored, possibly null.
     */
    public String getAdvertisingId() {

        try {
            mLatchAdvertisingId.await();
        } catch (InterruptedException e) {
            log.e("Advertising ID: Timeout");
        }

        return mAdvertisingId;
    }

    /**
     * Waits on the same latch as getAdvertisingId; returns false if the lookup failed or has not
     * yet written a value.
     */
    public boolean getAdvertisingIdLimited() {

        try {
            mLatchAdvertisingId.await();
        } catch (InterruptedException e) {
            log.e("Advertising ID: Timeout");
        }

        return mAdvertisingIdLimited;
    }
}
