/*
 * Wraps the app's private SharedPreferences file with typed getters and a chained Editor for the
 * tracker's persisted values. These are ids, the referrer, fingerprints, collection flags,
 * threshold data, stored script text, a dispatch backoff and the config update time. Reads go
 * straight to SharedPreferences, with a default chosen per key. Writes are staged on an Editor
 * obtained from edit() and reach storage only through commit() or clear().
 */
package com.synovia.apptracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tool for storing persistent data.
 */
class SynoviaPreferences {

    /**
     * The default for the id, referrer and fingerprint getters. The fingerprint-id, TDL, threshold
     * and script getters default to null instead.
     */
    private static final String EMPTY_STRING = "";
    private static final int NO_USER_OPEN_EVENTS = 0;

    static final String SHARED_PREFERENCES = "somo_apptracker";

    /**
     * Opened in MODE_PRIVATE, so the file is confined to this app's process and user id.
     */
    private final SharedPreferences prefs;

    /**
     * Internal storage IDs
     */

    private static final class Preferences {
        /**
         * These key strings are what is actually stored on disk; renaming one orphans values
         * already saved under the old name.
         */
        static final String DISPATCH_BACKOFF = "dispatch_backoff";

        static final String DEVICE_ID = "device.id";
        static final String REFERRER = "referrer";
        static final String SOMO_FINGERPRINT = "somo_fingerprint";
        static final String INSTALLATION_ID = "installation_id";
        static final String USER_OPEN_EVENT_ID = "user_open_event_id";
        static final String COLLECT_DEVICE_ID = "collect_device_id";
        static final String COLLECT_ANDROID_ID = "collect_android_id";
        static final String COLLECT_ADVERTISING_ID = "collect_advertising_id";
        static final String COLLECT_FINGERPRINT = "collect_fingerprint";
        static final String THRESHOLD_DATA = "threshold_data";
        static final String ADTRUTH_FINGERPRINT_ID = "adtruth_fingerprint_id";
        /**
         * The stored key is "adtruth_tdd". It must stay as written to keep reading existing data.
         */
        static final String ADTRUTH_TDL = "adtruth_tdd";
        static final String COLLECT_LOCATION = "collect_location";
        static final String LAST_CONFIG_UPDATE_TIME = "last_config_update_time";
        static final String ADTRUTH_FINGERPRINT_JAVASCRIPT = "adtruth_fingerprint_javascript";
    }

