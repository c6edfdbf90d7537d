/*
 * Drives each module of the library in turn inside one Robolectric activity: logging, a JSON round
 * trip, a local update server, a synchronous GET, a plugin page served through the cache, and a
 * call over the JavaScript bridge. The activity built first supplies the context that every module
 * needs. The steps depend on their order: the server has to be up before the HTTP and cache steps,
 * and the page url built for the cache step is reused as the origin of the bridge prompt.
 */
package com.garnonia.hyperion.core.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfcache.HFCache;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfhybird.HFNativeFunManager;
import com.garnonia.hyperion.core.hfhybird.HFWebView;
import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogPrinter;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import updateserver.UpdateServer;

/**
 * An app's use of the library, run under Robolectric with the stand-in update server from stubs/.
 * It prints what comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HyperionExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a files directory
        // and can host the web view set later.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // hflog: a printer planted with the app's log file
        HFLogger.plant(new HFLogPrinter(activity, "example", new File(activity.getFilesDir(), "example.log")));
        // While this stream is set, Robolectric copies android.util.Log output to standard out; it
        // is cleared again right after, so later logging is not echoed.
        ShadowLog.stream = System.out;
        HFLogger.i("hflog", "hello from HFLogger");
        ShadowLog.stream = null;

        // hfjson
        CachePlugin bean = HFJson.parse("{\"pluginId\":\"hello\",\"version\":\"1\",\"extra\":true}", CachePlugin.class);
        // The JSON carries an extra key that CachePlugin has no field for, and the serialized
        // string shows which fields come back out.
        System.out.println("hfjson: parsed " + bean.pluginId + " v" + bean.version + ", back to " + HFJson.serialize(bean));

        // the stand-in update server, serving version 1 of the plugin "hello"
        File versions = Files.createTempDirectory("versions").toFile();
        // The folders follow plugin id, then version, here hello/1; the file named after the app,
        // example.online, holds the id hello, which matches the appName=example query below.
        File hello = new File(versions, "hello/1");
        hello.mkdirs();
        Files.write(new File(hello, "index.html").toPath(), "<h1>Hello from the plugin</h1>".getBytes());
        Files.write(new File(versions, "example.online").toPath(), "hello".getBytes());
        int port;
        // Port 0 has the system choose a free port; the socket is closed at once so the server can
        // bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server gets the versions directory and the chosen port as its two arguments.
        UpdateServer.main(new String[]{versions.getPath(), String.valueOf(port)});
        String server = "http://127.0.0.1:" + port;

        // hfasynchttp: a synchronous GET
        HFHttpClient httpClient = new HFHttpClient(activity);
        String online = httpClient.requestSync(server + "/manifest.mf?appName=example", new HFRequestParam(),
                HFHttpClient.RESPONSE_TYPE.STRING).getContentByString();
        System.out.println("hfasynchttp: " + online);

        // hfcache: a web view request inside the plugin, fetched once and kept in the cache
        HFCache cache = new HFCache(activity, "example", httpClient);
        // The update server is set before the plugin is added and before any page loads, because
        // the cache asks it for the plugin's files.
        cache.setUpdateServer(server + "/manifest.mf");
        // The webroot is server/web/hello/, so the page url below falls under it and is served
        // through this plugin.
        cache.addHFCachePlugin(new HFCachePlugin("hello", server + "/web/hello/", "hello-key"));
        HFWebView webView = new HFWebView(activity);
        activity.setContentView(webView);
        String page = server + "/web/hello/index.html";
        cache.loadUrl(webView, page, true);
        WebResourceResponse response = cache.shouldInterceptRequest(webView, page);
        // readAllBytesAndClose drains the response stream and closes it; new String decodes the
        // bytes with the platform charset.
        System.out.println("hfcache: " + response.getMimeType() + " "
                + new String(HFIOUtils.readAllBytesAndClose(response.getData())));

        // hfhybird: the page calls a native handler through the injected bridge
        HFNativeFunManager.register("Greeter", (method, params, callback) -> "Hello, " + params.getString("name"));
        HFWebView bridged = new HFWebView(activity);
        // shadowOf exposes the chrome client that HFWebView installed, so calling onJsPrompt on it
        // directly does what the page's prompt call would do, with a JSON message naming module,
        // method and params.
        WebChromeClient chromeClient = shadowOf(bridged).getWebChromeClient();
        // A receiver that does nothing is enough here, because the answer is read back afterwards
        // through getStringResult.
        JsPromptResult result = new JsPromptResult(ignored -> { });
        chromeClient.onJsPrompt(bridged, page, "{\"module\":\"Greeter\",\"method\":\"greet\",\"params\":{\"name\":\"page\"}}",
                "", result);
        System.out.println("hfhybird: Greeter.call('greet', {name: 'page'}) answered " + result.getStringResult());
    }
}
