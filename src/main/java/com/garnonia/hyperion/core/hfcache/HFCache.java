/*
 * Intercepts WebView resource requests for URLs that belong to a registered plugin. When the
 * file's MD5 matches the plugin manifest it answers from the local cache file; otherwise it
 * downloads the resource into the plugin's cache directory and answers from that. loadUrl and
 * postUrl decide whether a navigation goes straight to the web view or through loadManifestCache.
 * On a switch to an auto-update plugin, loadManifestCache starts a background PluginPreloadTask
 * that waits for the manifest and then calls checkUpdate. shouldInterceptRequest can block its
 * thread, polling every 100 ms, until a block-mode plugin's copy and update check finish or time
 * out. The fields hfPlugin, prePlugin, blockingPlugin, pluginStorage and webView carry state
 * between these calls, and update, download and replace work goes to the HFUpdateManager
 * singleton.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.interfaces.CacheStatusListener;
import com.garnonia.hyperion.core.hfcache.interfaces.CacheUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheWebViewInterface;
import com.garnonia.hyperion.core.hfcache.manager.HFUpdateManager;
import com.garnonia.hyperion.core.hfcache.manager.PluginCacheManager;
import com.garnonia.hyperion.core.hfcache.model.FetchManifestPlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadClient;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFAppUtils;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 拦截 WebView 请求：url 属于某个插件且本地缓存文件可用（按 Manifest 的 MD5 检验）时使用本地文件响应，
 * 否则走网络请求并把内容保存到插件的缓存目录下。
 */
public class HFCache {
    private static final String logTag = HFCache.class.getSimpleName();

    /**
     * Built-in manifest addresses. getUpdateServer falls back to the first in debug mode and to
     * the second otherwise, but only while no explicit server has been set.
     */
    public static final String updateServer_STG = "http://203.0.113.10:13080/dmz/aopcore_dmz/manifest.mf";
    public static final String updateServer_PRD = "http://cms.example/dmz/aopcore_dmz/manifest.mf";
    private Context context;

    /**
     * Registry of the added plugins. It stays null when the constructor received a null context.
     */
    private HFCachePluginManager cacheMemento;

    /**
     * Cache manager of the plugin whose resource is being served. shouldInterceptRequest and
     * syncPluginStorage repoint it, and loadCachedResponse and the path lookups read whatever it
     * currently holds.
     */
    private PluginCacheManager pluginStorage;

    /**
     * Overwritten for every known plugin in checkUpdate's loop, so afterwards it holds the
     * manifest of the last plugin processed, or null if that one failed to parse.
     */
    private CachePlugin manifestPlugin;
    private String appName;
    /**
     * Last non-empty url passed to loadUrlInternal, stored even when the url belongs to no plugin.
     */
    private String recentUrl;
    /**
     * Plugin of the last url passed to loadUrlInternal. It is null when that url matched no plugin
     * or after resetCurrentPlugin.
     */
    private HFCachePlugin hfPlugin;
    /**
     * Shared across concurrent shouldInterceptRequest calls, so a waiting call can notice that
     * another call has started waiting for a different plugin.
     */
    private HFCachePlugin blockingPlugin; // 用来记录当前阻塞等待的插件
    /**
     * Plugin of the last cached load. loadManifestCache compares against it so the preload and
     * update check start only when the plugin changes.
     */
    private HFCachePlugin prePlugin;
    /**
     * Handles online plugins. loadUrl and postUrl bypass the cache for urls it owns, and
     * shouldInterceptRequest offers every request to it first.
     */
    private HFCacheManifestLoader pluginHelper;

    private HFCacheCheckUpdateListener checkUpdateListener;
    private CacheStatusListener downloadUpdateListener;
    private CacheUpdateListener checkReplaceListener;

    private boolean debug = false;
    /**
     * Explicit update server. When non-null it overrides the debug and release defaults.
     */
    private String updateServer;
    private HFHttpClient httpClient;
    /**
     * The view last seen by shouldInterceptRequest. It stays null until the first intercepted
     * request or after clearWebview, and checkReplace uses its visibility.
     */
    private WebView webView;

    // 历史兼容的该构造方法
    @Deprecated
    public HFCache(Context context) {
        // Takes the app name from the application and passes no HTTP client, so getHttpClient
        // creates one on first use.
        this(context, HFAppUtils.getAppName(context), null);
    }

    @Deprecated
    public HFCache(String appName, Context context) {
        this(context, appName, null);
    }

    /**
     * With a null context it returns immediately and leaves every field unset. initCache detects
     * this through its null checks and only logs.
     */
    public HFCache(Context context, String appName, HFHttpClient httpClient) {
        if (null == context) {
            HFLogger.e(logTag, "context 为空。HFCache 缓存机制启动失败！");
            return;
        }
        // Keeps the application context rather than the caller's context, so a short-lived context
        // passed in is not retained here.
        this.context = context.getApplicationContext();
        this.cacheMemento = new HFCachePluginManager(context, this);
        this.appName = appName;
        this.pluginHelper = new HFCacheManifestLoader(this);
        // May be null. getHttpClient lazily creates a client in that case.
        this.httpClient = httpClient;
    }

