/*
 * Runs the main tabbed screen once a user is logged in. It builds the tab pages either from the
 * login's tab JSON or, when that yields no tabs, from four fixed native tabs, and shows them in a
 * pager under a PageSlideTab bar. Control reaches reloadTabs from onCoreServiceConnected, from the
 * tabsReady broadcast and from a finished app-zip download. reloadTabs rebuilds tabConfigs, the
 * fragments list and the per-type tab indexes together, and the badge updaters, page titles and
 * icon lookup all read them by position. Broadcasts drive the unread, app, contacts and version
 * badges. The screen also runs the add menu, discussion creation, the runtime-permission dialogs
 * and the pending start-up loading.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.view.ListChatBubbleMessage;
import com.beltatra.data.MessageDatabase;
import com.beltatra.data.MessageStore;
import com.beltatra.data.MessageStoreTask;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.AddressBookFragment;
import com.beltatra.fragment.AppCenterFragment;
import com.beltatra.fragment.BaseFragment;
import com.beltatra.fragment.MineFragment;
import com.beltatra.fragment.RecentFragment;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.fragment.TitleFragment;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.fragment.WebViewFragment;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.ChatTab;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Team;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.RecentMessageStore;
import com.beltatra.data.RecentMessageTask;
import com.beltatra.session.SoundAlert;
import com.beltatra.session.TeamManager;
import com.beltatra.util.FragmentViewPagerAdapter;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.FileDownloader;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.views.ListPopupMenu;
import com.beltatra.view.IndexViewPager;
import com.beltatra.view.PageSlideTab;
import com.beltatra.view.UserPickerToolbar;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.jinweexlib.container.activity.WeexFragment;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * PermissionsDispatcher reads this annotation together with the NeedsPermission,
 * OnPermissionDenied and OnNeverAskAgain methods below; StoragePermissionHelper is the entry point
 * the activity calls for requests and results.
 */
@permissions.dispatcher.RuntimePermissions
public class MainActivity extends BaseFragmentActivity {
    /**
     * Request code for the user picker started from the add menu; onActivityResult turns an OK
     * result with this code into createDiscussion.
     */
    private static final int REQUEST_CODE_CREATE_DISCUSSION = 100;
    RecentFragment recentFragment;
    /**
     * Reference-counted loading dialog: showWaitingDialog and dismissWaitingDialog must be called
     * in pairs, and the dialog closes only when the count drops back to zero.
     */
    Dialog waitingDialog;
    int waitingDialogCount;
    /**
     * Set by UnreadCountConsumer once the recent-message task finds a message; while it is
     * non-null, refreshMessageBadge updates the badge but queues no further task.
     */
    Message2 syncTask;


    /**
     * Intent extra holding a link that handleIntentExtras opens through WeexLauncher, both on
     * creation and on onNewIntent.
     */
    public static final String EXTRA_LINK_URL = "LINK_URL";

    /**
     * One fragment per tab, in tab-bar order; positions here match tabConfigs and the pager, so
     * every index-based lookup (badges, titles, icons, refreshCurrentFragment) relies on
     * reloadTabs keeping them aligned.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();

    private StructureFragment structureFragment;
    private AddressBookFragment addressBookFragment;
    private AppCenterFragment appCenterFragment;
    private MineFragment mineFragment;

    public PageSlideTab tabBar;
    private IndexViewPager pager;
    private ImageView addButton;
    private TitleFragment titleFragment;
    /**
     * Positions of the native tabs in fragments, or -1 when the current configuration has no tab
     * of that type; reloadTabs resets all four before each rebuild.
     */
    private int appTabIndex;
    private int contactsTabIndex;
    private int mineTabIndex;
    private int messageTabIndex;

    /**
     * Unread total seen at the last badge refresh, compared with the new total to decide whether a
     * new message sound plays.
     */
    private int lastUnreadCount = 0;
    /**
     * Set by the recentMessagesChanged broadcast and cleared after each badge refresh, so the
     * sound plays only for increases caused by a new message and not for a refresh after
     * connecting.
     */
    boolean hasPendingNewMessage = false;
    private ListPopupMenu addPopupMenu;
    /**
     * Tabs version the fragments were last built from; it starts at -1, so the first unforced
     * reloadTabs still builds unless tabsVersion itself is -1.
     */
    private long lastAppConfigVersion = -1;
    /**
     * Apps shown in the add menu, in the same order as their menu entries; the item click maps a
     * menu position back to an app by subtracting the fixed leading entries.
     */
    private List<AppInfo> appConfigs = new ArrayList<>();

    private static final String TAG = "MainActivity";
    /**
     * Filtered tab configuration from the last reloadTabs; it stays null until then, and
     * getPageTitle and getTabIcon read it without a null check.
     */
    List<ChatTab> tabConfigs = null;

    /**
     * Scheduled with a 500 delay after the appsBadgesReady broadcast; it reloads the app center,
     * refreshes the moments app badge, then recomputes the app and contacts tab badges from the
     * updated state.
     */
    private DebounceTask refreshTask = new DebounceTask() {
        @Override
        protected void onTriggered() {
            if (appCenterFragment != null) {
                appCenterFragment.scheduleLoad();
            }
            AppInfo appInfo = IMClientApplication.getAppManager().getMomentsApp();
            // The moments app gets the badge text " " when the moments manager reports new
            // messages and "" otherwise.
            IMClientApplication.getAppManager().setBadgeAndNotify(appInfo,
                    IMClientApplication.getMomentsManager().hasNewMessages() ? " " : "", "", false, false);
            updateAppBadge();
            updateContactsBadge();
        }
    };

