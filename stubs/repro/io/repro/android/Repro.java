/*
 * Stand-in for the Repro analytics SDK (not served by a registry). It reports what it is given
 * under the log tag "Repro". A push that carries "rpr" is Repro's own; pushes marked received
 * are remembered by their "message_id".
 */
package io.repro.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Repro {
    private static final String TAG = "Repro";
    private static final Set<String> receivedPushes = Collections.synchronizedSet(new HashSet<String>());

    public static void setup(Application application, String token) {
        Log.d(TAG, "setup " + token);
    }

    public static void enablePushNotification() {
        Log.d(TAG, "enablePushNotification");
    }

    public static void setUserID(String userId) {
        Log.d(TAG, "setUserID " + userId);
    }

    public static void setPushRegistrationID(String registrationId) {
        Log.d(TAG, "setPushRegistrationID " + registrationId);
    }

    public static void setStringUserProfile(String key, String value) {
        Log.d(TAG, "setStringUserProfile " + key + " " + value);
    }

    public static void track(String eventName) {
        Log.d(TAG, "track " + eventName);
    }

    public static void track(String eventName, Map<String, Object> properties) {
        Log.d(TAG, "track " + eventName + " " + properties);
    }

    public static boolean applicationShouldHandlePushNotification(Context context, Bundle bundle) {
        return bundle == null || !bundle.containsKey("rpr");
    }

    public static boolean isAlreadyReceivedPushNotification(Context context, Bundle bundle) {
        return bundle != null && receivedPushes.contains(bundle.getString("message_id"));
    }

    public static void markPushNotificationReceived(Context context, Bundle bundle) {
        if (bundle != null && bundle.getString("message_id") != null) {
            receivedPushes.add(bundle.getString("message_id"));
        }
    }
}
