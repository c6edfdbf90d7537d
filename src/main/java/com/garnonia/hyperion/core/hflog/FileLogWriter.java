/*
 * Appends one timestamped line to a given log file, as a Runnable so the write can run off the
 * caller's thread. run drops the entry when context is null or tag or message is empty, stamps the
 * current time as "yyyy-MM-dd HH:mm:ss" in the default locale, and passes the line to write. write
 * adds a newline and appends it in UTF-8, but only when HFDeviceUtils.sdAvailible() returns true.
 * A failing write ends silently.
 */
package com.garnonia.hyperion.core.hflog;

import android.content.Context;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class FileLogWriter implements Runnable {

    private Context context;
    private String tag, message;
    private File file = null;

    public FileLogWriter(Context context, File file, String tag, String message) {
        this.context = context;
        this.file = file;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void run() {
        if (context == null || TextUtils.isEmpty(message) || TextUtils.isEmpty(tag)) {
            return;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Date nowDate = new Date(System.currentTimeMillis());
        String strDate = formatter.format(nowDate);
        // For tag "Net" and message "ok" this gives "<time> [Net]ok"; there is no space between
        // the closing bracket and the message.
        String line = strDate + " [" + tag + "]" + message;
        write(line);
    }

    void write(String line) {
        if (HFDeviceUtils.sdAvailible()) {
            FileOutputStream fos = null;
            try {
                // The true flag opens the file in append mode, so earlier lines are kept; each
                // call opens and closes the file again.
                fos = new FileOutputStream(file, true);
                OutputStreamWriter out = new OutputStreamWriter(fos, "utf-8");
                out.write(buildLine(line));
                out.flush();
                fos.flush();
                fos.close();
                out.close();
            } catch (Exception e) {

            } finally {
                HFIOUtils.safeClose(fos);
            }

        }
    }

    private String buildLine(String line) {
        StringBuilder s = new StringBuilder();
        s.append(line);
        s.append("\n");
        return s.toString();
    }
}
