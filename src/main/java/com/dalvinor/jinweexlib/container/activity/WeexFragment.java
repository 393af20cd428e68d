/*
 * Hosts a Weex page inside a support Fragment and gives it a navigator bar and a status bar area.
 * onCreate takes colors from engine-wide defaults and the fragment arguments, then registers with
 * WeexNavigatorModule so script calls can change the bar. onCreateView layers activity meta-data,
 * the bundle URL's query and the intent extras over those values, then renders. Rendering,
 * lifecycle events and click events all go through a WeexPageImpl. That object reports back
 * through the RenderCallback methods, which swap the loading spinner for the rendered view or for
 * an error image. In debug mode a device shake posts a message that renders the page again.
 */
package com.dalvinor.jinweexlib.container.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.util.StatusBarUtil;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.adapter.UriAdapter;
import com.dalvinor.jinweexlib.b.WeexHost;
import com.dalvinor.jinweexlib.b.WeexPageImpl;
import com.dalvinor.jinweexlib.componentView.ComponentViewManager;
import com.dalvinor.jinweexlib.componentView.LoadingView;
import com.beltatra.utils.DensityUtils;
import com.dalvinor.jinweexlib.util.StatusBarUtils;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.dalvinor.jinweexlib.view.WeexNavigatorView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.weex.utils.WXResourceUtils;

/**
 * The page object reports created views and errors back through RenderCallback.
 * WeexNavigatorModule reaches this fragment's bar through NavBarSetter, but only while it is
 * registered, which is from onCreate to onDestroy.
 */
@SuppressLint("HandlerLeak")
public class WeexFragment extends Fragment implements WeexHost.RenderCallback, WeexNavigatorModule.NavBarSetter {
    private static final String TAG ="WeexFragment";

    /**
     * renderHandler handles only this message code, and only the shake listener sends it.
     */
    private static final int RENDER_MESSAGE = 10;
    /**
     * Shared by every instance and used only for the delayed status-bar reset; that runnable
     * checks started, so a fragment stopped in the meantime skips the reset.
     */
    private static Handler mainHandler = new Handler();

    /**
     * Lets the host intercept status-bar style changes; returning false makes resetStatusBarStyle
     * stop before it applies the style.
     */
    public interface OnSetStatusBarStyleEvent {
        public boolean onSetStatusBarStyle(WeexFragment fragment, boolean lightStyle);
    }

    /**
     * Set from the arguments in onCreate; the URL query can switch it on but never off.
     */
    private boolean fullScreen = false;
    /**
     * Filled from the arguments, then from meta-data if still empty and the host is WeexActivity,
     * then from the intent extras for WeexActivity; the last source wins.
     */
    private String bundleUrl = null;
    /**
     * Passed with the URL to the page object on every render.
     */
    private String params = null;

    //传感器
    private android.hardware.SensorManager sensorManager;
    /**
     * Registered only in debug mode in onStart and unregistered in onStop.
     */
    private android.hardware.Sensor sensor;

    private FrameLayout weexContainer;
    private RelativeLayout rootLayout;
    /**
     * Painted as rootLayout's background, which shows in the top padding that
     * applyNavBarVisibility reserves for the status bar in full-screen mode.
     */
    private int statusBarColor;
    /**
     * Stays 0 unless the engine supplies a positive height; onCreateView then applies it to the
     * navigator.
     */
    private int titleHeight;
    private WeexNavigatorView navigatorView;
    /**
     * All three colors start from engine defaults in onCreate and are replaced in turn by the URL
     * query, the extras and script calls.
     */
    private int navigationBackgroundColor;
    private int navigationForegroundColor;
    private int backgroundColor;

    /**
     * Handed to the page object on each render; the extras can reset it to false.
     */
    private boolean landscape;

