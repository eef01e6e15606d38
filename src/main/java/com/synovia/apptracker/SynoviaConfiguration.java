/*
 * Holds the tracker's settings, taken from the app's manifest meta-data and from values saved in
 * SynoviaPreferences. The constructor stores the meta-data and creates the preferences store, then
 * init builds the server URI, loads the RSA public key (whose success becomes wasInitSuccessful),
 * and fixes location and storage settings. The collect flags, JavaScript, Adtruth values,
 * threshold map and update time are read lazily from preferences into nullable fields, and each
 * setter updates its field and commits it at once. configUpdate takes a server JSON object and
 * turns it into those setter calls, while setConfigCacheTime and configUpdateCheck decide when the
 * next fetch is due.
 */
package com.synovia.apptracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import com.synovia.android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds data collected on AndroidManifest and for App initialization and tracking
 */
class SynoviaConfiguration {
    /**
     * Prefix for every meta-data key in Metadata, so each key is namespaced under this package
     * name.
     */
    private final static String PACKAGE = "com.synovia.apptracker";
    private final static SynoviaLogger log = SynoviaLogger.getLogger();

    /**
     * Never null: getMetaData swaps a missing bundle for an empty one, so the containsKey and get
     * calls below need no null check.
     */
    private final Bundle mMetaData;
    /**
     * Fixed location defaults; initLocationConfig uses these as they are and reads no meta-data to
     * change them.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 2 * 60 * 1000; // 2 minutes
    private static final long DEFAULT_MIN_TIME_MILLIS = 1000; // 1 second
    private static final float DEFAULT_MIN_DISTANCE = 5f; // 5 meters
    static final int DEFAULT_STORE_MAX_SIZE = 100;

    /**
     * May be null; getUniqueAppUrl then puts the text "null" into the URL, since String.valueOf
     * renders a null Integer that way.
     */
    private Integer mApplicationId = null;

    /**
     * Each nullable field below caches one preference: null means "not read yet", and the first
     * getter call loads it, so later calls skip the store.
     */
    private Long mConfigUpdateTime = null;
    private Boolean mConfigCollectLocation = null;
    private Boolean mCollectFingerprint = null;
    private Boolean mCollectAndroidId = null;
    private Boolean mCollectDeviceId = null;
    private Boolean mCollectAdvertisingId = null;
    private Map<Integer, Integer> mThresholdData = null;
    private String mAdtruthFingerprintId = null;
    private String mAdtruthTdl = null;
    private SynoviaPreferences mSynoviaPreferences;

    private String mJavaScript;

    /**
     * True only if the RSA key loaded; a failure in the other init steps does not change it.
     */
    private boolean mInitSuccessful;
    private Uri mServerUrl;
    private RSAPublicKeySpec mRsaPublicKey;
    private LocationSettings mLocationSettings;
    private StorageSettings mStorageSettings;

    /**
     * Creates new {@link SynoviaConfiguration} object based on {@link Context}.
     *
     * <p>
     * Uses <code>android:metadata</code> properties to read Synovia App Tracker
     * configuration from Manifest file.
     *
     * @param context Android {@link Context}
     */
    SynoviaConfiguration(Context context, Bundle metaData, Integer applicationId) {
        mMetaData = metaData;
        mApplicationId = applicationId;
        // Must exist before init runs, because initLocationConfig calls getCollectLocation, which
        // reads from this store.
        mSynoviaPreferences = new SynoviaPreferences(context);
        init(context);
    }

    SynoviaConfiguration(Context context) {
        this(context, getMetaData(context), null);
    }

    SynoviaConfiguration(Context context, Integer applicationId) {
        this(context, getMetaData(context), applicationId);
    }

    /**
     * Gives an empty Bundle when the app declares no meta-data, and turns a missing package into
     * an unchecked exception, because the app's own package should always be found.
     */
    static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            log.e(e, "Package %s removed while process is alive?", context.getPackageName());
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the server URI.
     */
    void setServerUri(Uri uri) {
        mServerUrl = uri;
    }

    public Uri getServerUri() {
        return mServerUrl;
    }

    public RSAPublicKeySpec getRsaPublicKey() {
        return mRsaPublicKey;
    }

    public LocationSettings getLocationSettings() {
        return mLocationSettings;
    }

    public StorageSettings getStorageSettings() {
        return mStorageSettings;
    }

