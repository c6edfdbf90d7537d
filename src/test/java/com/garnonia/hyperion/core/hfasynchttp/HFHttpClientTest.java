/*
 * Tests HFHttpClient against a MockWebServer under Robolectric. Asynchronous requests report to a
 * Recorder callback, and the test waits for its first end by pumping the main looper through
 * Await. Synchronous requests return an HFSyncResponse directly. Each test queues responses in the
 * order its requests will go out, then reads them back in the same order with takeRequest. The
 * start method makes a fresh server for each test and the stop method shuts it down.
 */
package com.garnonia.hyperion.core.hfasynchttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garnonia.hyperion.core.Await;
import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFProgressCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfasynchttp.http.HFSyncResponse;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HFHttpClientTest {

    /**
     * A new server for each test; it serves queued responses first in, first out, one per request.
     */
    private MockWebServer server;
    /**
     * The Robolectric application, used for its files folder and for the client constructor that
     * keeps cookies.
     */
    private Context context;

    /**
     * Records what a request's callback hears.
     */
    static class Recorder implements HFProgressCallback {
        /**
         * The fields are volatile so the test thread, which polls them, sees writes made on
         * whichever thread delivers the callback.
         */
        volatile String text;
        volatile String error;
        volatile int code;
        /**
         * Counts onSuccess and onFail calls together, so the cancel test can check that a request
         * ended zero times or exactly once.
         */
        volatile int ends;
        /**
         * Each entry is {bytesDone, totalBytes} in delivery order, and the copy-on-write list lets
         * the test read it while callbacks still append.
         */
        final List<long[]> progress = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(String responseText, Map<String, List<String>> headers, int statusCode) {
            text = responseText;
            code = statusCode;
            ends++;
        }

        @Override
        public void onFail(String errorMessage, Map<String, List<String>> headers, int statusCode) {
            error = errorMessage;
            code = statusCode;
            ends++;
        }

        @Override
        public void onProgress(long bytesDone, long totalBytes) {
            progress.add(new long[]{bytesDone, totalBytes});
        }

        /**
         * Waits until at least one end has arrived, up to Await's 15 seconds, and returns itself
         * so a field can be read in the same expression.
         */
        Recorder await() throws Exception {
            Await.until("the request's end", () -> ends > 0);
            return this;
        }
    }

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Sets only the request type; each test adds headers, params, files or a tag as it needs.
     */
    private static HFRequestParam param(HFHttpClient.TYPE type) {
        HFRequestParam param = new HFRequestParam();
        param.setType(type);
        return param;
    }

    @Test
    public void getSendsItsParamsAsTheQuery() throws Exception {
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-Answer", "42"));
        HFRequestParam param = param(HFHttpClient.TYPE.GET);
        // The value holds a space and an ampersand, so the path check below also shows form
        // encoding (space as +, & as %26) and appending with & after the URL's own x=1.
        param.setParams(Collections.singletonMap("q", "a b&c"));
        Recorder recorder = new Recorder();
        new HFHttpClient().request(server.url("/find?x=1").toString(), param, recorder);

        assertEquals("hello", recorder.await().text);
        assertEquals(200, recorder.code);
        assertEquals("/find?x=1&q=a+b%26c", server.takeRequest().getPath());
    }

    @Test
    public void postSendsHeadersFormOrJsonAndTheCookie() throws Exception {
        server.enqueue(new MockResponse().setBody("form"));
        server.enqueue(new MockResponse().setBody("json"));
        HFHttpClient client = new HFHttpClient();
        // The cookie set here is expected as the cookie header of every request this client sends,
        // form and JSON alike.
        client.setCookie("session=abc");
        HFRequestParam form = param(HFHttpClient.TYPE.POST);
        form.setHeaders(Collections.singletonMap("X-Token", "t1"));
        form.setParams(Collections.singletonMap("name", "v"));
        assertEquals("form", awaitRequest(client, form).text);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("t1", request.getHeader("X-Token"));
        assertEquals("session=abc", request.getHeader("cookie"));
        // Form params are expected as an urlencoded body, so name=v is all the body holds.
        assertEquals("name=v", request.getBody().readUtf8());

        HFRequestParam json = param(HFHttpClient.TYPE.POST);
        // This param has both params and a JSON string, which shows that the JSON string wins: the
        // body holds only the JSON.
        json.setParams(Collections.singletonMap("ignored", "1"));
        json.setJsonString("{\"a\":1}");
        assertEquals("json", awaitRequest(client, json).text);
        request = server.takeRequest();
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
    }

    /**
     * Sends to /r on the current server and waits for the callback's end.
     */
    private Recorder awaitRequest(HFHttpClient client, HFRequestParam param) throws Exception {
        Recorder recorder = new Recorder();
        client.request(server.url("/r").toString(), param, recorder);
        return recorder.await();
    }

    @Test
    public void uploadSendsParamsFilesAndBytesWithProgress() throws Exception {
        // after a 408 the body is sent once more
        server.enqueue(new MockResponse().setResponseCode(408));
        // Answers the resent request, so only one success reaches the Recorder.
        server.enqueue(new MockResponse().setBody("stored"));
        File file = new File(context.getFilesDir(), "photo.png");
        // The file holds "png bytes", nine bytes, written to the app's files folder so the client
        // can read it.
        Files.write(file.toPath(), "png bytes".getBytes());
        HFRequestParam param = param(HFHttpClient.TYPE.UPLOAD);
        param.setParams(Collections.singletonMap("album", "trip"));
        param.setUploadFile(Collections.singletonMap("photo", file));
        // The map key is a content type, not a field name, and it shows up as the part's
        // Content-Type header.
        param.setUploadByte(Collections.singletonMap("text/plain", "raw part".getBytes()));
        HFHttpClient client = new HFHttpClient();
        client.setCookie("session=abc");
        Recorder recorder = awaitRequest(client, param);

        assertEquals("stored", recorder.text);
        // Skips the first request, which got the 408, so the checks below read the resent body.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        // The cookie is expected on the resend as well.
        assertEquals("session=abc", request.getHeader("cookie"));
        String body = request.getBody().readUtf8();
        // Content-Length 4 is the byte length of "trip".
        assertTrue(body, body.contains("name=\"album\"\r\nContent-Length: 4\r\n\r\ntrip"));
        // The part's type is expected to be image/png for a file named photo.png.
        assertTrue(body, body.contains("name=\"photo\"; filename=\"photo.png\"\r\nContent-Type: image/png"));
        // "raw part" is eight bytes, hence Content-Length: 8.
        assertTrue(body, body.contains("Content-Type: text/plain\r\nContent-Length: 8\r\n\r\nraw part"));
        // The list holds reports from both sends, and the last one belongs to the resend: it must
        // read done equal to total. The body is ASCII, so its char length equals its byte count.
        long[] last = recorder.progress.get(recorder.progress.size() - 1);
        assertEquals(last[1], last[0]);
        assertEquals(body.length(), last[0]);
    }

    @Test
    public void downloadWritesTheBodyToTheFileWithProgress() throws Exception {
        // Bytes 0 to 255 repeat over 10000 bytes, so any chunk written out of place or dropped
        // fails the array comparison.
        byte[] content = new byte[10000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        // A Buffer body keeps the raw bytes, where a String body would re-encode them.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(content)));
        File file = new File(context.getFilesDir(), "download.bin");
        HFRequestParam param = param(HFHttpClient.TYPE.DOWNLOD);
        param.setDownloadFile(file);
        Recorder recorder = awaitRequest(new HFHttpClient(), param);

        assertEquals(200, recorder.code);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        long[] last = recorder.progress.get(recorder.progress.size() - 1);
        // The total of 10000 is expected to come from the response's Content-Length, and the final
        // report must equal it.
        assertEquals(10000, last[0]);
        assertEquals(10000, last[1]);
    }

    @Test
    public void aFailingStatusOrAnUnreachableHostReachOnFail() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        // A 500 reaches onFail only, so text stays null while the code is 500.
        Recorder failed = awaitRequest(new HFHttpClient(), param(HFHttpClient.TYPE.GET));
        assertEquals(500, failed.code);
        assertNull(failed.text);

        int closedPort;
        // Binding port 0 gets a free port, and closing it right away leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder unreachable = new Recorder();
        new HFHttpClient().request("http://127.0.0.1:" + closedPort + "/", param(HFHttpClient.TYPE.GET), unreachable);
        // With no response at all, the error text is expected to name ConnectException and the
        // status code stays 0.
        assertTrue(unreachable.await().error, unreachable.error.contains("ConnectException"));
        assertEquals(0, unreachable.code);
    }

    @Test
    public void syncRequestsReturnStatusHeadersAndContent() throws Exception {
        server.enqueue(new MockResponse().setBody("as text").addHeader("X-Kind", "text"));
        server.enqueue(new MockResponse().setBody("as stream"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such page"));
        server.enqueue(new MockResponse());
        HFHttpClient client = new HFHttpClient();
        String url = server.url("/s").toString();

        // This header is read by the lowercase key "x-kind" although the server sent X-Kind, so
        // the header map is expected to use lowercase names.
        HFSyncResponse text = client.requestSync(url, param(HFHttpClient.TYPE.GET), HFHttpClient.RESPONSE_TYPE.STRING);
        assertTrue(text.isSuccess());
        assertEquals(200, text.getStatusCode());
        assertEquals("as text", text.getContentByString());
        assertEquals("text", text.getHeaderMap().get("x-kind").get(0));

        // A STREAM response leaves reading and closing the stream to the caller.
        HFSyncResponse stream = client.requestSync(url, param(HFHttpClient.TYPE.POST), HFHttpClient.RESPONSE_TYPE.STREAM);
        assertEquals("as stream", new String(HFIOUtils.readAllBytesAndClose(stream.getContentByStream())));

        HFSyncResponse missing = client.requestSync(url, param(HFHttpClient.TYPE.GET), HFHttpClient.RESPONSE_TYPE.STRING);
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.getStatusCode());
        // On a 404 the content is expected to be the status reason MockWebServer sends for 4xx,
        // "Client Error", not the body "no such page".
        assertEquals("Client Error", missing.getContentByString());
        // the failed answer gave its connection back, so the next request goes on it
        client.requestSync(url, param(HFHttpClient.TYPE.GET), HFHttpClient.RESPONSE_TYPE.STRING);
        // After the first three requests are taken, the fourth has sequence number 3. Sequence
        // numbers count requests on one connection from 0, so all four went over the same
        // connection.
        for (int i = 0; i < 3; i++) {
            server.takeRequest();
        }
        assertEquals(3, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void requestsCancelledByTagOrByUrlReportTheCancel() throws Exception {
        // Headers are held back for two seconds so both calls are still in flight when they are
        // cancelled.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        HFHttpClient client = new HFHttpClient();

        HFRequestParam tagged = param(HFHttpClient.TYPE.GET);
        tagged.setTag("page-1");
        Recorder byTag = new Recorder();
        client.request(server.url("/slow").toString(), tagged, byTag);
        // takeRequest returns once the server has the request, so the cancel below hits a call
        // that has already started.
        server.takeRequest();
        Recorder cancelReport = new Recorder();
        // Cancelling by the param's tag reports "cancel request" with 404 to the callback given
        // here. The cancelled request's own Recorder never ends, which the byTag check confirms at
        // the end.
        client.cancel(tagged, cancelReport);
        assertEquals("cancel request", cancelReport.await().error);
        assertEquals(404, cancelReport.code);

        HFRequestParam withQuery = param(HFHttpClient.TYPE.GET);
        withQuery.setParams(Collections.singletonMap("k", "v"));
        Recorder byUrl = new Recorder();
        client.request(server.url("/slow").toString(), withQuery, byUrl);
        server.takeRequest();
        // The URL must include the query the client built from params, and this time the cancel
        // report goes to the request's own callback.
        client.cancelByUrl(server.url("/slow?k=v").toString(), true);
        assertEquals("cancel request", byUrl.await().error);
        // The sleep lets late callbacks from the cancelled calls arrive, and one looper pass
        // delivers them before the end counts are checked.
        Thread.sleep(300);
        Await.until("the cancelled calls to end", () -> true);
        assertEquals(0, byTag.ends);
        assertEquals(1, byUrl.ends);
    }

    @Test
    public void cookiesTheServerSetsAreSentBackAlsoAfterARestart() throws Exception {
        // sid has a Max-Age, so it is kept beyond the session, while tmp has none.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=s1; Max-Age=3600")
                .addHeader("Set-Cookie", "tmp=t1"));
        // Max-Age=0 removes tmp, so the third request sends only sid.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "tmp=gone; Max-Age=0"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // The Context constructor gives the client a cookie store, unlike the plain constructor
        // used elsewhere.
        HFHttpClient client = new HFHttpClient(context);
        awaitRequest(client, param(HFHttpClient.TYPE.GET));
        server.takeRequest();
        awaitRequest(client, param(HFHttpClient.TYPE.GET));
        String sent = server.takeRequest().getHeader("Cookie");
        assertTrue(sent, sent.contains("sid=s1") && sent.contains("tmp=t1"));
        awaitRequest(client, param(HFHttpClient.TYPE.GET));
        assertEquals("sid=s1", server.takeRequest().getHeader("Cookie"));

        // A new client on the same Context still sends sid, so the stored cookie outlives the
        // first client.
        awaitRequest(new HFHttpClient(context), param(HFHttpClient.TYPE.GET));
        assertEquals("sid=s1", server.takeRequest().getHeader("Cookie"));
    }
}
