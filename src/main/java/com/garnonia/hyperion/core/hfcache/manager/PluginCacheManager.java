/*
 * Manages the on-device cache for one plugin: it unpacks the plugin's bundled or downloaded zip
 * package, moves the files and the manifest into the plugin's cache directory, and maps request
 * URLs onto cached files. initCache and unzipPluginFile check their inputs and start AsyncTasks.
 * InitCacheTask drives initPluginCache, and UnzipFileTask drives unzip, then optionally
 * replaceCache and replaceManifest. Progress is shared through CacheStore flags (copy-done per
 * plugin, first launch, unapplied update, last version code). Each task reads the copy-done flag
 * first, so a plugin already marked done is skipped. Results reach callers through listener
 * callbacks invoked from the task's worker thread.
 */
package com.garnonia.hyperion.core.hfcache.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.CacheStore;
import com.garnonia.hyperion.core.hfcache.HFCachePluginManager;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.interfaces.CacheStatusListener;
import com.garnonia.hyperion.core.hfcache.interfaces.CacheUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 插件缓存管理
 */
public class PluginCacheManager {
    private static final String TAG = PluginCacheManager.class.getSimpleName();
    private Context context;
    /**
     * The plugin this manager serves. InitCacheTask, initPluginCache and resolveCachePath use it
     * directly, while replaceCache and replaceManifest look their plugin up by id in the memento.
     */
    private HFCachePlugin plugin;

    /**
     * Nothing is validated here; a null context is only reported later, when initCache or
     * unzipPluginFile runs.
     */
    public PluginCacheManager(Context context, HFCachePlugin plugin) {
        this.plugin = plugin;
        this.context = context;
    }

