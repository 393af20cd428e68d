/*
 * Bridges Weex script calls to native navigation on Android. push and open start a new
 * WeexActivity or hand other URL schemes to the system, popup and popmenu render a WeexPopupView,
 * and close or pop finish a page and pass its result back. All state is static, so every module
 * instance shares it: a stack of Container entries linking a page to the callback of its opener, a
 * list of softly held NavBarSetter objects found by instance id, one global value and a map of
 * session values. A pushed page is recorded before its container exists, so that container must be
 * bound with setContainer before closeContainer can match it. Nav bar and status bar calls do
 * nothing when no live setter reports the calling instance's id.
 */
package com.dalvinor.jinweexlib.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.container.WeexContainer;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.container.popup.WeexPopupView;
import com.dalvinor.jinweexlib.view.prompt.PromptStyles;
import com.dalvinor.jinweexlib.view.prompt.PromptConfig;
import com.dalvinor.jinweexlib.view.prompt.PromptManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.apache.weex.utils.WXLogUtils;
import org.apache.weex.utils.WXResourceUtils;

public class WeexNavigatorModule extends WXModule {
    private static final String LOG_TAG = "Navigator";
    private static final String URL_KEY = "url";

    public static final String RESULT_SUCCESS = "WX_SUCCESS";
    public static final String RESULT_FAILURE = "WX_FAILED";
    public static final String RESULT_KEY = "result";
    public static final String MODAL_KEY = "modal";
    public static final String BUNDLE_URL_KEY = "bundleUrl";
    public static final String PARAMS_KEY = "params";
    public static final String TITLE_KEY = "title";
    public static final String FULL_SCREEN_KEY = "fullScreen";
    public static final String STATUS_BAR_COLOR_KEY="statusBarColor";
    public static final String NAVIGATION_BACKGROUND_COLOR_KEY = "navigationBackgroundColor";
    public static final String NAVIGATION_FOREGROUND_COLOR_KEY = "navigationForegroundColor";
    public static final String BACKGROUND_COLOR_KEY = "backgroundColor";
    public static final String LANDSCAPE_KEY = "landscape";
    public static final String PARENT_INSTANCE_KEY = "parentInstance";

    /**
     * Replaced whole by setGlobalValue and read natively through getGlobalValue; it stays null
     * until first set.
     */
    private static JSONObject globalValue; ///< 全局对象
    /**
     * Keyed values written and read by script and emptied only by clearSession.
     */
    private static HashMap<String, JSONObject> sessionValues = new HashMap<>(); ///< 会话对象
    /**
     * Setters are held softly, so this list alone does not keep them reachable. Entries whose
     * referent is gone are pruned in addNavBarSetter and removeNavBarSetter.
     */
    private static List<SoftReference<NavBarSetter>> navBarSetters = new ArrayList<>(2); ///< 导航栏设置接口
    /**
     * Newest entries go at the end, and every scan runs from the end, so the latest matching entry
     * is found first.
     */
    private static List<Container> containers = new ArrayList<>(2); ///< 容器栈

    /**
     * Shows or hides a prompt overlay on the calling page; the cast assumes the instance runs in a
     * WeexActivity. Style 3 only dismisses, and 2 and 0 pick their own styles. A missing style
     * reads as 0 and so gets style 0, while any other value gets the default. The fields set below
     * then override whichever style was picked, so a size of 0 hides the icon.
     */
    @JSMethod(uiThread = true)
    public void prompt(JSONObject options) {
        WeexActivity activity = (WeexActivity)mWXSDKInstance.getContext();
        int promptStyle = options.getIntValue("style");
        if(promptStyle == 3){
            activity.setPrompting(false);
            PromptManager.getInstance().dismiss();
            return;
        }
        PromptConfig config = null;
        if(promptStyle == 2)
            config = PromptStyles.createStyle2();
        else if(options.getIntValue("style") == 0)
            config = PromptStyles.createStyle0();
        else
            config = PromptStyles.createDefaultStyle();
        // Follows the fragment's status bar text style so the overlay matches the page.
        config.lightStatusBar = activity.getFragment().isLightTextStatusBarStyle();
        config.maskColor = Color.argb(205,0,0,0);
        config.iconSize = 0;
        config.iconPadding = 0;
        config.titleColor = Color.WHITE;
        config.textColor = Color.WHITE;
        config.textSize = 15;
        config.title = options.getString("title");
        // Marks the activity as prompting before showing; style 3 clears this flag again.
        activity.setPrompting(true);
        // A missing "time" reads as 0 through getIntValue. Only a positive value passes a
        // duration.
        if(options.getIntValue("time")>0)
            PromptStyles.show(mWXSDKInstance.getContext(),config,options.getIntValue("time"));
        else
            PromptStyles.show(mWXSDKInstance.getContext(),config);
    }

