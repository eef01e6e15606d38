package com.synovia.apptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the referrer of a com.android.vending.INSTALL_REFERRER broadcast for the events to carry.
 */
public class SynoviaMarketBroadcastReceiver extends BroadcastReceiver {
    private static final String REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Later events carry this referrer.
        new SynoviaPreferences(context).edit().setReferrer(intent.getStringExtra(REFERRER)).commit();
    }
}
