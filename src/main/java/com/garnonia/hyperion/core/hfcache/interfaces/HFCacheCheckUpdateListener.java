package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * Told of each plugin's update check.
 */
public interface HFCacheCheckUpdateListener {

    /**
     * The server answered: whether it has a newer version of the plugin.
     */
    void onH5UpdateCheckSuccess(String pluginId, boolean hasUpdate);

    /**
     * The plugin could not be checked: -1 it is not registered, -2 the server could not be asked
     * or answered no manifest.
     */
    void onH5UpdateCheckFailure(String pluginId, int code);
}
