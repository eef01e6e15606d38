/*
 * A process-wide analytics singleton. It sends an app launch screen view carrying the device name,
 * then sends a heartbeat event every four minutes until it is stopped. create must run before
 * start, because the first tracker lookup builds the Google Analytics tracker from the stored
 * context and app name. The heartbeat runnable posts itself again on the handler, so it keeps
 * firing until stopHeartbeatTimer removes it.
 */
package com.teltalix.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public enum MBAnalytics {

	INSTANCE;
	
	/**
	 * 240000 ms is four minutes; it is the gap between heartbeats and also the delay before the
	 * first one.
	 */
	private final int HEARTBEAT_INTERVAL_MS = 240000;
	private final String HEARTBEAT_CATEGORY = "Heartbeat";
	private final String HEARTBEAT_ACTION = "Heartbeat";
	private final String APP_LAUNCH_SCREEN_NAME = "AppLaunch";

	private Context mContext;
	private Runnable mHeartbeatRunnable;
	private Handler mHandler;
	private Tracker currentTracker;
	
	private String mAppName;
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private enum TrackerName {
		MAIN_TRACKER
	}		
	
	/**
	 * new Handler() binds to the looper of whichever thread first touches INSTANCE, so that thread
	 * must have a looper, and the heartbeats run on it.
	 */
	MBAnalytics() {
		mHandler = new Handler();
		mHeartbeatRunnable = new Runnable() {
			@Override
			public void run() {
			    sendHeartbeat();
			    mHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
			}
	    };
	}
		
	// Public   	
	
	public void create(Context context, String appName) {
		mContext = context;
		mAppName = appName;
		
		MBLog.d("create, appName: " + appName);
	}

	public void start() {
		MBLog.d("start");
		
		sendAppLaunch();
        startHeartbeatTimer();
	}

	public void stop() {
		MBLog.d("stop");
		
		stopHeartbeatTimer();
	}	

	// Trackers
	
	synchronized Tracker getTracker(TrackerName trackerId) {
	    // Builds one tracker per TrackerName and caches it. Later calls return the cached tracker
	    // even if create has since changed the app name.
	    if (!mTrackers.containsKey(trackerId)) {
	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
	      analytics.getLogger().setLogLevel(0);
	      currentTracker = analytics.newTracker(R.xml.analytics_tracker);
	      currentTracker.setAppName(mAppName);
	      mTrackers.put(trackerId, currentTracker);
	    }
	    return mTrackers.get(trackerId);
	  }	

	// Heartbeat
	
	private void startHeartbeatTimer() {
		// Removing the runnable first stops a second start from scheduling two heartbeat chains.
		mHandler.removeCallbacks(mHeartbeatRunnable);
		mHandler.postDelayed(mHeartbeatRunnable, HEARTBEAT_INTERVAL_MS);
	    
		MBLog.d("heartbeat timer started");
	}
	
	private void stopHeartbeatTimer() {
		mHandler.removeCallbacks(mHeartbeatRunnable);
	    
		MBLog.d("heartbeat timer stopped");
	}
	
	// App Launch
	
	private void sendAppLaunch() {
		Tracker t = getTracker(TrackerName.MAIN_TRACKER);
		t.setScreenName(APP_LAUNCH_SCREEN_NAME);
	    // Custom dimension 1 carries the device name with the launch hit.
	    t.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, getDeviceName()).build());

		MBLog.d("sent app launch");
	}
	
	// Heartbeat

	private void sendHeartbeat() {
		Tracker t = getTracker(TrackerName.MAIN_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory(HEARTBEAT_CATEGORY).setAction(HEARTBEAT_ACTION).build());

		MBLog.d("sent heartbeat");		
	}
	
	// Utils
		
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// For example, manufacturer "Acme" with model "Acme X1" gives "Acme X1", and model "X1"
		// also gives "Acme X1".
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}	
}
