package com.garnonia.hyperion.core.hfcache.bean;

import java.util.List;

/**
 * The update server's answer: the plugins that it has for the request.
 */
public class CacheManifest {
    public List<CachePlugin> plugins;
}
