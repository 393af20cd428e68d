package com.beltatra.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Window;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.coloros.mcssdk.d.b_2;
import com.coloros.mcssdk.d.c;
import com.beltatra.WXHandle.WeexDefaultDelegateImpl;
import com.beltatra.data.EncryptedDatabaseHelper;
import com.beltatra.data.MessageStore;
import com.beltatra.data.TeamCache;
import com.beltatra.data.UserCache;
import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.FileActivity;
import com.beltatra.activity.ImageBrowserActivity;
import com.beltatra.activity.LogonActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.PopupWebViewActivity;
import com.beltatra.activity.SplashActivity;
import com.beltatra.activity.TransparentActivity;
import com.beltatra.activity.UserInfoActivity;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.activity.WelcomeActivity;
import com.beltatra.banbi.R;
import com.beltatra.dialog.ShareDialog;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.helper.UpdateManager;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.model.FaceManager;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.AppManager;
import com.beltatra.session.AppSettings;
import com.beltatra.session.Authorizer;
import com.beltatra.session.CallManager;
import com.beltatra.session.ContactManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.MaximManager;
import com.beltatra.session.MessageManager;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.RecentMessageStore;
import com.beltatra.session.TeamManager;
import com.beltatra.session.UserInfoCache;
import com.beltatra.session.VoicePlaybackManager;
import com.beltatra.receiver.MiPushMessageReceiver;
import com.beltatra.service.CorePushService;
import com.beltatra.service.CoreService;
import com.beltatra.service.ServiceConnector;
import com.beltatra.slideback.ActivityStack;
import com.beltatra.util.SystemUtils;
import com.beltatra.util.UrlUtils;
import com.beltatra.util.ZipUtils;
import com.beltatra.utils.AppLifecycleTracker;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.FileDownloader;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.loopj.android.http.AsyncHttpClient;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.module.IWeexDelegateAdapter;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.vivo.push.e_2;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MessageHandleService;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushMessageHandler;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;
import com.xiaomi.push.service.receivers.PingReceiver;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.utils.WXViewUtils;

/**
 * MultiDexApplication is the base class, so secondary dex files are loaded before onCreate runs.
 */
public class IMClientApplication extends MultiDexApplication {

    private static final String TAG = "IMClientApplication";

    public int pushState = 0;
    /**
     * Starts true and changes only in the foreground/background receiver registered in onCreate.
     * That receiver exists only in the main process, so elsewhere this stays true.
     */
    private boolean inBackground = true;

    /**
     * These instance fields hold the same literals that the static getters near the end return,
     * but the getters return their own literals. Editing a field therefore changes neither getter.
     */
    private final String messageType = "message" ;
    private final String unreadMessageLabel = "未读消息";

    private final String standaloneType = "standalone";
    private final String systemMessageLabel = "系统消息";

    /**
     * Returns the instance stored at the top of onCreate, in every process. Before onCreate runs
     * it returns null.
     */
    public static IMClientApplication getInstance() {
        return instance;
    }

    private int getPushState() {
        return pushState;
    }
    private void setPushState(int state) {
        pushState = state;
    }

    private boolean isInBackground() {
        return inBackground;
    }

    private static IMClientApplication instance;

