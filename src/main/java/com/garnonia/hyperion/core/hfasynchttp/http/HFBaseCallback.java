package com.garnonia.hyperion.core.hfasynchttp.http;

import java.util.List;
import java.util.Map;

/**
 * What the app is told when a request ends. Both calls come on the main thread.
 */
public interface HFBaseCallback {

    void onSuccess(String responseText, Map<String, List<String>> headers, int statusCode);

    void onFail(String errorMessage, Map<String, List<String>> headers, int statusCode);
}
