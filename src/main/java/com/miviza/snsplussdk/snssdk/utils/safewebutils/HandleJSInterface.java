/*
 * Bridges a SafeWebView's registered objects to page script without the platform bridge.
 * injectJavascriptInterfaces writes a window object for each registered name, and each of its
 * functions packs its name and arguments into a tagged prompt() message. handleJavascriptInterface
 * receives that prompt, finds a matching @JavascriptInterface method, invokes it and answers the
 * prompt with the result. The two halves share only the PREFIX tag and the view's name-to-object
 * map.
 */
package com.miviza.snsplussdk.snssdk.utils.safewebutils;

import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.miviza.snsplussdk.snssdk.utils.SdkLog;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gives a page the JavaScript interfaces of a SafeWebView: each becomes a script object whose
 * methods call prompt("SafeWebView:" + {"obj","func","args"}), and the prompt is turned back into
 * the call of the @JavascriptInterface method.
 */
public class HandleJSInterface {
    /**
     * Only prompts starting with this tag are treated as calls; any other prompt gets default
     * handling.
     */
    private static final String PREFIX = "SafeWebView:";
    private static HandleJSInterface instance;

    public static synchronized HandleJSInterface getInstance() {
        if (instance == null) {
            instance = new HandleJSInterface();
        }
        return instance;
    }

    public void injectJavascriptInterfaces(WebView view) {
        if (!(view instanceof SafeWebView)) {
            return;
        }
        for (Map.Entry<String, Object> entry : ((SafeWebView) view).getJsInterfaces().entrySet()) {
            String name = entry.getKey();
            // The early return leaves an object the page already has untouched, so injecting twice
            // does not redefine it.
            StringBuilder js = new StringBuilder("(function(){if(window." + name + ")return;window." + name + "={");
            // getMethods also lists inherited public methods, but only annotated ones become
            // functions; overloads add the same key twice with identical bodies.
            for (Method method : entry.getValue().getClass().getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    js.append(method.getName()).append(":function(){return prompt('").append(PREFIX)
                            .append("'+JSON.stringify({obj:'").append(name).append("',func:'").append(method.getName())
                            .append("',args:Array.prototype.slice.call(arguments)}));},");
                }
            }
            // No result callback is needed: the script only defines objects.
            view.evaluateJavascript(js.append("};})()").toString(), null);
        }
    }

    /**
     * Returns false for a prompt that is not such a call, which then gets the default handling.
     */
    public boolean handleJavascriptInterface(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (message == null || !message.startsWith(PREFIX)) {
            return false;
        }
        try {
            JSONObject call = new JSONObject(message.substring(PREFIX.length()));
            // The target is looked up by the name the injected script wrote into obj; an unknown
            // name gives null, and the resulting exception ends in the cancel below.
            Object target = ((SafeWebView) view).getJsInterfaces().get(call.getString("obj"));
            JSONArray args = call.getJSONArray("args");
            for (Method method : target.getClass().getMethods()) {
                // The match is by name and argument count only, so the first overload with that
                // count wins.
                if (method.getName().equals(call.getString("func")) && method.isAnnotationPresent(JavascriptInterface.class)
                        && method.getParameterTypes().length == args.length()) {
                    Object[] values = new Object[args.length()];
                    for (int i = 0; i < values.length; i++) {
                        // Every argument goes in as its string form or null; a method with a
                        // non-String parameter throws IllegalArgumentException, which the catch
                        // turns into a cancelled prompt.
                        values[i] = args.isNull(i) ? null : args.getString(i);
                    }
                    method.setAccessible(true);
                    Object ret = method.invoke(target, values);
                    // A void or null return confirms with an empty string.
                    result.confirm(ret == null ? "" : ret.toString());
                    return true;
                }
            }
        } catch (Exception e) {
            SdkLog.logDebug("HandleJSInterface", "call failed " + message + " " + e);
        }
        // Reached when nothing matched or the call threw; returning true still marks the prompt
        // handled, so no dialog appears and the script's prompt() yields null.
        result.cancel();
        return true;
    }
}
