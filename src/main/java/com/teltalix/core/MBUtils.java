/*
 * Static helpers over the platform. They read, write and remove string settings in a named private
 * SharedPreferences file, show a long toast, and report the SDK level and the app's version name
 * and code.
 */
package com.teltalix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

public class MBUtils {

	/**
	 * Returns null when the key is not in the preferences file.
	 */
	public static String readSetting(Context context, String prefsName, String key) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void storeSetting(Context context, String prefsName, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks the calling thread until the file is saved; its
		// boolean result is not returned.
		editor.commit();
	}

	public static void removeSetting(Context context, String prefsName, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		editor.remove(key);
		editor.commit();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static int getAndroidAPIVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Both version getters do the same package lookup with flags 0 and pass NameNotFoundException
	 * on to the caller. This one returns the display name, the next the integer code.
	 */
	public static String getApplicationVersion(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	public static int getApplicationVersionCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}
}
