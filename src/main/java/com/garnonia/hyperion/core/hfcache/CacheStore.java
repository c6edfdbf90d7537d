/*
 * Keeps offline-cache state for the plugins and provides helpers that locate and read their files.
 * Flags live in one private SharedPreferences file: app-wide keys (last version code, first
 * launch, pending hot update) and per-plugin keys formed by appending the plugin id to a prefix.
 * Directory helpers create the plugin and temp folders on demand. Manifest helpers name the
 * manifest and its .tmp copy under the root cache dir, and read or write plugin manifests as JSON
 * encrypted with AES under the plugin's key. String helpers normalise paths and URLs for
 * comparison.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfcache.bean.CacheManifest;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfcache.model.Manifest;
import com.garnonia.hyperion.core.hfcache.model.ManifestPlugin;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hfendecrypt.MD5Coder;
import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 配置文件.
 */
public class CacheStore {

    private static final String TAG = CacheStore.class.getSimpleName();

    /**
     * 保存设置信息的文件名.
     */
    private static final String PREFS_FILE = "pa_manifest_cache";
    /**
     * Keys ending in an underscore are per-plugin prefixes: for plugin id p1, IS_COPY_FILE_DONE
     * becomes isCopyFileDone_p1. The others are single app-wide keys.
     */
    private static final String LAST_VERSION_CODE = "lastVersionCode";
    private static final String IS_FIRST_LAUNCH = "is_first_launch_";
    private static final String HAS_CHECK_UPDATE = "has_check_update_";
    private static final String INIT_TIMEOUT = "init_timeout_";
    private static final String CHECK_UPDATE_TIMEOUT = "check_update_timeout_";
    private static final String IS_COPY_FILE_DONE = "isCopyFileDone_";
    private static final String HAS_UN_APPLIED_UPDATE = "has_un_applied_update_";