    /**
     * 设置调试模式
     * 
     * @param debug
     *            boolean值真或假
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
        // Re-publishes the resolved server because switching debug changes the default address
        // whenever no explicit server was set.
        HFUpdateManager.getInstance().setUpdateServer(getUpdateServer());
    }

    /**
     * 设置更新服务器地址，未设置时调试模式使用 updateServer_STG，否则使用 updateServer_PRD
     *
     * @param url
     *            检查更新的地址
     */
    public synchronized void setUpdateServer(String url) {
        this.updateServer = url;
        HFUpdateManager.getInstance().setUpdateServer(getUpdateServer());
    }

    /**
     * An explicit server always wins. Otherwise debug picks STG and release picks PRD. Calling
     * setUpdateServer(null) therefore reverts to the default for the current debug flag.
     */
    String getUpdateServer() {
        if (null != updateServer) {
            return updateServer;
        }
        return debug ? updateServer_STG : updateServer_PRD;
    }

    public void addHFCachePlugin(HFCachePlugin plugin) {
        this.cacheMemento.addPlugin(plugin);
    }

    public void delHFCachePlugin(HFCachePlugin plugin) {
        this.cacheMemento.removePlugin(plugin);
    }

    /**
     * 销毁 hfcache，清理插件
     */
    public void destroy() {
        // Only the plugin registry is cleared. Listeners, the current plugin and the web view
        // reference stay as they were.
        cacheMemento.clearPlugins();
    }

    /**
     * 初始化缓存
     */
    public void initCache() {
        initCache(null);
    }

    /**
     * Runs pending replacements for all registered plugins before handing off to CacheInitializer.
     * It passes the current webView, which is null until shouldInterceptRequest has run.
     */
    public void initCache(HFCacheUnzipCacheListener listener) {
        if (null == context) {
            HFLogger.e(logTag, "mContext is null");
            return;
        }
        if (null == cacheMemento) {
            HFLogger.e(logTag, "mCacheMemento is null");
            return;
        }
        // Uses all=false, so a plugin whose page the visible WebView is showing is skipped and
        // reported with failure code -3.
        checkReplace(cacheMemento.getPluginIds());

        CacheInitializer.initCache(context, cacheMemento, webView, listener);
    }

    /**
     * 加载一个url的统一接口函数
     * 
     * @param webView
     *            需要加载该 url 的 webview
     * @param url
     * @param useCache
     *            是否启用插件缓存。true是，false否
     * @see com.garnonia.hyperion.core.hfcache.interfaces.HFCacheWebViewInterface
     */
    public void loadUrl(HFCacheWebViewInterface webView, String url, boolean useCache) {
        // Urls owned by an online plugin are loaded directly with GET (method 0) and never go
        // through the plugin cache.
        if (pluginHelper.hasPlugin(url)) {
            loadOrPost(webView, url, null, 0);
            return;
        }
        if (null != cacheMemento) {
            HFCachePlugin recentPlugin = cacheMemento.getHFPlugin();
            HFCachePlugin plugin = cacheMemento.findPluginByUrl(url);

            // Replacement runs when there is no recent plugin, or when the url belongs to a
            // different plugin than the recent one. A url that matches no plugin while a recent
            // plugin exists triggers nothing, because plugin is null.
            if (null == recentPlugin || null != plugin && !plugin.getPluginId().equals(recentPlugin.getPluginId())) {
                // 切换到其他插件时，检查完成当前插件的替换
                checkReplaceRecentPlugin();
            }
        }
        loadUrlInternal(webView, url, null, useCache, 0);
    }

    /**
     * 以POST方式加载url，url属于在线插件时直接使用webview原生的方法加载
     * 
     * @param webView
     *            WebView 对象
     * @param url
     *            需要加载的url地址
     * @param useCache
     *            是否启用插件缓存
     * @param postData
     *            POST加载方式下的数据
     */
    public void postUrl(HFCacheWebViewInterface webView, String url, boolean useCache, byte[] postData) {
        // Unlike loadUrl, the POST path does not finish a pending replacement when the plugin
        // changes.
        if (pluginHelper.hasPlugin(url)) {
            loadOrPost(webView, url, postData, 1);
            return;
        }
        loadUrlInternal(webView, url, postData, useCache, 1);
    }

    /**
     * 重置当前Plugin变量
     */
    public void resetCurrentPlugin() {
        this.hfPlugin = null;
    }