    /**
     * 获取全局携带值
     */
    public static JSONObject getGlobalValue() {
        return globalValue;
    }

    /**
     * Runs off the UI thread; a later put with the same key replaces the earlier value.
     */
    @JSMethod(uiThread = false)
    public void setSessionValue(String key,JSONObject value){
        sessionValues.put(key,value);
    }

    @JSMethod(uiThread = false)
    public JSONObject getSessionValue(String key){
        // A missing key and a key mapped to null both return null.
        if(sessionValues.containsKey(key)) return sessionValues.get(key);
        return null;
    }

    /**
     * Drops the session values of all instances at once.
     */
    public static void clearSession(){
        sessionValues.clear();
    }

    /**
     * Adds the setter unless an equal one, by equals, is still live, and prunes cleared references
     * on the way. The loop runs from the end, so each removal only shifts indices already visited.
     * On a duplicate it returns early, so cleared entries below it wait for a later call.
     */
    public static void addNavBarSetter(NavBarSetter setter) {
        for (int i = navBarSetters.size() - 1; i >= 0; i--) {
            NavBarSetter existSetter = navBarSetters.get(i).get();
            if (existSetter == null) {///< 释放
                navBarSetters.remove(i);
            } else if (existSetter.equals(setter)) {///< 已存在
                return;
            }
        }
        navBarSetters.add(new SoftReference<>(setter));
    }

    /**
     * 获取NavBarSetter列表中的NavBarSetter
     */
    public static NavBarSetter getNavBarSetter(String instanceId) {
        // Returns the first live setter whose id equals the given one; instanceId must be non-null
        // because equals is called on it. Cleared references are skipped here, not removed.
        for (SoftReference<NavBarSetter> ref : navBarSetters) {
            NavBarSetter setter = ref.get();
            if (setter != null && instanceId.equals(setter.getInstanceId())) {
                return setter;
            }
        }
        return null;
    }

    /**
     * Unlike addNavBarSetter, this scans the whole list and removes every equal setter and every
     * cleared one.
     */
    public static void removeNavBarSetter(NavBarSetter setter) {
        for (int i = navBarSetters.size() - 1; i >= 0; i--) {
            NavBarSetter existSetter = navBarSetters.get(i).get();
            if (existSetter == null || existSetter.equals(setter))
                navBarSetters.remove(i);//移除已释放的或传入的
        }
    }

    /**
     * 添加Container
     */
    public static void addContainer(WeexContainer container, String instanceId, JSCallback callback) {
        // container may be null, as push passes, and the entry then has no containerRef until
        // setContainer binds one. The callback is also held softly, so a callback nothing else
        // holds may be gone by close time.
        Container element = new Container();
        if (container != null) element.containerRef = new SoftReference<>(container);
        element.instanceId = instanceId;
        element.callbackRef = new SoftReference<>(callback);
        containers.add(element);
    }

    /**
     * 关闭Container
     *
     * @param ret        返回的对象
     */
    public static void closeContainer(JSONObject ret, String instanceId) {//关闭容器，传入参数，传入实例id
        // Scans from newest to oldest, dropping entries whose container was reclaimed and skipping
        // unbound ones, which stay. It matches on the id the bound container reports, not on the
        // entry's stored instanceId. Each match is removed, given ret through its callback, then
        // closed. Example: with entries [A bound to a container reporting "7", B unbound], closing
        // "7" skips B, removes A, calls A's callback with ret and closes A's container.
        for (int i = containers.size() - 1; i >= 0; i--) {
            Container element = containers.get(i);
            if (element.containerRef != null) {
                WeexContainer container = element.containerRef.get();//容器可能已被释放
                if (container == null) {
                    containers.remove(i);
                    continue;
                }
                if (instanceId.equals(container.getInstanceId())) {//找到对应实例：移除、回调并关闭
                    containers.remove(i);//移除实例
                    JSCallback callback = element.callbackRef.get();
                    // A reclaimed callback is skipped; the container still closes.
                    if (callback != null) callback.invoke(ret);//回调返回的对象
                    container.close(ret);//关闭容器
                }
            }
        }
    }