    /**
     * Finds the tab whose WeexFragment has the given instance id and maps the rating to a badge:
     * negative gives ".", zero clears the badge with "", and a positive value shows the number, so
     * rating 3 yields "3". An unknown instance id leaves every badge untouched.
     */
    private void setWeexTabBadge(final int rating, final String instanceId) {
        int weexFragmentInde = -1;
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof WeexFragment &&
                    instanceId.equals(((WeexFragment) fragment).getInstanceId())) {
                weexFragmentInde = i;
                break;
            }
        }
        if (weexFragmentInde < 0) {
            return;
        }
        if (rating < 0) {
            tabBar.setBadgeValue(weexFragmentInde, ".");
        } else if (rating == 0) {
            tabBar.setBadgeValue(weexFragmentInde, "");
        } else {
            tabBar.setBadgeValue(weexFragmentInde, String.valueOf(rating));
        }

    }


    /**
     * The mine tab shows "." while the update manager reports a newer version and is cleared
     * otherwise; runs on start and on the foundNewVersion broadcast.
     */
    private void updateNewVersionBadge() {
        if (IMClientApplication.getUpdateManager().hasNewVersion()) {
            tabBar.setBadgeValue(mineTabIndex, ".");
        } else {
            tabBar.setBadgeValue(mineTabIndex, "");
        }
    }


    /**
     * Organizations still lacking authorization take priority and show a dot; otherwise the
     * contacts tab mirrors the badge text of app 197, or is cleared when that app is not known.
     */
    private void updateContactsBadge() {

        if (IMClientApplication.getTeamManager().getNoAuthOrgs().size() > 0) {
            tabBar.setBadgeValue(contactsTabIndex, ".");
        } else
        {
            AppInfo appInfo = IMClientApplication.getAppManager().getApp(197L);
            if (appInfo != null)
            {
                String badgeNo =IMClientApplication.getAppManager().getBadge(appInfo);
                tabBar.setBadgeValue(contactsTabIndex, badgeNo);
            }
            else
            {
                tabBar.setBadgeValue(contactsTabIndex, "");
            }
        }
    }


    /**
     * The app tab shows a single "." for the first reason found: new moments messages (only when
     * the moments app is shown), then any visible app with non-empty badge text, then any with a
     * non-empty getPhoto value. Apps 197, 196 and 1 never count. With nothing found the badge is
     * cleared.
     */
    private void updateAppBadge() {
        if (AppConfig.isShowMomentsApp(getApplicationContext())) {
            if (IMClientApplication.getMomentsManager().hasNewMessages()) {
                tabBar.setBadgeValue(appTabIndex, ".");
                return;
            }
        }

        ArrayList<AppInfo> info = IMClientApplication.getAppManager().getVisibleApps(true);
        for (int i = 0; i < info.size(); i++) {
            AppInfo app = info.get(i);
            if (app.getId() == 197 || app.getId() == 196 || app.getId() == 1) {
                continue;
            }
            String badgeNo = IMClientApplication.getAppManager().getBadge(app);
            if (badgeNo.length() > 0) {
                tabBar.setBadgeValue(appTabIndex, ".");
                return;
            } else {
                String redDot = IMClientApplication.getAppManager().getPhoto(app);
                if (redDot.length() > 0) {
                    tabBar.setBadgeValue(appTabIndex, ".");
                    return;
                }
            }
        }
        tabBar.setBadgeValue(appTabIndex, "");
    }


    /**
     * Shows the unread total on the message tab and stores it for the next comparison. For
     * example, with lastUnreadCount 3 and a pending new message, a total of 5 plays the sound,
     * while a total of 3 plays nothing.
     */
    private void refreshMessageBadge() {
        int messageCount = IMClientApplication.getRecentMessageStore().getUnreadTotal(false);
        if (hasPendingNewMessage && messageCount > lastUnreadCount) {
            SoundAlert.getInstance().play(this, SoundAlert.SoundEvent.MESSAGE_NEW);
        }
        tabBar.setBadgeValue(messageTabIndex, messageCount > 0 ? String.valueOf(messageCount) : "");
        lastUnreadCount = messageCount;
        hasPendingNewMessage = false;
        // Only one recent-message lookup is started until a message has been delivered to
        // syncTask; later refreshes then only update the badge.
        if (syncTask != null) {
            return;
        }
        RecentMessageStore.MessageConsumer consumer = new UnreadCountConsumer(this);
        MessageStore store = MessageStore.getInstance();
        MessageDatabase database = store.getDatabase();
        // Runs a MessageStoreTask for SYSTEM messages on the message store's executor, wrapping a
        // RecentMessageTask that reports its result to the consumer.
        store.executor.execute(new MessageStoreTask(store, Message2.MessageType.SYSTEM, database,
                new RecentMessageTask(IMClientApplication.getRecentMessageStore(), consumer)));
        consumer.accept(null);
    }

    /**
     * Runs on every start: refreshes the version badge, sets the sound stream and normal audio
     * mode, checks for updates without the flag the checkUpdate broadcast passes, and asks for the
     * storage and phone-state permissions again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.d();
        updateNewVersionBadge();
        SoundAlert.setVolumeStream(this);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        IMClientApplication.getUpdateManager().checkForUpdate(this, false);
        // Because this runs on every onStart, returning from the settings page opened by the
        // never-ask dialog checks the permissions again.
        StoragePermissionHelper.requestStoragePermissions(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each action added here must also be matched in handleBroadcast, which is the only place
     * these broadcasts are acted on.
     */
    @Override
    protected final void configureIntentFilter(IntentFilter filter) {
        filter.addAction(BroadcastActions.foundNewVersion());
        filter.addAction(BroadcastActions.recentMessagesChanged());
        filter.addAction(BroadcastActions.appsBadgesReady());
        filter.addAction(BroadcastActions.checkUpdate());
        filter.addAction(BroadcastActions.tabsReady());
        filter.addAction(BroadcastActions.authorizeSuccess());
        filter.addAction(BroadcastActions.popupWebViewReady());
        filter.addAction(BroadcastActions.orgAuthInfo());
    }


    /**
     * Each action is tested on its own, not in an else chain; any intent whose action matches one
     * of these is handled by its branch.
     */
    @Override
    protected final void handleBroadcast(Intent intent) {
        IMClientApplication ima = (IMClientApplication) getApplication();
        if (intent.getAction().equals(BroadcastActions.authorizeSuccess())) {
            if (AppConfig.isShowMomentsApp(getApplicationContext())) {
                IMClientApplication.getMomentsManager().refreshMessages();
            }
        }
        if (intent.getAction().equals(BroadcastActions.orgAuthInfo())) {
            updateContactsBadge();
        }
        if (intent.getAction().equals(BroadcastActions.tabsReady())) {
            reloadTabs(false);
        }
        if (intent.getAction().equals(BroadcastActions.foundNewVersion())) {
            updateNewVersionBadge();
        }
        // Marks a new message for the sound check, defers the badge refresh to onDelayedTask
        // through scheduleDefaultTask, and tells Weex pages that unread counts changed.
        if (intent.getAction().equals(BroadcastActions.recentMessagesChanged())) {
            hasPendingNewMessage = true;
            scheduleDefaultTask();
            JINWeexSDKEngine.broadcastMessage(getApplicationContext(), "unreadMessagesChanged");
        }
        if (intent.getAction().equals(BroadcastActions.appsBadgesReady())) {
            updateAppBadge();
            updateContactsBadge();
            JINWeexSDKEngine.broadcastMessage(getApplicationContext(), "unreadMessagesChanged");
            // The badges are set at once from the current state and recomputed again once
            // refreshTask fires.
            refreshTask.schedule(500);
        }
        if (intent.getAction().equals(BroadcastActions.checkUpdate())) {
            IMClientApplication.getUpdateManager().checkForUpdate(this, true);
        }
    }

    /**
     * Delayed work started by scheduleDefaultTask: updates the message badge and, when the moments
     * app is shown, reloads moments messages.
     */
    @Override
    protected final void onDelayedTask() {
        IMClientApplication ima = (IMClientApplication) getApplication();

        refreshMessageBadge();
        if (AppConfig.isShowMomentsApp(getApplicationContext())) {
            IMClientApplication.getMomentsManager().refreshMessages();
        }
    }

    /**
     * Reads the current intent, so onNewIntent must call setIntent first. A "chatCategory" extra
     * of any value jumps to the first page.
     */
    private void handleIntentExtras() {
        if (getIntent().hasExtra("chatCategory")) {
            pager.setCurrentItem(0, false);
        }
        if (getIntent().hasExtra(EXTRA_LINK_URL)) {
            WeexLauncher.open(this, null,
                    getIntent().getStringExtra(EXTRA_LINK_URL), null, null, true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the new intent, which handleIntentExtras reads; without it the
        // extras of the first launch would be handled again.
        setIntent(intent);
        handleIntentExtras();
    }

    /**
     * Only finds the views and wires listeners; no tabs are built here, since the fragment list is
     * filled later by reloadTabs once the core service connects or the tabsReady broadcast
     * arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableSlide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id
                .title_fragment);

        pager = (IndexViewPager) findViewById(R.id.pager);

        tabBar = (PageSlideTab) findViewById(R.id.tabs);

        addButton = (ImageView) findViewById(R.id.imageButtonAdd);
        addButton.setOnClickListener(addClickListener);

        pager.setScanScroll(false);

        // Tab changes reach the activity only through this listener on the tab bar, which forwards
        // the selected index to onTabSelected.
        tabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                onTabSelected(index);
            }

        });

        handleIntentExtras();
        // The bubble bitmaps are loaded on a worker thread only while the application still marks
        // start-up as pending; that thread clears the flag itself.
        if (IMClientApplication.getInstance().startupPending) {
            startLoadingThread();
        }
        boolean enabled = IMClientApplication.getAppSettings().enabled;
    }

    private void startLoadingThread() {
        Thread thread = new StartupThread(this);
        thread.start();
    }

    /**
     * Each native tab fragment is created at most once per rebuild. If the service is already set,
     * the new fragment gets it at once, because rebuilds from broadcasts happen outside onCoreServiceConnected.
     */
    private StructureFragment getStructureFragment() {
        if (structureFragment == null) {
            structureFragment = new StructureFragment();
            if (service != null) {
                structureFragment.onServiceConnected2(service);
            }
        }
        return structureFragment;
    }

    private AddressBookFragment getAddressBookFragment() {
        if (addressBookFragment == null) {
            addressBookFragment = new AddressBookFragment();
            if (service != null) {
                addressBookFragment.onServiceConnected2(service);
            }
            // Switching pages inside the address book re-applies refreshCurrentFragment, so
            // soft-input mode, keyboard and resume/pause states match the visible page again.
            addressBookFragment.pageListener = new AddressBookFragment.PageListener() {

                @Override
                public void onPageSelected() {
                    refreshCurrentFragment();
                }

            };
        }
        return addressBookFragment;
    }

    private RecentFragment getRecentFragment() {
        if (recentFragment == null) {
            recentFragment = new RecentFragment();
            if (service != null) {
                recentFragment.onServiceConnected2(service);
            }
        }
        return recentFragment;
    }

    private AppCenterFragment getAppCenterFragment() {
        if (appCenterFragment == null) {
            appCenterFragment = new AppCenterFragment();
            if (service != null) {
                appCenterFragment.onServiceConnected2(service);
            }
        }
        return appCenterFragment;
    }

    private MineFragment getMineFragment() {
        if (mineFragment == null) {
            mineFragment = new MineFragment();
            if (service != null) {
                mineFragment.onServiceConnected2(service);
            }
        }
        return mineFragment;
    }

    // Turns an "app://<package>.<appId>/<path>" url into the app's local root url
    private String resolveTabUrl(ChatTab config) {
        String url = config.key;
        if (url != null && url.toLowerCase().startsWith("app://")) {
            String appUrl = url.substring(6);
            int firstSlash = appUrl.indexOf("/");
            if (firstSlash > 0) {
                String packageName = appUrl.substring(0, firstSlash);
                long appId = Long.parseLong(packageName.lastIndexOf(".") > 0 ?
                        packageName.substring(packageName.lastIndexOf(".") + 1) : packageName);
                AppInfo appInfo = ((IMClientApplication) getApplication()).getAppManager().getApp(appId);
                if (appInfo != null) {
                    url = appInfo.getRootURL() + "/" + url.substring(7 + firstSlash);
                    // The url already points at the app's root while its zip is still missing;
                    // once the download finishes, reloadTabs(true) rebuilds every tab so the page
                    // loads from the unpacked files.
                    if (!appInfo.isReady()) {
                        final AppInfo appInfo2 = appInfo;
                        appInfo.downloadZip(new FileDownloader.DownloadCallback() {

                            @Override
                            public void onDone() {
                                reloadTabs(true);
                            }

                            @Override
                            public void onProgress(long byteCompleted, long bytesTotal) {
                            }

                            @Override
                            public String getUrl() {
                                return appInfo2.getZipUrl();
                            }

                            @Override
                            public boolean shouldRetry(int tryCount) {
                                return tryCount >= 3;
                            }

                        });
                    }
                }
            }
        }
        return url;
    }

    /**
     * Lets a WeexFragment change the status bar only while it is the visible pager page; with no
     * pager or list yet, every request is allowed.
     */
    WeexFragment.OnSetStatusBarStyleEvent statusBarStyleListener = new WeexFragment
            .OnSetStatusBarStyleEvent() {

        @Override
        public boolean onSetStatusBarStyle(WeexFragment fragment, boolean isLightTextStatusBarStyle) {
            return pager == null || fragments == null ||
                    pager.getCurrentItem() == fragments.indexOf(fragment);
        }
    };

    private WeexFragment createWeexFragment(ChatTab config) {
        WeexFragment fragment = new WeexFragment();
        fragment.setOnSetStatusBarStyleEvent(statusBarStyleListener);
        Bundle args = new Bundle();
        String url = resolveTabUrl(config);
        if (url.startsWith("weex://")) {
            url = "http://" + url.substring("weex://".length());
        }
        if (url.startsWith("weexs://")) {
            url = "https://" + url.substring("weexs://".length());
        }
        args.putString("bundleUrl", url);
        args.putBoolean("fullScreen", true);
        fragment.setArguments(args);
        // The Weex fragment is added to the fragment manager without a container under its class
        // name, and pending transactions run at once so it is attached before the pager receives
        // it. Committing with state loss allows rebuilds after onSaveInstanceState.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, fragment.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    /**
     * Full-screen web content removes the title margin, hides the tab bar and lets the sensor
     * rotate the screen; leaving full screen restores the margin and the tab bar and locks
     * orientation away from the sensor.
     */
    private WebViewBaseFragment.FullscreenListener webViewListener = new WebViewBaseFragment
            .FullscreenListener() {

        @Override
        public void onFullscreenChanged(View webView, boolean fullscreen) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView
                    .getLayoutParams();
            layoutParams.topMargin = fullscreen ? 0 :
                    getResources().getDimensionPixelSize(R.dimen.title_height);
            tabBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
            setRequestedOrientation(fullscreen ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR :
                    ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

    };

    /**
     * Unlike createWeexFragment, the web fragment is not added through a transaction here; it
     * receives the service directly when one is already connected, and its full-screen changes go
     * to webViewListener.
     */
    private WebViewBaseFragment createWebFragment(ChatTab config) {
        WebViewBaseFragment fragment = new WebViewFragment();
        String url = resolveTabUrl(config);
        Bundle args = new Bundle();
        args.putString("homepageUrl", url);
        fragment.setArguments(args);
        if (service != null) {
            fragment.onServiceConnected2(service);
        }
        fragment.fullscreenListener = webViewListener;
        return fragment;
    }

    /**
     * Copies the adapter's page title into the title fragment, re-registers its receiver and
     * re-applies the page state. Web and Weex tabs draw their own header, so the native title view
     * is hidden for them and shown for every other tab.
     */
    private void onTabSelected(int index2) {
        titleFragment.title = pager.getAdapter().getPageTitle(index2);
        titleFragment.registerReceiver2();
        titleFragment.tabTitle.setVisibility(View.VISIBLE);
        refreshCurrentFragment();
        if (fragments.get(index2) instanceof WebViewBaseFragment) {
            titleFragment.getView().setVisibility(View.GONE);
        } else if (fragments.get(index2) instanceof WeexFragment) {
            titleFragment.getView().setVisibility(View.GONE);
        } else {
            titleFragment.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires fragments to contain the pager's current item, as reloadTabs guarantees; the lookup
     * is not bounds-checked here. Web tabs resize for the keyboard, all other tabs keep their
     * layout when it opens, and the keyboard is hidden either way.
     */
    private void refreshCurrentFragment() {
        Fragment webview = fragments.get(pager.getCurrentItem());
        if (webview instanceof WebViewBaseFragment) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            pager.bringToFront();
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            pager.bringToFront();
        }
        hideKeyboard();
        // The pager keeps other pages alive, so lifecycle calls are made by hand: the visible
        // fragment gets onResume and every other fragment gets onPause on each refresh, including
        // repeated ones.
        for (Fragment fragment : fragments) {
            if (fragment == fragments.get(pager.getCurrentItem())) {
                fragment.onResume();
                if (fragment instanceof WeexFragment) {
                    WeexFragment weexFragment = (WeexFragment) fragment;
                    weexFragment.resetStatusBarStyle();
                    // A Weex page restores its own status bar style, and the activity's fullScreen
                    // flag follows it, so a light-text style turns full screen off; native and web
                    // tabs use toggleFullScreen instead.
                    fullScreen = !weexFragment.isLightTextStatusBarStyle();
                } else {
                    toggleFullScreen();
                }
            } else {
                fragment.onPause();
            }
        }
    }

    /**
     * Hides the keyboard through the decor view's window token, so it works even when no view
     * holds focus; before the decor view exists it does nothing.
     */
    private void hideKeyboard() {
        View focus = getWindow().peekDecorView();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Pager adapter whose titles and icons come from tabConfigs, so it must only be used after
     * reloadTabs has set that list.
     */
    public class SectionsPagerAdapter extends FragmentViewPagerAdapter implements PageSlideTab.TabIconProvider {

        public SectionsPagerAdapter(FragmentManager fm, ViewPager pager, List<Fragment> mPages) {
            super(fm, pager, mPages);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // With no configured tabs, positions 0 to 3 follow the fixed order reloadTabs uses:
            // recent, address book, app, mine.
            if (tabConfigs.size() == 0) {
                switch (position) {
                    case 0:
                        return getString(R.string.section_recent);
                    case 1:
                        return getString(R.string.section_address_book);
                    case 2:
                        return getString(R.string.section_app);
                    case 3:
                        return getString(R.string.section_mine);
                    case 4:
                        return getString(R.string.section_mine);
                }
            } else {
                // A configured tab's "Name" value, stored in ChatTab.id, overrides the default
                // title when it is not empty; a WEEX tab without a name has an empty title, and an
                // unmatched type returns null.
                ChatTab config = tabConfigs.get(position);
                switch (config.type) {
                    case MESSAGE:
                        return config.id.length() > 0 ? config.id : getString(R.string.section_recent);
                    case CONTACTS:
                        return config.id.length() > 0 ? config.id : getString(R.string.section_address_book);
                    case APP:
                        return config.id.length() > 0 ? config.id : getString(R.string.section_app);
                    case ME:
                        return config.id.length() > 0 ? config.id : getString(R.string.section_mine);
                    case CUSTOM:
                        return config.id.length() > 0 ? config.id : getString(R.string.section_homepage);
                    case WEEX:
                        return config.id.length() > 0 ? config.id : "";
                }
            }
            return null;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }


        @Override
        public Bitmap getIcon(int index) {
            return getNormalTabIcon(index);
        }


        @Override
        public Bitmap getSelectedIcon(int index) {
            return getSelectedTabIcon(index);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        // Only OK results reach here; the picked members are read by createDiscussion from
        // UserPickerToolbar rather than from the result intent.
        if (requestCode == REQUEST_CODE_CREATE_DISCUSSION) {
            createDiscussion();
        }

        // Every web tab receives OK results for any request code, so pages that started their own
        // activities get their answers.
        for (Fragment fragment : fragments) {
            if (fragment instanceof WebViewBaseFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * A sharable web tab sees each touch first, but the event is always passed on to the normal
     * dispatch as well.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pager.getCurrentItem() < fragments.size()) {
            Fragment web = fragments.get(pager.getCurrentItem());
            if (web instanceof WebViewBaseFragment) {
                WebViewBaseFragment share = (WebViewBaseFragment) web;
                if (share.isWebSharable()) {
                    share.handleTouch(ev);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Back is first offered to a sharable web tab, whose answer is returned as is; otherwise the
     * whole task moves to the background and the activity stays alive.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pager.getCurrentItem() < fragments.size()) {
                Fragment webview = fragments.get(pager.getCurrentItem());
                if (webview instanceof WebViewBaseFragment) {
                    WebViewBaseFragment webViewFragment = (WebViewBaseFragment) webview;
                    if (webViewFragment.isWebSharable()) {
                        return webViewFragment.handleKeyBack(keyCode);
                    }
                }
            }
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Runs each time the core service binds. When it returns without a login, the activity
     * finishes and the service's logout runs; otherwise the tabs are built or checked and every
     * fragment gets the service.
     */
    @Override
    public final void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        if (service == null) {
            return;
        }
        DebugLog.d();
        if (!service.isLoggedIn()) {
            finish();
            service.coreService.handleLogout();
            return;
        }
        // Weex storage is prefixed with the logged-in user's id, so pages keep separate data per
        // account.
        JINWeexSDKEngine.setDatabasePrefix(
                String.valueOf(IMClientApplication.getLoginInformation().userId));
        // The first connection forces a rebuild whatever the tabs version; later ones rebuild only
        // when tabsVersion has changed since the last build.
        reloadTabs(!hasLoadedOnce);
        if (!hasLoadedOnce) {
            hasLoadedOnce = true;
        }
        refreshCurrentFragment();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) fragment;
                baseFragment.onServiceConnected2(service);
            }
        }

        if (titleFragment != null) {
            titleFragment.onServiceConnected2(service);
        }
        // Cleared so the badge refresh that follows the connection plays no sound for messages
        // that arrived while disconnected.
        hasPendingNewMessage = false;
        // Syncs with the version set held by the session manager before the delayed badge refresh
        // is scheduled.
        service.coreService.syncVersions(service.coreService.sessionManager.versions);

        scheduleDefaultTask();
        updateAppBadge();
        updateContactsBadge();

        DebugLog.d();
    }

    /**
     * Mirrors onCoreServiceConnected: every BaseFragment tab and the title fragment are told the
     * service is gone.
     */
    @Override
    public final void onCoreServiceDisconnected() {
        super.onCoreServiceDisconnected();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) fragment;
                baseFragment.onServiceDisconnected2();
            }
        }
        titleFragment.onServiceDisconnected2();
    }

    /**
     * Weex fragments get the trim level directly, since the pager hides most of them without any
     * other memory callback.
     */
    @Override
    public void onTrimMemory(int level) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof WeexFragment) {
                ((WeexFragment) fragment).onTrimMemory(level);
            }
        }
        super.onTrimMemory(level);
    }

    /**
     * Set after the first connection has forced a tab rebuild, so reconnects use the version check
     * instead.
     */
    private boolean hasLoadedOnce = false;

    /**
     * Rebuilds every tab from LoginInformation.tabsJson, unless force is false and tabsVersion
     * matches the last build. Old fragments are removed, cached native fragments and indexes are
     * reset, new fragments are created in configuration order, and the pager, tab bar and first
     * page are set again.
     */
    private void reloadTabs(boolean force) {
        IMClientApplication app = (IMClientApplication) getApplication();
        if (!force && lastAppConfigVersion == IMClientApplication.getLoginInformation().tabsVersion) {
            return;
        }
        lastAppConfigVersion = IMClientApplication.getLoginInformation().tabsVersion;
        LoginInformation info = IMClientApplication.getLoginInformation();
        List<ChatTab> tabs = new ArrayList<>(5);
        // A tabsJson that parses to null produces an empty list, which selects the four default
        // tabs below.
        JSONArray tabsJSON = JSON.parseArray(info.tabsJson);
        if (tabsJSON != null) {
            for (int i = 0; i < tabsJSON.size(); i++) {
                JSONObject tabJSON = tabsJSON.getJSONObject(i);
                ChatTab t = new ChatTab();
                t.type = ChatTab.TabType.valueOfString(tabJSON.getString("Type"));
                // Go by the keys: ChatTab.id holds "Name", title holds "Icon", key holds the
                // mapped "Url", muted holds "Hide" and pinned holds "FirstOpen"; missing keys give
                // "" or false.
                t.id = tabJSON.containsKey("Name") ? tabJSON.getString("Name") : "";
                t.title = tabJSON.containsKey("Icon") ? tabJSON.getString("Icon") : "";
                t.key = tabJSON.containsKey("Url") ?
                        IMClientApplication.getAuthorizer().applyAddressMapping(tabJSON.getString("Url")) : "";
                t.muted = tabJSON.containsKey("Hide") ? tabJSON.getBoolean("Hide") : false;
                t.pinned = tabJSON.containsKey("FirstOpen") ? tabJSON.getBoolean("FirstOpen") : false;
                if (tabs.size() < 5 && !t.muted && (t.type != ChatTab.TabType.CUSTOM || t
                        .key.length() > 5)) {
                    // Only custom tabs may appear more than once
                    boolean contains = false;
                    for (ChatTab tab : tabs) {
                        if (tab.type == ChatTab.TabType.CUSTOM) {
                            continue;
                        }
                        if (tab.type == t.type) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        tabs.add(t);
                    }
                }
            }
        }
        // Old fragments are removed, each in its own transaction with state loss allowed, before
        // new ones are made, so a rebuilt tab never shares a fragment instance with the previous
        // layout.
        tabConfigs = tabs;
        for (Fragment fragment : fragments) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
        // Nulling the cached native fragments makes the getters below create fresh ones; any index
        // left at -1 means its tab type is absent from this layout.
        fragments.clear();
        recentFragment = null;
        structureFragment = null;
        addressBookFragment = null;
        appCenterFragment = null;
        mineFragment = null;
        appTabIndex = -1;
        contactsTabIndex = -1;
        mineTabIndex = -1;
        messageTabIndex = -1;
        // When several tabs are pinned, the loop keeps the last one; with none pinned, the first
        // tab opens.
        int firstOpenIndex = 0;
        if (tabConfigs.size() == 0) {
            fragments.add((Fragment) getRecentFragment());
            fragments.add(getAddressBookFragment());
            fragments.add(getAppCenterFragment());
            fragments.add(getMineFragment());
            messageTabIndex = 0;
            contactsTabIndex = 1;
            appTabIndex = 2;
            mineTabIndex = 3;
        } else {
            for (ChatTab config : tabConfigs) {
                if (config.pinned) {
                    firstOpenIndex = tabConfigs.indexOf(config);
                }
                switch (config.type) {
                    case MESSAGE:
                        fragments.add((Fragment) getRecentFragment());
                        messageTabIndex = tabConfigs.indexOf(config);
                        break;
                    case CONTACTS:
                        fragments.add(getAddressBookFragment());
                        contactsTabIndex = tabConfigs.indexOf(config);
                        break;
                    case APP:
                        fragments.add(getAppCenterFragment());
                        appTabIndex = tabConfigs.indexOf(config);
                        break;
                    case CUSTOM:
                        boolean isWeex = !TextUtils.isEmpty(config.key) &&
                                (config.key.startsWith("weex://") ||
                                        config.key.startsWith("weexs://") ||
                                        config.key.startsWith("local://"));
                        if (isWeex) {
                            fragments.add(createWeexFragment(config));
                        } else {
                            fragments.add(createWebFragment(config));
                        }
                        break;
                    case WEEX:
                        fragments.add(createWeexFragment(config));
                        break;
                    case ME:
                        fragments.add(getMineFragment());
                        mineTabIndex = tabConfigs.indexOf(config);
                        break;
                }
            }
        }

        // The adapter receives the pager and the new fragment list; the tab bar is then attached,
        // the first page selected and onTabSelected called directly so titles and page states
        // apply without waiting for a page-change event.
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager(),
                pager, fragments);

        tabBar.setPager(pager);
        pager.setCurrentItem(firstOpenIndex);
        onTabSelected(firstOpenIndex);
        tabBar.updateTabStates();

        // Runs refreshCurrentFragment again once this debounce fires, after the new fragments have
        // had time to attach.
        new DebounceTask() {

            @Override
            protected void onTriggered() {
                refreshCurrentFragment();
            }

        }.schedule(500);
    }

    /**
     * Cache key for a styled icon; color and state are part of it, so each combination is stored
     * apart. For example, ("recent", -13421773, true) gives "recent-V6--13421773-true".
     */
    private static String buildTabIconKey(String key, int color, boolean highlighted) {
        return key + "-V6-" + color + "-" + highlighted;
    }

    /**
     * Scales the image to the tab icon height, with the width multiplied by width / height, so a
     * 96x48 image becomes 2 x size by size. It then tints it with the given color and recycles the
     * scaled copy when tinting returns a new bitmap.
     */
    private Bitmap applyTabIconStyle(Bitmap bitmap, int color) {
        Bitmap resized = BitmapUtil.scaleBitmap(bitmap,
                getResources().getDimensionPixelSize(R.dimen.tab_icon_size) * (bitmap.getWidth() / bitmap
                        .getHeight()),
                getResources().getDimensionPixelSize(R.dimen.tab_icon_size)
        );
        if (resized != resized) {
            bitmap.recycle();
        }
        Bitmap tinted = BitmapUtil.tintBitmap(resized, color);
        if (resized != tinted) {
            resized.recycle();
        }
        return tinted;
    }

    /**
     * Saves the bitmap in AppStorage under the key built from the raw icon name or url, color and
     * state, where getTabIcon looks for it before decoding any resource.
     */
    private static void cacheTabIcon(Bitmap bitmap, String rawIconUrl, int color, boolean
            highlighted) {

        AppStorage.getInstance().saveBitmap(bitmap,
                buildTabIconKey(rawIconUrl, color, highlighted),
                true,
                false);
    }


    /**
     * Returns the icon for a tab position in the given state. A cached file wins; otherwise a
     * built-in drawable is decoded, or, for a remote icon, the default homepage icon is returned
     * while the real one downloads. A side-by-side image is cropped to one half.
     */
    public final Bitmap getTabIcon(final int index, final int color, final boolean highlighted) {
        String icon = "";
        Bitmap bitmap = null;
        int defaultResId = R.drawable.tab_homepage_no;

        if (tabConfigs.size() == 0) {
            switch (index) {
                case 0:
                    icon = "recent";
                    break;
                case 1:
                    icon = "address";
                    break;
                case 2:
                    icon = "app";
                    break;
                case 3:
                    icon = "mine";
                    break;
            }
        } else {
            ChatTab config = tabConfigs.get(index);
            // For configured tabs the "Icon" value, kept in ChatTab.title, names the icon, falling
            // back to "custom"; the native tab types always use their built-in icons and ignore
            // it.
            icon = config.title.length() > 0 ? config.title : "custom";
            switch (config.type) {
                case MESSAGE:
                    icon = "recent";
                    break;
                case CONTACTS:
                    icon = "address";
                    break;
                case APP:
                    icon = "app";
                    break;
                case ME:
                    icon = "mine";
                    break;
            }
        }

        // Built-in drawables are cached as decoded, without applyTabIconStyle, so later calls read
        // them from the file under the same key.
        File cached = AppStorage.getInstance().getImageFile(buildTabIconKey(icon, color, highlighted));
        if (cached.exists()) {
            bitmap = BitmapUtil.decodeScaledFile(cached.getPath());
        } else {
            switch (icon) {
                case "recent":
                    defaultResId = highlighted ?
                            R.drawable.tab_recent_hl :
                            R.drawable.tab_recent_no;
                    bitmap = BitmapFactory.decodeResource(getResources(), defaultResId);
                    break;
                case "address":
                    defaultResId = highlighted ?
                            R.drawable.tab_address_book_hl :
                            R.drawable.tab_address_book_no;
                    bitmap = BitmapFactory.decodeResource(getResources(), defaultResId);
                    break;
                case "app":
                    defaultResId = highlighted ?
                            R.drawable.tab_app_hl : R.drawable.tab_app_no;
                    bitmap = BitmapFactory.decodeResource(getResources(), defaultResId);
                    break;
                case "mine":
                    defaultResId = highlighted ?
                            R.drawable.tab_mine_hl :
                            R.drawable.tab_mine_no;
                    bitmap = BitmapFactory.decodeResource(getResources(), defaultResId);
                    break;
                case "custom":
                    defaultResId = highlighted ?
                            R.drawable.tab_homepage_hl :
                            R.drawable.tab_homepage_no;
                    bitmap = BitmapFactory.decodeResource(getResources(), defaultResId);
                    break;
                case "moments":
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable
                            .ic_moments_circle);
                    break;
                default:
                    // Remote icon: show the default one now, cache the downloaded one and refresh the tabs
                    final String rawIconUrl = icon;
                    IMClientApplication app = ((IMClientApplication) getApplication());

                    String url = app.getLoginInformation().getResourceUrl(rawIconUrl);

                    // The download result is scaled, tinted, cached under the raw url key and
                    // followed by populateTabs, so the next getTabIcon call for this tab finds the
                    // cached file instead of downloading again.
                    ImageDownloader.getInstance().displayImage(
                            url, rawIconUrl, null, true, new ImageDownloader.BitmapCallback() {
                                @Override
                                public void onResult(boolean success, Bitmap bitmap) {
                                    if (success) {
                                        bitmap = applyTabIconStyle(bitmap, color);
                                        cacheTabIcon(bitmap, rawIconUrl, color, highlighted);
                                        tabBar.populateTabs();
                                    }
                                }

                                @Override
                                public Bitmap fetchBitmap(String uri) {
                                    return null;
                                }
                            }
                    );
                    defaultResId = R.drawable.tab_homepage_no;
                    bitmap = BitmapFactory.decodeResource(getResources(), defaultResId);
                    // The fallback is cached under "custom", not under the url, so this url stays
                    // uncached and is requested again until a download succeeds.
                    icon = "custom";
            }
            if (bitmap != null) {
                cacheTabIcon(bitmap, icon, color, highlighted);
            }
        }

        // A double-width image holds the normal and the highlighted icon side by side
        if (bitmap.getWidth() == bitmap.getHeight() * 2) {
            // For a 96x48 image the highlighted state takes the 48x48 square starting at x = 48
            // and the normal state the one at x = 0.
            bitmap = BitmapUtil.cropBitmap(bitmap,
                    highlighted ? bitmap.getHeight() : 0, 0,
                    bitmap.getHeight(), bitmap.getHeight()
            );
        }
        return bitmap;
    }


    /**
     * Both helpers pick the color from resources by state: the normal tab text color here, the
     * selected color in getSelectedTabIcon.
     */
    private Bitmap getNormalTabIcon(final int index) {
        return getTabIcon(index, getResources().getColor(R.color.tab_text_color), false);
    }


    private Bitmap getSelectedTabIcon(final int index) {
        return getTabIcon(index, getResources().getColor(R.color.tab_text_selected_color), true);
    }


    private static void onPermissionIgnored() {
    }

    /**
     * Requested together with READ_PHONE_STATE; the granted handler has no body, so granting only
     * lets start-up continue without a dialog.
     */
    @permissions.dispatcher.NeedsPermission(value = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"})
    static void onStoragePermissionGranted() {
    }

    /**
     * Called on a plain denial: the dialog cannot be cancelled, so the user must either leave the
     * activity or request the permissions again.
     */
    @permissions.dispatcher.OnPermissionDenied(value = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"})
    private void showStoragePermissionRationale() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("提示");
        dialog.setMessage("您必须允许本应用具备读取存储(照片、媒体内容和文件)或读取手机状态权限,否则将无法正常运行");
        dialog.setNegativeButton("退出", new RationaleExitListener(this));
        dialog.setPositiveButton("重试", new RationaleRetryListener(this));
        dialog.create().show();
    }


    /**
     * Called once the user has chosen never to be asked again: the only ways out are finishing the
     * activity or opening the app's settings page.
     */
    @permissions.dispatcher.OnNeverAskAgain(value = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"})
    private void showStoragePermissionDenied() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("提示");
        dialog.setMessage("读取存储(照片、媒体内容和文件)或读取手机状态权限权限被禁止," +
                "应用无法正常运行，请前往设置界面打开存储权限");
        dialog.setNegativeButton("退出", new NeverAskExitListener(this));
        dialog.setPositiveButton("去设置", new NeverAskSettingsListener(this));
        dialog.create().show();
    }


    /**
     * The helper receives every result so it can route this request code to the NeedsPermission,
     * denied or never-ask methods.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
    int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Builds a fresh popup on each tap: scan QR is always first, create discussion is second only
     * when discussions are enabled, and the menu entries of visible apps follow.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            IMClientApplication ima = (IMClientApplication) getApplication();
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.app_scan_qr_name));
            if (IMClientApplication.getLoginInformation().isDiscussionEnabled()) {
                options.add(getString(R.string.create_discussion));
            }
            // appConfigs is rebuilt in step with the options, so app entry n is options[n + 1]
            // without discussions and options[n + 2] with them.
            appConfigs.clear();
            ArrayList<AppInfo> appsConfigs = IMClientApplication.getAppManager().getVisibleApps(true);
            for (int i = 0; i < appsConfigs.size(); i++) {
                AppInfo config = appsConfigs.get(i);
                if (config.getId() == 197 &&
                        !IMClientApplication.getLoginInformation().isOrganizationEnabled()) {
                    continue;
                }
                if (config.getId() == 196 &&
                        !IMClientApplication.getLoginInformation().isDiscussionEnabled()) {
                    continue;
                }
                // App 197 is skipped unless organizations are enabled and app 196 unless
                // discussions are; any other app appears only when its menu has a non-empty title.
                if (config.getAppConfig().menu != null &&
                        config.getAppConfig().menu.title != null &&
                        config.getAppConfig().menu.title.length() > 0) {
                    appConfigs.add(config);
                    options.add(config.getAppConfig().menu.title);
                }
            }
            // Only one popup exists at a time; an open one is dismissed before the new one
            // replaces it.
            if (addPopupMenu != null) {
                addPopupMenu.dismiss();
                addPopupMenu = null;
            }
            addPopupMenu = new ListPopupMenu(MainActivity.this, true, false,
                    options, -1,
                    getResources()
                            .getColor(R.color.tin_color),
                    0xFF333333);
            // Clearing the field on dismiss lets the item handler ignore clicks that arrive after
            // the popup is already closed.
            addPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    addPopupMenu = null;
                }
            });
            addPopupMenu.itemClickListener = new ListPopupMenu.ItemClickListener() {

                @Override
                public void onItemClick(int position) {
                    if (addPopupMenu == null) {
                        return;
                    }
                    addPopupMenu.dismiss();
                    addPopupMenu = null;
                    // Position 0 opens the scanner. With discussions enabled, [scan, create, A, B]
                    // maps position 1 to the user picker and position 3 to appConfigs.get(1) = B;
                    // without them, [scan, A, B] maps position 2 to B.
                    if (position == 0) {
                        openScanQr();
                    } else if (IMClientApplication.getLoginInformation().isDiscussionEnabled()) {
                        if (position == 1) {
                            UserPickerActivity.launch(MainActivity.this,
                                    REQUEST_CODE_CREATE_DISCUSSION, "", false,
                                    false, false, false, 0,
                                    REQUEST_CODE_CREATE_DISCUSSION, null);
                       } else {
                            // Any exception from the app lookup or from opening the app's menu url
                            // is caught and dropped, so the popup just closes.
                            try {
                                AppInfo info = appConfigs.get(position - 2);
                                WeexLauncher.open(MainActivity.this, info,
                                        info.getAppConfig().menu.url, null, null, false);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        try {
                            AppInfo info = appConfigs.get(position - 1);
                            WeexLauncher.open(MainActivity.this, info,
                                    info.getAppConfig().menu.url, null, null, false);
                        } catch (Exception e) {
                        }
                    }
                }
            };
            addPopupMenu.setAnimationStyle(R.style.popupMenuStyle);
            addPopupMenu.setWidth(DensityUtils.dpToPx(MainActivity.this, 158.0f));
            addPopupMenu.setFocusable(true);
            // Anchored to the top right of the window, 4.5 dp from the edge and 60 dp down, with a
            // width of 158 dp.
            addPopupMenu.showAtLocation(addButton, Gravity.TOP | Gravity.RIGHT,
                    DensityUtils.dpToPx(MainActivity.this, 4.5f),
                    DensityUtils.dpToPx(MainActivity.this, 60.0f)
            );
        }

    };


    /**
     * CLEAR_TOP makes a scanner already in the back stack come forward and closes anything above
     * it instead of stacking a second one.
     */
    private void openScanQr() {
        Intent intent = new Intent();
        intent.setClass(this, ScanQrActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * A dialog that is no longer showing, for example one the user closed, resets the count, so
     * the next call shows it again. Two calls followed by one dismiss keep it open; the second
     * dismiss closes it.
     */
    private void showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));
        }
        if (!waitingDialog.isShowing()) {
            waitingDialogCount = 0;
        }
        if (waitingDialogCount == 0) {
            waitingDialog.show();
        }
        waitingDialogCount++;
    }

    /**
     * Must follow a showWaitingDialog call, which creates the dialog; the count reaching 0 closes
     * it.
     */
    private void dismissWaitingDialog() {
        waitingDialogCount--;
        if (waitingDialogCount == 0) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Chooses a topic no joined team uses, shows the waiting dialog, loads the picked users as
     * members and asks the team manager to create the discussion; DiscussionCreateCallback closes
     * the dialog.
     */
    private void createDiscussion() {
        IMClientApplication app = (IMClientApplication) getApplication();
        String topic = getString(R.string.new_discussion);
        int sequence = 1;
        // Pick a name that no existing team uses yet
        boolean renamed = true;
        // Full passes repeat while any rename happened, since a new name can match a team already
        // checked. With topic T and teams "T" and "T1", the first pass yields "T2" with sequence
        // 3, and a second pass finds no match and stops.
        while (renamed) {
            renamed = false;
            for (long teamId : IMClientApplication.getContactManager().getJoinedTeamRoot().getTeams()) {
                Team team = IMClientApplication.getTeamManager().getTeam(teamId, false);
                if (team != null) {
                    // A while rather than an if, so one team's name is checked against each
                    // successive candidate, and the suffix never repeats because sequence only
                    // grows.
                    while (team.getName().equals(topic)) {
                        topic = getString(R.string.new_discussion) + sequence;
                        sequence++;
                        renamed = true;
                    }
                }
            }
        }

        showWaitingDialog();
        List<Contact> members = new ArrayList<>();
        // The picker's selected objects are read as Long user ids, and each is loaded as a contact
        // before the request is sent.
        for (int i = 0; i < UserPickerToolbar.getObjects().size(); i++) {
            members.add(IMClientApplication.getOnlineUserManager().loadUser(
                    (Long) UserPickerToolbar.getObjects().get(i), true, true
            ));
        }

        IMClientApplication.getTeamManager().createDiscussion(topic, members,
                new DiscussionCreateCallback(this, app));
    }

    /**
     * Takes the full-screen system message the recent-message task found. While one is held,
     * refreshMessageBadge starts no further task; null (sent when the task is queued) changes
     * nothing.
     */
    static final class UnreadCountConsumer implements RecentMessageStore.MessageConsumer {
        private final MainActivity activity;

        UnreadCountConsumer(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void accept(Message2 message) {
            if (message != null) {
                activity.syncTask = message;
            }
        }
    }

    /**
     * Ends the waiting dialog of createDiscussion and opens the new discussion, or shows why it
     * failed.
     */
    static final class DiscussionCreateCallback implements ApiHelper.ResultCallback {
        private final MainActivity activity;
        private final IMClientApplication app;

        DiscussionCreateCallback(MainActivity activity, IMClientApplication app) {
            this.activity = activity;
            this.app = app;
        }

        @Override
        public boolean onResult(boolean success, int statusCode, JSONObject result) {
            // Each result, success or failure, closes one level of the waiting dialog opened by
            // createDiscussion.
            activity.dismissWaitingDialog();
            if (!success) {
                // The server's "resultTag" text is shown when present; a missing result or empty
                // tag falls back to the generic failure string.
                String reason = result != null ? result.getString("resultTag") : null;
                Toast.makeText(activity, TextUtils.isEmpty(reason) ? app.getString(R.string.create_discussion_fail)
                        : reason, Toast.LENGTH_SHORT).show();
                return true;
            }
            // The new team's id is read from the result under TeamManager.RESULT_ID; the chat
            // opens only when the team manager returns that team.
            Team team = IMClientApplication.getTeamManager().getTeam(result.getLongValue(TeamManager.RESULT_ID), false);
            if (team != null) {
                ChatActivity.start(activity, team);
            }
            return true;
        }
    }

    /**
     * Buttons of the storage permission dialogs: leave the app, ask again, or open the app's
     * settings page.
     */
    static final class RationaleExitListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        RationaleExitListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    /**
     * Retry asks for the same permissions again, which leads back to a result handled by
     * onRequestPermissionsResult.
     */
    static final class RationaleRetryListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        RationaleRetryListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            StoragePermissionHelper.requestStoragePermissions(activity);
        }
    }

    static final class NeverAskExitListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        NeverAskExitListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    static final class NeverAskSettingsListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        NeverAskSettingsListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the system details page for this package, where the user can grant the
            // permissions by hand.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }

    /**
     * The start-up loading the splash screen does (the chat-bubble bitmaps), run off the main
     * thread when the application still marks it pending.
     */
    static final class StartupThread extends Thread {
        private final MainActivity activity;

        StartupThread(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            ListChatBubbleMessage.loadBubbleBitmaps(activity.getApplicationContext());
            // Cleared only after the bitmaps have loaded, so an activity created meanwhile starts
            // another loading thread.
            IMClientApplication.getInstance().startupPending = false;
        }
    }
}
