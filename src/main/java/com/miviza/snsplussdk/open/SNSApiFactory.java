/*
 * Starts the SNS SDK for the game and routes its flows. The constructor sets the log levels, loads
 * the platform address and the stored user, records itself as the current factory and posts the
 * init request. The reply arrives on a main-thread handler, which either stores the returned
 * device id and tells the init observer, or opens the error dialog. Login, logout and bind all go
 * through TransparencyActivity, with the mode chosen by an intent extra.
 */
package com.miviza.snsplussdk.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.bean.AppInfo;
import com.miviza.snsplussdk.snssdk.bean.SdkDomain;
import com.miviza.snsplussdk.snssdk.config.SdkSessionConfig;
import com.miviza.snsplussdk.snssdk.utils.HttpRequester;
import com.miviza.snsplussdk.snssdk.utils.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK. The constructor keeps the callbacks and settings and runs init; login,
 * logout and bind each open TransparencyActivity in their mode.
 */
public class SNSApiFactory {
    /** The latest factory, whose init the error dialog retries. */
    private static SNSApiFactory current;

    private final Activity activity;
    private final SnsSdkInitObsv initObsv;
    private final String clientId;
    private final String gameId;
    private final String appVer;

    public SNSApiFactory(Activity activity, SnsSdkInitObsv initObsv, boolean debug, String clientId,
                         String gameId, String appVer, LoginUserCallback loginUserCallback,
                         LogoutCallback logoutCallback, BindUserCallback bindUserCallback) {
        this.activity = activity;
        this.initObsv = initObsv;
        this.clientId = clientId;
        this.gameId = gameId;
        this.appVer = appVer;
        SdkLog.verboseEnabled = debug;
        SdkLog.debugEnabled = debug;
        // Config and user state must be loaded before initSdk, which reads the API URL and the
        // stored device id from them.
        SdkSessionConfig.getInstance().init(activity);
        SdkDomain.getInstance().init(activity, clientId, gameId, loginUserCallback, logoutCallback, bindUserCallback);
        // Assigned before the request goes out, so a failure reply already finds this factory.
        current = this;
        initSdk();
    }

    public static SNSApiFactory getCurrent() {
        return current;
    }

    /**
     * Posts the init request. Success tells the init observer on the main thread; a failure opens
     * the error dialog, whose tap runs this again.
     */
    public void initSdk() {
        JSONObject request = new JSONObject();
        try {
            request.put("response_type", "init");
            request.put("client_id", clientId);
            request.put("game_id", gameId);
            request.put("app_ver", appVer);
            // The stored device id, which is empty until a successful init has saved one.
            request.put("device_id", SdkDomain.getInstance().getDeviceId(activity));
            request.put("os_version", AppInfo.getInstance().getOsVersion());
            request.put("device_model", AppInfo.getInstance().getDeviceModel());
        } catch (JSONException e) {
            SdkLog.logDebug("====SNSApiFactory", "init request " + e.getMessage());
        }
        // The reply reaches initHandler as a Message, which is handled on the main thread.
        new HttpRequester(initHandler, activity).send(SdkSessionConfig.getInstance().getApiUrl(), request.toString(), "POST");
    }

    /**
     * Bound to the main looper, so the observer and the error dialog are always started on the UI
     * thread, whatever thread the reply comes from.
     */
    private final Handler initHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String deviceId = null;
            // Only a message whose what is 32 is read as a reply body. Any other code, a body that
            // is not JSON, or a body with no device_id counts as failure.
            if (msg.what == 32) {
                try {
                    deviceId = new JSONObject(msg.obj.toString()).optString("device_id", null);
                } catch (JSONException e) {
                    SdkLog.logDebug("====SNSApiFactory", "init reply " + msg.obj);
                }
            }
            // An empty id also fails, for example {"device_id":""}, so the error dialog opens
            // instead of the id being saved.
            if (deviceId == null || deviceId.isEmpty()) {
                SdkLog.logDebug("====SNSApiFactory", "init failed " + msg.obj);
                startTransparencyActivity("error_dialog_intent");
                return;
            }
            // Saved before the observer runs, so requests made from onInitFinish already use it.
            SdkDomain.getInstance().setDeviceId(deviceId);
            JSONObject result = new JSONObject();
            try {
                result.put("status", "init_success");
                result.put("device_id", deviceId);
            } catch (JSONException e) {
                SdkLog.logDebug("====SNSApiFactory", "init result " + e.getMessage());
            }
            initObsv.onInitFinish(result.toString());
        }
    };

    public void startlogin() {
        startTransparencyActivity("login_intent");
    }

    public void logOut() {
        startTransparencyActivity("logout_intent");
    }

    public void bindAccount() {
        startTransparencyActivity("bind_intent");
    }

    /**
     * Each call starts another TransparencyActivity; the mode string is the only data passed.
     */
    private void startTransparencyActivity(String transparencyIntent) {
        Intent intent = new Intent(activity, TransparencyActivity.class);
        intent.putExtra("transparency_intent", transparencyIntent);
        activity.startActivity(intent);
    }
}
