package com.galratix.games.oshirore.gpcommon;

import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

/**
 * Test game API: the game server stand-in on this machine.
 */
@Service(endpoint = "http://localhost:18080/test")
public interface OshiroTestApiClient extends APIClient {
}
