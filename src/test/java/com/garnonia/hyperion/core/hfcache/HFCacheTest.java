/*
 * Tests how HFCache intercepts WebView requests for the bundled plugin "demo". setUp unpacks the
 * plugin, then loads its index page. After that, shouldInterceptRequest answers plugin URLs from
 * the unpacked files, downloads files that are missing or whose content was changed, and leaves
 * URLs outside the plugin alone. The plugin root lives on a MockWebServer, so getRequestCount
 * shows whether an answer came from the cache. newProcess and initCache are static so
 * HFCacheUpdateTest can reuse them.
 */
package com.garnonia.hyperion.core.hfcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.garnonia.hyperion.core.Await;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheWebViewInterface;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * An app whose assets bundle the plugin "demo" (pluginCache/demo.zip and its manifest, encrypted
 * with the key "demo-key"): index.html, js/app.js and secret.js, which is stored encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class HFCacheTest {

    /**
     * Its /demo/ path is the plugin root, and it gets a request only when the cache does not
     * answer.
     */
    private MockWebServer server;
    private Context context;
    private HFCache cache;
    private HFCacheWebView webView;
    /**
     * The plugin's base URL, ending in /demo/; test URLs are built by appending to it.
     */
    private String root;
    private File pluginDir;

    /**
     * Each test is a new app process, in which initCache runs once.
     */
    public static void newProcess() throws Exception {
        // Sets the static isInited flag back to false through reflection, so the next initCache in
        // this JVM starts as in a fresh process.
        Field inited = CacheInitializer.class.getDeclaredField("isInited");
        inited.setAccessible(true);
        inited.set(null, false);
    }

    /**
     * Registers the plugin, unpacks the bundled package and waits for it.
     */
    public static List<String> initCache(HFCache cache, HFCachePlugin plugin) throws Exception {
        newProcess();
        final List<String> events = new CopyOnWriteArrayList<>();
        // The plugin is added before initCache, the order the expected unzip events depend on.
        cache.addHFCachePlugin(plugin);
        cache.initCache(new HFCacheUnzipCacheListener() {
            @Override
            public void onUnzipSuccess(String pluginId) {
                events.add("unzipped " + pluginId);
            }

            @Override
            public void onUnzipFailure(String pluginId) {
                events.add("failed " + pluginId);
            }

            @Override
            public void onAllUnzipSuccess() {
                events.add("all");
            }
        });
        // Stops waiting on "all" or on demo's failure, so a failed unpack ends the wait at once
        // and shows up in the returned events instead of as a timeout.
        Await.until("the bundled packages", () -> events.contains("all") || events.contains("failed demo"));
        return events;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        root = server.url("/demo/").toString();
        // The plugin id, its root URL and its key, which must match the bundled package's
        // encryption.
        HFCachePlugin plugin = new HFCachePlugin("demo", root, "demo-key");
        plugin.setBlockMode(true);
        cache = new HFCache(context, "app", null);
        webView = new HFCacheWebView(context);
        pluginDir = HFDeviceUtils.getPluginCacheDir(context, "demo");
        // Expects exactly demo's unzip and then "all", in that order, and nothing else.
        assertEquals("[unzipped demo, all]", initCache(cache, plugin).toString());
        // Loading the index page makes demo the plugin the cache works with, which the last test
        // checks through getHFPlugin.
        cache.loadUrl(webView, root + "index.html", true);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String answer(String url) throws Exception {
        WebResourceResponse response = cache.shouldInterceptRequest(webView, url);
        // Null means the cache left the URL to the WebView; otherwise the whole body is read as
        // UTF-8 and the stream is closed.
        return null == response ? null : new String(HFIOUtils.readAllBytesAndClose(response.getData()), "UTF-8");
    }

    @Test
    public void initCacheUnpacksTheBundledPackage() throws Exception {
        assertTrue(CacheStore.isCopyFileDone(context, "demo"));
        assertTrue(new File(pluginDir, "index.html").isFile());
        assertTrue(new File(pluginDir, "js/app.js").isFile());
        // The manifest sits in the root cache folder as <pluginId>.manifest, beside the plugin's
        // own folder, not inside it.
        assertTrue(new File(HFDeviceUtils.getPluginRootCacheDir(context), "demo.manifest").isFile());
        assertEquals(root + "index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fileWhoseMd5MatchesIsAnsweredFromTheCache() throws Exception {
        // The query and fragment are dropped when the URL is mapped to a file, so this is still
        // answered from index.html.
        assertTrue(answer(root + "index.html?v=1#top").contains("demo 1"));
        // secret.js is stored encrypted but answered as plain text.
        assertEquals("var secret = 'plain text';\n", answer(root + "secret.js"));
        // a plugin that does not wait for its update check uses the cache as well
        cache.getHFPlugin().setBlockMode(false);
        assertTrue(answer(root + "index.html").contains("demo 1"));
        // Zero requests: all three answers came from the unpacked files.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void changedOrMissingFilesAreDownloadedSavedAndAnswered() throws Exception {
        // Overwriting the content makes the cached copy no longer match, so the next request for
        // it has to go to the server.
        Files.write(new File(pluginDir, "js/app.js").toPath(), "tampered".getBytes());
        server.enqueue(new MockResponse().setBody("var demoVersion = 1;\n"));
        assertEquals("var demoVersion = 1;\n", answer(root + "js/app.js"));
        // The download uses the same path relative to the plugin root.
        assertEquals("/demo/js/app.js", server.takeRequest().getPath());
        // The downloaded content also replaces the cached file, not just the answer.
        assertEquals("var demoVersion = 1;\n", new String(Files.readAllBytes(new File(pluginDir, "js/app.js").toPath())));

        assertTrue(new File(pluginDir, "secret.js").delete());
        server.enqueue(new MockResponse().setBody("var secret = 'plain text';\n"));
        assertEquals("var secret = 'plain text';\n", answer(root + "secret.js"));
        // saved encrypted, as the manifest says, so the next request is answered from the cache
        assertEquals("var secret = 'plain text';\n", answer(root + "secret.js"));
        // Two requests in total, one for app.js and the first secret.js; the second secret.js came
        // from the cache.
        assertEquals(2, server.getRequestCount());

        // a file the manifest lacks, in a folder the package lacks
        server.enqueue(new MockResponse().setBody("h1 {}"));
        // The css folder exists in neither the package nor the manifest, and the query is dropped
        // when the URL is mapped to a file.
        WebResourceResponse css = cache.shouldInterceptRequest(webView, root + "css/new.css?v=2");
        // The MIME type follows the .css extension.
        assertEquals("text/css", css.getMimeType());
        assertEquals("h1 {}", new String(HFIOUtils.readAllBytesAndClose(css.getData()), "UTF-8"));
        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 from the server gives null, so the WebView handles that URL itself.
        assertNull(answer(root + "missing.css"));
    }

    @Test
    public void urlsOutsideEveryPluginAreNotIntercepted() throws Exception {
        // /other/ lies outside /demo/, so the cache neither answers nor fetches it.
        assertNull(answer(server.url("/other/index.html").toString()));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void loadAndPostGoThroughTheWebViewsOwnMethods() {
        final List<String> calls = new CopyOnWriteArrayList<>();
        HFCacheWebViewInterface recorder = new HFCacheWebViewInterface() {
            @Override
            public void superLoadUrl(String url) {
                calls.add("load " + url);
            }

            @Override
            public void superPostUrl(String url, byte[] postData) {
                calls.add("post " + url + " " + new String(postData));
            }
        };
        // A URL outside every plugin still goes through superLoadUrl, and a plugin URL with a body
        // goes through superPostUrl with that body unchanged.
        cache.loadUrl(recorder, "https://elsewhere.example/", true);
        cache.postUrl(recorder, root + "form.html", true, "a=1".getBytes());
        assertEquals("[load https://elsewhere.example/, post " + root + "form.html a=1]", calls.toString());
        // Loading an outside URL leaves demo as the current plugin.
        assertEquals("demo", cache.getHFPlugin().getPluginId());
    }
}
