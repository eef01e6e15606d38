/*
 * Forwards every broadcast it receives, unchanged, to a newly created
 * SynoviaMarketBroadcastReceiver, so that library's receiver handles the install referrer intent.
 */
package com.teltalix.paddypower.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synovia.apptracker.SynoviaMarketBroadcastReceiver;

public class PPInstallReferrerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SynoviaMarketBroadcastReceiver receiver = new SynoviaMarketBroadcastReceiver();
        receiver.onReceive(context, intent);
    }
}
