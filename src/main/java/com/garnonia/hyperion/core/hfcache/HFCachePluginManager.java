package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.os.Build;

import com.garnonia.hyperion.core.hfcache.manager.PluginCacheManager;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plugins registered with an HFCache, in the order they were added, each with its
 * PluginCacheManager.
 */
public class HFCachePluginManager {
    private final Context context;
    private final HFCache hfCache;
    private final Map<String, HFCachePlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCacheManager> managers = new LinkedHashMap<>();

    public HFCachePluginManager(Context context, HFCache hfCache) {
        this.context = context.getApplicationContext();
        this.hfCache = hfCache;
    }

    public synchronized void addPlugin(HFCachePlugin plugin) {
        plugins.put(plugin.getPluginId(), plugin);
        managers.put(plugin.getPluginId(), new PluginCacheManager(context, plugin));
    }

    public synchronized void removePlugin(HFCachePlugin plugin) {
        plugins.remove(plugin.getPluginId());
        managers.remove(plugin.getPluginId());
    }

    public synchronized void clearPlugins() {
        plugins.clear();
        managers.clear();
    }

    public synchronized HFCachePlugin getPluginById(String pluginId) {
        return plugins.get(pluginId);
    }

    public synchronized ArrayList<String> getPluginIds() {
        return new ArrayList<>(plugins.keySet());
    }

    public synchronized ArrayList<HFCachePlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /**
     * The plugin whose webroot the url starts with, or null.
     */
    public synchronized HFCachePlugin findPluginByUrl(String url) {
        for (HFCachePlugin plugin : plugins.values()) {
            if (CacheStore.urlStartsWith(url, plugin.getHostWebroot())) {
                return plugin;
            }
        }
        return null;
    }

    public synchronized PluginCacheManager getPluginManager(String pluginId) {
        return managers.get(pluginId);
    }

    /**
     * The plugin of the page that HFCache loaded last.
     */
    public HFCachePlugin getHFPlugin() {
        return hfCache.getHFPlugin();
    }

    /**
     * The plugin of the page before it.
     */
    public HFCachePlugin getPrePlugin() {
        return hfCache.getPrePlugin();
    }

    /**
     * WebView requests can be intercepted since Android 3.0.
     */
    public boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
