package com.tw.miviza.games.oshirore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.welletro.ALActivity;
import jp.co.welletro.ALSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.GameApiServer;
import standin.SnsServer;

/**
 * What the tests share: the stand-in servers, activities launched as the system launches them,
 * the engine thread, and waiting while the main looper runs.
 */
public final class TestHost {
    public static GameApiServer gameServer;
    public static SnsServer snsServer;
    /** The engine's log from the surface callbacks up to its first frame. */
    public static List<String> engineStartLog;

    private TestHost() {
    }

    /** Starts the stand-in servers that are not running yet; they serve the whole run. */
    public static void startServers() throws IOException {
        if (gameServer == null) {
            gameServer = new GameApiServer(18080);
        }
        if (snsServer == null) {
            snsServer = new SnsServer(18090, RuntimeEnvironment.getApplication().getString(R.string.MIVIZA_CLIENT_ID),
                    RuntimeEnvironment.getApplication().getString(R.string.MIVIZA_GAME_ID));
        }
    }

    public static void stopSnsServer() {
        if (snsServer != null) {
            snsServer.stop();
            snsServer = null;
        }
    }

    /**
     * Launches an activity through create, start and resume, then waits the second after which
     * ALActivity adds its surface view, so that no timer of this test is left for the next one.
     */
    public static <T extends Activity> T launch(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        sleep(1100);
        idle();
        return activity;
    }

    /**
     * Gives the surface of a launched activity to the engine as a device does, once for the whole
     * run: the engine thread then serves every later activity through ALSurfaceView's flags.
     */
    public static void startEngine() {
        if (engineStartLog != null) {
            return;
        }
        SurfaceView view = (SurfaceView) ALActivity._AbsoluteLayout.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        sleep(100); // the engine thread is running before the size is known
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
        }
        waitFor("the engine's first frame", () -> ALSurfaceView._InitComplete && log("WelletroEngine").contains("ALSetPadEnable false"));
        engineStartLog = log("WelletroEngine");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** A purchase the app did not finish before it was closed: bought, still owned, not consumed. */
    public static void leftoverPurchase(String sku) {
        BillingClient.putPurchase(sku);
        BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((code, purchases) -> { }).build()
                .launchBillingFlow(null, BillingFlowParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSku(sku).build());
        idle();
    }

    /** The purchases the billing service lists as owned. */
    public static List<Purchase> ownedPurchases() {
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under a tag in this test. */
    public static List<String> log(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
