/*
 * Configures the Weex runtime once at app start and holds shared UI settings that other code reads
 * through static getters. initialize sets the debug and certificate flags, starts SQLite setup on
 * a background AsyncTask, and sets up Fresco and the resource cache. It then switches on remote
 * debugging if asked, builds an InitConfig with this library's adapters, starts WXSDKEngine, and
 * registers components and modules under tag names. The other members either set and get plain
 * static fields with no locking, or send broadcasts with fixed action strings, so initialize
 * should run before any page renders.
 */
package com.dalvinor.jinweexlib.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalvinor.jinweexlib.adapter.UriAdapter;
import com.dalvinor.jinweexlib.adapter.WebSocketAdapterFactory;
import com.dalvinor.jinweexlib.adapter.ImageAdapter;
import com.dalvinor.jinweexlib.a.a.HttpAdapter;
import com.dalvinor.jinweexlib.cache.ResourceCache;
import com.dalvinor.jinweexlib.component.AnimationDiv;
import com.dalvinor.jinweexlib.component.CloseContainerDiv;
import com.dalvinor.jinweexlib.component.FrescoImageComponent;
import com.dalvinor.jinweexlib.component.ImagesComponent;
import com.dalvinor.jinweexlib.component.ListRelatedDiv;
import com.dalvinor.jinweexlib.component.LoadingViewComponent;
import com.dalvinor.jinweexlib.component.PageNavigationComponent;
import com.dalvinor.jinweexlib.component.PageViewComponent;
import com.dalvinor.jinweexlib.component.SlideBar;
import com.dalvinor.jinweexlib.component.SlideBarContent;
import com.dalvinor.jinweexlib.component.SlideBarMenu;
import com.dalvinor.jinweexlib.component.SwipeRefreshComponent;
import com.dalvinor.jinweexlib.component.TagsComponent;
import com.dalvinor.jinweexlib.component.WXListExComponent;
import com.dalvinor.jinweexlib.component.WXTextAreaComponent;
import com.dalvinor.jinweexlib.container.view.WeexView;
import com.dalvinor.jinweexlib.util.StatusBarUtils;
import com.dalvinor.jinweexlib.module.IWeexDelegateAdapter;
import com.dalvinor.jinweexlib.module.WeexDatabaseModule;
import com.dalvinor.jinweexlib.module.WeexDelegateModule;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.module.WeexPagesHelperModule;
import com.dalvinor.jinweexlib.module.weexActionsheet.WXActionSheetModule;

import okhttp3.OkHttpClient;

import org.apache.weex.InitConfig;
import org.apache.weex.WXEnvironment;
import org.apache.weex.WXSDKEngine;
import org.apache.weex.common.WXException;
import org.apache.weex.ui.SimpleComponentHolder;

public class JINWeexSDKEngine {

    /**
     * Null until setDelegateAdapter is called, so getDelegateAdapter returns null before that.
     */
    private static IWeexDelegateAdapter delegateAdapter;

    /**
     * 状态栏颜色
     */
    private static int statusBarColor;

    /**
     * 导航器背景色
     */
    private static int navigatorBackgroundColor;

    /**
     * 导航器前景色
     */
    private static int navigatorForegroundColor;

    /**
     * 标题高度
     */
    private static int titleHeight;

    /**
     * 系统导航条是否启用浅色模式
     */
    private static boolean lightNavigationBarStyle;

    /**
     * Defaults to true, so certificate checking counts as on until initialize passes false.
     */
    private static boolean validSecureCertificate = true;

    /**
     * Stays false until initialize stores the caller's flag.
     */
    private static boolean debugMode = false;

    /**
     * 是否启用调试模式
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 是否启用可信证书模式
     */
    public static boolean isValidSecureCertificate() {
        return validSecureCertificate;
    }

    private static void enableRemoteDebug(String ipAddress) {
        WXEnvironment.sRemoteDebugMode = true;
        WXEnvironment.sRemoteDebugProxyUrl = "ws://" + ipAddress + ":8088/debugProxy/native";
    }

