/*
 * Describes one tracking event as an immutable set of device, app and revenue values, assembled
 * through the nested Builder, whose build rejects an event missing any of eight required values.
 * Events move between memory and storage in both directions. toContentValues flattens the values
 * into a column-keyed row that save hands to SynoviaEventStorer. fromContentValues and fromCursor
 * read a stored row back through the Builder and then restore the storage id. EventFields supplies
 * the key for each value, so the writer and both readers agree on names. The storage id is the
 * only mutable state, and delete relies on it having been set by save or by a reader.
 */
package com.synovia.apptracker;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable tracking event, filled only through Builder, which checks required fields, and stored
 * as a row through SynoviaEventStorer.
 */
public class SynoviaEvent {

    public static String EVENT_VALUE_UNKNOWN = "Unknown";
    /**
     * Shared formatter that writes local time followed by a numeric zone offset such as +0100.
     * SimpleDateFormat is not thread-safe, which is why getFormattedDate, its only user, is
     * synchronized.
     */
    private static final SimpleDateFormat DATE_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Row id returned by SynoviaEventStorer. It stays -1 until save runs or a reader copies the
     * stored id, so calling delete before either passes -1 to removeEvent.
     */
    private long mStorageId = -1;
    private final String mSdkVersion;
    private final int mEventType;
    private final String mDeviceId;
    private final String mAndroidId;
    private final String mHandset;
    private final String mManufacturer;
    private final String mOs;
    private final String mConnection;
    private final String mOperator;
    private final String mReferrer;
    private final String mLocation;
    private final String mLocale;
    private final String mEventTime;
    private final String mInstallationId;
    private final String mMeta;
    private final String mRevenue;
    private final String mBatteryInfo;
    private final String mMagneticField;
    private final String mOrientation;
    private final float mProximityDistance;
    private final String mAdvertisingId;
    private final boolean mAdvertisingLimited;

    private static final String DEBUG_TAG = SynoviaTracker.class.getSimpleName();
    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    /**
     * Copies each Builder value once. Only build calls this, so every instance has passed the
     * required-value checks.
     */
    private SynoviaEvent(Builder builder) {
        mSdkVersion = builder.mSdkVersion;
        mEventType = builder.mEventType;
        mDeviceId = builder.mDeviceId;
        mAndroidId = builder.mAndroidId;
        mHandset = builder.mHandset;
        mManufacturer = builder.mManufacturer;
        mOs = builder.mOs;
        mConnection = builder.mConnection;
        mOperator = builder.mOperator;
        mReferrer = builder.mReferrer;
        mLocation = builder.mLocation;
        mLocale = builder.mLocale;
        mEventTime = builder.mEventTime;
        mInstallationId = builder.mInstallationId;
        mMeta = builder.mMeta;
        mRevenue = builder.mRevenue;
        mBatteryInfo = builder.mBatteryInfo;
        mMagneticField = builder.mMagneticField;
        mOrientation = builder.mOrientation;
        mProximityDistance = builder.mProximityDistance;
        mAdvertisingId = builder.mAdvertisingId;
        mAdvertisingLimited = builder.mAdvertisingLimited;
    }

    /**
     * Converts epoch milliseconds into the text stored as event_time. A non-positive input or a
     * formatting error is logged and yields null, which makes a later build fail on event_time;
     * for example, eventTime(0L) leaves the time unset.
     */
    public static synchronized String getFormattedDate(Long dateValue) {
        String ret = null;
        if (dateValue> 0) {

            try {

                ret = DATE_FORMAT_ISO8601.format(new Date(dateValue));

            } catch (Exception e) {
                log.e(e, "Cannot format date value");
            }

        } else {
            log.e("Format date not in valid range");
        }

        return ret;
    }

    /**
     * Persists the row from toContentValues and keeps the id the store returns, so delete can
     * target the same row. A null store is rejected before anything is written.
     */
    void save(SynoviaEventStorer eventStore) throws IllegalArgumentException {
        if (eventStore == null) {
            throw new IllegalArgumentException("SynoviaEventStorer is null");
        }
        mStorageId = eventStore.addEvent(toContentValues());
    }

