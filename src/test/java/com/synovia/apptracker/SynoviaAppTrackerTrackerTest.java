/*
 * Robolectric tests that follow the tracker from the app's start to what the collector receives.
 * Each test prepares the device with a collector configured to collect the Android and advertiser
 * ids, and writes a known Android id. Most tests then start the app and wait for the install
 * event; some set their own configuration first. They drive the tracker through its public calls,
 * the referrer broadcast, connectivity changes and the main looper's clock. They check the events,
 * request ids, config requests and refused uploads the collector counted. tearDown destroys a
 * still-live activity and stops the collector.
 */
package com.synovia.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.synovia.collector.Collector;
import com.teltalix.paddypower.Device;
import com.teltalix.paddypower.PPWebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SynoviaAppTrackerTrackerTest {

    /**
     * getTracker returns the tracker already built for the same application context, so this id
     * only matters where a new context builds a new tracker.
     */
    private static final int APPLICATION_ID = 1001;

    private final Application app = RuntimeEnvironment.getApplication();
    private Collector collector;
    private ActivityController<PPWebActivity> activity;

    @Before
    public void setUp() throws Exception {
        collector = Device.prepare("{\"collect\":[\"ANDROID_ID\",\"ADVERTISER_ID\"]}");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void tearDown() {
        // Activities a test has already destroyed are skipped, so their lifecycle is not driven
        // twice.
        if (activity != null && !activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        collector.stop();
    }

    /** Starts the app and waits for its install event to arrive. */
    private SynoviaAppTrackerTracker start() throws Exception {
        // Launching runs the app's start path, after which the first event is awaited. getTracker
        // then returns the instance built for this application context.
        activity = Device.launch(null);
        awaitEvents(1);
        return SynoviaAppTrackerTracker.getTracker(app, APPLICATION_ID);
    }

    private void restart() {
        activity.pause().stop().destroy();
        activity = Device.launch(null);
    }

    private List<JSONObject> awaitEvents(int count) throws Exception {
        // waitFor runs the looper for up to ten seconds; on failure the message lists the events
        // that did arrive.
        assertTrue("events arrived: " + collector.getEvents(), Device.waitFor(() -> collector.getEvents().size() >= count));
        return collector.getEvents();
    }

    private static void advanceClock(long seconds) {
        // Moves the main looper's clock forward, so posts delayed on it become due without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void firstStartSendsTheInstallEventOnce() throws Exception {
        start();
        JSONObject install = collector.getEvents().get(0);
        // The install is type 1, and the first request id the collector saw equals its
        // installation id. The meta check expects version code 4 under _app_version.
        assertEquals("1", install.getString("event_type"));
        assertEquals(install.getString("installation_id"), collector.getRequestIds().get(0));
        assertEquals(Build.MODEL, install.getString("handset"));
        assertEquals(Build.MANUFACTURER, install.getString("manufacturer"));
        assertEquals(Locale.getDefault().toString(), install.getString("locale"));
        assertEquals(SynoviaAppTracker.SDK_VERSION, install.getString("sdk_version"));
        assertEquals(4, install.getJSONObject("meta").getInt(SynoviaAppTrackerTracker.META_APP_VERSION));

        // After a restart the installation id is already stored, so no second install is queued;
        // the next event is the open, with the same installation id.
        restart();
        SynoviaAppTrackerTracker.getTracker(app, APPLICATION_ID).trackOpen();
        List<JSONObject> events = awaitEvents(2);
        assertEquals(2, events.size());
        assertEquals("2", events.get(1).getString("event_type"));
        assertEquals(install.getString("installation_id"), events.get(1).getString("installation_id"));
    }

    @Test
    public void laterEventsCarryTheInstallReferrer() throws Exception {
        SynoviaAppTrackerTracker tracker = start();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        shadowOf(Looper.getMainLooper()).idle();
        tracker.trackOpen();
        assertEquals("utm_source=test", awaitEvents(2).get(1).getString("referrer"));
    }

    @Test
    public void publicCallsArriveWithTheirMetaAndRevenue() throws Exception {
        SynoviaAppTrackerTracker tracker = start();
        Map<String, Object> signUp = new HashMap<>();
        signUp.put("plan", "gold");
        // This underscore key is not in mMetaSet, and the assertions below expect the sign-up meta
        // to arrive as {"plan":"gold"} without it.
        signUp.put("_internal", "dropped");
        Map<String, Object> sale = new HashMap<>();
        sale.put("item", "bet");

        tracker.trackOpen();
        tracker.track(SynoviaTracker.EVENT_SIGN_UP, signUp);
        tracker.track(SynoviaTracker.EVENT_SALE, sale, Currency.getInstance("EUR"), new BigDecimal("9.99"));

        List<JSONObject> events = awaitEvents(4);
        assertEquals("2", events.get(1).getString("event_type"));
        // The sign-up arrives as type 6 and the sale as type 4, in call order after the open.
        // Revenue carries the currency code and the value as a number.
        assertEquals("6", events.get(2).getString("event_type"));
        assertEquals("{\"plan\":\"gold\"}", events.get(2).getJSONObject("meta").toString());
        assertEquals("4", events.get(3).getString("event_type"));
        assertEquals("bet", events.get(3).getJSONObject("meta").getString("item"));
        JSONObject revenue = events.get(3).getJSONObject("revenue");
        assertEquals("EUR", revenue.getString("code"));
        assertEquals(9.99, revenue.getDouble("value"), 0);
    }

    @Test
    public void theConfigurationDecidesWhatIsCollectedAndWhenItIsFetchedAgain() throws Exception {
        // The number passed with the configuration is in seconds; the steps below expect no second
        // fetch before it passes.
        collector.setConfiguration("{\"collect\":[]}", 60);
        SynoviaAppTrackerTracker tracker = start();
        assertEquals(1, collector.getConfigRequests());
        JSONObject install = collector.getEvents().get(0);
        assertFalse(install.has("android_id"));
        assertFalse(install.has("advertising_id"));

        // The new configuration is not fetched yet, so the open still lacks android_id and one
        // config request is counted. After 61 seconds the next open causes a second fetch and
        // carries the setUp Android id and an advertising id, but no device_id, which the list
        // leaves out.
        collector.setConfiguration("{\"collect\":[\"ANDROID_ID\",\"ADVERTISER_ID\"]}", 60);
        tracker.trackOpen();
        assertFalse(awaitEvents(2).get(1).has("android_id"));
        assertEquals(1, collector.getConfigRequests());

        advanceClock(61);
        tracker.trackOpen();
        JSONObject open = awaitEvents(3).get(2);
        assertEquals(2, collector.getConfigRequests());
        assertEquals("a1b2c3d4", open.getString("android_id"));
        assertTrue(open.has("advertising_id"));
        assertFalse(open.has("device_id"));
    }

    @Test
    public void reachingAThresholdTracksAThresholdEvent() throws Exception {
        // min 2 with thresholdId 7. The install is event 0, and the opens are events 1 and 2. The
        // second open reaches count 2 and adds the threshold event at index 3.
        collector.setConfiguration("{\"thresholds\":[{\"min\":2,\"thresholdId\":7}]}", 3600);
        SynoviaAppTrackerTracker tracker = start();
        tracker.trackOpen();
        tracker.trackOpen();
        List<JSONObject> events = awaitEvents(4);
        assertEquals("2", events.get(1).getString("event_type"));
        assertEquals("2", events.get(2).getString("event_type"));
        assertEquals("3", events.get(3).getString("event_type"));
        assertEquals(7, events.get(3).getJSONObject("meta").getInt(SynoviaAppTrackerTracker.META_THRESHOLD_ID));
    }

    @Test
    public void retryAfterHoldsUploadsBackForThatTime() throws Exception {
        SynoviaAppTrackerTracker tracker = start();
        // The collector refuses the next upload with a 120-second retry-after, then goes back to
        // accepting.
        collector.setRetryAfter(120);
        tracker.trackOpen();
        assertTrue(Device.waitFor(() -> collector.getRefusedUploads() == 1));
        collector.setRetryAfter(0);

        tracker.trackOpen();
        // At 110 seconds the hold is still running, so only the install has arrived. Fifteen more
        // seconds pass 120 and both held opens arrive. The final sleep checks that nothing arrives
        // twice.
        advanceClock(110);
        Thread.sleep(500);
        assertEquals(1, collector.getEvents().size());

        advanceClock(15);
        awaitEvents(3);
        Thread.sleep(500);
        assertEquals(collector.getEvents().toString(), 3, collector.getEvents().size());
    }

    @Test
    public void withoutNetworkEventsWaitForTheConnectivityBroadcast() throws Exception {
        SynoviaAppTrackerTracker tracker = start();
        // With no active network, the open stays queued and a receiver for the connectivity action
        // gets registered. Reconnecting and sending that broadcast releases the event.
        Device.connect(false);
        tracker.trackOpen();
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(Device.waitFor(() -> shadowOf(app).hasReceiverForIntent(connectivity)));
        assertEquals(1, collector.getEvents().size());

        Device.connect(true);
        app.sendBroadcast(connectivity);
        assertEquals("2", awaitEvents(2).get(1).getString("event_type"));
    }

    @Test
    public void unsentEventsAreStoredAndSentAfterARestart() throws Exception {
        SynoviaAppTrackerTracker tracker = start();
        collector.setRetryAfter(60);
        tracker.trackOpen();
        assertTrue(Device.waitFor(() -> collector.getRefusedUploads() == 1));
        activity.pause().stop().destroy();

        // A new process: a new application context over the same files.
        collector.setRetryAfter(0);
        // This wrapper is its own application context and differs by identity from app. getTracker
        // therefore builds a second tracker, which finds the refused open in the same store.
        Context newProcess = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        SynoviaAppTrackerTracker.getTracker(newProcess, APPLICATION_ID);
        // 61 seconds clears the 60-second retry-after given with the refusal.
        advanceClock(61);
        assertEquals("2", awaitEvents(2).get(1).getString("event_type"));
        // Stopping the second tracker keeps its dispatch and location from running on after the
        // test.
        SynoviaAppTrackerTracker.getTracker(newProcess, APPLICATION_ID).stop();
    }

    @Test
    public void pastOneHundredStoredEventsTheOldestAreDropped() throws Exception {
        SynoviaAppTrackerTracker tracker = start();
        // Uploads are held for an hour while 105 sign-ups are queued; the store keeps 100 rows.
        collector.setRetryAfter(3600);
        for (int i = 0; i < 105; i++) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("n", i);
            tracker.track(SynoviaTracker.EVENT_SIGN_UP, meta);
        }
        assertTrue(Device.waitFor(() -> collector.getRefusedUploads() >= 1));
        SQLiteOpenHelper store = SynoviaEventStore.getSQLiteOpenHelper(app);
        assertEquals(100, DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "events"));
        store.close();

        collector.setRetryAfter(0);
        advanceClock(3601);
        // After the hold, the install plus 100 stored events make 101. The stored events' n values
        // run from 5 to 104, so the five oldest, n 0 to 4, were dropped.
        List<JSONObject> events = awaitEvents(101);
        assertEquals(101, events.size());
        List<Integer> numbers = new ArrayList<>();
        for (JSONObject event : events.subList(1, 101)) {
            numbers.add(event.getJSONObject("meta").getInt("n"));
        }
        assertEquals(5, (int) numbers.get(0));
        assertEquals(104, (int) numbers.get(99));
    }

    @Test
    public void eventsCarryTheLastLocation() throws Exception {
        collector.setConfiguration("{\"collect\":[\"LOCATION\"]}", 3600);
        // Location is requested, both location permissions are granted and a GPS fix is set before
        // start. After the restart, the open is expected to carry the fix as "53.35,-6.26".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(53.35);
        location.setLongitude(-6.26);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        start();
        restart();
        SynoviaAppTrackerTracker.getTracker(app, APPLICATION_ID).trackOpen();
        assertEquals("53.35,-6.26", awaitEvents(2).get(1).getString("location"));
    }

    /** Keeps the JavaScript interface that a WebView was given, as the page would find it. */
    @Implements(WebView.class)
    public static class ShadowScriptWebView extends ShadowWebView {
        /**
         * Holds the last object added as a JavaScript interface to any WebView. It is static, so
         * each test that reads it resets it first.
         */
        static volatile Object sInterface;

        @Override
        @Implementation
        protected void addJavascriptInterface(Object object, String name) {
            super.addJavascriptInterface(object, name);
            sInterface = object;
        }
    }

    @Test
    @Config(shadows = ShadowScriptWebView.class)
    public void theInstallEventCarriesTheFingerprintTheScriptHandsBack() throws Exception {
        ShadowScriptWebView.sInterface = null;
        collector.setConfiguration("{\"collect\":[\"FINGERPRINT\"],\"javaScript\":\"SynoviaAdtruth.setFingerprint('fp-1','tdl-1')\"}", 3600);
        activity = Device.launch(null);
        // The shadowed WebView runs no script. Once the generator has registered its callback, the
        // test calls setFingerprint itself, as the configured script would; this releases the
        // latch so the install event carries both values.
        assertTrue(Device.waitFor(() -> ShadowScriptWebView.sInterface != null));
        ((SynoviaAdtruthIdGenerator.Callback) ShadowScriptWebView.sInterface).setFingerprint("fp-1", "tdl-1");

        JSONObject install = awaitEvents(1).get(0);
        assertEquals("fp-1", install.getString("fingerprint"));
        assertEquals("tdl-1", install.getString("tdl"));
    }

    @Test
    public void withoutAFingerprintTheConfigurationIsFetchedAgainLater() throws Exception {
        // A script that never calls back, so the generator waits out its ten-second timeout and
        // returns no fingerprint.
        collector.setConfiguration("{\"collect\":[\"FINGERPRINT\"],\"javaScript\":\"void 0\"}", 86400);
        activity = Device.launch(null);
        // Real sleep past that ten-second wait, since the generator waits on a latch rather than
        // on the looper.
        Thread.sleep(10000);
        SynoviaPreferences prefs = new SynoviaPreferences(app);
        // Waits until the stored next-configuration time is not in the future. By then there has
        // been one config request and no event has arrived.
        assertTrue(Device.waitFor(() -> prefs.getConfigUpdateTime() <= System.currentTimeMillis()));
        Thread.sleep(200);
        assertEquals(1, collector.getConfigRequests());
        assertTrue(collector.getEvents().isEmpty());

        // 3601 seconds, far short of the 86400 given with the configuration, is expected to bring
        // the second config request.
        advanceClock(3601);
        assertTrue(Device.waitFor(() -> collector.getConfigRequests() == 2));
    }
}
