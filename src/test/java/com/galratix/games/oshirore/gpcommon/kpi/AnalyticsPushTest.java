/*
 * Checks what the app's analytics and push code reports, reading the per-tag message logs TestHost
 * keeps for Repro, AppsFlyer and ReproHelper, and the notifications recorded by Robolectric's
 * NotificationManager shadow. The startup checks rely on MainApplication having run when the test
 * application was created. Push checks send a receive broadcast through push, which idles the main
 * looper so any notification is posted before it is read.
 */
package com.galratix.games.oshirore.gpcommon.kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.galratix.games.oshirore.gpcommon.OshiroGooglePlayMainActivity;
import com.galratix.games.oshirore.gpcommon.notification.MyFirebaseInstanceIDService;
import com.galratix.games.oshirore.gpcommon.notification.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tw.miviza.games.oshirore.MainApplication;
import com.tw.miviza.games.oshirore.R;
import com.tw.miviza.games.oshirore.TestHost;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The application's start sets Repro up with the resource token and starts AppsFlyer with its key. */
    @Test
    public void appStartSetsUpReproAndAppsFlyer() {
        // Robolectric creates the manifest's application, so its onCreate has already run before
        // the test starts.
        assertTrue(app instanceof MainApplication);
        List<String> repro = TestHost.log("Repro");
        int setup = repro.indexOf("setup " + app.getString(R.string.repro_token));
        // Order matters: push notifications are enabled only after setup with the resource token.
        assertTrue(repro.toString(), setup >= 0 && repro.indexOf("enablePushNotification") > setup);
        // The key is a private static field, read by reflection so the test follows whatever value
        // it holds.
        String key = ReflectionHelpers.getStaticField(AppsFlyerHelper.class, "APP_DEV_KEY");
        List<String> appsFlyer = TestHost.log("AppsFlyer");
        int init = appsFlyer.indexOf("init " + key);
        // init must come before startTracking, and both must use the same key.
        assertTrue(appsFlyer.toString(), init >= 0 && appsFlyer.indexOf("startTracking " + key) > init);
    }

    /** ReproHelper.track passes a JSON object's properties, "" none, and malformed JSON is only logged. */
    @Test
    public void reproTrackPassesJsonProperties() {
        ReproHelper.track("clear", "{\"stage\":3,\"mode\":\"hard\"}");
        ReproHelper.track("open", "");
        // Truncated JSON: no track line is produced, only an error logged under ReproHelper.
        ReproHelper.track("broken", "{\"stage\":");
        List<String> tracks = TestHost.log("Repro");
        tracks.removeIf(m -> !m.startsWith("track "));
        // Only the first two calls produce track lines.
        assertEquals(tracks.toString(), 2, tracks.size());
        assertTrue(tracks.get(0), tracks.get(0).startsWith("track clear {")
                && tracks.get(0).contains("stage=3") && tracks.get(0).contains("mode=hard"));
        assertEquals("track open", tracks.get(1));
        assertTrue(TestHost.log("ReproHelper").get(0).startsWith("Error ReproHelper track:"));
    }

    /** A purchase goes to AppsFlyer as the purchase event with its revenue in TWD. */
    @Test
    public void appsFlyerPurchaseIsInTwd() {
        AppsFlyerHelper.purchaseEventTracking(app, "buy_gems", 150);
        // Revenue 150 and currency TWD must appear among the event's values.
        assertTrue(TestHost.log("AppsFlyer").toString(), TestHost.log("AppsFlyer").stream().anyMatch(m -> m.startsWith("trackEvent af_purchase {")
                && m.contains("af_revenue=150") && m.contains("af_currency=TWD")));
    }

    /** Adjust production runs the task that starts the SDK and registers the lifecycle callbacks. */
    @Test
    public void adjustProductionStartsSdkAndLifecycle() {
        AdjustHelper.production(app, app);
        // The task is a private static field; waiting for FINISHED ensures the SDK start has run
        // before the callbacks are counted.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getStaticField(AdjustHelper.class, "adjustTask");
        TestHost.waitFor("the Adjust task", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        List<Object> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        // Exactly one Adjust lifecycle callback may be registered on the application.
        assertEquals(1, callbacks.stream().filter(c -> c.getClass().getName().endsWith("AdjustLifecycleCallbacks")).count());
        // Runs an activity through create, resume and pause so the registered callbacks receive
        // those events.
        Robolectric.buildActivity(Activity.class).setup().pause();
    }

    /** A push is shown once with its message (or the default), title, channel and main activity. */
    @Test
    public void pushIsNotifiedOnce() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random message id so no earlier push with the same id can suppress this one.
        String id = UUID.randomUUID().toString();
        push(new Intent().putExtra("message", "Stamina full").putExtra("message_id", id));
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Stamina full", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OshiroGooglePlayMainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(id, target.getStringExtra("message_id"));
        // Cancelling removes the shown notification so the next count covers only new ones.
        nm.cancelAll();
        // A repeated message_id and a push carrying rpr must both post nothing.
        push(new Intent().putExtra("message", "again").putExtra("message_id", id));
        push(new Intent().putExtra("rpr", "{}").putExtra("message_id", UUID.randomUUID().toString()));
        assertEquals(0, shadowOf(nm).size());
        // A push without a message extra is shown with the default text.
        push(new Intent().putExtra("message_id", UUID.randomUUID().toString()));
        assertEquals("default message", shadowOf(shadowOf(nm).getNotification(0)).getContentText());
    }

    /** A new messaging token and a refreshed instance id token both become Repro's push id. */
    @Test
    public void newTokensReachRepro() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        List<String> repro = TestHost.log("Repro");
        assertTrue(repro.contains("setPushRegistrationID fcm-token-1"));
        // The refreshed token is whatever FirebaseInstanceId returns in the test environment.
        assertTrue(repro.contains("setPushRegistrationID " + FirebaseInstanceId.getInstance().getToken()));
    }

    private void push(Intent intent) {
        // The receive action that push messages arrive with, so the messaging service handles the
        // broadcast.
        app.sendBroadcast(intent.setAction("com.google.android.c2dm.intent.RECEIVE"));
        TestHost.idle();
    }
}
