/*
 * Calls the Java entry points in ALAndroid, ALNativeEdit and ALNativeBrowser directly and checks
 * what reaches the platform and what is reported back. Results handed back to the engine are read
 * from the log under the WelletroEngine tag, each message carrying a slot or request id and a
 * value, so tests wait on that log with waitFor while the main looper runs. Network tests start a
 * local HttpServer or WebSocketServer on a fixed loopback port and stop it in finally; the other
 * tests inspect views, intents and Robolectric shadows. Every test first launches MainActivity,
 * which several calls take as their context.
 */
package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.tw.miviza.games.oshirore.TestHost.idle;
import static com.tw.miviza.games.oshirore.TestHost.launch;
import static com.tw.miviza.games.oshirore.TestHost.log;
import static com.tw.miviza.games.oshirore.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tw.miviza.games.oshirore.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    /**
     * Every message logged under the WelletroEngine tag so far in this test, in order.
     */
    private static List<String> engine() {
        return log("WelletroEngine");
    }

    /**
     * Sends a 200 with a stated length that may differ from the body written, so a body shorter
     * than announced can be served.
     */
    private static void reply(HttpExchange ex, long announced, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, announced);
        ex.getResponseBody().write(body);
        ex.close(); // short of the announced length, this closes the connection
    }

    /** GET in chunks and a zero-length end, a 404, a short body, a POST with header lines. */
    @Test
    public void engineHttpReachesTheServerAndReportsBack() throws Exception {
        launch(MainActivity.class);
        List<String> posted = new CopyOnWriteArrayList<>();
        // Forty thousand zero bytes, enough that the body arrives in more than three reads.
        byte[] big = new byte[40000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18181), 0);
        // Each context serves one case: /big a full body, /short 5 bytes under an announced 100,
        // /post a recorded request; /missing has no context, so the server answers it with a 404.
        server.createContext("/big", ex -> reply(ex, big.length, big));
        server.createContext("/short", ex -> reply(ex, 100, "Hello".getBytes()));
        server.createContext("/post", ex -> {
            posted.add(ex.getRequestHeaders().getFirst("Content-Type") + " " + ex.getRequestHeaders().getFirst("X-Game")
                    + " " + new String(ex.getRequestBody().readAllBytes()));
            reply(ex, 2, "ok".getBytes());
        });
        server.start();
        try {
            String base = "http://127.0.0.1:18181";
            // The last argument is the request id that each logged result carries, so 0 to 3 tell
            // the four requests apart.
            ALAndroid.GetHttp(base + "/big", 0);
            ALAndroid.GetHttp(base + "/missing", 1);
            ALAndroid.GetHttp(base + "/short", 2);
            // Headers are passed as one CRLF-separated block of name: value lines, which the
            // server must receive as two separate headers.
            ALAndroid.PostHttp(base + "/post", "Content-Type: text/plain\r\nX-Game: 7".getBytes(), "score=5".getBytes(), 3);
            // Each request ends with one of these: ALReadBody with 0 closes a full read, and
            // ALRaiseError carries -10 for the missing path and -1 for the short body.
            waitFor("four HTTP results", () -> engine().containsAll(Arrays.asList(
                    "ALReadBody 0 0", "ALRaiseError 1 -10", "ALRaiseError 2 -1", "ALReadBody 3 0")));
        } finally {
            server.stop(0);
        }
        List<String> log = engine();
        // Status and size are reported before the body; the short body announces 100 and delivers
        // 5 bytes before its error.
        assertTrue(log.containsAll(Arrays.asList("ALSetStatusCode 0 200", "ALGetSize 0 40000", "ALGetSize 2 100", "ALReadBody 2 5", "ALSetStatusCode 3 200")));
        // Dropping the 13-character prefix "ALReadBody 0 " leaves each chunk size; the sizes, the
        // closing 0 included, must add up to exactly 40000.
        List<Integer> chunks = log.stream().filter(m -> m.startsWith("ALReadBody 0 ")).map(m -> Integer.valueOf(m.substring(13))).collect(Collectors.toList());
        assertTrue(chunks.size() > 3);
        assertEquals(40000, chunks.stream().mapToInt(Integer::intValue).sum());
        // A 404 is reported only through ALRaiseError, never through ALSetStatusCode, and a body
        // cut short never ends with a zero-length read.
        assertFalse(log.contains("ALSetStatusCode 1 404"));
        assertFalse(log.contains("ALReadBody 2 0"));
        // Content-Type and the custom header arrive as headers of their own, and the body arrives
        // as sent.
        assertEquals(Arrays.asList("text/plain 7 score=5"), posted);
    }

    /** Open, text, bytes and close come back by slot; the slot is freed and reused. */
    @Test
    public void engineWebSocketReportsBySlot() throws Exception {
        launch(MainActivity.class);
        // The latch holds the test until the server is listening, otherwise the client's connect
        // could be refused.
        CountDownLatch listening = new CountDownLatch(1);
        List<String> paths = new CopyOnWriteArrayList<>();
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 18182)) {
            @Override
            public void onOpen(WebSocket c, ClientHandshake h) {
                // Records the request path and at once sends one text message and one three-byte
                // binary message.
                paths.add(h.getResourceDescriptor());
                c.send("hello");
                c.send(new byte[] {1, 2, 3});
            }

            public void onClose(WebSocket c, int code, String reason, boolean remote) { }

            public void onMessage(WebSocket c, String message) { }

            public void onError(WebSocket c, Exception e) { }

            @Override
            public void onStart() {
                listening.countDown();
            }
        };
        // Address reuse lets the fixed port be bound again soon after an earlier run's server on
        // it was stopped.
        server.setReuseAddr(true);
        server.start();
        try {
            assertTrue(listening.await(10, TimeUnit.SECONDS));
            // CreateWebSocket puts the client in a slot, and GetWebSocket returns that same object
            // for the slot until it is closed.
            ALWebSocketClient client = ALAndroid.CreateWebSocket("ws://127.0.0.1:18182/game");
            int slot = client.GetIndex();
            assertSame(client, ALAndroid.GetWebSocket(slot));
            client.connect();
            // The byte message is sent last, so once it is logged the open and text callbacks have
            // been logged too.
            waitFor("the server's messages", () -> engine().contains("ALWebSocketOnByteMessage " + slot + " 3"));
            // Open, then text, then bytes with their length, each tagged with the slot, and
            // nothing else under the ALWebSocket prefix.
            assertEquals(Arrays.asList("ALWebSocketOnOpen " + slot, "ALWebSocketOnStringMessage " + slot + " hello",
                    "ALWebSocketOnByteMessage " + slot + " 3"), engine().stream().filter(m -> m.startsWith("ALWebSocket")).collect(Collectors.toList()));
            assertEquals(Arrays.asList("/game"), paths);
            client.close();
            waitFor("the close", () -> engine().contains("ALWebSocketOnClose " + slot));
            // The close callback frees the slot, so the lookup gives null.
            assertNull(ALAndroid.GetWebSocket(slot));

            ALWebSocketClient next = ALAndroid.CreateWebSocket("ws://127.0.0.1:18182/game");
            // A new client takes the slot just freed; RemoveWebSocket frees it again without any
            // connection having been made.
            assertEquals(slot, next.GetIndex());
            ALAndroid.RemoveWebSocket(next);
            assertNull(ALAndroid.GetWebSocket(slot));
        } finally {
            server.stop(1000);
        }
    }

    /** Typing and deleting are kept; a euro sign reverts; a newline reverts and hides the keyboard. */
    @Test
    public void textInputFiltersWhatIsTyped() {
        MainActivity activity = launch(MainActivity.class);
        // Returns a slot at once, while the EditText is added to the layout only when the main
        // looper runs, hence the idle.
        int slot = ALNativeEdit.CreateTextInput(activity, 10, 20, 300, 40, "", Color.BLACK, 24);
        idle();
        EditText edit = ALNativeEdit.GetEditText(slot);
        assertSame(ALActivity._AbsoluteLayout, edit.getParent());
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(edit, 0);

        edit.append("ab");
        assertEquals("ab", ALNativeEdit.GetTextInput(slot));
        // The euro sign is rejected: both the field and the stored text go back to "ab".
        edit.append("\u20ac");
        assertEquals("ab ab", edit.getText() + " " + ALNativeEdit.GetTextInput(slot));
        // Deleting the b is accepted and stored as well.
        edit.getText().delete(1, 2);
        assertEquals("a", ALNativeEdit.GetTextInput(slot));
        // A newline reverts the text to "a" and hides the keyboard shown above.
        edit.append("\n");
        assertEquals("a a", edit.getText() + " " + ALNativeEdit.GetTextInput(slot));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        ALNativeEdit.ReleaseTextInput(slot);
        idle();
        assertNull(edit.getParent());
        // The released slot is handed out again to the next input.
        assertEquals(slot, ALNativeEdit.CreateTextInput(activity, 0, 0, 10, 10, "", Color.BLACK, 24));
        // Releasing before the posted create has run must still leave no view behind.
        ALNativeEdit.ReleaseTextInput(slot); // before the create has run
        idle();
        assertEquals(1, ALActivity._AbsoluteLayout.getChildCount()); // the surface alone
    }

    /** The web view sits at its rect until released; browser and mail chooser intents. */
    @Test
    public void browserAndMailer() {
        MainActivity activity = launch(MainActivity.class);
        // Like the text input, the web view is attached only when the main looper runs.
        ALNativeBrowser.CreateBrowser(activity, 10, 20, 300, 200, "https://example.com/notice");
        idle();
        WebView web = ALNativeBrowser.GetWebView();
        assertSame(ALActivity._AbsoluteLayout, web.getParent());
        AbsoluteLayout.LayoutParams rect = (AbsoluteLayout.LayoutParams) web.getLayoutParams();
        // The rect becomes absolute layout params in the order x, y, width, height.
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(rect.x, rect.y, rect.width, rect.height));
        assertEquals("https://example.com/notice", shadowOf(web).getLastLoadedUrl());
        ALNativeBrowser.ReleaseBrowser();
        idle();
        assertNull(web.getParent());

        // OpenBrowser starts an ACTION_VIEW intent for the URL.
        ALAndroid.OpenBrowser(activity, "https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/news", view.getAction() + " " + view.getDataString());

        // The trailing comma in the cc string yields no empty entry, so "a,b," becomes two
        // addresses, while the bcc string becomes a single one.
        ALAndroid.OpenMailer(activity, "Hi", "to@example.com", "Body", "a@example.com,b@example.com,", "c@example.com");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent is wrapped in a chooser, with the SENDTO intent as its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Intent.ACTION_SENDTO, "mailto:to@example.com", "Hi", "Body", "[a@example.com, b@example.com]", "[c@example.com]"),
                Arrays.asList(mail.getAction(), mail.getDataString(), mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT),
                        Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_CC)), Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_BCC))));
    }

    /** System paths by type (5: a removable volume first), device, locale, audio and package facts. */
    @Test
    public void deviceFacts() {
        MainActivity activity = launch(MainActivity.class);
        File[] dirs = {activity.getCacheDir(), activity.getFilesDir(), Environment.getDownloadCacheDirectory(),
                Environment.getExternalStorageDirectory(), activity.getExternalCacheDir()};
        // Types 0 to 4 map in order to the cache, files, download cache, external storage and
        // external cache directories.
        for (int type = 0; type < dirs.length; type++) {
            assertEquals(dirs[type].getPath(), ALAndroid.GetSystemPath(activity, type));
        }

        ShadowStorageManager storage = shadowOf(activity.getSystemService(StorageManager.class));
        // For type 5, a primary volume alone gives ""; once a second, non-removable volume exists
        // the primary's path is given; a removable volume, once present, is given instead.
        storage.addStorageVolume(volume("/storage/emulated/0", true, false));
        assertEquals("", ALAndroid.GetSystemPath(activity, 5));
        storage.addStorageVolume(volume("/storage/internal2", false, false));
        assertEquals("/storage/emulated/0", ALAndroid.GetSystemPath(activity, 5));
        storage.addStorageVolume(volume("/storage/1234-5678", false, true));
        assertEquals("/storage/1234-5678", ALAndroid.GetSystemPath(activity, 5));

        // Build and locale values are set so the five answers can be checked as one string; the
        // default locale is restored in finally so later tests keep theirs.
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone 7");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("15 Maker Phone 7 ja JP", String.join(" ", ALAndroid.GetOSVersion(), ALAndroid.GetManufacturer(), ALAndroid.GetModel(),
                    ALAndroid.GetLanguage(), ALAndroid.GetCountry()));
        } finally {
            Locale.setDefault(locale);
        }
        // Robolectric has no output sample rate (the property is null): 0, unknown.
        assertEquals(0, ALAndroid.GetDefaultSampleRate(activity));

        // The build date time is the package's lastUpdateTime in milliseconds, passed through
        // unchanged.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).lastUpdateTime = 1700000000000L;
        assertEquals("1 1.0.0 1700000000000", activity.GetVersionCode() + " " + activity.GetVersionName() + " " + activity.GetBuildDateTime());
    }

    private static StorageVolume volume(String path, boolean primary, boolean removable) {
        return new StorageVolumeBuilder(path, new File(path), path, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(primary).setIsRemovable(removable).build();
    }

    /** The wake lock is held and released, however often it was asked for; vibration lasts the frames at 60/s, at least 1 ms. */
    @Test
    public void wakeLockAndVibration() {
        MainActivity activity = launch(MainActivity.class);
        // Two acquires followed by one release leave the lock not held, so repeated requests do
        // not stack.
        ALAndroid.WakeLock(activity, true);
        ALAndroid.WakeLock(activity, true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ALAndroid.WakeLock(activity, false);
        assertFalse(lock.isHeld());

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Frames are converted at 60 per second, so 3 frames give 3 * 1000 / 60 = 50 ms.
        ALAndroid.Vibrate(3);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        // Zero frames would give 0 ms, which is raised to the 1 ms minimum.
        ALAndroid.Vibrate(0);
        assertEquals(1, shadowOf(vibrator).getMilliseconds());
    }
}