    /**
     * Returns null for a null context. The getters in this class call methods straight on the
     * result, so they require a non-null context.
     */
    public static SharedPreferences getPrefs(Context context, String filename) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return null;
        }
        return context.getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    public static void setLastVersionCode(Context context, int lastVersionCode) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(LAST_VERSION_CODE, lastVersionCode);
        // apply() writes to disk asynchronously, while later reads through the same prefs see the
        // new value at once.
        editor.apply();
    }

    public static int getLastVersionCode(Context context) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
        }
        // Defaults to 0 when never stored, so any installed version code above 0 counts as an
        // upgrade in CacheInitializer.initCache.
        return getPrefs(context, PREFS_FILE).getInt(LAST_VERSION_CODE, 0);
    }

    public static int getAppVersionCode(Context context) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return 0;
        }
        int currentVersionCode = 0;
        PackageInfo packageInfo;
        try {
            // Uses the int versionCode. If the package lookup fails, the exception is logged and 0
            // is returned.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            currentVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            HFLogger.i(TAG, e.toString());
        }

        return currentVersionCode;
    }

    public static boolean isFirstLaunch(Context context) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
        }
        // Defaults to true, so a fresh install counts as a first launch until the flag is stored
        // as false.
        return getPrefs(context, PREFS_FILE).getBoolean(IS_FIRST_LAUNCH, true);
    }

    public static void setFirstLaunch(Context context, boolean isFirstLaunch) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
        }
        SharedPreferences.Editor editor = getPrefs(context, PREFS_FILE).edit();
        editor.putBoolean(IS_FIRST_LAUNCH, isFirstLaunch);
        editor.apply();
    }

    public static boolean hasCheckedUpdate(Context context, String pluginId) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
        }
        // Unlike the other per-plugin flags, this one defaults to true when the key is absent.
        return getPrefs(context, PREFS_FILE).getBoolean(HAS_CHECK_UPDATE + pluginId, true);
    }

    public static void setHasCheckedUpdate(Context context, String pluginId, boolean value) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putBoolean(HAS_CHECK_UPDATE + pluginId, value);
                editor.apply();
            }

        }
    }

    public static boolean isInitTimeout(Context context, String pluginId) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, PREFS_FILE).getBoolean(INIT_TIMEOUT + pluginId, false);
    }

    public static void setInitTimeout(Context context, String pluginId, boolean value) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(INIT_TIMEOUT + pluginId, value);
                editor.apply();
            }
        }
    }

    /**
     * Defaults to false, like the init timeout flag.
     */
    public static boolean isCheckUpdateTimeout(Context context, String pluginId) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, PREFS_FILE).getBoolean(CHECK_UPDATE_TIMEOUT + pluginId, false);
    }

    public static void setCheckUpdateTimeout(Context context, String pluginId, boolean value) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(CHECK_UPDATE_TIMEOUT + pluginId, value);
                editor.apply();
            }
        }
    }

    /**
     * Defaults to false, so a plugin that was never recorded counts as not copied.
     * CacheInitializer clears this flag before each unzip.
     */
    public static boolean isCopyFileDone(Context context, String pluginId) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
        }
        return getPrefs(context, PREFS_FILE).getBoolean(IS_COPY_FILE_DONE + pluginId, false);
    }

    public static void setCopyFileDone(Context context, String pluginId, boolean copyFileDone) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return;
        }
        // The setters open the prefs file directly rather than through getPrefs, and return early
        // on a null context.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(IS_COPY_FILE_DONE + pluginId, copyFileDone);
                editor.apply();
            }
        }
    }

    /**
     * 判断插件缓存包是否已经下载，且可用.
     */
    public static boolean isPluginCached(Context context, HFCachePlugin plugin) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
        }
        // getPluginTmpDir creates the temp dir if it is missing, so the checks that decide the
        // result are a non-empty listing and an existing .tmp manifest. plugin must not be null.
        String pluginCacheDir = getPluginTmpDir(context, plugin.getPluginId());
        File dir = new File(pluginCacheDir);
        File manifest = getPluginManifestTmpFile(context, plugin);
        return dir.exists() && 0 != dir.list().length && manifest.exists();
    }

    /**
     * 判断是否有未完成的热更新.
     *
     * @return 有则为true
     */
    public static boolean hasUnAppliedUpdate(Context context) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
        }
        // One app-wide key, not per plugin. When it is true, CacheInitializer re-unpacks all
        // plugins even if every copy-done flag is set.
        return getPrefs(context, PREFS_FILE).getBoolean(HAS_UN_APPLIED_UPDATE, false);
    }

    /**
     * 设置是否还有未完成的热更新.
     */
    public static void setHasUnAppliedUpdate(Context context, boolean hasUnAppliedUpdate) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAS_UN_APPLIED_UPDATE, hasUnAppliedUpdate);
        editor.apply();
    }

    /**
     * 获取插件解压临时目录.
     * 如果不存在，则创建.
     *
     * @return 路径
     */
    public static String getPluginTmpDir(Context context, String pluginId) {

        // The temp dir is the plugin cache dir named after the plugin id plus _tmp, e.g. p1_tmp
        // for p1.
        File dir = HFDeviceUtils.getPluginCacheDir(context, pluginId + "_tmp");
        if (!dir.exists() && !dir.isDirectory()) {
            // A failed mkdirs is only logged and the path is returned anyway, so callers cannot
            // assume the dir exists.
            if (dir.mkdirs()) {
                HFLogger.d("创建文件夹成功：", dir.getPath());
            } else {
                HFLogger.e("创建文件夹失败：", dir.getPath());
            }
        }

        return dir.getAbsolutePath();
    }

    /**
     * 获取插件目录.
     * 如果不存在，则创建.
     *
     * @return 路径
     */
    public static String getPluginDir(Context context, String pluginId) {

        // Same create-on-demand rule as getPluginTmpDir, but under the bare plugin id.
        File rootDir = HFDeviceUtils.getPluginCacheDir(context, pluginId);
        if (!rootDir.exists() && !rootDir.isDirectory()) {
            if (rootDir.mkdirs()) {
                HFLogger.d("创建文件夹成功：", rootDir.getPath());
            } else {
                HFLogger.e("创建文件夹失败：", rootDir.getPath());
            }
        }

        return rootDir.getAbsolutePath();
    }

    /**
     * 获取文件路径中最后一个 / 之后的字符串
     * （/d/e/f.html -> /f.html）
     *
     * @param path  文件路径
     * @return 最后一个 / 及之后的字符串，路径中没有 / 时返回 null
     */
    public static String getPathSuffix(String path) {
        // A null path gives an empty string, while a path with no slash, such as f.html, gives
        // null, so callers must handle both.
        if (null == path) {
            return "";
        }
        int lastIndex = path.lastIndexOf('/');
        return -1 == lastIndex ? null : path.substring(lastIndex);
    }

    /**
     * 拼接路径，只添加一个 /
     * （/a/b/c/ + /d/e/f.html -> /a/b/c/d/e/f.html）
     */
    public static String joinPath(String root, String leaf) {
        if (null == root || null == leaf) {
            return "";
        }
        String file;
        // Exactly one slash joins the parts: a/ + /b and a + /b both give a/b, and a + b also
        // gives a/b. A null part gives an empty string.
        if (root.endsWith("/")) {
            file = leaf.startsWith("/") ? root + leaf.substring(1) : root + leaf;
        } else {
            file = leaf.startsWith("/") ? root + leaf : root + "/" + leaf;
        }
        return file;
    }

    /**
     * 去掉URL中协议头
     * <p>
     * 如：https://host/path -- host/path
     * host/path -- host/path
     */
    public static String stripScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String schemeSeparator = "://";
        int indexOfSchemeSeparator = url.indexOf(schemeSeparator);
        int lengthOfSchemeSeparator = schemeSeparator.length();

        if (indexOfSchemeSeparator > 0) {
            return url.substring(indexOfSchemeSeparator + lengthOfSchemeSeparator);
        }
        return url;
    }

    public static String stripQueryAndFragment(String original) {
        // original must not be null. It is cut at the first '?' or '#': "p?q#f" and "p#f?q" give "p".
        int queryIdx = original.indexOf('?');
        int fragmentIdx = original.indexOf('#');
        if (queryIdx > -1 && (fragmentIdx == -1 || queryIdx < fragmentIdx)) {
            return original.substring(0, queryIdx);
        } else if (fragmentIdx > -1) {
            return original.substring(0, fragmentIdx);
        }
        return original;
    }

    public static boolean urlStartsWith(String url, String prefix) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(prefix)) {
            String _url = stripScheme(url);
            String _prefix = stripScheme(prefix);
            return _url.startsWith(_prefix);
        } else {
            return false;
        }
    }

    public static boolean isNonWebUrl(String url) {
        return !url.startsWith("http:")
                && !url.startsWith("https:")
                && !url.startsWith("about:")
                && !url.startsWith("javascript:");
    }

    /**
     * When shortMd5 yields an empty or null value, it is logged and still returned, so callers
     * must check it.
     */
    public static String getFileMd5(String filePath) {
        File file = new File(filePath);
        String md5 = MD5Coder.shortMd5(file);
        if (TextUtils.isEmpty(md5)) {
            HFLogger.e(TAG, "获取文件 " + file.getAbsolutePath() + " 的 MD5 失败：");
        }
        return md5;
    }

    /**
     * 根据 插件信息 获取 Manifest 文件.
     *
     * @return Manifest 文件
     */
    public static File getPluginManifestFile(Context context, HFCachePlugin plugin) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return null;
        }
        if (null != plugin) {
            // The manifest name comes from the plugin config and resolves under the shared root
            // cache dir, not under the plugin's own folder.
            File root = HFDeviceUtils.getPluginRootCacheDir(context);
            return new File(root, plugin.getManifest());
        }
        return null;
    }

    /**
     * 根据 插件信息 获取 Manifest 临时文件.
     *
     * @return Manifest 文件
     */
    public static File getPluginManifestTmpFile(Context context, HFCachePlugin plugin) {
        if (null == context) {
            HFLogger.e(TAG, "context is null");
            return null;
        }
        if (null != plugin) {
            File root = HFDeviceUtils.getPluginRootCacheDir(context);
            // Same path as getPluginManifestFile with .tmp added, e.g. m.data becomes m.data.tmp.
            // This is the file isPluginCached checks.
            return new File(root, plugin.getManifest() + ".tmp");
        }
        return null;
    }

    /**
     * 判断所有插件是否已缓存且可用.
     *
     * @return 所有插件已缓存且可用则返回true
     */
    public static boolean isAllPluginsCached(Context context, HFCachePluginManager cacheMemento) {
        if (null == context) {
            HFLogger.e(TAG, "Context is null");
            return false;
        } else if (null == cacheMemento) {
            HFLogger.e(TAG, "CacheMemento is null");
            return false;
        }
        // Every plugin id is checked with no early exit, and an empty id list yields true.
        boolean result = true;
        for (String pluginId : cacheMemento.getPluginIds()) {
            if (!isCopyFileDone(context, pluginId)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 读取插件清单文件并返回Plugin信息
     *
     * @param pluginManifest 清单文件 Manifest.data
     */
    public static CachePlugin readPluginManifest(HFCachePlugin plugin, File pluginManifest) {
        if (null == plugin) {
            HFLogger.e(TAG, "Plugin config is null.");
            return null;
        }
        // Reverses writePluginManifest: the whole file is read as UTF-8, decrypted with the plugin
        // key, then parsed in either manifest format.
        try {
            FileInputStream fis = new FileInputStream(pluginManifest);
            String rawPluginInfoWrapper = new String(HFIOUtils.readAllBytesAndClose(fis), "UTF-8");
            String rawPluginInfo = AESCoder.decrypt(rawPluginInfoWrapper, plugin.getPluginKey());
            CachePlugin cachePlugin = parseCachePlugin(rawPluginInfo);
            // A parse result with no pluginId is treated as unreadable, the same as a failure.
            if (cachePlugin == null || TextUtils.isEmpty(cachePlugin.pluginId)) {
                return null;
            }
            return cachePlugin;
        } catch (Exception e) {
            HFLogger.e(TAG, plugin.getPluginId() + "：Manifest文件解析失败。密码可能错误，或文件格式有问题");
            HFLogger.e(TAG, e);
            return null;
        }
    }

    public static void writePluginManifest(CachePlugin cachePlugin, HFCachePlugin plugin, File pluginManifest) {
        if (null == plugin) {
            HFLogger.e(TAG, "Plugin config is null.");
            return;
        }
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // The plugin is serialised to JSON in the CachePlugin layout, encrypted with the
            // plugin key and written as UTF-8, the form readPluginManifest expects.
            String pluginInfo = HFJson.serialize(cachePlugin);
            HFLogger.d(TAG, "plugin info : " + pluginInfo);
            String encryptInfo = AESCoder.encrypt(pluginInfo, plugin.getPluginKey());
            HFLogger.d(TAG, "encrypted plugin info : " + encryptInfo);
            fos = new FileOutputStream(pluginManifest);
            bos = new BufferedOutputStream(fos);
            assert encryptInfo != null;
            bos.write(encryptInfo.getBytes("UTF-8"));
            // Runs only after write returns. On an IOException the raw info is left as it was.
            plugin.resetRawInfo();
        } catch (IOException e) {
            // Only IOException is handled here; other exceptions propagate to the caller.
            HFLogger.e(TAG, "write plugin manifest failed :" + cachePlugin.pluginId);
            HFLogger.e(TAG, e);
        } finally {
            // The buffered stream is closed first so its buffered bytes are flushed into fos
            // before fos closes.
            HFIOUtils.safeClose(bos);
            HFIOUtils.safeClose(fos);
        }
    }

    /* module compat begin */
    /**
     * 兼容新老两种格式的 manifest 文件
     *
     * @see com.garnonia.hyperion.core.hfcache.model.Manifest
     * @see com.garnonia.hyperion.core.hfcache.bean.CacheManifest
     *
     * @param data 离线包解压出来的 manifest 数据
     */
    public static CacheManifest parseCacheManifest(String data) throws Exception{
        // A top-level data key marks the Manifest layout, which is converted with toCacheManifest.
        // Otherwise the JSON is parsed directly as a CacheManifest. Input that is not a JSON
        // object throws.
        if (new JSONObject(data).has("data")) {
            return HFJson.parse(data, Manifest.class).toCacheManifest();
        }
        return HFJson.parse(data, CacheManifest.class);
    }

    /**
     * 兼容新老两种格式的 plugin 文件
     *
     * @see com.garnonia.hyperion.core.hfcache.model.ManifestPlugin
     * @see com.garnonia.hyperion.core.hfcache.bean.CachePlugin
     *
     * @param data 离线包解压出来的 plugin manifest 数据
     */
    public static CachePlugin parseCachePlugin(String data) throws Exception{
        // Same switch for plugins: a top-level pluginStructure key selects ManifestPlugin and its
        // toCachePlugin conversion.
        if (new JSONObject(data).has("pluginStructure")) {
            return HFJson.parse(data, ManifestPlugin.class).toCachePlugin();
        }
        return HFJson.parse(data, CachePlugin.class);
    }
    /* module compat end */
}
