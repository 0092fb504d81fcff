/*
 * Drives the app's login, logout and bind flows through the SDK's transparent activity under
 * Robolectric, with local HTTP servers answering for the SNS and game sides. Each test starts a
 * MainActivity with start(), which clears the stored user and session ids and waits for the SDK's
 * device id. App calls such as login() only queue an intent, so sdk() must then build the
 * TransparencyActivity before its dialogs can be found by tag. Page flows are played by post(),
 * which submits the page URL's query plus form fields, and answer(), which hands the reply to the
 * page's JavaScript bridge; tests then wait on the AuthManager status read by reflection.
 */
package com.tw.miviza.games.oshirore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;
import com.galratix.games.oshirore.gpcommon.auth.AuthManager;
import com.miviza.snsplussdk.open.LoginUserResult;
import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.dialog.ErrorImgDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.miviza.api.MiviZaAuthStatus;
import org.miviza.api.MiviZaResultType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The SNS login jobs from the launcher, against the stand-in SNS and game servers. */
@RunWith(RobolectricTestRunner.class)
public class SnsLoginFlowTest {
    /**
     * Form fields appended to the page query for a mail-account login; the empty form used
     * elsewhere logs in the account the bind test treats as a guest.
     */
    private static final String MAIL = "&mail=player@example.test&password=pw";

    /** Init gives the device id; with the SNS server down the error dialog's tap inits again. */
    @Test
    public void initGivesDeviceIdAndErrorDialogRetries() throws Exception {
        // start() has already waited for the device id, so the first launch must report an Initial
        // status with a Success result before any login.
        MainActivity a = start();
        assertEquals(MiviZaAuthStatus.Initial, a.auth.getStatus());
        assertEquals(MiviZaResultType.Success, a.auth.getResultType());
        assertTrue(a.auth.getDeviceId().length() > 0);
        // With the SNS server stopped, the second launch's init cannot complete, so the SDK shows
        // its error dialog and sets no device id.
        TestHost.stopSnsServer();
        try {
            MainActivity b = TestHost.launch(MainActivity.class);
            TransparencyActivity t = sdk(b);
            Fragment error = t.getFragmentManager().findFragmentByTag("error_dialog");
            assertTrue(error instanceof ErrorImgDialog && ((DialogFragment) error).getDialog().isShowing());
            assertNull(b.auth.getDeviceId());
            // The servers must be up again before the tap, or the retried init would fail too and
            // the wait below would time out after ten seconds.
            TestHost.startServers();
            error.getView().findViewById(R.id.error_img).performClick();
            TestHost.waitFor("the init after the tap", () -> b.auth.getDeviceId() != null);
            // The retried init gives the same device id as the first launch, and the SDK activity
            // finishes itself afterwards.
            assertEquals(a.auth.getDeviceId(), b.auth.getDeviceId());
            assertTrue(t.isFinishing());
        } finally {
            // Brings the SNS server back even when an assertion fails, so later tests find it;
            // startServers creates only servers that are null.
            TestHost.startServers();
        }
    }

    /**
     * The login page's success consumes the purchases left over and signs in to the game with
     * their count; a returning user logs in with no page.
     */
    @Test
    public void pageLoginSignsInAndReturningUserLogsInAgain() throws Exception {
        // Leaves an owned, unconsumed purchase for the sign-in to count; the count is taken before
        // login because the login consumes the purchases.
        TestHost.leftoverPurchase("s2.gems");
        int leftovers = TestHost.ownedPurchases().size();
        MainActivity a = start();
        // loginByPage logs in with an empty form and returns the login page, whose loaded URL must
        // carry the device id the SDK got at init.
        String url = shadowOf(loginByPage(a, "")).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost:18090/verification?") && url.contains("view_status=")
                && url.contains("device_id=" + a.auth.getDeviceId()));
        assertEquals(MiviZaAuthStatus.Login, a.auth.getStatus());
        LoginUserResult user = a.auth.getUserInfo();
        // The game server's last sign-in body is JSON; it must carry the SDK user's id and token,
        // the device id, and a loid of "4".
        Map<String, Object> signIn = JSON.decode(TestHost.gameServer.lastRequest("signin"));
        assertEquals(Arrays.asList(user.getUserID(), "4", a.auth.getDeviceId(), user.getToken()),
                Arrays.asList(signIn.get("user_name"), signIn.get("loid"), signIn.get("device_id"), signIn.get("token")));
        // item_num equals the count taken before login, and afterwards the billing service lists
        // nothing as owned, so every leftover was consumed.
        assertEquals(leftovers, ((Number) signIn.get("item_num")).intValue());
        assertTrue(TestHost.ownedPurchases().isEmpty());

