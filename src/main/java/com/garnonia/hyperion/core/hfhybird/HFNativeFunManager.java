package com.garnonia.hyperion.core.hfhybird;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bridge from a page's JavaScript to native handlers. For each registered module the page gets
 * an object with call(method, params, success, fail), and the common Hyperion object has
 * call(module, method, params, callback) and _callback(callback, status, data); each call sends a
 * JSON message through prompt(), and the handler's result is prompt's answer. A handler that answers
 * later posts an HFHybridEvent on EventBus, which the web view turns into the callback.
 */
public class HFNativeFunManager {

    public static final String COMMON_MODULE = "Hyperion";

    /**
     * A native module that pages may call.
     */
    public interface NativeHandler {
        /**
         * Runs the method and returns the answer to the page; throws for a method the module does
         * not have.
         */
        String onCall(String method, JSONObject params, HFJsCallbackParam callback) throws Exception;
    }

    private static final Map<String, NativeHandler> handlers = new ConcurrentHashMap<>();
    private static volatile String injectedJS = "";
    private static volatile String commonInjectedJS = "";
    private static volatile boolean commonModule = false;

    private HFNativeFunManager() {
    }

    /**
     * Registers the handler as the module of that name, a JavaScript identifier; web views made
     * after this inject it.
     */
    public static void register(String module, NativeHandler handler) {
        handlers.put(module, handler);
    }

    public static void initInjectedNatvieFunToJS() {
        StringBuilder js = new StringBuilder();
        for (String module : handlers.keySet()) {
            js.append("window.").append(module)
                    .append("={call:function(method,params,success,fail){return prompt(JSON.stringify(")
                    .append("{module:'").append(module)
                    .append("',method:method,params:params||{},success:success,fail:fail}));}};");
        }
        injectedJS = js.toString();
        commonInjectedJS = "window." + COMMON_MODULE
                + "={call:function(module,method,params,callback){return prompt(JSON.stringify("
                + "{common:true,module:module,method:method,params:params||{},success:callback,fail:callback}));},"
                + "_callback:function(callback,status,data){var f=window[callback];"
                + "if(typeof f==='function'){f(status,data);}}};";
    }

    public static String getInjectedJSString() {
        return "javascript:" + injectedJS;
    }

    public static String getCommonInjectedJS() {
        return "javascript:" + commonInjectedJS;
    }

    /**
     * Whether the last call came through the common Hyperion object, whose callbacks go through
     * Hyperion._callback.
     */
    public static boolean isCommonModule() {
        return commonModule;
    }

    /**
     * Runs the call that a page's message asks for; an error answer for a message that is not JSON,
     * an unknown module or method, or a domain the policy refuses.
     */
    public static String doNativeCall(String message, String host, String webViewId) {
        JSONObject call;
        try {
            call = new JSONObject(message);
        } catch (JSONException | NullPointerException e) {
            return error("not a call: " + message);
        }
        String module = call.optString("module");
        NativeHandler handler = handlers.get(module);
        if (null == handler) {
            return error("unknown module: " + module);
        }
        if (!HFHybridPolicy.getInstance().isAllowed(module, host)) {
            return error("module " + module + " is not allowed for " + host);
        }
        commonModule = call.optBoolean("common");
        HFJsCallbackParam callback = new HFJsCallbackParam(webViewId,
                call.optString("success", null), call.optString("fail", null));
        try {
            return handler.onCall(call.optString("method"), call.optJSONObject("params"), callback);
        } catch (Exception e) {
            return error(module + "." + call.optString("method") + " failed: " + e.getMessage());
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("status", HFHybridStatus.STATUS_FAILED).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
