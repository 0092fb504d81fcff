package com.galratix.games.oshirore.gpcommon;

import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

/**
 * Release game API. Only the API Gateway console issues the real endpoint.
 */
@Service(endpoint = "https://YOUR_API_ID.execute-api.YOUR_REGION.amazonaws.com/release")
public interface OshiroAPIClient extends APIClient {
}
