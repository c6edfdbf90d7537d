/*
 * Holds the settings of one request. Every field starts null except the type, which is GET. Each
 * map setter copies the caller's map into a new ConcurrentHashMap, so later changes to that map do
 * not reach the request, while the getters hand out the held map itself. A null map, key or value
 * passed to a setter throws NullPointerException, because ConcurrentHashMap allows no nulls.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a request sends: its type, tag, params, headers, JSON body, files and bytes to upload, and
 * the file a download goes to.
 */
public class HFRequestParam {
    private HFHttpClient.TYPE type = HFHttpClient.TYPE.GET;
    /**
     * The tag is what HFHttpClient.cancel matches requests by.
     */
    private Object tag;
    private ConcurrentHashMap<String, String> params;
    private ConcurrentHashMap<String, String> headers;
    private String jsonString;
    private ConcurrentHashMap<String, File> uploadFile;
    private ConcurrentHashMap<String, byte[]> uploadByte;
    private File downloadFile;

    public HFHttpClient.TYPE getType() {
        return type;
    }

    public void setType(HFHttpClient.TYPE type) {
        this.type = type;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public ConcurrentHashMap<String, String> getParams() {
        return params;
    }

    /**
     * The map is copied here, so a null argument, or a map with a null key or value, fails at this
     * point rather than when the request is sent.
     */
    public void setParams(Map<String, String> params) {
        this.params = new ConcurrentHashMap<>(params);
    }

    public ConcurrentHashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = new ConcurrentHashMap<>(headers);
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    /**
     * This is the live map, not a copy: entries put into it after the setter ran still go with the
     * request.
     */
    public ConcurrentHashMap<String, File> getUploadFile() {
        return uploadFile;
    }

    /**
     * Form field name to file.
     */
    public void setUploadFile(Map<String, File> uploadFile) {
        this.uploadFile = new ConcurrentHashMap<>(uploadFile);
    }

    public ConcurrentHashMap<String, byte[]> getUploadByte() {
        return uploadByte;
    }

    /**
     * Media type of the part (such as "image/png") to its bytes.
     */
    public void setUploadByte(Map<String, byte[]> uploadByte) {
        this.uploadByte = new ConcurrentHashMap<>(uploadByte);
    }

    public File getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(File downloadFile) {
        this.downloadFile = downloadFile;
    }
}