    /**
     * Picks the entry screen from the login_url string resource and starts it from this
     * application context. Starting an activity from a non-Activity context needs
     * FLAG_ACTIVITY_NEW_TASK, which is why every branch sets it. The ServiceConnector is reset
     * before any branch runs.
     */
    public void openFirstScreen() {

        ServiceConnector.getInstance(this).reset();

        // An empty login_url selects a native screen: LogonActivity in enterprise mode, otherwise
        // WelcomeActivity.
        if (TextUtils.isEmpty(getString(R.string.login_url))) {
            // 没有 Weex 登录页面时就使用原生登录页面本地登录
            if (AppConfig.isEnterpriseMode(this)) {
                Intent it = new Intent(getApplicationContext(), LogonActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }else{
                Intent it = new Intent(getApplicationContext(), WelcomeActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }

        } else {
            // A non-empty login_url opens it as a Weex page. The bundle gives the URL and asks for
            // a full-screen, modal page.
            Intent it = new Intent(getApplicationContext(), WeexActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("bundleUrl", getString(R.string.login_url));
            bundle.putBoolean("fullScreen", true);
            bundle.putBoolean("modal", true);
            it.putExtras(bundle);
            startActivity(it);
        }
    }

    /**
     * Public, so other code can set it. stopCoreService and the quitLogin action sign out through
     * it, and both do nothing while it is null.
     */
    public CoreService coreService;

    private CoreService getCoreService() {
        return coreService;
    }
    private void setCoreService(CoreService service) {
        coreService = service;
    }

    private void stopCoreService() {
        if (coreService != null)
            coreService.signOut();
    }

    /**
     * Created on the first getTencent call from the TENCENT_OPEN_APP_ID meta-data value, then
     * reused by later calls.
     */
    private Tencent tencent;
    public Tencent getTencent() {
        if (tencent == null) {
            tencent = Tencent.createInstance(SystemUtils.getMetaDataString(getApplicationContext(), "TENCENT_OPEN_APP_ID"), getApplicationContext());
        }
        return tencent;
    }

    private IWXAPI wxApi;
    /**
     * Built once and registered with the WX_API_APP_ID meta-data value. onCreate calls this before
     * its main-process check, so registration happens in every process at start-up.
     */
    public IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), SystemUtils.getMetaDataString(getApplicationContext(), "WX_API_APP_ID"));
            wxApi.registerApp(SystemUtils.getMetaDataString(getApplicationContext(), "WX_API_APP_ID"));
        }
        return wxApi;
    }

    /**
     * Walks the tracker's activity list from the last element back to the first. It finishes every
     * activity except SplashActivity and LogonActivity, so the login and splash screens survive.
     */
    public void finishActivitiesExceptLogin() {
        ArrayList<Activity> list = AppLifecycleTracker.getInstance(getApplicationContext()).activityStack;
        for (int i = list.size() -1 ; i >=0 ; i--) {
            Activity activity = list.get(i);
            if (!(activity instanceof SplashActivity || activity instanceof LogonActivity))
                activity.finish();
        }
    }

    /**
     * True as soon as any tracked activity is a MainActivity. An empty list gives false.
     */
    private boolean hasMainActivity() {
        ArrayList<Activity> list = AppLifecycleTracker.getInstance(getApplicationContext()).activityStack;
        for (int i = list.size() -1 ; i >=0 ; i--) {
            Activity activity = list.get(i);
            if (activity instanceof MainActivity)
                return true;
        }
        return false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    /**
     * Finds this process among the running app processes by pid. It returns true only when that
     * process's name equals the package name, which is the default process's name. If the pid is
     * not listed, it returns false.
     */
    private boolean isMainProcess() {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List procList = activityManager.getRunningAppProcesses();

        Iterator procIterator = procList.iterator();
        int pid = android.os.Process.myPid();
        String packageName = getPackageName();

        DebugLog.d();
        while (procIterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo proc = (ActivityManager.RunningAppProcessInfo)procIterator.next();
            if (proc.pid == pid) {

                if (packageName.equals(proc.processName))
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public boolean pushEnabled = false; //当前设备是否可以使用推送功能
    public boolean huaweiPushEnabled = false; //是否使用华为推送
    public boolean miPushEnabled = false; //是否使用小米推送

    private boolean isPushEnabled() { return pushEnabled; }
    private boolean isHuaweiPushEnabled() {
        return huaweiPushEnabled;
    }
    private boolean isMiPushEnabled() {
        return miPushEnabled;
    }

    private boolean ready = false;
    /** Start-up work left for the main screen's loading thread (MainActivity.StartupThread). */
    public boolean startupPending = false;
    private boolean isReady() {
        return ready;
    }

    /**
     * Reads the first signing certificate as a character string. Any exception, such as an empty
     * signatures array, is printed and swallowed.
     */
    private void verifySignature(Context context) {

        try {

            String pkgName = context.getPackageName();

            //取得所有签名
            @SuppressLint("PackageManagerGetSignatures") PackageInfo info = getPackageManager()
                    .getPackageInfo(pkgName, PackageManager.GET_SIGNATURES );

            Signature[] signatures = info.signatures;
            String sign = signatures[0].toCharsString();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The order matters: instance is set first, then work for every process, then the main-process
     * check. Everything after that check runs only in the main process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Loads the encrypted database libraries on an AsyncTask worker. Looper.prepare gives that
        // worker thread a Looper first.
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Looper.prepare();
                EncryptedDatabaseHelper.loadLibraries(IMClientApplication.this);
                return null;
            }
        }.execute();

        //（1）向微信注册appid
        getWxApi();

        DebugLog.d();
        DebugLog.d();

        // Taken from the APP_ID meta-data before any receiver or broadcast is set up further down.
        BroadcastActions.prefix = SystemUtils.getMetaDataString(getApplicationContext(),"APP_ID");

        // 初始化 Bugly 崩溃上报，设置渠道
        final CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        // The strategy is final so the thread below can capture it. It carries the channel from
        // the TENCENT_BUGLY_CHANNEL meta-data value.
        strategy.setAppChannel(SystemUtils.getMetaDataString(getApplicationContext(),"TENCENT_BUGLY_CHANNEL"));

        // Crash reporting is started on its own thread so onCreate does not wait for it. Because
        // this is above the process check, it covers secondary processes too.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CrashReport.initCrashReport(getApplicationContext(),
                        SystemUtils.getMetaDataString(getApplicationContext(),"TENCENT_BUGLY_APP_ID"),
                        false, strategy);
            }

        }).start();

        // 以下只在主进程中执行
        if (!this.isMainProcess()) {
            // Returning here skips lifecycle tracking, Weex setup, singleton context wiring,
            // service start and push setup in every other process.
            return;
        }

        // Feeds AppLifecycleTracker, whose activityStack is what finishActivitiesExceptLogin and
        // hasMainActivity read. The started, stopped and save-state callbacks are left empty.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(android.app.Activity activity) {

                AppLifecycleTracker.getInstance(getApplicationContext()).onActivityPaused(activity);
            }

            @Override
            public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {

                // Every activity is pushed onto two ActivityStack copies (the moments library's
                // screens slide back on the app's own stack). The destroy callback must pop both
                // or they drift apart.
                AppLifecycleTracker.getInstance(getApplicationContext()).onActivityCreated(activity, savedInstanceState);
                ActivityStack.onCreate(activity);
                com.dalvinor.jinweexlib.slideback.ActivityStack.pushActivity(activity);
            }

            @Override
            public void onActivityDestroyed(android.app.Activity activity) {

                // Mirrors onActivityCreated: the tracker entry and both ActivityStack copies are
                // removed together.
                AppLifecycleTracker.getInstance(getApplicationContext()).removeFromFinishList(activity);
                ActivityStack.onDestroy(activity);
                com.dalvinor.jinweexlib.slideback.ActivityStack.removeActivity(activity);
            }
            @Override
            public void onActivityResumed(android.app.Activity activity) {

                AppLifecycleTracker.getInstance(getApplicationContext()).onActivityResumed(activity);
            }
            @Override
            public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {
            }
            @Override
            public void onActivityStarted(android.app.Activity activity) {

            }
            @Override
            public void onActivityStopped(android.app.Activity activity) {

            }
        });

        // Must run before the delegate and styling calls below, which configure this engine. The
        // last argument comes from AppConfig.isValidSecureCertificate.
        JINWeexSDKEngine.initialize(this, false, getString(R.string.weex_debug_host), AppConfig.isValidSecureCertificate(getApplicationContext()));

        // delegateAdapter is a field initializer, so it already exists when onCreate runs.
        JINWeexSDKEngine.setDelegateAdapter(delegateAdapter);

        JINWeexSDKEngine.setTitleHeight(getResources().getDimensionPixelSize(R.dimen.title_height));
        JINWeexSDKEngine.setLightNavigationBarStyle(AppConfig.isLightNavigationBarStyle(this));
        JINWeexSDKEngine.setStatuesBarColor(getResources().getColor(R.color.title_bg_color));
        JINWeexSDKEngine.setNavigatorBackgroundColor(getResources().getColor(R.color.title_bg_color));
        JINWeexSDKEngine.setNavigatorForegroundColor(getResources().getColor(R.color.title_text_color));

        // 应用程序前后台事件广播通知代理程序
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if ( intent.getAction().equals("com.dalvinor.im.enterForeground")) {
                    JINWeexSDKEngine.enterForeground(IMClientApplication.this);
                    inBackground = false;
                }
                if ( intent.getAction().equals("com.dalvinor.im.enterBackground")) {
                    JINWeexSDKEngine.enterBackground(IMClientApplication.this);
                    inBackground = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvinor.im.enterBackground");
        filter.addAction("com.dalvinor.im.enterForeground");
        // Registered on the application itself, so it keeps receiving for the life of the process.
        registerReceiver(receiver, filter);

        TeamCache cache = TeamCache.getInstance();
        cache.context = this.getApplicationContext();

        // Maximum heap in MiB, truncated by integer division. The chain picks the first bound the
        // heap fits under. A 100 MiB heap fails the 16, 32 and 64 bounds and meets 128, giving
        // 400. A heap over 384 MiB gets 1600.
        long mb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        cache.cacheSize = mb <= 16 ? 50 :
                mb <= 32 ? 100 :
                        mb <= 64 ? 200 :
                                mb <= 128 ? 400 :
                                        mb <= 192 ? 600 :
                                                mb <= 256 ? 800 :
                                                        mb <= 384 ? 1200 : 1600;

        // 内存缓存
        cache.cache = new TeamCache.MemoryCache(cache, cache.cacheSize);

        // 用户信息管理
        UserCache.getInstance().init(this.getApplicationContext());
        // IM 消息缓存
        MessageStore.getInstance().context = this.getApplicationContext();
        // 联系人信息管理
        ContactManager.getInstance().context = this.getApplicationContext();
        // 封装Http请求
        ApiHelper.getInstance().context = this.getApplicationContext();
        // 请求重试机制异常
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);

        // 存储目录管理
        AppStorage.getInstance().init(this.getApplicationContext());
        // 图片下载器
        ImageDownloader.getInstance().init(this.getApplicationContext());
        FileDownloader.getInstance().context = this.getApplicationContext();
        // 消息管理器,消息读取和发送封装
        MessageManager.getInstance().context = this.getApplicationContext();
        // 最近消息
        RecentMessageStore.getInstance().context = this.getApplicationContext();
        // 应用列表维护
        AppManager.getInstance().context = this.getApplicationContext();
        // 表情管理, 有关加载表情图片
        FaceManager.getInstance().init(this.getApplicationContext());
        // 语音播放管理
        VoicePlaybackManager.getInstance().context = this.getApplicationContext();
        // 用户名片信息
        UserInfoCache.getInstance().init(this.getApplicationContext());
        // 维护Team
        TeamManager.getInstance().init(this.getApplicationContext());
        // 在线用户管理
        OnlineUserManager.getInstance().context = this.getApplicationContext();
        // 登录信息管理
        LoginInformation.getInstance().init(this.getApplicationContext());
        // 更新管理
        UpdateManager.getInstance().context = this.getApplicationContext();
        // Reads through the context assigned on the line before. Reordering those two lines would
        // dereference a null context.
        UpdateManager.updateUrl = UpdateManager.getInstance().context.getString(R.string.update_url);
        // 音视频通话管理
        CallManager.getInstance().init(this.getApplicationContext());

        // 偏好字符串存储
        MaximManager.getInstance().init(this.getApplicationContext());
        AppSettings.getInstance().context = this.getApplicationContext();

        // A failed start is printed and start-up continues. CorePushService below is tried
        // independently.
        try {
            // 启动 CoreService
            Intent intent = new Intent(this, CoreService.class);
            startService(intent);
            // 标记代码执行重要进度
            DebugLog.d();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // 启动 CorePushService
            Intent intent = new Intent(this, CorePushService.class);
            startService(intent);
            DebugLog.d();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        new StringBuilder("Build.MANUFACTURER = ").append(Build.MANUFACTURER)
                .append("  Build.MODEL = ").append(Build.MODEL)
                .append("  Build.BRAND = ").append(Build.BRAND)
                .append("  Build.FINGERPRINT = ").append(Build.FINGERPRINT)
                .append("  Build.ID = ").append(Build.ID);
        DebugLog.d();

        // The else-if chain picks the first vendor whose ROM check passes and whose app-id
        // meta-data is non-empty. On EMUI only the flags are set here; no registration call is
        // made.
        if (SystemUtils.isEmui() && SystemUtils.getMetaDataString(getApplicationContext(), "HUAWEI_APP_ID").length() > 0) {
            huaweiPushEnabled = true;
            pushEnabled = true;
            DebugLog.d();
        } else if(SystemUtils.isMiui() && SystemUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_ID").length() > 0) {
            // The MIUI branch registers with the MI_PUSH_APP_ID and MI_PUSH_APP_KEY values and
            // replaces the MiPush logger with no-op methods to silence it.
            miPushEnabled = true;
            pushEnabled = true;

            // 注册小米推送服务
            MiPushClient.registerPush(this, SystemUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_ID"), SystemUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_KEY"));
            new StringBuilder("使用小米推送 MiPush ").append(SystemUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_ID")).append(" ").append(SystemUtils.getMetaDataString(getApplicationContext(), "MI_PUSH_APP_KEY"));
            DebugLog.d();

            // 屏蔽小米推送日志输出
            Logger.setLogger(this, new LoggerInterface() {

                @Override
                public void setTag(String tag) {
                }

                @Override
                public void log(String content, Throwable t) {
                }

                @Override
                public void log(String content) {
                }

            });
            // This return is what skips showPush, so the MiPush components it disables stay
            // enabled only on this branch.
            return;
        } else if(SystemUtils.isOppo() && SystemUtils.getMetaDataString(getApplicationContext(), "OPPO_PUSH_APP_KEY").length() > 0) {

            // Oppo registration runs only when a_2.a(this) returns true; otherwise pushEnabled
            // stays false. Registration errors are printed, and results arrive through
            // oppoCallback.
            if (com.coloros.mcssdk.a_2.a(this)) {
                pushEnabled = true;
                try {
                    com.coloros.mcssdk.a_2 mPushManager = com.coloros.mcssdk.a_2.a();
                    String oppoAppKey = SystemUtils.getMetaDataString(getApplicationContext(), "OPPO_PUSH_APP_KEY");
                    String oppoAppSecret = SystemUtils.getMetaDataString(getApplicationContext(), "OPPO_PUSH_APP_SECRET");
                    mPushManager.a(this, oppoAppKey, oppoAppSecret, oppoCallback);
                    DebugLog.d();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if(SystemUtils.isVivo() && SystemUtils.getMetaDataString(getApplicationContext(), "VIVO_PUSH_APP_KEY").length() > 0) {

            // Calls the e_2 methods in this order with the application context, then none, then
            // instance, then a callback.
            e_2.a(getApplicationContext());
            e_2.a();
            e_2.a(instance);
            e_2.a(new com.vivo.push.a_2() {
                @Override
                public void a(int state) {
                    // A non-zero state sets pushEnabled; state 0 only logs.
                    if (state != 0) {
                        pushEnabled = true;
                        new StringBuilder("VIVO 打开push异常[").append(state).append("]");
                        DebugLog.d();
                    } else {
                        DebugLog.d();
                    }
                }
            });

        }

        // Reached for the EMUI, Oppo and Vivo branches and when no vendor matched, but never after
        // MiPush registration.
        showPush();
    }

    // 在后台线程中禁用小米推送相关组件
    private void showPush() {

        // Runs on its own thread, away from the main thread, and sets six MiPush services and
        // receivers to disabled. DONT_KILL_APP keeps the running process alive through the change.
        // The package manager keeps these settings after the app restarts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ComponentName xMPushService = new ComponentName(IMClientApplication.this, XMPushService.class);
                    ComponentName xMPushActivity = new ComponentName(IMClientApplication.this, PushMessageHandler.class);
                    ComponentName xMJobService = new ComponentName(IMClientApplication.this, MessageHandleService.class);
                    ComponentName miMessageService = new ComponentName(IMClientApplication.this, MiPushMessageReceiver.class);
                    ComponentName networkStatusService = new ComponentName(IMClientApplication.this, NetworkStatusReceiver.class);
                    ComponentName xMPushReceiver = new ComponentName(IMClientApplication.this, PingReceiver.class);
                    final PackageManager pm = IMClientApplication.this.getPackageManager();
                    int state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    pm.setComponentEnabledSetting(miMessageService, state, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(networkStatusService, state, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(xMPushReceiver, state, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(xMPushService, state, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(xMPushActivity, state, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(xMJobService, state, PackageManager.DONT_KILL_APP);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Receives every Weex call by action name. Each action has its own if, so an unknown name
     * falls through every check and gets no reply. Replies put 1 or 0 in "result", sometimes with
     * a "message". Some actions never invoke the callback, and others hand it to a task or
     * callback object.
     */
    private final class WeexDelegateAdapter implements IWeexDelegateAdapter {

        @Override
        public void call(String action, JSONObject object, JSCallback callback, WXSDKInstance wxInstance) {

            WeexDefaultDelegateImpl delegate = WeexDefaultDelegateImpl.getInstance();
            IMClientApplication context = IMClientApplication.this;

            if ( action.equals("clearCache") ) {

                // The callback goes to the task, so this action replies from that task, not from
                // here.
                AsyncTask<Void,Void,Void> task = new WeexDefaultDelegateImpl.ClearCacheTask(delegate, callback);
                task.execute();
            }
            if ( action.equals("getCacheSize") ) {

                AsyncTask<Void,Void,Void> task = new WeexDefaultDelegateImpl.GetCacheSizeTask(delegate, callback);
                task.execute();
            }

            // 用户登录
            if ( action.equals("login") ) {

                // Sends the id and password as a broadcast limited by setPackage to this app's
                // package, so no other app receives it. Nothing replies to the script.
                Intent intent = new Intent(BroadcastActions.weexLogin());

                Bundle bundle = new Bundle();
                bundle.putString("id", object.getString("id"));
                bundle.putString("pass", object.getString("pass"));
                intent.putExtras(bundle);
                intent.setPackage(wxInstance.getContext().getPackageName());
                wxInstance.getContext().sendBroadcast(intent);
            }

            // 打开主界面
            if ( action.equals("openMainUI") ) {

                // The optional url becomes LINK_URL. The Weex context is cast to Activity to apply
                // the fade/hold transition, so it must be an activity here.
                Intent it = new Intent(context, MainActivity.class);
                if (object.containsKey("url")) {
                    it.putExtra("LINK_URL", object.getString("url"));
                }
                wxInstance.getContext().startActivity(it);
                ((Activity) wxInstance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
            }

            // 取消登录
            if ( action.equals("quitLogin") )  {

                // Replies with 1 first, while the Weex instance is still alive, and only then
                // closes the page and signs out.
                JSONObject result = new JSONObject();
                result.put("result", 1);
                callback.invoke(result);

                if (wxInstance.getContext() instanceof Activity) {

                    if (wxInstance.getContext() instanceof WeexActivity) {

                        // A WeexActivity is removed from the tracker's finish list before
                        // finishing with its own animated finish.
                        AppLifecycleTracker.getInstance(wxInstance.getContext().getApplicationContext()).removeFromFinishList((WeexActivity) wxInstance.getContext());
                        ((WeexActivity) wxInstance.getContext()).finish(R.anim.fade, R.anim.hold);
                    } else {

                        ((Activity) wxInstance.getContext()).finish();
                        ((Activity) wxInstance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
                    }
                }
                if (coreService != null) {
                    coreService.signOut();
                }
            }

            // 尝试自动登录
            if ( action.equals("tryLogin") ) {

                JSONObject result = new JSONObject();
                // An unsigned session replies 0 at once. A signed one needs a non-negative appId.
                if(!getLoginInformation().signed) {

                    result.put("result", 0);
                    result.put("message", "need singed");
                    callback.invoke(result);
                } else {
                    // The -1 default stays when the key is missing or the value fails to parse,
                    // because the exception is swallowed. For example, "appId":"abc" gives -1,
                    // which replies "need app id".
                    long appId = -1;
                    try {

                        if (object.containsKey("appId"))
                            appId = object.getLong("appId");
                    } catch (Exception e) {
                    }
                    if (appId < 0) {

                        result.put("result", 0);
                        result.put("message", "need app id");
                        callback.invoke(result);
                    } else {

                        // TryLoginCallback receives the callback and the result object; any reply
                        // comes from there.
                        getLoginInformation().tryLogin(appId, new WeexDefaultDelegateImpl.TryLoginCallback(delegate, context, callback, result));
                    }
                }
            }

            // 打开URL地址
            if ( action.equals("openUrl") ) {

                JSONObject result = new JSONObject();
                if (!object.containsKey("url")) {

                    result.put("result", 0);
                    result.put("message", "need url");
                    callback.invoke(result);
                } else {

                    String openUrl = object.getString("url");
                    boolean replyNow = true;
                    if (openUrl.startsWith("contacts://") ) {
                        AddressBookContainerActivity.launchPage(wxInstance.getContext(), AddressBookContainerActivity.PageType.CONTACTS);
                    } else if (openUrl.startsWith("messages://") ) {
                        AddressBookContainerActivity.launchPage(wxInstance.getContext(), AddressBookContainerActivity.PageType.MESSAGES);
                    } else if (openUrl.startsWith("scan://") ) {

                        Intent intent = new Intent();
                        intent.setClass(wxInstance.getContext(), ScanQrActivityCapture.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        wxInstance.getContext().startActivity(intent);

                    } else if (openUrl.startsWith("myresumption://") ) {

                        // The type=my parameter is appended with the right separator. A resumption
                        // URL without a question mark gets "?type=my", and one that already has a
                        // query gets "&type=my".
                        String myUrl = getLoginInformation().getResumptionUrl();
                        if (myUrl.contains("?"))
                            myUrl += "&type=my";
                        else
                            myUrl += "?type=my";

                        replyNow = false;
                        WebViewBaseFragment.registerCallback(callback, myUrl);
                        WeexLauncher.open(wxInstance.getContext(), null, myUrl, null, null, true);
                    } else if (openUrl.startsWith("blacklist://") ) {
                        AddressBookContainerActivity.launchPage(wxInstance.getContext(), AddressBookContainerActivity.PageType.BLACKLIST);

                    } else if (openUrl.startsWith("changepass://")) {
                        ChangeInformationActivity.startForResult(
                                wxInstance.getContext(),
                                ChangeInformationActivity.InputType.PASSWORD_INPUT,
                                wxInstance.getContext().getString(R.string.change_password),
                                "",
                                "",
                                25,
                                -1);
                    } else {

                        WebViewBaseFragment.registerCallback(callback, openUrl);
                        replyNow = false;
                        WeexLauncher.open(wxInstance.getContext(), null, object.getString("url"), null, null, true);
                    }

                    result.put("result", 1);
                    if (replyNow)
                        callback.invoke(result);
                }
            }

            // 以弹出窗口方式打开URL地址
            if ( action.equals("popupUrl") ) {

                // Width and height are Weex units, and both are converted with the width-based
                // scale. For example, 375 units at a viewport width of 750 on a 1080-pixel-wide
                // screen comes to about 540 pixels.
                JSONObject result = new JSONObject();
                if (!object.containsKey("url")) {

                    result.put("result", 0);
                    result.put("message", "need url");
                    callback.invoke(result);
                } else {

                    float pw = object.getFloatValue("width");
                    float ph = object.getFloatValue("height");

                    int w = (int)WXViewUtils.getRealSubPxByWidth(pw, wxInstance.getInstanceViewPortWidth());
                    int h = (int)WXViewUtils.getRealSubPxByWidth(ph, wxInstance.getInstanceViewPortWidth());

                    // The callback is registered before showPopup. If showPopup returns false, it
                    // replies 0 with "exists"; on success no reply is made here.
                    WebViewBaseFragment.registerCallback(callback, object.getString("url"));
                    if (!PopupWebViewActivity.showPopup(wxInstance.getContext(), object.getString("url"), w, h)) {

                        result.put("result", 0);
                        result.put("message", "exists");
                        callback.invoke(result);
                    }
                }
            }

            if ( action.equals("clearNotify")) {

                JSONObject result = new JSONObject();
                // 清除未读消息
                IMClientApplication.getMessageManager().clearUnread(Message2.ChatKind.APP_MESSAGE, 1);
                // After clearing the unread count, the message manager's listener, if one is set,
                // is told a sync started. Then 1 is returned.
                if (getMessageManager().listener != null) getMessageManager().listener.onSyncStarted();

                result.put("result", 1);
                callback.invoke(result);
            }

            // 显示用户信息
            if ( action.equals("showUser") && object.containsKey("openId") ) {

                JSONObject result = new JSONObject();
                Contact user = getOnlineUserManager().getUser(object.getString("openId"));
                if (user != null) {

                    result.put("result", 1);
                    UserInfoActivity.startFromUser(wxInstance.getContext(),user);
                } else {
                    result.put("result", 0);
                }
                callback.invoke(result);
            }

            // 显示群组成员列表
            if ( action.equals("showTeamMembers")) {

                JSONObject result = new JSONObject();
                // The first lookup passes false. If it finds nothing, it is repeated with true.
                Team team = getTeamManager().getTeam(object.getLong("teamId"), false);
                // A missing team or empty member list shows progress and waits for fetchMembers,
                // whose callback replies. A team that already has members opens the group screen,
                // replies 1 at once, and still calls fetchMembers with no callback.
                if (team == null || team.getMemberList().size() == 0) {

                    if (team == null) {
                        team = getTeamManager().getTeam(object.getLong("teamId"), true);
                    }
                    delegate.showProgress(wxInstance.getContext());
                    getTeamManager().fetchMembers(team, true, new WeexDefaultDelegateImpl.ShowTeamMembersCallback(delegate, context, team, result, wxInstance, callback));
                } else {
                    getTeamManager().fetchMembers(team, true, null);

                    result.put("result", 1);
                    AddressBookContainerActivity.launchGroup(wxInstance.getContext(),team.getId(), team.getUserGroup().getId());
                    callback.invoke(result);
                }
            }

            // 打开对话
            if ( action.equals("openChat") )
                WeexDefaultDelegateImpl.openChat(object, callback, wxInstance);

            // 微信是否安装
            if ( action.equals("isWeixinInstalled")) {

                JSONObject result = new JSONObject();
                result.put("result", 1);
                result.put("install", context.getWxApi().isWXAppInstalled());
                callback.invoke(result);
            }

            // 微信授权
            if ( action.equals("weixinOAuth")) {

                // A new request is sent only when no auth callback is pending or at least 5000 ms
                // have passed since the last one. Math.abs also lets a clock moved backwards
                // through. A second call 3 s after the first is ignored and gets no reply; one 6 s
                // later replaces the stored callback.
                if (delegate.authCallback == null || Math.abs(System.currentTimeMillis() - delegate.lastAuthTime) >= 5000) {

                    delegate.lastAuthTime = System.currentTimeMillis();
                    delegate.authCallback = callback;
                    delegate.showProgress(wxInstance.getContext());
                    // A timeout task is scheduled for the same 5000 ms window that the check above
                    // uses.
                    new WeexDefaultDelegateImpl.OAuthTimeoutTask(delegate).startDelayed(5000);

                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "auth_request";
                    context.getWxApi().sendReq(req);
                }
            }

            // 获取应用 Bundle
            if ( action.equals("getAppBundle")) {

                JSONObject result = new JSONObject();
                result.put("result", 1);
                result.put("bundle", WeexDefaultDelegateImpl.getAppBundle(context));

                callback.invoke(result);
            }

            // 打开分享Share
            if ( action.equals("openShare") ) {

                JSONObject result = new JSONObject();
                // title, desc and image default to empty strings. link is read without a check,
                // and its host becomes the description passed to ShareCallback, which does the
                // replying.
                delegate.shareTitle = object.containsKey("title")?object.getString("title"):"";
                delegate.shareDesc = object.containsKey("desc")?object.getString("desc"):"";
                delegate.shareImage = object.containsKey("image")?object.getString("image"):"";
                delegate.shareLink = object.getString("link");
                String websiteDescription = UrlUtils.extractHost(delegate.shareLink);
                ShareDialog dlg = new ShareDialog(wxInstance.getContext(), object.getString("link"));
                dlg.listener = new WeexDefaultDelegateImpl.ShareCallback(delegate, result, callback, wxInstance, context, websiteDescription);
                dlg.setCanceledOnTouchOutside(true);

                Window window = dlg.getWindow();
                window.setGravity(Gravity.BOTTOM);
                dlg.show();
            }

            // 获取未读消息
            if ( action.equals("getUnreadMessages") ) {
                WeexDefaultDelegateImpl.getUnreadMessages(callback);
            }

            // 设置Badge
            if ( action.equals("setTabBarBadge")) {
                WeexDefaultDelegateImpl.setTabBarBadge(object, callback, wxInstance);
            }

            // 修改自己头像
            if ( action.equals("changeAvatar") ) {

                // The callback is replaced on every call. The receiver is created and registered
                // once on the application and then reused.
                delegate.avatarCallback = callback;

                if (delegate.avatarReceiver == null) {
                    delegate.avatarReceiver = delegate.new ChangeAvatarBroadcastReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BroadcastActions.changeHeadImageResultOk());
                    filter.addAction(BroadcastActions.changeHeadImageResultFail());
                    context.registerReceiver(delegate.avatarReceiver, filter);
                }

                // 启动透明界面修改头像
                TransparentActivity.startChangeHeadImage(wxInstance.getContext());
            }

            // 显示图片
            if ( action.equals("showImage") ) {

                // The two lists are parallel: one remote URL with an empty local thumbnail, shown
                // from index 0. No reply is sent.
                ArrayList<String> localImages = new ArrayList<>();
                ArrayList<String> remoteImages = new ArrayList<>();

                remoteImages.add(object.getString("url"));
                localImages.add("");

                Intent intent = new Intent(wxInstance.getContext(), ImageBrowserActivity.class);
                intent.putStringArrayListExtra("imageBrowserImagesUrl", remoteImages);
                intent.putStringArrayListExtra("imageBrowserThumbsLocalFile", localImages);
                intent.putExtra("imageBrowserDefaultIndex", 0);
                wxInstance.getContext().startActivity(intent);
                ((Activity) wxInstance.getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }

            // 显示远程文件
            if ( action.equals("showRemoteFile") ) {
                // The URL goes through Authorizer.applyAddressMapping, and size defaults to 0. A
                // JSONException is printed and no screen opens; this action never replies.
                try {
                    Intent intent = new Intent(wxInstance.getContext(), FileActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("fileName", object.getString("name"));
                    bundle.putLong("fileSize", object.containsKey("size")?object.getLong("size"):0);
                    bundle.putString("fileUrl", getAuthorizer().applyAddressMapping(object.getString("url")));
                    intent.putExtras(bundle);
                    wxInstance.getContext().startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // 打开微信小程序
            if ( action.equals("openWeixinMiniProgram") ) {

                // Builds a separate IWXAPI from the same meta-data id instead of using getWxApi.
                // It replies 1 when sendReq returns true and 0 otherwise.
                String APP_ID = SystemUtils.getMetaDataString(wxInstance.getContext(), "WX_API_APP_ID");
                com.tencent.mm.opensdk.openapi.IWXAPI api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(wxInstance.getContext(), APP_ID);

                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = object.getString("userName");  // 填小程序原始id
                req.path = object.getString("path");            // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版

                JSONObject result = new JSONObject();
                result.put("result", api.sendReq(req) ? 1 : 0);
                callback.invoke(result);
            }
        }

        @Override
        public String beforeRenderURL(String url) {

            // 这里加载weex.zip内置到程序中的JS文件代码包
            if (url.startsWith("local://")) {

                String p = AppStorage.getInstance().getAppDir(-10000L);
                File d = new File(p);
                // The archive is re-extracted when the directory is missing, its modification time
                // differs from the recorded one, or 5 minutes (300000 ms) of elapsed time have
                // passed. For example, after an extraction at 1000000 ms, a call at 1200000 reuses
                // the files and a call at 1300000 unpacks again.
                if (!d.isDirectory() || !d.exists() || d.lastModified() != weexLastModified || SystemClock.elapsedRealtime()-weexExtractTime >= 5*60*1000) {

                    FileUtils.clearDirectory(d);
                    try {
                        // If extraction throws, the time fields keep their old values, so the next
                        // call tries again. The URL is still rewritten either way.
                        ZipUtils.extractAsset(IMClientApplication.this, "weex.zip", d.getAbsolutePath() + "/");
                        weexExtractTime = SystemClock.elapsedRealtime();
                        weexLastModified = d.lastModified();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return url.replace("local://", "file:///" + p + "/");
            }

            return url;
        }
    }

    /**
     * -1 marks that no extraction has been recorded yet. beforeRenderURL compares these against
     * the directory's modification time and the elapsed-realtime clock.
     */
    private long weexLastModified = -1;
    private long weexExtractTime = -1;

    private WeexDelegateAdapter delegateAdapter = new WeexDelegateAdapter();

    /**
     * Registered through the Oppo branch of onCreate.
     */
    private c oppoCallback = new b_2() {
        // 注册结果回调
        @Override
        public void a(int code, String s) {
            // Only code 0 stores s as the Oppo third-party push state in LoginInformation.
            if (code == 0) {
                IMClientApplication.getLoginInformation().setThirdPushState(LoginInformation.ThirdPushType.OPPO, s);
            }

        }

        // push状态回调
        @Override
        public void a(int code, int status) {
            // The status callbacks only log: code and status both 0 count as normal, and anything
            // else as an error.
            if (code == 0 && status == 0) {
                new StringBuilder("OPPO Push状态正常 code=").append(code).append(",status=").append(status);
                DebugLog.d();
            } else {
                new StringBuilder("OPPO Push状态错误 code=").append(code).append(",status=").append(status);
                DebugLog.d();
            }
        }

        // 通知状态回调
        @Override
        public void b(int code, int status) {
            if (code == 0 && status == 0) {
                new StringBuilder("OPPO 通知状态正常 code=").append(code).append(",status=").append(status);
                DebugLog.d();
            } else {
                new StringBuilder("OPPO 通知状态错误 code=").append(code).append(",status=").append(status);
                DebugLog.d();
            }
        }

        @Override
        public void b(int code, String s) {

            new StringBuilder("OPPO SetPushTime code=").append(code).append(",result:").append(s);
            DebugLog.d();
        }

        // The remaining no-argument callbacks are required by the interface and do nothing.
        @Override
        public void a() {

        }

        @Override
        public void b() {

        }

        @Override
        public void c() {

        }

        @Override
        public void d() {

        }

        @Override
        public void h() {

        }

        @Override
        public void i() {

        }

        @Override
        public void j() {

        }
    };

    /**
     * Room information of a call travels as Base64 of its JSON text.
     */
    public static final class RoomInfoCodec {
        /**
         * Decodes with default Base64 flags and reads the bytes as UTF-8. For example, "e30="
         * yields "{}". Input that is not valid Base64 makes Base64.decode throw
         * IllegalArgumentException.
         */
        public String decode(String roomInfo) {
            return new String(Base64.decode(roomInfo, Base64.DEFAULT), StandardCharsets.UTF_8);
        }
    }

    /**
     * One codec per application, exposed through getRoomInfoCodec.
     */
    private final RoomInfoCodec roomInfoCodec = new RoomInfoCodec();

    public RoomInfoCodec getRoomInfoCodec() {
        return roomInfoCodec;
    }

    /**
     * Returns its own literal, not the instance field.
     */
    public static String getMessageType() {
        return "message";
    }

    public static String getUnreadMessageLabel() {
        return "未读消息";
    }

    public static String getStandaloneType() {
        return "standalone";
    }


    public static String getSystemMessageLabel() {
        return "系统消息";
    }

    /**
     * These accessors return the singletons' getInstance directly. onCreate gives them their
     * context only in the main process, so in other processes they may be reached with no context
     * assigned.
     */
    public static AppStorage getAppStorage() {
        return AppStorage.getInstance();
    }

    public static CallManager getCallManager() {
        return CallManager.getInstance();
    }

    public static LoginInformation getLoginInformation() {
        return LoginInformation.getInstance();
    }

    public static UserInfoCache getUserInfoCache() {
        return UserInfoCache.getInstance();
    }

    public static TeamManager getTeamManager() {
        return TeamManager.getInstance();
    }

    public static UpdateManager getUpdateManager() {
        return UpdateManager.getInstance();
    }

    public static Authorizer getAuthorizer() {
        return Authorizer.getInstance();
    }

    public static OnlineUserManager getOnlineUserManager() {
        return OnlineUserManager.getInstance();
    }

    public static ApiHelper getApiHelper() {
        return ApiHelper.getInstance();
    }

    public static AppManager getAppManager() {
        return AppManager.getInstance();
    }

    public static RecentMessageStore getRecentMessageStore() {
        return RecentMessageStore.getInstance();
    }

    public static MessageManager getMessageManager() {
        return MessageManager.getInstance();
    }

    public static ContactManager getContactManager() {
        return ContactManager.getInstance();
    }

    /**
     * Returns MaximManager, which onCreate sets up as the preference string store.
     */
    public static MaximManager getPreferenceHolder() {
        return MaximManager.getInstance();
    }

    public static AppSettings getAppSettings() {
        return AppSettings.getInstance();
    }

    /**
     * The moments SDK is not configured in onCreate; this accessor only hands out its instance.
     */
    public static MomentsSdk getMomentsManager() {
        return MomentsSdk.getInstance();
    }
}
