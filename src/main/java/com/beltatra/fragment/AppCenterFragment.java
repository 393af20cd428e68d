/*
 * Shows the app center as a three-column grid: an optional top block of fixed entries (moments, QR
 * scanning, market), then a header with the visible apps, then a second header with the tool apps.
 * AppListAdapter flattens all of this into one list of AdapterItems and pads each section with
 * blank cells so every row is complete. GridDividerDecoration reads that same list to decide where
 * dividers go. The adapter is built once both the view exists and the core service is connected,
 * and it is rebuilt when data-change callbacks or the listened broadcasts arrive. A tap on a cell
 * is routed by the app's id or URL type to the market, QR scanner, moments, a web page or a chat.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import com.beltatra.utils.DebugLog;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.GridListAppView;
import com.beltatra.view.ListAppSectionView;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import java.util.ArrayList;

public class AppCenterFragment extends BaseFragment implements View.OnTouchListener {

    /**
     * Request code passed to WeexLauncher.launch for the market screen and matched in
     * onActivityResult to reload the apps when that screen returns.
     */
    private static int marketRequestCode = 999;

    /**
     * Reserves a bottom gap under every cell and a right gap after app cells that are not in the
     * last column, then paints the theme's list divider into those gaps. It casts the adapter to
     * AppListAdapter to read fullRow, so it only works with that adapter.
     */
    public final class GridDividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        public GridDividerDecoration(Context context) {
            // Takes the drawable from the theme's android:listDivider attribute; the TypedArray is
            // recycled at once because only the drawable is kept.
            final TypedArray styledAttributes = context.obtainStyledAttributes(
                    new int[] { android.R.attr.listDivider });
            divider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
        }
        /**
         * 获得合理的 Span 个数
         */
        private int getSpanCount2(RecyclerView parent) {
            // Yields the column count for grid and staggered grid managers, and -1 for any other
            // layout manager.
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            int spanCount = -1;
            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            }
            return spanCount;
        }
        /**
         * 是否是水平排列的最后列
         */
        private boolean isLastColumn(RecyclerView parent, int pos, int spanCount,
                                     int childCount) {
            // 这里应该要考虑水平还是竖直了
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            // For a grid, a position ends its row when (pos + 1) is a multiple of spanCount, so
            // with 3 spans these are positions 2, 5 and 8. This only holds because buildItems pads
            // every row so that it starts in the first column.
            if (layoutManager instanceof GridLayoutManager) {
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
                if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                    if ((pos + 1) % spanCount == 0) {
                        return true;
                    }
                } else {
                    // For a horizontal staggered grid, childCount is rounded down to a multiple of
                    // spanCount, and every position past that is treated as the last column; for
                    // example, 7 items with 3 spans gives 6, so positions 6 and above.
                    childCount = childCount - childCount % spanCount;
                    if (pos >= childCount) return true;
                }
            }
            return false;
        }
        /**
         * 是否是最后一行
         */
        private boolean isLastRow(RecyclerView parent, int pos, int spanCount,
                                  int childCount) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                childCount = childCount - childCount % spanCount;
                if (pos >= childCount) return true;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
                if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                    childCount = childCount - childCount % spanCount;
                    if (pos >= childCount) return true;
                } else {
                    if ((pos + 1) % spanCount == 0) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public final void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            // Last-column cells get only a bottom gap, so nothing is added past the grid's right
            // edge. App cells (view type 1, including empty fillers) that are not fullRow get a
            // right gap as wide as the divider plus a bottom gap. Headers and fullRow entries get
            // only a bottom gap.
            int spanCount = getSpanCount2(parent);
            // The adapter's item count is used here rather than the number of attached views,
            // because the column test works on adapter positions.
            int childCount = parent.getAdapter().getItemCount();
            if (isLastColumn(parent, itemPosition, spanCount, childCount)) {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            } else if (parent.getAdapter().getItemViewType(itemPosition) != 0 && !((AppListAdapter)parent.getAdapter()).items.get(itemPosition).fullRow) {
                outRect.set(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            }
        }

        private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
            final int childCount = parent.getChildCount();
            // Only the currently attached child views are visited, so dividers are drawn just for
            // the cells on screen.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final int position = parent.getChildAdapterPosition(child);
                // Views with no adapter position (for example, ones being removed) are skipped. So
                // are headers and fullRow entries, which matches the cells that get no right
                // offset in getItemOffsets.
                if (position == RecyclerView.NO_POSITION || parent.getAdapter().getItemViewType(position) == 0 || ((AppListAdapter)parent.getAdapter()).items.get(position).fullRow)
                    continue;

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                final int top = child.getTop() - params.topMargin;
                final int bottom = child.getBottom() + params.bottomMargin;
                // The strip starts past the child's right margin, is as wide as the divider, and
                // spans the child's full height including its vertical margins.
                final int left = child.getRight() + params.rightMargin;
                final int right = left + divider.getIntrinsicWidth();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);

            }
        }

        private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                final int left = child.getLeft() - params.leftMargin;
                // The horizontal strip is extended by the divider width so it also fills the
                // corner under the neighbouring vertical strip.
                final int right = child.getRight() + params.rightMargin
                        + divider.getIntrinsicWidth();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }


        @Override
        public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Horizontal strips are drawn first so the vertical strips paint over the crossings;
            // onDraw runs before the item views, so all dividers sit beneath them.
            drawHorizontalDividers(c, parent);
            drawVerticalDividers(c, parent);
        }
    }

    /**
     * Adapter that turns the app manager's data into a flat list of headers, app cells and
     * fillers, and routes taps on cells to the matching screen.
     */
    public final class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The decoration reads this list by adapter position, so it must only change inside
         * buildItems, followed by a notify.
         */
        ArrayList<AdapterItem> items = new ArrayList<>();


        Context context;

        public AppListAdapter(Context context) {
            this.context = context;
            buildItems();
        }

        /**
         * Each item is one of three kinds: a header (isSection true, with an empty title when used
         * as padding), an app entry, or an empty filler (no-arg constructor, app null). fullRow is
         * set only on the fixed top entries.
         */
        public final class AdapterItem {
            boolean isSection = false;
            String title;
            AppInfo app = null;
            boolean fullRow = false;

            public AdapterItem() {}

            //Section
            public AdapterItem(String title) {
                this.isSection = true;
                this.title = title;
            }
            //App
            public AdapterItem(AppInfo app) {
                this.app = app;
            }


        }

        /**
         * Writes to the outer fragment's statusView and recyclerView, so it may run only after
         * onCreateView has assigned them.
         */
        private void buildItems() {

            IMClientApplication application = ((IMClientApplication) context.getApplicationContext());

            items.clear();
            // A leading untitled header sits at the top; it is removed at the first size check if
            // no fixed entry follows it.
            AdapterItem blank = new AdapterItem("");
            items.add(blank);

            if (IMClientApplication.getLoginInformation().momentsEnabled) {
                AppInfo momentsApp = IMClientApplication.getAppManager().getMomentsApp();
                AdapterItem momentsItem = new AdapterItem(momentsApp);
                momentsItem.fullRow = true;
                items.add(momentsItem);
            }


            if (IMClientApplication.getAppSettings().scanQrEnabled){
                AppInfo scanQrApp = IMClientApplication.getAppManager().getScanQrApp();
                AdapterItem scanQrItem = new AdapterItem(scanQrApp);
                scanQrItem.fullRow = true;
                items.add(scanQrItem);
            }

            if (IMClientApplication.getAppSettings().marketEnabled) {
                AppManager appManager = IMClientApplication.getAppManager();
                //Create the market entry on first use
                if (appManager.marketApp == null) {
                    appManager.marketApp = new AppInfo();
                    appManager.marketApp.setId(-3L);
                    appManager.marketApp.setName(appManager.context.getString(R.string.app_market_name));
                    appManager.marketApp.setTitle(appManager.context.getString(R.string.app_market_tag));
                }
                AppInfo marketApp = appManager.marketApp;
                AdapterItem marketItem = new AdapterItem(marketApp);
                marketItem.fullRow = true;
                items.add(marketItem);
            }

            {
                // A size of 1 means only the leading blank header is present, because moments, QR
                // scanning and market are all disabled; dropping it avoids an empty first row.
                if (items.size() == 1)
                    items.clear();

                //Add apps section
                final Resources resources = application.getResources();
                final String title = resources.getString(R.string.app_section_apps);
                final AdapterItem appsSection = new AdapterItem(title);
                items.add(appsSection);

                //Add apps
                final ArrayList<AppInfo> visibleApps = IMClientApplication.getAppManager().getVisibleApps(false);
                AdapterItem appItem;
                boolean toolsAvailable = false;
                for (AppInfo app : visibleApps) {
                    // Section entries, hidden apps, and the moments and scan types are skipped,
                    // since those two appear only as fixed entries at the top.
                    if (app.getAppType() == AppInfo.AppType.SECTION || !app.getAppConfig().visible || app.getAppType() == AppInfo.AppType.MOMENTS || app.getAppType() == AppInfo.AppType.SCAN )
                        continue;

                    //Tool apps are in separate section after plugin apps
                    if (app.getAppType() == AppInfo.AppType.TOOL) {
                        toolsAvailable = true;
                        continue;
                    }
                    appItem = new AdapterItem(app);
                    items.add(appItem);
                }
                // A size of 1 here means only the apps header is left (no fixed entries and no
                // non-tool apps), so the header is dropped as well.
                if (items.size() == 1)
                    items.clear();
                if (toolsAvailable) {
                    final String title2 = resources.getString(R.string.app_section_markets);
                    final AdapterItem marketsSection = new AdapterItem(title2);
                    items.add(marketsSection);

                    // A second pass over visibleApps, in the same order and with the same filters,
                    // collects only the tool apps under their own header.
                    for (AppInfo app : visibleApps) {
                        if (app.getAppType() == AppInfo.AppType.SECTION || !app.getAppConfig().visible || app.getAppType() == AppInfo.AppType.MOMENTS || app.getAppType() == AppInfo.AppType.SCAN)
                            continue;

                        if (app.getAppType() == AppInfo.AppType.TOOL) {
                            appItem = new AdapterItem(app);
                            items.add(appItem);
                        }
                    }

                }
            }

            if (items.size() == 1)
                items.clear();

            //Fill up empty columns in section
            int emptyCount = 0;
            // This must equal the span count given to GridLayoutManager in onCreateView, because
            // the fillers and pads assume each item takes exactly one cell.
            int spanCount = 3;
            int index = 0;
            // Example with [H, a1, a2, a3, a4, T, t1]: H gets two pads, a1 to a3 fill a row, and
            // a4 leaves emptyCount 1. At T, two fillers go in before it and two pads after it.
            // After t1, two fillers are appended, giving 15 items in 5 full rows.
            while (index < items.size()) {
                if (items.get(index).isSection) {
                    //Check label count, and add empty views
                    if (emptyCount > 0) {
                        // Each filler is inserted at index, which pushes the header right, so
                        // index moves with it to keep pointing at the header.
                        while (emptyCount < spanCount) {
                            emptyCount++;
                            AdapterItem emptyItem = new AdapterItem();
                            items.add(index, emptyItem);
                            index++;
                        }
                    }
                    emptyCount = 0;

                    //Add two blank rows after the section header
                    AdapterItem pad1 = new AdapterItem("");
                    // The pads are untitled headers; together with the header they fill its row of
                    // three cells. Skipping past them with index += 2 keeps them from being
                    // treated as headers and padded again.
                    items.add(index+1, pad1);
                    AdapterItem pad2 = new AdapterItem("");
                    items.add(index+2, pad2);
                    index += 2;
                } else {
                    emptyCount++;
                    // emptyCount counts the cells used in the current row; it returns to 0 when a
                    // row of three is complete.
                    emptyCount %= spanCount;
                }

                index++;
            }

            // Fills out the final partial row of the last section.
            if (emptyCount > 0) {
                while (emptyCount < spanCount) {
                    emptyCount++;
                    AdapterItem emptyItem = new AdapterItem();
                    items.add(index, emptyItem);
                    index++;
                }
            }

            if (items.size() == 0){
                // When the list is empty, the status text is shown only if it is not already
                // visible. The list is made INVISIBLE, so it keeps its layout space.
                if (statusView.getVisibility() != View.VISIBLE){
                    statusView.setActionButtonVisible(false);
                    statusView.setStatusText(getString(R.string.no_apps));
                    statusView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                }
            }else{
                statusView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }



        /**
         * One listener is shared by all app cells. Fillers carry no app, so taps on them do
         * nothing. The fixed ids -3, -1 and -2 are checked before the URL type, and anything else
         * opens a chat.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                GridListAppView slav = ((GridListAppView)v);

                if (slav.getApp() != null) {
                    if (slav.getApp().getId() == -3) {
                        // With no market URL configured, an OK-only dialog with fixed text is
                        // shown. Otherwise the market opens with marketRequestCode, so
                        // onActivityResult reloads the apps when it returns.
                        if (TextUtils.isEmpty(IMClientApplication.getAppSettings().marketUrl)){
                            new AlertDialog.Builder(context)
                                    .setPositiveButton(getString(R.string.button_ok), null)
                                    .setMessage("开发中，稍后开放...").create().show();
                        }else {
                            WeexLauncher.launch(getActivity(), null, IMClientApplication.getAppSettings().marketUrl, "", getActivity().getString(R.string.app_market_name), true, false, marketRequestCode);
                        }
                    } else if (slav.getApp().getId() == -1) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ScanQrActivityCapture.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (slav.getApp().getId() == -2) {
                        openMoments(getActivity(), null);
                    } else if (slav.getApp().getAppConfig().urlType != AppInfo.UrlType.NONE) {
                        //Go to url
                        WeexLauncher.openEx(getActivity(), slav.getApp(), null, null, null, true, false);
                    } else {
                        //Open chat activity directly
                        ChatActivity.start(getActivity(), slav.getApp());
                    }
                }
            }
        };

        @Override
        @NonNull
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 0 builds a header view. Any other type builds an app cell, with the click
            // listener attached once at creation so recycled cells keep it.
            if (viewType == 0) {
                ListAppSectionView lasv = new ListAppSectionView(context);
                return new SectionViewHolder(lasv);
            } else {
                GridListAppView slav = new GridListAppView(context);
                slav.setOnClickListener(itemClickListener);

                return new AppViewHolder(slav);
            }
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AdapterItem item = items.get(position);
            if (getItemViewType(position) == 0) {
                ListAppSectionView slav = (ListAppSectionView)((SectionViewHolder) holder).itemView;
                slav.setTitle(item.title);
            } else {
                GridListAppView slav = (GridListAppView)((AppViewHolder) holder).itemView;
                slav.setApp(item.app);

                // The moments entry is recognised either by id -2 or by the MOMENTS type.
                if (item.app != null && (item.app.getId() == -2 || item.app.getAppType() == AppInfo.AppType.MOMENTS)) {
                    getActivity().getApplicationContext();
                    // The badge is a single space when the moments manager reports new messages,
                    // and an empty string otherwise.
                    IMClientApplication.getAppManager().setBadgeAndNotify(item.app, IMClientApplication.getMomentsManager().hasNewMessages() ? " " : "", "", false, false);

                    UserInfo selfInfo = IMClientApplication.getMomentsManager().getCurrentUser();
                    Contact self = null;

                    if (selfInfo != null) {
                        // The current moments user is looked up among online contacts by openId;
                        // if either lookup fails, the cell gets no centre image.
                        self = IMClientApplication.getOnlineUserManager().getUser(selfInfo.openId);
                    }

                    if (self != null) {
                        if (self.getDisplayName() == null || self.getDisplayName().length() == 0) {
                            self.setName(selfInfo.getName());
                        }
                        slav.setUserForCenterImage(self);
                    } else {
                        slav.setUserForCenterImage(null);
                    }
                } else {
                    // The centre image is cleared for every other cell so a recycled view that
                    // last showed the moments entry does not keep the user's image.
                    slav.setUserForCenterImage(null);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // These two values are what onCreateViewHolder and the decoration test against; any
            // non-header item, fillers included, is type 1.
            if (items.get(position).isSection)
                return 0;
            else
                return 1;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        public final void refresh() {
            // The whole list is rebuilt and positions can shift anywhere, so a full
            // notifyDataSetChanged is used rather than finer notifications.
            buildItems();
            super.notifyDataSetChanged();
        }

        final class AppViewHolder extends RecyclerView.ViewHolder {
            public AppViewHolder(View itemView) {
                super(itemView);
            }
        }

        final class SectionViewHolder extends RecyclerView.ViewHolder {
            public SectionViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    //Tools
    public static void openMoments(Context context, Tag tag) {
        context.getApplicationContext();
        // Opens MomentsActivity; with a tag, it passes the tag's name and id, and without one,
        // only the moments app's name.
        Intent intent = new Intent();
        intent.setClass(context, MomentsActivity.class);

        if (tag != null) {
            intent.putExtra("momentsName", tag.name);
            intent.putExtra("momentsTagId", tag.id);
        } else {
            intent.putExtra("momentsName", IMClientApplication.getAppManager().getMomentsApp().getName());
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, since this static
        // helper accepts any Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // After launching, unread app messages for the moments push app id are cleared.
        IMClientApplication.getMessageManager().clearUnread(Message2.ChatKind.APP_MESSAGE, IMClientApplication.getAppManager().momentPushAppId);
    }



    /**
     * Assigned in onCreateView; its non-null value tells onServiceConnected2 that the view exists.
     */
    private RecyclerView recyclerView;
    /**
     * Null until both the view and the core service are ready; see onEnter.
     */
    private AppListAdapter adapter;

    /**
     * Empty-state view shown by buildItems in place of the list when there are no items.
     */
    private BlankStatusActionView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_center, container, false);

        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        // Starts hidden; buildItems shows it only when the list comes out empty.
        statusView.setVisibility(View.GONE);

        recyclerView = ((RecyclerView)view.findViewById(R.id.recycle_view_apps));
        // The 3 columns must match spanCount in buildItems.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new GridDividerDecoration(getContext()));

        // Resetting the adapter makes a recreated view get a fresh adapter. onEnter builds it now
        // if the service is already connected; otherwise onServiceConnected2 does.
        adapter = null;
        onEnter();

        return view;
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
    protected final void onDataChanged() {
        // Skipped while detached, because buildItems needs resources and views from the activity.
        if (getActivity() == null)
            return;

        // No adapter exists until the service has connected, so there is nothing to refresh before
        // then.
        if (adapter != null)
            adapter.refresh();
    }

    @Override
    protected final void addFilterActions(IntentFilter filter) {
        // Any of these three broadcasts leads to scheduleLoad in onBroadcastReceived.
        filter.addAction(BroadcastActions.appsReady());
        filter.addAction(BroadcastActions.appsBadgesReady());
        filter.addAction(BroadcastActions.userBaseInfoReady());
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        scheduleLoad();
    }


    @Override
    public final void onServiceConnected2(CoreService.CoreBinder cb) {
        super.onServiceConnected2(cb);
        DebugLog.d();

        if (getActivity() == null)
            return;

        // A non-null recyclerView means the view exists, so whichever comes last, view creation or
        // service connection, builds the list.
        if (recyclerView != null)
            onEnter();
    }

    @Override
    public final void onServiceDisconnected2() {
        super.onServiceDisconnected2();
    }

    @Override
    protected final void clearData() {

    }



    private void onEnter() {
        // Both the core service and an activity are required. The first call creates and attaches
        // the adapter; later calls rebuild it in place.
        if (coreService != null && getActivity() != null) {
            getActivity().getApplication();
            if (adapter == null) {
                DebugLog.d();
                adapter = new AppListAdapter(this.getContext());
                recyclerView.setAdapter(adapter);
            } else
                adapter.refresh();
        }
    }

    private void onExit() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ScanQrActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == marketRequestCode) {
            // The apps are reloaded before the result code is checked, so a cancelled market
            // screen also triggers a reload.
            IMClientApplication.getAppManager().fetchApps(true);
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }


    }
}
