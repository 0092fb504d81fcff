/*
 * Consumes one purchase token through BillingManager's shared client and exposes completion and
 * success for polling. run moves the state from not started to in progress. Then either the
 * consume listener or the connection failure handler marks it completed. Callers check isCompleted
 * before reading getResult.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.ConsumeResponseListener;

/**
 * 購入済み商品の消費処理
 *
 */
public class ConsumePurchaseItem {
    private static final String TAG = ConsumePurchaseItem.class.getSimpleName();

    /** 処理会社状態定義：未実行 */
    private static final  int FLOW_NONE = 0;
    /** 処理会社状態定義：実行中 */
    private static final  int FLOW_DOING = 1;
    /** 処理会社状態定義：完了 */
    private static final  int FLOW_COMPLETED = 2;

    /** 課金対応クラス */
    private BillingManager billingManager = null;
    /** 現在処理状態 */
    private int flow = FLOW_NONE;
    /** 消費用トークン */
    private String runPurchaseToken = null;
    /** 消費結果（true：成功、false：失敗） */
    private boolean result = false;

    /**
     * コンストラクタ
     *
     * @param billingManager 課金対応クラス
     */
    public ConsumePurchaseItem(final BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    /**
     * 消費処理実行
     *
     * @param purchaseToken 消費用トークン
     */
    public void run(final String purchaseToken) {
        // Without a manager there is nothing to consume, so the item is marked completed at once
        // and result stays false.
        if (billingManager == null) {
            flow = FLOW_COMPLETED;
        } else {
            // 実行中に変更
            flow = FLOW_DOING;
            // Kept in a field because the consume call happens later inside the connection
            // callback; the listener's own token parameter is not used.
            runPurchaseToken = purchaseToken;

            // 消費処理
            Runnable executeOnSuccess = new Runnable() {
                @Override
                public void run() {
                    // 消費処理リスナー設定
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(int responseCode, String purchaseToken) {
                            // Only OK counts as success; every other response code sets result to
                            // false. The result is written before the state is marked completed.
                            switch (responseCode) {
                                case BillingResponse.OK:
                                    result = true;
                                    break;
                                default:
                                    result = false;
                                    break;
                            }
                            // 実行完了
                            flow = FLOW_COMPLETED;
                        }
                    };
                    // 消費処理実行
                    billingManager.getBillingClient().consumeAsync(runPurchaseToken, listener);
                }
            };
            // 失敗時
            Runnable executeOnFailed = new Runnable() {
                @Override
                public void run() {
                    // 実行完了
                    flow = FLOW_COMPLETED;
                }
            };
            // 課金システムと接続(連結出来たらリスナー実行)
            billingManager.startServiceConnectionIfNeeded(executeOnSuccess, executeOnFailed);
        }
    }

    /**
     * 結果を返します。
     *
     * @return true：消費成功、false：失敗
     */
    public boolean getResult() {
        // Meaningful only once isCompleted returns true; before that it reads false.
        return  result;
    }

    /**
     * 処理完了判定
     *
     * @return true：完了、false：未完了
     */
    public boolean isCompleted() {
        return (flow == FLOW_COMPLETED);
    }
}
