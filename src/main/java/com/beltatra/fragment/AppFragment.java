/*
 * Shows the app list as a grid of app tiles under a header row that opens the QR scanner, and
 * refreshes it when app or badge broadcasts arrive. The grid adapter is created by
 * registerReceiver2 only after the view exists and the core service is bound, whichever comes
 * second. Broadcasts go through the base class's scheduleLoad to onDataChanged, which makes the
 * adapter rebuild its item list from the AppManager before redrawing. Pull-to-refresh asks the
 * login information to refresh and hides the spinner on a fixed timer; tapping a tile opens the
 * app either through WeexLauncher or as a chat.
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
import android.widget.GridView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.service.CoreService;
import com.beltatra.session.AppManager;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.GridListAppView;
import com.beltatra.view.ListItemView;
import com.beltatra.zxing.activity.ScanQrActivityCapture;

import java.util.ArrayList;

public class AppFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,View.OnTouchListener {

    private GridView gridView;
    private ViewGroup headerView;
    private ListItemView scanView;

    private AppGridAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Message code posted to refreshHandler after a pull-to-refresh; it is the only code the
     * handler acts on.
     */
    private static final int REFRESH_COMPLETE = 0x100;

    @Override
    protected void addFilterActions(IntentFilter intentFilter) {
        // Either broadcast leads to the same reload, so the grid picks up both new app lists and
        // new badge values.
        intentFilter.addAction(BroadcastActions.appsReady());
        intentFilter.addAction(BroadcastActions.appsBadgesReady());
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        // The intent is ignored; the base class's DebounceTask collapses bursts of broadcasts into
        // a later onDataChanged call.
        scheduleLoad();
    }

    @Override
    protected void onDataChanged() {
        // The adapter stays null until both the view and the service binding exist, so early
        // debounced reloads are dropped here.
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
        // Before onCreateView has run there is no grid to attach to; onCreateView then calls
        // registerReceiver2 itself.
        if (gridView != null) {
            registerReceiver2();
        }
    }

    @Override
    public void onServiceDisconnected2() {
        super.onServiceDisconnected2();
    }

    private void registerReceiver2() {

        // Called from both onCreateView and onServiceConnected2; returning here leaves the adapter
        // to whichever of the two runs later with everything in place.
        if (coreService == null || getActivity() == null)
            return;

        getActivity().getApplication();

        if (adapter == null) {
            DebugLog.d();
            adapter = new AppGridAdapter(getActivity().getBaseContext(), IMClientApplication.getAppManager());
            gridView.setAdapter(adapter);
        }
        else {
            // Compares by reference: if the application now holds a different AppManager instance,
            // the adapter is pointed at it and reloads from it.
            if (adapter.getAppManager() != IMClientApplication.getAppManager()) {
                adapter.setAppManager(IMClientApplication.getAppManager());
            }
            // Even with the same manager, this reloads the items, because the adapter's
            // notifyDataSetChanged rebuilds its list first.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_app, container, false);

        headerView = (ViewGroup) view.findViewById(R.id.view_app_header);

        gridView = (GridView)view.findViewById(R.id.grid_view_apps);
        gridView.setOnItemClickListener(itemClickListener);

        scanView = (ListItemView) headerView.findViewById(R.id.view_scan_qr);
        getActivity().getApplication();

        // The scan row's AppInfo is read once per view creation; broadcasts refresh only the grid,
        // not this header row.
        AppInfo scanqr = IMClientApplication.getAppManager().getScanQrApp();

        scanView.setApp(scanqr);


        // Opens the scanner with FLAG_ACTIVITY_CLEAR_TOP, so an existing scanner instance above it
        // in the task is brought back instead of stacking another.
        scanView.setOnClickListener(new View.OnClickListener() { @Override
        public void onClick(View v) {    Intent intent;
            intent = new Intent();
            intent.setClass(AppFragment.this.getActivity(), ScanQrActivityCapture.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppFragment.this.startActivity(intent);

        }});

        // onTouch always returns false, so these registrations never consume touches; clicks and
        // scrolling still reach the views.
        gridView.setOnTouchListener(this);
        scanView.setOnTouchListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light,
                    android.R.color.holo_green_light, android.R.color.holo_red_light);
        }

        // A fresh inflation gives a new GridView without an adapter, so the old adapter is dropped
        // to force registerReceiver2 to build and attach one.
        adapter = null;
        registerReceiver2();

        return view;
    }

    @Override
    public void onRefresh() {

        ((IMClientApplication)getActivity().getApplication()).getLoginInformation().refresh(500, true);

        // The spinner is cleared 2000 ms later whatever the refresh does; new data arrives
        // separately through the broadcasts.
        refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    /**
     * Built in a field initializer, so it uses the Looper of the thread that constructs the
     * fragment.
     */
    private final Handler refreshHandler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:

                    refreshLayout.setRefreshing(false);

                    break;
            }

            // Returning false lets Handler's own handleMessage run too, which does nothing for a
            // plain Handler.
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

            // The grid has no header views, so the click position is a direct index into the
            // adapter's item list.
            AppGridAdapter.AppGridItem item = (AppGridAdapter.AppGridItem) adapter.getItem(position);

            // Spacer items carry no AppInfo, so they must be filtered before item.app is read.
            if (item.spacer) return;

            if (item.isApp) {

                // Apps with any URL type open in the Weex launcher; those with UrlType.NONE open
                // as a chat with the app.
                if (item.app.getAppConfig().urlType != AppInfo.UrlType.NONE) {
                    WeexLauncher.open(getActivity(), item.app, null, null, null, false);
                } else {
                    ChatActivity.start(getActivity(), item.app);
                }
            }

        }
    };

    /**
     * Keeps a flat list of AppGridItem built from the AppManager; the list is rebuilt on every
     * notifyDataSetChanged, so it always mirrors the manager at the last notify.
     */
    public final class AppGridAdapter extends BaseAdapter {

        private ArrayList<AppGridItem> items = new ArrayList<AppGridItem>();
        LayoutInflater inflater;

        private Context context;
        AppManager appManager;

        public AppGridAdapter(Context context, AppManager appManager) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.appManager = appManager;

            loadItems();
        }

        final void loadItems() {
            // Rebuilt from scratch; for example, 5 apps from getVisibleApps(false) of which 2 have
            // config visible set to false yield 3 items in the same order.
            items.clear();

            for (AppInfo app : appManager.getVisibleApps(false)) {
                if (!app.getAppConfig().visible) continue;

                AppGridItem item = new AppGridItem(app);

                items.add(item);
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
            // The id is just the position, so ids are not stable across reloads.
            return position;
        }

        private AppManager getAppManager() {
            return appManager;
        }

        /**
         * Reloads the items but does not notify; registerReceiver2 calls notifyDataSetChanged
         * right after.
         */
        private void setAppManager(AppManager appManager) {
            this.appManager = appManager;
            loadItems();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The adapter has a single view type, so any recycled view is a GridListAppView and
            // the cast below holds.
            if (convertView == null) {
                convertView = new GridListAppView(context);
            }

            AppGridItem item = (AppGridItem) getItem(position);
            GridListAppView listItemView  = (GridListAppView) convertView;

            listItemView.setApp(item.app);

            return convertView;
        }


        public final class AppGridItem {

            AppInfo app;
            boolean isApp = false;
            boolean spacer;

            /**
             * Spacer constructor: app stays null and isApp stays false.
             */
            private AppGridItem() {
                spacer = true;
            }

            public AppGridItem(AppInfo app) {
                isApp = true;
                this.app = app;
            }
        }

        @Override
        public void notifyDataSetChanged() {

            // Items are reloaded before the superclass notifies, so getCount and getView already
            // see the new list when the grid redraws.
            loadItems();
            super.notifyDataSetChanged();
        }
    }

}
