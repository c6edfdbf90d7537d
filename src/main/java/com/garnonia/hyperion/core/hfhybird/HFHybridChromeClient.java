/*
 * Hooks WebView browser events for the hybrid bridge. As a page loads into an HFCacheWebView, it
 * injects the bridge scripts from HFNativeFunManager twice, once early and once near the end. It
 * answers JavaScript prompt() calls by passing the message to HFNativeFunManager.doNativeCall and
 * returning that call's string. The injectedFirst and injectedLate flags hold the injection state
 * for the current load, and low progress values reset them. Progress and titles are also passed to
 * an optional HFWebChromeClientInterface set through setChromeClientInterface.
 */
package com.garnonia.hyperion.core.hfhybird;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.HFCacheWebView;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * HybridWebChromeClient
 *
 */
public class HFHybridChromeClient  extends WebChromeClient {

    private HFWebChromeClientInterface callback;
    private boolean injectedFirst = false;
    private boolean injectedLate = false;
    private final Context context;

    public HFHybridChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        if(view instanceof HFCacheWebView) {

            HFCacheWebView cacheWebView = (HFCacheWebView) view;

            // A value of 25 or less marks a new load and clears both flags. Example: progress 10,
            // 30, 60, 95 resets at 10, injects at 30, does nothing at 60 and injects again at 95.
            // If the first report above 25 is already 100, only the early branch runs, so the
            // scripts go in once.
            if (newProgress <= 25) {
                injectedFirst = false;
                injectedLate = false;
            } else if (!injectedFirst) {
                // The bridge script is loaded before the common script in both branches.
                cacheWebView.superLoadUrl(HFNativeFunManager.getInjectedJSString());
                cacheWebView.superLoadUrl(HFNativeFunManager.getCommonInjectedJS());
                injectedFirst = true;
                injectedLate = false;
            } else if (newProgress >= 90 && !injectedLate) {
                cacheWebView.superLoadUrl(HFNativeFunManager.getInjectedJSString());
                cacheWebView.superLoadUrl(HFNativeFunManager.getCommonInjectedJS());
                injectedLate = true;
            }

        }

        if(callback != null){
            callback.onProgressChanged(view,newProgress);
        }

        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        HFLogger.d("HFWebChromeClient", "onJsPrompt : " + message);

        // The view's hash code string tags the call, and HFWebView compares the same string when a
        // result event comes back, so only the view that asked handles the result. Confirming and
        // returning true hands the native result to prompt() as its return value instead of
        // showing a dialog.
        String result_msg = HFNativeFunManager.doNativeCall(message,getHost(url),view.hashCode()+"");
        result.confirm(result_msg);

        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // the user decides, each time, whether the page may have the location
        new AlertDialog.Builder(context)
                .setMessage("Allow " + origin + " to use your location?")
                .setPositiveButton("Allow", (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton("Deny", (dialog, which) -> callback.invoke(origin, false, false))
                .show();
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    /**
     * Returns null for a null or empty URL and for one that URL cannot parse.
     */
    private String getHost(String url) {
        String host = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                host = new URL(url).getHost();
            } catch (MalformedURLException e) {
            }
        }
        return host;
    }

    public void setChromeClientInterface(HFWebChromeClientInterface callback){
        this.callback = callback;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
       if(callback != null){
           callback.receiveTitle(title);
       }
    }
}
