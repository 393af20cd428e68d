/*
 * Shows the user's contacts as an expandable tree of groups and lets the user either open a
 * contact or, in choose mode, tick contacts for a picker callback. FriendListAdapter reads groups
 * and member ids from the application's ContactManager. reloadContacts builds or refreshes that
 * adapter when the service connects and when the view is created, and friend or status broadcasts
 * request scheduleLoad. Each OrgGroup keeps its own expanded flag: expand and collapse events flip
 * that flag, and syncGroupExpansion then makes the tree view match it. Pull-to-refresh asks the
 * login information to refresh and stops the spinner two seconds later through refreshHandler.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.UserInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.OrgGroup;
import com.beltatra.service.CoreService;
import com.beltatra.session.ContactManager;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListGroupView;
import com.beltatra.view.ListItemView;

import java.io.Serializable;

public class FriendFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Message code posted by onRefresh; the handler callback only reacts to this value.
     */
    private static final int REFRESH_COMPLETE = 256;
	private IOSTreeView treeView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * True while syncGroupExpansion itself calls expandGroup or collapseGroup, so toggleGroup
     * ignores the listener callbacks those calls raise instead of flipping the group flags back.
     */
    private boolean syncingGroups = false;

    /**
     * When true, tapping a contact toggles its picked state through pickerCallback instead of
     * opening a screen. onCreateView also reads it to install the touch blocker, so it has to be
     * set before the view is created.
     */
    private boolean chooseMode = false;
    /**
     * Selects the adapter's position layout: true puts the device group at position 0, friends at
     * 1 and custom groups from 2; false drops the device group and shifts everything down by one.
     */
    private boolean showStarGroup = true;

    /**
     * Handler用于延时
     */
    private final Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (msg.what == REFRESH_COMPLETE) {
                refreshLayout.setRefreshing(false);
            }
            // Returning false passes the message on to the Handler's own handleMessage, which this
            // Handler does not override.
            return false;
        }
    });


    /**
     * Receives pick and unpick decisions in choose mode; while it is null, taps in choose mode
     * change nothing and rows are bound without a chosen state.
     */
    private UserPickerActivity.UserPickListener pickerCallback;

    private UserPickerActivity.UserPickListener getPickerCallback() {
        return pickerCallback;
    }

    private void setPickerCallback(UserPickerActivity.UserPickListener pickerCallback) {
        this.pickerCallback = pickerCallback;
    }

    private void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
    }

    /**
     * 是否显示星标组
     * @param showStarGroup
     */
    private void setShowStarGroup(boolean showStarGroup){
        this.showStarGroup = showStarGroup;
    }

    /**
     * 内置好友列表数据适配器，负责将contacts里的数据展示出来
     */
    private FriendListAdapter adapter;

    public FriendFragment(){
	}

	@Override
	protected final void addFilterActions(IntentFilter filter) {
		filter.addAction(BroadcastActions.friendReady());
		filter.addAction(BroadcastActions.statusReady());
	}

	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
        // Both registered actions are handled the same way, and the intent's contents are not
        // read.
        scheduleLoad();
	}

	@Override
	protected final void clearData(){

	}

	@Override
	protected final void onDataChanged(){
		// The adapter stays null until reloadContacts has run with a connected service, so data
		// changes reported before that are ignored.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

    private void notifyAdapterChanged(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

	@Override
	public void onStart(){
		super.onStart();	
	}
	
	@Override
	public void onStop(){
		super.onStop();

	}

	
	// called when service connected to client
    @Override
	public final void onServiceConnected2(CoreService.CoreBinder binder)
    {		
		super.onServiceConnected2(binder);
		
    	// treeView is only assigned in onCreateView; if the service connects before the view
    	// exists, the adapter is built later when onCreateView calls reloadContacts.
    	if(treeView != null){
            reloadContacts();
    	}
    }

    @Override
    public final void onServiceDisconnected2(){
        super.onServiceDisconnected2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View baseView = inflater.inflate(R.layout.fragment_friend, container, false);

        treeView = (IOSTreeView) baseView.findViewById(R.id.tree_view_friends);
        refreshLayout = (SwipeRefreshLayout) baseView.findViewById(R.id.id_swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light);

        if (chooseMode){
            // Returning true marks each touch event delivered to the refresh layout as handled, so
            // in choose mode the layout does not react to it.
            refreshLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        //添加树状列表头布局
        treeView.setHeaderView(new ListGroupView(getActivity().getBaseContext()));
        //消除默认的指示器
        treeView.setGroupIndicator(null);

        treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // getChild resolves the stored member id through OnlineUserManager.loadUser, so
                // user is the loaded Contact for this row.
                Contact user = adapter.getChild(groupPosition, childPosition);
                if(chooseMode) {
                    ListItemView childView = (ListItemView) v;
                    if (pickerCallback != null) {
                        // The row's chosen flag decides the direction: a chosen row is unpicked
                        // without asking, while an unchosen row is marked only when onUserPicked
                        // returns true.
                        if (childView.chosen) {
                            pickerCallback.onUserUnpicked(user.userId);
                            childView.setChoose(false);
                        } else {
                            if (pickerCallback.onUserPicked(user.userId)) {
                                childView.setChoose(true);
                            }
                        }
                        // Rebinding makes getChildView re-read isUserPicked for every visible row,
                        // so all rows reflect the picker's current state.
                        notifyAdapterChanged();
                    }
                }else {
                    // The reserved device entry opens a chat directly; every other contact opens
                    // its profile screen.
                    if(user.userId == ContactManager.MY_DEVICE_USER_ID){
                        ChatActivity.start(getActivity(), user);
                    }else {
                        UserInfoActivity.startFromUser(getActivity(), user);
                    }
                }
                // Returning true tells ExpandableListView the click was handled.
                return true;
            }
        });

        // Collapse and expand both route to toggleGroup, which flips the group's stored flag
        // instead of reading the new state from the view.
        treeView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                toggleGroup(groupPosition);
            }
        });
        treeView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                toggleGroup(groupPosition);
            }
        });

        new StringBuilder("onCreateView binder = ").append(coreService);
        DebugLog.d();
        // Dropping the old adapter makes reloadContacts build a new one and attach it to the
        // freshly inflated treeView; the non-null path only notifies and would never call
        // setAdapter on the new view.
        adapter = null;
        reloadContacts();
        return baseView;
    }

    @Override public void onRefresh() {
        getActivity().getApplication();
        IMClientApplication.getLoginInformation().refresh(500, true);
        // The spinner is switched off on a fixed 2000 ms timer, independent of when the refresh
        // itself completes.
        refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    public final void toggleGroup(int groupPosition) {
        // Set only while syncGroupExpansion runs, so events it triggers do not toggle flags a
        // second time.
        if (syncingGroups) {
            return;
        }

        // Example: with showStarGroup true, expanding position 1 flips contacts.friends' flag, and
        // syncGroupExpansion then applies that flag, and any other group's, to the tree.
        if (adapter != null) {
            OrgGroup group = adapter.getGroup(groupPosition);
            if (group != null) {
                group.setExpanded(!group.isExpanded());
            }
            syncGroupExpansion();
        }
    }

    /**
     * Collapses first, then notifies, then expands; the group count is read again after
     * notifyDataSetChanged because the adapter can report a different number of groups after
     * setContacts. Example: with flags [true, false, true] and only group 1 open in the view, the
     * first pass collapses 1 and the second expands 0 and 2.
     */
    private void syncGroupExpansion() {
        syncingGroups = true;

        final int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            if (!adapter.getGroup(i).isExpanded() && treeView.isGroupExpanded(i)) {
                treeView.collapseGroup(i);
            }
        }

        adapter.notifyDataSetChanged();

        final int newCount = adapter.getGroupCount();
        for (int i = 0; i < newCount; i++) {
            if (adapter.getGroup(i).isExpanded() && !treeView.isGroupExpanded(i)) {
                treeView.expandGroup(i);
            }
        }

        // Re-enables toggleGroup once the view matches the stored flags.
        syncingGroups = false;
    }

    /**
     * Only the expanding half of syncGroupExpansion: groups whose flag is set are opened and the
     * others are left as they are.
     */
    private void expandAllGroups() {
        final int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            if (adapter.getGroup(i).isExpanded() && !treeView.isGroupExpanded(i)) {
                treeView.expandGroup(i);
            }
        }
    }

    /**
     * Only the collapsing half of syncGroupExpansion, with no notify and no expanding pass.
     */
    private void collapseAllGroups() {
        final int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            if (!adapter.getGroup(i).isExpanded() && treeView.isGroupExpanded(i)) {
                treeView.collapseGroup(i);
            }
        }
    }

    /**
     * 刷新联系人列表
     * 如果adapter为null则新建，如果不为null但对象变了，就更新对象
     */
    private void reloadContacts(){
        // Without a connected service no adapter is created; onServiceConnected2 calls this again
        // once the binder arrives.
        if(coreService == null){
            return;
        }
        // First load for this view: the adapter wraps the application's current ContactManager and
        // the tree is brought in line with each group's stored flag.
        if(adapter == null){
            getActivity().getApplication();
            ContactManager contacts = IMClientApplication.getContactManager();
            Context context = getActivity().getBaseContext();
            this.adapter = new FriendListAdapter(contacts, context);
            treeView.setAdapter(adapter);
            syncGroupExpansion();
        }else{
            ContactManager current = adapter.getContacts();
            getActivity().getApplication();
            // A different ContactManager instance brings different OrgGroup objects and flags, so
            // the adapter is repointed and expansion resynced; the same instance only needs a
            // redraw.
            if(current != IMClientApplication.getContactManager()) {
                FriendListAdapter listAdapter = adapter;
                getActivity().getApplication();
                listAdapter.setContacts(IMClientApplication.getContactManager());
                adapter.notifyDataSetChanged();
                syncGroupExpansion();
            }else{
                adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * 好友列表adpater
	 * 表项为当前用户的好友列表中的用户名
	 */
	public final class FriendListAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter,
			Serializable
	{

	    /**
	     * Header click status reported by the tree view, keyed by group position; positions never
	     * reported read back as 0.
	     */
	    private SparseArray<Integer> groupStatusMap;
		private Context context;
		private ContactManager contacts;

        public final ContactManager getContacts() {
            return contacts;
        }

        public final void setContacts(ContactManager contacts) {
            this.contacts = contacts;
        }

		public FriendListAdapter(ContactManager contacts, Context context){
			this.contacts = contacts;
			this.context = context;
            groupStatusMap = new SparseArray<Integer>();
		}

		/**
		 * 返回分组个数
		 */

		@Override
		public final int	getGroupCount(){
            // Custom groups plus the fixed groups placed before them: two (devices and friends)
            // when showStarGroup is set, otherwise one. Example: 3 custom groups give 5 or 4.
            return contacts.customGroups.size() + (showStarGroup ? 2 : 1);
		}

		/**
		 * 返回指定位置的分组
		 */
        @Override
		public final OrgGroup	getGroup(int groupPosition){
            // The same position mapping is repeated in getChildrenCount, getChild and getChildId:
            // a custom group's index is the position minus the number of fixed groups, so with the
            // device group shown, position 4 maps to customGroups index 2.
            if (showStarGroup) {
                if (groupPosition < 0) {
                    return null;
                } else if (groupPosition == 0) {
                    return contacts.getDevices();
                } else if (groupPosition == 1) {
                    return contacts.friends;
                }
                return contacts.customGroups.get(groupPosition - 2);
            } else {
                if (groupPosition < 0) {
                    return null;
                } else if (groupPosition == 0) {
                    return contacts.friends;
                }
                return contacts.customGroups.get(groupPosition - 1);
            }
		}

        @Override
        public final long getGroupId(int groupPosition) {
            // hasStableIds returns true, so group ids come from the OrgGroup itself rather than
            // from its position.
            return this.getGroup(groupPosition).getId();
        }


        @Override
        public final int getChildrenCount(int groupPosition) {
            if (showStarGroup) {
                if (groupPosition < 0) {
                    return 0;
                } else if (groupPosition == 0) {
                    return contacts.getDevices().getUsers().size();
                } else if (groupPosition == 1) {
                    return contacts.friends.getUsers().size();
                }
                return contacts.customGroups.get(groupPosition - 2).getUsers().size();
            } else {
                if (groupPosition < 0) {
                    return 0;
                } else if (groupPosition == 0) {
                    return contacts.friends.getUsers().size();
                }
                return contacts.customGroups.get(groupPosition - 1).getUsers().size();
            }
        }

        @Override
        public final Contact getChild(int groupPosition, int childPosition) {
            if (showStarGroup) {
                if (groupPosition < 0) {
                    return null;
                } else if (groupPosition == 0) {
                    // Groups store member ids, which getChildId returns directly; loadUser
                    // resolves the id to a Contact, passing true for both flags.
                    return OnlineUserManager.getInstance().loadUser(contacts.getDevices().getUsers().get(childPosition), true, true);
                } else if (groupPosition == 1) {
                    return OnlineUserManager.getInstance().loadUser(contacts.friends.getUsers().get(childPosition), true, true);
                }
                return OnlineUserManager.getInstance().loadUser(contacts.customGroups.get(groupPosition - 2).getUsers().get(childPosition), true, true);
            } else {
                if (groupPosition < 0) {
                    return null;
                } else if (groupPosition == 0) {
                    return OnlineUserManager.getInstance().loadUser(contacts.friends.getUsers().get(childPosition), true, true);
                }
                return OnlineUserManager.getInstance().loadUser(contacts.customGroups.get(groupPosition - 1).getUsers().get(childPosition), true, true);
            }
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            // The member id doubles as the child id, so a contact keeps its id when rows move,
            // which is what hasStableIds declares.
            if (showStarGroup) {
                if (groupPosition < 0) {
                    return 0;
                } else if (groupPosition == 0) {
                    return contacts.getDevices().getUsers().get(childPosition);
                } else if (groupPosition == 1) {
                    return contacts.friends.getUsers().get(childPosition);
                }
                return contacts.customGroups.get(groupPosition - 2).getUsers().get(childPosition);
            } else {
                if (groupPosition < 0) {
                    return 0;
                } else if (groupPosition == 0) {
                    return contacts.friends.getUsers().get(childPosition);
                }
                return contacts.customGroups.get(groupPosition - 1).getUsers().get(childPosition);
            }
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ListItemView child = null;
            if (convertView == null) {
                // Reused rows are cast back to ListItemView because this method only ever creates
                // that type.
                child = new ListItemView(context);
            } else {
                child = (ListItemView) convertView;
            }
            Contact item = this.getChild(groupPosition, childPosition);
            child.setUser(item);

            // The picked state is set on every bind because rows are recycled and would otherwise
            // keep another contact's mark.
            if(chooseMode) {
                if (pickerCallback != null) {
                    child.setChoose(pickerCallback.isUserPicked(item.userId));
                }
            }

            return child;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ListGroupView group = null;
            if (convertView == null) {
                group = new ListGroupView(context);
            } else {
                group = (ListGroupView) convertView;
            }
            OrgGroup g = this.getGroup(groupPosition);
            // setExpanded's second argument is true only when the recycled view already shows this
            // same group, and false when the view is new or is switching to another group.
            if (group.getUserGroup() != g) {
                group.setExpanded(isExpanded, false);
            } else {
                group.setExpanded(isExpanded, true);
            }
            group.setUserGroup(this.getGroup(groupPosition));
            return group;
        }

        @Override
        public final boolean 	hasStableIds()
        {
            return true;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        // 0: 隐藏头部, 1: 显示头部, 2: 头部被推上去
        @Override
        public final int getTreeHeaderState(int groupPosition, int childPosition) {
            // Returns the codes above: 2 on a group's last child, 0 for the group row itself
            // (childPosition -1) when it is collapsed, and 1 otherwise. Example: a group with 4
            // children gives 2 at child 3 and 1 at children 0 to 2.
            final int childCount = getChildrenCount(groupPosition);
            if (groupPosition < 0) {
                return 0;
            }
            if (childPosition == childCount - 1) {
                return 2;
            } else if (childPosition == -1 && !treeView.isGroupExpanded(groupPosition)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public final void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha){
            // The pinned header always shows its group as expanded, passing false as the second
            // argument.
            if(groupPosition < 0) {
                return;
            }
            ((ListGroupView) header).setUserGroup(this.getGroup(groupPosition));
            ((ListGroupView) header).setExpanded(true, false);
        }

        @Override
        public final void onHeadViewClick(int groupPosition, int status) {
            // A repeated click on the same position overwrites the earlier status; a rebuilt
            // adapter starts with every status at 0.
            groupStatusMap.put(groupPosition, status);
        }

        @Override
        public final int getHeadViewClickStatus(int groupPosition) {
            if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
                return groupStatusMap.get(groupPosition);
            } else {
                return 0;
            }
        }

        @Override
        public final void onNeedRefreshData() {
            // Part of the tree header adapter contract; handled the same way as the friend and
            // status broadcasts.
            scheduleLoad();
        }
	}

}
