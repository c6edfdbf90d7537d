/*
 * Formats each log call into one line, with an optional sub-tag in square brackets in front, and
 * sends it to logcat; JSON and XML calls are pretty-printed first. Every public overload funnels
 * into log, and the overloads without sdcard_flag pass 0, so only calls given a non-zero flag
 * reach the file. File writes are queued as FileLogWriter tasks on one shared executor and run
 * after the call has returned.
 */
package com.garnonia.hyperion.core.hflog;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The printer an app plants into HFLogger: each call goes to android.util.Log under this printer's
 * tag, and a call with a non-zero sdcard_flag is also appended to the log file by a FileLogWriter,
 * off the caller's thread.
 */
public class HFLogPrinter implements LogPrinter {

    /**
     * Spaces per nesting level when JSON is pretty-printed, so each key of {"a":1} lands on its
     * own line indented four spaces.
     */
    private static final int JSON_INDENT = 4;

    /**
     * One background thread for all printers, so the lines of a file keep their order.
     */
    private static final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();

    /**
     * Handed to each FileLogWriter together with the file and tag, so the printer holds the
     * context as long as it lives.
     */
    private final Context context;
    private final String tag;
    private final File logFile;

    public HFLogPrinter(Context context, String tag, File logFile) {
        this.context = context;
        this.tag = tag;
        this.logFile = logFile;
    }

    private void log(int priority, String sub_tag, String message, int sdcard_flag) {
        // A null sub_tag leaves the message bare; sub_tag "net" and message "ok" give "[net]ok",
        // with no space between.
        String line = null == sub_tag ? message : "[" + sub_tag + "]" + message;
        // ASSERT is routed through Log.wtf, which Android treats as a failure report rather than
        // an ordinary line; the other priorities print as given.
        if (priority == Log.ASSERT) {
            Log.wtf(tag, line);
        } else {
            Log.println(priority, tag, line);
        }
        // The same line text goes to logcat and the file, but the file write runs later on the
        // shared thread, so the file can lag behind logcat.
        if (0 != sdcard_flag) {
            fileExecutor.execute(new FileLogWriter(context, logFile, tag, line));
        }
    }

    private static String stackOf(String pPrefixMessage, Exception pException) {
        // Log.getStackTraceString returns an empty string for a null exception, so only the prefix
        // and a newline are logged then.
        String stack = Log.getStackTraceString(pException);
        return null == pPrefixMessage ? stack : pPrefixMessage + "\n" + stack;
    }

    private void logJson(String sub_tag, String json, int sdcard_flag) {
        try {
            String trimmed = json.trim();
            // Leading whitespace is trimmed away; text starting with "[" is parsed as an array and
            // anything else as an object, so a bare value such as 42 falls to the error branch.
            String pretty = trimmed.startsWith("[") ? new JSONArray(trimmed).toString(JSON_INDENT)
                    : new JSONObject(trimmed).toString(JSON_INDENT);
            log(Log.DEBUG, sub_tag, pretty, sdcard_flag);
        } catch (Exception e) {
            log(Log.ERROR, sub_tag, "Invalid Json: " + json, sdcard_flag);
        }
    }

    private void logXml(String sub_tag, String xml, int sdcard_flag) {
        try {
            Source xmlInput = new StreamSource(new StringReader(xml));
            StringWriter out = new StringWriter();
            // A new transformer per call, as a Transformer must not be shared between threads;
            // with no stylesheet it copies the input, here with indentation on.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This vendor property asks for two spaces per level where the transformer honours it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(xmlInput, new StreamResult(out));
            log(Log.DEBUG, sub_tag, out.toString(), sdcard_flag);
        } catch (Exception e) {
            // Malformed XML, like unparsable JSON, is logged raw at ERROR.
            log(Log.ERROR, sub_tag, "Invalid Xml: " + xml, sdcard_flag);
        }
    }

    /**
     * Each overload without sdcard_flag passes 0, so its line reaches logcat only.
     */
    @Override
    public void v(String message) {
        log(Log.VERBOSE, null, message, 0);
    }

    @Override
    public void v(String sub_tag, String message) {
        log(Log.VERBOSE, sub_tag, message, 0);
    }

    @Override
    public void v(String message, int sdcard_flag) {
        log(Log.VERBOSE, null, message, sdcard_flag);
    }

    @Override
    public void v(String sub_tag, String message, int sdcard_flag) {
        log(Log.VERBOSE, sub_tag, message, sdcard_flag);
    }

