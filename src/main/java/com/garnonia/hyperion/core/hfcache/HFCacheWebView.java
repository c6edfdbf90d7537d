package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheWebViewInterface;

/**
 * A WebView that HFCache can load through with WebView's own loadUrl and postUrl.
 */
public class HFCacheWebView extends WebView implements HFCacheWebViewInterface {

    public HFCacheWebView(Context context) {
        super(context);
    }

    public HFCacheWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HFCacheWebView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @SuppressWarnings("deprecation")
    public HFCacheWebView(Context context, AttributeSet attributeSet, int defStyle, boolean privateBrowsing) {
        super(context, attributeSet, defStyle, privateBrowsing);
    }

    @Override
    public void superLoadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public void superPostUrl(String url, byte[] postData) {
        super.postUrl(url, postData);
    }

    /**
     * Closes the file-url holes: a page loaded from a file may read no other file or origin.
     */
    protected void fixLoopHole() {
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
    }
}
