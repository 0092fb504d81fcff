/*
 * Wraps Repro setup, user identification, push registration and event tracking behind a single
 * enabled flag. initialize sets the flag and clears it again if setup throws, so setUserID and
 * track do nothing when Repro is off or failed to start. The two push registration methods call
 * Repro regardless of the flag.
 */
package com.galratix.games.oshirore.gpcommon.kpi;

import android.app.Application;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import io.repro.android.Repro;

import java.util.HashMap;
import java.util.Map;

public class ReproHelper {

    private static final String TAG = ReproHelper.class.getSimpleName();

    /**
     * Stays false until initialize is called with enable true and setup completes without
     * throwing.
     */
    private static boolean isEnable = false;

    public static void initialize(Application application, String token, boolean enable) {
        isEnable = enable;
        if (isEnable) {
            try {
                Repro.setup(
                        application,
                        token);
                Repro.enablePushNotification();

            } catch (Exception e) {
                isEnable = false;
                Log.d(TAG, "Error ReproHelper initialize:" + e.getMessage());
            }
        }
    }

    public static void setUserID(String userId) {
        if (isEnable) {
            Repro.setUserID(userId);
        }
    }

    public static void refreshToken() {
        // The token is read from Firebase at call time and passed straight to Repro.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Repro.setPushRegistrationID(refreshedToken);
    }

    public static void setPushRegistrationID(String token){
        Log.d(TAG, "setPushRegistrationID : " + token);
        Repro.setPushRegistrationID(token);
    }

    public static void track(String eventName, String propertyJson) {
        if (isEnable) {
            try {
                // An empty string tracks the event without properties. A null string throws inside
                // the try and is only logged.
                if (propertyJson.isEmpty()) {
                    Repro.track(eventName);
                } else {
                    // LONG_OR_DOUBLE keeps whole numbers whole: for {"level":3,"rate":1.5}, level
                    // becomes 3L and rate 1.5, where Gson's default would turn level into 3.0.
                    Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
                    JsonObject jsonObject = gson.fromJson(propertyJson, JsonObject.class);

                    HashMap<String, Object> map = new HashMap<>();
                    for (Map.Entry<String, JsonElement> pair : jsonObject.entrySet()) {
                        // Values are passed on as plain Java values: String, Long or Double,
                        // Boolean, and Map or List for nested JSON.
                        map.put(pair.getKey(), gson.fromJson(pair.getValue(), Object.class));
                    }
                    Repro.track(eventName, map);
                }
            } catch (Exception e) {
                Log.d(TAG, "Error ReproHelper track:" + e.getMessage());
            }
        }
    }
}