    /**
     * Order matters: the URI comes first, and location settings need the preferences store already
     * set by the constructor. setCollectLocation later relies on mLocationSettings having been
     * built here.
     */
    private void init(Context context) {
        initServerUri(context);
        mInitSuccessful = initRsaPublicKey(context);
        initLocationConfig(context);
        initStorageConfig();
    }

    public boolean wasInitSuccessful() {
        return mInitSuccessful;
    }

    /**
     * Starts from the normal URL; only when the UNIT_TEST meta-data is true does it call a public
     * no-argument getServerUrl on the context's class by reflection. Any failure there (no such
     * method, wrong return type) is logged and the normal URL is kept.
     */
    private void initServerUri(Context context) {
        setServerUri(Uri.parse(getUniqueAppUrl()));
        if (mMetaData.containsKey(Metadata.UNIT_TEST) &&
                mMetaData.getBoolean(Metadata.UNIT_TEST)) {
            try {
                Method getServerUrl = context.getClass().getMethod("getServerUrl");
                setServerUri(Uri.parse((String) getServerUrl.invoke(context)));
            } catch (Exception e) {
                log.d(e, "Cannot load debugging server url from context");
            }
            log.d("Using debug server %s", mServerUrl);
        }
    }

    // Reads the URL override from meta-data (only meant for testing app specific URLs).
    // Otherwise builds the URL by putting the application id into the URL template.
    private String getUniqueAppUrl() {
        // An override in meta-data wins outright; without one, the [app_id] placeholder takes the
        // id, so an id of 42 gives host "a42".
        String sUrlOverride = mMetaData.getString(Metadata.TEST_URL_OVERRIDE);
        if (sUrlOverride == null)
            sUrlOverride = "http://a[app_id].appsdk.net:80/ProjectXCollector".replace("[app_id]", String.valueOf(mApplicationId));
        log.d("getUniqueAppUrl returning = [%s]", sUrlOverride!=null?sUrlOverride:"Null");
        return sUrlOverride;
    }

