/*
 * Builds an OkHttp request from an HFRequestParam and runs it synchronously on the calling thread,
 * turning the outcome into an HFSyncResponse. The constructor stores the inputs. execute then
 * calls buildRequest, which picks a GET, a JSON or form POST, or a multipart upload by the param's
 * type, and then executeRequest, which runs the call and copies the status, headers and body. Most
 * failures are kept in the error field and reported through a null return or the response content
 * instead of being thrown. The request and response fields, and for GET the url field, are
 * overwritten as side effects of execute.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfasynchttp.http.HFSyncResponse;
import com.garnonia.hyperion.core.hfasynchttp.http.HFUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
 * Holds the inputs of one request and the OkHttp objects and error produced while running it.
 */
public class SyncRequestExecutor<T> {
    /**
     * http client
     */
    private OkHttpClient client;

    /**
     * okhttp reqeust
     */
    private Request request;

    /**
     * okhttp response
     */
    private Response response;

    /**
     * url
     */
    private String url;
    /**
     * 请求方式
     */
    private HFHttpClient.TYPE type;
    /**
     * Source of the request type, query or form params, headers, tag, JSON string and upload files
     * read by buildRequest.
     */
    private HFRequestParam param;
    /**
     * HTTP 取值处理
     */
    private Object result;
    /**
     * 异常处理
     */
    private Exception error;

    /**
     * 是否执行完成
     */
    private boolean done;

    /**
     * HTTP 客户端
     */
    private HFHttpClient httpClient;

     /**
     * 响应类型
     */
    private HFHttpClient.RESPONSE_TYPE responseType;
    
    /**
     * 构造方法
     * 
     * @param url
     * @param param
     * @param client
     * @param resType
     * @param httpClient
     */
    public SyncRequestExecutor(String url, HFRequestParam param, OkHttpClient client, HFHttpClient.RESPONSE_TYPE resType, HFHttpClient httpClient) {
        // On an early return every field stays unset, including url, so a later execute finds no
        // usable url in buildRequest, stores the failure in error and returns null.
        if (TextUtils.isEmpty(url) || null == param || null == client) {
            return;
        }

        this.url = url;
        this.type = param.getType();
        this.param = param;
        this.responseType = resType;
        this.client = client;
        this.httpClient = httpClient;
        this.done = false;
    }

    /**
     * 同步执行请求，请求无法创建时返回null
     *
     * @return
     */
    public HFSyncResponse execute() {
        // 创建请求面
        this.request = buildRequest();
        // A null request means the url was rejected or the type matched no case; the reason, if
        // any, is in error.
        if (null == request) {
            return null;
        }

        // 执行同步请求
        return executeRequest(request);
    }

    /**
     * 创建请求面对象
     *
     * @return
     */
    private Request buildRequest() {
        Request request = null;
        Request.Builder builder;
        try {
            // An invalid url throws IllegalArgumentException here; it is kept in error and
            // execute returns null instead of throwing.
            builder = new Request.Builder().url(url);
            if (null == builder) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            error = e;
            return null;
        } catch (Exception e) {
            error = e;
            return null;
        }
        switch (this.type) {
            case GET:
                // 获取参数，将url，参数进行拼接成新的url
                ConcurrentHashMap<String, String> paramsMap = param.getParams();
                if (null != paramsMap) {
                    // The query string is merged into the url field itself, so after a GET the
                    // field holds the full url rather than the one passed to the constructor.
                    this.url = HFUtils.getFullUrl(this.url, paramsMap);
                }
                // 获取tag
                Object tag = param.getTag();
                if (null != tag) {
                    builder.tag(tag);
                }
                // Setting the url again replaces the base url given to the builder above with the
                // one carrying the params.
                request = builder.url(this.url).get().build();
                break;
            case POST:
            case DOWNLOD:
                // 创建post方式请求（下载请求同样处理）
                // 设置header值
                ConcurrentHashMap<String, String> headers = param.getHeaders();
                if (null != headers) {
                    // The map cannot hold null keys or values, being a ConcurrentHashMap, so
                    // Headers.of gets only non-null pairs; these headers replace any already on
                    // the builder.
                    builder.headers(Headers.of(headers));
                }

                // 获取json字符串以及表单参数
                String jsonStr = param.getJsonString();
                RequestBody body = null;
                // The JSON string takes priority: with jsonStr "{}" and params {a=1}, the body is
                // "{}" and a is never sent.
                if (null != jsonStr) {
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStr);
                } else {
                    FormBody.Builder form = new FormBody.Builder();
                    // Set only when at least one entry is added, so an empty params map leaves
                    // body null rather than producing an empty form.
                    boolean isFormParam = false;
                    ConcurrentHashMap<String, String> formParamsMap = param.getParams();
                    if (null != formParamsMap) {
                        Iterator<Map.Entry<String, String>> it = formParamsMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();
                            form.add(entry.getKey(), entry.getValue());
                            isFormParam = true;
                        }
                    }
                    if (isFormParam) {
                        body = form.build();
                    }
                }