    SynoviaPreferences(Context context) {
        prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Each Editor takes its own SharedPreferences.Editor when created. Setters return this for
     * chaining, and nothing is written until commit().
     */
    class Editor {
        private final SharedPreferences.Editor editor = prefs.edit();

        /**
         * Synchronous write; returns false if the values could not be persisted.
         */
        boolean commit() {
            return editor.commit();
        }

        void clear() {
            // Commits at once. On Android the clear is applied before any staged puts, so values
            // set earlier on this Editor survive and are written too.
            editor.clear().commit();
        }

        private Editor setProperty(String ID, String value) {
            // Null removes the key, so the matching getter falls back to its default.
            if (value != null) {
                editor.putString(ID, value);
            } else {
                editor.remove(ID);
            }
            return this;
        }

        private Editor setProperty(String ID, boolean value) {
            editor.putBoolean(ID, value);
            return this;
        }

        private Editor setProperty(String ID, int value) {
            editor.putInt(ID, value);
            return this;
        }

        private Editor setProperty(String ID, long value) {
            editor.putLong(ID, value);
            return this;
        }

        /**
         * Writes directly rather than through setProperty; the effect is the same putLong.
         */
        Editor setDispatchBackoff(long dispatchBackoff) {
            editor.putLong(Preferences.DISPATCH_BACKOFF, dispatchBackoff);
            return this;
        }

        Editor setDeviceId(String deviceId) {
            return setProperty(Preferences.DEVICE_ID, deviceId);
        }

        Editor setReferrer(String referrer) {
            return setProperty(Preferences.REFERRER, referrer);
        }

        Editor setFingerprint(String fingerprint) {
            return setProperty(Preferences.SOMO_FINGERPRINT, fingerprint);
        }

        Editor setInstallationId(String installationId) {
            return setProperty(Preferences.INSTALLATION_ID, installationId);
        }

        Editor setNoUserOpenEvents(int open) {
            return setProperty(Preferences.USER_OPEN_EVENT_ID, open);
        }

        Editor setCollectDeviceId(boolean collect) {
            return setProperty(Preferences.COLLECT_DEVICE_ID, collect);
        }

        Editor setCollectAndroidId(boolean collect) {
            return setProperty(Preferences.COLLECT_ANDROID_ID, collect);
        }

        Editor setCollectAdvertisingId(boolean collect) {
            return setProperty(Preferences.COLLECT_ADVERTISING_ID, collect);
        }

        Editor setCollectFingerprint(boolean collect) {
            return setProperty(Preferences.COLLECT_FINGERPRINT, collect);
        }

        Editor setAdtruthFingerprintId(String id) {
            return setProperty(Preferences.ADTRUTH_FINGERPRINT_ID, id);
        }
        Editor setAdtruthTdl(String id) {
            return setProperty(Preferences.ADTRUTH_TDL, id);
        }

        Editor setCollectLocation(boolean collect) {
            return setProperty(Preferences.COLLECT_LOCATION, collect);
        }

        Editor setLastConfigUpdateTime(long lastConfigUpdateTime) {
            return setProperty(Preferences.LAST_CONFIG_UPDATE_TIME, lastConfigUpdateTime);
        }

        Editor setThresholdData(String thresholdData) {
            return setProperty(Preferences.THRESHOLD_DATA, thresholdData);
        }
        Editor setJavaScript(String javaScript) {
            return setProperty(Preferences.ADTRUTH_FINGERPRINT_JAVASCRIPT, javaScript);
        }
    }

    /**
     * Returns 0 when no backoff has been stored.
     */
    long getDispatchBackoff() {
        return prefs.getLong(Preferences.DISPATCH_BACKOFF, 0);
    }

    String getDeviceId() {
        return prefs.getString(Preferences.DEVICE_ID, EMPTY_STRING);
    }

    String getReferrer() {
        return prefs.getString(Preferences.REFERRER, EMPTY_STRING);
    }

    String getFingerprint() {
        return prefs.getString(Preferences.SOMO_FINGERPRINT, EMPTY_STRING);
    }

    String getInstallationId() {
        return prefs.getString(Preferences.INSTALLATION_ID, EMPTY_STRING);
    }

    int getNoUserOpenEvent() {
        return prefs.getInt(Preferences.USER_OPEN_EVENT_ID, NO_USER_OPEN_EVENTS);
    }

    boolean getCollectDeviceId() {
        return prefs.getBoolean(Preferences.COLLECT_DEVICE_ID, false);
    }

    boolean getCollectAndroidId() {
        return prefs.getBoolean(Preferences.COLLECT_ANDROID_ID, false);
    }

    boolean getCollectAdvertisingId() {
        return prefs.getBoolean(Preferences.COLLECT_ADVERTISING_ID, false);
    }

    boolean getCollectFingerprint() {
        return prefs.getBoolean(Preferences.COLLECT_FINGERPRINT, false);
    }

    /**
     * Null when unset, unlike the empty-string defaults above. Callers testing with
     * TextUtils.isEmpty treat both the same.
     */
    String getAdtruthFingerprintId() {
        return prefs.getString(Preferences.ADTRUTH_FINGERPRINT_ID, null);
    }
    String getAdtruthTdl() {
        return prefs.getString(Preferences.ADTRUTH_TDL, null);
    }


    boolean getCollectLocation() {
        return prefs.getBoolean(Preferences.COLLECT_LOCATION, false);
    }

    String getThresholdData() {
        return  prefs.getString(Preferences.THRESHOLD_DATA, null);
    }

    String getJavaScript() {
        return  prefs.getString(Preferences.ADTRUTH_FINGERPRINT_JAVASCRIPT, null);
    }

    /**
     * Returns 0 when no update time has ever been stored.
     */
    long getConfigUpdateTime() {
        return prefs.getLong(Preferences.LAST_CONFIG_UPDATE_TIME, 0);
    }

    /**
     * Each call returns a fresh Editor with its own staged changes.
     */
    Editor edit() {
        return new Editor();
    }
}
