/*
 * Builds an API Gateway client through ApiClientFactory on each request and forwards the request
 * to it. The client class is chosen from the environment string read at construction.
 */
package com.tw.miviza.games.oshirore;

import android.app.Activity;
import android.util.Log;

import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.galratix.games.oshirore.gpcommon.APIClient;
import com.galratix.games.oshirore.gpcommon.OshiroAPIClient;
import com.galratix.games.oshirore.gpcommon.OshiroTestApiClient;

/**
 * Chooses the API client from the MIVIZA_ENV string resource, which is read once at construction.
 */
public class OshiroApiExecutor implements com.galratix.games.oshirore.gpcommon.OshiroApiExecutor {

    String env;
    public static final String TAG = OshiroApiExecutor.class.getName();

    public OshiroApiExecutor(Activity activity){
        // The environment is read once here, so a change to the resource needs a new executor.
        this.env = activity.getResources().getString(R.string.MIVIZA_ENV);
    }

    @Override
    public ApiResponse execute(ApiRequest request) {

        // A new factory and client are built on every execute call.
        ApiClientFactory factory = new ApiClientFactory();

        APIClient client;
        // Matching is exact and case-sensitive. "release" gets OshiroAPIClient, while "test" and
        // any other value, such as "Release", get OshiroTestApiClient.
        switch (this.env){
            case "test":
                client = factory.build(OshiroTestApiClient.class);
                Log.d(TAG, "============================" + this.env + " request ====================================");
                break;
            case "release":
                client = factory.build(OshiroAPIClient.class);
                Log.d(TAG, "============================" + this.env + " request ====================================");
                break;
            default:
                // if you dont know what env is this, assume it is test.
                Log.w(TAG, String.format("unknow env '%s'", this.env));
                client = factory.build(OshiroTestApiClient.class);
                Log.d(TAG, "============================" + this.env + " request ====================================");

        }
        // Returns the chosen client's response unchanged.
        return client.execute(request);
    }
}
