/*
 * Gates two log levels behind public static flags. Both levels write through Log.e under the tag
 * "SDK1.0" with the text "category:text".
 */
package com.miviza.snsplussdk.snssdk.utils;

import android.util.Log;

public class SdkLog {
    public static boolean verboseEnabled = true;

    public static boolean debugEnabled = true;

    public static void logVerbose(String category, String text) {
        if (verboseEnabled) {
            Log.e("SDK1.0", formatMessage(category, text));
        }
    }

    public static void logDebug(String category, String text) {
        if (debugEnabled) {
            Log.e("SDK1.0", formatMessage(category, text));
        }
    }

    private static String formatMessage(String category, String text) {
        return category + ":" + text;
    }
}