    /**
     * Removes this event's row by the id captured in save or in a reader.
     */
    void delete(SynoviaEventStorer eventStore) throws IllegalArgumentException {
        if (eventStore == null) {
            throw new IllegalArgumentException("SynoviaEventStorer cannot be null");
        }
        eventStore.removeEvent(mStorageId);
    }

    /**
     * Flattens the event into a row keyed by EventFields names and adds the fixed platform
     * constant. APPLICATION_ID, FINGERPRINT and TDL get no value here. The row carries no storage
     * id; SynoviaEventStorer assigns one when it is added.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(EventFields.PLATFORM.field(), mPlatform);
        values.put(EventFields.EVENT_TYPE.field(), mEventType);
        values.put(EventFields.SDK_VERSION.field(), mSdkVersion);
        values.put(EventFields.DEVICE_ID.field(), mDeviceId);
        values.put(EventFields.ANDROID_ID.field(), mAndroidId);
        values.put(EventFields.HANDSET.field(), mHandset);
        values.put(EventFields.MANUFACTURER.field(), mManufacturer);
        values.put(EventFields.OS.field(), mOs);
        values.put(EventFields.CONNECTION.field(), mConnection);
        values.put(EventFields.OPERATOR.field(), mOperator);
        values.put(EventFields.REFERRER.field(), mReferrer);
        values.put(EventFields.LOCATION.field(), mLocation);
        values.put(EventFields.LOCALE.field(), mLocale);
        values.put(EventFields.EVENT_TIME.field(), mEventTime);
        values.put(EventFields.INSTALLATION_ID.field(), mInstallationId);
        values.put(EventFields.META.field(), mMeta);
        values.put(EventFields.REVENUE.field(), mRevenue);
        values.put(EventFields.BATTERY_INFO.field(), mBatteryInfo);
        values.put(EventFields.MAGNETIC_FIELD.field(), mMagneticField);
        values.put(EventFields.ORIENTATION.field(), mOrientation);
        values.put(EventFields.PROXIMITY.field(), mProximityDistance);
        values.put(EventFields.ADVERTIZINGID.field(), mAdvertisingId);
        values.put(EventFields.ADVERTIZINGLIMITED.field(), mAdvertisingLimited);
        return values;
    }

    /**
     * Rebuilds an event by passing each stored value through the Builder, so build reapplies the
     * required-value checks and throws IllegalStateException for a row without, for example, a
     * handset. Meta and revenue go in as their stored JSON text through the private overloads, not
     * reparsed. Platform is not read back, because build relies on the constant. The storage id is
     * set after build because the Builder has no setter for it.
     */
    public static SynoviaEvent fromContentValues(ContentValues values) throws IllegalStateException, IllegalArgumentException {
        if (values == null) {
            throw new IllegalArgumentException("Cursor cannot be null");
        }

        SynoviaEvent event = new SynoviaEvent.Builder().eventType(values.getAsInteger(EventFields.EVENT_TYPE.field())).
                operator(values.getAsString(EventFields.OPERATOR.field())).
                sdkVersion(values.getAsString(EventFields.SDK_VERSION.field())).
                handset(values.getAsString(EventFields.HANDSET.field())).
                manufacturer(values.getAsString(EventFields.MANUFACTURER.field())).
                deviceId(values.getAsString(EventFields.DEVICE_ID.field())).
                androidId(values.getAsString(EventFields.ANDROID_ID.field())).
                eventTime(values.getAsString(EventFields.EVENT_TIME.field())).
                referrer(values.getAsString(EventFields.REFERRER.field())).
                location(values.getAsString(EventFields.LOCATION.field())).
                locale(values.getAsString(EventFields.LOCALE.field())).
                connection(values.getAsString(EventFields.CONNECTION.field())).
                os(values.getAsString(EventFields.OS.field())).
                installationId(values.getAsString(EventFields.INSTALLATION_ID.field())).
                meta(values.getAsString(EventFields.META.field())).
                revenue(values.getAsString(EventFields.REVENUE.field())).
                batteryInfo(values.getAsString(EventFields.BATTERY_INFO.field())).
                magneticField(values.getAsString(EventFields.MAGNETIC_FIELD.field())).
                deviceOrientation(values.getAsString(EventFields.ORIENTATION.field())).
                proximity(values.getAsFloat(EventFields.PROXIMITY.field())).
                advetisingId(values.getAsString(EventFields.ADVERTIZINGID.field())).
                advetisingIdLimited(values.getAsBoolean(EventFields.ADVERTIZINGLIMITED.field())).
                build();

        // Read from the SynoviaEventStorer.ID key, so the row must include it for a later delete
        // to reach the right row.
        event.mStorageId = values.getAsLong(SynoviaEventStorer.ID);
        return event;

    }