    /**
     * 初始化Weex SDK, 请在应用启动时初始化.
     * @param application 应用程序类对象
     * @param enableDebug 是否启用调试模式
     * @param ipAddress 调试服务器IP地址
     * @param secureCertificate 是否启用可信证书模式(生产环境)
     */
    public static void initialize(final Application application, boolean enableDebug, String ipAddress, boolean secureCertificate) {
        // The flags are stored first, so the getters report the new values before any later step
        // runs.
        debugMode = enableDebug;
        validSecureCertificate = secureCertificate;

        // 初始化数据库
        new AsyncTask<Object, Object, Object>()
        {
            private OkHttpClient client;

            @Override
            protected Object doInBackground(Object... objects) {

                // Looper.prepare throws if the worker thread already has a Looper, which can
                // happen when AsyncTask reuses a pool thread; the catch logs it and setup carries
                // on.
                try {
                    Looper.prepare();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // This runs on a worker thread, so the libraries may still be loading when
                // initialize returns; WeexSQLiteHelper loads them itself before any database opens.
                WeexDatabaseModule.initSQLite(application);

                // The result is null and onPostExecute does nothing, so nothing runs back on the
                // main thread once setup ends.
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
            }

        }.execute();

        // 初始化Fresco库, on this thread: a page's images may render as soon as initialize returns
        Fresco.initialize(application);

        // 启用资源缓存
        ResourceCache.instance = new ResourceCache(application.getApplicationContext(), enableDebug == false);
        // 启用远程调试模式
        if (enableDebug && ipAddress != null)
            enableRemoteDebug(ipAddress);

        // The image, URI, WebSocket and HTTP adapters must be in this config before
        // WXSDKEngine.initialize, which receives it on the next call.
        InitConfig config =
                new InitConfig.Builder().setImgAdapter(new ImageAdapter())
                        .setURIAdapter(new UriAdapter())
                        .setWebSocketAdapterFactory(new WebSocketAdapterFactory())
                        .setHttpAdapter(new HttpAdapter(application)).build();

        // initialize sdk
        WXSDKEngine.initialize(application, config);
        // One try covers every registration, so a WXException from any call skips all the
        // registrations after it and only prints the trace.
        try {
            // register component--Weex
            WXSDKEngine.registerComponent("tags", TagsComponent.class);
            // The names "list", "image" and "textarea" are names Weex itself uses for built-in
            // components, so these classes are bound to those tags.
            WXSDKEngine.registerComponent("list", WXListExComponent.class);
            WXSDKEngine.registerComponent("image", FrescoImageComponent.class);
            WXSDKEngine.registerComponent("loading-view", LoadingViewComponent.class);
            WXSDKEngine.registerComponent("swipe-refresh", SwipeRefreshComponent.class);
            WXSDKEngine.registerComponent("pages", PageViewComponent.class);
            WXSDKEngine.registerComponent("pages-navigation", PageNavigationComponent.class);
            WXSDKEngine.registerComponent("textarea", WXTextAreaComponent.class);
            WXSDKEngine.registerComponent("images", ImagesComponent.class);

            // 注册自定义组件
            WXSDKEngine.registerComponent(new SimpleComponentHolder(CloseContainerDiv.class, new CloseContainerDiv.Ceator()), true, "div-close");
            // Each holder builds its component with the given Ceator instance, and true is passed
            // as Weex's appendTree argument for the listed tag name.
            WXSDKEngine.registerComponent(new SimpleComponentHolder(AnimationDiv.class, new AnimationDiv.Ceator()), true, "div-animate");
            WXSDKEngine.registerComponent(new SimpleComponentHolder(ListRelatedDiv.class, new ListRelatedDiv.Ceator()), true, "div-related-list");
            WXSDKEngine.registerComponent(new SimpleComponentHolder(SlideBar.class, new SlideBar.Ceator()), true, "slide-bar");
            WXSDKEngine.registerComponent(new SimpleComponentHolder(SlideBarContent.class, new SlideBarContent.Ceator()), true, "slide-bar-content");
            WXSDKEngine.registerComponent(new SimpleComponentHolder(SlideBarMenu.class, new SlideBarMenu.Ceator()), true, "slide-bar-menu");

            // registerModule
            WXSDKEngine.registerModule("actionSheet", WXActionSheetModule.class);
            // Page scripts reach these modules by the names given here, so renaming one breaks
            // every script that asks for it.
            WXSDKEngine.registerModule("navigatorHelper", WeexNavigatorModule.class);
            WXSDKEngine.registerModule("pagesHelper", WeexPagesHelperModule.class);
            WXSDKEngine.registerModule("databaseHelper", WeexDatabaseModule.class);
            WXSDKEngine.registerModule("delegate", WeexDelegateModule.class);
        } catch (WXException e) {
            // A failure is only logged, and initialize still returns normally.
            e.printStackTrace();
        }
    }

    /**
     * 广播消息
     *
     * @param message 消息内容
     */
    public static void broadcastMessage(Context context, String message) {
        // Receivers registered for this action get the text in the "message" extra.
        Intent intent = new Intent("com.dalvinor.weex.broadcastMessage");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    /**
     * 清除会话信息
     */
    public static void clearSession() {
        // Session clearing is done entirely by WeexNavigatorModule.
        WeexNavigatorModule.clearSession();
    }

    /**
     * 模拟进入后台
     */
    public static void enterBackground(Context context) {
        // This only sends a broadcast; nothing in the activity lifecycle changes.
        context.sendBroadcast(new Intent("com.dalvinor.weex.enterBackground"));
    }

    /**
     * 模拟回到前台
     */
    public static void enterForeground(Context context) {
        context.sendBroadcast(new Intent("com.dalvinor.weex.enterForeground"));
    }

    /**
     * 获取代理适配器
     */
    public static IWeexDelegateAdapter getDelegateAdapter() {
        return delegateAdapter;
    }

    /**
     * 获取导航器背景色
     */
    public static int getNavigatorBackgroundColor() {
        // The color getters and getTitleHeight return 0 until their setters are called, since
        // static int fields start at zero.
        return navigatorBackgroundColor;
    }

    /**
     * 获取导航器前景色
     */
    public static int getNavigatorForegroundColor() {
        return navigatorForegroundColor;
    }

    /**
     * 获取状态栏颜色
     */
    public static int getStatuesBarColor() {
        return statusBarColor;
    }

    /**
     * 获取标题高度
     */
    public static int getTitleHeight() {
        return titleHeight;
    }

    /**
     * 是否启用全屏
     */
    public static boolean isEnableFullScreenMode(Activity activity) {
        // On API 21 and up with the light style off, the answer is true at once; otherwise the ROM
        // check decides, so on API 23 with the light style on the result depends on
        // StatusBarUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && isLightNavigationBarStyle() == false) {
            // 5.0以上开启
            return true;
        }

        StatusBarUtils.RomType romType;
        romType = StatusBarUtils.getRomType(activity);

        // Any ROM type other than NONE means full screen can be used.
        return romType != StatusBarUtils.RomType.NONE;
    }

    /**
     * 是否启用全屏
     */
    public static boolean isEnableFullScreenMode(Window window) {
        // Same rule as the Activity overload, but the ROM is detected from a Window, for callers
        // that have no Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && isLightNavigationBarStyle() == false) {
            // 5.0以上开启
            return true;
        }

        StatusBarUtils.RomType romType;
        romType = StatusBarUtils.getRomTypeOfWindow(window);

        return romType != StatusBarUtils.RomType.NONE;
    }

