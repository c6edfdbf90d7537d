/*
 * Keeps the plugin update flow for the whole app as one shared instance. fetchManifest posts the
 * asked plugins, parses the manifest that comes back, and stores each newer entry in updates,
 * keyed by plugin id. For plugins set to auto update it goes straight on to downloadUpdate.
 * downloadUpdate takes that stored entry, downloads the package zip, writes the tmp manifest,
 * raises the unapplied-update flag, and hands the zip to CacheInitializer.unzipUpdatedPackages.
 * downloadUpdate therefore only succeeds for a plugin after a check has found an update for it.
 * The listeners and the client are read when callbacks fire, so they should be set before a check
 * starts.
 */
package com.garnonia.hyperion.core.hfcache.manager;

import android.content.Context;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFProgressCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfasynchttp.http.HFUtils;
import com.garnonia.hyperion.core.hfcache.CacheInitializer;
import com.garnonia.hyperion.core.hfcache.CacheStore;
import com.garnonia.hyperion.core.hfcache.HFCache;
import com.garnonia.hyperion.core.hfcache.HFCachePluginManager;
import com.garnonia.hyperion.core.hfcache.bean.CacheManifest;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.interfaces.CacheStatusListener;
import com.garnonia.hyperion.core.hfcache.interfaces.CacheUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.model.FetchManifestPlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks the update server for newer plugin versions, and downloads and unpacks them.
 *
 * The check is a POST of the plugins and their versions, as a JSON list of FetchManifestPlugin, to
 * the server url with appName and isDiff as its query; the answer is a manifest that lists the
 * plugins with a newer version.
 */
public class HFUpdateManager {
    private static final String TAG = HFUpdateManager.class.getSimpleName();
    /**
     * volatile makes the double-checked locking in getInstance work, so no thread sees a
     * half-built instance.
     */
    private static volatile HFUpdateManager instance;

    /**
     * Until setUpdateServer is called, checks go to HFCache.updateServer_PRD.
     */
    private volatile String updateServer = HFCache.updateServer_PRD;
    private volatile HFCacheCheckUpdateListener checkUpdateListener;
    private volatile CacheStatusListener downloadUpdateListener;
    private volatile CacheUpdateListener checkReplaceListener;
    /**
     * This is the client from the last fetchManifest; downloadUpdate falls back to a new client
     * without a cookie store when no check has run yet.
     */
    private volatile HFHttpClient httpClient;
    /**
     * The newer versions that the last checks found, by plugin id, kept for downloadUpdate.
     */
    private final Map<String, CachePlugin> updates = new ConcurrentHashMap<>();

    public static HFUpdateManager getInstance() {
        if (null == instance) {
            synchronized (HFUpdateManager.class) {
                if (null == instance) {
                    instance = new HFUpdateManager();
                }
            }
        }
        return instance;
    }

    public void setUpdateServer(String updateServer) {
        this.updateServer = updateServer;
    }

    public void setCheckUpdateListener(HFCacheCheckUpdateListener listener) {
        this.checkUpdateListener = listener;
    }

    public void setDownloadUpdateListener(CacheStatusListener listener) {
        this.downloadUpdateListener = listener;
    }

    public void setCheckReplaceListener(CacheUpdateListener listener) {
        this.checkReplaceListener = listener;
    }

    /**
     * Checks the plugins for updates. A plugin set to auto update has its update downloaded and
     * applied at once; all applies it even when its page is on screen.
     */
    public void fetchManifest(final Context context, final HFCachePluginManager cacheMemento, final WebView webView,
                              final List<FetchManifestPlugin> plugins, String appName, final boolean all,
                              boolean isDiff, HFHttpClient httpClient) {
        // An empty list returns at once: no request is sent, no listener is called and no checked
        // flag is set.
        if (plugins.isEmpty()) {
            return;
        }
        // The client is stored before the request, so an auto update started from the answer
        // downloads with this same client.
        this.httpClient = httpClient;
        Map<String, String> query = new HashMap<>();
        query.put("appName", appName);
        // isDiff goes into the query as "true" or "false".
        query.put("isDiff", String.valueOf(isDiff));
        HFRequestParam param = new HFRequestParam();
        param.setType(HFHttpClient.TYPE.POST);
        try {
            // If serialization fails, every asked plugin is reported with -2 and the server is
            // never contacted.
            param.setJsonString(HFJson.serialize(plugins, FetchManifestPlugin.class));
        } catch (Exception e) {
            HFLogger.e(TAG, e);
            reportCheckFailure(context, plugins);
            return;
        }
        // getFullUrl appends the query, using '&' when updateServer already has a '?'.
        httpClient.request(HFUtils.getFullUrl(updateServer, query), param, new HFBaseCallback() {
            @Override
            public void onSuccess(String responseText, Map<String, List<String>> headers, int statusCode) {
                CacheManifest manifest;
                try {
                    manifest = CacheStore.parseCacheManifest(responseText);
                } catch (Exception e) {
                    HFLogger.e(TAG, "manifest 解析失败：" + responseText);
                    manifest = null;
                }
                // A missing manifest, or one with no plugins list, fails the whole check; an empty
                // list does not fail it, and then every asked plugin counts as up to date.
                if (null == manifest || null == manifest.plugins) {
                    reportCheckFailure(context, plugins);
                    return;
                }
                // Each asked plugin is looked up in the manifest, and if the server lists an id
                // twice, the last entry wins.
                for (FetchManifestPlugin asked : plugins) {
                    CachePlugin newer = null;
                    for (CachePlugin plugin : manifest.plugins) {
                        if (asked.pluginId.equals(plugin.pluginId)) {
                            newer = plugin;
                        }
                    }
                    HFCachePlugin plugin = cacheMemento.getPluginById(asked.pluginId);
                    // The checked flag is set whether or not an update was found.
                    CacheStore.setHasCheckedUpdate(context, asked.pluginId, true);
                    // A newer entry replaces any entry an earlier check stored; only a registered
                    // plugin with no newer entry is marked updated.
                    if (null != newer) {
                        updates.put(asked.pluginId, newer);
                    } else if (null != plugin) {
                        plugin.setUpdated(true);
                    }
                    // An unregistered plugin is still reported as a success, even with hasUpdate
                    // true, though downloadUpdate would then report -1 for it.
                    if (null != checkUpdateListener) {
                        checkUpdateListener.onH5UpdateCheckSuccess(asked.pluginId, null != newer);
                    }
                    // Auto download needs the plugin to be registered and set to auto update, and
                    // it always passes autoReplace as true.
                    if (null != newer && null != plugin && plugin.isAutoUpdate()) {
                        downloadUpdate(asked.pluginId, true, all, context, cacheMemento, webView);
                    }
                }
            }

            @Override
            public void onFail(String errorMessage, Map<String, List<String>> headers, int statusCode) {
                HFLogger.e(TAG, "检查更新失败：" + statusCode + " " + errorMessage);
                // A request failure reports every asked plugin with -2.
                reportCheckFailure(context, plugins);
            }
        });
    }

