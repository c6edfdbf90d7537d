/*
 * Wraps another OkHttp request body so that sending it reports progress. contentType and
 * contentLength come from the wrapped body, and writeTo sends that body through a counting sink.
 * The sink calls the HFProgressCallback after every write with the bytes written so far and the
 * total length.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import com.garnonia.hyperion.core.hfasynchttp.http.HFProgressCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    private BufferedSink bufferedSink;
    private HFProgressCallback progressCallback;
    private RequestBody body;

    public ProgressRequestBody(RequestBody body, HFProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
        this.body = body;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each writeTo (a retry or redirect writes the body again) wraps the sink it is given, with
        // a new byte counter.
        bufferedSink = Okio.buffer(wrapSink(sink));

        body.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the counting sink, so the final progress
        // call sees the full count.
        bufferedSink.flush();
    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            long bytesWritten = 0L;
            long totalLength = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The length is fetched on the first write; a body of unknown length yields -1,
                // which is then passed on as the total.
                if (totalLength == 0) {
                    totalLength = contentLength();
                }
                // 当前写入字节数
                bytesWritten += byteCount;
                // 把当前写入字节数和总字节数回掉给上次层去处理
				if (null != progressCallback) {
                    progressCallback.onProgress(bytesWritten, totalLength);
                }
            }
        };
    }

}
