package com.galratix.games.oshirore.gpcommon;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;

/**
 * OshiroApiの実行クラス
 * The app decides which API client a request goes to.
 */
public interface OshiroApiExecutor {
    ApiResponse execute(ApiRequest request);
}
