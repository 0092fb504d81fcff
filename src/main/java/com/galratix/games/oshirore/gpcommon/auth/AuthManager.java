/*
 * Drives the sign-up and sign-in flow and exposes a result that callers poll. signUp starts a
 * SignUpTask that, on success, stores the returned credentials and then runs a SignInTask created
 * here in advance; signIn loads the stored credentials and runs a SignInTask directly.
 * getUserAuthStatus combines the tasks' status values with the user ID and session ID that the
 * sign-in task leaves in AuthDataManager. initialize must be called first, because load and the
 * sign-up task use the stored Context.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import android.content.Context;
import android.util.Log;

import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;

import org.miviza.api.MiviZaAuth;

/**
 * 認証処理を管理する
 */
public class AuthManager {
    // 定数
    public static final int USER_AUTH_NONE		= 0;	// 未認証
    public static final int USER_AUTH_SUCCESS	= 1;	// 認証済
    public static final int USER_AUTH_ERROR		= -1;	// 認証処理エラー

    private static final String TAG = AuthManager.class.getSimpleName();

    // メンバ変数
    private Context context;
    private SignUpTask signUpTask = null;
    private SignInTask signInTask = null;
    private MiviZaAuth mivizaAuth;

    private int userAuthStatus = USER_AUTH_NONE;
    /**
     * Set by both entry points and not cleared in this class, so once any flow has started, every
     * later getUserAuthStatus call re-reads task state.
     */
    private boolean isProcessing = false;

    /**
     * AuthManagerを初期化する
     * @param context
     */
    public void initialize(Context context) {
        this.context = context;
    }

    /**
     * 初回サインアップ処理を呼び出す
     * @param oshiroApiExecutor
     */
    public void signUp(OshiroApiExecutor oshiroApiExecutor) {
        // リクエスト用のオブジェクトを作成する
        SignUpRequest signUpRequest = new SignUpRequest();
        signUp(oshiroApiExecutor, signUpRequest);
    }

    /**
     * 初回サインアップ処理を呼び出す
     * @param oshiroApiExecutor
     * @param signUpRequest
     */
    public void signUp(OshiroApiExecutor oshiroApiExecutor, SignUpRequest signUpRequest) {
        isProcessing = true;
        userAuthStatus = USER_AUTH_NONE;

        // サインイン処理を宣言しておく
        signInTask = new SignInTask(null, oshiroApiExecutor);

        // 実行処理を呼び出す
        signUpRequest.setAppVersion(AuthDataManager.getInstance().getVersionCode());
        signUpTask = new SignUpTask(context, signUpRequest, oshiroApiExecutor, signInTask);
        signUpTask.execute();
    }

    /**
     * サインイン処理を呼び出す
     * @param oshiroApiExecutor
     * @param transactionItemNum
     */
    public void signIn(OshiroApiExecutor oshiroApiExecutor, int transactionItemNum) {
        AuthDataManager authDataManager = AuthDataManager.getInstance();

        // 保存されてる認証情報を読み込む
        authDataManager.load(context);

        // リクエスト用のオブジェクトを作成する
        SignInRequest signInRequest = new SignInRequest();
        signInRequest.setUserName(authDataManager.getUserName());
        signInRequest.setPassword(authDataManager.getPassword());
        signInRequest.setItemNum(transactionItemNum);

        signIn(oshiroApiExecutor, signInRequest);
    }

    /**
     * サインイン処理を呼び出す
     * @param oshiroApiExecutor
     * @param signInRequest
     */
    public void signIn(OshiroApiExecutor oshiroApiExecutor, SignInRequest signInRequest) {
        try {
            isProcessing = true;
            userAuthStatus = USER_AUTH_NONE;

            // 実行処理を呼び出す
            signInRequest.setAppVersion(AuthDataManager.getInstance().getVersionCode());
            // A new task is built per call because an AsyncTask instance can be executed only
            // once.
            signInTask = new SignInTask(signInRequest, oshiroApiExecutor);
            signInTask.execute();
        }
        catch (Throwable e) {
            // Only failures thrown while building or starting the task land here; network and
            // decoding failures surface later through the task's status.
            userAuthStatus = USER_AUTH_ERROR;
            Log.e(TAG, "user auth error", e);
        }
    }

    /**
     * 結果を取得する
     */
    public Integer getUserAuthStatus() {
        if (isProcessing) {
            // ステータスを取得
            int signUpResult = (signUpTask != null) ? signUpTask.getSignUpStatus() : 0;
            int signInResult = (signInTask != null) ? signInTask.getSignInStatus() : 0;

            // Error takes precedence: a failed sign-up or sign-in gives USER_AUTH_ERROR whatever
            // IDs are present. Otherwise success needs both IDs non-empty, and SignInTask fills
            // them only from a successful reply.
            if ((signUpResult == SignUpTask.STATUS_ERROR) || (signInResult == SignInTask.STATUS_ERROR)) {
                userAuthStatus = USER_AUTH_ERROR;
            }
            else {
                // "user_id"、"session_id"が設定済みであることを確認する
                AuthDataManager authDataManager = AuthDataManager.getInstance();
                if ((!authDataManager.getUserId().isEmpty()) && (!authDataManager.getSessionId().isEmpty())) {
                    userAuthStatus = USER_AUTH_SUCCESS;
                }
            }
        }

        return userAuthStatus;
    }

    /**
     * 初回サインアップが済んでいるか否かをチェックする
     * @return 初回サインアップが済んでいればtrueを返す、未完了であればfalseを返す
     */
    public boolean isSignUp() {
        AuthDataManager authDataManager = AuthDataManager.getInstance();

        // 認証情報を読み込む
        authDataManager.load(context);

        // Sign-up counts as done when both persisted values are non-empty; storage is reloaded on
        // every call.
        return (!authDataManager.getUserName().isEmpty() && !authDataManager.getPassword().isEmpty());
    }

}
