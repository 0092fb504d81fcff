/*
 * Wraps the Play billing client for one activity and runs a purchase from start to result.
 * startPurchaseFlow connects if needed and opens the purchase screen, and onPurchasesUpdated
 * receives the outcome. processPurchaseItems then starts one PurchaseTask per purchase to send its
 * receipt to the server. Callers poll getPurchaseResult, which returns 0 while work is pending and
 * otherwise one result code taken from the billing response or the finished tasks. The
 * purchaseResult field and the purchaseTasks list are shared by these paths, and startPurchaseFlow
 * resets both before a new purchase. ConsumePurchaseItem and GetPurchaseItems reuse the connection
 * through startServiceConnectionIfNeeded and getBillingClient.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;
import com.galratix.games.oshirore.gpcommon.PurchaseCallback;
import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 課金対応クラス
 *
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = BillingManager.class.getSimpleName();

    /** アクティビティ */
    private Activity activity;

    /** BillingClientインスタンス */
    private final BillingClient billingClient;

    /** OshiroApi実行クラス */
    private OshiroApiExecutor oshiroApiExecutor = null;

    /** 購入返却結果 */
    private int purchaseResult = 0;

    /** 課金処理リスト */
    private List<PurchaseTask> purchaseTasks = new ArrayList<>();

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     * @param oshiroApiExecutor OshiroApi実行クラス
     */
    public BillingManager(Activity activity, OshiroApiExecutor oshiroApiExecutor) {
        this.activity = activity;
        this.oshiroApiExecutor = oshiroApiExecutor;
        // Registers this object as the purchases listener, so every purchase outcome from the
        // client arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
    }

    /**
     * Closes the connection that startServiceConnectionIfNeeded opened on the shared client.
     */
    public void destroy() {
        // 課金システム接続終了
        billingClient.endConnection();
    }


    /**
     * 購入フロー開始
     *
     * @param billingType 商品タイプ
     * @param skuId 商品ID
     */
    public void startPurchaseFlow(final String billingType, final String skuId) {
        // 前回の処理結果を初期化
        purchaseResult = 0;

        // 完了済みの課金処理リスト削除
        refreshPurchaseTask();

        // 課金フロー開始
        Runnable executeOnConnectedService = new Runnable() {
            @Override
            public void run() {
                // 商品情報設定
                final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                                             .setType(billingType)
                                                                             .setSku(skuId)
                                                                             .build();
                // Only shows the purchase screen; the outcome arrives later in onPurchasesUpdated.
                // Since no failure runnable is passed below, a failed connection leaves
                // purchaseResult at 0 and creates no task.
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        };
        // 課金システムと接続
        startServiceConnectionIfNeeded(executeOnConnectedService, null);
    }

    /**
     * 結果リスナー
     *
     * @param responseCode 処理結果
     * @param purchasesList 購入済み商品リスト
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchasesList) {
        Log.d(TAG, "onPurchasesUpdated() response: " + responseCode);
        // OK leaves purchaseResult at 0, so getPurchaseResult derives the answer from the server
        // tasks. A user cancel sets 2 and any other code sets 3, and getPurchaseResult then
        // returns that value directly.
        switch (responseCode) {
            case BillingResponse.OK:
                // 購入処理
                processPurchaseItems(purchasesList);
                break;
            case BillingResponse.USER_CANCELED:
                // ユーザーキャンセル
                purchaseResult = 2;
                break;
            default:          // それ以外は
                purchaseResult = 3;
                break;
        }
    }

    /**
     * 課金システムと接続
     *
     * @param executeOnSuccess 成功時実行メソッド
     * @param executeOnFailed 失敗時実行メソッド
     */
    void startServiceConnectionIfNeeded(final Runnable executeOnSuccess,
                                        final Runnable executeOnFailed) {
        // 接続済みの場合は再接続しない
        if (billingClient.isReady()) {
            // 接続済みの場合は、実行メソッド呼び出し
            if (executeOnSuccess != null) {
                // When already connected, the action runs at once on the caller's thread;
                // otherwise it runs later from the client's setup callback.
                executeOnSuccess.run();
            }
            return;
        }

        // Any setup code other than OK, and also a later disconnect of the service, runs
        // executeOnFailed. Either runnable may be null and is then skipped.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponse) {
                switch (billingResponse) {
                    case BillingResponse.OK:    // サービス接続完了
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                        break;
                    default:
                        if (executeOnFailed != null) {
                            executeOnFailed.run();
                        }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (executeOnFailed != null) {
                    executeOnFailed.run();
                }
            }
        });
    }

    /**
     * 購入処理
     *
     * @param purchasesList 購入済み商品リスト
     */
    public void processPurchaseItems(List<Purchase> purchasesList) {

        // A null list does nothing, leaving purchaseResult and the task list unchanged.
        if (purchasesList != null) {
            // 完了済みの課金処理リスト削除
            refreshPurchaseTask();

            // 認証情報 取得
            AuthDataManager authDataManager = AuthDataManager.getInstance();

            // 非同期サーバー処理
            for (Purchase purchase : purchasesList) {

                // 購入結果コールバック生成
                PurchaseCallback purchaseCallback = new PurchaseCallback();
                // Each purchase gets its own callback holding this manager;
                // PurchaseTask.isCompleted waits on that callback as well as on the server result.
                purchaseCallback.setBillingManager(this);

                // 課金リクエスト生成
                PurchaseRequest purchaseRequest = new PurchaseRequest();
                purchaseRequest.setAppVersion(authDataManager.getVersionCode());
                purchaseRequest.setUserName(authDataManager.getPlainTextUserName());
                purchaseRequest.setSessionId(authDataManager.getSessionId());
                // The server receives the purchase's original JSON and signature, together with
                // the version, user name and session id from AuthDataManager.
                purchaseRequest.setSignedData(purchase.getOriginalJson());
                purchaseRequest.setSignature(purchase.getSignature());
                PurchaseTask purchaseTask =
                    new PurchaseTask(purchaseRequest, oshiroApiExecutor, purchaseCallback);
                // purchaseTasks池へ格納
                purchaseTasks.add(purchaseTask);
                // サーバー処理実行
                purchaseTask.execute();
            }
        }
    }

    /**
     * 課金アイテム消費
     *
     * @param purchaseToken 消費するトークン
     */
    public void consumeAsync(final String purchaseToken) {
        // 消費処理
        Runnable executeOnConnectedService = new Runnable() {
            @Override
            public void run() {
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        // 消費結果は使用しない
                    }
                };
                // The consume outcome is ignored here; ConsumePurchaseItem is the path that
                // reports success or failure.
                billingClient.consumeAsync(purchaseToken, listener);
            }
        };
        // 課金システムと接続
        startServiceConnectionIfNeeded(executeOnConnectedService, null);
    }

    /**
     * 完了したサーバー処理をリストから削除します。
     */
    public void refreshPurchaseTask() {
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // list. Tasks still running stay, so getPurchaseResult can wait on them.
        Iterator<PurchaseTask> itr = purchaseTasks.iterator();
        while (itr.hasNext()) {
            PurchaseTask tmpTask = itr.next();
            if (tmpTask.isCompleted()) {
                itr.remove();
            }
        }
    }

    /**
     * billingClient取得
     *
     * @return billingClient
     */
    BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * 購入結果を返します。
     *
     * @return 購入結果
     */
    public int getPurchaseResult() {
        // A nonzero value, set by onPurchasesUpdated or a previous call, is returned as is until
        // startPurchaseFlow resets it. With the value at 0 and an empty task list, the answer
        // stays 0.
        if (purchaseResult == 0) {
            // 「購入処理完結前だった場合」もしくは「処理に時間がかかってる」
            for (PurchaseTask purchaseTask : purchaseTasks) {
                // A single task still running makes the whole answer 0, meaning pending.
                if (!purchaseTask.isCompleted()) {
                    return 0;
                }
            }
            // Scans tasks in order, keeping 1 (success) while tasks succeed and stopping at the
            // first other code. For example, task results 1, 4, 1 give 4, and 1, 1 give 1. A task
            // reporting 0 becomes 5. The chosen value is stored in the field, so later calls skip
            // the scan.
            for (PurchaseTask purchaseTask : purchaseTasks) {
                int tmpResult = purchaseTask.getPurchaseResult();
                switch (tmpResult) {
                    case 0:
                        purchaseResult = 5;
                        break;
                    default:
                        purchaseResult = tmpResult;
                }
                if (purchaseResult != 1) {
                    // 成功以外の結果があれば、その結果を返す
                    break;
                }
            }
        }
        return purchaseResult;
    }
}
