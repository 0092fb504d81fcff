package com.galratix.games.oshirore.gpcommon;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;

/**
 * Game API client built by ApiClientFactory; the endpoint comes from the subinterface's @Service.
 */
public interface APIClient {
    ApiResponse execute(ApiRequest request);
}
