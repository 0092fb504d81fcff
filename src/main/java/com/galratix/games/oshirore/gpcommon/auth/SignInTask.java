/*
 * Performs a sign-in request on a background thread and publishes its outcome. doInBackground
 * wraps the encoded SignInRequest in an OshiroRequest, POSTs it to the signin path through
 * OshiroApiExecutor and unwraps the reply into a SignInResponse. onPostExecute then writes the
 * user and session values into AuthDataManager and sets status, which AuthManager polls. The
 * request must be set, through the constructor or setSignInRequest, before execute is called.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.util.IOUtils;
import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;
import com.galratix.games.oshirore.gpcommon.OshiroGooglePlayMainActivity;
import com.galratix.games.oshirore.gpcommon.OshiroRequest;
import com.galratix.games.oshirore.gpcommon.OshiroResponse;
import com.galratix.games.oshirore.gpcommon.kpi.AppsFlyerHelper;
import com.galratix.games.oshirore.gpcommon.kpi.ReproHelper;

import java.io.InputStream;

import net.arnx.jsonic.JSON;

/**
 * サインインタスク
 * サインイン処理を非同期で実行します
 */
public class SignInTask extends AsyncTask<Void, Void, SignInResponse> {
    /**
     * status goes NONE, then DOING in onPreExecute, then SUCCESS or ERROR in onPostExecute;
     * AuthManager acts only on ERROR.
     */
    static final int STATUS_ERROR = -1;
    static final int STATUS_NONE = 0;
    static final int STATUS_SUCCESS = 1;
    static final int STATUS_DOING = 2;

    private static final String TAG = SignInTask.class.getSimpleName();
    /**
     * The loop runs while retryCount < 1, so one execution makes exactly one attempt; raising this
     * adds attempts.
     */
    private static final int MAX_OF_RETRY = 1;

    protected int status = STATUS_NONE;
    private int retryCount = 0;
    private SignInRequest signInRequest = null;
    private OshiroApiExecutor oshiroApiExecutor = null;

    /**
     * コンストラクタ
     * @param signInRequest
     */
    SignInTask(SignInRequest signInRequest, OshiroApiExecutor oshiroApiExecutor) {
        this.signInRequest = signInRequest;
        this.oshiroApiExecutor = oshiroApiExecutor;
    }

    /**
     * Lets SignUpTask hand credentials to the task AuthManager created with a null request; it
     * must run before execute.
     */
    void setSignInRequest(SignInRequest signInRequest) {
        this.signInRequest = signInRequest;
    }

    /**
     * サインイン処理を実行する前の準備
     * タスク実行前にステータスを変更しておく
     */
    @Override
    protected void onPreExecute() {
        this.status = STATUS_DOING;
    }

    /**
     * サインイン処理を行う
     * エラーが発生した場合はリトライを行う
     * @param params
     * @return
     */
    @Override
    protected SignInResponse doInBackground(Void... params) {
        SignInResponse signInResponse = null;

        // Ends early on success; a failure or exception only increments the counter, so the result
        // is null unless the final attempt succeeded.
        while (retryCount < MAX_OF_RETRY) {
            try {
                // リクエストデータの作成
                OshiroRequest oshiroRequest = new OshiroRequest();
                // The sign-in request is encoded to a JSON string, and that string becomes a field
                // of the outer OshiroRequest, so the body carries nested, escaped JSON.
                oshiroRequest.setRequest(JSON.encode(signInRequest));

                String reqString = JSON.encode(oshiroRequest);
                ApiRequest request = createApiRequest(reqString);

                // APIを呼び出す
                ApiResponse response = oshiroApiExecutor.execute(request);

                // レスポンスを解析する
                signInResponse = analyzeApiResponse(response);

                // A null response from a missing body or a decoding error also counts as a failure
                // here.
                if (isSignInResult(signInResponse)) {
                    // サインイン成功
                    retryCount = 0;
                    break;
                } else {
                    // サインイン失敗
                    retryCount++;
                    signInResponse = null;
                }
            } catch (Exception e) {
                // 例外エラー
                retryCount++;
                // The count is logged after incrementing, so the first failure prints retry(1).
                Log.e(TAG, String.format("Exception retry(%d) %s", retryCount, e.getMessage()));
                signInResponse = null;
            }
        }

        return signInResponse;
    }

