/*
 * Runs one HTTP request as an AsyncTask. doInBackground builds an OkHttp request for the parameter
 * type (GET, POST, DOWNLOD or UPLOAD), executes it synchronously, and records the status, body
 * text, headers or exception in fields; onPostExecute reads those fields on the main thread and
 * calls onSuccess or onFail. Downloads stream the body into the parameter's file and publish byte
 * progress, which onProgressUpdate forwards to an HFProgressCallback. The callback type T is cast
 * at each use, so it must implement whichever callback interface its path needs. After reporting,
 * the task calls cancelByUrl(url, false) on its HFHttpClient.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFProgressCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfasynchttp.http.HFUtils;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 请求调用者, 主要实现http连接获取数据,包含如下逻辑
 * 1 封装请求参数
 * 2 解析获取的网络数据
 *
 */
public class HttpRequestTask<T> extends AsyncTask<Void, Long, Boolean> {
    private String logTag = "HFAsyncHttpTask";
    private OkHttpClient client;
    private HFRequestParam requestParam;
    private String url;
    private T callback;
    private HFHttpClient.TYPE requestType;
    private Request request;
    /**
     * response, exception, statusCode, responseText and responseHeaders are filled in by
     * doInBackground and only read afterwards by onPostExecute, which AsyncTask runs once the
     * background work has finished.
     */
    private Response response;
    private Exception exception;
    private int statusCode;
    private String responseText;
    private Map<String, List<String>> responseHeaders;
    private HFHttpClient httpClient;
    private String cookie;
    private boolean cancelled;
    /**
     * Created in executeCall; handleResult checks it so that a call cancelled from outside, for
     * example through getCall(), reports nothing.
     */
    private Call call;
    private long timeout = -1L;

    //是否终止下载
    private boolean isStopped = false;

    /**
     * 请求调度者
     */
    public HttpRequestTask(String url, HFRequestParam httpParam, T callback, OkHttpClient client, HFHttpClient httpClient, long timeout , String cookie) {
        init(url, httpParam, callback, client, httpClient, timeout , cookie);
    }

    /**
     * 任务对象的初始化工作
     */
    private void init(String url, HFRequestParam httpParam, T callback, OkHttpClient client, HFHttpClient httpClient, long timeout, String cookie) {
        // On invalid input onFail is called at once with code -2 and every field stays unset, so
        // if the task is still executed, executeRequest sees an empty url and returns false.
        if (TextUtils.isEmpty(url) || null == client || null == httpParam) {
            ((HFBaseCallback) callback).onFail("invalide params", null, -2);
            return;
        }
        this.url = url;
        requestType = httpParam.getType();
        requestParam = httpParam;
        this.callback = callback;
        this.client = client;
        this.httpClient = httpClient;
        this.cookie = cookie;
        cancelled = false;
        this.timeout = timeout;
    }

    public HFRequestParam getRequestParam() {
        return requestParam;
    }

    public String getUrl(){
        return this.url;
    }

