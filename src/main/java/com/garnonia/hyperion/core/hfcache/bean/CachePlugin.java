package com.garnonia.hyperion.core.hfcache.bean;

import java.util.Map;

/**
 * A plugin's manifest: the version of its package and each file's MD5, as the update server and the
 * bundled packages give it.
 */
public class CachePlugin {
    public String pluginId;
    public String version;
    /**
     * The package holds only the files changed since the version the check sent.
     */
    public boolean incremental;
    /**
     * Where the package of this version is downloaded.
     */
    public String packageUrl;
    /**
     * Where an online plugin's pages are served.
     */
    public String hostWebroot;
    /**
     * Path of the file in the package (as "js/app.js") to its MD5 and encrypted mark.
     */
    public Map<String, FileInfo> files;

    public static class FileInfo {
        public String md5;
        public boolean encrypted;
    }
}
