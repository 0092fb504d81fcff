package com.miviza.snsplussdk.snssdk.config;

import android.content.Context;

import com.miviza.snsplussdk.snssdk.utils.ResourceUtils;

/**
 * The SNS platform's addresses, all under the app's string resource MIVIZA_SNS_URL, and the
 * source of the last error for the error dialog's retry.
 */
public class SdkSessionConfig {
    private static SdkSessionConfig instance;

    public String errorSource;
    private String baseUrl = "";

    public static synchronized SdkSessionConfig getInstance() {
        if (instance == null) {
            instance = new SdkSessionConfig();
        }
        return instance;
    }

    public void init(Context context) {
        baseUrl = context.getString(ResourceUtils.getResourceId(context, "string", "MIVIZA_SNS_URL"));
    }

    public String getApiUrl() {
        return baseUrl + "api";
    }

    public String getLoginUrl() {
        return baseUrl + "verification";
    }

    public String getBindAccountUrl() {
        return baseUrl + "lightBoxConnectMail";
    }
}