    /**
     * 导航条菜单是否设置为浅色样式
     */
    public static boolean isLightNavigationBarStyle() {
        return lightNavigationBarStyle;
    }

    /**
     * 设置数据库前缀
     */
    public static void setDatabasePrefix(String prefix) {
        // The prefix is kept by WeexDatabaseModule, not by this class.
        WeexDatabaseModule.setDatabasePrefix(prefix);
    }

    /**
     * 设置代理适配器
     */
    public static void setDelegateAdapter(IWeexDelegateAdapter adapter) {
        delegateAdapter = adapter;
    }

    /**
     * 在给定的容器中渲染Weex视图
     */
    public static WeexView renderWeexInView(Context context, ViewGroup parent, String source, String params)
    {
        // Each call builds a new WeexView from the given parent, source and params; nothing is
        // cached here.
        return new WeexView(context, parent, source, params);
    }

    /**
     * 设置导航条菜单是否为浅色样式
     */
    public static void setLightNavigationBarStyle(boolean enable) {
        lightNavigationBarStyle = enable;
    }

    /**
     * 设置导航条背景色
     */
    public static void setNavigatorBackgroundColor(int color) {
        navigatorBackgroundColor = color;
    }

    /**
     * 设置导航条前景色
     */
    public static void setNavigatorForegroundColor(int color) {
        navigatorForegroundColor = color;
    }

    /**
     * 设置状态栏颜色
     */
    public static void setStatuesBarColor(int color) {
        statusBarColor = color;
    }

    /**
     * 设置标题高度
     */
    public static void setTitleHeight(int height) {
        titleHeight = height;
    }

}
