/*
 * Drives sign-up and sign-in on a launched OshiroGooglePlayMainActivity against TestHost's servers
 * and checks what each leaves behind: stored credentials, the AuthDataManager ids, the requests
 * the server saw and the analytics log lines. The auth status reads 0 while a request is pending,
 * 1 on success and -1 on failure, and login and status wait for it to leave 0. The singleton keeps
 * ids across tests, so setUp clears them before each test, and the second-launch test clears them
 * again to act as a new process.
 */
package com.galratix.games.oshirore.gpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;
import com.galratix.games.oshirore.gpcommon.auth.AuthManager;
import com.galratix.games.oshirore.gpcommon.auth.SignInRequest;
import com.tw.miviza.games.oshirore.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.arnx.jsonic.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The singleton outlives each test, so without newProcess its ids would carry over from
     * earlier tests.
     */
    private final AuthDataManager data = AuthDataManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // The servers must be running before any activity is launched, as launch starts the auth
        // requests.
        TestHost.startServers();
        newProcess();
    }

    /** What a new process starts with: the singleton's ids are empty. */
    private void newProcess() {
        data.setUserId("");
        data.setSessionId("");
    }

    /** Calls login() as the engine does and waits until the auth status leaves 0. */
    private static int login(OshiroGooglePlayMainActivity activity) {
        AuthManager auth = activity.authManager;
        activity.login();
        // The status is still 0 right after login() returns, so the request runs asynchronously;
        // waitFor then polls until it becomes 1 or -1.
        assertEquals(0, (int) auth.getUserAuthStatus());
        TestHost.waitFor("the auth status", () -> auth.getUserAuthStatus() != 0);
        return auth.getUserAuthStatus();
    }

    private static Map<String, Object> lastRequest(String api) {
        return JSON.decode(TestHost.gameServer.lastRequest(api));
    }

    private static long registrations() {
        // Counts AppsFlyer registration events in TestHost's log; a first sign-up makes it 1, and
        // a later sign-in must leave it at 1.
        return TestHost.log("AppsFlyer").stream().filter(m -> m.startsWith("trackEvent af_complete_registration")).count();
    }

    /** A first launch signs up, then signs in, at the test server (MIVIZA_ENV "test"). */
    @Test
    public void firstLaunchSignsUpThenSignsIn() {
        OshiroGooglePlayMainActivity activity = TestHost.launch(OshiroGooglePlayMainActivity.class);
        assertFalse(activity.authManager.isSignUp());

        // 1 is success; isSignUp turns true only once sign-up has completed.
        assertEquals(1, login(activity));
        assertTrue(activity.authManager.isSignUp());
        // The test server received the sign-in with the credentials now stored as Base64.
        Map<String, Object> signIn = lastRequest("signin");
        // The stored values are Base64, so they are decoded before being compared with the plain
        // values the server received.
        SharedPreferences prefs = activity.getSharedPreferences("38EAltyU", Activity.MODE_PRIVATE);
        assertEquals(signIn.get("user_name"), new String(Base64.decode(prefs.getString("wfFOkndA", ""), Base64.DEFAULT)));
        assertEquals(signIn.get("password"), new String(Base64.decode(prefs.getString("qqitoxEs", ""), Base64.DEFAULT)));
        // A successful sign-in leaves a non-empty session id in the singleton.
        assertFalse(data.getSessionId().isEmpty());
        assertEquals(1, registrations());
        // Repro is given the user id that the sign-in produced.
        assertTrue(TestHost.log("Repro").contains("setUserID " + data.getUserId()));
    }

    /**
     * A purchase left over stays owned through sign-up; a second launch consumes it and
     * signs in with the stored credentials and the count of consumed items; a wrong password fails.
     */
    @Test
    public void secondLaunchSignsInWithStoredCredentials() {
        // The purchase is owned before the first launch; leftovers records how many are owned so
        // later counts compare against it.
        TestHost.leftoverPurchase("item");
        int leftovers = TestHost.ownedPurchases().size();
        OshiroGooglePlayMainActivity first = TestHost.launch(OshiroGooglePlayMainActivity.class);
        assertEquals(1, login(first));
        // Sign-up leaves owned purchases untouched; only the later sign-in consumes them.
        assertEquals(leftovers, TestHost.ownedPurchases().size());
        String userId = data.getUserId();
        String userName = data.getPlainTextUserName();

        // Clearing the ids makes the second launch sign in from the stored credentials instead of
        // reusing ids in memory.
        newProcess();
        OshiroGooglePlayMainActivity activity = TestHost.launch(OshiroGooglePlayMainActivity.class);
        assertEquals(1, login(activity));
        assertEquals(userId, data.getUserId());
        assertEquals(userName, lastRequest("signin").get("user_name"));
        // item_num carries how many owned items were consumed, which equals leftovers, and none
        // remain owned afterwards.
        assertEquals(leftovers, ((Number) lastRequest("signin").get("item_num")).intValue());
        assertTrue(TestHost.ownedPurchases().isEmpty());
        // Still one registration event: a sign-in does not send another.
        assertEquals(1, registrations());

        // The right user name with a wrong password must end at -1 and clear both ids.
        SignInRequest wrong = new SignInRequest();
        wrong.setUserName(userName);
        wrong.setPassword("wrong");
        AuthManager auth = activity.authManager;
        auth.signIn(activity.apiExecutor, wrong);
        TestHost.waitFor("the refused sign-in", () -> auth.getUserAuthStatus() == -1);
        assertEquals("", data.getUserId());
        assertEquals("", data.getSessionId());
    }

    /** The licence result is -1 until the licence service answers, then 0 as it refuses. */
    @Test
    public void licenceResultComesFromTheLicenceService() {
        // Records the licence result at each activity start; only the first entry, from the
        // launch, is checked.
        List<Integer> atStart = new ArrayList<Integer>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity a) {
                atStart.add(((OshiroGooglePlayMainActivity) a).getCheckAppLicenceResult());
            }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        OshiroGooglePlayMainActivity activity = TestHost.launch(OshiroGooglePlayMainActivity.class);
        // -1 at onStart means the licence check has not answered yet; once launch returns it is 0,
        // the refusal.
        assertEquals(-1, (int) atStart.get(0));
        assertEquals(0, activity.getCheckAppLicenceResult());
    }

    /** Signs up or in on a new AuthManager and waits until its status leaves 0. */
    private static AuthManager status(OshiroApiExecutor executor, boolean signUp) {
        // A fresh AuthManager keeps the activity's own manager out of the count of tries.
        AuthManager auth = new AuthManager();
        auth.initialize(RuntimeEnvironment.getApplication());
        if (signUp) {
            auth.signUp(executor);
        } else {
            auth.signIn(executor, 0);
        }
        TestHost.waitFor("the auth status", () -> auth.getUserAuthStatus() != 0);
        return auth;
    }

    /** Sign-up tries three times, sign-in once; a failing server ends both with status -1. */
    @Test
    public void failingServerEndsSignUpAfterThreeTriesAndSignInAfterOne() {
        AtomicInteger calls = new AtomicInteger();
        // Every request counts itself and throws, so every try fails.
        OshiroApiExecutor failing = request -> {
            calls.incrementAndGet();
            throw new IllegalStateException("server down");
        };
        AuthManager signUp = status(failing, true);
        assertEquals(-1, (int) signUp.getUserAuthStatus());
        // getAndSet resets the count, so the sign-in check below sees only its own tries.
        assertEquals(3, calls.getAndSet(0));
        // A failed sign-up leaves isSignUp false.
        assertFalse(signUp.isSignUp());

        assertEquals(-1, (int) status(failing, false).getUserAuthStatus());
        assertEquals(1, calls.get());
    }
}
