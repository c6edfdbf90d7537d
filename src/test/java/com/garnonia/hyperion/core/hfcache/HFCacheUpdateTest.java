/*
 * Runs HFCache's update flow against UpdateServer, which setUp starts on a free port, serving
 * version folders written to a temp folder. setUp reuses HFCacheTest.initCache so demo's bundled
 * version 1 is unpacked, then clears the events so each test sees only its own. Tests write
 * versions with version(), call checkUpdate, downloadUpdate, checkReplace or loadUrl, and wait on
 * the strings Listener appends.
 */
package com.garnonia.hyperion.core.hfcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebResourceResponse;

import com.garnonia.hyperion.core.Await;
import com.garnonia.hyperion.core.hfcache.interfaces.CacheStatusListener;
import com.garnonia.hyperion.core.hfcache.interfaces.CacheUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import updateserver.UpdateServer;

/**
 * The app of HFCacheTest, with the stand-in update server serving the plugin's versions.
 */
@RunWith(RobolectricTestRunner.class)
public class HFCacheUpdateTest {

    private Context context;
    /**
     * Laid out as <pluginId>/<version>/..., the folder whose path UpdateServer gets as its first
     * argument.
     */
    private File versions;
    /**
     * The base URL without a trailing slash; paths such as /web/demo/ are appended to it.
     */
    private String server;
    private HFCache cache;
    private HFCachePlugin plugin;
    private HFCacheWebView webView;
    /**
     * Callbacks append while the test thread polls, hence a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A mutable ArrayList holding "demo", the list form checkUpdate is given.
     */
    private final ArrayList<String> demo = new ArrayList<>(Arrays.asList("demo"));

    /**
     * Records what each listener hears.
     */
    private class Listener implements HFCacheCheckUpdateListener, CacheStatusListener, CacheUpdateListener {
        public void onH5UpdateCheckSuccess(String pluginId, boolean hasUpdate) {
            events.add("checked " + pluginId + " " + hasUpdate);
        }

        public void onH5UpdateCheckFailure(String pluginId, int code) {
            events.add("check failed " + pluginId + " " + code);
        }

        public void onStatusChanged(String pluginId, int status) {
            // Only negative statuses are recorded, so routine progress does not fill the list.
            if (status < 0) {
                events.add("status " + status);
            }
        }

        public void onUnzipSuccess(String pluginId) {
            events.add("unzipped");
        }

        public void onUnzipFailed(String pluginId, int code) {
            events.add("unzip failed " + code);
        }

        /**
         * Replace start and "not needed" are left unrecorded, so the last event after checkReplace
         * is its outcome.
         */
        public void onReplaceStart(String pluginId) {
        }

        public void onReplaceFinish(String pluginId) {
            events.add("replaced");
        }

        public void onReplaceNotNeeded(String pluginId) {
        }

        public void onReplaceFailure(String pluginId, int code) {
            events.add("replace failed " + code);
        }

        public void onUpdateSuccess(String pluginId) {
            events.add("updated");
        }

        public void onUpdateFailed(String pluginId, int code) {
            events.add("update failed " + code);
        }
    }

    private void version(String pluginId, String version, String page) throws Exception {
        // dir is the version's js folder, so ../index.html lands in the version folder itself,
        // next to js.
        File dir = new File(versions, pluginId + "/" + version + "/js");
        dir.mkdirs();
        Files.write(new File(dir, "../index.html").toPath(), page.getBytes());
        // app.js names its version, so an answer shows which version served it.
        Files.write(new File(dir, "app.js").toPath(), ("var demoVersion = " + version + ";\n").getBytes());
    }

    private static int freePort() throws Exception {
        // Port 0 picks a free port, which is released for UpdateServer or, in the failure test,
        // left with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        versions = Files.createTempDirectory("versions").toFile();
        version("demo", "1", "<html><head><script src=\"js/app.js\"></script></head><body>demo 1</body></html>\n");
        int port = freePort();
        // Given the versions folder and the port, and returns once the server is started.
        UpdateServer.main(new String[]{versions.getPath(), String.valueOf(port)});
        server = "http://127.0.0.1:" + port;

        // The plugin root sits under /web/demo/ on the update server.
        plugin = new HFCachePlugin("demo", server + "/web/demo/", "demo-key");
        plugin.setBlockMode(true);
        cache = new HFCache(context, "app", null);
        // The URL that checkUpdate asks for manifests.
        cache.setUpdateServer(server + "/manifest.mf");
        Listener listener = new Listener();
        // One Listener receives check, download and replace callbacks alike, so all of them land
        // in the same events list.
        cache.setCheckUpdateListener(listener);
        cache.setDownloadUpdateListener(listener);
        cache.setCheckReplaceListener(listener);
        webView = new HFCacheWebView(context);
        // Unpacks bundled version 1 before the test starts; clearing right after drops its unzip
        // events.
        HFCacheTest.initCache(cache, plugin);
        events.clear();
    }

    private void awaitEvent(String event) throws Exception {
        Await.until(event, () -> events.contains(event));
    }

    private String answer(String path) throws Exception {
        // Unlike HFCacheTest.answer, this expects the cache to intercept and fails on a null
        // response.
        WebResourceResponse response = cache.shouldInterceptRequest(webView, server + path);
        return new String(HFIOUtils.readAllBytesAndClose(response.getData()), "UTF-8");
    }

