/*
 * Hosts the SDK's login, logout, bind-account and error dialogs, choosing one from the
 * "transparency_intent" string extra when the activity is created or given a new intent. Each show
 * method first removes any fragment already shown under its tag, so a leftover dialog is replaced
 * rather than stacked. Network calls go through HttpRequester, whose replies come back as Handler
 * messages (what 32 is treated as success and 33 as failure) and are reported through SdkDomain
 * callbacks. The stored action string also decides what the back key does, and closeActivity
 * dismisses every dialog held in the fields before finishing.
 */
package com.miviza.snsplussdk.snssdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.miviza.snsplussdk.snssdk.bean.SdkDomain;
import com.miviza.snsplussdk.snssdk.config.SdkSessionConfig;
import com.miviza.snsplussdk.snssdk.dialog.ErrorImgDialog;
import com.miviza.snsplussdk.snssdk.dialog.PlatformLogoutDialog;
import com.miviza.snsplussdk.snssdk.dialog.WebDialog;
import com.miviza.snsplussdk.snssdk.utils.HttpRequester;
import com.miviza.snsplussdk.snssdk.utils.SdkLog;

public class TransparencyActivity extends Activity {
    /**
     * Obtained in onCreate; every dialog transaction below goes through it, so none of the show
     * methods may run before onCreate.
     */
    private FragmentManager fragmentManager;
    /**
     * These four fields keep the last dialog of each kind; closeActivity and showErrorDialog
     * dismiss whichever are non-null.
     */
    private WebDialog loginDialog;
    private WebDialog bindDialog;
    private PlatformLogoutDialog logoutDialog;
    private ErrorImgDialog errorDialog;
    /**
     * Overwritten by each instance in onCreate, so it points at the most recently created
     * activity.
     */
    public static TransparencyActivity currentInstance;
    /**
     * Last action received; handleBack reads it, so it must be set before the dialog for that
     * action is shown.
     */
    private String transparencyIntent;

    public String getTransparencyIntent() {
        return transparencyIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SdkLog.logDebug("====TSA==", "onCreate=====");

        currentInstance = this;
        fragmentManager = getFragmentManager();

        // get intent-extra and check  the intent content
        Intent i = getIntent();
        // Without the extra nothing is shown and the activity stays open with no dialog.
        if (i != null && i.hasExtra("transparency_intent")) {
            transparencyIntent = i.getStringExtra("transparency_intent");
            handleIntent();
        }else{
            SdkLog.logVerbose("====TSA==" ,"  intent = null");
        }
    }

    @Override
    protected void onResume() {
        SdkLog.logDebug("====TSA==", "onResume===");
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        SdkLog.logVerbose("====TSA==" ,"onNewIntent===");
        super.onNewIntent(intent);
        // get intent-extra and check  the intent content
        if (intent != null && intent.hasExtra("transparency_intent")) {
            transparencyIntent = intent.getStringExtra("transparency_intent");
            handleIntent();
        }else{
            SdkLog.logDebug("====TSA==" ,"  intent = null");
        }
    }

