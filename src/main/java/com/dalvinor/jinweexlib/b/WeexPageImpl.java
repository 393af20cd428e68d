/*
 * Implements WeexPage. render may first switch a portrait Activity to landscape and retry 500 ms
 * later. It registers one broadcast receiver that turns app broadcasts into Weex events and tears
 * down any previous instance. It then creates a new WXSDKInstance, sizes its viewport, and loads
 * the bundle either directly, from ResourceCache, or through a background download. Render events
 * go from renderListener to the RenderCallback held weakly in callbackRef. The static
 * instanceBundleUrls map lets any code look up an instance's bundle URL by id; an entry is removed
 * when its instance is replaced or destroyed.
 */
package com.dalvinor.jinweexlib.b;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.beltatra.utils.DensityUtils;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.cache.ResourceCache;
import com.dalvinor.jinweexlib.module.WeexDatabaseModule;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.dalvinor.jinweexlib.util.DensityUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.weex.IWXRenderListener;
import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.WXBridgeManager;
import org.apache.weex.common.WXRenderStrategy;
import org.apache.weex.ui.component.NestedContainer;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.utils.WXViewUtils;

public final class WeexPageImpl implements WeexHost.WeexPage{
    /**
     * The application context, kept so the receiver is unregistered on the same context it was
     * registered with.
     */
    private Context appContext;

    /**
     * Replaced on every render; null before the first render and after destroy. The lifecycle
     * methods check it for null, but fireEvent2 requires it to be non-null.
     */
    WXSDKInstance instance;

    /**
     * Static and shared by all pages, keyed by instance id. An id is added only after renderByUrl
     * has been called for it.
     */
    private static Map<String, String> instanceBundleUrls = new HashMap<>();

    /**
     * Held weakly so the page doesn't keep the callback from being collected. Every forward in
     * renderListener checks both the reference and its target.
     */
    private WeakReference<WeexHost.RenderCallback> callbackRef;

    private BroadcastReceiver receiver;

    /**
     * Static, so it is bound to the Looper of the thread that first loads this class. Posts use
     * the page as their token, which lets destroy remove only this page's pending retry.
     */
    private static Handler handler = new Handler();

    /**
     * Error code passed to onWeexViewCreatedException when the bundle can't be loaded.
     */
    public final static String NETWORK_ERROR = "wx_network_error";

    /**
     * Each method drops the event if the reference has been cleared by destroy or its target has
     * been collected.
     */
    private IWXRenderListener renderListener = new IWXRenderListener() {
        @Override
        public void onRefreshSuccess(WXSDKInstance wxsdkInstance, int width, int height) {
            if(callbackRef != null){
                if(callbackRef.get() == null){
                    return;
                }
                callbackRef.get().onRefreshSuccess(width, height);
            }
        }

        @Override
        public void onException(WXSDKInstance wxsdkInstance, String errCode, String msg) {
            if(callbackRef != null){
                if(callbackRef.get() == null){
                    return;
                }
                callbackRef.get().onWeexViewCreatedException(errCode, msg);
            }
        }

        @Override
        public void onViewCreated(WXSDKInstance wxsdkInstance, View view) {
            if(callbackRef != null){
                if(callbackRef.get() == null){
                    return;
                }
                callbackRef.get().onWeexViewCreated(view);
            }
        }

        @Override
        public void onRenderSuccess(WXSDKInstance wxsdkInstance, int width, int height) {
            if(callbackRef != null){
                if(callbackRef.get() == null){
                    return;
                }
                callbackRef.get().onRenderSuccess(width, height);
            }
        }
    };

    /**
     * Returns null for an id that was never rendered or has since been replaced or destroyed.
     */
    public static String getBundleUrl(String instanceId) {
        if(instanceBundleUrls.containsKey(instanceId)){
            return instanceBundleUrls.get(instanceId);
        }
        return null;
    }

    public WeexPageImpl(WeexHost.RenderCallback c) {
        callbackRef = new WeakReference<WeexHost.RenderCallback>(c);
    }

    /**
     * Stop repeated lifecycle calls from reaching the instance twice. For example, resume, resume,
     * pause calls instance.onActivityResume once and then onActivityPause once, because each call
     * resets the opposite counter.
     */
    private int resumeCount = 0;
    private int pauseCount = 0;

