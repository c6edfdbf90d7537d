package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * Told how applying an unpacked update to a plugin's cache goes.
 */
public interface CacheUpdateListener {

    void onReplaceStart(String pluginId);

    void onReplaceFinish(String pluginId);

    void onReplaceNotNeeded(String pluginId);

    /**
     * -3 the plugin is on screen, -5 its files or manifest could not be replaced.
     */
    void onReplaceFailure(String pluginId, int code);

    void onUpdateSuccess(String pluginId);

    void onUpdateFailed(String pluginId, int code);
}