    private String cached(String path) throws Exception {
        // Reads the unpacked file directly, bypassing the cache, to see what is on disk.
        return new String(Files.readAllBytes(new File(HFDeviceUtils.getPluginCacheDir(context, "demo"), path).toPath()));
    }

    @Test
    public void checkUpdateTellsWhetherTheServerHasANewerVersion() throws Exception {
        cache.checkUpdate(demo);
        // The server has only version 1, which matches what is bundled, so there is no update, and
        // the plugin then counts as updated.
        awaitEvent("checked demo false");
        assertTrue(plugin.isUpdated());

        // Writing version 2 on the server makes the next check report an update.
        version("demo", "2", "demo 2");
        cache.checkUpdate(demo);
        awaitEvent("checked demo true");

        // a plugin with no manifest on the device yet asks for every version, not demo's
        version("news", "1", "news 1");
        cache.addHFCachePlugin(new HFCachePlugin("news", server + "/web/news/", "news-key"));
        cache.checkUpdate(new ArrayList<>(Arrays.asList("demo", "news")));
        awaitEvent("checked news true");
    }

    @Test
    public void downloadUpdateWithAutoReplaceAppliesTheNewVersion() throws Exception {
        version("demo", "2", "demo 2");
        cache.checkUpdate(demo);
        awaitEvent("checked demo true");
        // With true, the download is also applied, which ends in "updated".
        cache.downloadUpdate("demo", true);
        awaitEvent("updated");

        assertEquals("demo 2", cached("index.html"));
        // The plugin's stored info now reads version 2.
        assertEquals("2", plugin.rawInfo(context).version);
        cache.loadUrl(webView, server + "/web/demo/index.html", true);
        assertEquals("demo 2", answer("/web/demo/index.html"));
        assertEquals("var demoVersion = 2;\n", answer("/web/demo/js/app.js"));
        // a full update replaces the folder, so secret.js of version 1 is gone
        assertFalse(new File(HFDeviceUtils.getPluginCacheDir(context, "demo"), "secret.js").exists());
    }

    @Test
    public void anUpdateNotReplacedWaitsForCheckReplaceWhichSparesThePageOnScreen() throws Exception {
        version("demo", "2", "demo 2");
        cache.checkUpdate(demo, false, true);
        awaitEvent("checked demo true");
        // With false, the update is only unpacked: "unzipped" arrives while the cached page is
        // still version 1.
        cache.downloadUpdate("demo", false);
        awaitEvent("unzipped");
        assertTrue(cached("index.html").contains("demo 1"));

        // Attaching the WebView to a running Activity puts demo's page on screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(webView);
        cache.loadUrl(webView, server + "/web/demo/index.html", true);
        answer("/web/demo/index.html");
        // While that page is shown, checkReplace refuses with code -3 and the cache keeps version
        // 1.
        cache.checkReplace("demo");
        assertEquals("replace failed -3", events.get(events.size() - 1));
        assertTrue(cached("index.html").contains("demo 1"));

        // With true, the replace goes ahead even with the page on screen.
        cache.checkReplace("demo", true);
        assertEquals("replaced", events.get(events.size() - 1));
        assertEquals("demo 2", cached("index.html"));
        // an incremental update keeps the files it does not hold
        assertTrue(new File(HFDeviceUtils.getPluginCacheDir(context, "demo"), "secret.js").exists());
    }

    @Test
    public void loadingAnAutoUpdatePluginChecksAndAppliesItsUpdate() throws Exception {
        version("demo", "2", "demo 2");
        // autoUpdate makes loading demo's page run the check, the download and the replace on its
        // own, ending in "updated".
        plugin.setAutoUpdate(true);
        cache.loadUrl(webView, server + "/web/demo/index.html", true);
        awaitEvent("updated");
        assertEquals("demo 2", answer("/web/demo/index.html"));
    }

    @Test
    public void onlinePluginsLoadStraightAndTheirFilesAreCached() throws Exception {
        version("news", "5", "news 5");
        // app.online lists news, one plugin id per line, as the server's online plugins.
        Files.write(new File(versions, "app.online").toPath(), "news\n".getBytes());
        cache.checkOnlineUpdate();
        // Fills asynchronously; its first entry is expected to carry news's newest version, 5.
        Await.until("the online plugins", () -> !cache.getOnlinePlugins().isEmpty());
        assertEquals("5", cache.getOnlinePlugins().get(0).version);

        cache.loadUrl(webView, server + "/web/news/index.html", true);
        // The online page is loaded with its URL unchanged.
        assertEquals(server + "/web/news/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("news 5", answer("/web/news/index.html"));
        File file = new File(HFDeviceUtils.getPluginCacheDir(context, "news"), "js/app.js");
        assertEquals("var demoVersion = 5;\n", answer("/web/news/js/app.js"));
        // Answering js/app.js also saves it under news's cache folder.
        assertTrue(file.isFile());

        cache.clearAllOnlinePlugins();
        assertTrue(cache.getOnlinePlugins().isEmpty());
    }

    @Test
    public void aCheckWithTheServerDownReportsFailure() throws Exception {
        // Nothing listens on that port, so the check fails with code -2.
        cache.setUpdateServer("http://127.0.0.1:" + freePort() + "/manifest.mf");
        cache.checkUpdate(demo);
        awaitEvent("check failed demo -2");
        // Even a failed check marks demo as checked.
        assertTrue(CacheStore.hasCheckedUpdate(context, "demo"));
    }
}
