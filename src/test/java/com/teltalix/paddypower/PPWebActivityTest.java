/*
 * Robolectric tests of the web activity. They cover what it loads and which cookie it sets at
 * launch, how it copes with no network, override URLs and a page that never answers, and how it
 * handles URLs the page requests. They also follow the update flow through dialog, download,
 * install and retry, and check the back key, streams and the analytics logged while the app is in
 * the foreground. Pages talk to the activity by URL: page() passes a URL to the WebViewClient the
 * way the WebView would. Every started activity is recorded so that tearDown can close down the
 * ones still alive.
 */
package com.teltalix.paddypower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;
import com.synovia.collector.Collector;
import com.teltalix.core.MBUtils;
import com.teltalix.paddypower.custom.PPCustomDialog;
import com.teltalix.paddypower.custom.PPCustomProgressDialog;
import com.teltalix.paddypower.custom.PPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PPWebActivityTest {

    /**
     * MIME type every install intent must carry.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers are recorded here, so activities from failed tests get shut down too.
     */
    private final List<ActivityController<PPWebActivity>> launched = new ArrayList<>();
    /**
     * Counts every request to the APK handler, whether answered 404 or 200. The counter is updated
     * on the server's thread and read by the test.
     */
    private final AtomicInteger apkRequests = new AtomicInteger();
    private Collector collector;
    private HttpServer apkServer;

    @Before
    public void setUp() throws Exception {
        // The collector returned here is stopped in tearDown, after the activities.
        collector = Device.prepare("{}");
    }

    @After
    public void tearDown() {
        for (ActivityController<PPWebActivity> controller : launched) {
            // Activities a test has already destroyed are skipped, so no activity is taken through
            // its lifecycle twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        collector.stop();
        if (apkServer != null) {
            apkServer.stop(0);
        }
    }

    /**
     * Returns without waiting for a page load; launch below adds that wait.
     */
    private ActivityController<PPWebActivity> start(Intent extras) {
        ActivityController<PPWebActivity> controller = Device.launch(extras);
        launched.add(controller);
        return controller;
    }

    /** Starts the app and waits for the page to load. */
    private PPWebActivity launch(Intent extras) throws Exception {
        PPWebActivity activity = start(extras).get();
        // Asserting the wait's result makes a page that never loads fail here rather than in a
        // later assertion.
        assertTrue(Device.waitFor(() -> loadedUrl(activity) != null));
        return activity;
    }

    private static WebView webView(PPWebActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String loadedUrl(PPWebActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private String host() {
        return app.getString(R.string.host);
    }

    /**
     * Reads the cookie stored for url, strips the leading "X_MB_NATIVE=" and URL-decodes the
     * remaining JSON. A missing cookie, or any other cookie listed first, ends in an
     * AssertionError.
     */
    private static JSONObject cookie(String url) {
        try {
            String cookie = CookieManager.getInstance().getCookie(url);
            return new JSONObject(URLDecoder.decode(cookie.substring("X_MB_NATIVE=".length()), "UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The page asks for a URL, as the WebView would report it. */
    private static boolean page(PPWebActivity activity, String url) {
        WebView webView = webView(activity);
        // The result says whether the client claimed the URL. Idling the looper runs whatever the
        // handling posted to the main thread before the test checks it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String update(boolean compulsory, String apkUrl) throws Exception {
        return "mobengaupgrade://" + URLEncoder.encode("{\"update_info\":{\"update_message\":\"Faster bets\","
                + "\"apk_download_url\":\"" + apkUrl + "\",\"apk_file_size_mb\":12.5,\"version_name\":\"5.1.0\"},"
                + "\"update_compulsory\":" + compulsory + "}", "UTF-8");
    }

    /** Serves a 3000 byte APK on this machine, answering 404 to the first failures requests. */
    private String serveApk(int failures) throws Exception {
        apkServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The first `failures` requests get a 404 with no body (length -1), and later ones get 200
        // with 3000 zero bytes. With serveApk(1), for example, request 1 gets 404 and request 2
        // gets the APK.
        apkServer.createContext("/app.apk", exchange -> {
            byte[] apk = new byte[3000];
            if (apkRequests.incrementAndGet() <= failures) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, apk.length);
                exchange.getResponseBody().write(apk);
            }
            exchange.close();
        });
        apkServer.start();
        return "http://localhost:" + apkServer.getAddress().getPort() + "/app.apk";
    }

    /** Shows the update dialog and presses Update. */
    private PPWebActivity downloadUpdate(String apkUrl) throws Exception {
        PPWebActivity activity = launch(null);
        // The update URL must be claimed, and pressing OK must replace the update dialog with the
        // progress dialog.
        assertTrue(page(activity, update(false, apkUrl)));
        ShadowDialog.getLatestDialog().findViewById(R.id.customdialog_okbutton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PPCustomProgressDialog);
        return activity;
    }

    @Test
    public void launchShowsTheSplashAndLoadsTheHostWithTheCookie() throws Exception {
        PPWebActivity activity = launch(null);
        // While the page loads, the activity is held in portrait and the splash loader and its
        // text are visible.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loader).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_loading_text).getVisibility());

        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // The loaded URL is the host, then the url_parameters string, then "&udid=" and the
        // advertising ID. The cookie carries OS, SDK level, version name and code, SkipUpdateCheck
        // false and the same ID.
        assertEquals(host() + app.getString(R.string.url_parameters) + "&udid=" + adId, loadedUrl(activity));
        JSONObject cookie = cookie(host());
        assertEquals("Android", cookie.getJSONObject("Device").getString("OS"));
        assertEquals(Build.VERSION.SDK_INT, cookie.getJSONObject("Device").getInt("Version"));
        assertEquals(BuildConfig.VERSION_NAME, cookie.getString("Version"));
        assertEquals(BuildConfig.VERSION_CODE, cookie.getInt("Versioncode"));
        assertFalse(cookie.getBoolean("SkipUpdateCheck"));
        assertEquals(adId, cookie.getString("AdID"));
    }

    @Test
    public void theWebViewKeepsToTheVisibleWindowFrame() throws Exception {
        WebView webView = webView(launch(null));
        Rect visible = new Rect();
        webView.getWindowVisibleDisplayFrame(visible);
        // The height must be positive so that a zero-height frame cannot pass the equality check.
        assertTrue(visible.height() > 0);
        assertEquals(visible.height(), webView.getLayoutParams().height);
    }

    @Test
    public void withoutAnAdvertisingIdThePageIsToldError() throws Exception {
        // Removing the services package makes the advertising ID unavailable, and "error" is then
        // sent in both the URL and the cookie.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        PPWebActivity activity = launch(null);
        assertTrue(loadedUrl(activity).endsWith("&udid=error"));
        assertEquals("error", cookie(host()).getString("AdID"));
    }

    @Test
    public void anOverrideUrlIsStoredAndLoadedOnTheNextStarts() throws Exception {
        // The override is announced in a toast, loaded with "/?native=1&udid=" appended, and
        // stored in the preferences. The second launch has no extra but loads the stored URL.
        PPWebActivity first = launch(new Intent().putExtra(PPConstants.OVERRIDE_WEB_APP_URL, "http://localhost:8081"));
        assertEquals("Using override url: http://localhost:8081", ShadowToast.getTextOfLatestToast());
        assertTrue(loadedUrl(first).startsWith("http://localhost:8081/?native=1&udid="));
        assertEquals("http://localhost:8081", MBUtils.readSetting(app, PPConstants.PP_PREFS, PPConstants.STORED_PP_OVERRIDE_URL));

        PPWebActivity next = launch(null);
        assertTrue(loadedUrl(next).startsWith("http://localhost:8081/?native=1&udid="));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anInvalidOverrideUrlIsRefused() {
        // An override that is not a URL throws IllegalArgumentException out of the activity start.
        start(new Intent().putExtra(PPConstants.OVERRIDE_WEB_APP_URL, "not a url"));
    }

    @Test
    public void withoutInternetThePleaseConnectDialogRetries() throws Exception {
        // Offline, the activity shows the please-connect alert and loads nothing. Once the network
        // is back, the positive button retries and the page loads.
        Device.connect(false);
        PPWebActivity activity = start(null).get();
        assertTrue(Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_pleaseconnect), shadowOf(dialog).getMessage().toString());
        assertNull(loadedUrl(activity));

        Device.connect(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> loadedUrl(activity) != null));
    }

    @Test
    public void thePageRemovesTheSplash() throws Exception {
        PPWebActivity activity = launch(null);
        // This js-frame URL must take the splash loader out of the view hierarchy, so findViewById
        // returns null.
        page(activity, "js-frame:data;animationAction=execute;");
        assertNull(activity.findViewById(R.id.loader));
    }

    @Test
    public void anUpdateCanBePutOffUnlessItIsCompulsory() throws Exception {
        PPWebActivity activity = launch(null);
        // A compulsory update offers no abort button. The dialog is dismissed so the next update
        // dialog becomes the latest one.
        assertTrue(page(activity, update(true, "http://localhost/app.apk")));
        Dialog compulsory = ShadowDialog.getLatestDialog();
        assertNull(compulsory.findViewById(R.id.customdialog_abortbutton));
        compulsory.dismiss();

        assertTrue(page(activity, update(false, "http://localhost/app.apk")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PPCustomDialog);
        // The title is filled with the size "12.5", and the abort button reads not-now. Pressing
        // it makes the cookie carry SkipUpdateCheck true, which may happen after the click, so the
        // test waits for it.
        assertEquals(app.getString(R.string.update_application_header, "12.5"), text(dialog, R.id.customdialog_title));
        assertEquals("Faster bets", text(dialog, R.id.customdialog_message));
        assertEquals(app.getString(R.string.text_not_now), text(dialog, R.id.customdialog_abortbutton));
        dialog.findViewById(R.id.customdialog_abortbutton).performClick();
        assertTrue(Device.waitFor(() -> cookie(host()).optBoolean("SkipUpdateCheck")));
    }

    @Test
    public void anUpdateIsDownloadedAndInstalledInTheForeground() throws Exception {
        // With no failures, the test waits for an activity start. The APK must hold 3000 bytes,
        // and the progress text shows 3000 bytes as "3.0 kB", that is 1000 bytes per kB.
        PPWebActivity activity = downloadUpdate(serveApk(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Device.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));

        File apk = new File(PPUtils.getLocalApplicationUpdatePath());
        assertEquals(3000, apk.length());
        assertEquals("3.0 kB / 3.0 kB", text(progress, R.id.customprogressdialog_text));
        // The install is a VIEW intent of the APK type on the file's Uri, and starting it finishes
        // the activity.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theProgressDialogTakesItsMaximumBeforeItIsShown() {
        // A maximum set before show must reach the progress bar, so that 1500 of 3000 reads "1.5
        // kB / 3.0 kB".
        PPCustomProgressDialog dialog = new PPCustomProgressDialog(start(null).get());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(3000);
        dialog.show();
        dialog.setProgress(1500);
        assertEquals(3000, ((ProgressBar) dialog.findViewById(R.id.customprogressdialog_progressbar)).getMax());
        assertEquals("1.5 kB / 3.0 kB", text(dialog, R.id.customprogressdialog_text));
    }

    @Test
    public void anUpdateDownloadedInTheBackgroundIsInstalledOnTheNextStart() throws Exception {
        // A process importance of cached makes the app count as in the background. The download
        // then only stores the APK path in the preferences instead of starting the install.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        PPWebActivity activity = downloadUpdate(serveApk(0));
        String path = PPUtils.getLocalApplicationUpdatePath();
        assertTrue(Device.waitFor(() -> path.equals(MBUtils.readSetting(app, PPConstants.PP_PREFS, PPConstants.STORED_UPDATE_APK))));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // The next start launches the install at once, clears the stored path and finishes.
        PPWebActivity next = start(null).get();
        Intent install = shadowOf(next).getNextStartedActivity();
        assertEquals(APK_TYPE, install.getType());
        assertEquals(Uri.fromFile(new File(path)), install.getData());
        assertNull(MBUtils.readSetting(app, PPConstants.PP_PREFS, PPConstants.STORED_UPDATE_APK));
        assertTrue(next.isFinishing());
    }

    @Test
    public void aFailedDownloadOffersARetryThatDownloadsAgain() throws Exception {
        // With one failure, the first download gets a 404 and leads to the retry dialog. Pressing
        // retry downloads again, so there are exactly 2 requests and the second one starts the
        // install.
        PPWebActivity activity = downloadUpdate(serveApk(1));
        assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PPCustomDialog));
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.update_error_message), text(retry, R.id.customdialog_message));
        assertEquals(app.getString(R.string.update_retry), text(retry, R.id.customdialog_okbutton));

        retry.findViewById(R.id.customdialog_okbutton).performClick();
        assertTrue(Device.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(2, apkRequests.get());
        assertEquals(APK_TYPE, shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void theBackKeyOnTheUpdateDialogClosesTheApp() throws Exception {
        PPWebActivity activity = launch(null);
        page(activity, update(false, "http://localhost/app.apk"));
        // Pressing the back key on the non-compulsory update dialog finishes the activity.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localyticsCallsOfThePageReachLocalytics() throws Exception {
        PPWebActivity activity = launch(null);
        // "tagEvent=Bet#stake#5" is logged as event Bet with attributes {stake=5}, and tagScreen
        // logs the screen name. A tagEvent with no value is instead reported, with its quoted URL,
        // under the Crashlytics tag.
        page(activity, "js-frame:localytics;tagEvent=Bet#stake#5");
        page(activity, "js-frame:localytics;tagScreen=Home");
        page(activity, "js-frame:localytics;tagEvent");

        assertTrue(logs("Localytics").contains("tagEvent Bet {stake=5}"));
        assertTrue(logs("Localytics").contains("tagScreen Home"));
        assertTrue(logs("Crashlytics").contains("Localytics url \"js-frame:localytics;tagEvent\""));
    }

    @Test
    public void externalLinksOpenOutsideTheApp() throws Exception {
        PPWebActivity activity = launch(null);
        // Same scheme mapping as the core trigger: mobengaexternal to http, mobengaexternals to
        // https.
        page(activity, "mobengaexternal://example.com/page");
        assertEquals(Uri.parse("http://example.com/page"), shadowOf(activity).getNextStartedActivity().getData());
        page(activity, "mobengaexternals://example.com/page");
        assertEquals(Uri.parse("https://example.com/page"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void streamsOpenInAPlayer() throws Exception {
        PPWebActivity activity = launch(null);
        WebView webView = webView(activity);
        // A page starting on an .m3u8 URL is handed to a VIEW intent on that URI.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost/live.m3u8", null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse("http://localhost/live.m3u8"), player.getData());
    }

    @Test
    public void theBackKeyGoesBackInTheWebView() throws Exception {
        PPWebActivity activity = launch(null);
        // Two history entries make going back possible. The back key is consumed, calls goBack
        // once and leaves the activity running.
        shadowOf(webView(activity)).pushEntryToHistory(loadedUrl(activity));
        shadowOf(webView(activity)).pushEntryToHistory(host() + "next");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSplashWithoutAnswerOffersToRetry() throws Exception {
        launch(null);
        // Advancing 100 s with no page answer brings up the could-not-connect alert. Cookies are
        // cleared so that the wait below can only pass once the retry sets the cookie again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_couldnotconnecttoserver), shadowOf(dialog).getMessage().toString());

        CookieManager.getInstance().removeAllCookies(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> CookieManager.getInstance().getCookie(host()) != null));
    }

    @Test
    public void analyticsRunWhileTheAppIsInTheForeground() throws Exception {
        ActivityController<PPWebActivity> controller = start(null);
        // Start-up logs exactly one AppLaunch screen view hit carrying cd1, a session open and
        // upload, and, as the first entry under its tag, a publishInstall entry.
        List<String> launches = logs("GAv4").stream().filter(hit -> hit.contains("t=screenview") && hit.contains("cd=AppLaunch")).collect(Collectors.toList());
        assertEquals(1, launches.size());
        assertTrue(launches.get(0).contains("cd1="));
        assertTrue(logs("Localytics").containsAll(List.of("openSession", "upload")));
        assertTrue(logs("Facebook").get(0).startsWith("publishInstall"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        // 240 s in the foreground yields exactly one heartbeat hit.
        assertEquals(1, logs("GAv4").stream().filter(hit -> hit.contains("ec=Heartbeat")).count());

        controller.pause();
        // Pausing closes the session, and the heartbeat count stays at 1 through 480 s more of
        // looper time.
        assertTrue(logs("Localytics").contains("closeSession"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(480));
        assertEquals(1, logs("GAv4").stream().filter(hit -> hit.contains("ec=Heartbeat")).count());
    }
}
