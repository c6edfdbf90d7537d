/*
 * Converts one plugin of the second format into a CachePlugin, copying its scalar fields and
 * keying each pluginStructure entry by its path in the files map.
 */
package com.garnonia.hyperion.core.hfcache.model;

import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;

import java.util.HashMap;
import java.util.List;

/**
 * The second plugin format, whose files stand as a list under "pluginStructure".
 */
public class ManifestPlugin {
    public String pluginId;
    public String version;
    public boolean incremental;
    public String packageUrl;
    public String hostWebroot;
    public List<Entry> pluginStructure;

    /**
     * An entry is itself a FileInfo, so it goes into the map as it stands, its path field
     * included.
     */
    public static class Entry extends CachePlugin.FileInfo {
        public String path;
    }

    public CachePlugin toCachePlugin() {
        CachePlugin plugin = new CachePlugin();
        plugin.pluginId = pluginId;
        plugin.version = version;
        plugin.incremental = incremental;
        plugin.packageUrl = packageUrl;
        plugin.hostWebroot = hostWebroot;
        plugin.files = new HashMap<String, CachePlugin.FileInfo>();
        if (null != pluginStructure) {
            for (Entry entry : pluginStructure) {
                // A later entry with the same path replaces an earlier one; a null path becomes
                // the HashMap's null key.
                plugin.files.put(entry.path, entry);
            }
        }
        return plugin;
    }
}
