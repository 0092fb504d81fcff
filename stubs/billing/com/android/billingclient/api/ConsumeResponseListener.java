/*
 * Stand-in for Play Billing 1.x (a billing service, not served by a registry).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
