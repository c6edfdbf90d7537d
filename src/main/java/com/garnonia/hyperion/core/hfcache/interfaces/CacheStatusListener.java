package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * Told how downloading and unpacking an update goes.
 */
public interface CacheStatusListener {

    /**
     * From 0 to 100: the download's progress in percent. Below 0 it failed: -1 no update is known
     * for the plugin, -4 the download failed, -5 the package could not be unpacked.
     */
    void onStatusChanged(String pluginId, int status);

    void onUnzipSuccess(String pluginId);

    void onUnzipFailed(String pluginId, int code);
}