    private OnSetStatusBarStyleEvent statusBarStyleEvent;
    //加载动画视图
    private LoadingView loadingView;
    //传感器监听器
    private android.hardware.SensorEventListener shakeListener =new android.hardware.SensorEventListener() {
        @Override
        public void onSensorChanged(android.hardware.SensorEvent event) {
            // Accelerometer values are in m/s² and include gravity. A phone lying still reads
            // about z=9.8, which stays under the limit; a jerk reading x=-26 triggers, since |-26|
            // > 24.
            float values[] = event.values; //values[0]:X轴，values[1]：Y轴，values[2]：Z轴
            float x = values[0];
            float y = values[1];
            float z = values[2];

            // 任一方向的加速度超过该值即视为摇晃手机
            int medumValue = 24;
            if (Math.abs(x) > medumValue || Math.abs(y) > medumValue
                    || Math.abs(z) > medumValue) {
                renderHandler.sendEmptyMessage(RENDER_MESSAGE);//摇晃后重新渲染
            }
        }

        @Override
        public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

        }
    };
    //收到消息后重新渲染
    Handler renderHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RENDER_MESSAGE:
                    render(true);
                break;
            }

        }
    };

    /**
     * True only between onStart and onStop, so delayed status-bar resets are skipped once the
     * fragment has stopped.
     */
    private boolean started = false;
    /**
     * Set once by setStatusBarStyle and never cleared, so later resets keep the script's choice
     * instead of the engine default.
     */
    private boolean statusBarStyleOverridden = false;
    private boolean lightTextStatusBarStyle = false;

    /**
     * Built at field initialization with this fragment as its callback. It owns the Weex instance,
     * and this class's render, lifecycle, event and instance-id calls all go to it.
     */
    private WeexHost.WeexPage eventCallback = new WeexPageImpl(this);

    /**
     * 创建View
     * ①bundleUrl 为空且宿主为 WeexActivity 时，从 Activity 的 meta-data 读取 bundleUrl、params
     * ②全屏模式下设置窗口属性，applyNavBarVisibility 判断 导航栏的显示与隐藏
     * ③通过 getActivity().getIntent().getExtras() 去再次设置 bundleUrl(WeexActivity 调用此fragment时)
     * ④解析 bundleUrl 的参数 设置 navigationForegroundColor navigationBackgroundColor backgroundColor fullScreen landscape
     * ⑤extras 中的参数 设置 params 、 landscape 、 (fullScreen) 、title 、navigationBackgroundColor
     *                  statusBarColor 、 navigationForegroundColor 、 backgroundColor 、modal（模态）
     * ⑥设置页面背景色
     * ⑦setNavigatorColors
     * ⑧render 开始渲染
     * */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment's container attaches it.
        View view = inflater.inflate(com.dalvinor.jinweexlib.R.layout.jin_fragment_weex, container, false);

        rootLayout = (RelativeLayout) view.findViewById(com.dalvinor.jinweexlib.R.id.fragment_weex);
        weexContainer = (FrameLayout) view.findViewById(com.dalvinor.jinweexlib.R.id.layout_weex);
        navigatorView = (WeexNavigatorView) view.findViewById(com.dalvinor.jinweexlib.R.id.layout_navigator);
        // navigationHeight
        if(titleHeight>0){
            navigatorView.getLayoutParams().height = titleHeight;
        }


        // Decodes the meta-data URL as UTF-8. Any failure, such as a missing activity entry,
        // leaves bundleUrl as an empty string.
        if (TextUtils.isEmpty(this.bundleUrl) && getActivity() instanceof WeexActivity) {
            try {
                ActivityInfo ai = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    if (ai.metaData.containsKey("bundleUrl")) {
                        this.bundleUrl = URLDecoder.decode(ai.metaData.getString("bundleUrl"), "utf-8");
                    }
                    if (ai.metaData.containsKey("params")) {
                        this.params = ai.metaData.getString("params");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.bundleUrl = "";
            }
        }

        // Null when the launching intent carries no extras; both extras blocks below check for
        // that.
        final Bundle bundle = getActivity().getIntent().getExtras();

        // 全屏界面或 WeexActivity 且开启全屏模式时，设置透明状态栏的窗口属性
        if( (this.fullScreen || getActivity() instanceof WeexActivity) && JINWeexSDKEngine.isEnableFullScreenMode(getActivity())){
            Window window = getActivity().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
        // this flag will set navigator visibility
        this.applyNavBarVisibility(this.fullScreen, false);

        // WeexActivity 时从 extras 取 bundleUrl
        if (bundle != null && getActivity() instanceof WeexActivity ) {
            this.bundleUrl = bundle.getString("bundleUrl");
        }

        //解析地址去获取  NavigationBackgroundColor NavigationForegroundColor backgroundColor fullScreen landscape
        try{
            // Query parameters go into a map, so for a repeated name the last value wins.
            Map<String, String> param = new HashMap<>();
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(bundleUrl);
            List<UrlQuerySanitizer.ParameterValuePair> list = sanitizer.getParameterList();
            for(UrlQuerySanitizer.ParameterValuePair pair:list){
                param.put(pair.mParameter,pair.mValue);
            }
            String navigationColor = "";
            if (param.containsKey("navigationBackgroundColor")) {
                navigationColor = param.get("navigationBackgroundColor");
            }
            // A value shorter than 6 characters is ignored, and a missing '#' is added. For
            // example "ff0000" becomes "#ff0000", while "fff" leaves the color unchanged. The
            // navigator background also sets the status bar color.
            if(navigationColor!=null && navigationColor.length() >= 6){
                navigationColor = navigationColor.startsWith("#") ? navigationColor : '#'+navigationColor;
                this.navigationBackgroundColor = WXResourceUtils.getColor(navigationColor);
                this.statusBarColor = this.navigationBackgroundColor;
            }
            navigationColor = "";
            if (param.containsKey("navigationForegroundColor")) {
                navigationColor = param.get("navigationForegroundColor");
            }
            if(navigationColor!=null && navigationColor.length() >= 6){
                navigationColor = navigationColor.startsWith("#") ? navigationColor : '#'+navigationColor;
                this.navigationForegroundColor = WXResourceUtils.getColor(navigationColor);
            }
            navigationColor = "";
            if (param.containsKey("backgroundColor")) {
                navigationColor = param.get("backgroundColor");
            }
            // Painted on the container at once, so it shows behind the loading view.
            if(navigationColor!=null && navigationColor.length() >= 6){
                navigationColor = navigationColor.startsWith("#") ? navigationColor : '#'+navigationColor;
                this.backgroundColor = WXResourceUtils.getColor(navigationColor);
                weexContainer.setBackgroundColor(this.backgroundColor);
            }

            String flag = "";
            if (param.containsKey("fullScreen")) {
                flag = param.get("fullScreen");
            }
            // Only a case-insensitive "true" sets the flag. Any other value leaves the current one
            // and never clears it. The navigator was laid out before this URL was read, so it is
            // hidden here.
            if (flag != null && flag.equalsIgnoreCase("true"))
            {
                this.fullScreen = true;
                this.applyNavBarVisibility(true, false);
            }

            // Like fullScreen, only "true" in any case sets landscape; other values leave it as it
            // was.
            flag = "";
            if (param.containsKey("landscape")) {
                flag = param.get("landscape");
            }

            if (flag != null && flag.equalsIgnoreCase("true"))
            {
                this.landscape = true;
            }
        } catch (Exception e) {

        }
        //如果是 weex 容器的话 将 bundle 中的参数取出
        if (bundle != null && getActivity() instanceof WeexActivity ) {
            this.params = bundle.getString("params");
            this.landscape = bundle.getBoolean("landscape");

            // Hides the navigator without changing the fullScreen field.
            if(bundle.getBoolean("fullScreen")) {
                this.applyNavBarVisibility(true, false);
            }
            // resolveIconUrl(null) returns null, so the title slot shows text only.
            if(bundle.containsKey("title")) {
                navigatorView.setButtonContent(WeexNavigatorView.NavigatorSlot.TITLE, 0, 0, bundle.getString("title"),
                        this.resolveIconUrl(null), false);
            }
            if(bundle.containsKey("navigationBackgroundColor")) {
                this.navigationBackgroundColor = bundle.getInt("navigationBackgroundColor");
                this.statusBarColor = this.navigationBackgroundColor;
            }
            // Read after navigationBackgroundColor, so an explicit statusBarColor wins over the
            // one copied from the background.
            if(bundle.containsKey("statusBarColor")) {
                this.statusBarColor = bundle.getInt("statusBarColor");
            }
            if(bundle.containsKey("navigationForegroundColor")) {
                this.navigationForegroundColor = bundle.getInt("navigationForegroundColor");
            }
            if(bundle.containsKey("backgroundColor")) {
                this.backgroundColor = bundle.getInt("backgroundColor");
                weexContainer.setBackgroundColor(this.backgroundColor);
            }
            // An absent "modal" reads as false, so a back button that finishes the activity is
            // added. Its icon takes the foreground color as it stands at this point.
            if (!bundle.getBoolean("modal")) {
                //左键
                navigatorView.setButtonIconResWithColors(WeexNavigatorView.NavigatorSlot.LEFT,
                        this.navigationForegroundColor, this.navigationForegroundColor, com.dalvinor.jinweexlib.R.mipmap.ic_arrow_back);
                navigatorView.setButtonClickListener(WeexNavigatorView.NavigatorSlot.LEFT, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }
        }
        // Painted only here, after every source has been applied; earlier assignments only set the
        // fields.
        rootLayout.setBackgroundColor(this.statusBarColor);
        //设置导航栏的背景色与前景色
        navigatorView.setNavigatorColors(this.navigationBackgroundColor, this.navigationForegroundColor);
        // 设置 状态栏图标的颜色
        StatusBarUtil.setStatusBarDarkMode(getActivity(),!JINWeexSDKEngine.isLightNavigationBarStyle());
        // 加载 bundleUrl 并开启 loading动画 通过 callBack 关掉动画
        this.render(true);

        return view;
    }

    /**
     * 重新渲染weex
     * ①创建居中的 LoadingView
     * ②设置 alpha 动画等参数并开启动画
     * ③通过 eventCallback 渲染 bundleUrl
     * */
    public void render(boolean showLoading){
        // A detached fragment has no context, so a shake or a retry after detaching does nothing.
        if(getContext()==null){
            return;
        }

        // The spinner is created once and reused; onWeexViewCreated and the error path set it to
        // null, so the next render builds a fresh one.
        if(loadingView==null) {
            loadingView = new LoadingView(getContext());
            loadingView.setColor(Color.GRAY);
            loadingView.setLineWidth(DensityUtils.dpToPx(getContext(), 1.5f));
            int width = DensityUtils.dpToPx(getContext(), 50);
            int height = DensityUtils.dpToPx(getContext(), 50);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);  //单位为px
            params.gravity = Gravity.CENTER;
            loadingView.setLayoutParams(params);
            weexContainer.addView(loadingView);
        }
        // When showLoading is false, as in the retry from the error view, the spinner starts fully
        // opaque; otherwise it starts at alpha 0.
        loadingView.startAlpha = showLoading ? 0f : 1f;//加载等待效果
        loadingView.startOffset = 2000;
        loadingView.setAnimate(true);
        // The page object renders asynchronously and answers through onWeexViewCreated or
        // onWeexViewCreatedException.
        eventCallback.render(this.bundleUrl,this.params, getContext(),null,null, this.landscape);
    }

    /**
     * Acts only on the two ROM types checked here and does nothing on other devices. The started
     * check is made when the runnable runs, not when it is posted.
     */
    private void schedulePostStatusBarReset(long delay)
    {
        if(StatusBarUtils.getRomType(getActivity())== StatusBarUtils.RomType.MIUI||
                StatusBarUtils.getRomType(getActivity())== StatusBarUtils.RomType.FLYME) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(started) {
                        resetStatusBarStyle();
                    }
                }
            }, delay);
        }
    }

    private void fireEvent(String eventName)
    {
        // Fires with no payload through the same page object that the bar's click listeners use.
        this.eventCallback.fireEvent2(eventName,null);
    }

    /**
     * Changes rootLayout's top padding only in full-screen mode; otherwise only the navigator's
     * visibility changes. Hiding takes the padding to 0, over 280 ms when animated. Showing
     * targets the status-bar height, but without animation only a WeexActivity host gets that
     * padding and others get 0.
     */
    private void applyNavBarVisibility(boolean hidden, boolean animation) {
        if(hidden) {
                if(JINWeexSDKEngine.isEnableFullScreenMode(getActivity())) {
                    if(animation) {
                        ValueAnimator animator = ValueAnimator.ofInt(rootLayout.getPaddingTop(), 0);
                        animator.setDuration(280);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                rootLayout.setPadding(0, (Integer)valueAnimator.getAnimatedValue(), 0, 0);
                                rootLayout.requestLayout();
                            }
                        });
                        animator.setInterpolator(new DecelerateInterpolator(2f));
                        animator.start();
                    } else {
                        rootLayout.setPadding(0, 0, 0, 0);
                        rootLayout.requestLayout();
                    }
                }
            navigatorView.setVisibility(View.GONE);
            } else {
                if(JINWeexSDKEngine.isEnableFullScreenMode(getActivity())) {
                    if(animation) {
                        ValueAnimator animator = ValueAnimator.ofInt(rootLayout.getPaddingTop(), DensityUtils.getStatusBarHeight(getActivity()));
                        animator.setDuration(280);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                rootLayout.setPadding(0, (Integer)valueAnimator.getAnimatedValue(), 0, 0);
                                rootLayout.requestLayout();
                            }
                        });
                        animator.setInterpolator(new DecelerateInterpolator(2f));
                        animator.start();
                    } else {
                        rootLayout.setPadding(0, (getActivity() instanceof WeexActivity) ? DensityUtils.getStatusBarHeight(getActivity()) : 0, 0, 0);
                        rootLayout.requestLayout();
                    }
                }
                navigatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty input gives null, which means no icon. Anything else is rewritten through
     * UriAdapter against the current Weex instance.
     */
    private String resolveIconUrl(String url)
    {
        return TextUtils.isEmpty(url) ? null : new UriAdapter().rewrite(eventCallback.getInstance(), "", Uri.parse(url)).toString();
    }

    /**
     * Each clear call empties one navigator slot; the click listener set for that slot is not
     * touched here.
     */
    @Override
    public void clearNavBarLeftItem() { navigatorView.clearButton(WeexNavigatorView.NavigatorSlot.LEFT);}

    @Override
    public void clearNavBarMoreItem() { navigatorView.clearButton(WeexNavigatorView.NavigatorSlot.RIGHT_MORE);}

    @Override
    public void clearNavBarRightItem() { navigatorView.clearButton(WeexNavigatorView.NavigatorSlot.RIGHT); }

    @Override
    public void clearNavBarTitle() { navigatorView.clearButton(WeexNavigatorView.NavigatorSlot.TITLE); }

    /**
     * Comes from the page object; onDestroy reads it before that object is destroyed.
     */
    @Override
    public String getInstanceId()
    {
        return eventCallback.getInstanceId();
    }

    public OnSetStatusBarStyleEvent getOnSetStatusBarStyleEvent() {
        return statusBarStyleEvent;
    }

    public boolean isLandscape()
    {
        return this.landscape;
    }

    public boolean isLightTextStatusBarStyle()
    {
        return this.lightTextStatusBarStyle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to opaque black. An engine value replaces it only when it is not
        // Color.TRANSPARENT (0), so a fully transparent engine color cannot be configured. The
        // navigator background is applied first and the explicit status-bar color last, so the
        // latter wins.
        this.statusBarColor = 0xFF000000;
        this.navigationBackgroundColor = statusBarColor;
        if(JINWeexSDKEngine.getTitleHeight()>0){
            this.titleHeight = JINWeexSDKEngine.getTitleHeight();
        }
        if(JINWeexSDKEngine.getNavigatorBackgroundColor()!=Color.TRANSPARENT) {
            this.navigationBackgroundColor = JINWeexSDKEngine.getNavigatorBackgroundColor();
            this.statusBarColor = this.navigationBackgroundColor;
        }
        if(JINWeexSDKEngine.getStatuesBarColor()!=Color.TRANSPARENT) {
            this.statusBarColor = JINWeexSDKEngine.getStatuesBarColor();
        }
        if(JINWeexSDKEngine.getNavigatorForegroundColor()!=Color.TRANSPARENT) {
            this.navigationForegroundColor = JINWeexSDKEngine.getNavigatorForegroundColor();
        }

        // Paired with removeNavBarSetter in onDestroy.
        WeexNavigatorModule.addNavBarSetter(this);

        // Arguments are read before onCreateView, which may override them from meta-data, the URL
        // or the extras.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if(bundle.containsKey("fullScreen")) {
                fullScreen = bundle.getBoolean("fullScreen");
            }
            if(bundle.containsKey("bundleUrl")) {
                this.bundleUrl = bundle.getString("bundleUrl");
            }
            if(bundle.containsKey("params")) {
                this.params = bundle.getString("params");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters first so no script call reaches the bar during teardown, then closes the
        // container by instance id before the page object is destroyed.
        WeexNavigatorModule.removeNavBarSetter(this);
        WeexNavigatorModule.closeContainer(new JSONObject(),getInstanceId());
        eventCallback.destroy();
    }

    /**
     * Always returns false, leaving the key unconsumed; it is not a Fragment callback, so only a
     * host that forwards key events calls it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPause() {
        // Each lifecycle callback forwards to the page object after the framework call.
        super.onPause();
        eventCallback.onActivityPause();
    }

    @Override
    public void onRefreshSuccess(int width, int height) {

    }

    @Override
    public void onRenderSuccess(int width, int height) {

    }

    @Override
    public void onResume() {
        super.onResume();
        eventCallback.onActivityResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // started is set before scheduling, so the reset 500 ms later is applied unless onStop has
        // run by then.
        eventCallback.onActivityStart();
        // 调试模式下注册加速度传感器，摇晃时通过 renderHandler 重新渲染
        if (JINWeexSDKEngine.isDebugMode()) {
            sensorManager = (android.hardware.SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
                if (sensor != null)
                    sensorManager.registerListener(shakeListener,sensor,android.hardware.SensorManager.SENSOR_DELAY_UI);
            }
        }
        started = true;
        schedulePostStatusBarReset(500);
    }

    @Override
    public void onStop() {
        // Clearing started cancels any pending delayed reset in effect, and the listener is
        // removed only if a sensor manager was obtained.
        super.onStop();
        eventCallback.onActivityStop();
        started = false;
        if(null!=sensorManager) {
            sensorManager.unregisterListener(shakeListener);
        }
    }

    /**
     * Not a Fragment callback; the host has to forward the level.
     */
    public void onTrimMemory(int level) {
        ComponentViewManager.onTrimMemory(level);
    }

    @Override
    public void onWeexViewCreated(View view) {
        // Stops and drops the spinner. removeAllViews also clears an error view or an older page
        // before the new view goes in.
        if(loadingView!=null) {
            loadingView.setAnimate(false);
            loadingView.setVisibility(View.INVISIBLE);
            loadingView = null;
        }
        weexContainer.removeAllViews();
        weexContainer.addView(view);
        weexContainer.forceLayout();
    }

    /**
     * 网络错误时显示加载失败view，点击后重新渲染
     * */
    @Override
    public void onWeexViewCreatedException(String exceptionType, String msg) {
        // Only "wx_network_error" is handled; for other types the spinner keeps running. A click
        // disables the image so repeated taps cannot start extra renders, then clears the
        // container and calls render(false), which builds a new, opaque spinner.
        if(TextUtils.equals(exceptionType,"wx_network_error")) {
            //failView
            ImageView errorView = new ImageView(getContext());
            errorView.setImageResource(R.drawable.weex_error);
            android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(DensityUtils.dpToPx(getContext(), 120), DensityUtils.dpToPx(getContext(), 120));  //单位为px
            params.gravity = Gravity.CENTER;
            errorView.setLayoutParams(params);
            errorView.setScaleType(ImageView.ScaleType.FIT_XY);
            errorView.setAdjustViewBounds(true);
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    errorView.setOnClickListener(null);
                    errorView.setEnabled(false);
                    weexContainer.removeAllViews();
                    render(false);
                }
            });
            if(loadingView!=null) {
                loadingView.setAnimate(false);
                loadingView.setVisibility(View.INVISIBLE);
                loadingView = null;
            }
            weexContainer.removeAllViews();
            weexContainer.addView(errorView);
        }
    }

    /**
     * 按当前样式刷新状态栏文字颜色，可被 OnSetStatusBarStyleEvent 拦截
     * */
    @Override
    public void resetStatusBarStyle() {

        // Without a script override the style is recomputed from the engine. For example,
        // isLightNavigationBarStyle true gives lightTextStatusBarStyle false, and false is passed
        // to setStatusBarDarkMode.
        if(!statusBarStyleOverridden) {
            lightTextStatusBarStyle = !JINWeexSDKEngine.isLightNavigationBarStyle();
        }

        // The listener sees the computed style and can block it by returning false; the field
        // keeps the value either way.
        if(statusBarStyleEvent!=null) {
            if(!statusBarStyleEvent.onSetStatusBarStyle(this, lightTextStatusBarStyle)) {
                return;
            }
        }

        // The style is applied only in full-screen mode, although the field is updated regardless.
        if(JINWeexSDKEngine.isEnableFullScreenMode(getActivity())) {
            StatusBarUtil.setStatusBarDarkMode(getActivity(),lightTextStatusBarStyle);
        }
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    /**
     * Also overwrites the status bar color, matching the URL and extras rules, so the area above
     * the bar follows the navigator.
     */
    @Override
    public void setNavBarBackgroundColor(int color) {
        this.navigationBackgroundColor = color;
        this.statusBarColor = color;
        rootLayout.setBackgroundColor(this.statusBarColor);
        navigatorView.setNavigatorColors(navigationBackgroundColor, navigationForegroundColor);
    }

    @Override
    public void setNavBarForegroundColor(int color) {
        this.navigationForegroundColor = color;
        navigatorView.setNavigatorColors(navigationBackgroundColor, navigationForegroundColor);
    }

    @Override
    public void setNavBarHidden(boolean hidden) {
        // Script-driven changes are animated, unlike the ones made during view creation.
        this.applyNavBarVisibility(hidden, true);
    }

    @Override
    public void setNavBarLeftItem(JSONObject options) {
        // Colors fall back to 0 when missing or unparseable. When a "title" key is present the
        // icon is dropped, even if the title is null. The new listener replaces the back button's
        // finish action.
        navigatorView.setButtonContent(WeexNavigatorView.NavigatorSlot.LEFT, WXResourceUtils.getColor(options.getString("titleColor"),0),
                WXResourceUtils.getColor(options.getString("iconColor"),0),
                options.getString("title"), options.containsKey("title") ? null : resolveIconUrl(options.getString("icon")), false);
        navigatorView.setButtonClickListener(WeexNavigatorView.NavigatorSlot.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               eventCallback.fireEvent2("clickleftitem",null);
            }
        });
    }

    @Override
    public void setNavBarMoreItem(JSONObject options) {
        navigatorView.setButtonContent(WeexNavigatorView.NavigatorSlot.RIGHT_MORE, WXResourceUtils.getColor(options.getString("titleColor"),0),
                WXResourceUtils.getColor(options.getString("iconColor"),0),
                options.getString("title"), options.containsKey("title") ? null :  resolveIconUrl(options.getString("icon")), false);
        navigatorView.setButtonClickListener(WeexNavigatorView.NavigatorSlot.RIGHT_MORE, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventCallback.fireEvent2("clickmoreitem",null);
            }
        });
    }

    @Override
    public void setNavBarRightItem(JSONObject options) {
        navigatorView.setButtonContent(WeexNavigatorView.NavigatorSlot.RIGHT, WXResourceUtils.getColor(options.getString("titleColor"),0),
                WXResourceUtils.getColor(options.getString("iconColor"),0),
                options.getString("title"),  options.containsKey("title") ? null : resolveIconUrl(options.getString("icon")), false);
        navigatorView.setButtonClickListener(WeexNavigatorView.NavigatorSlot.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventCallback.fireEvent2("clickrightitem",null);
            }
        });
    }

    @Override
    public void setNavBarTitle(JSONObject options) {
        // Unlike the button slots, the title always resolves its icon and passes the rightToLeft
        // flag, which fastjson reads as false when absent.
        navigatorView.setButtonContent(WeexNavigatorView.NavigatorSlot.TITLE,
                WXResourceUtils.getColor(options.getString("titleColor"),0),
                WXResourceUtils.getColor(options.getString("iconColor"),0),
                options.getString("title"),
                resolveIconUrl(options.getString("icon")), options.getBooleanValue("rightToLeft"));
        navigatorView.setButtonClickListener(WeexNavigatorView.NavigatorSlot.TITLE, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventCallback.fireEvent2("clickcenteritem",null);
            }
        });
    }

    /**
     * A single listener; setting a new one replaces the last, and null removes it.
     */
    public void setOnSetStatusBarStyleEvent(OnSetStatusBarStyleEvent statusBarStyleEvent) {
        this.statusBarStyleEvent = statusBarStyleEvent;
    }

    @Override
    public void setStatusBarStyle(boolean lightStyle) {
        // The override stays for the fragment's lifetime. The style is applied now and again after
        // 1000 ms on the two ROM types that schedulePostStatusBarReset checks.
        statusBarStyleOverridden = true;
        lightTextStatusBarStyle = lightStyle;
        resetStatusBarStyle();
        // MIUI/Flyme 上延迟后再次应用状态栏样式
        schedulePostStatusBarReset(1000);
    }

    @Override
    public void setStatusColor(int color) {
        // Changes only the status-bar area; the navigator background keeps its own color.
        this.statusBarColor = color;
        rootLayout.setBackgroundColor(this.statusBarColor);
    }
}
