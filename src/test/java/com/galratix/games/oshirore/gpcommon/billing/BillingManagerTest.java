/*
 * Drives BillingManager against TestHost's game server and the billing client's test purchases,
 * reading each outcome as the manager's non-zero purchase result. launch or signIn sets up the
 * activity and reads its private managers by reflection; startPurchaseFlow or report starts a
 * purchase; result waits for the code. The codes checked are 1 granted, 2 unpaid, 4 refused
 * signature after one retry, 5 no session and 6 already granted; a granted purchase is consumed,
 * while one that was not granted stays owned.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;
import com.galratix.games.oshirore.gpcommon.OshiroGooglePlayMainActivity;
import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;
import com.galratix.games.oshirore.gpcommon.auth.AuthManager;
import com.tw.miviza.games.oshirore.TestHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Set by launch; report replaces billing with a new manager each time.
     */
    private OshiroGooglePlayMainActivity activity;
    private BillingManager billing;

    /** Unpaid flow gives 2; a paid one is granted once (1) and consumed; reporting it again gives 6. */
    @Test
    public void purchaseFlowIsGrantedOnceAndConsumed() throws Exception {
        signIn();
        billing.startPurchaseFlow(BillingClient.SkuType.INAPP, "b1.gems");
        // No purchase was put in place for b1.gems, so the flow ends unpaid with 2.
        assertEquals(2, result());

        // putPurchase makes the next flow for that sku end as paid.
        BillingClient.putPurchase("b1.gems");
        billing.startPurchaseFlow(BillingClient.SkuType.INAPP, "b1.gems");
        assertEquals(1, result());
        Map<String, Object> sent = JSON.decode(TestHost.gameServer.lastRequest("purchase"));
        // Rebuilds the purchase from the signed data and signature the server received, so the
        // same purchase can be reported again.
        Purchase purchase = new Purchase((String) sent.get("signed_data"), (String) sent.get("signature"));
        assertEquals("b1.gems", purchase.getSku());
        // A granted purchase is consumed, so its token is no longer owned.
        assertFalse(ownedTokens().contains(purchase.getPurchaseToken()));

        // Reporting it a second time is answered 6 and not granted again.
        assertEquals(6, report(purchase));
    }

    /** Purchases the server did not grant stay owned; GetPurchaseItems lists them, both consumes remove them. */
    @Test
    public void ownedPurchasesAreListedAndConsumed() throws Exception {
        launch();
        // With an empty session id the server refuses each purchase with 5, so both stay owned.
        AuthDataManager.getInstance().setSessionId("");
        for (String sku : new String[] {"b2.coins", "b2.gems"}) {
            BillingClient.putPurchase(sku);
            billing.startPurchaseFlow(BillingClient.SkuType.INAPP, sku);
            assertEquals(5, result());
        }
        GetPurchaseItems items = new GetPurchaseItems(billing);
        items.run();
        TestHost.waitFor("the owned purchases", items::isCompleted);
        List<String> tokens = new ArrayList<>();
        for (Purchase purchase : items.get()) {
            // The b2. prefix skips any other purchases still owned.
            if (purchase.getSku().startsWith("b2.")) {
                tokens.add(purchase.getPurchaseToken());
            }
        }
        assertEquals(2, tokens.size());

        // The first token goes through consumeAsync and the second through ConsumePurchaseItem,
        // whose completion is awaited before ownership of both is checked.
        billing.consumeAsync(tokens.get(0));
        ConsumePurchaseItem consume = new ConsumePurchaseItem(billing);
        consume.run(tokens.get(1));
        TestHost.waitFor("the consume", consume::isCompleted);
        assertTrue(consume.getResult());
        assertFalse(ownedTokens().contains(tokens.get(0)));
        assertFalse(ownedTokens().contains(tokens.get(1)));
    }

    /**
     * Server status to result through PurchaseTask (1 -> 1 and 4 -> 6 are shown in the purchase
     * flow test): a bad signature (2) is retried with the new session and gives 4; a bad session
     * (no session_id) stops at once and gives 5.
     */
    @Test
    public void serverStatusesMapToResults() throws Exception {
        signIn();
        // A purchase built from made-up JSON and signature, which the server cannot verify.
        Purchase forged = new Purchase("{\"productId\":\"rule.gems\",\"purchaseToken\":\"forged\"}", "forged");
        assertEquals(4, report(forged));
        // retry_count 1 in the last request shows one retry with the new session was made before
        // the result 4.
        assertEquals("1", sentRetryCount());

        AuthDataManager.getInstance().setSessionId("expired");
        assertEquals(5, report(forged));
        // retry_count 0: a bad session is not retried, and the stored session id is left
        // unchanged.
        assertEquals("0", sentRetryCount());
        assertEquals("expired", AuthDataManager.getInstance().getSessionId());
    }

    private void launch() throws Exception {
        TestHost.startServers();
        activity = TestHost.launch(OshiroGooglePlayMainActivity.class);
        // The manager is a private field of the activity, so field reads it by reflection.
        billing = (BillingManager) field("billingManager");
    }

    private void signIn() throws Exception {
        launch();
        // Clearing the ids forces a real sign-in instead of reusing ids left by earlier tests.
        AuthDataManager.getInstance().setUserId("");
        AuthDataManager.getInstance().setSessionId("");
        activity.login();
        AuthManager auth = (AuthManager) field("authManager");
        TestHost.waitFor("sign-in", () -> auth.getUserAuthStatus() == AuthManager.USER_AUTH_SUCCESS);
    }

    private Object field(String name) throws Exception {
        Field field = OshiroGooglePlayMainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private int result() {
        // 0 means no result yet; a manager is either new or reset by startPurchaseFlow, so the
        // first non-zero value belongs to this flow.
        TestHost.waitFor("the purchase result", () -> billing.getPurchaseResult() != 0);
        return billing.getPurchaseResult();
    }

    /**
     * Reports a purchase to a new BillingManager made as the activity makes it: a manager keeps a
     * non-zero result until its next startPurchaseFlow.
     */
    private int report(Purchase purchase) throws Exception {
        // Uses the activity's own executor, so requests reach the same server with the current
        // session.
        billing = new BillingManager(activity, (OshiroApiExecutor) field("apiExecutor"));
        billing.processPurchaseItems(Collections.singletonList(purchase));
        return result();
    }

    private String sentRetryCount() {
        Map<String, Object> sent = JSON.decode(TestHost.gameServer.lastRequest("purchase"));
        return String.valueOf(sent.get("retry_count"));
    }

    private List<String> ownedTokens() {
        List<String> tokens = new ArrayList<>();
        // Queries the in-app purchases the billing client owns at this moment, after any consumes.
        for (Purchase purchase : billing.getBillingClient().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList()) {
            tokens.add(purchase.getPurchaseToken());
        }
        return tokens;
    }
}
