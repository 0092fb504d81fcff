package com.miviza.snsplussdk.snssdk.utils;

import android.content.Context;

/**
 * Looks up the app's resources by name, so that the SDK needs no R class of its own.
 */
public class ResourceUtils {
    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