    @Override
    public void i(String message) {
        log(Log.INFO, null, message, 0);
    }

    @Override
    public void i(String sub_tag, String message) {
        log(Log.INFO, sub_tag, message, 0);
    }

    @Override
    public void i(String message, int sdcard_flag) {
        log(Log.INFO, null, message, sdcard_flag);
    }

    @Override
    public void i(String sub_tag, String message, int sdcard_flag) {
        log(Log.INFO, sub_tag, message, sdcard_flag);
    }

    @Override
    public void d(String message) {
        log(Log.DEBUG, null, message, 0);
    }

    @Override
    public void d(String sub_tag, String message) {
        log(Log.DEBUG, sub_tag, message, 0);
    }

    @Override
    public void d(String message, int sdcard_flag) {
        log(Log.DEBUG, null, message, sdcard_flag);
    }

    @Override
    public void d(String sub_tag, String message, int sdcard_flag) {
        log(Log.DEBUG, sub_tag, message, sdcard_flag);
    }

    @Override
    public void w(String message) {
        log(Log.WARN, null, message, 0);
    }

    @Override
    public void w(String sub_tag, String message) {
        log(Log.WARN, sub_tag, message, 0);
    }

    @Override
    public void w(String message, int sdcard_flag) {
        log(Log.WARN, null, message, sdcard_flag);
    }

    @Override
    public void w(String sub_tag, String message, int sdcard_flag) {
        log(Log.WARN, sub_tag, message, sdcard_flag);
    }

    @Override
    public void e(String message) {
        log(Log.ERROR, null, message, 0);
    }

    @Override
    public void e(String sub_tag, String message) {
        log(Log.ERROR, sub_tag, message, 0);
    }

    @Override
    public void e(String message, int sdcard_flag) {
        log(Log.ERROR, null, message, sdcard_flag);
    }

    @Override
    public void e(String sub_tag, String message, int sdcard_flag) {
        log(Log.ERROR, sub_tag, message, sdcard_flag);
    }

    /**
     * The exception-only overloads never write the file; only the four-argument one below takes a
     * flag.
     */
    @Override
    public void e(Exception pException) {
        log(Log.ERROR, null, stackOf(null, pException), 0);
    }

    @Override
    public void e(String pPrefixMessage, Exception pException) {
        log(Log.ERROR, null, stackOf(pPrefixMessage, pException), 0);
    }

    /**
     * stack_tag serves as the sub-tag, shown in brackets before the prefix and the trace.
     */
    @Override
    public void e(String pPrefixMessage, String stack_tag, Exception pException, int sdcard_flag) {
        log(Log.ERROR, stack_tag, stackOf(pPrefixMessage, pException), sdcard_flag);
    }

    /**
     * The wtf overloads use the ASSERT priority, which log sends through Log.wtf.
     */
    @Override
    public void wtf(String message) {
        log(Log.ASSERT, null, message, 0);
    }

    @Override
    public void wtf(String sub_tag, String message) {
        log(Log.ASSERT, sub_tag, message, 0);
    }

    @Override
    public void wtf(String message, int sdcard_flag) {
        log(Log.ASSERT, null, message, sdcard_flag);
    }

    @Override
    public void wtf(String sub_tag, String message, int sdcard_flag) {
        log(Log.ASSERT, sub_tag, message, sdcard_flag);
    }

    @Override
    public void json(String json) {
        logJson(null, json, 0);
    }

    @Override
    public void json(String sub_tag, String json) {
        logJson(sub_tag, json, 0);
    }

    /**
     * Here json comes before sub_tag, the reverse of the two-argument json(sub_tag, json).
     */
    @Override
    public void json(String json, String sub_tag, int sdcard_flag) {
        logJson(sub_tag, json, sdcard_flag);
    }

    @Override
    public void xml(String xml) {
        logXml(null, xml, 0);
    }

    @Override
    public void xml(String sub_tag, String xml) {
        logXml(sub_tag, xml, 0);
    }

    @Override
    public void xml(String xml, int sdcard_flag) {
        logXml(null, xml, sdcard_flag);
    }

    /**
     * Like json, the flagged form takes xml before sub_tag, the reverse of xml(sub_tag, xml).
     */
    @Override
    public void xml(String xml, String sub_tag, int sdcard_flag) {
        logXml(sub_tag, xml, sdcard_flag);
    }
}