        // A second activity starts with cleared user and session ids; login() on it must sign the
        // same user in without adding a login_dialog.
        MainActivity b = start();
        b.login();
        assertNull(sdk(b).getFragmentManager().findFragmentByTag("login_dialog"));
        TestHost.waitFor("the returning user's sign-in", () -> authStatus(b) == AuthManager.USER_AUTH_SUCCESS);
        assertEquals(user.getUserID(), b.auth.getUserInfo().getUserID());
        // The returning login gets a new token for the same user, and that new token is the one
        // the sign-in request sends.
        assertNotEquals(user.getToken(), b.auth.getUserInfo().getToken());
        assertTrue(TestHost.gameServer.lastRequest("signin").contains(b.auth.getUserInfo().getToken()));
    }

    /** Cancel fails and closes the dialog, confirm logs out; a guest gets the bind dialog. */
    @Test
    public void logoutCancelConfirmAndGuestBind() throws Exception {
        MainActivity a = start();
        // Logs in with the mail form first, because this account gets the logout dialog; a guest
        // gets the bind dialog instead, as checked below.
        loginByPage(a, MAIL);
        a.logout();
        TransparencyActivity t = sdk(a);
        // Cancel in the logout dialog gives a Logout status with an Error result and removes the
        // dialog.
        t.getFragmentManager().findFragmentByTag("logout_dialog").getView().findViewById(R.id.logout_cancel).performClick();
        TestHost.idle();
        assertEquals(MiviZaAuthStatus.Logout, a.auth.getStatus());
        assertEquals(MiviZaResultType.Error, a.auth.getResultType());
        assertNull(t.getFragmentManager().findFragmentByTag("logout_dialog"));
        // confirmLogout calls logout() again, which starts a fresh SDK activity, and that activity
        // finishes after the confirm.
        assertTrue(confirmLogout(a).isFinishing());

        // After the logout, an empty form logs in as a guest, whose logout shows bind_dialog
        // rather than logout_dialog.
        loginByPage(a, "");
        a.logout();
        t = sdk(a);
        assertNull(t.getFragmentManager().findFragmentByTag("logout_dialog"));
        assertNotNull(t.getFragmentManager().findFragmentByTag("bind_dialog"));
    }

    /** A guest's bind gives 2 for a failed page and 1 for success; a mail account gives 3. */
    @Test
    public void bindStatusOfGuestAndMailAccount() throws Exception {
        MainActivity a = start();
        loginByPage(a, "");
        LoginUserResult user = a.auth.getUserInfo();
        a.bind();
        WebView page = page(sdk(a), "bind_dialog");
        String url = shadowOf(page).getLastLoadedUrl();
        // The bind page is loaded from the SNS server on port 18090 with the current user's id and
        // token and the init's device id as its query.
        assertTrue(url, url.startsWith("http://localhost:18090/lightBoxConnectMail?user_id=" + user.getUserID() + "&token="
                + user.getToken() + "&device_id=" + a.auth.getDeviceId()));
        // Posting the form with a cancel field gives a failed bind, which the page callback turns
        // into status 2.
        answer(page, "bindAccoundCallBack", post(url, "&cancel"));
        assertEquals(2, a.getUserBindStatus());

        a.bind();
        page = page(sdk(a), "bind_dialog");
        // A mail field built from the user id gives a successful bind, status 1, and the user id
        // is unchanged by the binding.
        answer(page, "bindAccoundCallBack", post(shadowOf(page).getLastLoadedUrl(), "&mail=" + user.getUserID() + "@example.test"));
        assertEquals(1, a.getUserBindStatus());
        assertEquals(user.getUserID(), a.auth.getUserInfo().getUserID());

        // Logs the guest out and logs in again with the mail form; bind() for that account reaches
        // status 3 once its SDK activity has run, with no page callback answered.
        confirmLogout(a);
        loginByPage(a, MAIL);
        a.bind();
        sdk(a);
        assertEquals(3, a.getUserBindStatus());
    }

    private static MainActivity start() throws IOException {
        // Stored user and session ids are cleared before launch so that state left by an earlier
        // test does not carry into this one.
        AuthDataManager.getInstance().setUserId("");
        AuthDataManager.getInstance().setSessionId("");
        TestHost.startServers();
        MainActivity a = TestHost.launch(MainActivity.class);
        TestHost.waitFor("the SDK init", () -> a.auth.getDeviceId() != null);
        return a;
    }

    /** Starts the SDK activity that the app asked for, as the system would. */
    private static TransparencyActivity sdk(MainActivity a) {
        // login(), logout() and bind() only ask for the SDK activity by intent and Robolectric
        // does not start it, so this waits for the intent, takes it off the queue and builds the
        // activity from it.
        TestHost.waitFor("the SDK activity", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(TransparencyActivity.class.getName(), intent.getComponent().getClassName());
        TransparencyActivity t = Robolectric.buildActivity(TransparencyActivity.class, intent).setup().get();
        // Idling lets the new activity add and show its dialog fragment, so callers can look it up
        // by tag at once.
        TestHost.idle();
        return t;
    }

    private static WebView page(TransparencyActivity t, String tag) {
        // Each SDK dialog holds its page in the view with id safe_webView; an absent tag makes
        // this line throw a NullPointerException.
        return t.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.safe_webView);
    }

    /** Logs in on the login page with the form fields given, and waits for the game sign-in. */
    private static WebView loginByPage(MainActivity a, String form) throws Exception {
        // Cleared again so the login goes through the page even when an earlier login in the same
        // test left ids stored.
        AuthDataManager.getInstance().setUserId("");
        AuthDataManager.getInstance().setSessionId("");
        a.login();
        WebView page = page(sdk(a), "login_dialog");
        // The page's own URL, query included, is what the form posts back to; the server's reply
        // goes to loginCallBack as the page script would pass it.
        answer(page, "loginCallBack", post(shadowOf(page).getLastLoadedUrl(), form));
        TestHost.waitFor("the game sign-in", () -> authStatus(a) == AuthManager.USER_AUTH_SUCCESS);
        assertEquals(MiviZaResultType.Success, a.auth.getResultType());
        return page;
    }

    private static TransparencyActivity confirmLogout(MainActivity a) {
        a.logout();
        TransparencyActivity t = sdk(a);
        t.getFragmentManager().findFragmentByTag("logout_dialog").getView().findViewById(R.id.logout_confirm).performClick();
        TestHost.waitFor("the logout", () -> a.auth.getStatus() == MiviZaAuthStatus.Logout
                && a.auth.getResultType() == MiviZaResultType.Success);
        return t;
    }

    private static int authStatus(MainActivity a) {
        // MainActivity keeps its AuthManager in the field authManager, read here by reflection;
        // USER_AUTH_SUCCESS there is what the waits take as a finished game sign-in.
        return ReflectionHelpers.<AuthManager>getField(a, "authManager").getUserAuthStatus();
    }

    /** What the page's form does: posts its query and fields to its own path, and returns the reply. */
    static String post(String pageUrl, String form) throws IOException {
        int query = pageUrl.indexOf('?');
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl.substring(0, query)).openConnection();
        // setDoOutput makes the connection send the written bytes as a POST body.
        connection.setDoOutput(true);
        connection.getOutputStream().write((pageUrl.substring(query + 1) + form).getBytes(StandardCharsets.UTF_8));
        // Reads the whole reply as UTF-8; an error status of 400 or above makes getInputStream
        // throw an IOException.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the injected script does: hands the reply to the page object through prompt(). */
    static void answer(WebView page, String func, String reply) throws Exception {
        // Builds the call the bridge expects, for example
        // {"obj":"snsAndroidObj","func":"loginCallBack","args":[reply]}, and sends it prefixed
        // with "SafeWebView:" as the prompt message.
        String call = new JSONObject().put("obj", "snsAndroidObj").put("func", func).put("args", new JSONArray().put(reply)).toString();
        // onJsPrompt must return true, meaning the client took the prompt; the JsPromptResult
        // callback is empty because nothing goes back to the page.
        assertTrue(shadowOf(page).getWebChromeClient().onJsPrompt(page, shadowOf(page).getLastLoadedUrl(),
                "SafeWebView:" + call, "", new JsPromptResult(result -> { })));
        TestHost.idle();
    }
}
