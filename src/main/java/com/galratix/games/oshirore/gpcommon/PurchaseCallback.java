package com.galratix.games.oshirore.gpcommon;

import com.galratix.games.oshirore.gpcommon.billing.BillingManager;
import com.galratix.games.oshirore.gpcommon.billing.ConsumePurchaseItem;

/**
 * 購入情報更新の完了に対するコールバック
 * An item the server granted (1) or had already granted (4) is consumed, so that it can be bought
 * again; the callback completes once that consume has finished.
 */
public class PurchaseCallback {
    /** 課金対応クラス */
    private BillingManager billingManager = null;
    /** 消費処理 */
    private ConsumePurchaseItem consumePurchaseItem = null;
    /** 消費不要で完了 */
    private boolean completed = false;

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    /**
     * @param purchaseStatus サーバーの購入ステータス
     * @param purchaseToken 購入トークン
     */
    public void run(int purchaseStatus, String purchaseToken) {
        if (purchaseStatus == 1 || purchaseStatus == 4) {
            consumePurchaseItem = new ConsumePurchaseItem(billingManager);
            consumePurchaseItem.run(purchaseToken);
        } else {
            completed = true;
        }
    }

    public boolean isCompleted() {
        return completed || (consumePurchaseItem != null && consumePurchaseItem.isCompleted());
    }
}
