package com.garnonia.hyperion.core.hfasynchttp.http;

/**
 * The callback of upload and download requests, which also report the bytes done so far.
 */
public interface HFProgressCallback extends HFBaseCallback {

    void onProgress(long bytesDone, long totalBytes);
}
