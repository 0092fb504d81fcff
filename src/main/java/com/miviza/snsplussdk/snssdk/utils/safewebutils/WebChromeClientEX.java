package com.miviza.snsplussdk.snssdk.utils.safewebutils;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.miviza.snsplussdk.snssdk.utils.SdkLog;

/**
 * Hooks WebChromeClient events into the shared HandleJSInterface singleton. JavaScript prompts
 * from a SafeWebView go to it first, and progress and title changes re-inject its interfaces into
 * the page.
 */
public class WebChromeClientEX extends WebChromeClient {
    private HandleJSInterface handleJSInterface = HandleJSInterface.getInstance();

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        SdkLog.logDebug("HandleJSInterface==1","=========" + newProgress);
        // Injection repeats on every progress step so the interfaces stay present while the page
        // loads.
        handleJSInterface.injectJavascriptInterfaces(view);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        boolean ret = false;
        if(view instanceof SafeWebView){
            // Only SafeWebView prompts are offered to the handler. A true result means the prompt
            // was consumed and the default prompt dialog is skipped.
            ret = handleJSInterface.handleJavascriptInterface(view, url, message, defaultValue, result);
            if(ret){
                SdkLog.logDebug("HandleJSInterface==102","========="+message);
                return true;
            }
        }
        SdkLog.logDebug("HandleJSInterface==103","========="+message);
        // Unhandled prompts, and prompts from other WebView types, get the default behaviour.
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        SdkLog.logDebug("HandleJSInterface==2","=========");
        handleJSInterface.injectJavascriptInterfaces(view);
    }
}
