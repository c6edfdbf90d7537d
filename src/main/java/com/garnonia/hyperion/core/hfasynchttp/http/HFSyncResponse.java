/*
 * Plain holder for the outcome of one synchronous request. No field is checked, and each keeps its
 * default (0, false or null) until a setter runs.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The result of a synchronous request. A stream content is left open for the caller to close.
 */
public class HFSyncResponse {
    private int statusCode;
    /**
     * The success flag is set on its own and is not derived from statusCode, so callers should
     * read both.
     */
    private boolean success;
    /**
     * The map is kept as given, not copied, so whoever built it can still change it.
     */
    private Map<String, List<String>> headerMap;
    private String contentByString;
    private InputStream contentByStream;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, List<String>> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, List<String>> headerMap) {
        this.headerMap = headerMap;
    }

    public String getContentByString() {
        return contentByString;
    }

    public void setContentByString(String contentByString) {
        this.contentByString = contentByString;
    }

    /**
     * Null unless the stream field was set; a caller that gets a stream owns it and has to close
     * it.
     */
    public InputStream getContentByStream() {
        return contentByStream;
    }

    public void setContentByStream(InputStream contentByStream) {
        this.contentByStream = contentByStream;
    }
}