    @Override
    public void render(final String url, final String params,
                       final Context context,
                       final WXSDKInstance currentInstance,
                       final NestedContainer nesstedContainer,
                       final boolean fullScreen) {
        // A null URL is ignored without any callback.
        if(url == null){
            return;
        }

        // 判断屏幕的方向设置，竖屏时先切换为横屏，延迟后再渲染
        if ((fullScreen || ((currentInstance != null) && (currentInstance.getInstanceViewPortWidth() > 750)) )
                && context instanceof Activity
                && ((Activity) context).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Once 500 ms have passed, render runs again with the same arguments. It gets past
            // this block only after the configuration reports a non-portrait orientation; until
            // then the check reschedules itself every 500 ms.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    render(url, params, context, currentInstance, nesstedContainer, fullScreen);
                }
            }, this, SystemClock.uptimeMillis() + 500);
            return;
        }
        // 注册 Context
        appContext = context.getApplicationContext();
        // 注册广播
        if(receiver == null){
            // Registered only once per page, however many times render runs, and removed in
            // destroy.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvinor.weex.enterBackground");
            intentFilter.addAction("com.dalvinor.weex.enterForeground");
            intentFilter.addAction("com.dalvinor.weex.broadcastMessage");
            receiver = new BroadcastReceiver() {
                public void onReceive(Context receiverContext, Intent intent) {
                    // enterForeground and enterBackground become events of the same name with no
                    // params. broadcastMessage forwards its "message" string extra under the key
                    // "message".
                    if (intent.getAction().equals("com.dalvinor.weex.enterForeground"))
                        fireEvent2("enterForeground", null);
                    if (intent.getAction().equals("com.dalvinor.weex.enterBackground"))
                        fireEvent2("enterBackground", null);
                    if (intent.getAction().equals("com.dalvinor.weex.broadcastMessage")) {
                        Map<String,Object> params = new HashMap<String,Object>(1);
                        params.put("message", intent.getStringExtra("message"));
                        fireEvent2("broadcastMessage", params);
                    }
                    if (WXSDKInstance.ACTION_DEBUG_INSTANCE_REFRESH.equals(intent.getAction())){
                        JINWeexSDKEngine.isDebugMode();
                    }
                }
            };
            appContext.registerReceiver(receiver, intentFilter);
        }

        // Before a new instance is created, the old one is torn down: its URL entry is removed,
        // its database is closed by instance id, and it is destroyed. This keeps repeated renders
        // on one page from keeping old instances alive.
        if(instance != null){
            instanceBundleUrls.remove(instance.getInstanceId());
            WeexDatabaseModule.closeDatabase(instance.getInstanceId());
            instance.destroy();
        }

        final String finalRenderUrl;
        // When the page is opened from another instance, the URL goes through that instance's URI
        // rewriting as a "link", so it decides the final form.
        if(currentInstance == null){
            finalRenderUrl = url;
        } else{
            finalRenderUrl = currentInstance.rewriteUri(Uri.parse(url), "link").toString();
        }

        instance = new WXSDKInstance(context);
        instance.registerRenderListener(renderListener);

        String bundleUrl = finalRenderUrl;

        //TODO: can be better with a unify deal?
        if(JINWeexSDKEngine.getDelegateAdapter()!=null) {
            // The delegate adapter may replace the URL. The replaced value is what gets loaded,
            // passed as the bundleUrl prop, and stored in instanceBundleUrls.
            bundleUrl = JINWeexSDKEngine.getDelegateAdapter().beforeRenderURL(finalRenderUrl);
        }

        // Any orientation other than portrait, including undefined, counts as landscape. A context
        // that is not an Activity counts as portrait.
        boolean isLandscape = false;
        if(context instanceof  Activity) {
            int orientation = ((Activity) context).getResources().getConfiguration().orientation;
            if(orientation != Configuration.ORIENTATION_PORTRAIT) {
                isLandscape = true;
            }
        }
        // 小程序开启全屏模式
        if(fullScreen||((currentInstance!=null) && (currentInstance.getInstanceViewPortWidth()>750)) || isLandscape) {
            if (DensityUtil.hasNavigationBar(context)) {
                DensityUtil.getNavigationBarHeight(context);
            }
            // 按屏幕宽高比换算视口宽度，基准宽度为750。
            float aspectRatio = WXViewUtils.getScreenWidth(context) /(float) WXViewUtils.getScreenHeight(context);
            // For example, a 1080×1920 screen gives a ratio of 0.5625 and a width of 421 (750 ×
            // 0.5625 = 421.875, truncated). A 1920×1080 screen gives 1.778 and a width of 1333.
            int width = (int) (750.0F * aspectRatio);
            instance.setInstanceViewPortWidth(width);
        }

        ResourceCache resourceCache = ResourceCache.instance;
        final String targetUrl = bundleUrl;
        // Both callbacks check instance for null, because destroy may have cleared it before a
        // background load reports back.
        ResourceCache.LoadCallback loadCallback = new ResourceCache.LoadCallback() {
            @Override
            public void onFailure() {
                if (instance != null) {
                    renderListener.onException(instance, NETWORK_ERROR, "");
                }
            }

            @Override
            public void onSuccess(String path) {
                if(instance != null) {
                    Map<String,Object> weexProps = new HashMap<>();
                    weexProps.put("bundleUrl", targetUrl);
                    // 携带其他小程序参数到page
                    if(!TextUtils.isEmpty(params)){
                        weexProps.put("params", params);
                    }
                    // 沉浸式开关打开时才开启，仅在Activity情况下返回状态栏高度。
                    Object statusBarHeight = 0;
                    if (context instanceof Activity && JINWeexSDKEngine.isEnableFullScreenMode((Activity) context)) {
                        statusBarHeight = WXViewUtils.getWebPxByWidth(DensityUtils.getStatusBarHeight(context), instance.getInstanceViewPortWidth());
                    }
                    weexProps.put("statusBarHeight", statusBarHeight);

                    // Not converted to web px, unlike statusBarHeight and navigationBarHeight.
                    int navBarHeight = (DensityUtil.hasNavigationBar(instance.getContext()))
                            ? DensityUtil.getNavigationBarHeight(instance.getContext())
                            : 0;
                    weexProps.put("navBarHeight", navBarHeight);
                    if (WeexNavigatorModule.getGlobalValue() != null) {
                        weexProps.put("globalValue", WeexNavigatorModule.getGlobalValue());
                    }
                    int navigationBarHeight = context.getResources().getDimensionPixelOffset(R.dimen.weex_title_bar_height);
                    int customNavHeight = JINWeexSDKEngine.getTitleHeight();
                    // A custom title height is used only when it is positive; 0 or a negative
                    // value falls back to the dimen resource.
                    navigationBarHeight = customNavHeight > 0 ?  customNavHeight: navigationBarHeight;
                    // 小程序中navigationBar与web保持一致，需要使用webpx单位
                    navigationBarHeight = (int)WXViewUtils.getWebPxByWidth(navigationBarHeight,instance.getInstanceViewPortWidth());
                    weexProps.put("navigationBarHeight", navigationBarHeight);
                    instance.renderByUrl("default", path, weexProps, null, WXRenderStrategy.APPEND_ONCE);
                    instanceBundleUrls.put(instance.getInstanceId(), targetUrl);
                }
            }
        };

        // URLs starting with file:/ or FILE:/, and any URL when caching is disabled, skip
        // ResourceCache and are rendered directly at the end.
        if (!bundleUrl.startsWith("file:/") && !bundleUrl.startsWith("FILE:/") && resourceCache.cacheEnabled) {
            ResourceCache.CacheEntry cacheInfo = resourceCache.getCacheEntry(bundleUrl);
            resourceCache.writeLock.lock();
            try {
                // 本地缓存文件存在且版本一致时直接加载缓存
                if (!TextUtils.isEmpty(cacheInfo.version) && new File(cacheInfo.filePath).exists()
                        && cacheInfo.version.equals(cacheInfo.urlHash)) {
                    loadCallback.onSuccess("file:///" + cacheInfo.filePath);
                    return;
                }
            } finally {
                resourceCache.writeLock.unlock();
            }
            // On a miss, LoadResourceTask runs on the cache's executor with the callback, and
            // rendering happens only when that task reports success or failure.
            resourceCache.executor.execute(resourceCache.new LoadResourceTask(cacheInfo, bundleUrl, loadCallback));
            return;
        }
        loadCallback.onSuccess(bundleUrl);
    }

    @Override
    public void fireEvent2(String eventName, Map<String,Object> params){
        // Events that arrive before the root component exists, such as a broadcast received before
        // rendering finishes, are dropped.
        if(instance.getInstanceId() == null)
            return;
        WXComponent rootComponent = instance.getRootComponent();
        if (rootComponent == null)
            return;
        WXBridgeManager.getInstance().fireEvent(instance.getInstanceId(), rootComponent.getRef(), eventName, params, null);
    }

    @Override
    public String getInstanceId() {
        // Returns an empty string, not null, when there is no instance.
        if(instance != null){
            return instance.getInstanceId();
        }
        return "";
    }

    @Override
    public WXSDKInstance getInstance() {
        return instance;
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onViewAppear() {
        if(instance != null){
            instance.onViewAppear();
        }
    }

    @Override
    public void onViewDisappear() {
        if(instance != null){
            instance.onViewDisappear();
        }
    }

    @Override
    public void onActivityStart() {
        if(instance != null) {
            instance.onActivityStart();
        }
    }

    @Override
    public void onActivityStop() {
        if(instance != null) {
            instance.onActivityStop();
        }
    }

    @Override
    public void onActivityResume() {
        if(instance != null) {
            if (resumeCount == 0) {
                instance.onActivityResume();
            }
            pauseCount = 0;
            resumeCount ++;
        }
    }

    @Override
    public void onActivityPause() {
        if(instance != null) {
            if (pauseCount == 0) {
                instance.onActivityPause();
            }
            resumeCount = 0;
            pauseCount ++;
        }
    }

    @Override
    public void destroy() {
        // Cancels any pending orientation retry for this page before the rest of the teardown.
        // Unlike a re-render, the instance here gets onActivityDestroy rather than destroy.
        handler.removeCallbacksAndMessages(this);
        if(receiver != null){
            appContext.unregisterReceiver(receiver);
            receiver = null;
        }
        if(instance != null){
            instanceBundleUrls.remove(instance.getInstanceId());
            WeexDatabaseModule.closeDatabase(instance.getInstanceId());
            instance.onActivityDestroy();
            instance = null;
        }

        // Clears the callback so a load that finishes later cannot reach the host through
        // renderListener.
        callbackRef.clear();
        callbackRef = null;
    }
}
