/*
 * Stand-in for the Facebook SDK's install attribution, an ad service that is not rebuilt here: it
 * logs the install it would publish under the tag "Facebook".
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {
    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i("Facebook", "publishInstall " + context.getPackageName() + " for app " + applicationId);
    }
}
