/*
 * Static helpers for the self-update flow and for reading the advertising ID. installUpdate clears
 * the stored update setting, opens the system package installer on a local APK, and ends the
 * activity with result code 100012. getLocalApplicationUpdatePath gives the APK location in the
 * public Downloads folder, which deleteUpdateFileIfExist removes. getAndroidAdvertisingId looks
 * the ID up on a new thread and reports the result through a callback.
 */
package com.teltalix.paddypower.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.teltalix.core.GCallbackErrorHandling;
import com.teltalix.core.MBUtils;
import com.teltalix.paddypower.PPConstants;

import java.io.File;
import java.io.IOException;

public class PPUtils {
  public static void installUpdate(final Activity activity, String localPath) {
    //Remove the update information before open the install screen
    MBUtils.removeSetting(activity, PPConstants.PP_PREFS, PPConstants.STORED_UPDATE_APK);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    Uri uri = Uri.fromFile(new File(localPath));
    // The package-archive MIME type makes the system send this file URI to the package installer.
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
    //finish the main activity
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        activity.setResult(100012);
        activity.finish();
      }
    });
  }

  public static void deleteUpdateFileIfExist() {
    File file = new File(getLocalApplicationUpdatePath());
    // Does nothing when the file is missing or not writable; the result of delete is not checked.
    if (file.exists() && file.canWrite()) file.delete();
  }

  public static String getLocalApplicationUpdatePath() {
    File storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    return storagePath.getAbsolutePath() + "/paddypower_update.apk";
  }

  public static void getAndroidAdvertisingId(final Context context, final GCallbackErrorHandling<String> onDone) {
    // getAdvertisingIdInfo blocks, so it runs on its own thread; onDone is therefore called on
    // that background thread, not on the UI thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        AdvertisingIdClient.Info adInfo;
        try {
          adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
          e.printStackTrace();
          onDone.onError(e);
          return;
        } catch (GooglePlayServicesNotAvailableException e) {
          e.printStackTrace();
          onDone.onError(e);
          return;
        } catch (GooglePlayServicesRepairableException e) {
          e.printStackTrace();
          onDone.onError(e);
          return;
        }
        // Each failure path calls onError and returns, so onDone gets exactly one of onError or
        // callback.
        if (adInfo == null)
          onDone.onError(new Exception("Could not get advertising id"));
        else
          onDone.callback(adInfo.getId());
      }
    }).start();
  }
}
