/*
 * Runs the server check of one purchase off the UI thread and turns the reply into a result code.
 * doInBackground wraps the PurchaseRequest as JSON inside an OshiroRequest and posts it to the
 * purchase path. If the status is not accepted, it tries again with the session id from the reply.
 * onPostExecute stores the new session id, converts the status and hands the status and purchase
 * token to the callback. BillingManager reads getPurchaseResult and isCompleted, and the
 * purchaseStatus field carries the status from the background step to onPostExecute.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.util.IOUtils;
import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;
import com.galratix.games.oshirore.gpcommon.OshiroRequest;
import com.galratix.games.oshirore.gpcommon.OshiroResponse;
import com.galratix.games.oshirore.gpcommon.PurchaseCallback;
import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.arnx.jsonic.JSON;

/**
 * 課金処理タスク
 *
 */
class PurchaseTask extends AsyncTask<Void, Void, PurchaseResponse> {
    private static final String TAG = PurchaseTask.class.getSimpleName();

    /** 課金リクエスト */
    private PurchaseRequest purchaseRequest = null;

    /** OshiroApi実行クラス */
    private OshiroApiExecutor oshiroApiExecutor = null;

    /** 購入情報更新の完了に対するコールバック */
    private PurchaseCallback purchaseCallback = null;

    /** レスポンスステータス */
    private int purchaseStatus = 0;
    /** 購入結果 */
    private int purchaseResult = 0;

    /** OshiroApiサーバーへの最大試行回数 */
    private static final int MAX_OF_RETRY = 2;

    /**
     * コンストラクタ
     *
     * @param purchaseRequest 課金リクエスト
     * @param oshiroApiExecutor OshiroApi実行クラス
     * @param purchaseCallback 購入結果
     */
    PurchaseTask(PurchaseRequest purchaseRequest, OshiroApiExecutor oshiroApiExecutor,
                 PurchaseCallback purchaseCallback) {
        this.purchaseRequest = purchaseRequest;
        this.oshiroApiExecutor = oshiroApiExecutor;
        this.purchaseCallback = purchaseCallback;
    }

    @Override
    protected void onPreExecute() {
        // Clears both codes on the UI thread before the background work starts, so isCompleted is
        // false until onPostExecute sets a result.
        purchaseStatus = 0;
        purchaseResult = 0;
    }

    @Override
    protected PurchaseResponse doInBackground(Void... params) {
        PurchaseResponse purchaseResponse = null;
        // Makes at most MAX_OF_RETRY (2) attempts. The attempt index, 0 or 1, is sent in the
        // request as its retry count.
        for (int retry = 0; retry < MAX_OF_RETRY; retry++) {
            try {
                purchaseRequest.setRetryCount(retry);

                // OshiroApiリクエストの生成と呼び出し
                OshiroRequest oshiroRequest = new OshiroRequest();
                // The request is encoded twice: the PurchaseRequest becomes a JSON string inside
                // OshiroRequest, which is then encoded as the body.
                oshiroRequest.setRequest(JSON.encode(purchaseRequest));
                String purchaseRequestJson = JSON.encode(oshiroRequest);
                ApiResponse apiResponse = oshiroApiExecutor.execute(createApiRequest(purchaseRequestJson));

                purchaseResponse = analyzeApiResponse(apiResponse);
                // A missing reply, or one without a session id, ends all attempts with null, which
                // onPostExecute turns into status 3.
                if (purchaseResponse == null
                    || purchaseResponse.getSessionId() == null || purchaseResponse.getSessionId().isEmpty()) {
                    // getting null response is due to server tier error.
                    purchaseResponse = null;
                    break;
                }
                purchaseStatus= analyzePurchaseStatuses(purchaseResponse.getPurchaseStatuses());

                // check result.
                if (!isPurchaseResult(purchaseStatus)) {
                    // failed case.
                    Log.d(TAG, String.format("failed result : try(%d) %s", retry+1, purchaseResponse.getErrorMessage()));
                    // Only statuses 1 and 4 end the loop early. Any other status reuses the
                    // server's new session id for the next attempt. After the last attempt, the
                    // final reply is returned with its failing status.
                    purchaseRequest.setSessionId(purchaseResponse.getSessionId());
                    continue;
                }

                // success case.
                break;
            }
            catch(Exception e) {
                // exception case.
                Log.d(TAG, String.format("exception result : try(%d) %s", retry+1, e.getMessage()));
                // purchaseResponse may still hold the reply of an earlier attempt, or of this
                // attempt before the exception. If that reply has a session id, the next attempt
                // uses it; otherwise the task gives up with null.
                if (purchaseResponse == null
                    || purchaseResponse.getSessionId() == null || purchaseResponse.getSessionId().isEmpty()) {
                    purchaseResponse = null;
                    break;
                }
                purchaseRequest.setSessionId(purchaseResponse.getSessionId());
            }
        }
        return purchaseResponse;
    }

    @Override
    protected void onPostExecute(PurchaseResponse purchaseResponse) {
        if (purchaseResponse != null) {
            // update sessionId.
            AuthDataManager authData = AuthDataManager.getInstance();
            // Runs on the UI thread after the background step; the reply's session id replaces the
            // stored one for later requests.
            authData.setSessionId(purchaseResponse.getSessionId());
        } else {
            // null pointer is treated as a server error.
            purchaseStatus = 3;
        }

        // 購入リクエストのステータスから、購入結果を設定。
        purchaseResult = convertPurchaseStatusToPurchaseResult(purchaseStatus);

        // 購入レシートから、購入トークンを取得。
        PurchaseReceipt purchaseReceipt = analyzeReceipt(purchaseRequest.getSignedData());
        // If the receipt cannot be decoded, the callback receives an empty token.
        String purchaseToken = "";
        if (purchaseReceipt != null) {
            purchaseToken = purchaseReceipt.getPurchaseToken();
        }

        // 購入結果をコールバックに通知
        if (purchaseCallback != null) {
            // The callback receives the raw server status, not the converted result.
            purchaseCallback.run(purchaseStatus, purchaseToken);
        }
    }