    /**
     * A failed check still ends the wait for it.
     */
    private void reportCheckFailure(Context context, List<FetchManifestPlugin> plugins) {
        for (FetchManifestPlugin asked : plugins) {
            CacheStore.setHasCheckedUpdate(context, asked.pluginId, true);
            if (null != checkUpdateListener) {
                checkUpdateListener.onH5UpdateCheckFailure(asked.pluginId, -2);
            }
        }
    }

    /**
     * Downloads the update that the last check found into pluginCache/, with its manifest as the
     * .tmp manifest, and unpacks it into the plugin's tmp folder. With autoReplace it is applied at
     * once; else it waits there for HFCache.checkReplace. all applies it even when the plugin's page
     * is on screen.
     */
    public void downloadUpdate(final String pluginId, final boolean autoReplace, final boolean all, final Context context,
                               final HFCachePluginManager cacheMemento, final WebView webView) {
        // Both the stored update entry and the plugin's registration are needed; without either,
        // status -1 is reported and nothing is downloaded.
        final CachePlugin update = updates.get(pluginId);
        final HFCachePlugin plugin = cacheMemento.getPluginById(pluginId);
        if (null == update || null == plugin) {
            HFLogger.e(TAG, "插件" + pluginId + "没有可下载的更新");
            reportStatus(pluginId, -1);
            return;
        }
        // Using "pluginCache" as the id gives one folder shared by the zips of all plugins.
        File dir = HFDeviceUtils.getPluginCacheDir(context, "pluginCache");
        dir.mkdirs();
        final File zipFile = new File(dir, pluginId + ".zip");
        // the download appends to the file, so a left-over one must go first
        zipFile.delete();
        HFRequestParam param = new HFRequestParam();
        param.setType(HFHttpClient.TYPE.DOWNLOD);
        param.setDownloadFile(zipFile);
        // Without a client from a check, a new HFHttpClient is made for this single download.
        HFHttpClient client = null == httpClient ? new HFHttpClient() : httpClient;
        client.request(update.packageUrl, param, new HFProgressCallback() {
            @Override
            public void onProgress(long bytesDone, long totalBytes) {
                // An unknown or zero total reports nothing. Multiplying before dividing keeps the
                // percent from truncating to 0: 512 of 2048 bytes gives 100*512/2048 = 25.
                if (totalBytes > 0) {
                    reportStatus(pluginId, (int) (100 * bytesDone / totalBytes));
                }
            }

            @Override
            public void onSuccess(String responseText, Map<String, List<String>> headers, int statusCode) {
                // The entry is removed only on success, so after a failed download it is still
                // there and downloadUpdate can be called again.
                updates.remove(pluginId);
                // The tmp manifest is written and the unapplied flag raised before unpacking
                // starts, so both are in place even if the unzip fails.
                CacheStore.writePluginManifest(update, plugin, CacheStore.getPluginManifestTmpFile(context, plugin));
                CacheStore.setHasUnAppliedUpdate(context, true);
                // 100 is reported here even if no progress was reported during the download.
                reportStatus(pluginId, 100);
                // The listeners passed are the ones set at this moment, not at the time the
                // download started.
                CacheInitializer.unzipUpdatedPackages(context, cacheMemento, webView, plugin, zipFile.getAbsolutePath(),
                        false, all, autoReplace, downloadUpdateListener, checkReplaceListener);
            }

            @Override
            public void onFail(String errorMessage, Map<String, List<String>> headers, int statusCode) {
                HFLogger.e(TAG, "插件" + pluginId + "下载失败：" + statusCode + " " + errorMessage);
                // The partial zip is deleted and the stored entry is kept.
                zipFile.delete();
                reportStatus(pluginId, -4);
            }
        });
    }

    /**
     * Statuses go only to the download listener; when none is set they are dropped.
     */
    private void reportStatus(String pluginId, int status) {
        if (null != downloadUpdateListener) {
            downloadUpdateListener.onStatusChanged(pluginId, status);
        }
    }
}
