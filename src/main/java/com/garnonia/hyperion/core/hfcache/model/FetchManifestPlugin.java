package com.garnonia.hyperion.core.hfcache.model;

/**
 * A plugin that a check asks the update server about, with the version the app holds.
 */
public class FetchManifestPlugin {
    public String pluginId;
    public String pluginVersion;
}
