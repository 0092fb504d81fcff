/*
 * Turns incoming push broadcasts into system notifications, after letting the Repro SDK filter
 * them. The superclass handles the broadcast first. The extras bundle then passes three Repro
 * checks in order: stop if Repro shows the notification itself, stop if this payload was already
 * received, otherwise mark it as received. Whatever remains has its "message" text, or a default,
 * posted as a notification that opens the main activity with the same extras when tapped.
 */
package com.galratix.games.oshirore.gpcommon.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.galratix.games.oshirore.gpcommon.OshiroGooglePlayMainActivity;
import com.galratix.games.oshirore.gpcommon.R;

import io.repro.android.Repro;
import io.repro.android.ReproReceiver;

public class GCMReceiver extends ReproReceiver {
    private static final String TAG = GCMReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // must call super class’s onReceive method
        super.onReceive(context, intent);

        // checks whether Repro handles this push notification itself
        // -- start
        Bundle bundle = intent.getExtras();

        if (!Repro.applicationShouldHandlePushNotification(context, bundle)) {
            Log.d(TAG, "Ignore push notification: it will be handled by Repro SDK");
            return;
        }

        // This check depends on the mark made below: a second delivery of the same payload finds
        // it already recorded and is dropped here.
        if (Repro.isAlreadyReceivedPushNotification(context, bundle)) {
            Log.d(TAG, "Ignore push notification: it was already received");
            return;
        }

        Log.d(TAG, "Mark push notification as received");
        Repro.markPushNotificationReceived(
                context,
                bundle
        );
        // -- end

        String message = "default message";
        if (bundle != null && bundle.containsKey("message")) {
            message = bundle.getString("message");
        }

        Notification.Builder builder = new Notification.Builder(context);

        // Notification.Builder.setChannelId exists only from API 26, so older devices skip it and
        // post without a channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = context.getString(R.string.default_notification_channel_id);
            builder.setChannelId(channelID);
        }

        builder.setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(context, OshiroGooglePlayMainActivity.class);
        resultIntent.putExtras(bundle);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
                resultIntent,
                Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id 0 means each new notification replaces the one this receiver posted
            // before.
            notificationManager.notify(0, builder.getNotification());
        }
    }
}
