/*
 * Answers three device questions as static calls with no shared state: whether external storage is
 * mounted, where plugin caches live in the app's private files folder, and whether a connected
 * network is active. The two folder methods only build File paths and never create the folders, so
 * callers must make them before writing.
 */
package com.garnonia.hyperion.core.hfutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

public class HFDeviceUtils {

    private static final String PLUGIN_ROOT_DIR = "hfcache";

    /**
     * External storage is mounted and writable.
     */
    public static boolean sdAvailible() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The one folder in the app's files dir that holds every plugin's cache and the manifests.
     */
    public static File getPluginRootCacheDir(Context context) {
        return new File(context.getFilesDir(), PLUGIN_ROOT_DIR);
    }

    public static File getPluginCacheDir(Context context, String name) {
        // For example, the name "demo" gives <filesDir>/hfcache/demo, next to any other plugin
        // folders in the same root.
        return new File(getPluginRootCacheDir(context), name);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline and does not throw.
        if (null == manager) {
            return false;
        }
        // With no active network this is null, which also gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }
}