    private void handleIntent(){
        // Values other than the four cases are ignored.
        switch (transparencyIntent){
            case "login_intent":
                SdkLog.logVerbose("====TSA==","START_LOGIN____");
                startLogin();
                break;
            case "logout_intent":
                SdkLog.logVerbose("====TSA==","LOGOUT_IF_NOT_CUSTOM==: "+SdkDomain.getInstance().getLoginType());
                SdkLog.logVerbose("====TSA==","LOGOUT_IF_NOT_CUSTOM==: "+SdkDomain.getInstance().getUserId());
                SdkLog.logVerbose("====TSA==","LOGOUT_IF_NOT_CUSTOM==: <token hidden>");
                // A user id of "NA" ends the logout with a failure callback and no dialog.
                if(SdkDomain.getInstance().getUserId().equals("NA")){
                    SdkDomain.getInstance().onLogoutFailed("user info is wrong");
                    return;
                }
                // login type "4" is a custom login account
                if (SdkDomain.getInstance().getLoginType().equals("4")) {
                    // For login type "4" the bind web dialog is shown instead of the logout
                    // dialog; showBindAccountDialog repeats the "NA" and type checks, which pass
                    // here.
                    showBindAccountDialog();
                    transparencyIntent="logout_intent";
                    return;
                }
                showLogoutDialog();
                break;
            case "bind_intent":
                SdkLog.logDebug("====TSA==", "BIND_____ ");
                SdkLog.logDebug("====TSA==", "BIND_ACC_INTENT==: " + SdkDomain.getInstance().getLoginType());
                SdkLog.logDebug("====TSA==", "BIND_ACC_INTENT==: " + SdkDomain.getInstance().getUserId());
                SdkLog.logDebug("====TSA==", "BIND_ACC_INTENT==: <token hidden>");
                // The user-id and login-type checks happen inside showBindAccountDialog, which
                // reports failures through onBindFailed.
                showBindAccountDialog();
                break;
            case "error_dialog_intent":
                SdkLog.logVerbose("====TSA==","ERROR__INITSDK");
                showErrorDialog("from_initsdk");
                break;
            default:
                break;
        }
    }

    /**
     * Stores the error source in SdkSessionConfig, dismisses the login, logout and bind dialogs
     * held in fields, then any error dialog found by tag, and shows a fresh one. Because
     * onBackPressed never calls super, the back stack entries added by these removals are not
     * popped by the back key.
     */
    public void showErrorDialog(String fromFlagOfError){

        SdkLog.logDebug("====TSA==","showErrorMsgDialog===============");
        SdkSessionConfig.getInstance().errorSource=fromFlagOfError;

        if (loginDialog != null) {
            fragmentManager.beginTransaction().remove(loginDialog).addToBackStack(null).commitAllowingStateLoss();
            loginDialog.dismissAllowingStateLoss();
        }

        if (logoutDialog != null) {
            fragmentManager.beginTransaction().remove(logoutDialog).addToBackStack(null).commitAllowingStateLoss();
            logoutDialog.dismissAllowingStateLoss();
        }

        if (bindDialog != null) {
            fragmentManager.beginTransaction().remove(bindDialog).addToBackStack(null).commitAllowingStateLoss();
            bindDialog.dismissAllowingStateLoss();
        }

        // Looked up by tag rather than taken from the field, so a dialog still held by the
        // fragment manager but not by this field is also removed.
        errorDialog = (ErrorImgDialog) fragmentManager.findFragmentByTag("error_dialog");
        if(errorDialog != null){
            fragmentManager.beginTransaction().remove(errorDialog).addToBackStack(null).commitAllowingStateLoss();
            errorDialog.dismissAllowingStateLoss();
        }

        errorDialog = ErrorImgDialog.newInstance(fromFlagOfError);
        // Non-cancelable: a back press or an outside tap will not dismiss it.
        errorDialog.setCancelable(false);
        errorDialog.show(fragmentManager, "error_dialog");

    }

    /**
     * Login type "999" or "NA" shows the login web dialog directly; any other value only posts the
     * stored login data, and the result reaches secondLoginHandler without any dialog being shown.
     */
    public void startLogin() {
        // check the user hadn't login
        if (SdkDomain.getInstance().getLoginType().equals("999") || SdkDomain.getInstance().getLoginType().equals("NA")) {
            // regular login directly to show web
            showLoginDialog();
        } else {
            // need secondLogin refresh token then can show web
            secondLogin(secondLoginHandler);
        }
    }

