/*
 * Status codes HFWebView matches to pick the success, failure or raw-script path.
 */
package com.garnonia.hyperion.core.hfhybird;

public class HFHybridStatus {
    public static final int STATUS_SUCCESS = 1001;
    public static final int STATUS_FAILED = 1002;
    public static final int STATUS_EXEC_COM = 1003;
}