    /**
     * サインイン処理を実行後の処理
     * サインイン完了の後に次に実行する処理を選択する
     * @param signInResponse
     */
    @Override
    protected void onPostExecute(SignInResponse signInResponse) {
        // 解析結果に応じて次の処理を行う
        boolean isSignInResult = (signInResponse != null);

        // AuthDataManager にデータをセットする
        AuthDataManager.getInstance().setPlainTextUserName((isSignInResult) ? signInResponse.getPlainTextUserName() : "");

        AuthDataManager.getInstance().setUserId((isSignInResult) ? signInResponse.getUserId() : "");

        AuthDataManager.getInstance().setSessionId((isSignInResult) ? signInResponse.getSessionId() : "");

        AuthDataManager.getInstance().setEnvironment((isSignInResult) ? signInResponse.getEnvironment() : "");

        status = (isSignInResult) ? STATUS_SUCCESS : STATUS_ERROR;

        // KPI 送信： 初回ログインフラグを監視する
        if (isSignInResult) {
            // Only a first_login of 1 sends the AppsFlyer registration event; the Repro user ID is
            // set after every successful sign-in.
            if (signInResponse.getFirstLogin() == 1) {
                // KPI SDK送信処理（初回生誕時）
                AppsFlyerHelper.trackEvent(OshiroGooglePlayMainActivity.mActivity, "af_complete_registration");
            }
            ReproHelper.setUserID(signInResponse.getUserId()); // Reproへセットする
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
        request.withPath("signin");
        request.withBody(reqString);
        // Counts bytes of the default-charset encoding, not characters: a body of 10 ASCII
        // characters gives "10", while each non-ASCII character adds more than one byte.
        request.addHeader("Content-Length", Integer.toString(reqString.getBytes().length));
        request.addHeader("Content-Type", "application/json");

        return request;
    }

    /**
     * ApiResponseの解析を行う
     * @param response
     * @return SignInResponse
     */
    private SignInResponse analyzeApiResponse(ApiResponse response) {
        SignInResponse signInResponse = null;
        if (response != null) {
            try {
                InputStream responseContentStream = response.getContent();
                // The stream is closed in finally even if reading fails; the outer reply is
                // decoded first, then its response string is decoded again into SignInResponse.
                if (null != responseContentStream) {
                    String responseData;
                    try {
                        responseData = IOUtils.toString(responseContentStream);
                    } finally {
                        responseContentStream.close();
                    }
                    OshiroResponse oshiroResponse = JSON.decode(responseData, OshiroResponse.class);
                    signInResponse = JSON.decode(oshiroResponse.getResponse(), SignInResponse.class);
                }
            } catch (Exception e) {
                // Any decoding failure is logged and yields null, which the caller counts as a
                // failed attempt.
                Log.e(TAG, "Unable to decode results. " + e.getMessage(), e);
            }
        }
        return signInResponse;
    }

    /**
     * サインインチェック
     * サインインが成功したか否かをチェックする
     * @param signInResponse
     * @return true:サインイン成功 / false:サインイン失敗
     */
    private boolean isSignInResult(SignInResponse signInResponse) {
        boolean isSignInResult = false;
        if (signInResponse != null) {
            String resp = signInResponse.getResult();
            if ("1".equals(resp)) {
                isSignInResult = true;
            }
        }
        return isSignInResult;
    }


    /**
     * サインインステータスを返す
     * @return
     */
    int getSignInStatus() {
        return status;
    }
}
