package com.galratix.games.oshirore.gpcommon.notification;

import com.galratix.games.oshirore.gpcommon.kpi.ReproHelper;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Holds no token itself; every refresh, including the first token, goes to ReproHelper.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    /**
     * Called if InstanceID token is updated. This is also called when the InstanceID token
     * is initially generated. The refresh is passed on to Repro.
     */
    @Override
    public void onTokenRefresh() {
        ReproHelper.refreshToken();
    }

    /**
     * Placeholder for sending the token to a server; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