    /**
     * APIリクエストクラス生成
     *
     * @param jsonString JSON文字列
     * @return APIリクエスト
     */
    private ApiRequest createApiRequest(String jsonString) {
        ApiRequest request = new ApiRequest();
        request.withHttpMethod(HttpMethodName.POST);
        // Sent as a POST to the purchase path. Content-Length is the body's byte count in the
        // platform default charset.
        request.withPath("purchase");
        request.withBody(jsonString);
        request.addHeader("Content-Length", Integer.toString(jsonString.getBytes().length));
        request.addHeader("Content-Type", "application/json");
        return request;
    }

    /**
     * APIレスポンスクラス生成
     *
     * @param apiResponse APIレスポンス
     * @return レスポンスデータ
     */
    private PurchaseResponse analyzeApiResponse(ApiResponse apiResponse) {
        PurchaseResponse purchaseResponse = null;
        try {
            // The body is read fully and the stream is closed even if reading fails. It holds an
            // OshiroResponse whose response field is itself a JSON string, decoded into
            // PurchaseResponse. A null body, or any exception including a null apiResponse, yields
            // null.
            InputStream responseContentStream = apiResponse.getContent();
            if (responseContentStream != null) {
                String responseData;
                try {
                    responseData = IOUtils.toString(responseContentStream);
                } finally {
                    responseContentStream.close();
                }
                OshiroResponse oshiroResponse = JSON.decode(responseData, OshiroResponse.class);
                purchaseResponse = JSON.decode(oshiroResponse.getResponse(), PurchaseResponse.class);
            }
        } catch (Exception e) {
            // captured exception signifies server tier error. package as fatal error.
            Log.e(TAG, "Unable to decode results analyzeApiResponse. " + e.getMessage(), e);
        }
        return purchaseResponse;
    }

    /**
     * アイテム購入ステータス取得
     *
     * @param purchaseStatuses 購入ステータス
     * @return 実際の購入ステータス値
     */
    private int analyzePurchaseStatuses(ArrayList<HashMap<String, Integer>> purchaseStatuses) {
        // 0か1等を抽出する。
        int purchaseStatus;
        try {
            // Takes the value of the first entry in the first map; a list holding one map with a
            // single entry of value 4 gives 4. A null or empty list, an empty map or a null value
            // throws, and the status becomes 3.
            purchaseStatus = purchaseStatuses.get(0).entrySet().iterator().next().getValue();
        } catch (Exception e) {
            // array may be null, it is due to recognizing a server tier error. package as a fatal error.
            purchaseStatus = 3;
            Log.e(TAG, "Failed analyzePurchaseStatuses. " + e.getMessage(), e);
        }
        return purchaseStatus;
    }

    /**
     * アイテム購入レシート取得
     *
     *  サーバーに送った処理結果を取得
     *
     * @param receipt JSON形式のレシート文字列
     * @return レシート情報
     */
    private PurchaseReceipt analyzeReceipt(String receipt) {
        PurchaseReceipt purchaseReceipt = null;
        try {
            // Decodes the signed data sent to the server, the purchase's original JSON, to read
            // its purchase token.
            purchaseReceipt = JSON.decode(receipt, PurchaseReceipt.class);
        } catch (Exception e) {
            // デコード失敗時はnullを返す
            Log.e(TAG, "Unable to decode results analyzeReceipt. " + e.getMessage(), e);
        }
        return purchaseReceipt;
    }

    /**
     * 購入ステータスから購入結果に変更
     *
     * @param purchaseStatus 購入ステータス
     * @return 購入結果
     */
    private int convertPurchaseStatusToPurchaseResult(int purchaseStatus) {
        int purchaseResult;

        // Status 1 gives 1, 2 gives 4 and 4 gives 6, while 3 or any other value gives 5. No status
        // maps to 0, so purchaseResult is nonzero once onPostExecute has run.
        switch (purchaseStatus) {
            case 1:
                purchaseResult = 1;
                break;
            case 2:
                purchaseResult = 4;
                break;
            case 3:
                purchaseResult = 5;
                break;
            case 4:
                purchaseResult = 6;
                break;
            default:
                purchaseResult = 5;
                break;
        }

        return purchaseResult;
    }

    /**
     * 購入実行結果判定
     *
     * @param purchaseStatus 購入状態
     * @return 購入実行判定
     */
    private boolean isPurchaseResult(int purchaseStatus) {
        // Statuses 1 and 4 are accepted and stop the retry loop; any other value leads to another
        // attempt in doInBackground.
        return (purchaseStatus == 1 || purchaseStatus == 4);
    }

    /**
     * 購入実行結果取得
     *
     * @return 購入実行結果
     */
    int getPurchaseResult() {
        // Returns 0 until onPostExecute has run.
        return  purchaseResult;
    }

    /**
     * 処理完了判定
     *
     * @return true：完了、false：未完了
     */
    boolean isCompleted() {
        // Completion needs both a converted result and the callback's own completion, so
        // BillingManager keeps waiting while the callback is still working.
        return (purchaseResult != 0 && purchaseCallback != null && purchaseCallback.isCompleted());
    }
}
