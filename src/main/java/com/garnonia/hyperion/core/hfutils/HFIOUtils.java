package com.garnonia.hyperion.core.hfutils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class HFIOUtils {

    /**
     * Reads the stream to its end; the stream stays open.
     */
    public static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static byte[] readAllBytesAndClose(InputStream is) throws IOException {
        try {
            return readAllBytes(is);
        } finally {
            safeClose(is);
        }
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void safeClose(Closeable closeable) {
        if (null == closeable) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed or broken: nothing left to release
        }
    }
}