    /**
     * Same reconstruction as fromContentValues, reading the row the cursor currently points at, so
     * the caller must first move the cursor onto a row. Columns are found by name, so their order
     * in the query does not matter. The advertising-limited flag is stored as an integer: only 1
     * maps to true, and any other value maps to false.
     */
    public static SynoviaEvent fromCursor(Cursor cursor) throws IllegalStateException, IllegalArgumentException {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor cannot be null");
        }

        SynoviaEvent event = new SynoviaEvent.Builder().eventType(cursor.getInt(cursor.getColumnIndex(EventFields.EVENT_TYPE.field()))).
                operator(cursor.getString(cursor.getColumnIndex(EventFields.OPERATOR.field()))).
                sdkVersion(cursor.getString(cursor.getColumnIndex(EventFields.SDK_VERSION.field()))).
                handset(cursor.getString(cursor.getColumnIndex(EventFields.HANDSET.field()))).
                manufacturer(cursor.getString(cursor.getColumnIndex(EventFields.MANUFACTURER.field()))).
                deviceId(cursor.getString(cursor.getColumnIndex(EventFields.DEVICE_ID.field()))).
                androidId(cursor.getString(cursor.getColumnIndex(EventFields.ANDROID_ID.field()))).
                eventTime(cursor.getString(cursor.getColumnIndex(EventFields.EVENT_TIME.field()))).
                referrer(cursor.getString(cursor.getColumnIndex(EventFields.REFERRER.field()))).
                location(cursor.getString(cursor.getColumnIndex(EventFields.LOCATION.field()))).
                locale(cursor.getString(cursor.getColumnIndex(EventFields.LOCALE.field()))).
                connection(cursor.getString(cursor.getColumnIndex(EventFields.CONNECTION.field()))).
                os(cursor.getString(cursor.getColumnIndex(EventFields.OS.field()))).
                installationId(cursor.getString(cursor.getColumnIndex(EventFields.INSTALLATION_ID.field()))).
                meta(cursor.getString(cursor.getColumnIndex(EventFields.META.field()))).
                revenue(cursor.getString(cursor.getColumnIndex(EventFields.REVENUE.field()))).
                batteryInfo(cursor.getString(cursor.getColumnIndex(EventFields.BATTERY_INFO.field()))).
                magneticField(cursor.getString(cursor.getColumnIndex(EventFields.MAGNETIC_FIELD.field()))).
                deviceOrientation(cursor.getString(cursor.getColumnIndex(EventFields.ORIENTATION.field()))).
                proximity(cursor.getFloat(cursor.getColumnIndex(EventFields.PROXIMITY.field()))).
                advetisingId(cursor.getString(cursor.getColumnIndex(EventFields.ADVERTIZINGID.field()))).
                advetisingIdLimited(1 == cursor.getInt(cursor.getColumnIndex(EventFields.ADVERTIZINGLIMITED.field()))).
                build();

