/*
 * Re-injects HandleJSInterface's JavaScript interfaces at each navigation stage: resource load,
 * history update, page start and page finish. This keeps them available on whatever page the
 * WebView currently shows. Load errors are only logged by the request-based overload. SSL errors
 * get the default WebViewClient handling.
 */
package com.miviza.snsplussdk.snssdk.utils.safewebutils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miviza.snsplussdk.snssdk.utils.SdkLog;

public class WebViewClientEX extends WebViewClient {
    private HandleJSInterface handleJSInterface = HandleJSInterface.getInstance();

    @Override
    public void onLoadResource(WebView view, String url) {
        SdkLog.logDebug("HandleJSInterface==3","========="+url);
        // Called for every resource, so injection can run many times per page.
        handleJSInterface.injectJavascriptInterfaces(view);
        super.onLoadResource(view, url);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        SdkLog.logDebug("HandleJSInterface==4","=========");
        handleJSInterface.injectJavascriptInterfaces(view);
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        SdkLog.logDebug("HandleJSInterface==5","=========");
        handleJSInterface.injectJavascriptInterfaces(view);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        SdkLog.logDebug("HandleJSInterface==6","=========");
        handleJSInterface.injectJavascriptInterfaces(view);
        super.onPageFinished(view, url);
    }

    /**
     * The older error callback takes no action, so only the request-based overload below reacts to
     * errors.
     */
    @TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only logs the error, so the WebView keeps its own error display.
        SdkLog.logDebug("HandleJSInterface==101","========="+error);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // the default handling cancels the load on an invalid certificate
        super.onReceivedSslError(view, handler, error);
    }
}
