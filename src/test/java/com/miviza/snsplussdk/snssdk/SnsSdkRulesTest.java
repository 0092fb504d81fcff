/*
 * Pins down two behaviours the SNS jobs rest on. httpRequesterOutcomes runs a loopback HttpServer
 * that answers by path and collects each Handler message as "what obj", showing HttpRequester
 * reports 32 with the data object on status "0" and 33 with a reason otherwise. webDialogBackKey
 * initialises SdkDomain with callbacks that log each result, shows WebDialogs on a
 * TransparencyActivity tagged with their url, and calls their dialogs' key listener directly to
 * press back.
 */
package com.miviza.snsplussdk.snssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.miviza.snsplussdk.snssdk.bean.SdkDomain;
import com.miviza.snsplussdk.snssdk.dialog.WebDialog;
import com.miviza.snsplussdk.snssdk.utils.HttpRequester;
import com.sun.net.httpserver.HttpServer;
import com.tw.miviza.games.oshirore.R;
import com.tw.miviza.games.oshirore.TestHost;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The rules that the SNS jobs rest on: HttpRequester's outcomes and WebDialog's back key. */
@RunWith(RobolectricTestRunner.class)
public class SnsSdkRulesTest {
    /**
     * A reply with a non-zero status; the 33 message carries the whole reply text.
     */
    private static final String ERROR_REPLY = "{\"status\":\"2001\",\"msg\":\"invalid token\"}";

    /** Status "0" gives 32 with data; another status, an empty reply, no url, no server give 33. */
    @Test
    public void httpRequesterOutcomes() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] reply = (path.equals("/ok") ? "{\"status\":\"0\",\"msg\":\"ok\",\"data\":{\"user_id\":\"u1\"}}"
                    : path.equals("/error") ? ERROR_REPLY : "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, so the reply for any other path is truly empty.
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        List<String> results = new ArrayList<String>();
        HttpRequester requester = new HttpRequester(new Handler(Looper.getMainLooper(),
                message -> results.add(message.what + " " + message.obj)), RuntimeEnvironment.getApplication());
        // In order: ok, error, empty reply, no url, then ok again after the server has stopped, to
        // get a connection failure.
        List<String> urls = Arrays.asList(base + "ok", base + "error", base + "empty", "", base + "ok");
        for (int i = 0; i < urls.size(); i++) {
            // Stopping before the fifth send makes the same ok url fail to connect.
            if (i == 4) {
                server.stop(0);
            }
            int count = i + 1;
            requester.send(urls.get(i), "{\"response_type\":\"login\"}", "POST");
            // Each send is awaited before the next, so results line up with urls by index.
            TestHost.waitFor("the outcome of " + urls.get(i), () -> results.size() == count);
        }
        assertEquals(Arrays.asList("32 {\"user_id\":\"u1\"}", "33 " + ERROR_REPLY, "33 result is empty", "33 url is empty"),
                results.subList(0, 4));
        assertTrue(results.get(4), results.get(4).startsWith("33 NO Connection"));
    }

    /**
     * On the login page back reports a failure and reloads, a second back within 500 ms a
     * cancel, both consumed; on the bind page back reports a bind failure and is not consumed.
     * A resume keeps the page; back on the activity started with no mode does nothing.
     */
    @Test
    public void webDialogBackKey() {
        List<String> results = new ArrayList<String>();
        // The callbacks record login, logout and bind results with their error text for the final
        // check.
        SdkDomain.getInstance().init(RuntimeEnvironment.getApplication(), "client", "game",
                user -> results.add("login " + user.getmErrMsg()), (result, msg) -> results.add("logout " + msg),
                user -> results.add("bind " + user.getmErrMsg()));
        ActivityController<TransparencyActivity> run = Robolectric.buildActivity(TransparencyActivity.class).setup();
        TransparencyActivity host = run.get();
        DialogInterface.OnKeyListener login = backKeys(host, "http://localhost:18090/verification?client_id=client");
        // The fragment is tagged with its url, so the login dialog's web view is found by that
        // tag.
        WebView page = host.getFragmentManager().findFragmentByTag("http://localhost:18090/verification?client_id=client")
                .getView().findViewById(R.id.safe_webView);
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        // Loading another page, then pausing and resuming, shows that a resume does not reload the
        // original url.
        page.loadUrl("about:blank");
        run.pause().resume();
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        // The first back is consumed, reports the click-once failure and reloads pageUrl.
        assertTrue(back(login));
        assertEquals(pageUrl, shadowOf(page).getLastLoadedUrl());
        // A second back within 500 ms is consumed and reports the cancel.
        assertTrue(back(login));
        // Back on the bind page returns false, leaving the key to default handling.
        assertFalse(back(backKeys(host, "http://localhost:18090/lightBoxConnectMail?user_id=u1")));
        assertEquals(Arrays.asList("login user cancle click one time", "login user cancle", "bind user cancle"), results);
        // The activity was started with no mode, so back must do nothing and not throw.
        host.onBackPressed();
    }

    /** Shows a web dialog on the url, tagged with it, and returns the key listener of its dialog. */
    private static DialogInterface.OnKeyListener backKeys(TransparencyActivity host, String url) {
        WebDialog dialog = WebDialog.newInstance(url);
        dialog.show(host.getFragmentManager(), url);
        TestHost.idle();
        // The listener is a private field of the dialog, read by reflection.
        return ReflectionHelpers.getField(dialog.getDialog(), "mOnKeyListener");
    }

    private static boolean back(DialogInterface.OnKeyListener keys) {
        // The listener is called with no dialog, as for a key-down of back.
        return keys.onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
