/*
 * Changes logging settings at run time from a broadcast with the set action and ignores intents
 * with any other action. The console, network and loglevel extras are each handled separately, so
 * one intent can change any subset of them.
 */
package com.teltalix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MBLauncherBroadcastReceiver extends BroadcastReceiver {
	
	private static final String SET = "com.teltalix.launcher.set";
	private static final String CONSOLE = "console";
	private static final String NETWORK = "network";
	private static final String IP = "ip";
	private static final String PORT = "port";
	private static final String LOG_LEVEL = "loglevel";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
	    if (intent.getAction().equals(SET)) {
	    	if (intent.hasExtra(CONSOLE)) {
		    	// Only the exact string "true" enables console logging; any other string, such as
		    	// "TRUE", disables it.
		    	boolean consoleLoggingEnabled = intent.getStringExtra(CONSOLE).equals("true");
		    	MBLog.setConsoleLoggingEnabled(consoleLoggingEnabled);
		    }
	    	if (intent.hasExtra(NETWORK)) {
	    		boolean networkLoggingEnabled = intent.getStringExtra(NETWORK).equals("true");
	    		String ip = intent.getStringExtra(IP);
	    		// The port defaults to 50000 when it is absent, and the ip is passed on as null
	    		// when it is missing.
	    		int port = intent.getIntExtra(PORT, 50000);
	    		
	    		MBLog.setNetworkLoggingEnabled(context, networkLoggingEnabled, ip, port);
	    	}
	    	if (intent.hasExtra(LOG_LEVEL)) {
	    		MBLog.LogLevel logLevel = MBLog.LogLevel.fromString(intent.getStringExtra(LOG_LEVEL));
	    		MBLog.setLogLevel(logLevel);	    		
	    	}	    
	    }
	}
}