    /**
     * 发送网络请求
     */
    protected Boolean executeRequest(Void... voids) {
        // Guards against a task whose init returned early and left url null.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            // buildRequest returns null for a type with no case; any exception from building or
            // executing is kept so that handleResult can pass its toString to onFail.
            request = buildRequest();
            if (null == request) {
                return false;
            }
            return executeCall(request);
        } catch (Exception e) {
            exception = e;
        }
        return false;
    }

    /**
     * Values arrive from publishProgress in executeCall as (bytes so far, total), for example
     * (2048, 10240) after the first chunk of a 10240-byte body; only download tasks forward them.
     */
    protected void updateProgress(Long... progress) {
        super.onProgressUpdate(progress);
        if (requestType == HFHttpClient.TYPE.DOWNLOD) {
            long complete = progress[0];
            long max = progress[1];
            if (null != callback) {
                ((HFProgressCallback) callback).onProgress(complete, max);
            }
        }
    }

    protected void handleResult(Boolean result) {
        super.onPostExecute(result);
		// A cancelled call gets no callback at all, neither success nor failure, and skips the
		// cancelByUrl step below.
		if(call != null && call.isCanceled()){
			return;
		}
        if (null != callback) {
            if (result) {
                ((HFBaseCallback) callback).onSuccess(responseText, responseHeaders, statusCode);
            } else {
                // When no response exists because the request failed before a reply, the sent
                // request headers are passed to onFail in place of response headers, and
                // statusCode stays 0.
                if (null == response) {
                    if (null != request && null != request.headers()) {
                        responseHeaders = request.headers().toMultimap();
                    }
                }
                // The message comes from the exception if there is one, otherwise from the HTTP
                // reason phrase, otherwise it is empty; a 404 reply therefore gives its reason
                // text with statusCode 404.
                String errMsg = "";
                if (null != exception) {
                    errMsg = exception.toString();
                } else if (response != null){
                    errMsg = response.message();
                }
                ((HFBaseCallback) callback).onFail(errMsg, responseHeaders, statusCode);
            }
        }
        if (null != httpClient) {
            httpClient.cancelByUrl(url, false);
        }
    }

    /**
     * 构造okhttp请求
     */
    private Request buildRequest() throws Exception {
        Request request = null;
        Request.Builder builder = new Request.Builder().url(url);
        if (builder == null) {
            return null;
        }
        RequestBody requestBody = null;
        // default is listed first, but it still only matches types with no case of their own, and
        // those get no request.
        switch (requestType) {
            default: {
                return null;
            }
            case GET: {
                ConcurrentHashMap<String, String> params = requestParam.getParams();
                if (null != params) {
                    // GET sends its params in the query string and overwrites the url field, so
                    // later reads of url in getUrl and handleResult see the url with its query.
                    url = HFUtils.getFullUrl(url, params);
                }
                // Only the GET branch attaches the tag, and the tag is what CancelRequestTask
                // matches on.
                Object tag = requestParam.getTag();
                if (null != tag) {
                    builder.tag(tag);
                }
                HFLogger.d(logTag, "url=" + url);
                request = builder.url(url).get().build();
            }
            break;
            case POST: {
                //Header
                ConcurrentHashMap<String, String> headers = requestParam.getHeaders();
                // Headers.of replaces all headers on the builder, which is why the cookie header
                // is added only after the switch.
                if (null != headers) {
                    builder.headers(Headers.of(headers));
                }
                //Body
                String jsonString = requestParam.getJsonString();
                // A JSON string takes priority over params; the form body is built only when
                // params hold at least one entry.
                if (null != jsonString) {
                    requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
                } else {
                    FormBody.Builder bodyBuilder = new FormBody.Builder();
                    ConcurrentHashMap<String, String> params = requestParam.getParams();
                    boolean hasContent = false;
                    if (null != params) {
                        for (ConcurrentHashMap.Entry<String, String> entry : params.entrySet()
                                ) {
                            bodyBuilder.add(entry.getKey(), entry.getValue());
                            hasContent = true;
                        }
                    }
                    if (hasContent) {
                        requestBody = bodyBuilder.build();
                    }
                }

                // With no body the builder keeps OkHttp's default method, GET, so a POST with
                // neither JSON nor params is sent as a GET.
                if (requestBody == null) {
                    request = builder.build();
                } else {
                    request = builder.post(requestBody).build();
                }
            }
            break;
            // Download requests are built exactly like POST: a JSON or form body makes them POST,
            // otherwise GET. The difference lies in how executeCall reads the reply.
            case DOWNLOD: {
                //Header
                ConcurrentHashMap<String, String> headers = requestParam.getHeaders();
                if (null != headers) {
                    builder.headers(Headers.of(headers));
                }
                //Body
                String jsonString = requestParam.getJsonString();
                if (null != jsonString) {
                    requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
                } else {
                    FormBody.Builder bodyBuilder = new FormBody.Builder();
                    ConcurrentHashMap<String, String> params = requestParam.getParams();
                    boolean hasContent = false;
                    if (null != params) {
                        for (ConcurrentHashMap.Entry<String, String> entry : params.entrySet()
                                ) {
                            bodyBuilder.add(entry.getKey(), entry.getValue());
                            hasContent = true;
                        }
                    }
                    if (hasContent) {
                        requestBody = bodyBuilder.build();
                    }
                }

                if (requestBody == null) {
                    request = builder.build();
                } else {
                    request = builder.post(requestBody).build();
                }
            }
            break;
            case UPLOAD: {
                //Header
                ConcurrentHashMap<String, String> headers = requestParam.getHeaders();
                if (null != headers) {
                    builder.headers(Headers.of(headers));
                }
                //Body
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                // Each plain param becomes a part with only a Content-Disposition header, each
                // file becomes a named form-data part with a MIME type guessed from its name, and
                // each byte array becomes a part whose media type is parsed from its map key. No
                // setType call is made, so the body keeps OkHttp's default multipart/mixed type.
                ConcurrentHashMap<String, String> params = requestParam.getParams();
                if (null != params) {
                    for (ConcurrentHashMap.Entry<String, String> entry : params.entrySet()
                            ) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                                RequestBody.create(null, value));
                    }
                }
                ConcurrentHashMap<String, File> uploadFile = requestParam.getUploadFile();
                if (uploadFile != null){
                    for (ConcurrentHashMap.Entry<String, File> entry : uploadFile.entrySet()){
                        String key = entry.getKey();
                        File file = entry.getValue();
                        String fileName = file.getName();

                        multipartBuilder.addFormDataPart(key, fileName, RequestBody.create(MediaType.parse(getMimeType(fileName)), file));
                    }
                }
                ConcurrentHashMap<String, byte[]> uploadByte = requestParam.getUploadByte();
                if (uploadByte != null){
                    for (ConcurrentHashMap.Entry<String, byte[]> entry: uploadByte.entrySet()){
                        String key = entry.getKey();
                        byte[] bytes = entry.getValue();

                        multipartBuilder.addPart(RequestBody.create(MediaType.parse(key), bytes));
                    }
                }

                requestBody = multipartBuilder.build();
                // The multipart body is wrapped so that each write reports the bytes sent to the
                // callback, which therefore has to be an HFProgressCallback.
                requestBody = new ProgressRequestBody(requestBody, (HFProgressCallback) callback);

                request = builder.post(requestBody).build();
            }
            break;
        }
        // Added once the request is built, since builder.headers() in the POST, DOWNLOD and UPLOAD
        // branches replaces every header set before it.
        if (null != request && !TextUtils.isEmpty(cookie)) {
            request = request.newBuilder().addHeader("cookie", cookie).build();
        }
        return request;
    }

    /**
     * Looks the file name's extension up in the JDK file name map; a name whose type the map does
     * not know falls back to application/octet-stream.
     */
    private String getMimeType(String fileName){
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(fileName);
        if (contentTypeFor == null){
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    private boolean executeCall(Request request) throws Exception {
        boolean result = false;
        ResponseBody body = null;
        long contentLength = -1;
        responseText = "";
        // execute() blocks this background thread and throws IOException on network failure, which
        // executeRequest records as the exception.
        call = client.newCall(request);
        response = call.execute();
        if (null != response) {
            statusCode = response.code();
            body = response.body();
            if (null != body) {
                contentLength = body.contentLength();
            }
            // Non-download bodies are read fully into responseText, which consumes and closes
            // them; download bodies stay open for streaming below.
            if (requestType != HFHttpClient.TYPE.DOWNLOD && null != body) {
                responseText = body.string();

            }
            if(null != response.headers()){
                responseHeaders = response.headers().toMultimap();
            }
        }
        if (requestType == HFHttpClient.TYPE.DOWNLOD) {

				assert response != null;
			if (response.isSuccessful()) {
                if (null != body) {
                    long size = -1;
                    // size is the Content-Length header value, or -1 when the header is absent; it
                    // is used to check the transfer after the loop.
                    if (response.isSuccessful() && responseHeaders != null) {
                        // toMultimap gives the names in lower case
                        if (responseHeaders.containsKey("content-length")) {
                            size = Integer.valueOf(responseHeaders.get("content-length").get(0));
                            HFLogger.d("trace", "doRequest size = " + size
                                    + ", contentLength = " + contentLength);
                        }
                    }
                    InputStream inputStream = body.byteStream();
                    File file = requestParam.getDownloadFile();
                    if (file == null) {
                        HFIOUtils.safeClose(body);
                        return false;
                    }
                    // The file is opened in append mode, so the downloaded bytes are added after
                    // any existing content instead of replacing it.
                    FileOutputStream fos = new FileOutputStream(file, true);
                    byte[] buffer = new byte[2048];
                    int len = 0;
                    long currentSize = 0;
                    // Reads in 2048-byte chunks and publishes progress per chunk only when the
                    // body length is known; a 5000-byte body gives (2048,5000), (4096,5000),
                    // (5000,5000).
                    while ((len = inputStream.read(buffer)) != -1) {
                        // setStopped(true) makes the loop break before writing the next chunk and
                        // then carry on to close the streams and compare sizes.
                        if (isStopped) {
                            break;
                        }
                        // A cancelled download returns false at once, skipping the size check and
                        // the stream closes below.
                        if (this.cancelled) {
                            return false;
                        }
                        fos.write(buffer, 0, len);
                        currentSize = currentSize + len;
                        if (contentLength != -1) {
                            publishProgress(currentSize, contentLength);
                        }
                    }
                    // When the length is unknown, one final update reports (total, total) so the
                    // listener still sees completion.
                    if (contentLength == -1) {
                        publishProgress(currentSize, currentSize);
                    }
                    inputStream.close();
                    fos.close();
                        HFLogger.d("download", "doRequest download success currentSize = " + currentSize
                                + ", size = " + size);
                    // Without a Content-Length the download counts as done; otherwise the byte
                    // count must match, so a transfer stopped at 4096 of 5000 bytes returns false.
                    if (size == -1) {
                            result = true;
						} else {
							result = currentSize == size;
                    }
                }
            }
            // a failed download's body is never read; closing it frees the connection
            HFIOUtils.safeClose(body);
        } else {
            assert response != null;
				// Any non-download reply with a 2xx code succeeds, even with an empty body; other
				// codes reach onFail with their status.
				if (response.isSuccessful()) {
                result = true;
            }
        }
        return result;
    }

    //终止下载
    public void setStopped(boolean stopped) {
        isStopped = stopped;
    }

    public Call getCall() {
        return call;
    }

    public T getCallback() {
        return callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return executeRequest(voids);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        updateProgress(values);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }
}
