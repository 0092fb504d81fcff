/*
 * Drives MiviZa login and binding for the game activity. onCreate builds MiviZaAuth from resource
 * values and adds the activity to its result list, so it must run before login, logout or bind.
 * Results arrive in onResultHandle. A successful login consumes leftover purchases and then signs
 * in to the game server. A binding result sets userBindStatus, which getUserBindStatus exposes.
 */
package com.tw.miviza.games.oshirore;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.galratix.games.oshirore.gpcommon.OshiroGooglePlayMainActivity;
import com.galratix.games.oshirore.gpcommon.auth.SignInRequest;
import com.miviza.snsplussdk.open.LoginUserResult;

import java.util.List;

import org.miviza.api.MiviZaAuth;
import org.miviza.api.MiviZaAuthStatus;
import org.miviza.api.MiviZaResultType;

/**
 * Connects MiviZa auth to the game's Google Play activity. This activity registers itself to
 * receive its own auth results.
 */
public abstract class MivizaMainActivity extends OshiroGooglePlayMainActivity implements MiviZaAuth.ResultCallback {

    MiviZaAuth auth;
    /**
     * Returns the runtime class name, so logs carry the concrete subclass name.
     */
    private final String TAG(){ return this.getClass().getName(); };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientId = getString(R.string.MIVIZA_CLIENT_ID);
        String gameId = getString(R.string.MIVIZA_GAME_ID);
        boolean sdk_debug = getResources().getBoolean(R.bool.MIVIZA_DEBUG);

        auth = new MiviZaAuth(this, clientId, gameId, sdk_debug);
        auth.getOnResultEventList().add(this);
    }

    @Override
    public int getCheckAppLicenceResult() {
        // Returns -1 until auth exists and has left the None status.
        if (auth == null || auth.getStatus() == MiviZaAuthStatus.None) {
            return -1;
        } else {
            return super.getCheckAppLicenceResult();
        }
    }

//////////////////////////////////////////////// login logout
    @Override
    public boolean login(){
        auth.login();
        Log.d(TAG(),"miviza login ===============================================================");
        // Always returns false, and the login outcome arrives later through onResultHandle.
        return false;
    }

    public void logout() {
        auth.logout();
        Log.d(TAG(),"miviza logout ===============================================================");
    }

/////////////////////////////////////////////// login logout end

/////////////////////////////////////////////// bind
    int userBindStatus;
    public boolean bind() {
        // Resets to 0 so getUserBindStatus reads 0 until the binding result comes in.
        userBindStatus = 0;
        auth.bind();
        Log.d(TAG(),"miviza bind ===============================================================");
        return true;
    }

    /**
     * Only logs and returns true.
     */
    public boolean close() {
        Log.d(TAG(),"miviza bind close ===============================================================");
        return true;
    }

    public int getUserBindStatus() {
        return userBindStatus;
    }
/////////////////////////////////////////////// bind end

@Override
public void onResultHandle(MiviZaAuth self) {
    // Statuses other than Login and Binding are ignored.
    switch (self.getStatus()){
        case Login:

            if (self.getResultType() == MiviZaResultType.Success) {
                LoginUserResult userinfo = self.getUserInfo();

                // process remain consume items
                List<Purchase> purchases = getPurchaseItems.get();
                // The count is taken before the list is cleared, so the sign-in request reports
                // how many leftover purchases were found.
                int itemNum = purchases.size();
                if(purchases.size() > 0){
                    for(final Purchase purchase: purchases){
                        // Each leftover purchase token is consumed asynchronously before sign-in.
                        billingManager.consumeAsync(purchase.getPurchaseToken());
                    }
                    Log.d(TAG(), String.format("user %s has %s purchased items", userinfo.getUserID(), purchases.size()));
                    getPurchaseItems.clear();
                }


                // login to the games server
                SignInRequest signInRequest = new SignInRequest();
                signInRequest.setUserName(userinfo.getUserID());
                signInRequest.setLoid(userinfo.getLOID());
                signInRequest.setDeviceId(auth.getDeviceId());
                signInRequest.setToken(userinfo.getToken());
                signInRequest.setItemNum(itemNum);

                authManager.signIn(apiExecutor, signInRequest);
            }
            break;
        case Binding:

            // LOID "4" gives 1 on success and 2 otherwise. Any other LOID gives 3 whatever the
            // result type, e.g. LOID "7" with Success gives 3.
            if(self.getUserInfo().getLOID().equals("4")) {
                userBindStatus = 1;

                if (self.getResultType() != MiviZaResultType.Success) {
                    userBindStatus = 2;
                }
                Log.d(TAG(),"miviza bind " + userBindStatus + "==================================================");
                Log.d(TAG(),"getUserInfo " + self.getUserInfo().getLOID() + "==================================================");
            }else{
                userBindStatus = 3;
                Log.d(TAG(),"miviza bind " + userBindStatus + "==================================================");
                Log.d(TAG(),"getUserInfo " + self.getUserInfo().getLOID() + "==================================================");
            }

            break;
    }
    }
}
