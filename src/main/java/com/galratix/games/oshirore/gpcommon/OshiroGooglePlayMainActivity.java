package com.galratix.games.oshirore.gpcommon;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;
import com.galratix.games.oshirore.gpcommon.auth.AuthManager;
import com.galratix.games.oshirore.gpcommon.billing.BillingManager;
import com.galratix.games.oshirore.gpcommon.billing.GetPurchaseItems;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.List;

import jp.co.welletro.ALGoogleActivity;

/**
 * The game's activity for the plain Google Play flow: it joins the game API, the account, billing
 * and the licence check to the engine host.
 */
public class OshiroGooglePlayMainActivity extends ALGoogleActivity {
    /** Play licensing key of this app: only the Play Console issues it. */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    protected OshiroApiExecutor apiExecutor;
    protected AuthManager authManager;
    protected BillingManager billingManager;
    protected GetPurchaseItems getPurchaseItems;

    /** -1 until the licence service has answered, then 1 when it allows and 0 when it refuses. */
    private int checkAppLicenceResult = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiExecutor = new com.tw.miviza.games.oshirore.OshiroApiExecutor(this);
        authManager = new AuthManager();
        authManager.initialize(this);
        AuthDataManager.getInstance().setVersionCode(GetVersionCode());
        billingManager = new BillingManager(this, apiExecutor);
        // Run now, so that the purchases left unconsumed are known at login.
        getPurchaseItems = new GetPurchaseItems(billingManager);
        getPurchaseItems.run();

        new LicenseChecker(this, new StrictPolicy(), BASE64_PUBLIC_KEY).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                checkAppLicenceResult = 1;
            }

            @Override
            public void dontAllow(int reason) {
                checkAppLicenceResult = 0;
            }
        });
    }

    @Override
    public void onDestroy() {
        billingManager.destroy();
        super.onDestroy();
    }

    /**
     * Signs up on the first launch, leaving the purchases left over owned for the next login; or
     * else consumes them and signs in with the stored credentials and the count of consumed items.
     */
    public boolean login() {
        if (!authManager.isSignUp()) {
            authManager.signUp(apiExecutor);
        } else {
            List<Purchase> purchases = getPurchaseItems.get();
            int itemNum = 0;
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    billingManager.consumeAsync(purchase.getPurchaseToken());
                }
                itemNum = purchases.size();
                getPurchaseItems.clear();
            }
            authManager.signIn(apiExecutor, itemNum);
        }
        return true;
    }

    public int getCheckAppLicenceResult() {
        return checkAppLicenceResult;
    }

    /**
     * The Play Games id is the string resource named after the game-side name.
     */
    @Override
    public String getIDString(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return (id == 0) ? iderr : getString(id);
    }
}
