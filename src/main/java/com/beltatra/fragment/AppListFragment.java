/*
 * Shows the apps as a sectioned list with divider lines, an extra tags row under the moments
 * entry, and a moments row that carries a badge and the current user's avatar. The adapter is
 * created once both the view and the core service binding exist; app, badge and user-info
 * broadcasts are debounced by the base class into onDataChanged, which rebuilds the rows from the
 * AppManager. Clicks route by app type: scan opens the QR scanner, moments opens MomentsActivity
 * and clears its unread count, others open in WeexLauncher or a chat. Pull-to-refresh triggers a
 * login-information refresh and hides the spinner after a fixed delay.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.service.CoreService;
import com.beltatra.session.AppManager;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListMomentsTagsView;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import java.util.ArrayList;

public class AppListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,View.OnTouchListener {

    private ListView listView;

    private AppListAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Message code posted to refreshHandler to stop the pull-to-refresh spinner.
     */
    private static final int REFRESH_COMPLETE = 0x100;

    @Override
    protected void addFilterActions(IntentFilter intentFilter) {
        intentFilter.addAction(BroadcastActions.appsReady());
        intentFilter.addAction(BroadcastActions.appsBadgesReady());
        // User info is also watched because the moments row shows the current user's contact
        // picture and name.
        intentFilter.addAction(BroadcastActions.userBaseInfoReady());
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        // All three actions lead to one debounced reload; the intent's contents are not read.
        scheduleLoad();
    }

    @Override
    protected void onDataChanged() {

        // The debounced reload can fire after the fragment has left its activity; getView reads
        // the activity, so the rebuild is skipped then.
        if (getActivity() == null) return;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onServiceConnected2(CoreService.CoreBinder coreService) {
        super.onServiceConnected2(coreService);

        DebugLog.d();

        // Without an activity, registerReceiver2 could not create the adapter, so it returns early
        // here.
        if (getActivity() == null) return;

        // Before onCreateView there is no list; onCreateView will call registerReceiver2 once it
        // has one.
        if (listView != null) {
            registerReceiver2();
        }
    }

    @Override
    public void onServiceDisconnected2() {
        super.onServiceDisconnected2();
    }

    private void registerReceiver2() {

        // Requires both the service binding and the activity; whichever of onCreateView and
        // onServiceConnected2 comes later does the work.
        if (coreService == null || getActivity() == null)
            return;

        getActivity().getApplication();

        if (adapter == null) {
            DebugLog.d();
            adapter = new AppListAdapter(getActivity().getBaseContext(), IMClientApplication.getAppManager());
            listView.setAdapter(adapter);
        }
        else {
            // Reference comparison: a replaced AppManager instance on the application is adopted
            // and reloaded from.
            if (adapter.getAppManager() != IMClientApplication.getAppManager()) {
                adapter.setAppManager(IMClientApplication.getAppManager());
            }
            // Also reloads items, since this adapter's notifyDataSetChanged rebuilds its list
            // before redrawing.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void clearData() {
    }

    private void onEnter() {

        Intent intent;
        intent = new Intent();
        intent.setClass(getActivity(), ScanQrActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Static so it can start moments from any Context; it does not depend on this fragment's
     * state.
     */
    public static void openMoments(Context context) {
        context.getApplicationContext();

        Intent intent = new Intent();

        intent.setClass(context, MomentsActivity.class);
        // The moments app's display name is passed to MomentsActivity under the "momentsName"
        // extra.
        String fromPersonName = IMClientApplication.getAppManager().getMomentsApp().getName();
        intent.putExtra("momentsName", fromPersonName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        // Opening moments clears the unread APP_MESSAGE count kept for the moments push app id.
        IMClientApplication.getMessageManager().clearUnread(Message2.ChatKind.APP_MESSAGE, IMClientApplication.getAppManager().momentPushAppId);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_app_list, container, false);

        listView = (ListView) view.findViewById(R.id.list_view_apps);
        listView.setOnItemClickListener(itemClickListener);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light,
                    android.R.color.holo_green_light, android.R.color.holo_red_light);
        }

        // The newly inflated ListView has no adapter, so the old one is dropped to make
        // registerReceiver2 create and attach a new one.
        adapter = null;
        registerReceiver2();

        return view;
    }

    @Override
    public void onRefresh() {

        ((IMClientApplication)getActivity().getApplication()).getLoginInformation().refresh(500, true);

        // The spinner always stops 2000 ms after the pull; refreshed data arrives later through
        // the watched broadcasts.
        refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    /**
     * Created in a field initializer, so messages run on the Looper of the thread that constructs
     * the fragment.
     */
    private final Handler refreshHandler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:

                    refreshLayout.setRefreshing(false);

                    break;
            }

            return false;
        }
    });

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The list has no header views, so the position indexes the adapter's items directly.
            AppListAdapter.AppListItem item = (AppListAdapter.AppListItem) adapter.getItem(position);

            if (item.isSection)
                return;

            // Tags rows are also built with isApp set, so they must be rejected before the isApp
            // branch.
            if (item.isMomentsTags)
                return ;

            if (item.isApp) {
                // Scan and moments entries are special-cased by type before the URL check, so
                // their own URL settings are never used here.
                if (item.app.getAppType() == AppInfo.AppType.SCAN) {
                    Intent intent;
                    intent = new Intent();
                    intent.setClass(AppListFragment.this.getActivity(), ScanQrActivityCapture.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AppListFragment.this.startActivity(intent);
                    return;
                }

                if (item.app.getAppType() == AppInfo.AppType.MOMENTS) {
                    openMoments(AppListFragment.this.getActivity());
                    return ;
                }

                // Any URL type goes through WeexLauncher.openEx; UrlType.NONE means the app is
                // opened as a chat.
                if (item.app.getAppConfig().urlType != AppInfo.UrlType.NONE) {
                    WeexLauncher.openEx(getActivity(), item.app, null, null, null, true, false);
                } else {
                    ChatActivity.start(getActivity(), item.app);
                }
            }

        }
    };

    /**
     * Holds a flat list of section, app and tags rows built by loadItems; every
     * notifyDataSetChanged rebuilds it from the AppManager.
     */
    public final class AppListAdapter extends BaseAdapter {

        private ArrayList<AppListItem> items = new ArrayList<AppListItem>();
        LayoutInflater inflater;

        private Context context;
        AppManager appManager;

        public AppListAdapter(Context context, AppManager appManager) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.appManager = appManager;

            loadItems();
        }

        /**
         * Walks getVisibleApps(false) in order: each SECTION app starts a titled header, hidden
         * apps are skipped, and a divider flag is set on the row before each header and on the
         * final row. Example: [SECTION "Tools", A, B (hidden), SECTION "Fun", C] gives header
         * "Tools", A with divider, header "Fun", C with divider.
         */
        final void loadItems() {
            context.getApplicationContext();
            items.clear();

            AppListItem lastItem = null;

            for (AppInfo app : appManager.getVisibleApps(false)) {
                // Section entries are taken before the visible check, so a section header appears
                // even when all of its apps are hidden.
                if (app.getAppType() == AppInfo.AppType.SECTION) {

                    // The row just before a new header gets a divider; if that row is itself a
                    // header, only that header's unused flag is set.
                    if (lastItem != null) {
                        lastItem.showDivider = true;
                    }

                    lastItem = new AppListItem(app.getName());
                    items.add(lastItem);

                    continue;
                }

                if (app.getAppConfig().visible == false) {
                    continue;
                }

                // If a visible app comes before any section, an untitled header is added first so
                // the list always starts with a header.
                if (lastItem == null) {
                    lastItem = new AppListItem("");
                    items.add(lastItem);
                }

                AppListItem item = new AppListItem(app);
                items.add(item);

                lastItem = item;

                // With tags enabled, the moments row loses its divider and a tags row after it
                // takes it, so the line is drawn below the tags.
                if (app.getAppType() == AppInfo.AppType.MOMENTS) {

                    if (IMClientApplication.getLoginInformation().momentsTagsEnabled) {
                        lastItem.showDivider = false;

                        // The tags row is built from the manager's moments app rather than the
                        // current loop app.
                        item = new AppListItem(appManager.getMomentsApp());
                        item.showDivider = true;
                        item.isMomentsTags = true;
                        items.add(item);

                        lastItem = item;
                    }
                }
            }

            // The last row gets a divider; with no apps at all the list stays empty and nothing is
            // set.
            if (lastItem != null) {
                lastItem.showDivider = true;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private AppManager getAppManager() {
            return appManager;
        }

        /**
         * Reloads without notifying; registerReceiver2 calls notifyDataSetChanged next.
         */
        private void setAppManager(AppManager appManager) {
            this.appManager = appManager;
            loadItems();
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns (0, 1 and 2) so ListView recycles
            // views only between rows of the same kind.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            AppListItem item = (AppListItem) getItem(position);
            // Checked first because tags rows also have isApp set; testing isApp or isSection
            // first would misroute them.
            if (item.isMomentsTags)
                return 2;
            if (item.isSection)
                return 0;
            else
                return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AppListItem item = (AppListItem) getItem(position);

            ListItemView listItemView ;
            ListFieldSectionView listSectionView;
            ListMomentsTagsView listMomentsTagsView;

            // Each branch casts convertView to its own view class; this is sound only because
            // getItemViewType keeps recycled views per kind.
            if (item.isSection) {
                if (convertView == null) {
                    convertView = listSectionView = new ListFieldSectionView(context);
                }
                else{
                    listSectionView  = (ListFieldSectionView) convertView;
                }
                listSectionView.setTitle(item.title);
            }
            else if (item.isMomentsTags) {
                if (convertView == null) {
                    convertView = listMomentsTagsView = new ListMomentsTagsView(context);
                } else {
                    listMomentsTagsView = (ListMomentsTagsView) convertView;
                }
                AppListFragment.this.getActivity().getApplication();
                IMClientApplication.getMomentsManager();
                // Tags come from MomentsSdk each time the row is bound, not from the item.
                listMomentsTagsView.setTags(MomentsSdk.getTags());
            }
            else {
                if (convertView == null) {
                    convertView = listItemView = new ListItemView(context);
                    listItemView.setSmallImageMode();
                } else {
                    listItemView = (ListItemView) convertView;
                }

                // Rows for the moments app, or for an app with id -2, get a badge and the current
                // moments user's avatar.
                if (item.app.getId() == -2
                        ||
                        item.app.getAppType() == AppInfo.AppType.MOMENTS
                        ) {
                    AppListFragment.this.getActivity().getApplicationContext();
                    ListItemView mlistItemView = listItemView;
                    mlistItemView.setShowImage(true);

                    // A single space is set as the badge when there are new moments and an empty
                    // string otherwise.
                    boolean hasNew = IMClientApplication.getMomentsManager().hasNewMoments();
                    IMClientApplication.getAppManager().setBadgeAndNotify(item.app,
                            hasNew ? " " : "",
                            "",
                            false,
                            false
                    );

                    UserInfo userInfo = IMClientApplication.getMomentsManager().getCurrentUser();
                    Contact contact = null;
                    if (userInfo != null) {
                        IMClientApplication.getOnlineUserManager();
                        // The contact is looked up by the moments user's openId; it stays null
                        // when no moments user is signed in or no contact is found.
                        contact = OnlineUserManager.getUser(userInfo.openId);
                    }

                    if (contact != null) {
                        // An empty display name is filled from the moments user's name before the
                        // contact is shown.
                        if (contact.getDisplayName() == null ||
                                contact.getDisplayName().length() == 0) {
                            contact.setName(userInfo.getName());
                        }
                        mlistItemView.setUserForRightImage(contact);
                    }
                    else
                    {
                        // Passing null clears any avatar left on a recycled view by an earlier
                        // row.
                        mlistItemView.setUserForRightImage(null);
                    }
                }

                listItemView  = (ListItemView) convertView;

                listItemView.setApp(item.app, true);
                // The divider flag computed in loadItems decides this row's bottom line; 58 is
                // passed with it.
                listItemView.setLeftBottomLinePaddingVisible(item.showDivider, 58);
            }

            return convertView;
        }

        public final class AppListItem {
            boolean isApp = false;
            AppInfo app;

            boolean isSection = false;
            String title;

            boolean showDivider;

            boolean isMomentsTags;

            /**
             * Builds a header with no title; loadItems uses only the String constructor for
             * headers.
             */
            private AppListItem() {
                isSection = true;
            }

            public AppListItem(AppInfo app) {
                isApp = true;
                this.app = app;
            }

            /**
             * Header row: title may be empty, as for the untitled header loadItems adds before the
             * first app.
             */
            public AppListItem(String title) {
                isSection = true;
                this.title = title;
            }

        }

        @Override
        public void notifyDataSetChanged() {

            // Items are rebuilt before the superclass notification so the redraw reads the new
            // list.
            loadItems();
            super.notifyDataSetChanged();
        }
    }
}
