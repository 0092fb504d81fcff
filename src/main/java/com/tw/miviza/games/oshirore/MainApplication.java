/*
 * Starts the Repro and AppsFlyer helpers once per process when the application is created, before
 * any activity runs, reading the Repro token from a string resource.
 */
package com.tw.miviza.games.oshirore;

import android.app.Application;

import com.galratix.games.oshirore.gpcommon.kpi.AppsFlyerHelper;
import com.galratix.games.oshirore.gpcommon.kpi.ReproHelper;

public class MainApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        ReproHelper.initialize(this, getString(R.string.repro_token), true);
        AppsFlyerHelper.production(this, this);
    }
}
