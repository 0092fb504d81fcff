/*
 * Starts Adjust attribution tracking in either sandbox or production mode and sends in-app and
 * revenue events to it. Both setup methods build an AdjustConfig whose attribution listener copies
 * each known attribution field into a Repro user profile. They then hand the config to an
 * AdjustTask and register lifecycle callbacks that forward activity resume and pause to Adjust.
 * The event methods create an AdjustEvent from a token and track it. Every public method catches
 * any exception and only logs it at debug level, so tracking problems never reach the caller.
 */
package com.galratix.games.oshirore.gpcommon.kpi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;

import io.repro.android.Repro;

public class AdjustHelper {
    private static final String TAG = AdjustHelper.class.getSimpleName();
    private static final String PRODUCTION_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    private static final String SANDBOX_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

    /**
     * Holds the task from the most recent sandbox or production call; each call replaces it.
     */
    private static AdjustTask adjustTask = null;

    /**
     * Each call registers another lifecycle callbacks object on the application. Calling a setup
     * method more than once therefore makes Adjust receive every resume and pause once per
     * registration.
     */
    public static void sandbox(Context context, Application application) {
        try {
            AdjustConfig config = new AdjustConfig(context, SANDBOX_APP_TOKEN, AdjustConfig.ENVIRONMENT_SANDBOX);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    // A null field is simply not written, so this listener never clears a profile
                    // value that an earlier attribution set.
                    if (attribution.network != null) {
                        Repro.setStringUserProfile("[Adjust]Network", attribution.network);
                    }
                    if (attribution.campaign != null) {
                        Repro.setStringUserProfile("[Adjust]Campaign", attribution.campaign);
                    }
                    if (attribution.adgroup != null) {
                        Repro.setStringUserProfile("[Adjust]Adgroup", attribution.adgroup);
                    }
                    if (attribution.creative != null) {
                        Repro.setStringUserProfile("[Adjust]Creative", attribution.creative);
                    }
                }
            });
            // The listener is attached before the config is handed on, so it is already part of
            // the config the task receives.
            adjustTask = new AdjustTask();
            adjustTask.execute(config);
            application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        } catch (Exception e) {
            Log.d(TAG, "Error AdjustHelper sandbox:" + e.getMessage());
        }
    }

    public static void production(Context context, Application application) {
        try {
            AdjustConfig config = new AdjustConfig(context, PRODUCTION_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    if (attribution.network != null) {
                        Repro.setStringUserProfile("[Adjust]Network", attribution.network);
                    }
                    if (attribution.campaign != null) {
                        Repro.setStringUserProfile("[Adjust]Campaign", attribution.campaign);
                    }
                    if (attribution.adgroup != null) {
                        Repro.setStringUserProfile("[Adjust]Adgroup", attribution.adgroup);
                    }
                    if (attribution.creative != null) {
                        Repro.setStringUserProfile("[Adjust]Creative", attribution.creative);
                    }
                }
            });
            adjustTask = new AdjustTask();
            adjustTask.execute(config);
            application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        } catch (Exception e) {
            Log.d(TAG, "Error AdjustHelper production:" + e.getMessage());
        }
    }
    
    public static void eventTracking(String event_token) {
        try {
            AdjustEvent event = new AdjustEvent(event_token);
            Adjust.trackEvent(event);
        } catch (Exception e) {
            Log.d(TAG, "Error AdjustHelper eventTracking:" + e.getMessage());
        }
    }

    public static void purchaseEventTracking(String event_token, int price) {
        try {
            AdjustEvent event = new AdjustEvent(event_token);
            // The int price is widened to a double revenue; for example, price 480 becomes revenue
            // 480.0 in JPY.
            event.setRevenue(price, "JPY");
            Adjust.trackEvent(event);
        } catch (Exception e) {
            Log.d(TAG, "Error AdjustHelper purchaseEventTracking:" + e.getMessage());
        }
    }

    /**
     * Only resume and pause are forwarded to Adjust, and the remaining callbacks do nothing. These
     * callbacks fire for every activity in the application, not for one screen.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }
        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }
        @Override
        public void onActivityStopped(Activity activity) {
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
        @Override
        public void onActivityStarted(Activity activity) {
        }
    }
}
