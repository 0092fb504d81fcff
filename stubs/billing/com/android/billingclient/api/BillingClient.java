/*
 * Stand-in for Play Billing 1.x (a billing service, not served by a registry). It answers unpaid:
 * a purchase flow ends USER_CANCELED unless a test's own call to putPurchase has put a purchase in
 * for that sku. Then the flow ends OK with a purchase whose JSON this stand-in made and signed
 * (HMAC-SHA256, which the game server stand-in checks). Owned purchases stay until consumed.
 * Answers come later on the main thread, as the real service's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final String SIGNING_KEY = "billing stand-in signing key";

    private static final Set<String> paidSkus = Collections.synchronizedSet(new HashSet<String>());
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());
    private static int orders = 0;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** For tests only: the next flow for this sku is paid. */
    public static void putPurchase(String sku) {
        paidSkus.add(sku);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSku();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!paidSkus.remove(sku)) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("orderId", "GPA.STANDIN-" + (++orders));
                    json.put("packageName", context.getPackageName());
                    json.put("productId", sku);
                    json.put("purchaseTime", System.currentTimeMillis());
                    json.put("purchaseState", 0);
                    json.put("purchaseToken", UUID.randomUUID().toString());
                    String data = json.toString();
                    Purchase purchase = new Purchase(data, sign(data));
                    owned.add(purchase);
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                } catch (Exception e) {
                    listener.onPurchasesUpdated(BillingResponse.ERROR, null);
                }
            }
        });
        // The ready flag is ignored and no purchase screen is shown; OK is always returned. Play
        // Billing returns SERVICE_DISCONNECTED when the client is not connected.
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (owned) {
                    for (Purchase purchase : owned) {
                        if (purchase.getPurchaseToken().equals(purchaseToken)) {
                            owned.remove(purchase);
                            consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
                            return;
                        }
                    }
                }
                consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }

    /**
     * skuType is ignored and every owned purchase of every client is returned. Play Billing
     * returns only purchases of the given type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>(owned));
    }

    /** The signature of a purchase's JSON, which the game server stand-in checks. */
    public static String sign(String data) throws Exception {
        // The signature is an HMAC over the JSON. Play Billing signs purchases with RSA under the
        // Play key, which the app checks with the public key.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds even when no listener was set. Play Billing's builder throws
         * IllegalArgumentException in that case.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