    /**
     * 为尚未绑定的Container设置容器引用
     */
    public static void setContainer(WeexContainer container, String instanceId) {
        // A null id cannot equal any stored id, so nothing is bound.
        if (instanceId == null) return;
        for (int i = containers.size() - 1; i >= 0; i--) {
            Container element = containers.get(i);
            // Binds only the newest unbound entry recorded under this id; for push that is the id
            // of the page that pushed. Older unbound entries with the same id wait for later
            // calls.
            if (element.containerRef == null && element.instanceId.equals(instanceId)) {//找到同一实例id且未绑定容器的项
                element.containerRef = new SoftReference<>(container);
                break;
            }
        }
    }

    @JSMethod(uiThread = true)
    public void clearNavBarLeftItem() {
        // Every nav bar call reaches only the setter registered for this same instance id; with
        // none, it is silently ignored.
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        if (navBarSetter != null)
            navBarSetter.clearNavBarLeftItem();//清除左导航项
    }

    /**
     * 清除导航右更多项
     */
    @JSMethod(uiThread = true)
    public void clearNavBarMoreItem() {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        if (navBarSetter != null) navBarSetter.clearNavBarMoreItem();//清除最右导航
    }

    /**
     * 清除导航右键项
     */
    @JSMethod(uiThread = true)
    public void clearNavBarRightItem() {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        if (navBarSetter != null) navBarSetter.clearNavBarRightItem();//clear Bar的右边的项目
    }

    @JSMethod(uiThread = true)
    public void clearNavBarTitle() {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        if (navBarSetter != null) navBarSetter.clearNavBarTitle();//清除NavBar标题
    }

    /**
     * 关闭
     *
     * @param ret 返回的对象
     */
    @JSMethod(uiThread = true)
    public void close(JSONObject ret) {
        // Closes whatever container reports this page's instance id, so the callback fired is the
        // one its opener passed in.
        closeContainer(ret, mWXSDKInstance.getInstanceId());
    }

    /**
     * 导航菜单
     */
    @JSMethod(uiThread = true)
    public void popmenu(JSONObject params, JSCallback callback) {
        // The boolean flag is the only difference from popup. The entry is registered already
        // bound, so no setContainer step is needed.
        WeexPopupView weexContainer = new WeexPopupView(mWXSDKInstance.getContext(), params, mWXSDKInstance, true);//打开weex弹出窗口
        weexContainer.renderWeex();
        addContainer(weexContainer, mWXSDKInstance.getInstanceId(), callback);
    }
    /**
     * 弹出
     */
    @JSMethod(uiThread = true)
    public void popup(JSONObject params, JSCallback callback) {
        // Same as popmenu, but with the flag false.
        WeexPopupView weexContainer = new WeexPopupView(mWXSDKInstance.getContext(), params, mWXSDKInstance, false);//打开weex弹出窗口
        weexContainer.renderWeex();
        addContainer(weexContainer, mWXSDKInstance.getInstanceId(), callback);
    }

    /**
     * 打开
     */
    @JSMethod(uiThread = true)
    public void open(JSONObject params, JSCallback callback) {
        // Sets modal to true on the caller's params object, then pushes. Modal suppresses the
        // slide animation and is passed to the new activity. Null params do nothing and never call
        // back.
        if (params != null) {
            params.put(MODAL_KEY, true);
            push(params, callback);
        }
    }

    /**
     * 出栈
     *
     * @param ret 返回的对象
     */
    @JSMethod(uiThread = true)
    public void pop(JSONObject ret) {
        // Behaves exactly as close.
        close(ret);
    }

