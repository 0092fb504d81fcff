/*
 * Keeps the SNS user of this device in a singleton mirrored to SharedPreferences, and turns each
 * login, logout and bind outcome into a call on the game's callbacks. init must run first: it sets
 * the callbacks and the preferences handle and reloads the stored user, and the methods that write
 * or call back rely on them. Success paths parse the platform's user JSON, persist it, close the
 * SDK activity and report code 1. Failure paths report code 0 with the user as it stood.
 */
package com.miviza.snsplussdk.snssdk.bean;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.miviza.snsplussdk.open.BindUserCallback;
import com.miviza.snsplussdk.open.LoginUserCallback;
import com.miviza.snsplussdk.open.LoginUserResult;
import com.miviza.snsplussdk.open.LogoutCallback;
import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.config.SdkSessionConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in SNS user, kept in SharedPreferences so that a returning user logs in again, and
 * the results that go to the game's callbacks. User id and login type are "NA" with no user.
 * What a callback throws is logged, so that the SDK's own flow goes on.
 */
public class SdkDomain {
    private static final String TAG = "SdkDomain";
    private static final String PREFERENCE_NAME = "sns_sdk_user";
    private static SdkDomain instance;

    private SharedPreferences preferences;
    private String clientId;
    private String gameId;
    private LoginUserCallback loginUserCallback;
    private LogoutCallback logoutCallback;
    private BindUserCallback bindUserCallback;

    private String userId = "NA";
    private String loginType = "NA";
    private String token = "";
    private String openId = "";
    private String loid = "";
    private String deviceId = "";

    /**
     * synchronized, so threads racing on first use still share one instance.
     */
    public static synchronized SdkDomain getInstance() {
        if (instance == null) {
            instance = new SdkDomain();
        }
        return instance;
    }

    /**
     * Runs each time a factory is built. It replaces the callbacks and overwrites any in-memory
     * user with the one last saved.
     */
    public void init(Context context, String clientId, String gameId, LoginUserCallback loginUserCallback,
                     LogoutCallback logoutCallback, BindUserCallback bindUserCallback) {
        this.clientId = clientId;
        this.gameId = gameId;
        this.loginUserCallback = loginUserCallback;
        this.logoutCallback = logoutCallback;
        this.bindUserCallback = bindUserCallback;
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        userId = preferences.getString("user_id", "NA");
        loginType = preferences.getString("login_type", "NA");
        token = preferences.getString("token", "");
        openId = preferences.getString("open_id", "");
        loid = preferences.getString("loid", "");
        deviceId = preferences.getString("device_id", "");
    }

    public String getUserId() {
        return userId;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns the id loaded in init or saved by setDeviceId; it is empty until one of them
     * supplies one.
     */
    public String getDeviceId(Context context) {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // Saved so the next launch's init request sends this id.
        preferences.edit().putString("device_id", deviceId).apply();
    }

    /**
     * With no user (login type "999" or "NA") the login page URL, otherwise the body of the second
     * login that renews the stored user's token.
     */
    public String getLoginData() {
        // For example, with clientId "c", gameId "g" and deviceId "d", a user with no login gets
        // the login URL followed by ?client_id=c&game_id=g&device_id=d, with the values inserted
        // as they are.
        if (loginType.equals("999") || loginType.equals("NA")) {
            return SdkSessionConfig.getInstance().getLoginUrl() + "?client_id=" + clientId
                    + "&game_id=" + gameId + "&device_id=" + deviceId;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("response_type", "login");
            body.put("client_id", clientId);
            body.put("game_id", gameId);
            body.put("device_id", deviceId);
            body.put("user_id", userId);
            body.put("token", token);
        } catch (JSONException e) {
            Log.e(TAG, "login data", e);
        }
        return body.toString();
    }

    public void onLoginSuccess(String data) {
        // Bad data goes to the failure callback, and the SDK activity is not closed.
        if (!storeUser(data)) {
            onLoginFailed("wrong user data " + data);
            return;
        }
        // Closes the instance that TransparencyActivity keeps as current, since no activity is
        // passed in here. close skips anything that is not a TransparencyActivity, including null.
        close(TransparencyActivity.currentInstance);
        try {
            loginUserCallback.onLoginUserFinish(userResult());
        } catch (Throwable e) {
            Log.e(TAG, "login callback", e);
        }
    }

    public void onLoginFailed(String msg) {
        try {
            // Sends code 0 with the user as it stood, so after a failed login the game still gets
            // the previous user's ids.
            loginUserCallback.onLoginUserFinish(new LoginUserResult(0, msg, userId, loid, token, openId));
        } catch (Throwable e) {
            Log.e(TAG, "login callback", e);
        }
    }

    public void onLogoutSuccess(Activity activity) {
        userId = "NA";
        loginType = "NA";
        token = "";
        openId = "";
        loid = "";
        // Only the user keys are removed. device_id stays, so the device keeps its id after
        // logout.
        preferences.edit().remove("user_id").remove("login_type").remove("token").remove("open_id").remove("loid").apply();
        close(activity);
        try {
            logoutCallback.onExitFinish("logut_success", "");
        } catch (Throwable e) {
            Log.e(TAG, "logout callback", e);
        }
    }

    public void onLogoutFailed(String msg) {
        try {
            logoutCallback.onExitFinish("logout_fail", msg);
        } catch (Throwable e) {
            Log.e(TAG, "logout callback", e);
        }
    }

    public void onBindSuccess(Activity activity, String data) {
        if (!storeUser(data)) {
            onBindFailed("wrong user data " + data);
            return;
        }
        close(activity);
        try {
            bindUserCallback.onBindUserFinish(userResult());
        } catch (Throwable e) {
            Log.e(TAG, "bind callback", e);
        }
    }

    public void onBindFailed(String msg) {
        try {
            bindUserCallback.onBindUserFinish(new LoginUserResult(0, msg, userId, loid, token, openId));
        } catch (Throwable e) {
            Log.e(TAG, "bind callback", e);
        }
    }

    /**
     * Takes the user from the platform's data: user_id, token, login_type, loid and open_id.
     */
    private boolean storeUser(String data) {
        try {
            JSONObject user = new JSONObject(data);
            // Fields are assigned one by one, so a reply missing a later key leaves the earlier
            // ones changed in memory while nothing is saved.
            userId = user.getString("user_id");
            token = user.getString("token");
            loginType = user.getString("login_type");
            loid = user.getString("loid");
            // open_id is optional and becomes empty when absent. The other four keys must be
            // present, or the whole store fails.
            openId = user.optString("open_id");
        } catch (JSONException e) {
            Log.e(TAG, "user data", e);
            return false;
        }
        // Written only after every key has parsed; apply saves in the background.
        preferences.edit().putString("user_id", userId).putString("token", token).putString("login_type", loginType)
                .putString("loid", loid).putString("open_id", openId).apply();
        return true;
    }

    private LoginUserResult userResult() {
        // Code 1 with an empty message, built from the fields that storeUser has just set.
        return new LoginUserResult(1, "", userId, loid, token, openId);
    }

    private void close(Activity activity) {
        // instanceof is false for null, so a missing current instance is skipped.
        if (activity instanceof TransparencyActivity) {
            ((TransparencyActivity) activity).closeActivity();
        }
    }
}