        // Restores the row id so a later delete removes this row.
        event.mStorageId = cursor.getLong(cursor.getColumnIndex(SynoviaEventStorer.ID));
        return event;

    }

    /**
     * Maps each event value to its storage key. The writer and both readers all go through
     * field(), so a rename here changes the key throughout this class, and rows stored under the
     * old name would no longer be read.
     */
    public enum EventFields {
        PLATFORM("platform"),
        SDK_VERSION("sdk_version"),
        EVENT_TYPE("event_type"),
        APPLICATION_ID("application_id"),
        DEVICE_ID("device_id"),
        ANDROID_ID("android_id"),
        EVENT_TIME("event_time"),
        LOCATION("location"),
        LOCALE("locale"),
        REFERRER("referrer"),
        HANDSET("handset"),
        MANUFACTURER("manufacturer"),
        OS("os"),
        CONNECTION("connection"),
        OPERATOR("operator"),
        INSTALLATION_ID("installation_id"),
        META("meta"),
        REVENUE("revenue"),
        FINGERPRINT("fingerprint"),
        TDL("tdl"),
        BATTERY_INFO("battery"),
        MAGNETIC_FIELD("magnetic_field"),
        ORIENTATION("orientation"),
        PROXIMITY("proximity_distance"),
        ADVERTIZINGID("advertising_id"),
        ADVERTIZINGLIMITED("advertising_limited");


        private final String mField;

        private EventFields(String field) {
            mField = field;
        }

        String field() {
            return mField;
        }
    }

    /**
     * Mutable collector for event values. Every setter returns this for chaining, and only build
     * produces an event.
     */
    public static class Builder {

        private String mSdkVersion;
        /**
         * -1 marks the event type as unset, and build rejects it, so -1 cannot serve as a real
         * type.
         */
        private int mEventType = -1;
        private String mDeviceId;
        private String mAndroidId;
        private String mHandset;
        private String mManufacturer;
        private String mOs;
        private String mConnection;
        private String mOperator;
        private String mReferrer;
        private String mLocation;
        private String mLocale;
        private String mEventTime;
        private String mInstallationId;
        private String mMeta;
        private String mRevenue;
        private String mBatteryInfo;
        private String mMagneticField;
        private String mOrientation;
        private float mProximityDistance;
        private String mAdvertisingId;
        private boolean mAdvertisingLimited;

        public Builder eventType(int eventType){
            mEventType = eventType;
            return this;
        }

        public Builder sdkVersion(String sdkVersion) {
            mSdkVersion = sdkVersion;
            return this;
        }

        public Builder androidId(String androidId) {
            mAndroidId = androidId;
            return this;
        }

        public Builder deviceId(String deviceId) {
            mDeviceId = deviceId;
            return this;
        }

        public Builder handset(String handset) {
            mHandset = handset;
            return this;
        }

        public Builder manufacturer(String manufacturer) {
            mManufacturer = manufacturer;
            return this;
        }

        public Builder os(String os) {
            mOs = os;
            return this;
        }

        public Builder connection(String connection) {
            mConnection = connection;
            return this;
        }

        public Builder operator(String operator) {
            mOperator = operator;
            return this;
        }

        public Builder referrer(String referrer) {
            mReferrer = referrer;
            return this;
        }

        public Builder location(String location) {
            mLocation = location;
            return this;
        }

        public Builder locale(String locale) {
            mLocale = locale;
            return this;
        }

        /**
         * Formats the epoch milliseconds immediately. A non-positive value stores null, and build
         * then fails on event_time.
         */
        public Builder eventTime(long eventTime) {
            mEventTime = getFormattedDate(eventTime);
            return this;
        }

        /**
         * Takes an already formatted timestamp, as read back from storage, without checking its
         * format.
         */
        public Builder eventTime(String eventTime) {
            mEventTime = eventTime;
            return this;
        }

        public Builder installationId(String installationId) {
            mInstallationId = installationId;
            return this;
        }

        /**
         * Serializes the map to JSON text at once. A null map leaves any earlier meta in place
         * rather than clearing it.
         */
        public Builder meta(Map<String, Object> meta) {
            if (null != meta ) {
                mMeta = new JSONObject(meta).toString();
            }
            return this;
        }

        /**
         * Private, so only the readers in this class can pass meta that is already JSON text.
         */
        private Builder meta(String metaString) {
            mMeta = metaString;
            return this;
        }

        /**
         * Private counterpart of revenue(Currency, BigDecimal), used by the readers to restore
         * stored revenue JSON unchanged.
         */
        private Builder revenue(String revenue) {
            mRevenue = revenue;
            return this;
        }

        public Builder batteryInfo(String batteryInfo) {
            mBatteryInfo = batteryInfo;
            return this;
        }

        public Builder magneticField(String magField) {
            mMagneticField = magField;
            return this;
        }

        public Builder deviceOrientation(String orientation) {
            mOrientation = orientation;
            return this;
        }

        public Builder proximity(float proximity) {
            mProximityDistance = proximity;
            return this;
        }

        public Builder advetisingId (String advertisingId) {
            mAdvertisingId = advertisingId;
            return this;
        }


        public Builder advetisingIdLimited (boolean isLimited) {
            mAdvertisingLimited = isLimited;
            return this;
        }

        /**
         * Stores revenue as JSON, with the currency's ISO 4217 code under "code" and the amount
         * under "value". Both arguments must be non-null. If either is null, or building the JSON
         * fails, the earlier revenue stays as it was and the failure is only logged.
         */
        public Builder revenue(Currency currency, BigDecimal amount) {
            if (null != currency) {
                try {
                    JSONObject revenueJSON = new JSONObject();
                    if (null != amount) {
                        revenueJSON.put(CURRENCY_ISO_4217_CODE, currency.getCurrencyCode());
                        revenueJSON.put(CURRENCY_REVENUE_CODE, amount);
                        mRevenue = revenueJSON.toString();
                    }
                } catch (IllegalArgumentException iae) {
                    log.e("Currency is not a valid ISO-4217 currency code");
                } catch (JSONException jsone) {
                    log.e("Invalid revenue data");

                }
            }

            return this;
        }

        /**
         * Checks required values in a fixed order: platform, SDK version, event type, event time,
         * handset, manufacturer, installation id, locale. An empty string fails the same as null.
         * Once one check fails, the later checks are skipped, so only the first failure is
         * reported; with handset and locale both empty, the message is "Member not valid:
         * handset".
         */
        public SynoviaEvent build() throws IllegalStateException {

            String sSanityCheck = null;

            if (sSanityCheck == null && TextUtils.isEmpty(mPlatform)) {
                sSanityCheck = EventFields.PLATFORM.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mSdkVersion)) {
                sSanityCheck = EventFields.SDK_VERSION.field();
            }

            if (sSanityCheck == null && mEventType == -1) {
                sSanityCheck = EventFields.EVENT_TYPE.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mEventTime)) {
                sSanityCheck = EventFields.EVENT_TIME.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mHandset)) {
                sSanityCheck = EventFields.HANDSET.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mManufacturer)) {
                sSanityCheck = EventFields.MANUFACTURER.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mInstallationId)) {
                sSanityCheck = EventFields.INSTALLATION_ID.field();
            }

            if (sSanityCheck == null && TextUtils.isEmpty(mLocale)) {
                sSanityCheck = EventFields.LOCALE.field();
            }

            if (sSanityCheck != null) {
                throw new IllegalStateException("Member not valid: " + sSanityCheck);
            }

            return new SynoviaEvent(this);
        }
    }

    /**
     * Written as the platform value of every row and also checked by build, so it must stay
     * non-empty.
     */
    private static final String mPlatform = "AndroidEvent";
    /**
     * JSON keys used inside the revenue value built by revenue(Currency, BigDecimal).
     */
    private static final String CURRENCY_ISO_4217_CODE = "code";
    private static final String CURRENCY_REVENUE_CODE = "value";



}
