/*
 * Stand-in for the API Gateway client runtime (not served by a registry): a request that a
 * client built by ApiClientFactory sends.
 */
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.http.HttpMethodName;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiRequest {
    HttpMethodName httpMethod = HttpMethodName.GET;
    String path = "";
    String body;
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    public ApiRequest withHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public ApiRequest withPath(String path) {
        this.path = path;
        return this;
    }

    public ApiRequest withBody(String body) {
        this.body = body;
        return this;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }
}
