package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * A web view that HFCache loads through: WebView's own loading, past any override.
 */
public interface HFCacheWebViewInterface {

    void superLoadUrl(String url);

    void superPostUrl(String url, byte[] postData);
}