    /**
     * Returns DER bytes of an X.509 public key from one of two meta-data sources, Base64 text
     * first, then a raw resource id. Every failure comes out as IllegalArgumentException, which
     * initRsaPublicKey catches.
     */
    private byte[] getRsaPublicKeyDerBytes(Context context) throws IllegalArgumentException {
        byte[] publicKeyDerBytes;
        if (mMetaData.containsKey(Metadata.PUBLIC_KEY_BASE64_STRING)) {
            // Flag 0 asks for the default decoding mode.
            publicKeyDerBytes = Base64.decode(mMetaData.getString(Metadata.PUBLIC_KEY_BASE64_STRING),
                    0);
            log.d("Got %d bytes of Base64 encoded RSA key", publicKeyDerBytes.length);
        } else if (mMetaData.containsKey(Metadata.PUBLIC_KEY_RAW_RESOURCE)) {
            int resourceId = mMetaData.getInt(Metadata.PUBLIC_KEY_RAW_RESOURCE);
            InputStream input = null;
            try {
                input = context.getResources().openRawResource(resourceId);
                byte[] resultBuff = new byte[0];
                byte[] buff = new byte[1024];

                // Grows the result by one copy per chunk until read returns -1; a 1500-byte
                // resource gives a 1024-byte chunk and then a 476-byte chunk, ending with 1500
                // bytes.
                while (true) {
                    int read = input.read(buff, 0, buff.length);
                    if (read > -1) {
                        byte[] tmp = new byte[resultBuff.length + read];
                        System.arraycopy(resultBuff, 0, tmp, 0, resultBuff.length);
                        System.arraycopy(buff, 0, tmp, resultBuff.length, read);
                        resultBuff = tmp;
                    } else {
                        break;
                    }
                }
                publicKeyDerBytes = resultBuff;
                log.d("Got %d bytes of DER public key from resource %d", publicKeyDerBytes.length, resourceId);
            } catch (IOException e) {
                log.e(e, "Cannot read public key from resource %d", resourceId);
                throw new IllegalArgumentException("Cannot read public key resource", e);
            } finally {
                // Closing runs whether or not reading failed, and an error while closing is
                // dropped so it cannot hide the result or the first error.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                    // ignore failures while closing the stream
                }
            }
        } else {
            // With neither key present, the key load fails and wasInitSuccessful returns false.
            throw new IllegalArgumentException(
                    "No " + Metadata.PUBLIC_KEY_BASE64_STRING + " or " + Metadata.PUBLIC_KEY_RAW_RESOURCE + " meta-data defined");
        }
        return publicKeyDerBytes;
    }

    /**
     * Parses the DER bytes as an X.509 key and converts it into modulus and exponent form. Returns
     * false instead of throwing, so the constructor always finishes and callers check
     * wasInitSuccessful.
     */
    private boolean initRsaPublicKey(Context context) {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(getRsaPublicKeyDerBytes(context));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pub = keyFactory.generatePublic(keySpec);
            mRsaPublicKey = keyFactory.getKeySpec(pub, RSAPublicKeySpec.class);
            // Logs the modulus size, e.g. 2048 for a 2048-bit key.
            log.d("Loaded public key, size %d", mRsaPublicKey.getModulus().bitLength());
            return true;
        } catch (GeneralSecurityException e) {
            log.e(e, "Cannot initialize public key");
            return false;
        } catch (IllegalArgumentException e) {
            log.e(e, "Cannot initialize public key");
            return false;
        }
    }

    private void initLocationConfig(Context context) {
        // Each accuracy level is enabled only if the app or its caller holds that permission;
        // LocationSettings needs at least one for tracking to count as on.
        boolean accuracyFine = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean accuracyCoarse = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        long minTimeMillis = DEFAULT_MIN_TIME_MILLIS;
        float minDistance = DEFAULT_MIN_DISTANCE;
        long timeout = DEFAULT_TIMEOUT_MILLIS;

        log.d("Location tracking [%s] accuracy tracking fine [%s]",
                accuracyFine ? "enabled" : "disabled", accuracyCoarse ? "enabled" : "disabled");

        // getCollectLocation reads the saved flag here, so a flag set by an earlier configUpdate
        // survives a restart.
        mLocationSettings = new LocationSettings(getCollectLocation(),
                accuracyFine, accuracyCoarse, minTimeMillis, minDistance, timeout);
    }

    /**
     * The store limit is always DEFAULT_STORE_MAX_SIZE (100); nothing here reads it from meta-data
     * or preferences.
     */
    private void initStorageConfig() {
        long maxSize = DEFAULT_STORE_MAX_SIZE;
        mStorageSettings = new StorageSettings(maxSize);
        log.d("Storage config: maxSize %d", maxSize);
    }

    /**
     * Returns false if the store is missing; otherwise loads the saved flag once and serves the
     * cached copy after that, so writes made through another instance are not seen here.
     */
    public boolean getCollectDeviceId() {
        boolean returnValue = false;
        if (mSynoviaPreferences != null) {
            if (mCollectDeviceId == null) {
                mCollectDeviceId = mSynoviaPreferences.getCollectDeviceId();
            }
            returnValue = mCollectDeviceId;
        } else {
            log.e("Storage failure");
        }

        return returnValue;
    }

    boolean getCollectAndroidId() {
        boolean returnValue = false;
        if (mSynoviaPreferences != null) {
            if (mCollectAndroidId == null) {
                mCollectAndroidId = mSynoviaPreferences.getCollectAndroidId();
            }
            returnValue = mCollectAndroidId;
        } else {
            log.e("Storage failure");
        }

        return returnValue;
    }

    /**
     * On API level 8 or lower this returns false without reading or caching the preference.
     */
    boolean getCollectAdvertisingId() {

        boolean returnValue = false;
        if (android.os.Build.VERSION.SDK_INT > 8) {
            if (mSynoviaPreferences != null) {
                if (mCollectAdvertisingId == null) {
                    mCollectAdvertisingId = mSynoviaPreferences.getCollectAdvertisingId();
                }
                returnValue = mCollectAdvertisingId;
            } else {
                log.e("Storage failure");
            }
        } else {
            log.e("Android version is less than 2.3. AdvertisingId is not awailable");
        }
        return returnValue;
    }

    boolean getCollectFingerprint() {
        boolean returnValue = false;
        if (mSynoviaPreferences != null) {
            if (mCollectFingerprint == null) {
                mCollectFingerprint = mSynoviaPreferences.getCollectFingerprint();
            }
            returnValue = mCollectFingerprint;
        } else {
            log.e("Storage failure");
        }

        return returnValue;
    }

    String getJavaScript() {
        String returnValue = null;
        if (mSynoviaPreferences != null) {
            if (mJavaScript == null || !TextUtils.isEmpty(mJavaScript)) {
                mJavaScript = mSynoviaPreferences.getJavaScript();
            }
            returnValue = mJavaScript;
        } else {
            log.e("Storage failure");
        }

        return returnValue;
    }

    /**
     * Updates the cached value before committing, so getAdtruthFingerprintId returns the new value
     * at once.
     */
    void setAdtruthSetFingerprintId(String fingerprintId) {
        if (mSynoviaPreferences != null) {
            mAdtruthFingerprintId = fingerprintId;
            mSynoviaPreferences.edit().setAdtruthFingerprintId(mAdtruthFingerprintId).commit();
        } else {
            log.e("Storage failure");
        }
    }

    String getAdtruthFingerprintId() {
        String returnValue = null;
        if (mSynoviaPreferences != null) {
            if (mAdtruthFingerprintId == null) {
                mAdtruthFingerprintId = mSynoviaPreferences.getAdtruthFingerprintId();
            }
            returnValue = mAdtruthFingerprintId;
        } else {
            log.e("Storage failure");
        }

        return returnValue;
    }

    void setAdtruthSetTdl(String tdl) {
        if (mSynoviaPreferences != null) {
            mAdtruthTdl = tdl;
            mSynoviaPreferences.edit().setAdtruthTdl(mAdtruthTdl).commit();
        } else {
            log.e("Storage failure");
        }
    }

    String getAdtruthTdl() {
        String returnValue = null;
        if (mSynoviaPreferences != null) {
            if (mAdtruthTdl == null) {
                mAdtruthTdl = mSynoviaPreferences.getAdtruthTdl();
            }
            returnValue = mAdtruthTdl;
        } else {
            log.e("Storage failure");
        }

        return returnValue;
    }

    boolean getCollectLocation() {
        boolean returnValue = false;
        if (mSynoviaPreferences != null) {
            if (mConfigCollectLocation == null) {
                mConfigCollectLocation = mSynoviaPreferences.getCollectLocation();
            }
            returnValue = mConfigCollectLocation;
        } else {
            log.e("Storage failure");
        }

        return returnValue;
    }

    long getConfigUpdateTime() {
        long returnValue = 0;
        if (mSynoviaPreferences != null) {
            if (mConfigUpdateTime == null) {
                mConfigUpdateTime = mSynoviaPreferences.getConfigUpdateTime();
            }
            returnValue = mConfigUpdateTime;
        } else {
            log.e("Storage failure");
        }

        return returnValue;
    }

    /**
     * Parses the saved JSON array text into a map. If nothing is saved or the text is not valid
     * JSON, the cache stays null, null is returned, and the next call tries again.
     */
    Map<Integer, Integer> getThresholdData() {
        Map<Integer, Integer> returnValue = null;
        if (mSynoviaPreferences != null) {
            if (mThresholdData == null) {
                String sThresholdData = mSynoviaPreferences.getThresholdData();
                JSONArray aThresholdData = null;
                if (sThresholdData != null) {
                    try {
                        aThresholdData = new JSONArray(sThresholdData);
                    } catch (JSONException e) {
                        log.e("Storage failure");
                    }
                }
                if (aThresholdData != null) {
                    mThresholdData = convertThresholdData(aThresholdData);
                }
            }
            returnValue = mThresholdData;
        } else {
            log.e("Storage failure");
        }

        return returnValue;
    }

    /**
     * Each setter below changes the cached field first and then commits the value to preferences,
     * so getter and store agree after the call.
     */
    void setCollectDeviceId(boolean collect) {
        if (mSynoviaPreferences != null) {
            mCollectDeviceId = collect;
            mSynoviaPreferences.edit().setCollectDeviceId(mCollectDeviceId).commit();
        } else {
            log.e("Storage failure");
        }
    }

    void setCollectAndroidId(boolean collect) {
        if (mSynoviaPreferences != null) {
            mCollectAndroidId = collect;
            mSynoviaPreferences.edit().setCollectAndroidId(mCollectAndroidId).commit();
        } else {
            log.e("Storage failure");
        }
    }

    void setCollectAdvertisingId(boolean collect) {
        if (mSynoviaPreferences != null) {
            mCollectAdvertisingId = collect;
            mSynoviaPreferences.edit().setCollectAdvertisingId(mCollectAdvertisingId).commit();
        } else {
            log.e("Storage failure");
        }
    }

    void setCollectFingerprint(boolean collect) {
        if (mSynoviaPreferences != null) {
            mCollectFingerprint = collect;
            mSynoviaPreferences.edit().setCollectFingerprint(mCollectFingerprint).commit();
        } else {
            log.e("Storage failure");
        }
    }

    /**
     * Also pushes the flag into the live LocationSettings, so isLocationTrackingEnabled reflects
     * it without a restart.
     */
    void setCollectLocation(boolean collect) {
        if (mSynoviaPreferences != null) {
            mConfigCollectLocation = collect;
            mLocationSettings.setLocationTrackingEnabled(mConfigCollectLocation);
            mSynoviaPreferences.edit().setCollectLocation(mConfigCollectLocation).commit();
        } else {
            log.e("Storage failure");
        }
    }

    void setConfigUpdateTime(long collectTime) {
        if (mSynoviaPreferences != null) {
            mConfigUpdateTime = collectTime;
            mSynoviaPreferences.edit().setLastConfigUpdateTime(mConfigUpdateTime).commit();
        } else {
            log.e("Storage failure");
        }
    }

    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> convertThresholdData(JSONArray thresholdData) {
        Map<Integer, Integer> returnValue = new HashMap<>();

        if (thresholdData != null) {
            for (int i = 0; i < thresholdData.length(); i++) {
                JSONObject item = thresholdData.optJSONObject(i);
                try {
                    returnValue.put(item.getInt("min"), item.getInt("thresholdId"));
                } catch (JSONException e) {
                    log.e("Config parse error");
                }
            }
        }

        return returnValue;
    }

    /**
     * Stores the array's JSON text rather than the map, so getThresholdData can parse it again
     * after a restart.
     */
    void setThresholdData(JSONArray thresholdData) {
        if (mSynoviaPreferences != null && thresholdData != null) {
            mThresholdData = convertThresholdData(thresholdData);
            mSynoviaPreferences.edit().setThresholdData(thresholdData.toString()).commit();
        } else {
            log.e("Storage failure");
        }
    }

    void setJavaScript(String javaScript) {
        // Null and empty scripts are both refused, so a saved script is never replaced by an empty
        // one.
        if (mSynoviaPreferences != null && javaScript != null && !TextUtils.isEmpty(javaScript)) {
            mJavaScript = javaScript;
            mSynoviaPreferences.edit().setJavaScript(javaScript).commit();
        } else {
            log.e("Storage failure");
        }
    }

    /**
     * Stores a deadline, not a timestamp: now plus the given delay. With 60000 at time T, the
     * saved value is T+60000, and configUpdateCheck returns false until then.
     */
    void setConfigCacheTime(long milliseconds) {
        log.d("Cache config for " + milliseconds);
        Time now = new Time();
        now.setToNow();
        mConfigUpdateTime = now.toMillis(false);
        mConfigUpdateTime = mConfigUpdateTime + milliseconds;

        setConfigUpdateTime(mConfigUpdateTime);
    }

    /**
     * True once the current time has passed the saved deadline from setConfigCacheTime, meaning
     * the configuration should be fetched again.
     */
    boolean configUpdateCheck() {
        boolean returnValue = false;
        Time now = new Time();
        Time lastConfigUpdate = new Time();

        now.setToNow();
        lastConfigUpdate.set(getConfigUpdateTime());

        if (now.after(lastConfigUpdate))
            returnValue = true;

        return returnValue;
    }

    /**
     * Holds the largest size allowed for the event store, fixed when the configuration is built.
     */
    public static class StorageSettings {
        public final long maxSize;

        private StorageSettings(long maxSize) {
            this.maxSize = maxSize;
        }
    }

    /**
     * Holds location sampling limits, which are final, and three switches, which can change.
     * Tracking counts as on only when collection is wanted and at least one accuracy level is
     * granted.
     */
    public static class LocationSettings {
        private boolean mCollectLocation = false;
        private boolean mAccuracyFine;
        private boolean mAccuracyCoarse;
        public final long mMinTimeMillis;
        public final float mMinDistanceMeters;
        public final long mTimeoutMillis;

        private LocationSettings(boolean collectLocation, boolean accuracyFine, boolean accuracyCoarse,
                                 long minTimeMillis, float minDistanceMeters, long timeoutMillis) {
            mCollectLocation = collectLocation;
            mAccuracyFine = accuracyFine;
            mAccuracyCoarse = accuracyCoarse;
            mMinTimeMillis = minTimeMillis;
            mMinDistanceMeters = minDistanceMeters;
            mTimeoutMillis = timeoutMillis;
        }

        void setLocationTrackingEnabled(boolean track) {
            mCollectLocation = track;
        }

        void setFineTrackingEnabled(boolean t) {
            mAccuracyFine = t;
        }

        void setCoarseTrackingEnabled(boolean t) {
            mAccuracyCoarse = t;
        }

        boolean isFineTrackingEnabled() {
            return mAccuracyFine;
        }

        boolean isCoarseTrackingEnabled() {
            return mAccuracyCoarse;
        }

        boolean isLocationTrackingEnabled() {
            // For example, collect true with fine false and coarse true gives true; collect true
            // with both false gives false.
            return mCollectLocation && (mAccuracyFine || mAccuracyCoarse);
        }
    }

    /**
     * Applies a configuration object from the server. Each section is optional: a missing
     * javaScript, collection list or threshold list is logged and leaves its current value alone.
     * A non-string entry in the collection list throws JSONException to the caller.
     */
    void configUpdate(JSONObject newConfiguration) throws JSONException {
        JSONArray collectionValues = null;
        Set<String> configValues = new HashSet<>();
        JSONArray thresholdValues = null;

        try {
            String javaScript = newConfiguration.getString(SynoviaNetworkAgent.ConfigJsonFields.JAVASCRIPT);
            setJavaScript(javaScript);
        } catch (JSONException e) {
            log.w("Failed to retrieve javaScript");
        }
        try {
            collectionValues = newConfiguration.getJSONArray(SynoviaNetworkAgent.ConfigJsonFields.COLLECTION_VALUES);
        } catch (JSONException e) {
            log.w("Failed to retrieve config values");
        }
        try {
            thresholdValues = newConfiguration.getJSONArray(SynoviaNetworkAgent.ConfigJsonFields.THRESHOLD_VALUES);
        } catch (JSONException e) {
            log.w("Failed to retrieve threshold values");
        }

        // When the list is present it is the full set of enabled flags: a listed flag turns on and
        // an unlisted one turns off. Each setter is called only when the value changes, which
        // avoids needless commits.
        if (collectionValues != null) {

            for (int i = 0; i < collectionValues.length(); i++) {
                configValues.add(collectionValues.getString(i));
            }

            if (configValues.contains(SynoviaNetworkAgent.ConfigJsonFields.COLLECT_DEVICE_ID)) {
                if (!getCollectDeviceId())
                    setCollectDeviceId(true);
            } else {
                if (getCollectDeviceId())
                    setCollectDeviceId(false);
            }

            if (configValues.contains(SynoviaNetworkAgent.ConfigJsonFields.COLLECT_ANDROID_ID)) {
                if (!getCollectAndroidId())
                    setCollectAndroidId(true);
            } else {
                if (getCollectAndroidId())
                    setCollectAndroidId(false);
            }

            if (configValues.contains(SynoviaNetworkAgent.ConfigJsonFields.COLLECT_ADVERTISING_ID)) {
                if (!getCollectAdvertisingId())
                    setCollectAdvertisingId(true);
            } else {
                if (getCollectAdvertisingId())
                    setCollectAdvertisingId(false);

            }

            if (configValues.contains(SynoviaNetworkAgent.ConfigJsonFields.COLLECT_FINGERPRINT)) {
                if (!getCollectFingerprint())
                    setCollectFingerprint(true);
            } else {
                if (getCollectFingerprint())
                    setCollectFingerprint(false);
            }
            if (configValues.contains(SynoviaNetworkAgent.ConfigJsonFields.COLLECT_LOCATION)) {
                if (!getCollectLocation())
                    setCollectLocation(true);
            } else {
                if (getCollectLocation()) {
                    setCollectLocation(false);
                }
            }
        }
        // The threshold map is replaced only when the server sent one; the old map stays
        // otherwise.
        if (thresholdValues != null) {
            setThresholdData(thresholdValues);
        }
    }

    /**
     * Names of the manifest meta-data keys this class reads, each prefixed with PACKAGE.
     */
    static final class Metadata {
        static final String PUBLIC_KEY_BASE64_STRING = PACKAGE + ".PUBLIC_KEY_BASE64_STRING";
        static final String PUBLIC_KEY_RAW_RESOURCE = PACKAGE + ".PUBLIC_KEY_RAW_RESOURCE";
        static final String TEST_URL_OVERRIDE = PACKAGE + ".TEST_URL_OVERRIDE";
        static final String UNIT_TEST = PACKAGE + ".UNIT_TEST";
    }
}