    /**
     * 是否拦截该url并使用缓存文件返回响应
     * 
     * @param view
     *            WebView
     * @param url
     *            到请求的url
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        this.webView = view;
        // The online-plugin helper gets the first chance, and any response it returns skips all
        // local cache handling.
        WebResourceResponse response = pluginHelper.loadCachedResponse(webView, url);
        if (response != null) return response;

        if (!cacheMemento.isEnabled()) {
            HFLogger.i(logTag, "系统不支持缓存，直接在线请求：" + url);
            return null;
        }
        // Recovers a context from the view when the constructor got none, but only after
        // cacheMemento has already been used above.
        if (context == null) {
            context = view.getContext().getApplicationContext();
        }
        // Only views implementing HFCacheWebViewInterface are served from the cache. Any other
        // view loads the url online.
        if (!(view instanceof HFCacheWebViewInterface)) {
            HFLogger.i(logTag, "非HFCacheWebViewInterface,直接在线请求：：" + url);
            return null;
        }
        // 确认url是否存在于某个插件中
        HFCachePlugin hfplugin = cacheMemento.findPluginByUrl(url);
        if (null == hfplugin) {
            HFLogger.i(logTag, "当前url不处于任何插件，直接在线请求：" + url);
            return null;
        }

        // url 非可缓存后缀列表中的格式, 则直接在线请求
        if (!hfplugin.isInterceptUrlFiles(url)) {
            HFLogger.i(logTag, "非可缓存格式，直接在线请求：" + url);
            return null;
        }
        // The url with its scheme, query and fragment stripped. It is the key for the manifest MD5
        // lookup and the cache path in the MD5 branch. The other branches resolve the path from
        // the full url instead.
        String uri = CacheStore.stripQueryAndFragment(CacheStore.stripScheme(url));

        // 不属于站点内链接，直接在线请求
        if (!CacheStore.urlStartsWith(url, hfplugin.getHostWebroot())) {
            HFLogger.i(logTag, "不属于站点内链接，直接在线请求：" + url);
            return null;
        }

        // 更新pluginStorage为当前的
        pluginStorage = cacheMemento.getPluginManager(hfplugin.getPluginId());

        boolean isUpdated = false;
        // Starts from the persisted check state, so a non-blocking plugin that has already
        // finished a check skips the network-only branch below.
        boolean isChecked = CacheStore.hasCheckedUpdate(context, hfplugin.getPluginId());

        // 只有同步模式才会进入此代码块, 决定是否需要等待初始化/检查更新结束
        if (hfplugin.isBlockMode()) {
            // Milliseconds waited so far. It is reset whenever another plugin takes over the wait.
            long pluginTimeout = 0;
            while (true) {
                String pluginId = hfplugin.getPluginId();
                String hostWebroot = hfplugin.getHostWebroot();
                // 插件缓存复制完成
                if (CacheStore.isCopyFileDone(context, pluginId)) {
                    if (hfplugin.isUpdated()) {
                        isUpdated = true;
                        CacheStore.setInitTimeout(context, pluginId, false);
                    }
                    // 离线情况下，用户允许优先使用离线插件或者是本地页面，则终止等待
                    if (!HFDeviceUtils.isNetworkAvailable(context)
                            && (hfplugin.isOfflineEnable() || CacheStore.isNonWebUrl(hostWebroot))) {
                        isChecked = true;
                        isUpdated = true;
                        CacheStore.setInitTimeout(context, pluginId, false);
                    }
                }
                // 插件已完成检查更新
                if (CacheStore.hasCheckedUpdate(context, pluginId)) {
                    isChecked = true;
                    CacheStore.setCheckUpdateTimeout(context, pluginId, false);
                }
                // For example, with initTimeout 3000 and loadTimeout 0 the second group is always
                // true, so the call waits only for the copy to finish or for 3000 ms.
                if ((isUpdated || hfplugin.getInitTimeout() <= 0 || CacheStore.isAllPluginsCached(context, cacheMemento) || CacheStore.isInitTimeout(context, pluginId))
                        && (isChecked || hfplugin.getLoadTimeout() <= 0 || CacheStore.isCheckUpdateTimeout(context, pluginId))) {
                    break;
                }

                try {
                    HFLogger.i(logTag, "等待资源准备就绪..." + "(" + pluginTimeout + "ms,Max:" + hfplugin.getInitTimeout() + "ms)");
                    // Sleeps on the thread that delivered the request, so this request is held
                    // back for the whole wait.
                    Thread.sleep(100);
                    pluginTimeout += 100;
                    
                    if (null == blockingPlugin) {
                        blockingPlugin = hfplugin;
                    }

                    // If a concurrent call has made blockingPlugin a different plugin, this call
                    // reclaims it. It repoints pluginStorage and restarts its flags and timer from
                    // zero.
                    if (!blockingPlugin.getPluginId().equals(pluginId)) {
                        HFLogger.i(logTag, "发生插件更换，退出当前插件");
                        blockingPlugin = hfplugin;
                        pluginStorage = cacheMemento.getPluginManager(pluginId);
                        // reset
                        isUpdated = false;
                        isChecked = false;
                        pluginTimeout = 0;
                        continue;
                    }

                    HFLogger.i(logTag,"isLocal:"+ (CacheStore.isNonWebUrl(hostWebroot))+",root:"+hostWebroot);
                    // Web plugins have two limits checked with a strict > after each 100 ms step.
                    // With initTimeout 3000, an unfinished copy is flagged at 3100 ms. With
                    // loadTimeout 5000, an unfinished check is flagged at 5100 ms. Both flags are
                    // persisted so later requests stop waiting at once.
                    if (!CacheStore.isNonWebUrl(hostWebroot)) {
                        if(!CacheStore.isCopyFileDone(context, pluginId) && hfplugin.getInitTimeout() > 0 && pluginTimeout > hfplugin.getInitTimeout()){
                            HFLogger.i(logTag, pluginId + "插件缓存初始化超时");
                            CacheStore.setInitTimeout(context, pluginId, true);
                            break;
                        }
                        if (hfplugin.getLoadTimeout() > 0 && pluginTimeout > hfplugin.getLoadTimeout()) {
                            HFLogger.i(logTag, pluginId + "检查更新超时");
                            CacheStore.setCheckUpdateTimeout(context, pluginId, true);
                            break;
                        }
                    } else {
                        // 本地页面等待超时则返回空白
                        if (pluginTimeout > hfplugin.getInitTimeout()) {
                            return emptyResponse();
                        }
                    }

                } catch (InterruptedException ex) {
                    // An interrupt is only printed, and polling continues.
                    ex.printStackTrace();
                }
            }
        }

        WebResourceResponse networkResponse = null;
        // 未完成更新检查且非本地链接
        if (!isChecked && !CacheStore.isNonWebUrl(url)) {
            HFLogger.i(logTag, "未完成更新检查，走网络请求:" + url);
            String webCachePath = pluginStorage.resolveCachePath(url);
            if (webCachePath != null) {
                final File file = new File(webCachePath);
                networkResponse = loadNetworkResponse(url, file);
            }
            return networkResponse;
        }

        String md5 = hfplugin.md5ForFilePath(context, uri);
        // 先比较md5值，再决定在线或者本地，如果md5值能够匹配上，就直接使用本地，否则走在线
        // 1 如果文件的MD5存在，且文件也存在，并且比较md5相等，如果不相等走网络请求下载文件。
        // 2 如果文件存在,且文件的MD5不存在, 走本地
        // 3 如果文件不存在，走网络请求下载文件
        if (md5 != null) { // 获取做缓存功能的绝对路径
            // In this branch the cache path comes from the stripped uri, while the other branches
            // resolve it from the full url.
            String abspath = pluginStorage.resolveCachePath(uri);
           
            if (abspath != null) {
                final File file = new File(abspath);
                // 获取绝对路径是否存在文件
                if (file.exists()) {
                    String realMd5 = CacheStore.getFileMd5(abspath);
                    if (md5.equals(realMd5)) {
                        HFLogger.i(logTag, "文件 " + abspath + " MD5检验成功！直接加载本地资源");
                        return loadCachedResponse(url, file);
                    } else {
                        // On an MD5 mismatch a web resource is downloaded again over the cached
                        // file. A local one falls through to the blank response at the end.
                        if(!CacheStore.isNonWebUrl(url)){
                            HFLogger.i(logTag, "文件 " + abspath + " MD5检验失败(local:" + realMd5 + "; manifest: " + md5 + ")，走网络请求");
                            return loadNetworkResponse(url, file);
                        }
                    }
                } else {
                    if(!CacheStore.isNonWebUrl(url)){
                        // 自动创建本地目录，去请求，下载下来保存到本地
                        pluginStorage.ensureParentDir(abspath);
                        HFLogger.i(logTag, "没找到本地对应的缓存文件，走网络请求" );
                        return loadNetworkResponse(url, file);
                    }
                }
            }
        } else {
            // Manifest 中没有该文件的MD5：本地有缓存文件则返回，否则非本地链走网络请求，本地链返回空白
            String actualFilePath = pluginStorage.resolveCachePath(url);
            if(actualFilePath != null) {
                final File file = new File(actualFilePath);
                if (file.exists()) {
                    return loadCachedResponse(url, file);
                }else if(!CacheStore.isNonWebUrl(url)){
                    HFLogger.i(logTag, "没找到 Manifest 文件对应的条目 ，走网络请求:" + uri);
                    return loadNetworkResponse(url, file);
                }
            }
        }
        // Local urls cannot be fetched online, so they always get a blank page instead of null.
        if (CacheStore.isNonWebUrl(url)) {
            HFLogger.i(logTag, "没找到 Manifest 文件对应的条目 ，本地插件，未找到返回空白:" + uri);
            return emptyResponse();
        }

        // Null lets the WebView perform the request itself.
        return null;
    }

    /**
     * 返回空白的 html 响应
     * 
     * @return WebResourceResponse
     */
    private WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * 获取当前页面所属的Plugin
     * 
     * @return Plugin对象
     */
    public HFCachePlugin getHFPlugin() {
        return hfPlugin;
    }

