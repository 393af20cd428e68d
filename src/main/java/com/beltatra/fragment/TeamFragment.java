/*
 * Shows teams in an expandable list of team groups, framed by a joined-teams group first and an
 * unjoined-teams group last, with pull-to-refresh and an optional pick mode. Each TeamGroup
 * carries its own expanded flag. Expand and collapse events flip that flag through onGroupToggled,
 * and onExit then pushes every flag back onto the tree while syncingGroups stops those
 * programmatic changes from flipping the flags a second time. updateAdapter builds or rebinds the
 * adapter once a service binder exists, and it runs from onCreateView and onServiceConnected2.
 * pickMode is read in onCreateView, so it only blocks pull-to-refresh if it is set before the view
 * is built.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Team;
import com.beltatra.model.TeamGroup;
import com.beltatra.service.CoreService;
import com.beltatra.session.ContactManager;
import com.beltatra.session.TeamManager;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListGroupView;
import com.beltatra.view.ListItemView;

import java.io.Serializable;

public class TeamFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	private IOSTreeView treeView;
	private SwipeRefreshLayout refreshLayout;
	private TeamAdapter adapter;
	/**
	 * True while onExit drives the tree, so that the collapse and expand callbacks it triggers do
	 * not flip the group flags again.
	 */
	private boolean syncingGroups = false;
	/**
	 * Read in onCreateView to block pull-to-refresh, and in child clicks and child views to switch
	 * to picking.
	 */
	private boolean pickMode = false;
	/**
	 * Message code that ends the refresh spinner.
	 */
	private final static int REFRESH_COMPLETE = 256;
	/**
	 * Bound to the looper of the thread that constructs the fragment; it clears the spinner when
	 * REFRESH_COMPLETE arrives, and returning false lets the Handler's own handleMessage run too.
	 */
	private final Handler refreshHandler = new Handler(new Handler.Callback() {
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
	/**
	 * Receives pick and unpick calls and answers isTeamPicked for each child view; pick mode does
	 * nothing while it is null.
	 */
	private UserPickerActivity.TeamPickListener pickerListener;

	private UserPickerActivity.TeamPickListener registerReceiver2() {
		return pickerListener;
	}

	private void setPickerListener(UserPickerActivity.TeamPickListener pickerListener) {
		this.pickerListener = pickerListener;
	}

	private void onEnter() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}

	}

	private void setPickMode(boolean pickMode) {
		this.pickMode = pickMode;
	}

	@Override
	protected final void clearData() {
	}

	@Override
	protected final void addFilterActions(IntentFilter filter) {
		filter.addAction(BroadcastActions.teamReady());
	}

	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
		// Each teamReady broadcast calls scheduleLoad.
		this.scheduleLoad();
	}

	@Override
	protected final void onDataChanged() {
		if (null != adapter)
			adapter.notifyDataSetChanged();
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
	public final void onServiceConnected2(CoreService.CoreBinder binder) {
		super.onServiceConnected2(binder);
		// Runs only after onCreateView has set treeView; before that, onCreateView's own call to
		// updateAdapter covers it.
		if (treeView != null) {
			updateAdapter();
		}
	}

	@Override
	public final void onServiceDisconnected2() {
		super.onServiceDisconnected2();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_team, container, false);

		refreshLayout = (android.support.v4.widget.SwipeRefreshLayout) view
				.findViewById(R.id.id_swipe);

		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light,
				android.R.color.holo_red_light);
		if(pickMode){
			// consume touches so pull-to-refresh is disabled in pick mode
			refreshLayout.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		treeView = (IOSTreeView) view.findViewById(R.id.tree_view_teams);
		// Pinned header showing the top group, filled by configureTreeHeader.
		treeView.setHeaderView(new ListGroupView(getActivity().getBaseContext()));
		treeView.setGroupIndicator(null);

		// Both collapse and expand go to onGroupToggled, so the model flag mirrors each toggle the
		// user makes.
		treeView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {

				onGroupToggled(groupPosition);
			}
		});

		treeView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {

				onGroupToggled(groupPosition);
			}
		});

		treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// In pick mode, a chosen row is unpicked and cleared. An unchosen row is marked
				// only if the listener accepts the pick, so a refused pick leaves the row as it
				// is. The adapter is then notified so every visible row re-reads isTeamPicked.
				// Outside pick mode, the team's chat opens. Returning true marks the click as
				// handled even when no listener is set.
				Team team = adapter.getChild(groupPosition, childPosition);
				if (pickMode) {
					ListItemView liv = ((ListItemView) v);
					if (pickerListener != null) {
						if (liv.chosen) {
							pickerListener.onTeamUnpicked(team);
							liv.setChoose(false);
						} else {
							if(pickerListener.onTeamPicked(team)){
								liv.setChoose(true);
							}
							
						}
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				} else
					ChatActivity.start(getActivity(),team);
				return true;
			}
		});

		new StringBuilder("onCreateView binder = ").append(coreService);
		DebugLog.d();
		// Dropped so that updateAdapter creates a fresh adapter bound to this new treeView instead
		// of only notifying an old one.
		adapter = null;

		updateAdapter();

		return view;
	}

	/**
	 * Asks the login information to refresh and ends the spinner 2000 ms later through
	 * refreshHandler, without waiting on the outcome of the refresh.
	 */
	public void onRefresh() {
		IMClientApplication application = (IMClientApplication) getActivity()
				.getApplication();
		application.getLoginInformation().refresh(500, true);

		refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
	}

	/**
	 * Presents the joined-teams group first, then each entry of contacts.teamGroups, then the
	 * unjoined-teams group, resolving team ids to Team objects through TeamManager. For example, 3
	 * team groups give 5 groups: 0 is joined, 1 to 3 map to teamGroups 0 to 2, and 4 is unjoined.
	 */
	public final class TeamAdapter extends BaseExpandableListAdapter implements
			IOSTreeView.TreeHeaderAdapter, Serializable {
		private ContactManager contacts;
		private Context context;
		/**
		 * Header click status per group position, stored by onHeadViewClick and read back with 0
		 * as the default.
		 */
		private LongSparseArray<Integer> groupStatusMap;

		public ContactManager getContacts() {
			return contacts;
		}

		public void setContacts(ContactManager contacts) {
			this.contacts = contacts;
		}

		public TeamAdapter(ContactManager contacts, Context context) {
			this.contacts = contacts;
			this.context = context;
			groupStatusMap = new LongSparseArray<Integer>();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition < 0)
				return 0;
			// Uses the same position mapping as getGroup; negative positions give 0.
			if (groupPosition == 0) {
				return contacts.getJoinedTeamRoot().getTeams().size();
			} else if (groupPosition == this.getGroupCount() - 1) {
				return contacts.getUnjoinedTeamRoot().getTeams().size();
			} else {
				return contacts.teamGroups.get(groupPosition - 1).getTeams()
						.size();
			}
		}

		@Override
		public Team getChild(int groupPosition, int childPosition) {
			IMClientApplication application = (IMClientApplication) getActivity()
					.getApplication();
			if (groupPosition < 0)
				return null;
			// Each group lists team ids as Longs, and TeamManager.getTeam turns the id at
			// childPosition into a Team.
			if (groupPosition == 0) {
				IMClientApplication.getTeamManager();
				return TeamManager.getTeam(contacts.getJoinedTeamRoot()
						.getTeams().get(childPosition).longValue(), true);
			} else if (groupPosition == this.getGroupCount() - 1) {
				IMClientApplication.getTeamManager();
				return TeamManager.getTeam(contacts.getUnjoinedTeamRoot()
						.getTeams().get(childPosition).longValue(), true);
			} else {
				IMClientApplication.getTeamManager();
				return TeamManager.getTeam(contacts.teamGroups
						.get(groupPosition - 1).getTeams().get(childPosition).longValue(),true);
			}
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			// Ids come from the team itself, which is what hasStableIds promises.
			return getChild(groupPosition, childPosition).getId();
		}

		@Override
		public int getGroupCount() {
			// Two fixed groups sit around the team groups; with no team groups the count is 2 and
			// position 1 is the unjoined group.
			return contacts.teamGroups.size() + 2;
		}

		@Override
		public TeamGroup getGroup(int groupPosition) {
			if (groupPosition < 0)
				return null;
			if (groupPosition == 0) {
				return contacts.getJoinedTeamRoot();
			} else if (groupPosition == this.getGroupCount() - 1) {
				return contacts.getUnjoinedTeamRoot();
			} else {
				return contacts.teamGroups.get(groupPosition - 1);
			}
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Uses the TeamGroup's id, so ids follow groups rather than positions.
			return getGroup(groupPosition).getId();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// Reuses the offered row, then resets its team and, in pick mode with a listener, its
			// chosen mark, since a recycled row may still show another team's mark.
			if (null == convertView) {
				convertView = new ListItemView(context);
			}
			((ListItemView) convertView).setTeam(getChild(groupPosition,
					childPosition));
			if (pickMode && pickerListener != null)
				((ListItemView) convertView).setChoose(pickerListener
						.isTeamPicked(getChild(groupPosition, childPosition)));
			return convertView;

		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = new ListGroupView(context);
			}
			ListGroupView groupView = ((ListGroupView) convertView);
			TeamGroup group = getGroup(groupPosition);
			// The second argument is true only when this recycled view already showed the same
			// group, compared by reference; it is false for a new view or one reused for another
			// group.
			if (groupView.getTeamGroup() != group)
				groupView.setExpanded(isExpanded, false);
			else
				groupView.setExpanded(isExpanded, true);
			groupView.setTeamGroup(getGroup(groupPosition));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public int getTreeHeaderState(int groupPosition, int childPosition) {
			// Follows the same rule as the subscriptions list: 2 on the last child (including the
			// row of an empty group), 0 on a collapsed group row, and 1 otherwise.
			final int childCount = getChildrenCount(groupPosition);
			if (groupPosition < 0)
				return 0;
			if (childPosition == childCount - 1) {
				return 2;
			} else if (childPosition == -1
					&& !treeView.isGroupExpanded(groupPosition)) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public void configureTreeHeader(View view, int groupPosition,
				int childPosition, int alpha) {
			if (groupPosition < 0)
				return;
			ListGroupView groupView = ((ListGroupView) view);
			groupView.setTeamGroup(this.getGroup(groupPosition));
			// The pinned header always shows its group as expanded.
			groupView.setExpanded(true, false);
		}

		@Override
		public void onHeadViewClick(int groupPosition, int status) {
			// Keyed by group position, so a stored status stays with the position even if the
			// groups shift.
			groupStatusMap.put(groupPosition, status);
		}

		@Override
		public int getHeadViewClickStatus(int groupPosition) {
			return groupStatusMap.get(groupPosition, Integer.valueOf(0)).intValue();
		}

		@Override
		public void onNeedRefreshData() {
			scheduleLoad();
		}
	}

	/**
	 * Ignored while onExit is syncing; otherwise it flips the model's expanded flag and then
	 * resyncs the whole tree, which includes re-reading the data.
	 */
	public void onGroupToggled(int groupPosition) {
		if (syncingGroups) {
			return;
		}

		if (adapter != null) {

			TeamGroup g = adapter.getGroup(groupPosition);
			if (g != null) {
				g.setExpanded(!g.isExpanded());
			}

			onExit();
		}
	}

	/**
	 * First collapses tree groups whose model flag is off, then notifies the adapter. It then
	 * recounts the groups, since the data may have changed, and expands those whose flag is on.
	 * syncingGroups stays true throughout, so the resulting callbacks return early from
	 * onGroupToggled.
	 */
	private void onExit() {
		syncingGroups = true;
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {

			if (!adapter.getGroup(i).isExpanded()) {

				if (treeView.isGroupExpanded(i)) {
					treeView.collapseGroup(i);
				}
			}
		}

		adapter.notifyDataSetChanged();

		groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {

			if (adapter.getGroup(i).isExpanded()) {
				if (!treeView.isGroupExpanded(i)) {
					treeView.expandGroup(i);
				}
			}
		}
		syncingGroups = false;

	}

	/**
	 * Expands tree groups whose model flag is on and leaves all others as they are.
	 */
	private void canScrollUp() {
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {

			if (adapter.getGroup(i).isExpanded()) {

				if (!treeView.isGroupExpanded(i)) {
					treeView.expandGroup(i);
				}
			}
		}
	}

	/**
	 * Collapses tree groups whose model flag is off and leaves all others as they are.
	 */
	private void canScrollDown() {
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			if (!adapter.getGroup(i).isExpanded()) {

				if (treeView.isGroupExpanded(i)) {
					treeView.collapseGroup(i);
				}
			}
		}
	}

	/**
	 * Needs a service binder. The first call builds the adapter with the application's contact
	 * manager and syncs expansion. If the application now returns a different contact manager
	 * instance, compared by reference, it is swapped in and resynced; otherwise the data is only
	 * re-read.
	 */
	private void updateAdapter() {
		if (coreService != null) {
			IMClientApplication application = (IMClientApplication) getActivity()
					.getApplication();
			if (adapter == null) {

				adapter = new TeamAdapter(application.getContactManager(),
						getActivity().getBaseContext());
				treeView.setAdapter(adapter);
				onExit();

			} else if (adapter.getContacts() != application.getContactManager()) {

				adapter.setContacts(application.getContactManager());
				adapter.notifyDataSetChanged();
				onExit();

			} else {

				adapter.notifyDataSetChanged();
			}
		}
	}
}
