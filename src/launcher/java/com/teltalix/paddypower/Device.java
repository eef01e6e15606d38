package com.teltalix.paddypower;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.synovia.collector.Collector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * The host's part of a start under Robolectric: the device's state (its clock at this machine's
 * time, granted install permissions, an active network, the sticky battery broadcast, the public Downloads folder, Google Play
 * services), the tracker's collector stand-in, and the launch through the manifest.
 */
public final class Device {

    private Device() {
    }

    /**
     * Prepares the device and starts a collector that answers with the given tracker configuration.
     */
    public static Collector prepare(String trackerConfiguration) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the device clock to this machine's time, so the device's stored times and
        // System.currentTimeMillis() start out alike; advancing the main looper later moves only
        // the device clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Granted up front, as an install would grant them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Starts on a connected Wi-Fi network; the tracker holds uploads while there is none.
        connect(true);
        // Sticky, so registerReceiver(null, filter) for ACTION_BATTERY_CHANGED returns it: level
        // 80 of scale 100 is 80%, charging over USB.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Makes the folder exist, so code that writes into Downloads finds it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // An installed package of that name, so lookups for Google Play services find it.
        PackageInfo googlePlayServices = new PackageInfo();
        googlePlayServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(googlePlayServices);

        // 3600 is the same kind of value as setConfiguration's second argument, which the tests
        // treat as seconds before the configuration is fetched again.
        Collector collector = new Collector(trackerConfiguration, 3600);
        // Points the tracker at this collector; set here, before launch() starts the app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.synovia.apptracker.TEST_URL_OVERRIDE", collector.getUrl());
        return collector;
    }

    /**
     * Makes the active network a connected Wi-Fi network, or none: with false,
     * getActiveNetworkInfo() returns null.
     */
    public static void connect(boolean connected) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // getTypeName() reads this field, so the network reports itself as "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(connected ? wifi : null);
    }

    /**
     * Starts PPWebActivity with the manifest's launcher intent and the given extras.
     */
    public static ActivityController<PPWebActivity> launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(PPWebActivity.class, intent).setup();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds; time spent in idle() and in the condition adds
        // to that.
        for (int i = 0; i < 200; i++) {
            // Runs what other threads have posted to the main looper, so their results show up
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
