/*
 * Prepares a plugin-based offline web cache. initCache runs once per process and compares the
 * stored and installed app version codes through CacheStore. On an upgrade or a first launch it
 * clears every plugin's copy-done flag, so unzipAppCache sees the cache as incomplete and hands
 * each plugin to its own PluginCacheManager to unpack. unzipUpdatedPackages handles a single
 * plugin after its zip is downloaded, clearing that plugin's flag before unzipping. All methods
 * are static synchronized, so they share one class lock and never interleave.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.interfaces.CacheStatusListener;
import com.garnonia.hyperion.core.hfcache.interfaces.CacheUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.manager.PluginCacheManager;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.util.ArrayList;

public class CacheInitializer {


    protected static final String TAG = CacheInitializer.class.getSimpleName();
    /**
     * Both codes are filled by initCache from CacheStore and stay 0 until a call gets past its
     * null checks.
     */
    static int lastVersionCode = 0;
    static int currentVersionCode = 0;
    /**
     * Set from the Context in initCache and empty until then.
     */
    public static String packageName = "";
    /**
     * 避免重复执行 init() 方法的 flag
     */
    private static boolean isInited = false;


    /**
     * 初始化离线缓存.
     *
     * @param context             应用上下文
     * @param cacheMemento        缓存信息
     * @param visibleWebView      当前可见的 WebView
     * @param unzipCacheListener  解压缓存Listener
     */
    public synchronized static void initCache(Context context, HFCachePluginManager cacheMemento, WebView visibleWebView, HFCacheUnzipCacheListener unzipCacheListener) {
        HFLogger.i(TAG, "init UnzipAssets start =======================");
        // isInited is set only at the end of a full run, so a call that returns early on a null
        // context or null cacheMemento can be retried later.
        if (context == null || isInited) {
            HFLogger.i(TAG, "There is no Context. Is this on the lock screen?");
            return;
        }
        if (null == cacheMemento) {
            HFLogger.e(TAG, "cacheMemento is null");
            return;
        }
        packageName = context.getPackageName();
        lastVersionCode = CacheStore.getLastVersionCode(context);
        currentVersionCode = CacheStore.getAppVersionCode(context);
        // 应用版本升级后，重新标记为首次启动
        if (currentVersionCode > lastVersionCode) {
            CacheStore.setFirstLaunch(context, true);
        }
        // Clearing each plugin's copy-done flag makes CacheStore.isAllPluginsCached return false,
        // which forces unzipAppCache below to unpack every plugin.
        if (CacheStore.isFirstLaunch(context)) {
            HFLogger.i(TAG, "第一次运行离线缓存时进入");
            // 重置各插件的拷贝完成标记
            ArrayList<HFCachePlugin> plugins = cacheMemento.getPlugins();
            if (null != plugins) {
                for (HFCachePlugin plugin : plugins) {
                    CacheStore.setCopyFileDone(context, plugin.getPluginId(), false);
                }
            }
        }
        CacheInitializer.unzipAppCache(context, cacheMemento, visibleWebView, unzipCacheListener);
        // Reached only after unzipAppCache returns, so every later call stops at the check above.
        isInited = true;
    }

    /**
     * 下载完zip包后解压该zip包
     */
    public synchronized static void unzipUpdatedPackages(
            Context context,
            HFCachePluginManager cacheMemento,
            WebView visibleWebView,
            HFCachePlugin needUpdatePlugin,
            String pluginDir,
            boolean isFullUpdate,
            boolean checkSwitch,
            boolean updateCache,
            CacheStatusListener statusListener, CacheUpdateListener updateListener) {
        HFLogger.i(TAG, "unzip updated packages start =======================");
        if (context == null) {
            HFLogger.i(TAG, "There is no Context. Is this on the lock screen?");
            notifyUnzipFailed(needUpdatePlugin, statusListener);
            return;
        }
        if (null == cacheMemento) {
            HFLogger.e(TAG, "cacheMemento is null");
            notifyUnzipFailed(needUpdatePlugin, statusListener);
            return;
        }
        // 只更新指定插件
        HFLogger.i(TAG, " 下载完 zip 包后解压该 zip 包");
        // The flag is cleared before unzipping, so an interrupted unzip leaves the plugin counted
        // as not cached by isAllPluginsCached. needUpdatePlugin must not be null here.
        CacheStore.setCopyFileDone(context, needUpdatePlugin.getPluginId(), false);
        PluginCacheManager pluginCacheManager = new PluginCacheManager(context, needUpdatePlugin);
        pluginCacheManager.unzipPluginFile(cacheMemento, visibleWebView, needUpdatePlugin.getPluginId(), pluginDir, isFullUpdate, checkSwitch, updateCache, statusListener, updateListener);
    }

    /**
     * Sends status -5 for the plugin to the listener, and sends nothing when either argument is
     * null.
     */
    private synchronized static void notifyUnzipFailed(HFCachePlugin needUpdatePlugin, CacheStatusListener statusListener) {
        if (statusListener == null || needUpdatePlugin == null) {
            return;
        }
        statusListener.onStatusChanged(needUpdatePlugin.getPluginId(), -5);
    }

    private synchronized static void unzipAppCache(Context context, HFCachePluginManager cacheMemento, WebView visibleWebView, HFCacheUnzipCacheListener unzipCacheListener) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return;
        }
        if (null == cacheMemento) {
            HFLogger.e(TAG, "cacheMemento is null");
            return;
        }
        // Unpacking runs when any plugin lacks its copy-done flag or a hot update is pending. It
        // then re-initialises every plugin in the manager, not only the incomplete ones.
        if (!CacheStore.isAllPluginsCached(context, cacheMemento) || CacheStore.hasUnAppliedUpdate(context)) {
            HFLogger.i(TAG, "解压应用缓存");
            for (HFCachePlugin plugin : cacheMemento.getPlugins()) {
                HFLogger.i(TAG, "解压应用插件 " + plugin.getPluginId() + " 的缓存");
                PluginCacheManager manager = new PluginCacheManager(context, plugin);
                manager.initCache(cacheMemento, visibleWebView, unzipCacheListener);
            }
        }
    }
}
