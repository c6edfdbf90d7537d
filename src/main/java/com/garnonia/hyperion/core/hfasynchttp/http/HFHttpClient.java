package com.garnonia.hyperion.core.hfasynchttp.http;

import android.content.Context;
import android.os.AsyncTask;

import com.garnonia.hyperion.core.hfasynchttp.http.internal.CancelRequestTask;
import com.garnonia.hyperion.core.hfasynchttp.http.internal.HttpRequestTask;
import com.garnonia.hyperion.core.hfasynchttp.http.internal.PersistentCookieStore;
import com.garnonia.hyperion.core.hfasynchttp.http.internal.SyncRequestExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * One OkHttpClient for all requests of the app. Async requests run as HttpRequestTask on
 * AsyncTask's thread pool and are remembered until they end; sync requests run on the caller's
 * thread.
 */
public class HFHttpClient {

    public enum TYPE {
        GET, POST, DOWNLOD, UPLOAD
    }

    public enum RESPONSE_TYPE {
        STRING, STREAM
    }

    private final OkHttpClient client;
    private final List<HttpRequestTask<?>> runningTasks = new CopyOnWriteArrayList<>();
    private String cookie;

    /**
     * A client that keeps no cookies.
     */
    public HFHttpClient() {
        client = new OkHttpClient();
    }

    /**
     * A client that keeps the cookies servers set, also across restarts of the app.
     */
    public HFHttpClient(Context context) {
        final PersistentCookieStore cookieStore = new PersistentCookieStore(context);
        client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                for (Cookie item : cookies) {
                    cookieStore.saveCookie(url, item);
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return cookieStore.loadCookies(url);
            }
        }).build();
    }

    /**
     * A cookie header value sent with each async request.
     */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Sends the request in the background; the callback hears of its end on the main thread. For
     * UPLOAD and DOWNLOD the callback must be an HFProgressCallback.
     */
    public <T extends HFBaseCallback> void request(String url, HFRequestParam param, T callback) {
        HttpRequestTask<T> task = new HttpRequestTask<>(url, param, callback, client, this, -1L, cookie);
        // a task whose params were refused has told its callback already, and never ends
        if (null != task.getUrl()) {
            runningTasks.add(task);
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the request on this thread; null when it cannot be built.
     */
    public HFSyncResponse requestSync(String url, HFRequestParam param, RESPONSE_TYPE responseType) {
        return new SyncRequestExecutor<Void>(url, param, client, responseType, this).execute();
    }

    /**
     * Cancels every running or queued request with the param's tag; the callback is told.
     */
    public void cancel(HFRequestParam param, HFBaseCallback callback) {
        new CancelRequestTask(client, param, null, callback, true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Forgets the remembered request for the url (for GET, the url with its query); with cancel
     * set, also stops it and tells its callback.
     */
    public void cancelByUrl(String url, boolean cancel) {
        for (HttpRequestTask<?> task : runningTasks) {
            if (url != null && url.equals(task.getUrl())) {
                runningTasks.remove(task);
                if (cancel) {
                    task.setStopped(true);
                    Call call = task.getCall();
                    if (null != call) {
                        call.cancel();
                    }
                    new CancelRequestTask(client, task.getRequestParam(), call,
                            (HFBaseCallback) task.getCallback(), true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }
}
