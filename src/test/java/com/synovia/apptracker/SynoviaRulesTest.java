package com.synovia.apptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;
import android.location.LocationManager;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SynoviaRulesTest {

    private static SynoviaEvent.Builder event(int type) {
        return new SynoviaEvent.Builder().eventType(type).sdkVersion("4.1").handset("h").manufacturer("m")
                .installationId("i").locale("en").eventTime(1);
    }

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
        assertRefused(event(2).eventTime(0), "event_time");
        assertRefused(event(2).locale(""), "locale");
        assertRefused(event(-1), "event_type");
    }

    @Test
    public void underscoreMetaKeysAreDroppedButForThresholdEventsAndTheTrackersOwn() throws Exception {
        Map<String, Object> meta = new HashMap<>();
        meta.put("_x", 1);
        meta.put(SynoviaAppTrackerTracker.META_APP_VERSION, 4);
        JSONArray json = new JSONArray(SynoviaRequestUtils.toJsonString(Arrays.asList(
                event(2).meta(meta).build(), event(3).meta(meta).build()), false, false, false, false, null, null));

        JSONObject open = json.getJSONObject(0).getJSONObject("meta");
        assertFalse(open.has("_x"));
        assertTrue(open.has(SynoviaAppTrackerTracker.META_APP_VERSION));
        assertTrue(json.getJSONObject(1).getJSONObject("meta").has("_x"));
    }

    @Test
    public void aResponseBodyOfHalfAMegabyteIsRefused() throws Exception {
        assertEquals("ok", SynoviaNetworkAgent.getResponseBody(new ByteArrayEntity("ok".getBytes())));
        try {
            SynoviaNetworkAgent.getResponseBody(new ByteArrayEntity(new byte[512 * 1024]));
            fail("read a body of 512 KB");
        } catch (IllegalArgumentException expected) {
        }
    }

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

        assertTrue(tracker.isBetterLocation(current, null));
        assertTrue(tracker.isBetterLocation(location(1_000_000 + 121_000, 500, gps), current));
        assertFalse(tracker.isBetterLocation(location(1_000_000 - 121_000, 5, gps), current));
        assertTrue(tracker.isBetterLocation(location(1_000_000 - 60_000, 10, gps), current));
        assertTrue(tracker.isBetterLocation(location(1_000_000 + 60_000, 200, gps), current));
        assertFalse(tracker.isBetterLocation(location(1_000_000 + 60_000, 200, LocationManager.NETWORK_PROVIDER), current));
        assertFalse(tracker.isBetterLocation(location(1_000_000 + 60_000, 300, gps), current));
    }
}
