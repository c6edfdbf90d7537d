package com.garnonia.hyperion.core.hfhybird;

import android.webkit.WebView;

/**
 * The app's view of an HFWebView's page loading.
 */
public interface HFWebChromeClientInterface {

    void onProgressChanged(WebView view, int progress);

    void receiveTitle(String title);
}