    /**
     * Static, so it holds no activity reference and can only report results through SdkDomain. The
     * no-argument Handler binds to the Looper of the thread that initializes the class.
     */
    public static Handler secondLoginHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // request succeeded
                case 32: {

                    SdkLog.logVerbose("====TSA==","secondLogin onSuccess ==="+msg.obj);

                    // A success reply with no payload is still reported as a login failure, with
                    // the fixed reason "secondLoginNoMsg".
                    if(msg.obj!=null){
                        SdkDomain.getInstance().onLoginSuccess(msg.obj.toString());
                    }else{
                        SdkLog.logVerbose("====TSA==","secondLogin onSuccess == msg= null");
                        SdkDomain.getInstance().onLoginFailed("secondLoginNoMsg");
                    }

                    break;
                }
                // request failed
                case 33: {

                    if(msg.obj!=null) {
                        SdkLog.logVerbose("====TSA==", "secondLogin onFAIL=== " + msg);
                        SdkDomain.getInstance().onLoginFailed(msg.obj.toString());

                    }else{
                        SdkLog.logVerbose("====TSA==","secondLogin onFAIL == msg= null");
                        SdkDomain.getInstance().onLoginFailed("secondLoginFailandNoMsg");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Removes any dialog left under "login_dialog", then shows a new WebDialog built from
     * SdkDomain's login data.
     */
    private void showLoginDialog() {
        SdkLog.logVerbose("====TSA==", "showLoginDialog");
        // the last activity may still exists
        loginDialog = (WebDialog) fragmentManager.findFragmentByTag("login_dialog");
        if (loginDialog != null) {
            fragmentManager.beginTransaction().remove(loginDialog).addToBackStack(null).commitAllowingStateLoss();
            loginDialog.dismissAllowingStateLoss();
        }
        loginDialog = WebDialog.newInstance(SdkDomain.getInstance().getLoginData());
        loginDialog.show(fragmentManager, "login_dialog");
    }

    /**
     * The reply is routed to secondLoginHandler, the same handler startLogin passes in.
     */
    private void secondLogin(Handler handler) {
        SdkLog.logVerbose("====TSA==","secondLogin");
        // secondLogin
        HttpRequester loginRequest = new HttpRequester(secondLoginHandler, this);
        loginRequest.send(SdkSessionConfig.getInstance().getApiUrl(), SdkDomain.getInstance().getLoginData(), "POST");
    }

    public void showLogoutDialog() {
        // the last activity may still have dialog
        logoutDialog = (PlatformLogoutDialog) fragmentManager.findFragmentByTag("logout_dialog");
        if (logoutDialog != null) {
            fragmentManager.beginTransaction().remove(logoutDialog).addToBackStack(null).commitAllowingStateLoss();
            logoutDialog.dismissAllowingStateLoss();
        }
        // The logout dialog is built with a null argument.
        logoutDialog = PlatformLogoutDialog.newInstance(null);
        logoutDialog.show(fragmentManager, "logout_dialog");
    }

    /**
     * Posts the fixed body {"response_type":"logout"} to the API URL; the reply goes to
     * logoutHandler. Nothing in this class calls it.
     */
    public void requestLogout() {
        HttpRequester logoutRequest = new HttpRequester(logoutHandler, this);
        logoutRequest.send(SdkSessionConfig.getInstance().getApiUrl(), "{\"response_type\":\"logout\"}", "POST");
    }

    /**
     * An instance field rather than static, so on success it can pass this activity to
     * onLogoutSuccess and dismiss its logout dialog.
     */
    private Handler logoutHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // request succeeded
                case 32:{
                    SdkLog.logDebug("====TSA==","logouthandler onSuccess ==="+msg.obj);
                    SdkDomain.getInstance().onLogoutSuccess(TransparencyActivity.this);
                    if (logoutDialog != null) {
                        fragmentManager.beginTransaction().remove(logoutDialog).addToBackStack(null).commitAllowingStateLoss();
                        logoutDialog.dismissAllowingStateLoss();
                    }
                    break;
                }
                // request failed
                case 33:{
                    SdkLog.logVerbose("====TSA==","logouthandler onFAIL=== "+msg);
                    // On failure the logout dialog is left open.
                    SdkDomain.getInstance().onLogoutFailed(msg.obj.toString());
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Reports onBindFailed and returns when the user id is "NA" or when the login type is anything
     * but "4". The second failure uses a fixed JSON payload with status "5003".
     */
    public void showBindAccountDialog() {
        if(SdkDomain.getInstance().getUserId().equals("NA")){
            SdkDomain.getInstance().onBindFailed("user info is wrong");
            return;

        }else if(!SdkDomain.getInstance().getLoginType().equals("4")){
            SdkDomain.getInstance().onBindFailed("{\"status\":\"5003\",\"msg\":\"\u6b64\u5e33\u865f\u5df2\u7d81\u5b9a\"}");
            return;
        }
        // the last activity may still exists
        bindDialog = (WebDialog) fragmentManager.findFragmentByTag("bind_dialog");
        if (bindDialog != null) {
            fragmentManager.beginTransaction().remove(bindDialog).addToBackStack(null).commitAllowingStateLoss();
            bindDialog.dismissAllowingStateLoss();
        }
        // For example, user id 123, token abc and device id d1 give "<bind
        // url>?user_id=123&token=abc&device_id=d1".
        String bindAccounturl = SdkSessionConfig.getInstance().getBindAccountUrl() + "?user_id=" +
                                        SdkDomain.getInstance().getUserId() + "&token=" +
                                        SdkDomain.getInstance().getToken() + "&device_id=" +
                                            SdkDomain.getInstance().getDeviceId(this);
        SdkLog.logVerbose("====TSA==","bindAccounturl=="+SdkSessionConfig.getInstance().getBindAccountUrl());
        bindDialog = WebDialog.newInstance(bindAccounturl);
        bindDialog.show(fragmentManager, "bind_dialog");
    }

    @Override
    protected void onPause() {
        SdkLog.logDebug("====TSA==","====onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SdkLog.logDebug("====TSA==","====onDestroy");
        super.onDestroy();
    }

    /**
     * A second call does not finish again, because isFinishing is already true by then.
     */
    public void closeActivity() {
        SdkLog.logVerbose("====TSA==","====closeActivity");
        if (loginDialog != null) {
            fragmentManager.beginTransaction().remove(loginDialog).addToBackStack(null).commitAllowingStateLoss();
            loginDialog.dismissAllowingStateLoss();
        }
        if (logoutDialog != null) {
            fragmentManager.beginTransaction().remove(logoutDialog).addToBackStack(null).commitAllowingStateLoss();
            logoutDialog.dismissAllowingStateLoss();
        }
        if (bindDialog != null) {
            fragmentManager.beginTransaction().remove(bindDialog).addToBackStack(null).commitAllowingStateLoss();
            bindDialog.dismissAllowingStateLoss();
        }

        if(errorDialog != null){
            fragmentManager.beginTransaction().remove(errorDialog).addToBackStack(null).commitAllowingStateLoss();
            errorDialog.dismissAllowingStateLoss();
        }

        if (!this.isFinishing()) this.finish();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * String.valueOf turns a null action into "null", which falls to the default branch and is
     * only logged. For "login_intent" the back key does nothing and the activity stays open.
     */
    public void handleBack() {
        switch (String.valueOf(transparencyIntent)) {
            case "login_intent":
                break;
            case "logout_intent":
                SdkLog.logVerbose("====TSA==","LOGOUT_INTENT");
                closeActivity();
                break;
            case "bind_intent":
                SdkLog.logVerbose("====TSA==","BIND_ACC_INTENT");
                closeActivity();
                break;
            case "error_dialog_intent":
                SdkLog.logVerbose("====TSA==","ERROR_DIA_INTENT");
                closeActivity();
                break;
            default:
                Log.e("===", String.valueOf(transparencyIntent));
                break;
        }
    }
}
