/*
 * Base activity giving subclasses a connectivity check. The check is true only when the platform
 * reports an active network that is connected; no network, or one still connecting, gives false.
 */
package com.teltalix.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

public class MBFragmentActivity extends FragmentActivity {

	protected boolean internetConnectionIsAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