    /**
     * 获取当前在使用插件的Plugin Storage manager
     * 
     * @return PluginCacheManager
     */
    public PluginCacheManager getPluginNativeStorage() {
        return pluginStorage;
    }

    public CachePlugin getManifestPlugin() {
        return manifestPlugin;
    }

    /**
     * 清理webview对象
     */
    public void clearWebview() {
        this.webView = null;
    }

    /**
     * Method 0 calls superLoadUrl. Any other value calls superPostUrl with postData.
     */
    private void loadOrPost(HFCacheWebViewInterface webViewDelegation, String url, byte[] postData, int method) {
        if (method == 0) {
            webViewDelegation.superLoadUrl(url);
        } else {
            webViewDelegation.superPostUrl(url, postData);
        }
    }

    private void loadUrlInternal(HFCacheWebViewInterface webViewDelegation, String url, byte[] postData, boolean useCache, int method) {
        // An empty or null url is dropped without loading anything or updating hfPlugin or
        // recentUrl.
        if (TextUtils.isEmpty(url)) return;

        // 确认url是否存在于当前的某个插件中， 并更新hfPlugin
        this.hfPlugin = cacheMemento.findPluginByUrl(url);
        this.recentUrl = url;
        if (null == hfPlugin) {
            loadOrPost(webViewDelegation, url, postData, method);
            return;
        }
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            if (url.startsWith("ftp:") || url.startsWith("ftps:") || url.startsWith("about:") || url.startsWith("javascript:")) {
                loadOrPost(webViewDelegation, url, postData, method);
                return;
            }

            if (!url.contains("://")) {
                url = "local://" + url;
            }
            boolean ok = url.startsWith("local://");
            if (!ok) {
                HFLogger.i(logTag, "URL " + url + " 没有对应的插件，走在线请求");
                loadOrPost(webViewDelegation, url, postData, method);
                return;
            }
        }

