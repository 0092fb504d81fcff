/*
 * Sends HTTP GET or POST requests through a Volley queue and reports each outcome to the caller's
 * Handler as a Message whose what is 32 for success or 33 for failure, with a String in obj. send
 * checks its input, then builds and queues the request on a new thread. Volley then calls
 * responseListener or errorListener, and both end in postResult. The Handler and queue are set
 * only by the two-argument constructor, and currentRequest holds the most recently queued request,
 * overwritten by each send.
 */
package com.miviza.snsplussdk.snssdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {
    Context context;
    Handler handler;
    RequestQueue requestQueue;
    StringRequest currentRequest;
    /**
     * Treats the body as a JSON envelope with status, msg and data fields, and counts only a
     * status of "0" as success.
     */
    Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            handleResponse(response);
        }

        public void handleResponse(String response) {
            if (!TextUtils.isEmpty(response)) {
                // Bodies containing game_url are not logged, while all other bodies are logged
                // verbatim.
                if (!response.contains("game_url")) {
                    SdkLog.logVerbose("====SHttpRequest", "fun#http result = " + response);
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject == null) {
                        postResult(33, "json is null");
                    }
                    String status = jsonObject.optString("status");
                    String msg = jsonObject.optString("msg");
                    // data starts as "NA", so a status "0" envelope without a data object posts 32
                    // with "NA". With one, it posts that object reserialized, e.g.
                    // {"status":"0","data":{"a":1}} posts {"a":1}.
                    String data = "NA";
                    // optJSONObject returns null when data is an array, string or number, which
                    // leaves "NA" in place.
                    if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                        data = jsonObject.optJSONObject("data").toString();
                    }
                    if (status.equals("0")) {//result is 0
                        if (!TextUtils.isEmpty(data)) {
                            postResult(32, data);
                        } else if (!TextUtils.isEmpty(msg)) {
                            postResult(32, msg);
                        } else {
                            postResult(32, response);
                        }
                    } else {//result not 0 need process
                        SdkLog.logVerbose("====SHttpRequest", "result_has_error_code");
                        // Any status other than "0" posts 33 with the whole envelope reserialized.
                        // That includes a missing status, which optString turns into "".
                        postResult(33, jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON object, such as an HTML error page, posts 33
                    // "exception_occur".
                    postResult(33, "exception_occur");
                } catch (Exception e) {
                    e.printStackTrace();
                    postResult(33, "exception_occur");
                }
            } else {
                SdkLog.logVerbose("====SHttpRequest", "httpcallback response is null");
                postResult(33, "result is empty");
            }
        }
    };

    /**
     * Turns each Volley error type into a 33 message that carries a readable reason.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (null == error) {
                postResult(33, "result is empty");
                return;
            }
            VolleyLog.e("vlog %s__: %s", "error msg: ", error.getMessage());
            if (error instanceof TimeoutError) {
                postResult(33, "connection timeout __: " + error.getMessage());
                error.printStackTrace();
            } else if (error instanceof NoConnectionError) {
                postResult(33, "NO Connection__: " + error.getMessage());
            } else if (error instanceof ServerError) {
                if (error.networkResponse != null) {
                    // The status code and body are joined with no separator, e.g. status 500 with
                    // body "oops" gives "500oops".
                    postResult(33, String.valueOf(error.networkResponse.statusCode) + new String(error.networkResponse.data, StandardCharsets.UTF_8));
                } else {
                    postResult(33, "Server Error__: " + error.getMessage());
                }

            } else if (error instanceof NetworkError) {
                if (error.networkResponse != null) {
                    postResult(33, String.valueOf(error.networkResponse.statusCode) + new String(error.networkResponse.data, StandardCharsets.UTF_8));
                } else {
                    postResult(33, "network problem: " + error.getMessage());
                }
            } else if (error instanceof ParseError) {
                postResult(33, error.toString());
            } else {
                postResult(33, error.toString());
            }
        }
    };

    /**
     * Leaves handler and queue null, so send posts "request queue is null" and postResult then
     * drops it.
     */
    public HttpRequester() {

    }

    public HttpRequester(Handler handler, Context context) {
        // If either argument is null, no field is set and the requester behaves like the
        // no-argument one.
        if (handler != null && context != null) {
            this.handler = handler;
            this.context = context;
            // Each requester creates its own queue from the given context.
            requestQueue = Volley.newRequestQueue(context);
        }
    }

    /**
     * An empty or null url, or a requester with no queue, posts a 33 failure and returns without
     * starting a thread. method is compared case-sensitively with "POST", and any other value
     * sends a GET.
     */
    public void send(final String url, final String data, final String method) {
        if (TextUtils.isEmpty(url)) {
            SdkLog.logVerbose("====SHttpRequest", "fun#send url is null");
            postResult(33, "url is empty");
            return;
        } else {
            SdkLog.logVerbose("====SHttpRequest", "fun#send url = " + url);
        }
        if (requestQueue == null) {
            postResult(33, "request queue is null");
            return;
        }
        SdkLog.logDebug("====SHttpRequest", "fun#send method = " + method);
        // Logs request bodies except those carrying a logout response_type.
        if (data != null && !data.contains("\"response_type\":\"logout\"")) {
            SdkLog.logVerbose("====SHttpRequest", "fun#send data = " + data);
        }

        // The request is built and queued on a new thread. Volley's listeners are delivered
        // through its default delivery on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (method.equals("POST")) {
                    currentRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                // Null data sends a POST with no body. Otherwise the string goes
                                // out as UTF-8 bytes.
                                return data == null ? null : data.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                                        data, "utf-8");
                                return null;
                            }
                        }
                    };
                    // Caching is off so that each call reaches the server.
                    currentRequest.setShouldCache(false);
                    requestQueue.add(currentRequest);
                } else {
                    // This StringRequest constructor without a method argument issues a GET.
                    currentRequest = new StringRequest(url, responseListener, errorListener);
                    currentRequest.setShouldCache(false);
                    requestQueue.add(currentRequest);
                }
            }
        }).start();
    }

    /**
     * With no handler the message is silently discarded. obj is always a String.
     */
    private void postResult(int what, String obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }
}
