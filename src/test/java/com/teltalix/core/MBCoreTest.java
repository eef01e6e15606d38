/*
 * Tests three parts of the core library under Robolectric. A launcher broadcast must switch
 * console logging, network logging and the log level. The URL handler must download its patterns
 * from a local HTTP server and then sort URLs by them. The external trigger must turn custom
 * schemes into intents that open outside the WebView. The pattern tests keep their loopback server
 * in the server field, and tearDown stops it after each test.
 */
package com.teltalix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.teltalix.core.trigger.MBExecuteExternalTriggerHandler;
import com.teltalix.core.trigger.TriggerStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MBCoreTest {

    /**
     * Action of the broadcast whose extras set console logging, log level, network logging and the
     * network target.
     */
    private static final String SET = "com.teltalix.launcher.set";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Draining the main looper makes the receivers run before the test goes on to log and
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the given body as the pattern file on this machine. */
    private String servePatterns(String body) throws Exception {
        // Port 0 takes a free port, and backlog 0 leaves the backlog to the system. Each request
        // gets a 200 with the body's exact UTF-8 length, and the returned URL uses localhost and
        // that port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/patterns.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/patterns.json";
    }

    @Test
    public void theLauncherBroadcastSwitchesLogging() throws Exception {
        // This loopback listener stands in for the network log target; the broadcast passes its
        // port as an int extra and all other extras as strings.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            broadcast(new Intent(SET).putExtra("console", "true").putExtra("loglevel", "info")
                    .putExtra("network", "true").putExtra("ip", "localhost").putExtra("port", listener.getLocalPort()));
            // At level info, the debug call is dropped and only the info call reaches the console.
            MBLog.d("Switches", "below the level");
            MBLog.i("Switches", "at the level");

            List<ShadowLog.LogItem> console = ShadowLog.getLogsForTag("Switches");
            assertEquals(1, console.size());
            // The console text ends in "] at the level", so a bracketed prefix comes before the
            // message.
            assertTrue(console.get(0).msg.endsWith("] at the level"));
            listener.setSoTimeout(10000);
            try (Socket connection = listener.accept()) {
                String line = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // Each network line holds the tag, level 2 for info, the source file and line, the
                // fully qualified method, and then the message.
                assertTrue(line, line.matches("Switches 2 MBCoreTest\\.java:\\d+ com\\.teltalix\\.core\\.MBCoreTest\\."
                        + "theLauncherBroadcastSwitchesLogging\\(\\) at the level"));
            }

            // With logging off and both outputs disabled, even an error call adds no console
            // entry, so the count stays at 1.
            broadcast(new Intent(SET).putExtra("console", "false").putExtra("loglevel", "off").putExtra("network", "false"));
            MBLog.e("Switches", "off");
            assertEquals(1, ShadowLog.getLogsForTag("Switches").size());
            assertFalse(MBLog.getLogLevel().isOn());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownLogLevelIsRefused() {
        // fromString throws IllegalArgumentException for a name it does not know.
        MBLog.LogLevel.fromString("loud");
    }

    @Test
    public void theUrlHandlerLoadsItsPatternsAndClassifiesUrls() throws Exception {
        // remove_splash_callback holds two prefixes separated by ";", and fullscreen_urls holds
        // one fragment. The success callback gets true once the patterns are loaded, and the test
        // waits at most 10 s for it. The error handler is null here.
        String url = servePatterns("{\"remove_splash_callback\":\"done:;finish:\",\"fullscreen_urls\":\"/video/\"}");
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        MBURLHandler handler = new MBURLHandler(url, new GCallback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                done.complete(success);
            }
        }, null);
        assertTrue(done.get(10, TimeUnit.SECONDS));

        // "finish:now" begins with "finish:", so the result is REMOVE_SPLASH, with the matched
        // prefix as its key.
        MBURLHandler.CheckResult finish = handler.check("finish:now");
        assertEquals(MBURLHandler.UrlType.REMOVE_SPLASH, finish.type);
        assertEquals("finish:", finish.key);
        assertEquals(MBURLHandler.UrlType.FULLSCREEN_URL, handler.check("http://localhost/video/1").type);
        // This URL contains "finish:" but does not begin with it, and it is expected to be
        // NORMAL_URL. The "/video/" fragment, by contrast, matches inside a URL.
        assertEquals(MBURLHandler.UrlType.NORMAL_URL, handler.check("http://localhost/finish:").type);
    }

    @Test
    public void aPatternFileThatCannotBeReadGoesToTheErrorHandler() throws Exception {
        String url = servePatterns("not json");
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // The error handler can be called off the test thread, so the errors go into a list that
        // allows concurrent adds.
        List<Exception> errors = new CopyOnWriteArrayList<>();
        new MBURLHandler(url, new GCallback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                done.complete(success);
            }
        }, new GCallback<Exception>() {
            @Override
            public void callback(Exception error) {
                errors.add(error);
            }
        });
        // Text that is not JSON makes the success callback get false and hands exactly one
        // exception to the error handler.
        assertFalse(done.get(10, TimeUnit.SECONDS));
        assertEquals(1, errors.size());
    }

    @Test
    public void theExternalTriggerOpensLinksOutsideTheWebView() {
        // A fully set up activity lets its shadow record the activities it starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView view = new WebView(activity);
        MBExecuteExternalTriggerHandler handler = new MBExecuteExternalTriggerHandler();

        assertEquals(TriggerStatus.CONSUMED, handler.handle("mobengaexternal://example.com/a", activity, view));
        assertEquals(Uri.parse("http://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(TriggerStatus.CONSUMED, handler.handle("mobengaexternals://example.com/a", activity, view));
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(TriggerStatus.CONTINUE, handler.handle("http://example.com/a", activity, view));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
