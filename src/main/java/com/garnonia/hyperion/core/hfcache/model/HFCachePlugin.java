package com.garnonia.hyperion.core.hfcache.model;

import android.content.Context;

import com.garnonia.hyperion.core.hfcache.CacheStore;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;

import java.util.List;
import java.util.Locale;

/**
 * A plugin as the app configures it: the site it caches and how HFCache waits for it. Its manifest
 * is read once and kept until resetRawInfo.
 */
public class HFCachePlugin {
    private String pluginId;
    private String hostWebroot;
    private String pluginKey;
    private String manifest;
    private List<String> interceptFiles;
    private boolean blockMode;
    private long initTimeout;
    private long loadTimeout;
    private boolean offlineEnable;
    private boolean autoUpdate;
    private volatile boolean updated;
    private CachePlugin rawInfo;

    /**
     * @param pluginId    the plugin's id, as the package and the update server name it
     * @param hostWebroot the url (http or https) or local path under which its files stand
     * @param pluginKey   the AES key of its manifest and encrypted files
     */
    public HFCachePlugin(String pluginId, String hostWebroot, String pluginKey) {
        this.pluginId = pluginId;
        this.hostWebroot = hostWebroot;
        this.pluginKey = pluginKey;
        this.manifest = pluginId + ".manifest";
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getHostWebroot() {
        return hostWebroot;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    /**
     * The manifest's file name, in the root cache dir and under pluginCache/ in the assets.
     */
    public String getManifest() {
        return manifest;
    }

    public void setManifest(String manifest) {
        this.manifest = manifest;
    }

    /**
     * The url suffixes (as ".js") that are answered from the cache; none set means every file.
     */
    public void setInterceptFiles(List<String> interceptFiles) {
        this.interceptFiles = interceptFiles;
    }

    public boolean isInterceptUrlFiles(String url) {
        if (null == interceptFiles || interceptFiles.isEmpty()) {
            return true;
        }
        String path = CacheStore.stripQueryAndFragment(url).toLowerCase(Locale.US);
        for (String suffix : interceptFiles) {
            if (path.endsWith(suffix.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * In block mode a request waits for the plugin's cache and update check, up to the timeouts.
     */
    public boolean isBlockMode() {
        return blockMode;
    }

    public void setBlockMode(boolean blockMode) {
        this.blockMode = blockMode;
    }

    public long getInitTimeout() {
        return initTimeout;
    }

    /**
     * How long, in ms, a request waits for the bundled package to be unpacked; 0 waits not.
     */
    public void setInitTimeout(long initTimeout) {
        this.initTimeout = initTimeout;
    }

    public long getLoadTimeout() {
        return loadTimeout;
    }

    /**
     * How long, in ms, a request waits for the update check; 0 waits not.
     */
    public void setLoadTimeout(long loadTimeout) {
        this.loadTimeout = loadTimeout;
    }

    public boolean isOfflineEnable() {
        return offlineEnable;
    }

    /**
     * Offline, the cache is used at once without waiting for the check.
     */
    public void setOfflineEnable(boolean offlineEnable) {
        this.offlineEnable = offlineEnable;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Loading the plugin checks it for updates, and an update found is downloaded and applied.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * The cache is known current: a check found no newer version, or an update was applied.
     */
    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public synchronized CachePlugin rawInfo(Context context) {
        if (null == rawInfo) {
            rawInfo = CacheStore.readPluginManifest(this, CacheStore.getPluginManifestFile(context, this));
        }
        return rawInfo;
    }

    public synchronized void resetRawInfo() {
        rawInfo = null;
    }

    /**
     * The manifest of a downloaded update that is not applied yet.
     */
    public CachePlugin tempRawInfo(Context context) {
        return CacheStore.readPluginManifest(this, CacheStore.getPluginManifestTmpFile(context, this));
    }

    /**
     * The path in the package (as "js/app.js") of a url under the webroot, both taken without
     * scheme, query and fragment; null for a url outside it.
     */
    public static String pathInPackage(String webroot, String url) {
        String root = CacheStore.stripQueryAndFragment(CacheStore.stripScheme(webroot));
        String path = CacheStore.stripQueryAndFragment(CacheStore.stripScheme(url));
        if (!path.startsWith(root)) {
            return null;
        }
        String file = path.substring(root.length());
        return file.startsWith("/") ? file.substring(1) : file;
    }

    /**
     * The manifest's entry for a path: a url without scheme, query and fragment.
     */
    private CachePlugin.FileInfo fileInfo(Context context, String path) {
        CachePlugin info = rawInfo(context);
        String file = pathInPackage(hostWebroot, path);
        if (null == info || null == info.files || null == file) {
            return null;
        }
        return info.files.get(file);
    }

    public String md5ForFilePath(Context context, String path) {
        CachePlugin.FileInfo info = fileInfo(context, path);
        return null == info ? null : info.md5;
    }

    public boolean isFileEncrypted(Context context, String path) {
        CachePlugin.FileInfo info = fileInfo(context, path);
        return null != info && info.encrypted;
    }
}
