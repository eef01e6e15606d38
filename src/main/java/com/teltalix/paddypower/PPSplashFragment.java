/*
 * Runs the splash screen and the in-app update flow for the hosting activity, which must implement
 * IPPSplashEventListener. Once its view exists, the fragment shows the loader, tells the listener
 * the splash is ready, and starts a 100-second timer that raises a "could not connect" retry
 * alert. The activity then calls back through IPPSplash: handleNoInternet shows a retry dialog,
 * updateApplication parses URL-encoded JSON into an update dialog, and close removes the fragment.
 * Choosing to update downloads the APK behind a progress dialog. It installs at once if the app is
 * in the foreground; otherwise it stores the path for onStart to install later, and a failed
 * download offers a retry.
 */
package com.teltalix.paddypower;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Settings;
import com.teltalix.core.MBDownloadFileFromURL;
import com.teltalix.core.MBFileDownloadCallback;
import com.teltalix.core.MBForegroundCheckTask;
import com.teltalix.core.MBUtils;
import com.teltalix.paddypower.custom.PPCustomDialog;
import com.teltalix.paddypower.custom.PPCustomProgressDialog;
import com.teltalix.paddypower.custom.PPSplashLoaderView;
import com.teltalix.paddypower.custom.PPUtils;
import com.teltalix.paddypower.interfaces.IPPSplash;
import com.teltalix.paddypower.interfaces.IPPSplashEventListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class PPSplashFragment extends Fragment implements IPPSplash{

    /**
     * The only message code the handler acts on; it is sent delayed by signalSplashLoaded and
     * cancelled wherever another dialog takes over the screen.
     */
    private final static int DISPLAY_ALERT = 1;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * delayed alert runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The getActivity() check drops a timeout that fires after the fragment has been
            // detached.
            if (msg.what == DISPLAY_ALERT && getActivity() != null) {
                // Clears any further pending alert so two timeouts cannot stack two dialogs.
                mHandler.removeMessages(DISPLAY_ALERT);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.setTitle(R.string.app_name);
                alertDialog.setIcon(R.drawable.icon);
                alertDialog.setMessage(getString(R.string.text_couldnotconnecttoserver));
                alertDialog.setButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retry restarts the splash and re-arms the 100-second timer, so the alert
                        // can come back if the listener again does not answer.
                        signalSplashLoaded(false);
                    }
                });
                // Showing a window for an activity that is finishing would fail, so the alert is
                // skipped in that case.
                if (!getActivity().isFinishing())
                    alertDialog.show();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * JSON keys read by updateApplication; update_compulsory is looked up on the top-level object,
     * the others inside update_info.
     */
    private static final String UPDATE_MESSAGE = "update_message";
    private static final String UPDATE_COMPULSORY = "update_compulsory";

    public PPSplashFragment() {}

    private static final String UPDATE_INFO = "update_info";
    private static final String UPDATE_VERSION_CODE = "version_code";
    private static final String UPDATE_VERSION_NAME = "version_name";
    private static final String UPDATE_APK_DOWNLOAD_URL = "apk_download_url";
    private static final String UPDATE_APK_FILE_SIZE_MB = "apk_file_size_mb";

    /**
     * Set in onAttach and used to report splash readiness and to close the app; every use checks
     * it for null.
     */
    private IPPSplashEventListener listener;

    @Override
    public boolean isOpen() {
        return isAdded();
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host activity does not implement
        // IPPSplashEventListener.
        listener = (IPPSplashEventListener) activity;
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_ppsplash, container, false);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // signalSplashLoaded calls getView(), which is set by now because onCreateView has
        // returned.
        signalSplashLoaded(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The path is stored by the download callback when the download finished while the app was
        // in the background, so the install resumes here on the next start.
        String updateApkUrl = MBUtils.readSetting(getActivity(), PPConstants.PP_PREFS, PPConstants.STORED_UPDATE_APK);
        if (updateApkUrl != null) {
            File updateFile = new File(updateApkUrl);
            // A stored path whose file no longer exists is ignored and left in the settings.
            if (updateFile.exists()) {
                PPUtils.installUpdate(getActivity(), updateApkUrl);
            }
        }
    }

    /**
     * ignoreUpdateCheck is passed straight to the listener; it is true only from the "Not now"
     * button, and false from start-up and both retry buttons.
     */
    private void signalSplashLoaded(boolean ignoreUpdateCheck) {
        PPSplashLoaderView loader = (PPSplashLoaderView) getView().findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        TextView text = (TextView) getView().findViewById(R.id.splash_loading_text);
        text.setVisibility(View.VISIBLE);
        // 100000 ms is 100 seconds; the handler shows the connect alert unless a dialog path
        // removes the message first.
        mHandler.sendEmptyMessageDelayed(DISPLAY_ALERT, 100000);
        if (listener != null) listener.onSplashLoaded(ignoreUpdateCheck);
    }

    private void showNoInternetDialog() {
        // Cancels the pending timeout so the connect alert does not appear on top of this dialog.
        mHandler.removeMessages(DISPLAY_ALERT);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setMessage(getString(R.string.text_pleaseconnect));
        alertDialog.setButton(getString(R.string.text_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                signalSplashLoaded(false);
            }
        });
        alertDialog.show();
    }

    /**
     * Hides the loader, cancels the timeout and shows the update prompt. runOnUiThread lets
     * callers on any thread use it, and it runs at once when already on the UI thread.
     */
    private void showUpdateDialog(final String message, final String url, final String size, final String versionName, final boolean force) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PPSplashLoaderView loader = (PPSplashLoaderView) getView().findViewById(R.id.loader);
                loader.setVisibility(View.INVISIBLE);
                TextView text = (TextView) getView().findViewById(R.id.splash_loading_text);
                text.setVisibility(View.INVISIBLE);
                mHandler.removeMessages(DISPLAY_ALERT);
                PPCustomDialog dialog = new PPCustomDialog(getActivity());
                dialog.setMessage(message);
                // The size string is put into the header resource, for example "12.5" from
                // updateApplication.
                dialog.setTitle(getString(R.string.update_application_header, size));
                dialog.setIcon(R.drawable.icon);
                dialog.setCancelable(false);
                // A compulsory update gets no "Not now" button, so the user can only update or
                // press back, which closes the app.
                if (!force) {
                    dialog.setNegativeButton(getString(R.string.text_not_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            signalSplashLoaded(true);
                        }
                    });
                }
                dialog.setPositiveButton(getString(R.string.text_update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        downloadAndInstallUpdate(url, size, versionName);
                    }
                });
                // Returning true consumes every key so the dialog ignores them, except back, which
                // hides the loader, dismisses and asks the listener to close the app.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            PPSplashLoaderView loader = (PPSplashLoaderView) getView().findViewById(R.id.loader);
                            loader.setVisibility(View.INVISIBLE);
                            TextView text = (TextView) getView().findViewById(R.id.splash_loading_text);
                            text.setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                            if (listener != null)
                                listener.closeApplication();
                        }
                        return true;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Shown after a failed download; it has only a retry button and back closes the app. It
     * touches views directly, so it must run on the UI thread, as the download callback ensures.
     */
    public void downloadRetry(final String url, final String size, final String versionName) {
        PPSplashLoaderView loader = (PPSplashLoaderView) getView().findViewById(R.id.loader);
        loader.setVisibility(View.INVISIBLE);
        TextView text = (TextView) getView().findViewById(R.id.splash_loading_text);
        text.setVisibility(View.INVISIBLE);
        mHandler.removeMessages(DISPLAY_ALERT);
        PPCustomDialog dialog = new PPCustomDialog(getActivity());
        dialog.setMessage(getString(R.string.update_error_message));
        dialog.setTitle(getString(R.string.update_application_header, size));
        dialog.setIcon(R.drawable.icon);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.update_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadAndInstallUpdate(url, size, versionName);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    PPSplashLoaderView loader = (PPSplashLoaderView) getView().findViewById(R.id.loader);
                    loader.setVisibility(View.INVISIBLE);
                    TextView text = (TextView) getView().findViewById(R.id.splash_loading_text);
                    text.setVisibility(View.INVISIBLE);
                    dialog.dismiss();
                    if (listener != null)
                        listener.closeApplication();
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Shows a horizontal progress dialog and starts MBDownloadFileFromURL on the update URL,
     * writing to the path from PPUtils; the callback drives the dialog.
     */
    public void downloadAndInstallUpdate(final String url, final String size, final String versionName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PPSplashLoaderView loader = (PPSplashLoaderView) getView().findViewById(R.id.loader);
                loader.setVisibility(View.INVISIBLE);
                TextView text = (TextView) getView().findViewById(R.id.splash_loading_text);
                text.setVisibility(View.INVISIBLE);
                final PPCustomProgressDialog dialog = new PPCustomProgressDialog(getActivity());
                dialog.setMessage(getString(R.string.text_download_update));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setTitle(getString(R.string.update_application_header, size));
                dialog.setIcon(R.drawable.icon);
                dialog.setCancelable(false);
                dialog.show();
                final String localPath = PPUtils.getLocalApplicationUpdatePath();
                // The listener returns true for every key, back included, so the progress dialog
                // cannot be dismissed until the download ends.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return true;
                    }
                });
                // localPath is captured once so the install, the stored setting and the downloaded
                // file all refer to the same location.
                new MBDownloadFileFromURL(localPath, new MBFileDownloadCallback() {
                    @Override
                    public void start(int filesize) {
                        // The reported file size becomes the bar maximum, so later progress values
                        // are read against it.
                        dialog.setMax(filesize);
                    }

                    @Override
                    public void progress(final int progress) {
                        // Progress is posted to the UI thread because the dialog may only be
                        // updated there.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void done(boolean downloadOk) {
                        if (downloadOk) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                            try {
                                // get() blocks this callback's thread until the foreground check
                                // returns its result.
                                boolean isInForeground = new MBForegroundCheckTask().execute(getActivity()).get();
                                if (isInForeground) {
                                    TextView text = (TextView) getView().findViewById(R.id.splash_loading_text);
                                    text.setText(getString(R.string.update_preparing));
                                    text.setVisibility(View.VISIBLE);
                                    PPUtils.installUpdate(getActivity(), localPath);
                                } else {
                                    // In the background the path is only saved; onStart installs
                                    // it when the app is next started.
                                    MBUtils.storeSetting(getActivity(), PPConstants.PP_PREFS, PPConstants.STORED_UPDATE_APK, localPath);
                                }
                            } catch (final ExecutionException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            } catch (final InterruptedException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }
                        } else {
                            // Clears any earlier stored path so onStart does not try to install a
                            // partial or stale file.
                            MBUtils.removeSetting(getActivity(), PPConstants.PP_PREFS, PPConstants.STORED_UPDATE_APK);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    // Runs after the dismiss on the UI thread, which downloadRetry
                                    // needs because it builds views directly.
                                    downloadRetry(url, size, versionName);
                                }
                            });
                        }
                    }

                    @Override
                    public void error(Exception e) {
                        // Only logs to Crashlytics; the dialog and the retry flow are handled in
                        // done.
                        Crashlytics.logException(e);
                    }
                }).execute(url);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Publishes the install event to Facebook in the background on every resume.
        Settings.publishInstallAsync(getActivity(), "YOUR_FACEBOOK_APP_ID");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void close() {
        // commitAllowingStateLoss lets the removal go through even after onSaveInstanceState,
        // where commit() would throw; the change may be lost if the activity is later restored.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void handleNoInternet() {
        showNoInternetDialog();
    }

    /**
     * Expects URL-encoded JSON such as
     * {"update_info":{"update_message":"...","apk_download_url":"...","apk_file_size_mb":12,"version_name":"..."},"update_compulsory":true}.
     * getDouble then String.valueOf turns 12 into "12.0". URLDecoder also turns any '+' into a
     * space.
     */
    @Override
    public void updateApplication(String jsonData) {
        try {
            final String jsonDataDecoded = URLDecoder.decode(jsonData, "UTF-8");
            JSONObject jsonObject = new JSONObject(jsonDataDecoded);
            System.out.println(jsonObject);
            JSONObject updateInfo = jsonObject.getJSONObject(UPDATE_INFO);
            final String updateMessage = updateInfo.getString(UPDATE_MESSAGE);
            final String url = updateInfo.getString(UPDATE_APK_DOWNLOAD_URL);
            final String size = String.valueOf(updateInfo.getDouble(UPDATE_APK_FILE_SIZE_MB));
            final String versionName = updateInfo.getString(UPDATE_VERSION_NAME);
            boolean force = jsonObject.getBoolean(UPDATE_COMPULSORY);
            showUpdateDialog(updateMessage, url, size, versionName, force);
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
