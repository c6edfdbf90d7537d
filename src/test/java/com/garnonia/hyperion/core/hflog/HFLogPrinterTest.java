/*
 * Tests HFLogger's static methods with an HFLogPrinter planted. Before each test a fresh printer
 * with tag "app" writes to app.log in the files dir, and ShadowLog is cleared. After each test
 * every printer is uprooted, so HFLogger's shared printer list does not leak into the next test.
 * Log calls are checked through ShadowLog entries under the printer's tag. File output is checked
 * by reading app.log, and the test waits with Await because the lines may land after the call
 * returns.
 */
package com.garnonia.hyperion.core.hflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.garnonia.hyperion.core.Await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HFLogPrinterTest {

    private Context context;
    private File logFile;
    private HFLogPrinter printer;

    @Before
    public void plant() {
        context = RuntimeEnvironment.getApplication();
        logFile = new File(context.getFilesDir(), "app.log");
        printer = new HFLogPrinter(context, "app", logFile);
        HFLogger.plant(printer);
        // Cleared after planting, so last() only sees entries logged by the current test.
        ShadowLog.clear();
    }

    @After
    public void uprootAll() {
        HFLogger.uprootAll();
    }

    /**
     * Returns the newest entry under tag "app". It throws IndexOutOfBoundsException when nothing
     * was logged under that tag.
     */
    private static ShadowLog.LogItem last() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("app");
        return logs.get(logs.size() - 1);
    }

    @Test
    public void eachLevelReachesAndroidLogUnderThePrintersTag() {
        HFLogger.v("v");
        assertEquals(Log.VERBOSE, last().type);
        // With two arguments the first is put in brackets in front of the message, so "net" and
        // "ok" log "[net]ok".
        HFLogger.i("net", "ok");
        assertEquals(Log.INFO, last().type);
        assertEquals("[net]ok", last().msg);
        HFLogger.d("d");
        assertEquals(Log.DEBUG, last().type);
        HFLogger.w("w");
        assertEquals(Log.WARN, last().type);
        HFLogger.e("e");
        assertEquals(Log.ERROR, last().type);
        // wtf goes to Log.ASSERT, not ERROR.
        HFLogger.wtf("wtf");
        assertEquals(Log.ASSERT, last().type);
    }

    @Test
    public void aPrinterThatUprootsItselfWhileLoggingLeavesTheOthersTheMessage() {
        // The printer from setUp is removed first, so the planting order below is known: "once"
        // first, then printer.
        HFLogger.uprootAll();
        // This printer removes itself from inside i(), while HFLogger is still sending the same
        // message to its printers.
        HFLogger.plant(new HFLogPrinter(context, "once", logFile) {
            @Override
            public void i(String message) {
                super.i(message);
                HFLogger.uproot(this);
            }
        });
        HFLogger.plant(printer);
        HFLogger.i("first");
        // The printer planted after the self-removing one still receives "first", so removal
        // during dispatch does not skip it. "once" logged exactly one line.
        assertEquals("first", last().msg);
        assertEquals(1, ShadowLog.getLogsForTag("once").size());
    }

    @Test
    public void jsonAndXmlAreIndentedAndBadPayloadsLoggedAsErrors() {
        HFLogger.json("{\"a\":{\"b\":1}}");
        // JSON is pretty-printed with the nested key eight spaces deep, while XML children are
        // indented by two spaces.
        assertTrue(last().msg, last().msg.contains("\n        \"b\": 1"));
        HFLogger.xml("<a><b>1</b></a>");
        assertTrue(last().msg, last().msg.contains("\n  <b>1</b>"));
        // Malformed JSON and unclosed XML are both logged at ERROR level.
        HFLogger.json("{not json");
        assertEquals(Log.ERROR, last().type);
        HFLogger.xml("<a>");
        assertEquals(Log.ERROR, last().type);
    }

    @Test
    public void exceptionsLogTheirStackAfterThePrefix() {
        HFLogger.e("while saving", new IllegalStateException("disk full"));
        assertEquals(Log.ERROR, last().type);
        // The message comes first, then a newline, then the stack trace, starting with the
        // exception's toString and followed by "\tat " frame lines.
        assertTrue(last().msg.startsWith("while saving\njava.lang.IllegalStateException: disk full"));
        assertTrue(last().msg.contains("\tat "));
    }

    @Test
    public void flaggedLinesAreAppendedToTheLogFileWhileStorageIsMounted() throws Exception {
        // File output is only expected while external storage reports mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The two calls with a trailing 1 reach the file and the one without does not, so the wait
        // expects exactly two lines.
        HFLogger.i("net", "first", 1);
        HFLogger.i("not in the file");
        HFLogger.e("second", 1);
        Await.until("two lines", () -> logFile.exists() && Files.readAllLines(logFile.toPath()).size() == 2);
        List<String> lines = Files.readAllLines(logFile.toPath());
        // Each file line is a "yyyy-MM-dd HH:mm:ss" timestamp, a space, the printer tag in
        // brackets, then the message as logged, including any "[net]" prefix.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[app\\]\\[net\\]first"));
        assertTrue(lines.get(1).endsWith(" [app]second"));

        // With storage removed, "lost" must not reach the file even though it carries the trailing
        // 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        HFLogger.e("lost", 1);
        HFLogger.uproot(printer);
        HFLogger.e("after uproot");
        // A fixed pause gives any late file write time to happen, so the line count below would
        // catch it.
        Thread.sleep(200);
        assertEquals(2, Files.readAllLines(logFile.toPath()).size());
        // After uproot, "after uproot" must not reach the "app" tag at all.
        assertFalse(last().msg.equals("after uproot"));
    }
}