    /**
     * 入栈
     */
    @JSMethod(uiThread = true)
    public void push(JSONObject params, JSCallback callback) {
        // Null params or an empty url return without calling back.
        if (params == null) return;
        try {
            String pageUrl = params.getString(URL_KEY);
            if (TextUtils.isEmpty(pageUrl)) {
                return;
            }
            // The Weex instance may rewrite the url under the "link" type before its scheme is
            // checked.
            Uri url = mWXSDKInstance.rewriteUri(Uri.parse(pageUrl), "link");
            String targetUrl = url.toString();
            JSONObject result = new JSONObject();
            if(!TextUtils.isEmpty(targetUrl)){
                Uri realUrl = Uri.parse(targetUrl);
                String scheme = realUrl.getScheme();
                // 无scheme或http/https/file在新的weex页面中打开，其余交给系统处理
                if(TextUtils.isEmpty(scheme)||"http".equalsIgnoreCase(scheme)||"https".equalsIgnoreCase(scheme)||"file".equalsIgnoreCase(scheme)){
                    // Recorded with no container yet; its callback fires only when the pushed page
                    // is closed, not now.
                    addContainer(null, mWXSDKInstance.getInstanceId(), callback);
                    Intent intent = new Intent(mWXSDKInstance.getContext(), WeexActivity.class);//下个activity
                    Bundle bundle = new Bundle();
                    // The new page gets the pusher's id, which equals the id stored in the entry
                    // above.
                    bundle.putString(PARENT_INSTANCE_KEY, mWXSDKInstance.getInstanceId());//父实例id放入bundle
                    bundle.putString(BUNDLE_URL_KEY, targetUrl);
                    if (params.containsKey(PARAMS_KEY)) {
                        bundle.putString(PARAMS_KEY, params.getString(PARAMS_KEY));
                    }
                    if (params.containsKey(TITLE_KEY)) {
                        bundle.putString(TITLE_KEY, params.getString(TITLE_KEY));
                    }
                    // getBooleanValue reads a missing key as false, so modal and fullScreen are
                    // always put.
                    bundle.putBoolean(MODAL_KEY, params.getBooleanValue(MODAL_KEY));
                    bundle.putBoolean(FULL_SCREEN_KEY, params.getBooleanValue(FULL_SCREEN_KEY));
                    if (params.containsKey(STATUS_BAR_COLOR_KEY)) {
                        // Color strings become int colors; keys absent from params are left out of
                        // the bundle.
                        bundle.putInt(STATUS_BAR_COLOR_KEY, WXResourceUtils.getColor(params.getString(STATUS_BAR_COLOR_KEY)));
                    }
                    if (params.containsKey(NAVIGATION_BACKGROUND_COLOR_KEY)) {
                        bundle.putInt(NAVIGATION_BACKGROUND_COLOR_KEY, WXResourceUtils.getColor(params.getString(NAVIGATION_BACKGROUND_COLOR_KEY)));
                    }
                    if (params.containsKey(NAVIGATION_FOREGROUND_COLOR_KEY)) {
                        bundle.putInt(NAVIGATION_FOREGROUND_COLOR_KEY, WXResourceUtils.getColor(params.getString(NAVIGATION_FOREGROUND_COLOR_KEY)));
                    }
                    if (params.containsKey(BACKGROUND_COLOR_KEY)) {
                        bundle.putInt(BACKGROUND_COLOR_KEY, WXResourceUtils.getColor(params.getString(BACKGROUND_COLOR_KEY)));
                    }
                    // Landscape defaults to false when the key is absent.
                    boolean landscape = false;
                    if (params.containsKey(LANDSCAPE_KEY)) {
                        landscape = params.getBoolean(LANDSCAPE_KEY);
                    }
                    bundle.putBoolean(LANDSCAPE_KEY, landscape);
                    intent.putExtras(bundle);
                    // Tells the current WeexActivity the next page's orientation before it starts.
                    if(mWXSDKInstance.getContext() instanceof WeexActivity){
                        ((WeexActivity)mWXSDKInstance.getContext()).setPushingLandscape(landscape);
                    }
                    mWXSDKInstance.getContext().startActivity(intent);
                    // Non-modal pushes from an Activity swap the default transition for the slide
                    // animations; this must follow startActivity.
                    if (!params.getBooleanValue(MODAL_KEY)&&mWXSDKInstance.getContext() instanceof Activity) {
                        Activity activity = (Activity) mWXSDKInstance.getContext();
                        activity.overridePendingTransition(R.anim.jin_weex_slide_in_right, R.anim.jin_weex_slide_out_left);
                    }
                }else{
                    try{
                        // Other schemes go to ACTION_VIEW as BROWSABLE. Clearing component and
                        // selector leaves the target to the system's resolution.
                        Intent intent = new Intent(Intent.ACTION_VIEW,realUrl);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);//浏览支持的类别
                        intent.setComponent(null);//清除Component
                        intent.setSelector(null);//清除选择器
                        mWXSDKInstance.getContext().startActivity(intent);
                        result.put(RESULT_KEY, RESULT_SUCCESS);
                    } catch (Throwable e){
                        e.printStackTrace();
                        result.put(RESULT_KEY,RESULT_FAILURE);
                    }
                    // In this branch the callback answers at once with success or failure.
                    if (callback != null) callback.invoke(result);
                }
            }
        } catch (Exception e) {
            // Any exception above is logged and, when a callback exists, reported as failure.
            WXLogUtils.eTag(LOG_TAG, e);
            if (callback != null) {//避免空指针错误
                JSONObject result = new JSONObject();
                result.put(RESULT_KEY, RESULT_FAILURE);
                callback.invoke(result);//回调失败结果
            }
        }
    }

    /**
     * 设置NavBar背景颜色
     */
    @JSMethod
    public void setNavBarBackgroundColor(JSONObject params) {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());//获取导航栏
        // Reads only the backgroundColor key, and setNavBarForegroundColor reads foregroundColor,
        // not the navigation color keys push uses.
        if (navBarSetter != null && params.containsKey(BACKGROUND_COLOR_KEY)) {
            navBarSetter.setNavBarBackgroundColor(WXResourceUtils.getColor(params.getString(BACKGROUND_COLOR_KEY)));//设置背景颜色
        }
    }

    /**
     * 设置NavBar前景颜色
     */
    @JSMethod
    public void setNavBarForegroundColor(JSONObject params) {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        if (navBarSetter != null && params.containsKey("foregroundColor")) {
            navBarSetter.setNavBarForegroundColor(WXResourceUtils.getColor(params.getString("foregroundColor")));
        }
    }

    /**
     * 设置NavBar是否隐藏
     */
    @JSMethod
    public void setNavBarHidden(JSONObject params) {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        // Passes "hidden" exactly as getBoolean reads it.
        if (navBarSetter != null)
            navBarSetter.setNavBarHidden(params.getBoolean("hidden"));
    }

    /**
     * 设置NavBar左键项
     */
    @JSMethod(uiThread = true)
    public void setNavBarLeftItem(JSONObject params) {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        if (navBarSetter != null)
            navBarSetter.setNavBarLeftItem(params);//设置左导航
    }

    /**
     * 设置NavBar最右边项
     */
    @JSMethod(uiThread = true)
    public void setNavBarMoreItem(JSONObject params) {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        if (navBarSetter != null) navBarSetter.setNavBarMoreItem(params);//NavBar右边项
    }

    /**
     * 设置NavBar右键项
     */
    @JSMethod(uiThread = true)
    public void setNavBarRightItem(JSONObject params) {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        if (navBarSetter != null) navBarSetter.setNavBarRightItem(params);//设置NavBar右边项
    }

    /**
     * 设置NavBar标题
     */
    @JSMethod(uiThread = true)
    public void setNavBarTitle(JSONObject params) {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        if (navBarSetter != null) navBarSetter.setNavBarTitle(params);//设置NavBar的标题
    }

    /**
     * 设置全局携带值
     */
    @JSMethod(uiThread = true)
    public void setGlobalValue(JSONObject value) {
        // Shared by every instance and readable natively via getGlobalValue; each call replaces
        // the last value.
        globalValue = value;
    }

    @JSMethod
    public void setStatusBarStyle(JSONObject params) {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        // "light" chooses the status bar text style.
        if (navBarSetter != null) navBarSetter.setStatusBarStyle(params.getBoolean("light"));
    }

    @JSMethod
    public void setStatusColor(JSONObject params) {
        NavBarSetter navBarSetter = getNavBarSetter(mWXSDKInstance.getInstanceId());
        // Without statusColor the status bar color is left unchanged.
        if (navBarSetter != null && params.containsKey("statusColor"))
            navBarSetter.setStatusColor(WXResourceUtils.getColor(params.getString("statusColor")));
    }

    /**
     * Objects passed to addNavBarSetter implement this. getInstanceId ties each one to a single
     * Weex instance, so module calls reach only the bar of the calling instance.
     */
    public interface NavBarSetter {
        void clearNavBarLeftItem();

        void clearNavBarMoreItem();

        void clearNavBarRightItem();

        void clearNavBarTitle();

        String getInstanceId();

        void resetStatusBarStyle();

        void setNavBarBackgroundColor(int color);

        void setNavBarForegroundColor(int color);

        void setNavBarHidden(boolean hidden);

        void setNavBarLeftItem(JSONObject params);

        void setNavBarMoreItem(JSONObject params);

        void setNavBarRightItem(JSONObject params);

        void setNavBarTitle(JSONObject params);

        void setStatusBarStyle(boolean light);

        void setStatusColor(int color);
    }

    /**
     * One navigation entry: the opener's callback, the instance id it was recorded under and, once
     * bound, the container to close. Soft references let the GC reclaim container and callback;
     * closeContainer then prunes or skips the entry.
     */
    public static class Container {

        SoftReference<WeexContainer> containerRef; ///< weex容器
        SoftReference<JSCallback> callbackRef; ///< 回调
        String instanceId; ///< 实例id
    }
}
