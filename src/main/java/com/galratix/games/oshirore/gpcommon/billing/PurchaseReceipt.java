package com.galratix.games.oshirore.gpcommon.billing;

import java.io.Serializable;

/**
 * 購入レシートのデータ構造
 * Decoded from the purchase JSON of the billing service; only the token is read.
 */
public class PurchaseReceipt implements Serializable {
    private static final long serialVersionUID = -5570423457123934407L;
    private String purchaseToken;

    /**
     * purchaseToken
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }
    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
