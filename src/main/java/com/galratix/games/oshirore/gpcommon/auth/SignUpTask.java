/*
 * Registers a new account on a background thread and, on success, chains into sign-in.
 * doInBackground POSTs the wrapped SignUpRequest to the signup path, making up to three attempts.
 * onPostExecute stores the returned user name and password through AuthDataManager, builds a
 * SignInRequest from them and executes the SignInTask passed in by AuthManager. On failure status
 * becomes ERROR and sign-in is never started, so that task stays in STATUS_NONE.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.util.IOUtils;
import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;
import com.galratix.games.oshirore.gpcommon.OshiroRequest;
import com.galratix.games.oshirore.gpcommon.OshiroResponse;

import java.io.InputStream;

import net.arnx.jsonic.JSON;

/**
 * サインアップタスク
 * サインアップ処理を非同期で実行します
 */
public class SignUpTask extends AsyncTask<Void, Void, SignUpResponse> {
    private static final String TAG = SignUpTask.class.getSimpleName();
    /**
     * Up to three attempts: retryCount goes 0, 1, 2, 3 on failures and the loop stops when it
     * reaches 3.
     */
    private static final int MAX_OF_RETRY = 3;

    static final int STATUS_ERROR = -1;
    static final int STATUS_NONE = 0;
    static final int STATUS_SUCCESS = 1;
    static final int STATUS_DOING = 2;

    /**
     * Used only by store, which opens the SharedPreferences file.
     */
    private Context context;
    protected int status = STATUS_NONE;
    private int retryCount = 0;
    private SignUpRequest signUpRequest = null;
    private OshiroApiExecutor oshiroApiExecutor = null;
    /**
     * Built by AuthManager beforehand so its status can be polled before it starts; it has no
     * request until onPostExecute sets one.
     */
    private SignInTask signInTask = null;

    /**
     * コンストラクタ
     * @param context
     * @param signUpRequest
     * @param oshiroApiExecutor
     * @param signInTask
     */
    SignUpTask(Context context, SignUpRequest signUpRequest, OshiroApiExecutor oshiroApiExecutor, SignInTask signInTask) {
        this.context = context;
        this.signUpRequest = signUpRequest;
        this.oshiroApiExecutor = oshiroApiExecutor;
        this.signInTask = signInTask;
    }

    /**
     * サインアップ処理実行前準備
     * タスク実行前にステータスを変更しておく
     */
    @Override
    protected void onPreExecute() {
        this.status = STATUS_DOING;
    }

    /**
     * サインアップ処理を行う
     * エラーが発生した場合はリトライを行う
     * @param params
     * @return
     */
    @Override
    protected SignUpResponse doInBackground(Void... params) {
        SignUpResponse signUpResponse = null;

        while (retryCount < MAX_OF_RETRY) {
            try {
                // リクエストデータの作成
                OshiroRequest oshiroRequest = new OshiroRequest();
                oshiroRequest.setRequest(JSON.encode(signUpRequest));

                String reqString = JSON.encode(oshiroRequest);
                ApiRequest request = createApiRequest(reqString);

                // APIを呼び出す
                ApiResponse response = oshiroApiExecutor.execute(request);

                // レスポンスを解析する
                signUpResponse = analyzeApiResponse(response);

                // A reply passes only with result "1" and a non-empty user name and password. A
                // reply lacking either value makes the check throw, and the catch below counts
                // that as a failed attempt as well.
                if (isSignUpResult(signUpResponse)) {
                    // サインアップ成功
                    retryCount = 0;
                    break;
                } else {
                    // サインアップ失敗
                    retryCount++;
                    signUpResponse = null;
                }
            } catch (Exception e) {
                // The count is logged before incrementing, so the first failure prints retry(0).
                Log.d(TAG, String.format("retry(%d) %s", retryCount, e.getMessage()));
                retryCount++;
                signUpResponse = null;
            }
        }

        return signUpResponse;
    }

    /**
     * サインアップ処理実行後の処理
     * 認証情報保存、サインインを実行する
     * @param signUpResponse
     */
    @Override
    protected void onPostExecute(SignUpResponse signUpResponse) {
        // 認証情報を保存する
        if (signUpResponse != null) {
            String userName = signUpResponse.getUserName();
            String password = signUpResponse.getPassword();
            AuthDataManager authDataManager = AuthDataManager.getInstance();

            // Credentials are persisted before sign-in starts, so a later AuthManager.signIn or
            // isSignUp finds them even if this sign-in fails.
            authDataManager.store(context, userName, password);
            // Marks only the sign-up step; AuthManager still needs the sign-in task's status and
            // IDs before it reports overall success.
            status = STATUS_SUCCESS;

            // サインイン処理に引き継ぐ
            SignInRequest signInRequest = new SignInRequest();
            signInRequest.setAppVersion(authDataManager.getVersionCode());
            signInRequest.setUserName(userName);
            signInRequest.setPassword(password);
            signInRequest.setItemNum(0); // 0固定

            // サインイン処理を実行
            signInTask.setSignInRequest(signInRequest);
            // An AsyncTask can be executed only once, so this task must not have been started
            // anywhere else.
            signInTask.execute();
        } else {
            status = STATUS_ERROR;
        }
    }

    /**
     * ApiRequestの作成を行う
     * @return ApiRequest
     */
    private ApiRequest createApiRequest(String reqString) {
        // リクエストの作成
        ApiRequest request = new ApiRequest();
        request.withHttpMethod(HttpMethodName.POST);
        request.withPath("signup");
        request.withBody(reqString);
        request.addHeader("Content-Length", Integer.toString(reqString.getBytes().length));
        request.addHeader("Content-Type", "application/json");

        return request;
    }

    /**
     * ApiResponseの解析を行う
     * @param response
     * @return SignUpResponse
     */
    private SignUpResponse analyzeApiResponse(ApiResponse response) {
        SignUpResponse signUpResponse = null;
        if (response != null) {
            try {
                // Same unwrapping as the sign-in reply: the outer OshiroResponse is decoded, then
                // its response string into SignUpResponse; any failure is logged and returns null,
                // which the caller counts as a failed attempt.
                InputStream responseContentStream = response.getContent();
                if (null != responseContentStream) {
                    String responseData;
                    try {
                        responseData = IOUtils.toString(responseContentStream);
                    } finally {
                        responseContentStream.close();
                    }
                    OshiroResponse oshiroResponse = JSON.decode(responseData, OshiroResponse.class);
                    signUpResponse = JSON.decode(oshiroResponse.getResponse(), SignUpResponse.class);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to decode results. " + e.getMessage(), e);
            }
        }
        return signUpResponse;
    }

    /**
     * サインアップチェック
     * サインアップが成功したか否かをチェックする
     * @param signUpResponse
     * @return true:サインアップ成功 / false:サインアップ失敗
     */
    private boolean isSignUpResult(SignUpResponse signUpResponse) {
        boolean isSignUpResult = false;
        if (signUpResponse != null) {
            String resp = signUpResponse.getResult();
            if ("1".equals(resp) && !signUpResponse.getUserName().isEmpty() && !signUpResponse.getPassword().isEmpty()) {
                isSignUpResult = true;
            }
        }
        return isSignUpResult;
    }

    /**
     * サインアップステータスを返す
     * @return
     */
    int getSignUpStatus() {
        return status;
    }

}
