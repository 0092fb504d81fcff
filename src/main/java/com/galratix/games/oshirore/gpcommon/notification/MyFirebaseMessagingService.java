/*
 * Receives Firebase Cloud Messaging token updates and forwards each new token to ReproHelper as
 * the push registration ID. No incoming message handling is defined here.
 */
package com.galratix.games.oshirore.gpcommon.notification;

import com.galratix.games.oshirore.gpcommon.kpi.ReproHelper;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private final Random mRandom = new Random();
    private static final String CHANNEL_ID = "81358233";

    @Override
    public void onNewToken(String token) {
        ReproHelper.setPushRegistrationID(token);
    }
}
