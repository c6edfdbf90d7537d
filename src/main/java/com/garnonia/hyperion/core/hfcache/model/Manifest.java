/*
 * Converts the second manifest format into a CacheManifest by running each entry of data through
 * ManifestPlugin.toCachePlugin, keeping list order.
 */
package com.garnonia.hyperion.core.hfcache.model;

import com.garnonia.hyperion.core.hfcache.bean.CacheManifest;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The second manifest format, whose plugins stand under a top-level "data" key.
 */
public class Manifest {
    public List<ManifestPlugin> data;

    public CacheManifest toCacheManifest() {
        CacheManifest manifest = new CacheManifest();
        manifest.plugins = new ArrayList<CachePlugin>();
        // A missing data key gives a manifest with an empty plugin list, never a null one.
        if (null != data) {
            for (ManifestPlugin plugin : data) {
                manifest.plugins.add(plugin.toCachePlugin());
            }
        }
        return manifest;
    }
}