    /**
     * 初始化缓存
     */
    public void initCache(final HFCachePluginManager cacheMemento, final WebView mWebView, final HFCacheUnzipCacheListener listener) {
        // Both guards return without calling the listener, so a caller gets no unzip callback when
        // context or memento is null.
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return;
        }
        if (null == cacheMemento) {
            HFLogger.e(TAG, "cacheMemento is null");
            return;
        }
        // AsyncTask.execute runs doInBackground off the calling thread, so this method returns
        // before the cache is ready.
        new InitCacheTask(context, cacheMemento, mWebView, listener).execute();
    }

    /**
     * 解压更新文件
     */
    public void unzipPluginFile(final HFCachePluginManager cacheMemento, final WebView mWebView, final String pluginId, final String zipPath, final boolean isFullUpdate, final boolean checkSwitch, final boolean updateCache, final CacheStatusListener statusListener, final CacheUpdateListener updateListener) {
        // Unlike initCache, these guards report code -5 through the status listener. The update
        // listener is not called.
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            reportUnzipFailed(pluginId, statusListener, -5);
            return;
        }
        if (null == cacheMemento) {
            HFLogger.e(TAG, "cacheMemento is null");
            reportUnzipFailed(pluginId, statusListener, -5);
            return;
        }
        new UnzipFileTask(context, cacheMemento, mWebView, pluginId, zipPath, isFullUpdate, checkSwitch, updateCache, statusListener, updateListener).execute();
    }

    /**
     * 执行报告回调
     */
    private void reportUnzipFailed(String pluginId, CacheStatusListener listener, int code) {
        // Listeners are optional: with a null listener each report helper does nothing, so callers
        // may pass null for any of them.
        if (listener != null) {
            listener.onUnzipFailed(pluginId, code);
        }
    }

    /**
     * 执行报告回调
     */
    private void reportUpdateFailed(String pluginId, CacheUpdateListener listener, int code) {
        if (listener != null) {
            listener.onUpdateFailed(pluginId, code);
        }
    }

    /**
     * 执行报告回调
     */
    private void reportUnzipSuccess(String pluginId, CacheStatusListener listener) {
        if (listener != null) {
            listener.onUnzipSuccess(pluginId);
        }
    }

    /**
     * 执行报告回调
     */
    private void reportUpdateSuccess(String pluginId, CacheUpdateListener listener) {
        if (listener != null) {
            listener.onUpdateSuccess(pluginId);
        }
    }

    /**
     * 缓存初始化的异步任务
     */
    class InitCacheTask extends AsyncTask<Object, Void, Object> {

        /**
         * Copied from the memento's plugin list when the task is built. findPluginIndex and the
         * last-plugin check both rely on it.
         */
        private int pluginCount;
        private Context context;
        private HFCacheUnzipCacheListener listener;
        private HFCachePluginManager memento;
        private ArrayList<HFCachePlugin> plugins;
        private WebView webView;

        /**
         * The memento is already known to be non-null here because initCache checks it before
         * building the task.
         */
        public InitCacheTask(Context context, HFCachePluginManager memento, WebView webView, HFCacheUnzipCacheListener listener) {
            this.context = context;
            this.memento = memento;
            plugins = this.memento.getPlugins();
            if (plugins.isEmpty()) {
                this.pluginCount = 0;
            } else {
                this.pluginCount = plugins.size();
            }
            this.webView = webView;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object... objects) {

            if (null == context) {
                HFLogger.e(TAG, "context is null");
                return null;
            }

            if (null == memento) {
                HFLogger.e(TAG, "cacheMemento is null");
                return null;
            }

            // 如果解压完成了就不执行接下来的逻辑
            if (CacheStore.isCopyFileDone(context, plugin.getPluginId())) {
                // An already prepared plugin returns here before any listener call, so no success
                // or failure callback is sent for it.
                return null;
            }

            // Mirrors initSuccess so that onAllUnzipSuccess below is sent only if this plugin's
            // own initialization succeeded.
            boolean unzipSuccess = true;

            long tick = System.currentTimeMillis();

            // 初始化插件缓存
            boolean initSuccess = initPluginCache(this.context, this.memento, this.webView);

            long tock = System.currentTimeMillis();
            HFLogger.d("Timing", plugin.getPluginId() + "缓存初始化耗时为：" + (tock - tick) + "毫秒");

            // A failed initialization still falls through to the bookkeeping below, so this plugin
            // is marked copy-done either way.
            if (!initSuccess) {
                unzipSuccess = false;

                HFLogger.d(TAG, "复制文件失败！");

                if (null != listener) {
                    listener.onUnzipFailure(plugin.getPluginId());
                }
            } else {
                HFLogger.d(TAG, "复制文件成功！");

                if (null != listener) {
                    listener.onUnzipSuccess(plugin.getPluginId());
                }
            }

            HFLogger.d(TAG, "插件" + plugin.getPluginId() + "缓存准备完毕");
            // Once set, both tasks return early at their copy-done check for this plugin id.
            CacheStore.setCopyFileDone(this.context, plugin.getPluginId(), true);
            // Example with three plugins: this plugin at index 2 equals pluginCount - 1, so the
            // unapplied-update flag is cleared. At index 0 or 1 it stays set. An id not in the
            // list gives -1, which the 0 <= index test rejects.
            int index = findPluginIndex();
            if (0 <= index && index == (this.pluginCount - 1)) { // 最后一个插件解压完毕之后才清除此标志
                CacheStore.setHasUnAppliedUpdate(this.context, false);
            }
            // CacheStore decides whether every plugin in the memento is cached. Only then are the
            // last version code and first-launch flag updated, so the final plugin to finish
            // triggers them.
            if (CacheStore.isAllPluginsCached(this.context, this.memento)) {
                //安装包版本缓存为最新的
                CacheStore.setLastVersionCode(this.context, CacheStore.getAppVersionCode(this.context));
                //捆绑包解压完成，认为已经不是第一次启动
                CacheStore.setFirstLaunch(this.context, false);
                if (null != listener && unzipSuccess) {
                    listener.onAllUnzipSuccess();
                }
            }

            return null;
        }

        /**
         * 寻找插件的位置
         */
        private int findPluginIndex() {
            // Linear scan comparing ids with equals. It returns the first match, which means the
            // manager's plugin id must be non-null.
            for (int i = 0; i < this.pluginCount; i++) {
                HFCachePlugin cachePlugin = plugins.get(i);
                if (plugin.getPluginId().equals(cachePlugin.getPluginId())) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Applies one downloaded zip package for a plugin id. It unzips into the plugin's tmp
     * directory and, when updateCache is set, swaps the files and manifest into the live cache.
     */
    class UnzipFileTask extends AsyncTask<Object, Void, Object> {

        private Context context;
        private CacheUpdateListener updateListener;
        private CacheStatusListener listener;
        private HFCachePluginManager memento;
        private String pluginId;
        private String zipPath;
        private boolean updateCache;
        private boolean checkSwitch;
        private WebView webView;

        public UnzipFileTask(Context context, HFCachePluginManager memento, WebView webView, String pluginId, String zipPath, boolean isFullUpdate, boolean checkSwitch, boolean updateCache, CacheStatusListener listener, CacheUpdateListener updateListener) {
            this.context = context;
            this.pluginId = pluginId;
            this.zipPath = zipPath;
            this.memento = memento;
            this.webView = webView;
            this.checkSwitch = checkSwitch;
            // updateCache decides whether the extracted files are applied to the cache here.
            this.updateCache = updateCache;
            this.listener = listener;
            this.updateListener = updateListener;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            if (null == context) {
                HFLogger.e(TAG, "context is null");
                reportUnzipFailed(pluginId, listener, -5);
                return null;
            }

            if (null == memento) {
                HFLogger.e(TAG, "cacheMemento is null");
                reportUnzipFailed(pluginId, listener, -5);
                return null;
            }

            // 如果解压完成了就不执行接下来的逻辑
            if (CacheStore.isCopyFileDone(context, pluginId)) {
                return null;
            }

            File zipFile = new File(zipPath);
            // Extraction goes to the staging directory rather than the served cache directory. The
            // live files change only in replaceCache.
            String tmpPluginPath = CacheStore.getPluginTmpDir(context, pluginId);
            try {
                // unzip either returns true or throws, so read, write and missing-file errors
                // arrive in the catch below as code -5.
                boolean unzipSuccess = unzip(new FileInputStream(zipFile), tmpPluginPath);
                if (unzipSuccess) {
                    HFLogger.d(TAG, "解压文件" + zipPath + "成功！");
                    // The downloaded archive is removed only after a successful extraction. The
                    // result of delete is not checked.
                    zipFile.delete(); // 删除解压成功的压缩包
                    // When updateCache is false, the extracted files stay in the tmp directory and
                    // copy-done is not set, leaving them for a later replaceCache call.
                    if (updateCache) {
                        // 更新文件和 Manifest
                        boolean replaceFileSuccess = replaceCache(pluginId, memento, webView, checkSwitch);
                        // The && short-circuit replaces the manifest only after the files were
                        // replaced, so a failed file swap keeps the old manifest next to the old
                        // files.
                        boolean replaceManifestSuccess = replaceFileSuccess && replaceManifest(pluginId, memento);
                        if (replaceFileSuccess && replaceManifestSuccess) {
                            // 保存更新完成的状态
                            CacheStore.setCopyFileDone(context, pluginId, true);
                            reportUpdateSuccess(pluginId, updateListener);
                        } else {
                            reportUpdateFailed(pluginId, updateListener, -5);
                        }
                    }
                    reportUnzipSuccess(pluginId, listener);
                } else {
                    HFLogger.d(TAG, "解压文件" + zipPath + "失败！");
                    reportUnzipFailed(pluginId, listener, -5);
                }
            } catch (Exception e) {
                HFLogger.d(TAG, "复制和替换文件" + zipPath + "失败!");
                reportUnzipFailed(pluginId, listener, -5);
            }
            return null;
        }
    }


    /**
     * 初始化插件缓存
     */
    public boolean initPluginCache(Context context, HFCachePluginManager cacheMemento, WebView webView) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return false;
        }

        if (null == cacheMemento) {
            HFLogger.e(TAG, "cacheMemento is null");
            return false;
        }

        HFLogger.d(TAG, "initPluginCache");

        // Checks the manager's own plugin field, not a parameter, since every path below uses
        // this.plugin.
        if (null == plugin) {
            return false;
        }

        boolean zipSuccess = true;

        // pluginPath is the live cache directory and tmpPluginPath the staging directory. The
        // staging directory must already exist, or the method returns false at once.
        String pluginPath = CacheStore.getPluginDir(this.context, plugin.getPluginId());
        String tmpPluginPath = CacheStore.getPluginTmpDir(this.context, plugin.getPluginId());
        File fPluginPath = new File(pluginPath);
        File ftmpPluginPath = new File(tmpPluginPath);
        if (!ftmpPluginPath.exists()) {
            return false;
        }
        boolean copyForAsset = false;
        // On first launch the bundled assets may overwrite the cache. A missing cache directory
        // fails. An empty one sets copyForAsset, so assets unzip straight into it. Otherwise
        // manifest versions decide: an unreadable cache version deletes the cache and copies, an
        // unreadable asset version fails, and cache >= asset keeps the cache. Example: cache 12,
        // asset 10 returns false; cache 9, asset 10 falls through with copyForAsset false, so the
        // asset zip goes to tmp and is swapped in.
        if (CacheStore.isFirstLaunch(this.context)) {
            // 如果 cache 目录的 plugin 的版本不低于 assets 里的 plugin 的版本，则不复制 assets 的 plugin 的 manifest
            try {
                AssetManager assetManager = this.context.getAssets();
                String manifestFile = "pluginCache"
                        + File.separator
                        + plugin.getManifest();
                HFLogger.d("首次启动，则需要复制 assets 目录下的 manifest 文件：" + manifestFile);

                // File.list returns null when the path is not a readable directory, so that case
                // counts as a missing cache too.
                if (!fPluginPath.exists() || null == fPluginPath.list()) {
                    HFLogger.e(TAG, "错误: 缓存目录不存在, 解压失败");
                    return false;
                } else {
                    String[] pluginFiles = fPluginPath.list();
                    if (null != pluginFiles && 0 == pluginFiles.length) {
                        HFLogger.d(TAG, "缓存目录为空，直接解压到缓存目录");
                        copyForAsset = true;
                    } else {
                        // cache 目录存在且非空，等到对比之后再看是否复制文件
                        int cacheManifestVersion = readVersionFile(CacheStore.getPluginManifestFile(this.context, plugin));
                        int assetManifestVersion = readVersionAsset(assetManager, manifestFile);

                        if (cacheManifestVersion == -1) {
                            // cache 文件的版本号解析不了，则删除原有的文件
                            HFFileUtils.delete(pluginPath);
                            copyForAsset = true;
                        } else if (assetManifestVersion == -1) {
                            // assets 文件的版本号解析不了，则 assets 文件可能有问题，不进行复制操作
                            HFLogger.d(TAG, "assets 中的 manifest 文件读取失败，assets 缓存可能不完整。不复制缓存");
                            return false;
                        } else if (cacheManifestVersion >= assetManifestVersion) {
                            HFLogger.d(TAG, "缓存目录中的插件版本比 assets 中的新，不复制缓存");
                            return false;
                        }
                    }
                }

                // The asset manifest overwrites the cache manifest before any unzip, for both the
                // direct and the staged route.
                InputStream is = assetManager.open(manifestFile);
                String dest = CacheStore.getPluginManifestFile(this.context, plugin).getAbsolutePath();
                HFLogger.i(TAG, "复制插件" + plugin.getPluginId() + "的manifest");
                // If no target file can be produced for the manifest path, the method gives up and
                // returns false.
                File targetFile = HFFileUtils.newFileWithPath(dest);
                if (targetFile != null) {
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    fos.write(HFIOUtils.readAllBytes(is));
                    is.close();
                    fos.close();
                } else {
                    return false;
                }
            } catch (Exception e) {
                HFLogger.d(TAG, "从 assets 复制插件 " + plugin.getPluginId() + " 的 Manifest 文件失败：catch " + e);
                // This flag is reassigned by the first-launch unzip below, so on that route its
                // final value is the unzip result.
                zipSuccess = false;
            }
        }
        try {
            String unzipPath;
            // copyForAsset is true only on first launch with an empty or discarded cache. Then
            // files go straight into the live directory; otherwise they are staged in tmp.
            if (copyForAsset) {
                unzipPath = CacheStore.getPluginDir(context, plugin.getPluginId());
            } else {
                unzipPath = CacheStore.getPluginTmpDir(context, plugin.getPluginId());
            }

            File file = new File(unzipPath);
            if (!file.exists()) {
                return false;
            }

            // First launch reads <pluginId>.zip from the pluginCache folder in the app assets.
            // Later launches look for a downloaded zip of the same name on disk.
            if (CacheStore.isFirstLaunch(context)) {
                String zipPath = "pluginCache" + File.separator + plugin.getPluginId() + ".zip";
                HFLogger.d(TAG, "首次启动，从 assets 目录解压 zip 包: " + zipPath);
                AssetManager assetManager = context.getAssets();
                InputStream is = assetManager.open(zipPath);
                zipSuccess = unzip(is, unzipPath);
            } else {
                HFLogger.d(TAG, "zip 更新，将 appid.zip 解压到 temp 目录");

                boolean hasZipFile = false;
                // The directory comes from HFDeviceUtils with the name "pluginCache". If it is
                // missing or unreadable, hasZipFile stays false and the step counts as failed.
                File baseDir = HFDeviceUtils.getPluginCacheDir(context, "pluginCache");
                // listFiles 可能返回 null
                if (null != baseDir && baseDir.isDirectory() && null != baseDir.listFiles()) {
                    for (File f : baseDir.listFiles()) {
                        // Only the plugin's own package, so an id "ab" leaves "abc.zip" to "abc".
                        if (f.getName().equals(plugin.getPluginId() + ".zip")) {
                            hasZipFile = true;

                            // 把压缩包解压到目标目录
                            InputStream zis = new FileInputStream(f);
                            zipSuccess = unzip(zis, unzipPath);

                            // A zip that failed to extract is kept, so a later call can try it
                            // again.
                            if (zipSuccess) {
                                // 解压完成之后删除原来的 .zip 文件
                                f.delete();
                            }
                        }
                    }
                }

                // 如果需要解压 .zip 文件，却找不到对应的 .zip 文件，那么看作是解压失败
                if (!hasZipFile) {
                    zipSuccess = false;
                }
            }

            // Only staged files need swapping. checkSwitch is false here, so a plugin currently
            // shown in the WebView is deferred by replaceCache, which sets copy-done itself and
            // returns false. zipSuccess still reflects only the extraction.
            if (zipSuccess && !copyForAsset) {
                HFLogger.d(TAG, "替换" + plugin.getPluginId() + "插件的原有缓存");
                // 解压 zip 压缩包完成之后需要执行更新文件的操作
                boolean replaceFileSuccess = replaceCache(plugin.getPluginId(), cacheMemento, webView, false);
                if (replaceFileSuccess) {
                    CacheStore.setCopyFileDone(context, plugin.getPluginId(), true);
                }
                HFLogger.d(TAG, "解压copy文件====结束 zipSuccess=" + zipSuccess);
            }
        } catch (Exception e) {
            HFLogger.d(TAG, "解压插件" + plugin.getPluginId() + "zip包失败：catch " + e);
            zipSuccess = false;
        }

        // 解压及复制完成之后，如果 tmp 目录为空，就删除 tmp 目录
        if (ftmpPluginPath.exists() && ftmpPluginPath.isDirectory()
                && null != ftmpPluginPath.listFiles() && 0 == ftmpPluginPath.listFiles().length) {
            ftmpPluginPath.delete();
        }

        // Example: staged unzip succeeded but the swap was deferred; the result is still true, and
        // copy-done was set by replaceCache.
        return zipSuccess;
    }

    /**
     * 用 tmp 目录中解压的文件替换插件缓存
     */
    public boolean replaceCache(String pluginId, HFCachePluginManager cacheMemento, WebView webView, boolean checkSwitch) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return false;
        }

        if (null == cacheMemento) {
            HFLogger.e(TAG, "cacheMemento is null");
            return false;
        }

        // The plugin is looked up by id in the memento, independent of the manager's own plugin
        // field.
        HFCachePlugin plugin = cacheMemento.getPluginById(pluginId);

        if (null == plugin) {
            HFLogger.d(TAG, "不存在插件" + pluginId);
            return false;
        }

        HFCachePlugin preCachePlugin = cacheMemento.getPrePlugin();
        // When the plugin is the one shown in a visible WebView and checkSwitch is false, the swap
        // is postponed. Copy-done is set, false is returned, and the files stay in tmp. Passing
        // checkSwitch true forces the swap even then.
        if (null != webView && webView.isShown() && null != preCachePlugin
                && pluginId.equals(preCachePlugin.getPluginId()) && !checkSwitch) {
            // 关闭插件再去更新缓存
            HFLogger.d(TAG, pluginId + "为当前插件，等切换插件再尝试替换");
            CacheStore.setCopyFileDone(context, pluginId, true);
            return false;
        }

        // The incremental flag of the CachePlugin from tempRawInfo picks the strategy. A null
        // result means that info could not be read and nothing is moved.
        CachePlugin cachePlugin = plugin.tempRawInfo(context);

        if (null == cachePlugin) {
            HFLogger.e(TAG, "插件 " + pluginId + " manifest 读取失败");
            return false;
        }

        String targetFolder = CacheStore.getPluginDir(context, pluginId);
        String tmpFolder = CacheStore.getPluginTmpDir(context, pluginId);
        File fl = new File(targetFolder);
        File fltmp = new File(tmpFolder);
        boolean result = false;
        // Incremental: tmp contents are copied over the live folder, so files absent from the
        // update survive, and then tmp is deleted. Full: replaceFolder swaps the folders. An
        // IOException from either yields false.
        if (cachePlugin.incremental) {
            try {
                HFLogger.i(TAG, "属于增量更新, 复制覆盖文件夹");
                HFFileUtils.copyFolder(fltmp, fl);
                HFFileUtils.deleteDirectory(tmpFolder);
                result = true;
            } catch (IOException e) {
                result = false;
            }
        } else {
            try {
                HFLogger.i(TAG, "属于全量更新, 直接替换文件夹");
                result = HFFileUtils.replaceFolder(fltmp, fl);
            } catch (IOException e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * 替换插件的 Manifest 文件
     */
    public boolean replaceManifest(String pluginId, HFCachePluginManager cacheMemento) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return false;
        }

        if (null == cacheMemento) {
            HFLogger.e(TAG, "cacheMemento is null");
            return false;
        }

        HFCachePlugin plugin = cacheMemento.getPluginById(pluginId);

        if (null == plugin) {
            HFLogger.d(TAG, "不存在插件" + pluginId);
            return false;
        }

        HFLogger.i(TAG, "替换插件" + pluginId + "的 Manifest 文件");
        // The old manifest is deleted before the staged one is renamed over it. If no staged
        // manifest exists, the old one is simply removed.
        File old = CacheStore.getPluginManifestFile(context, plugin);
        File replace = CacheStore.getPluginManifestTmpFile(context, plugin);
        if (old.exists())
            old.delete();
        if (replace.exists())
            replace.renameTo(old);

        // Runs whether or not the rename succeeded, so the method returns true whenever the plugin
        // exists.
        plugin.resetRawInfo();
        plugin.setUpdated(true);

        return true;
    }

    /**
     * Any failure, including a missing file, yields -1, the value initPluginCache treats as an
     * unreadable version.
     */
    private int readVersionFile(File file) {
        try {
            return parseVersion(new FileInputStream(file));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same contract as readVersionFile, but it reads from the APK assets; a missing asset also
     * gives -1.
     */
    private int readVersionAsset(AssetManager assetManager, String file) {
        try {
            return parseVersion(assetManager.open(file));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Parses the stream as JSON into CachePlugin and reads its version string as an int: "12"
     * gives 12, while "1.2", a missing version or bad JSON gives -1. The stream is closed in every
     * case.
     */
    private int parseVersion(InputStream inputStream) {
        try {
            CachePlugin curCachePlugin = HFJson.parse(inputStream, CachePlugin.class);
            if (null != curCachePlugin && null != curCachePlugin.version) {
                return Integer.parseInt(curCachePlugin.version);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            HFIOUtils.safeClose(inputStream);
        }
        return -1;
    }

    /**
     * 获取缓存绝对路径
     */
    public String resolveCachePath(String url) {
        // Example: with scheme-stripped webroot "host/app/" and URL "host/app/js/a.js?v=1", the
        // query is dropped and the text after the first "host/app/" is kept, giving <cache
        // dir>/js/a.js. A URL not containing the webroot yields null.
        if (null == plugin) {
            HFLogger.e(TAG, "Current plugin is null");
            return null;
        }
        String hostWebroot = plugin.getHostWebroot();
        String cleanUrl = CacheStore.stripScheme(url);
        String ret = null;
        cleanUrl = CacheStore.stripQueryAndFragment(cleanUrl);
        String normStr = CacheStore.stripScheme(hostWebroot);
        if (cleanUrl.contains(normStr)) {
            ret = HFDeviceUtils.getPluginCacheDir(context, plugin.getPluginId()).getAbsolutePath() + File.separator + cleanUrl.substring(cleanUrl.indexOf(normStr) + normStr.length());
        }
        return ret;
    }

    /**
     * 创建父目录
     */
    public void ensureParentDir(String file) {
        // Example: "a/b/c.txt" creates "a/b". Only '/' is treated as a separator, and a path with
        // none is created whole as a directory. The mkdirs result is ignored.
        int index = file.lastIndexOf('/');
        if (index != -1) {
            file = file.substring(0, index);
        }
        new File(file).mkdirs();
    }

    /**
     * Extracts entries one at a time from the stream into toFolderPath. It returns true or throws
     * IOException, and always closes the given stream.
     */
    public static boolean unzip(InputStream is, String toFolderPath) throws IOException {

        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {
            zis = new ZipInputStream(is);
            ZipEntry entry;
            // The 256-byte buffer only sets the chunk size for each copy loop; entries of any
            // length are copied.
            byte[] buffer = new byte[256];
            while ((entry = zis.getNextEntry()) != null) {
                String fileName = entry.getName();

                // The suffix is cut at its first occurrence, e.g. "app.js.encrypted" becomes
                // "app.js". The entry bytes are written unchanged.
                if (fileName.endsWith(".encrypted")) {
                    fileName = fileName.substring(0, fileName.indexOf(".encrypted"));
                }
                // Any entry name containing "../" is skipped without being written.
                if (fileName.contains("../")) {
                    continue;
                }

                File newFile = HFFileUtils.newFileWithPath(toFolderPath + "/" + fileName);
                // Entries whose target cannot be created, or whose target is an existing
                // directory, are skipped.
                if (null == newFile || newFile.isDirectory()) {
                    zis.closeEntry();
                    continue;
                }

                // One output stream per entry, closed after each. The finally block closes
                // whichever stream was open if a copy throws.
                fos = new FileOutputStream(newFile);
                int len;
                while ((len = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }

                zis.closeEntry();
                fos.close();
            }
        } finally {
            HFIOUtils.safeClose(is);
            HFIOUtils.safeClose(zis);
            HFIOUtils.safeClose(fos);
        }
        return true;
    }

}
