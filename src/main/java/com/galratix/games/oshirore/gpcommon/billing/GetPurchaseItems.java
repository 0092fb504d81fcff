/*
 * Fetches the purchases the billing client holds for in-app products over BillingManager's
 * connection, and keeps the list for polling. run sets the state to in progress. Either the query
 * or the connection failure handler then marks it completed. Callers wait on isCompleted, then
 * read get.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * 購入済み商品リスト情報取得
 *
 */
public class GetPurchaseItems {
    private static final String TAG = GetPurchaseItems.class.getSimpleName();

    /** 処理会社状態定義：未実行 */
    private static final  int FLOW_NONE = 0;
    /** 処理会社状態定義：実行中 */
    private static final  int FLOW_DOING = 1;
    /** 処理会社状態定義：完了 */
    private static final  int FLOW_COMPLETED = 2;

    /** 課金対応クラス */
    private BillingManager billingManager = null;
    /** 購入済み商品リスト */
    private List<Purchase> purchases = null;
    /** 現在処理状態 */
    private int flow = FLOW_NONE;

    /**
     * コンストラクタ
     *
     * @param billingManager 課金対応クラス
     */
    public GetPurchaseItems(final BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    /**
     * 購入リスト取得処理
     */
    public void run() {
        // With no manager, the fetch completes at once and purchases stays null.
        if (billingManager == null) {
            flow = FLOW_COMPLETED;
        } else {
            // 実行中に変更
            flow = FLOW_DOING;

            // 購入リスト取得処理
            Runnable executeOnSuccess = new Runnable() {
                @Override
                public void run() {
                    // 購入済み商品の一覧を取得
                    Purchase.PurchasesResult purchasesResult = billingManager.getBillingClient().queryPurchases(
                            BillingClient.SkuType.INAPP);
                    // 取得結果を保持
                    purchases = purchasesResult.getPurchasesList();
                    // 実行完了
                    flow = FLOW_COMPLETED;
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
     * 購入リストを返します。
     *
     * @return 購入リスト
     */
    public List<Purchase> get() {
        // Returns null if run was never called, had no manager, or could not connect.
        return  purchases;
    }

    /**
     * 購入リストクリア
     */
    public void clear() {
        // Empties the held list in place; this needs a completed, successful query, since
        // purchases is null otherwise.
        purchases.clear();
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
