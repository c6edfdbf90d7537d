package com.garnonia.hyperion.core.hfhybird;

/**
 * Who a native call answers: the calling web view (the string of its hashCode) and the page's
 * success and fail callback functions.
 */
public class HFJsCallbackParam {
    private final String mWebview;
    private final String successCallback;
    private final String failCallback;

    public HFJsCallbackParam(String webViewId, String successCallback, String failCallback) {
        this.mWebview = webViewId;
        this.successCallback = successCallback;
        this.failCallback = failCallback;
    }

    public String getmWebview() {
        return mWebview;
    }

    public String getSuccessCallback() {
        return successCallback;
    }

    public String getFailCallback() {
        return failCallback;
    }
}
