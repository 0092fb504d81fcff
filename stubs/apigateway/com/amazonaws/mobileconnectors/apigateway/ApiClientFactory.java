/*
 * Stand-in for the API Gateway client runtime (not served by a registry). build() makes a client
 * of an interface annotated with @Service; its execute(ApiRequest) sends the request over HTTP to
 * the endpoint plus the request's path, with its method, headers and body.
 */
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ApiClientFactory {

    public <T> T build(Class<T> apiClass) {
        final String endpoint = apiClass.getAnnotation(Service.class).endpoint();
        return apiClass.cast(Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[] {apiClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only execute is served here. The real factory also runs the interface's
                        // annotated operation methods.
                        if (!method.getName().equals("execute")) {
                            throw new UnsupportedOperationException(method.getName());
                        }
                        return execute(endpoint, (ApiRequest) args[0]);
                    }
                }));
    }

    private static ApiResponse execute(String endpoint, ApiRequest request) {
        String path = request.path.startsWith("/") ? request.path.substring(1) : request.path;
        try {
            // The request goes out unsigned and with no API key. The real factory can sign it with
            // a credentials provider and add an API key header.
            HttpURLConnection con = (HttpURLConnection) new URL(endpoint.replaceAll("/+$", "") + "/" + path).openConnection();
            con.setRequestMethod(request.httpMethod.name());
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                os.write(request.body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            int status = con.getResponseCode();
            return new ApiResponse(status, status >= 400 ? con.getErrorStream() : con.getInputStream());
        } catch (IOException e) {
            throw new AmazonClientException("request to " + endpoint + " failed: " + e.getMessage(), e);
        }
    }
}
