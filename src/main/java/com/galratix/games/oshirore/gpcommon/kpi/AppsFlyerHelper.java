/*
 * Initializes AppsFlyer with a developer key and a conversion listener, then starts tracking for
 * the application. Later calls record plain or purchase events through the shared AppsFlyerLib
 * instance. The listener only writes conversion, attribution and error data to the debug log and
 * feeds nothing back into the app. Each method wraps its work in a try block and logs any
 * exception instead of throwing it.
 */
package com.galratix.games.oshirore.gpcommon.kpi;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerHelper {
    private static final String TAG = AppsFlyerHelper.class.getSimpleName();
    private static final String APP_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public static void production(Context context, Application application) {
        try {
            AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    Log.d(TAG,"onInstallConversionDataLoaded");
                    if (conversionData!=null) {
                        Log.d(TAG,conversionData.toString());
                        Log.d(TAG,conversionData.keySet().toString());
                        Log.d(TAG,conversionData.values().toString());
                    }
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    // Log.d is given the literal text null rather than a null message, which it
                    // does not accept.
                    if (errorMessage==null) {
                        Log.d(TAG,"null");
                    } else {
                        Log.d(TAG, errorMessage);
                    }
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    Log.d(TAG,"onAppOpenAttribution");
                    if (attributionData!=null) {
                        Log.d(TAG,attributionData.toString());
                        Log.d(TAG,attributionData.keySet().toString());
                        Log.d(TAG,attributionData.values().toString());
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    if (errorMessage==null) {
                        Log.d(TAG,"null");
                    } else {
                        Log.d(TAG,errorMessage);
                    }
                }
            };
            // init has to run before startTracking so the key and listener are in place when
            // tracking begins.
            AppsFlyerLib.getInstance().init(APP_DEV_KEY, conversionDataListener, context);
            AppsFlyerLib.getInstance().startTracking(application);
        } catch (Exception e) {
            Log.d(TAG, "Error AppsFlyerHelper production:" + e.getMessage());
        }
    }
    public static void trackEvent(Context context, String eventName) {
        try {
            // The event is sent with an empty value map, so it carries only its name.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValue);
        } catch (Exception e) {
            Log.d(TAG, "Error AppsFlyerHelper purchaseEventTracking:" + e.getMessage());
        }
    }

    public static void purchaseEventTracking(Context context, String eventName, int price) {
        try {
            // For price 300 the map holds af_revenue 300 and af_currency TWD, and it is sent under
            // the standard purchase event type.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.REVENUE, price);                   //af_revenue
            eventValue.put(AFInAppEventParameterName.CURRENCY,  "TWD");                 //af_currency
            AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue);
        } catch (Exception e) {
            Log.d(TAG, "Error AppsFlyerHelper purchaseEventTracking:" + e.getMessage());
        }
    }
}
