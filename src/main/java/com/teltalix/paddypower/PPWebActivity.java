/*
 * Hosts a full-screen web app in a WebView behind a splash fragment, and ties crash reporting and
 * analytics sessions to the activity lifecycle. onCreate either hands a previously downloaded
 * update package to the installer or sets up the WebView and adds the splash. When the splash
 * reports that it has loaded, a URL handler is built once. startPreload then picks a target URL,
 * writes a device cookie and fetches the advertising ID, and only after that loads the page on the
 * UI thread. Page navigations pass through shouldOverrideUrlLoading, which matches them against
 * registered prefixes to close the splash, start an update, forward analytics tags or open
 * external links.
 */
package com.teltalix.paddypower;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.facebook.Settings;
import com.synovia.apptracker.SynoviaAppTrackerTracker;
import com.synovia.apptracker.SynoviaTracker;
import com.localytics.android.AnalyticsListener;
import com.localytics.android.Localytics;
import com.teltalix.core.GCallback;
import com.teltalix.core.GCallbackErrorHandling;
import com.teltalix.core.MBAnalytics;
import com.teltalix.core.MBCookieHelper;
import com.teltalix.core.MBFragmentActivity;
import com.teltalix.core.MBLog;
import com.teltalix.core.MBURLHandler;
import com.teltalix.core.MBUtils;
import com.teltalix.paddypower.custom.AndroidBug5497Workaround;
import com.teltalix.paddypower.custom.PPUtils;
import com.teltalix.paddypower.interfaces.ILocalyticsCallback;
import com.teltalix.paddypower.interfaces.IPPSplash;
import com.teltalix.paddypower.interfaces.IPPSplashEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PPWebActivity extends MBFragmentActivity implements IPPSplashEventListener
{

	/**
	 * Assigned only in initializeWebView, so it stays null when onCreate takes the update branch;
	 * onKeyDown checks for that.
	 */
	private WebView _webView;
	private IPPSplash splashScreen;
	/**
	 * Built on the first onSplashLoaded call and reused afterwards; shouldOverrideUrlLoading reads
	 * it for every navigation.
	 */
	private MBURLHandler mUrlHandler;
	private SynoviaTracker synoviaTracker;
	/**
	 * Filled by setupCookie's advertising-ID callback before the load URL is built, and set to
	 * "error" when the lookup fails.
	 */
	private String advertisementID = "";
	/**
	 * Only ever switched to true, by onSplashLoaded, and copied into the native cookie.
	 */
	private boolean skipUpdateCheck = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Logging is configured first so that every later MBLog call uses this tag and level.
		MBLog.setDefaultTag(BuildConfig.LOG_TAG);
		MBLog.setConsoleLoggingEnabled(BuildConfig.LOG_CONSOLE_ENABLED);
		MBLog.setLogLevel(BuildConfig.LOG_LEVEL);

		Crashlytics.start(this);

		// An analytics setup failure is logged and does not stop the activity from starting.
		try
		{
			MBAnalytics.INSTANCE.create(this, getString(R.string.analytics_app_name));

			Localytics.integrate(this);

			Localytics.addAnalyticsListener(new AnalyticsListener()
			{
				@Override
				public void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume)
				{

				}

				@Override
				public void localyticsSessionDidOpen(boolean isFirst, boolean isUpgrade, boolean isResume)
				{

				}

				@Override
				public void localyticsSessionWillClose()
				{

				}

				@Override
				public void localyticsDidTagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease)
				{

				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Crashlytics.logException(e);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature must run before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Boolean.parseBoolean yields true only for "true" in any case, so any other resource
		// value locks the screen to portrait.
		if (!Boolean.parseBoolean(getString(R.string.allow_landscape)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.main);

		String updateApkUrl = MBUtils.readSetting(this, PPConstants.PP_PREFS, PPConstants.STORED_UPDATE_APK);

		// The web UI is built only when no update path is stored or the stored file no longer
		// exists; otherwise the pending package is installed.
		if (updateApkUrl == null || !(new File(updateApkUrl)).exists())
		{
			PPUtils.deleteUpdateFileIfExist();

			FragmentManager fragMan = getSupportFragmentManager();
			FragmentTransaction fragTransaction = fragMan.beginTransaction();

			// The WebView is configured before the splash is added, so the onSplashLoaded to
			// startPreload path finds it ready.
			initializeWebView();

			splashScreen = (PPSplashFragment) Fragment.instantiate(this, PPSplashFragment.class.getName());
			fragTransaction.add(android.R.id.content, (PPSplashFragment) splashScreen);

			fragTransaction.commit();
		}
		else
		{
			PPUtils.installUpdate(this, updateApkUrl);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		AndroidBug5497Workaround.assistActivity(this);
		// Synovia tracking
		try
		{
			// A non-numeric resource value throws NumberFormatException, which is caught and
			// logged, and the tracker then stays null.
			int applicationId = Integer.parseInt(getString(R.string.synovia_application_id));
			synoviaTracker = SynoviaAppTrackerTracker.getTracker(this.getApplicationContext(), applicationId);
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// The tracker may be null if creating it in onStart failed.
			if (synoviaTracker != null)
				synoviaTracker.stop();
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/*

				        Initialize URL callback and setup with patterns

	 */
	private MBURLHandler initializeUrlHandler(final GCallback<Boolean> callback)
	{
		String overrideURL = getAppLauncherUrl();
		if (overrideURL == null)
			overrideURL = getStoredOverrideUrl();
		else
			storeOverrideUrl(overrideURL);

		// The caller's callback is passed to the handler (from onSplashLoaded it runs startPreload
		// on the UI thread); exceptions the handler reports are printed and sent to Crashlytics.
		MBURLHandler urlHandler = new MBURLHandler(null, callback, new GCallback<Exception>()
		{
			@Override
			public void callback(Exception error)
			{
				error.printStackTrace();
				Crashlytics.logException(error);
			}
		});

		// Each prefix maps to a type; shouldOverrideUrlLoading strips the matched key from the URL
		// before using the rest.
		urlHandler.register("js-frame:" + "data;animationAction=execute;", MBURLHandler.UrlType.REMOVE_SPLASH);
		urlHandler.register(PPConstants.UPDATE_URL_SCHEME, MBURLHandler.UrlType.UPGRADE_APPLICATION);
		urlHandler.register(LocalyticsHelper.LOCALYTICS_URL_SCHEME, MBURLHandler.UrlType.LOCALYTICS);
		urlHandler.register(PPConstants.EXTERNAL_URL_SCHEME, MBURLHandler.UrlType.EXTERNAL_URL_HTTP);
		urlHandler.register(PPConstants.EXTERNAL_URL_SCHEME_S, MBURLHandler.UrlType.EXTERNAL_URL_HTTPS);

		return urlHandler;
	}

	private void initializeWebView()
	{
		_webView = (WebView) findViewById(R.id.webview);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);

		_webView.getSettings().setDomStorageEnabled(true);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// 1024 * 1024 * 8 = 8,388,608 bytes as the starting app cache limit;
		// onReachedMaxAppCacheSize raises it later.
		_webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		_webView.getSettings().setAppCachePath(appCachePath);
		_webView.getSettings().setAllowFileAccess(true);
		_webView.getSettings().setAppCacheEnabled(true);
		_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		_webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The result carries the matched type and the key prefix that matched.
				MBURLHandler.CheckResult result = mUrlHandler.check(url);

				switch (result.type)
				{
					case REMOVE_SPLASH:
						// After the splash closes, control falls through to return false, so the
						// WebView still loads the URL.
						if (splashScreen != null && splashScreen.isOpen())
							splashScreen.close();
						break;

					case UPGRADE_APPLICATION:
						// replaceFirst treats the key as a regular expression; the remainder after
						// the prefix is handed to the splash, and true stops the WebView from
						// loading it.
						url = url.replaceFirst(result.key, "");
						splashScreen.updateApplication(url);
						return true;

					case LOCALYTICS:
						try
						{
							// The payload after the prefix is parsed by LocalyticsHelper; any
							// failure is logged together with the full URL.
							String data = url.replaceFirst(result.key, "");
							LocalyticsHelper.handleRequest(data, new ILocalyticsCallback()
							{
								@Override
								public void tagEvent(String eventName, HashMap<String, String> values)
								{
									Localytics.tagEvent(eventName, values);
								}

								@Override
								public void tagEvent(String eventName)
								{
									Localytics.tagEvent(eventName);
								}

								@Override
								public void tagScreen(String screenName)
								{
									Localytics.tagScreen(screenName);
								}
							});
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Crashlytics.log("Localytics url \"" + url + "\"");
							Crashlytics.logException(e);
						}
						break;

					case EXTERNAL_URL_HTTP:
						_webView.stopLoading();
						Intent intent = new Intent(Intent.ACTION_VIEW,
						                                       Uri.parse(url.replace(PPConstants.EXTERNAL_URL_SCHEME, "http://")));
						view.getContext().startActivity(intent);
						break;

					case EXTERNAL_URL_HTTPS:
						_webView.stopLoading();
						Intent tempIntent = new Intent(Intent.ACTION_VIEW,
						                               Uri.parse(url.replace(PPConstants.EXTERNAL_URL_SCHEME_S, "https://")));
						view.getContext().startActivity(tempIntent);
						break;

					default:
						break;
				}

				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				MBLog.d("onPageStarted: " + url);

				// HLS playlists (.m3u8) and RTSP streams are handed to an external player through
				// ACTION_VIEW instead of being rendered in the WebView.
				if (url.contains(".m3u8") || url.contains("rtsp://"))
				{
					_webView.stopLoading();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				MBLog.d("onPageFinished: " + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				MBLog.d("onReceivedError: " + errorCode + " " + description);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				// The default implementation cancels the load
				super.onReceivedSslError(view, handler, error);
				MBLog.e("onReceivedSslError" + error.toString());
			}
		});

		_webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
			{
				// Each time the limit is reached the quota becomes twice the required size, so 10
				// MB required grants 20 MB.
				quotaUpdater.updateQuota(requiredStorage * 2);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				// When logging is on, JavaScript console output goes to MBLog with its level
				// mapped and true marks it handled; otherwise false leaves default handling.
				if (MBLog.getLogLevel().isOn())
				{
					MBLog.log(MBLog.LogLevel.fromWeb(consoleMessage.messageLevel()), consoleMessage
							.message(), "JavaScript");
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the web history first and falls back to the default behaviour only when there
		// is no page to go back to.
		if (_webView != null && (keyCode == KeyEvent.KEYCODE_BACK) && _webView.canGoBack())
		{
			_webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates a cookie with information on the device and application
	 */
	private void setupCookie(final String host, final GCallback<Void> callback)
	{
		//Creates the X_MB_NATIVE cookie. This cookie can be used from the web to determine if
		// this client app is in use
		final MBCookieHelper X_MB_NATIVE = new MBCookieHelper("X_MB_NATIVE", host);

		// Device details are nested as a map under the DEVICE key of the cookie.
		HashMap<String, Object> deviceProperties = new HashMap<String, Object>();
		deviceProperties.put(MBCookieHelper.OS, "Android");
		deviceProperties.put(MBCookieHelper.VERSION, MBUtils.getAndroidAPIVersion());
		X_MB_NATIVE.setValue(MBCookieHelper.DEVICE, deviceProperties);

		try
		{
			// If the package lookup fails, the version fields are left unset but the cookie is
			// still written.
			X_MB_NATIVE.setValue(MBCookieHelper.VERSION, MBUtils.getApplicationVersion(this));
			X_MB_NATIVE.setValue(MBCookieHelper.VERSIONCODE, MBUtils.getApplicationVersionCode(this));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		X_MB_NATIVE.setValue(MBCookieHelper.SKIP_UPDATE_CHECK, skipUpdateCheck);


		// The advertising ID arrives asynchronously; both the success and error paths write the
		// cookie and call the callback once, so the caller always proceeds.
		PPUtils.getAndroidAdvertisingId(this, new GCallbackErrorHandling<String>()
		{
			@Override
			public void onError(Exception error)
			{
				Crashlytics.logException(error);
				advertisementID = "error"; //Error -> send back "error"
				X_MB_NATIVE.setValue(MBCookieHelper.ADVERTISING_ID, "error");
				X_MB_NATIVE.writeCookie(PPWebActivity.this, true);

				callback.callback(null);
			}

			@Override
			public void callback(String result)
			{
				advertisementID = result;
				X_MB_NATIVE.setValue(MBCookieHelper.ADVERTISING_ID, result);
				X_MB_NATIVE.writeCookie(PPWebActivity.this, true);

				callback.callback(null);
			}
		});
	}

	private String getStoredOverrideUrl()
	{
		SharedPreferences settings = getSharedPreferences(PPConstants.PP_PREFS, MODE_PRIVATE);
		// Returns null when no override has been stored.
		return settings.getString(PPConstants.STORED_PP_OVERRIDE_URL, null);
	}

	private void storeOverrideUrl(String overrideURL)
	{
		SharedPreferences settings = getSharedPreferences(PPConstants.PP_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PPConstants.STORED_PP_OVERRIDE_URL, overrideURL);
		// commit writes synchronously, so the value is on disk before the method returns.
		editor.commit();
	}

	/*

				Start loading the web app. If a valid override URL is found load that instead.

	 */
	private void startPreload()
	{
		// Without a connection nothing is loaded and the splash shows its no-internet state.
		if (internetConnectionIsAvailable())
		{
			String tempOverrideURL = getAppLauncherUrl();
			if (tempOverrideURL == null)
				tempOverrideURL = getStoredOverrideUrl();
			else
				storeOverrideUrl(tempOverrideURL);

			final String overrideURL = tempOverrideURL;
			if (overrideURL != null)
			{
				setupCookie(overrideURL, new GCallback<Void>()
				{

					@Override
					public void callback(Void result)
					{
						// The cookie callback may arrive off the main thread, and WebView methods
						// must run on the UI thread.
						PPWebActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								MBUtils.showToast(PPWebActivity.this, "Using override url: " + overrideURL);
								_webView.loadUrl(overrideURL + "/?native=1&udid=" + advertisementID);
							}
						});
					}
				});
			}
			else
			{
				final String host = getString(R.string.host);
				final String parameters = getString(R.string.url_parameters);

				setupCookie(host, new GCallback<Void>()
				{
					@Override
					public void callback(Void result)
					{
						PPWebActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// With host "h", parameters "?x=1" and ID "abc" this loads
								// "h?x=1&udid=abc".
								_webView.loadUrl(host + parameters + "&udid=" + advertisementID);
							}
						});
					}
				});
			}
		}
		else
		{
			splashScreen.handleNoInternet();
		}
	}

	/*

					Set to open an override url instead of defined in strings.xml if set

	 */
	private String getAppLauncherUrl()
	{
		Intent inc = getIntent();
		String overrideWebAppUrl = null;

		// Returns null when the extra is absent; a present but null or invalid value throws
		// IllegalArgumentException up to the caller.
		if (inc.hasExtra(PPConstants.OVERRIDE_WEB_APP_URL))
		{
			overrideWebAppUrl = inc.getExtras().getString(PPConstants.OVERRIDE_WEB_APP_URL);
			if (overrideWebAppUrl == null || !URLUtil.isValidUrl(overrideWebAppUrl))
				throw new IllegalArgumentException("started with an non valid " + PPConstants.OVERRIDE_WEB_APP_URL +
						                                   "value: " + overrideWebAppUrl);
		}
		return overrideWebAppUrl;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reports an app install event through the Facebook SDK on every resume.
		com.facebook.Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");

		try
        {
			// Sessions open on resume and close on pause, with an upload at each step.
			MBAnalytics.INSTANCE.start();
			Localytics.openSession();
			Localytics.upload();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		try
		{
			MBAnalytics.INSTANCE.stop();
			Localytics.closeSession();
			Localytics.upload();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	@Override
	public void onSplashLoaded(boolean skipUpdateCheck)
	{
		// Once set, the flag is never cleared by later calls.
		if (skipUpdateCheck)
			this.skipUpdateCheck = true;

		// The first call builds the handler and preloading starts when it invokes its callback;
		// later calls start the preload directly.
		if (mUrlHandler == null)
		{
			mUrlHandler = initializeUrlHandler(new GCallback<Boolean>()
			{

				@Override
				public void callback(Boolean result)
				{
					PPWebActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							startPreload();
						}
					});
				}
			});
		}
		else
		{
			startPreload();
		}
	}

	@Override
	public void closeApplication()
	{
		// Lets the splash end the app by finishing this activity.
		finish();
	}
}
