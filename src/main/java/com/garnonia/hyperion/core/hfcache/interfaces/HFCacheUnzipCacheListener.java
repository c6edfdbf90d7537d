package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * Told, from a background thread, how unpacking the bundled packages went.
 */
public interface HFCacheUnzipCacheListener {

    void onUnzipSuccess(String pluginId);

    void onUnzipFailure(String pluginId);

    void onAllUnzipSuccess();
}