        // 确定当前插件使用缓存机制
        if (useCache) {
            if (!cacheMemento.isEnabled()) {
                // 系统不支持此方式， 直接使用在线url加载方式
                loadOrPost(webViewDelegation, url, postData, method);
            } else {
                loadManifestCache(webViewDelegation, url, postData, method);
            }
            // Updated after loadManifestCache, so the switch check there still compares against
            // the previous plugin.
            prePlugin = hfPlugin;
        } else {
            loadOrPost(webViewDelegation, url, postData, method);
        }
    }

    /**
     * Points pluginStorage at the current plugin's cache manager. It leaves the previous manager
     * in place when hfPlugin is null.
     */
    private void syncPluginStorage() {
        if (hfPlugin != null) {
            pluginStorage = cacheMemento.getPluginManager(hfPlugin.getPluginId());
        }
    }

    /**
     * 获取最新请求的url地址
     * 
     * @return String
     */
    public String getRecentUrl() {
        return recentUrl;
    }

    /**
     * 检查完成pluginId插件的替换
     * 
     * @param pluginId
     *            插件id
     */
    public void checkReplace(String pluginId) {
    	checkReplace(pluginId, false);
    }
    
    /**
     * 检查完成pluginId插件的替换
     * 
     * @param pluginId
     *            插件id
     * @param all
     *            为true时，即使当前显示的页面属于该插件也进行替换
     */
    public void checkReplace(String pluginId, boolean all) {
    	
    	// Refuses to replace files of the plugin whose page the visible WebView is showing, unless
    	// all is true, and reports failure code -3.
    	HFCachePlugin currentPlugin = hfPlugin;
    	if(webView != null && webView.isShown() && 
    			null != currentPlugin && 
    			pluginId.equals(currentPlugin.getPluginId()) && 
    			!all) {
    		if(checkReplaceListener != null) {
    			checkReplaceListener.onReplaceFailure(pluginId, -3);
    		}
    		return;
    	} 
    	
        // 查找该id对应的插件
        HFCachePlugin plugin = cacheMemento.getPluginById(pluginId);
        if (plugin != null) {
            // A pending cached update has to be copied into place. The manifest is replaced only
            // if the cache replacement succeeds, and the copy-done flag waited on by
            // shouldInterceptRequest is set only when both succeed. Otherwise the failure is
            // reported with code -5.
            if (CacheStore.isPluginCached(context, plugin)) {
                // 需要复制替换
                if(checkReplaceListener != null) {
                	checkReplaceListener.onReplaceStart(pluginId);
                }
                PluginCacheManager pluginCacheManager = new PluginCacheManager(context, plugin);
                HFLogger.i(logTag, "插件" + plugin.getPluginId() + "需要完成替换");
                if (pluginCacheManager.replaceCache(pluginId, cacheMemento, webView, all) && pluginCacheManager.replaceManifest(pluginId, cacheMemento)) {
                    CacheStore.setCopyFileDone(context, pluginId, true);
                    if(checkReplaceListener != null) {
                    	checkReplaceListener.onReplaceFinish(pluginId);
                    }
                } else {
                	if(checkReplaceListener != null) {
                		checkReplaceListener.onReplaceFailure(pluginId, -5);
                	}
                }
            } else {
            	// With nothing to replace, the listener receives both not-needed and finish, so
            	// callers waiting for finish still complete.
            	if(checkReplaceListener != null) {
            		checkReplaceListener.onReplaceNotNeeded(pluginId);
            		checkReplaceListener.onReplaceFinish(pluginId);
            	}
            }
        }
    }

    /**
     * 在做好拦截插件的资源加载后，例如\插件的初始化\检查更新的操作后，调用checkReplace()等插件加载完成在复制初始化 webview加载，
     * 例如：
     * 
     * <pre>
     * <code>
     * mWebView.setWebViewClient(new WebViewClient() {
     * ...
     * ...
     * 
     *         @Override
     *         public void onPageFinished(WebView view, String url) {
     *             String hfplugin = null;
     *             ...
     *             cache.checkReplace(hfplugin);
     *             ...
     *             ...
     *         }
     * ...
     * ...
     * });
     * </code>
     * </pre>
     * 
     * @param pluginIds
     *            插件id列表
     */
    public void checkReplace(ArrayList<String> pluginIds) {
    	checkReplace(pluginIds, false);
    }
    
    /**
     * 在做好拦截插件的资源加载后，例如\插件的初始化\检查更新的操作后，调用checkReplace()等插件加载完成在复制初始化 webview加载，
     * 例如：
     * 
     * <pre>
     * <code>
     * mWebView.setWebViewClient(new WebViewClient() {
     * ...
     * ...
     * 
     *         @Override
     *         public void onPageFinished(WebView view, String url) {
     *             String hfplugin = null;
     *             ...
     *             cache.checkReplace(hfplugin);
     *             ...
     *             ...
     *         }
     * ...
     * ...
     * });
     * </code>
     * </pre>
     * 
     * @param pluginIds
     *            插件id列表
     * @param all
     *            为true时，即使当前显示的页面属于该插件也进行替换
     */
    public void checkReplace(ArrayList<String> pluginIds, boolean all) {
        HFLogger.i(logTag, "检查完成所有插件的替换");
        // A null list is ignored. Each id is processed in order with the same all flag.
        if (null != pluginIds) {
            for (String pluginId : pluginIds) {
                this.checkReplace(pluginId, all);
            }
        }
    }

	public void checkReplace(ArrayList<String> pluginIds, CacheUpdateListener listener, boolean all) {
		// The listener is also pushed to HFUpdateManager and stays registered for later
		// replacements.
		setCheckReplaceListener(listener);
		this.checkReplace(pluginIds, all);
	}
    
    

    private void loadManifestCache(HFCacheWebViewInterface webViewDelegation, String url, byte[] postData, int method) {
        HFLogger.i(logTag, "doManifestCache : " + url);
        syncPluginStorage();
        // 从hfpluginMgr 获取用户站点缓存区域
        HFCachePlugin plugin = cacheMemento.getHFPlugin();
        if (null == plugin) {
            loadOrPost(webViewDelegation, url, postData, method);
            return;
        }
        
        // 只有切换到其他插件的时候才进行异步检查更新
        if (plugin.isAutoUpdate() && (null == prePlugin || !prePlugin.getPluginId().equals(plugin.getPluginId()))) {
            startPreloadTask();
            CacheStore.setInitTimeout(context, plugin.getPluginId(), false);
            CacheStore.setCheckUpdateTimeout(context, plugin.getPluginId(), false);
        }
        // The url is always loaded right away, and the preload and update check run in the
        // background.
        loadOrPost(webViewDelegation, url, postData, method);
    }

    /**
     * 获取插件id列表
     * @return ArrayList<String>
     */
    public ArrayList<String> getPluginIdList() {
        return cacheMemento.getPluginIds();
    }
    
    /**
     * 设置检查更新监听器
     * 
     * @param listener
     *            HFCacheCheckUpdateListener
     */
    public synchronized void setCheckUpdateListener(HFCacheCheckUpdateListener listener) {
    	this.checkUpdateListener = listener;
    	HFUpdateManager.getInstance().setCheckUpdateListener(checkUpdateListener);
    }
    
    /**
     * 设置下载更新监听器
     * 
     * @param listener
     *            CacheStatusListener
     */
    public synchronized void setDownloadUpdateListener(CacheStatusListener listener) {
    	this.downloadUpdateListener = listener;
    	HFUpdateManager.getInstance().setDownloadUpdateListener(downloadUpdateListener);
    }
    
    /**
     * 设置复制替换监听器
     * 
     * @param listener
     *            CacheUpdateListener
     */
    public synchronized void setCheckReplaceListener(CacheUpdateListener listener) {
    	this.checkReplaceListener = listener;
    	HFUpdateManager.getInstance().setCheckReplaceListener(checkReplaceListener);
    }

    /**
     * 检查当前插件的线上更新情况。 具体的线上是否存在情况由pluginId列表提供。
     * 
     * @param pluginIds
     *            线上检查的插件id列表
     */
    public void checkUpdate(ArrayList<String> pluginIds) {
    	this.checkUpdate(pluginIds, false);
    }
    
    /**
     * 检查当前插件的线上更新情况。 具体的线上是否存在情况由pluginId列表提供。
     * 
     * @param pluginIds
     *            线上检查的插件id列表
     */
    public void checkUpdate(ArrayList<String> pluginIds, boolean all) {
    	this.checkUpdate(pluginIds, all, false);
    }

	/**
	 * 检查当前插件的线上更新情况。 具体的线上是否存在情况由pluginId列表提供。
	 * 
	 * @param pluginIds
	 *            线上检查的插件id列表
	 */
    public void checkUpdate(ArrayList<String> pluginIds, boolean all, boolean isDiff) {
        // 记录插件列表及本地版本，访问线上接口获取 manifest
        ArrayList<FetchManifestPlugin> arrayList = new ArrayList<FetchManifestPlugin>();
        // Each known plugin reports its local manifest version, or "0" when the manifest is
        // missing or has no version. Its checked flag is cleared first so block-mode requests wait
        // for this new check. Unknown ids get failure code -1 and are not sent.
        for (String pluginId : pluginIds) {
            FetchManifestPlugin plugin = new FetchManifestPlugin();
            plugin.pluginId = pluginId;
            // 如果本地存在该插件信息
            HFCachePlugin cachePlugin = cacheMemento.getPluginById(pluginId);
            if (null != cachePlugin) {
            	CacheStore.setHasCheckedUpdate(context, pluginId, false);
                // 读取该插件的 manifest manifestFile
                File manifestFile = CacheStore.getPluginManifestFile(context, cachePlugin);

                // 解析manifestFile，到manifestPlugin对象
                manifestPlugin = null;
                if (manifestFile.exists()) {
                    manifestPlugin = CacheStore.readPluginManifest(cachePlugin, manifestFile);
                }
                if (null != manifestPlugin && !TextUtils.isEmpty(manifestPlugin.version)) {
                	plugin.pluginVersion = manifestPlugin.version;
                    arrayList.add(plugin);
                } else {
                	if(manifestFile.exists()) {
            			HFLogger.e(logTag, "manifest 文件："+ manifestFile.getAbsolutePath() + "解析失败。\r\n将使用 version=0 请求该插件的 manifest ");
            		}else{
            			HFLogger.i(logTag, "找不到 manifest 文件："+ manifestFile.getAbsolutePath() + "\r\n将使用 version=0 请求该插件的 manifest ");
            		}
                	plugin.pluginVersion = "0";
                    arrayList.add(plugin);
                }
            } else {
                if (null != checkUpdateListener) {
                    checkUpdateListener.onH5UpdateCheckFailure(pluginId, -1);
                }
            }
        }

        // 获取插件文件列表
        HFUpdateManager.getInstance().fetchManifest(context, cacheMemento, webView, arrayList, appName, all, isDiff, getHttpClient());
    }

    /**
     * 检查当前插件的在线更新情况。
     */
    public void checkOnlineUpdate() {
        String appVersion = HFAppUtils.getVersionName(context);
        // The app's version name is sent along with appName to fetch the online plugin list.
        pluginHelper.fetchPluginList(context, appName, appVersion);
    }

    /**
     * 获取当前在线Plugin列表。
     * 
     * @return 当前在线Plugin列表
     */
    public List<CachePlugin> getOnlinePlugins() {
        return pluginHelper.getPlugins();
    }

    /**
     * 清理当前插件的列表
     */
    public void clearAllOnlinePlugins() {
        pluginHelper.resetPlugins();
    }

    /**
     * 获取最上一次请求的Plugin对象
     * 
     * @return 最上一次请求的Plugin对象
     */
    public HFCachePlugin getPrePlugin() {
        return prePlugin;
    }

    /**
     * 获取上下文
     * 
     * @return 上下文
     */
    Context getContext() {
        return context;
    }

    /**
     * 获取当前调试状态
     * 
     * @return 当前调试状态 boolean
     */
    boolean isDebug() {
        return debug;
    }

    /**
     * 下载指定的插件的更新内容
     * 
     * @param pluginId
     *            插件id
     */
    public void downloadUpdate(String pluginId) {
        downloadUpdate(pluginId, false);
    }
    
    /**
     * 下载指定的插件的更新内容
     * 
     * @param pluginId
     *            插件id
     * @param listener
     *            CacheStatusListener
     */
    public void downloadUpdate(String pluginId, CacheStatusListener listener, boolean flag) {
    	setDownloadUpdateListener(listener);
    	downloadUpdate(pluginId, flag);
    }

    /**
     * 下载指定的插件的更新内容
     * 
     * @param pluginId
     *            插件id
     */
    public void downloadUpdate(String pluginId, boolean autoReplace) {
    	HFUpdateManager.getInstance().downloadUpdate(pluginId, autoReplace, false, context, cacheMemento, webView);
    }

    /**
     * 获取 http 客户端，没有则创建
     * 
     * @return HFHttpClient
     */
    public synchronized HFHttpClient getHttpClient() {
        // Synchronized so concurrent callers share a single lazily created client.
        if (httpClient == null) {
            httpClient = new HFHttpClient();
        }
        return httpClient;
    }

    /**
     * Waits for a current plugin and then for its manifest file before checking for updates. It
     * reads the hfPlugin field on every pass, so it follows a plugin switch made meanwhile.
     */
    class PluginPreloadTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            // One counter is shared by both waits. With initTimeout 2000 and hfPlugin appearing
            // after 500 ms, the manifest wait ends at about 2100 ms in total.
            long total = 0;
            while (true) {
                if (null == context || null == hfPlugin) {
                    try {
                        Thread.sleep(100);
                        total += 100;
                        // Stops after about 1100 ms without a context or plugin. Because hfPlugin
                        // is then still null, no check follows.
                        if (total > 1000) {
                            break;
                        }
                    } catch (Exception e) {
                        HFLogger.e(logTag, e.getMessage());
                    }
                    continue;
                }

                File pluginManifestFile = CacheStore.getPluginManifestFile(context, hfPlugin);
                if (!pluginManifestFile.exists()) {
                    try {
                        Thread.sleep(100);
                        total += 100;
                        // initTimeout 为 0 时一直等待 manifest 文件出现
                        if (hfPlugin.getInitTimeout() != 0 && total > hfPlugin.getInitTimeout()) {
                            break;
                        }
                    } catch (Exception e) {
                        HFLogger.e(logTag, e.getMessage());
                    }
                } else {
                    break;
                }
            }
            ArrayList<String> pluginIds = new ArrayList<String>();
            if ((null != hfPlugin) && (null != context)) {
                pluginIds.add(hfPlugin.getPluginId());
                // Runs even when the manifest never appeared, in which case checkUpdate reports
                // version 0 for the plugin.
                checkUpdate(pluginIds);
            }
            return null;
        }
    }

    private void checkReplaceRecentPlugin() {
        // Does nothing when no plugin is current. Otherwise it replaces that plugin's files with
        // all=false.
        if (null != hfPlugin) {
            ArrayList<String> pluginIds = new ArrayList<String>();
            pluginIds.add(hfPlugin.getPluginId());
            checkReplace(pluginIds, false);
        }
    }

    private void startPreloadTask() {
        new PluginPreloadTask().execute();
    }

    private WebResourceResponse loadNetworkResponse(String url, File file) {
        String uri = CacheStore.stripQueryAndFragment(CacheStore.stripScheme(url));
        // Encryption and the key come from cacheMemento's recent plugin, not from the plugin that
        // shouldInterceptRequest matched.
        HFCachePlugin hfplugin = cacheMemento.getHFPlugin();
        if (null == hfplugin) {
            HFLogger.e(logTag, "Recent plugin is null");
            return null;
        }
        return downloadAndRespond(url, file, hfplugin.isFileEncrypted(context, uri), hfplugin.getPluginKey());
    }

    private WebResourceResponse loadCachedResponse(String url, File file) {
        String uri = CacheStore.stripQueryAndFragment(CacheStore.stripScheme(url));
        // This resolved path is passed as the url argument of buildCachedResponse, where it only
        // selects the MIME type and appears in the log. The bytes come from file.
        String cacheFilepath = pluginStorage.resolveCachePath(url);
        HFCachePlugin hfplugin = cacheMemento.getHFPlugin();
        if (null == hfplugin) {
            HFLogger.e(logTag, "Recent plugin is null");
            return null;
        }
        return buildCachedResponse(cacheFilepath, file, hfplugin.isFileEncrypted(context, uri), hfplugin.getPluginKey());
    }

    /**
     * 请求资源并保存到缓存文件，需要时加密。
     * 
     * @param url
     * @param file
     * @return 缓存文件的响应，失败时为null
     */
    static WebResourceResponse downloadAndRespond(String url, File file, boolean isEncrypted, String pluginKey) {
    	if(url.startsWith("local://"))
    		return null;
    	
        // Only the query and fragment are stripped here, so the suffix test in buildCachedResponse
        // sees for example "a.js" for "a.js?v=1" and returns text/javascript.
        String uri = CacheStore.stripQueryAndFragment(url);
        try {
            // The download goes to disk first and is encrypted there if needed. The response is
            // then built by reading the file back and decrypting it, so the cache file and the
            // response come from the same bytes.
            HFDownloadClient.downloadSync(url, file);
            // 判断文件是否需要加密
            if (isEncrypted) {
                encryptFile(file, pluginKey);
            }
            HFLogger.i(logTag, "请求文件成功:\nuri：" + uri + "\n保存路径：" + file.getAbsolutePath());
            return buildCachedResponse(uri, file, isEncrypted, pluginKey);
        } catch (Exception e) {
            HFLogger.i(logTag, "请求文件失败:" + e.getMessage() + "\nuri:" + uri);
            return null;
        }
    }

    /**
     * Moves the plaintext to name.tmp1, encrypts it back into the original path, and deletes the
     * temporary file. If encryption throws, the target file is deleted as well.
     */
    private static File encryptFile(File file, String pluginKey) {
        File temp = new File(file.getParentFile(), file.getName() + ".tmp1");
        if (file.renameTo(temp)) {
            try {
                AESCoder.encrypt(temp, file, pluginKey);
            } catch (Exception e) {
                HFLogger.e(logTag, e);
                file.delete();
            }
            temp.delete();
        }
        return file;
    }

    /**
     * Reads the whole file into memory. Decrypted content comes back as a String and is re-encoded
     * as UTF-8. The MIME type follows the suffix: .css and .js get their types and everything else
     * is text/html. A failed decryption, a missing file or a read error returns null.
     */
    static WebResourceResponse buildCachedResponse(String url, File file, boolean isEncrypted, String pluginKey) {
        // 判断文件是否需要解密
        WebResourceResponse response = null;
        try {
            byte[] bytes = HFIOUtils.readAllBytesAndClose(new FileInputStream(file));
            if (isEncrypted) {
                String data = AESCoder.decryptBytes(bytes, pluginKey);
                if (data == null) return null;
                bytes = data.getBytes("UTF-8");
            }
            if (url.endsWith(".css")) {
                response = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(bytes));
            } else if (url.endsWith(".js")) {
                response = new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(bytes));
            } else {
            	response = new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(bytes));
            }
            HFLogger.i(logTag, "使用文件缓存：" + url);
        } catch (FileNotFoundException ex) {
            HFLogger.e(logTag, "文件：" + url + "没找到");
        } catch (IOException ex) {
            HFLogger.e(logTag, "文件：" + url + "读取失败");
        }
        return response;
    }
}