                // json字符串、表单为非空，则采用post方式请求。为空，则get方式请求
                if (null == body) {
                    // A builder with no method set defaults to GET, so a POST or DOWNLOD with
                    // neither JSON nor form params goes out as a GET carrying the headers.
                    request = builder.build();
                } else {
                    request = builder.post(body).build();
                }
                break;
            case UPLOAD:
                // 创建multipart上传请求
                // 设置header值
                ConcurrentHashMap<String, String> uploadHeaders = param.getHeaders();
                if (null != uploadHeaders) {
                    builder.headers(Headers.of(uploadHeaders));
                }


                // 创建表单
                RequestBody multipartSubmissionBody;
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                // 文件、表单形式 拼接参数
                ConcurrentHashMap<String, String> uploadParamsMap = param.getParams();
                if (null != uploadParamsMap) {
                    Iterator<Map.Entry<String, String>> it = uploadParamsMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        String formName = entry.getKey();
                        String formValue = entry.getValue();
                        // Each string param becomes its own part, with only a Content-Disposition
                        // header naming the field.
                        Headers formHeaders = Headers.of(
                                "Content-Disposition",
                                "form-data; name=\"" + formName + "\"");
                        // A null media type gives the part no Content-Type header.
                        RequestBody formBody = RequestBody.create(null, formValue);
                        multipartBuilder.addPart(formHeaders, formBody);
                    }
                }
                ConcurrentHashMap<String, File> uploadFiles = param.getUploadFile();
                if (null != uploadFiles) {
                    Iterator<Map.Entry<String, File>> fileIt = uploadFiles.entrySet().iterator();
                    while (fileIt.hasNext()) {
                        Map.Entry<String, File> entry = fileIt.next();

                        // 创建文件格式的表单
                        String name = entry.getKey();
                        File file = entry.getValue();
                        String filename = file.getName();
                        // The content type is guessed from the file name's extension through the
                        // JVM's FileNameMap; a name the map does not know falls back to
                        // application/octet-stream.
                        String contentType = URLConnection.getFileNameMap().getContentTypeFor(filename);
                        if (contentType == null) {
                            contentType = "application/octet-stream";
                        }
                        // The file is read only when the body is written during the call, so a
                        // missing or unreadable file fails in executeRequest, not here.
                        multipartSubmissionBody = RequestBody.create(MediaType.parse(contentType), file);
                        // 表单拼接
                        multipartBuilder.addFormDataPart(name, filename, multipartSubmissionBody);
                    }
                }

                // MultipartBody needs at least one part, so with no params and no files build()
                // throws IllegalStateException, which is not caught here and reaches the caller of
                // execute.
                request = builder.post(multipartBuilder.build()).build();
                break;
            // For any other type, request stays null and execute returns null.
            default:
                break;
        }
        return request;
    }

    /**
     * 执行请求
     *
     * @param request
     *            请求面
     * @return
     */
    private HFSyncResponse executeRequest(Request request) {
        // Created up front so every return path below hands back the same object, partly filled.
        final HFSyncResponse hfSyncResponse = new HFSyncResponse();
        result = "";
        try {
            // 同步执行请求
            try {
                // A failure to execute, including IOException, is stored in error, and a response
                // is returned with success unset and the failure's message as content.
                response = this.client.newCall(request).execute();
            } catch (IllegalArgumentException e) {
                error = e;
                hfSyncResponse.setContentByString(e.getMessage());
                return hfSyncResponse;
            } catch (Exception e) {
                error = e;
                hfSyncResponse.setContentByString(e.getMessage());
                return hfSyncResponse;
            }
            // With a response present, the status code and headers are copied whether or not the
            // call succeeded.
            if (null != response) {

                // 获取响应内容
                hfSyncResponse.setStatusCode(response.code());
                ResponseBody responseBody = response.body();

                // 设置响应header
                if (null != response.headers()) {
                    // toMultimap gives lowercase header names, each mapped to every value sent for
                    // it.
                    hfSyncResponse.setHeaderMap(response.headers().toMultimap());
                }

                // 是否请求成功
                boolean success = response.isSuccessful();
                // isSuccessful is true only for codes 200 to 299, so a 304 or 404 takes the else
                // branch.
                if (success) {
                    hfSyncResponse.setSuccess(response.isSuccessful());
                    if (null != responseBody) {
                        // 内容响应
                         if (responseType == HFHttpClient.RESPONSE_TYPE.STRING) {
                             // string reads the whole body into memory and closes it, releasing
                             // the connection; a read failure lands in the IOException catch
                             // below.
                             String content = responseBody.string();
                             hfSyncResponse.setContentByString(content);
                        } else if (responseType == HFHttpClient.RESPONSE_TYPE.STREAM) {
                             // The stream is handed over unread and still open, so the caller owns
                             // it and closing it is what releases the connection.
                             InputStream inputStream = responseBody.byteStream();
                             hfSyncResponse.setContentByStream(inputStream);
                        }
                    }
                } else {
                    // For a non-2xx code the body is not read; the content becomes the status
                    // message instead, for example the reason text that came with a 404.
                    hfSyncResponse.setSuccess(false);
                    hfSyncResponse.setContentByString(response.message());
                    // Closing here frees the connection, since nothing else reads this response's
                    // body.
                    response.close();

                }
            }
        } catch (IOException e) {
            error = e;
            hfSyncResponse.setSuccess(false);
            hfSyncResponse.setContentByString(e.getMessage());
        }
        return hfSyncResponse;
    }
}
