package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfcache.bean.CacheManifest;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The online plugins: plugins the update server lists for the app, whose pages load straight from
 * their webroot and whose files are cached as they are fetched.
 *
 * The list is a GET of the server url with appName and appVersion as its query; the answer is a
 * manifest of those plugins with their webroots and files.
 */
public class HFCacheManifestLoader {
    private static final String TAG = HFCacheManifestLoader.class.getSimpleName();
    private final HFCache hfCache;
    private volatile List<CachePlugin> plugins = new ArrayList<CachePlugin>();

    public HFCacheManifestLoader(HFCache hfCache) {
        this.hfCache = hfCache;
    }

    public void fetchPluginList(Context context, String appName, String appVersion) {
        Map<String, String> params = new HashMap<>();
        params.put("appName", appName);
        params.put("appVersion", appVersion);
        HFRequestParam param = new HFRequestParam();
        param.setParams(params);
        hfCache.getHttpClient().request(hfCache.getUpdateServer(), param, new HFBaseCallback() {
            @Override
            public void onSuccess(String responseText, Map<String, List<String>> headers, int statusCode) {
                try {
                    CacheManifest manifest = CacheStore.parseCacheManifest(responseText);
                    if (null != manifest.plugins) {
                        plugins = manifest.plugins;
                    }
                } catch (Exception e) {
                    HFLogger.e(TAG, "在线插件列表解析失败：" + responseText);
                }
            }

            @Override
            public void onFail(String errorMessage, Map<String, List<String>> headers, int statusCode) {
                HFLogger.e(TAG, "获取在线插件列表失败：" + statusCode + " " + errorMessage);
            }
        });
    }

    public List<CachePlugin> getPlugins() {
        return plugins;
    }

    public void resetPlugins() {
        plugins = new ArrayList<CachePlugin>();
    }

    private CachePlugin findPlugin(String url) {
        for (CachePlugin plugin : plugins) {
            if (CacheStore.urlStartsWith(url, plugin.hostWebroot)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Whether the url stands under an online plugin's webroot.
     */
    public boolean hasPlugin(String url) {
        return null != findPlugin(url);
    }

    /**
     * For a url of an online plugin, its cached file when the MD5 matches, else the file fetched and
     * cached; null for other urls.
     */
    public WebResourceResponse loadCachedResponse(WebView webView, String url) {
        CachePlugin plugin = findPlugin(url);
        if (null == plugin) {
            return null;
        }
        String path = HFCachePlugin.pathInPackage(plugin.hostWebroot, url);
        File file = new File(HFDeviceUtils.getPluginCacheDir(hfCache.getContext(), plugin.pluginId), path);
        CachePlugin.FileInfo info = null == plugin.files ? null : plugin.files.get(path);
        if (file.isFile() && (null == info || info.md5.equals(CacheStore.getFileMd5(file.getAbsolutePath())))) {
            return HFCache.buildCachedResponse(url, file, false, null);
        }
        return HFCache.downloadAndRespond(url, file, false, null);
    }
}
