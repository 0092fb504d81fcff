package com.miviza.snsplussdk.snssdk.utils.safewebutils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose JavaScript interfaces are not handed to the platform bridge: HandleJSInterface
 * injects a script object for each, whose calls come back through prompt().
 */
public class SafeWebView extends WebView {
    private final Map<String, Object> jsInterfaces = new HashMap<String, Object>();

    public SafeWebView(Context context) {
        super(context);
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        jsInterfaces.put(name, object);
    }

    Map<String, Object> getJsInterfaces() {
        return jsInterfaces;
    }
}
