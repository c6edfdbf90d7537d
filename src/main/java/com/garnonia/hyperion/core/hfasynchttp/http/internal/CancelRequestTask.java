/*
 * Cancels, on a background thread, every running and queued OkHttp call whose request tag equals
 * the tag of the given request parameters. Back on the main thread it reports a failure to the
 * callback when the flag passed to the constructor is true. doInBackground hands over to
 * cancelRequests and onPostExecute to handleCancelResult. The Boolean passed between them is
 * always the constructor's flag, whether or not any call matched.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import android.os.AsyncTask;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

/**
 * 取消请求队列中的一些请求
 */

public class CancelRequestTask extends AsyncTask<Void, Void, Boolean> {
    private HFRequestParam requestParam;
    private Call call;
    private String logTag;
    private OkHttpClient client;
    private HFBaseCallback callback;
    private boolean cancelled = false;

    public CancelRequestTask(OkHttpClient client, HFRequestParam requestParam, Call call, HFBaseCallback callback, boolean cancelled) {
        logTag = CancelRequestTask.class.getSimpleName();
        this.client = client;
        this.requestParam = requestParam;
        this.call = call;
        this.callback = callback;
        this.cancelled = cancelled;
    }

    /**
     * 取消请求连接
     */
    protected Boolean cancelRequests(Void... voids) {
        // With a null tag no call is touched, so only requests that were built with an equal tag
        // can be cancelled here.
        Object tag = requestParam.getTag();
        if (null != tag) {
            // Running and queued calls sit in separate dispatcher lists, so both have to be
            // scanned to catch a call in either state.
            for (Call call : client.dispatcher().runningCalls()) {
                if (Util.equal(tag, call.request().tag())) {
                    call.cancel();
                }
            }

            for (Call call : client.dispatcher().queuedCalls()) {
                if (Util.equal(tag, call.request().tag())) {
                    call.cancel();
                }
            }
        }
        return cancelled;
    }

    protected void handleCancelResult(Boolean cancelResult) {
        super.onPostExecute(cancelResult);

        // The result is the autoboxed primitive flag, so it is never null when unboxed here.
        if (cancelResult) {
            callback.onFail("cancel request", null, 404);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return cancelRequests(voids);
    }

    @Override
    protected void onPostExecute(Boolean cancelResult) {
        handleCancelResult(cancelResult);
    }

}
