/*
 * A WebView built on HFCacheWebView that turns native results into JavaScript calls in the page.
 * Each constructor runs initWebView, which sets up settings, installs an HFHybridChromeClient and
 * registers the view on the default EventBus; destroy must run to unregister it. Posted
 * HFHybridEvents are filtered by the view's hash code string, which is the value toString returns
 * and the one the chrome client attaches to native calls. Each accepted event is then built into a
 * javascript: URL and loaded.
 */
package com.garnonia.hyperion.core.hfhybird;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.garnonia.hyperion.core.hfcache.HFCacheWebView;
import de.greenrobot.event.EventBus;
import com.garnonia.hyperion.core.hflog.HFLogger;

/**
 * HybridWebView
 *
 */
public class HFWebView  extends HFCacheWebView {

    private WebSettings settings;
    private HFHybridChromeClient chromeClient;

    //======================================================================
    // Constructors
    //======================================================================

    public HFWebView(Context context)
    {
        super(context);
        initWebView(context);
    }

    public HFWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initWebView(context);
    }

    public HFWebView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initWebView(context);
    }

    public HFWebView(Context context, AttributeSet attributeSet, int defStyle, boolean privateBrowsing) {
        super(context, attributeSet, defStyle, privateBrowsing);
        initWebView(context);
    }

    /**  在当前 UserAgent 后追加内容 */
    public void setHFWebViewUserAgent(String userAgent) {
        // Reads the current agent string and appends the argument with no separator, so each call
        // adds to whatever earlier calls appended.
        settings.setUserAgentString(getSettings().getUserAgentString()+ userAgent);
    }

    public void setHFWebViewClient(WebViewClient client){
        setWebViewClient(client);
    }

    public void onEventMainThread(HFHybridEvent event) {
        if(null != event) {
            // Every registered view receives every event. An event is dropped only when it names a
            // target view that differs from this one, so events without a target reach all views.
            if(event.getJsParam() != null&& event.getJsParam().getmWebview() != null &&
                    !event.getJsParam().getmWebview().equals(this.hashCode()+"")){
                HFLogger.d("HFWebView","not samewebview:"+this);
                return;
            }

            String jsstr = null;
            if (HFNativeFunManager.isCommonModule()) {
                String jsCallbackFun = event.getJsCallbackFun();
                String jsParam = event.getJsCallbackParam();
                String status = event.getStatusString();
                // Example: function cb, status 1001 and parameter {"a":1} give
                // javascript:Hyperion._callback('cb',1001,{"a":1}). Status and parameter go in
                // unquoted, so they must already be JavaScript expressions.
                jsstr = "javascript:Hyperion._callback('" + jsCallbackFun + "'," + status + "," + jsParam
                        + ")";
            } else {
                int status = event.getStatus();
                HFJsCallbackParam localJs = event.getJsParam();
                if(status == HFHybridStatus.STATUS_SUCCESS && null != localJs)
                {
                    String successFun = localJs.getSuccessCallback();
                    // The function name and the return string are joined with nothing between
                    // them, so the return string must supply what follows the name, such as an
                    // argument list.
                    jsstr = "javascript:"+ successFun + event.getReturnJson();
                }else
                if(status == HFHybridStatus.STATUS_FAILED && null != localJs)
                {
                    String failedFun = localJs.getFailCallback();
                    jsstr = "javascript:"+ failedFun +  event.getReturnJson();
                }else
                if(status == HFHybridStatus.STATUS_EXEC_COM){
                    // The return string is loaded as given, so it must already be a complete URL.
                    jsstr = event.getReturnJson();
                }
            }
            HFLogger.i("HFWebView", jsstr);
            // If no branch matched, jsstr is still null when it is logged and loaded.
            this.loadUrl(jsstr);
        }
        else{
            HFLogger.i("HFWebView", "call back js error!");
        }
    }

    @Override
    public void destroy(){
        // Unregistering first stops the bus from delivering events to a view that is being
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.destroy();
    }

    @Override
    public String toString(){
        return this.hashCode()+"";
    }

    private void initWebView(Context context) {

        //设置是否支持JS
        settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setAllowFileAccess(false);

        // setHFWebCharomClient creates the client the same way, so whichever runs first builds the
        // one instance.
        if (chromeClient == null) {
            chromeClient = new HFHybridChromeClient(context);
        }
        this.setWebChromeClient(chromeClient);
        HFNativeFunManager.initInjectedNatvieFunToJS();

        fixLoopHole();
        EventBus.getDefault().register(this);
        // removeJavascriptInterface exists only from API level 11, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.removeJavascriptInterface("accessibility");
            this.removeJavascriptInterface("accessibilityTraversal");
            this.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }




    public void setHFWebCharomClient(HFWebChromeClientInterface callback){
        if (chromeClient == null) {
            chromeClient = new HFHybridChromeClient(getContext());
        }
        chromeClient.setChromeClientInterface(callback);
    }
}
