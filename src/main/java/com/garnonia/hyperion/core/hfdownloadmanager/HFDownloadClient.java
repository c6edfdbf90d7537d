package com.garnonia.hyperion.core.hfdownloadmanager;

import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking downloads, for callers that already run off the main thread.
 */
public class HFDownloadClient {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Writes the url's body into the file, over what it held, its folders made; throws when the
     * request fails.
     */
    public static void downloadSync(String url, File file) throws IOException {
        file.getParentFile().mkdirs();
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + ": " + url);
            }
            InputStream in = response.body().byteStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                HFIOUtils.safeClose(out);
            }
        } finally {
            response.close();
        }
    }
}
