/*
 * Stand-in for the API Gateway client runtime (not served by a registry): the status and body of
 * a reply.
 */
package com.amazonaws.mobileconnectors.apigateway;

import java.io.InputStream;

public class ApiResponse {
    private final int statusCode;
    private final InputStream content;

    ApiResponse(int statusCode, InputStream content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public InputStream getContent() {
        return content;
    }
}
