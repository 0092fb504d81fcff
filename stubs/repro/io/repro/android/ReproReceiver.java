/*
 * Stand-in for the Repro analytics SDK (not served by a registry): its push receiver.
 */
package io.repro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReproReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Repro", "push received " + intent.getExtras());
    }
}
