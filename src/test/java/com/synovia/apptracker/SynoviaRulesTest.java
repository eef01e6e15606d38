/*
 * Checks the tracker's rules under Robolectric, in five areas. Event builders must refuse a
 * missing required field with a message that names it. The shared date formatter must agree with a
 * per-thread SimpleDateFormat under concurrent use. Serialized meta must drop underscore keys
 * except on type 3 events and for the tracker's own app version key. The network agent must cap
 * response bodies, and two agents must be able to connect at once. The location tracker must rank
 * fixes correctly and refresh its last fix on each start.
 */
package com.synovia.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

@RunWith(RobolectricTestRunner.class)
public class SynoviaRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives every field the tests below treat as required a nonempty value, with event time 1, so
     * a test can override one field and make build fail on that field alone.
     */
    private static SynoviaEvent.Builder event(int type) {
        return new SynoviaEvent.Builder().eventType(type).sdkVersion("4.1").handset("h").manufacturer("m")
                .installationId("i").locale("en").eventTime(1);
    }

    /**
     * Passes only if build throws IllegalStateException whose message names the field exactly. A
     * successful build fails the test, and any other exception type propagates as a test error.
     */
    private static void assertRefused(SynoviaEvent.Builder builder, String field) {
        try {
            builder.build();
            fail("built without " + field);
        } catch (IllegalStateException e) {
            assertEquals("Member not valid: " + field, e.getMessage());
        }
    }

    @Test
    public void anEventMissingARequiredFieldIsRefused() {
        // An event time of 0, an empty locale and an event type of -1 each count as missing, and
        // the message uses the serialized field name, for example "Member not valid: event_time".
        assertRefused(event(2).eventTime(0), "event_time");
        assertRefused(event(2).locale(""), "locale");
        assertRefused(event(-1), "event_type");
    }

    @Test
    public void eventTimesFormattedOnSeveralThreadsAtOnceStayRight() throws Exception {
        // Each task formats 20000 random instants with its own SimpleDateFormat as the reference
        // and counts disagreements with getFormattedDate. Running four tasks at once makes any
        // formatter state that getFormattedDate shares between threads show up as mismatches.
        Callable<Integer> formatter = () -> {
            SimpleDateFormat own = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            int wrong = 0;
            for (int i = 0; i < 20000; i++) {
                // The upper bound of 4,000,000,000,000 ms is about 126.7 years after the epoch, so
                // the instants span roughly 1970 to 2096.
                long time = ThreadLocalRandom.current().nextLong(1, 4_000_000_000_000L);
                if (!own.format(new Date(time)).equals(SynoviaEvent.getFormattedDate(time))) {
                    wrong++;
                }
            }
            return wrong;
        };
        ExecutorService threads = Executors.newFixedThreadPool(4);
        // invokeAll blocks until all four tasks finish, and get rethrows any exception a task
        // threw.
        for (Future<Integer> wrong : threads.invokeAll(Collections.nCopies(4, formatter))) {
            assertEquals(0, (int) wrong.get());
        }
        threads.shutdown();
    }

    @Test
    public void underscoreMetaKeysAreDroppedButForThresholdEventsAndTheTrackersOwn() throws Exception {
        // The same map goes into both events: one underscore key and one key the tracker defines
        // itself.
        Map<String, Object> meta = new HashMap<>();
        meta.put("_x", 1);
        meta.put(SynoviaAppTrackerTracker.META_APP_VERSION, 4);
        // The test relies on the array keeping list order, so index 0 is the type 2 event and
        // index 1 the type 3 event.
        JSONArray json = new JSONArray(SynoviaRequestUtils.toJsonString(Arrays.asList(
                event(2).meta(meta).build(), event(3).meta(meta).build()), false, false, false, false, null, null));

        JSONObject open = json.getJSONObject(0).getJSONObject("meta");
        assertFalse(open.has("_x"));
        assertTrue(open.has(SynoviaAppTrackerTracker.META_APP_VERSION));
        // On the type 3 event the underscore key survives serialization.
        assertTrue(json.getJSONObject(1).getJSONObject("meta").has("_x"));
    }

    @Test
    public void aResponseBodyOfHalfAMegabyteIsRefused() throws Exception {
        // A two-byte body comes back as text, while a body of 524288 zero bytes must be refused,
        // so the size limit is at or below half a megabyte.
        assertEquals("ok", SynoviaNetworkAgent.getResponseBody(new ByteArrayEntity("ok".getBytes())));
        try {
            SynoviaNetworkAgent.getResponseBody(new ByteArrayEntity(new byte[512 * 1024]));
            fail("read a body of 512 KB");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void withoutAnApplicationIdOrOverrideTheConfigurationStillBuilds() {
        // Built from the application alone, without meta data or the 1001 argument used elsewhere,
        // the configuration must still report a successful init.
        assertTrue(new SynoviaConfiguration(app).wasInitSuccessful());
    }

    @Test
    public void twoAgentsSendAtOnceThroughTheSharedClient() throws Exception {
        // The server listens on a free loopback port with a backlog of 2, so both agents'
        // connections can queue before they are accepted. It never replies. Both agents are
        // pointed at it through the test URL override, and each uses an encryption that returns
        // its input unchanged.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Bundle metaData = new Bundle();
            metaData.putString(SynoviaConfiguration.Metadata.TEST_URL_OVERRIDE, "http://localhost:" + server.getLocalPort() + "/");
            SynoviaEncryption plain = new SynoviaEncryption() {
                @Override
                public byte[] encrypt(byte[] data) {
                    return data;
                }
            };
            List<SynoviaEvent> events = Collections.singletonList(event(2).build());
            for (int i = 0; i < 2; i++) {
                SynoviaNetworkAgent agent = new SynoviaNetworkAgent(new SynoviaConfiguration(app, metaData, 1001), 1001, plain);
                // Each agent sends from its own thread, and the delay callback ignores its
                // argument.
                new Thread(() -> agent.send(events, delay -> { }, app)).start();
            }
            // Each accept waits at most 5 s. If the second agent could not connect until the first
            // finished, the second accept would throw SocketTimeoutException and fail the test.
            server.setSoTimeout(5000);
            // The first connection stays open while the second is accepted, so both must be open
            // at the same time.
            try (Socket first = server.accept()) {
                server.accept().close();
            }
        }
    }

    /**
     * Builds a fix with only provider, time and accuracy set; every other field keeps its default.
     */
    private static Location location(long time, float accuracy, String provider) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aLocationIsBetterWhenMuchNewerOrMoreAccurate() {
        SynoviaLocationTracker tracker = new SynoviaLocationTracker(RuntimeEnvironment.getApplication(),
                new SynoviaConfiguration(RuntimeEnvironment.getApplication(), 1001).getLocationSettings());
        String gps = LocationManager.GPS_PROVIDER;
        Location current = location(1_000_000, 50, gps);

        // With no current fix, any fix counts as better.
        assertTrue(tracker.isBetterLocation(current, null));
        // Fixes more than two minutes apart are decided by age alone. Newer by 121 s wins at
        // accuracy 500 against 50, and older by 121 s loses even at accuracy 5.
        assertTrue(tracker.isBetterLocation(location(1_000_000 + 121_000, 500, gps), current));
        assertFalse(tracker.isBetterLocation(location(1_000_000 - 121_000, 5, gps), current));
        // Within that window, a fix older by 60 s still wins if it is more accurate (10 against
        // 50).
        assertTrue(tracker.isBetterLocation(location(1_000_000 - 60_000, 10, gps), current));
        // A newer fix 150 worse in accuracy wins from the same provider but loses from another
        // provider. One 250 worse loses even from the same provider.
        assertTrue(tracker.isBetterLocation(location(1_000_000 + 60_000, 200, gps), current));
        assertFalse(tracker.isBetterLocation(location(1_000_000 + 60_000, 200, LocationManager.NETWORK_PROVIDER), current));
        assertFalse(tracker.isBetterLocation(location(1_000_000 + 60_000, 300, gps), current));
    }

    @Test
    public void aTrackerStartedOnAFreshFixReadsTheLastFixAgainOnTheNextStart() {
        // The permission is granted so that start is allowed to read the last known fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SynoviaLocationTracker tracker = new SynoviaLocationTracker(app, new SynoviaConfiguration(app, 1001).getLocationSettings());
        String gps = LocationManager.GPS_PROVIDER;
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        long now = System.currentTimeMillis();
        // The first start sees a fix 60 s old. The second start, after a fix stamped now has been
        // set, must replace it, so getLocation reports the time now.
        locations.setLastKnownLocation(gps, location(now - 60_000, 10, gps));
        tracker.start();
        locations.setLastKnownLocation(gps, location(now, 10, gps));
        tracker.start();
        assertEquals(now, tracker.getLocation().getTime());
    }
}
