/*
 * Device facts for SDK requests: an OS version string such as "Android 13", the model name, and a
 * tablet test by screen size.
 */
package com.miviza.snsplussdk.snssdk.bean;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class AppInfo {
    private static final AppInfo instance = new AppInfo();

    public static AppInfo getInstance() {
        return instance;
    }

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits. Large and xlarge are the top two values, so >= LARGE
        // matches both.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }
}
