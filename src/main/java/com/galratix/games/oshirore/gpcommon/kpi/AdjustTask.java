package com.galratix.games.oshirore.gpcommon.kpi;

import android.os.AsyncTask;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

/**
 * Starts the Adjust SDK with the given config off the UI thread.
 */
class AdjustTask extends AsyncTask<AdjustConfig, Void, Void> {
    @Override
    protected Void doInBackground(AdjustConfig... configs) {
        Adjust.onCreate(configs[0]);
        return null;
    }
}
