/*
 * Shows the user's subscribed apps in an expandable list grouped by initial letter, with a letter
 * slider for jumping between groups and a status view for the empty case. The inner adapter builds
 * its letter groups from the application's app manager subscriptions when it is constructed and
 * again on every notifyDataSetChanged. After each rebuild, onEnter expands every group and feeds
 * the group titles to the slider. registerReceiver2 creates and attaches the adapter once a
 * service binder and an activity exist, and otherwise refreshes it; it runs from onCreateView and
 * from onServiceConnected2. Tapping an app opens a chat for it.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.service.CoreService;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.IndexSliderBar;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSectionView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SubscriptionsFragment extends BaseFragment {

	public SubscriptionsFragment() {
		super();
	}

	/**
	 * Expandable list with one group per index letter; it is looked up anew in every onCreateView.
	 */
	private IOSTreeView treeView;
	/**
	 * Letter bar fed the first character of each group title; it is hidden when it holds one index
	 * or none.
	 */
	private IndexSliderBar indexSlider;
	/**
	 * Shown only when the adapter exists and has no sections.
	 */
	private BlankStatusActionView statusView;
	/**
	 * Null until registerReceiver2 finds both a service binder and an activity; onCreateView
	 * resets it to null so that a new view gets its own adapter.
	 */
	private SectionAdapter adapter = null;

	/**
	 * The first call that finds a binder and an activity builds the adapter, whose constructor
	 * fills the sections, attaches it, and then expands the groups and loads the slider through
	 * onEnter. Later calls only rebuild the sections through the overridden notifyDataSetChanged.
	 * canScrollUp runs in every case, so the empty-status view is updated even when no binder is
	 * present yet.
	 */
	private void registerReceiver2() {
		if (coreService != null && getActivity() != null) {
			IMClientApplication application = (IMClientApplication) getActivity()
					.getApplication();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			} else {
				getClass().getName();
				DebugLog.d();
				adapter = new SectionAdapter();
				treeView.setAdapter(adapter);
				onEnter();
			}
		}
		canScrollUp();

	}

	/**
	 * Expands all groups and refreshes the slider from the current titles. For example, titles A,
	 * K and # give indexes A, K, # and a visible slider, while a single # group leaves the slider
	 * invisible.
	 */
	private void onEnter() {
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			treeView.expandGroup(i);
		}

		if (adapter != null) {
			int size = adapter.getGroupCount();
			String[] indexes = new String[size];
			String[] captions = new String[size];
			for (int i = 0; i < size; i++) {
				SectionAdapter.SectionGroup sg = adapter.getGroup(i);
				// getSections only ever makes one-character titles (A to Z or #), so this
				// substring cannot run past the end.
				indexes[i] = sg.title.substring(0, 1);
				captions[i] = sg.title;
			}

			indexSlider.setIndexes(indexes);
			indexSlider.setCaptionIndexes(captions);
		}
		indexSlider
				.setVisibility(indexSlider.getIndexes().length <= 1 ? View.INVISIBLE
						: View.VISIBLE);

	}

	/**
	 * Performs the same slider refresh as onEnter but does not expand any groups.
	 */
	private void onExit() {
		if (adapter != null) {
			int size = adapter.getGroupCount();
			String[] indexes = new String[size];
			String[] captions = new String[size];
			for (int i = 0; i < size; i++) {
				SectionAdapter.SectionGroup sg = adapter.getGroup(i);
				indexes[i] = sg.title.substring(0, 1);
				captions[i] = sg.title;
			}

			indexSlider.setIndexes(indexes);
			indexSlider.setCaptionIndexes(captions);
		}
		indexSlider
				.setVisibility(indexSlider.getIndexes().length <= 1 ? View.INVISIBLE
						: View.VISIBLE);
	}

	/**
	 * Shows the empty message, which is the resource text followed by the login's subscription
	 * label, when the adapter exists with no sections. It hides the view when there is no adapter
	 * or there is at least one section. Before onCreateView has set statusView it returns at once.
	 * The adapter's getGroupCount also calls this, so the list's own count queries keep the view
	 * in step.
	 */
	private void canScrollUp() {
		if (null == statusView)
			return;

		if ((adapter != null && adapter.sections.size() == 0)) {
			statusView.setActionButtonVisible(false);
			IMClientApplication application = (IMClientApplication) getActivity()
					.getApplication();
			statusView.setStatusText(getResources().getString(
					R.string.not_exists_any_subscriptions)
					+ application.getLoginInformation().subscriptionLabel);
			statusView.setVisibility(View.VISIBLE);
		} else {
			statusView.setVisibility(View.GONE);
		}

	}

	/**
	 * Wires the slider, list and status view before calling registerReceiver2, because that method
	 * uses treeView and statusView. The adapter is nulled first so the fresh treeView is given an
	 * adapter rather than an old adapter merely being notified.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subscriptions,
				container, false);

		indexSlider = (IndexSliderBar) view
				.findViewById(R.id.tree_view_subscriptions_slider);
		indexSlider.setTextView((TextView) view
				.findViewById(R.id.text_indexes_label));
		indexSlider
				.setOnTouchingLetterChangedListener(new IndexSliderBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// Selects the first group whose title starts with the touched letter,
						// ignoring case; a letter with no group leaves the selection unchanged.
						if (adapter != null) {

							int size = adapter.getGroupCount();
							for (int i = 0; i < size; i++) {
								SectionAdapter.SectionGroup sg = adapter
										.getGroup(i);
								if (sg.title.substring(0, 1).equalsIgnoreCase(
										s)) {
									treeView.setSelectedGroup(i);
									return;
								}
							}
						}
					}
				});

		treeView = (IOSTreeView) view.findViewById(R.id.tree_view_subscriptions);
		// Pinned header view, which configureTreeHeader retitles with the current group.
		treeView.setHeaderView(new ListSectionView(getActivity()
				.getBaseContext()));
		treeView.setGroupIndicator(null);

		treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Opens a chat for the tapped app; returning true marks the click as handled.
				ChatActivity.start(getActivity(),adapter.getChild(groupPosition, childPosition));
				return true;
			}
		});

		statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
		statusView.setVisibility(View.GONE);
		adapter = null;
		registerReceiver2();

		return view;
	}

	/**
	 * Groups subscriptions by an upper-case initial, using # for anything outside A to Z, and
	 * sorts the groups A to Z with # last. The data lives in sections and is rebuilt from the
	 * application's subscription list in the constructor and on every notifyDataSetChanged.
	 */
	public final class SectionAdapter extends BaseExpandableListAdapter
			implements IOSTreeView.TreeHeaderAdapter, Serializable {

		/**
		 * One index letter and the apps under it, kept in subscription-list order.
		 */
		private final class SectionGroup {
			String title;
			ArrayList<AppInfo> items;

			private SectionGroup() {
				items = new ArrayList<AppInfo>();
			}
		}

		private ArrayList<SectionGroup> sections;

		public SectionAdapter() {
			sections = new ArrayList<SectionGroup>();
			getSections();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A negative position yields zero instead of an index error.
			if (groupPosition < 0)
				return 0;
			SectionGroup section = sections.get(groupPosition);
			return section.items.size();
		}

		@Override
		public AppInfo getChild(int groupPosition, int childPosition) {
			if (groupPosition < 0)
				return null;
			IMClientApplication application = (IMClientApplication) getActivity()
					.getApplication();
			SectionGroup section = sections.get(groupPosition);
			return section.items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// combine group and child positions into one id
			return (groupPosition * 31) + childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// A single-line ListItemView is built only when no view is offered for reuse; a
			// recycled view already has that mode.
			if (null == convertView) {
				convertView = new ListItemView(getActivity());
				((ListItemView) convertView).setSingleLineTextMode();
			}

			((ListItemView) convertView).setApp(getChild(groupPosition,
					childPosition), false);
			return convertView;
		}

		@Override
		public int getGroupCount() {

			// Side effect: every count query refreshes the empty-status view.
			canScrollUp();
			return sections.size();
		}

		@Override
		public SectionGroup getGroup(int groupPosition) {
			return sections.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			ListSectionView sectionView = (null == convertView ? new ListSectionView(
					getActivity()) : (ListSectionView) convertView);
			sectionView.setTitle(getGroup(groupPosition).title);

			return sectionView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Returns 2 on a group's last child, 0 on the row of a collapsed group, and 1 otherwise;
		 * for example, with 3 children, childPosition 2 gives 2. An empty group has childCount 0,
		 * so its group row (childPosition -1) matches the first branch and gives 2 even when
		 * collapsed.
		 */
		@Override
		public int getTreeHeaderState(int groupPosition, int childPosition) {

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

		/**
		 * Retitles the pinned header with the group at the top; alpha is not used.
		 */
		@Override
		public void configureTreeHeader(View view, int groupPosition,
				int childPosition, int alpha) {
			if (groupPosition < 0)
				return;
			ListSectionView sov = (ListSectionView) view;
			sov.setTitle(getGroup(groupPosition).title);
		}

		@Override
		public void onHeadViewClick(int groupPosition, int status) {
		}

		@Override
		public int getHeadViewClickStatus(int groupPosition) {

			return 0;
		}

		@Override
		public void onNeedRefreshData() {
			scheduleLoad();
		}

		/**
		 * The order matters: sections are rebuilt before the list is notified, and onEnter runs
		 * afterwards so that expansion and the slider follow the new groups.
		 */
		@Override
		public void notifyDataSetChanged() {
			getSections();
			super.notifyDataSetChanged();
			onEnter();
		}

		/**
		 * The index is the first character of the pinyin name, or else of the name, upper-cased;
		 * empty names or any character outside A to Z give #. For example, pinyin zhang gives Z,
		 * and a name starting with 3 with no pinyin gives #. Groups are found by a linear search
		 * on title and created on first use. An app is skipped if its group already contains it.
		 */
		private void getSections() {
			sections.clear();
			String index = "";
			IMClientApplication application = (IMClientApplication) getActivity()
					.getApplication();
			SectionGroup group;
			for (AppInfo app : application.getAppManager().subscriptions) {

				String namePY = app.getNamePY();
				if (namePY != null && namePY.length() != 0) {
					index = namePY.substring(0, 1).toUpperCase();

				} else if (app.getName() != null && app.getName().length() != 0) {
					index = app.getName().substring(0, 1).toUpperCase();
				} else {
					index = "#";
				}

				if (index.charAt(0) < 'A' || index.charAt(0) > 'Z') {
					index = "#";
				}

				boolean found = false;
				group = null;
				// When nothing matches, group ends up as the last section scanned, which the
				// following step then replaces with a new group.
				for (int pos = 0; pos < sections.size(); pos++) {
					group = sections.get(pos);
					if (group.title.equals(index)) {
						found = true;
						break;
					}
				}

				if (!found) {
					group = new SectionGroup();
					group.title = index;
					sections.add(group);
				}

				if (!group.items.contains(app))
					group.items.add(app);
			}

			// # is mapped to _ before comparing because _ has a higher character code than Z. For
			// example, comparing # with Z compares _ with Z and gives a positive result, so #
			// sorts after every letter.
			Collections.sort(sections, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {

					String leftTitle = ((SectionGroup) lhs).title;
					String rightTitle = ((SectionGroup) rhs).title;

					// keep A-Z first and # at the end
					leftTitle = leftTitle.equals("#") ? "_" : leftTitle;
					rightTitle = rightTitle.equals("#") ? "_" : rightTitle;

					return leftTitle.compareTo(rightTitle);
				}
			});

		}
	}

	@Override
	protected final void clearData() {
	}

	@Override
	protected final void addFilterActions(IntentFilter filter) {
		// Only the apps-ready broadcast is received.
		filter.addAction(BroadcastActions.appsReady());
	}

	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
		scheduleLoad();
	}

	/**
	 * Rebuilds through the overridden notifyDataSetChanged; does nothing before the adapter
	 * exists.
	 */
	@Override
	protected final void onDataChanged() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	
	/**
	 * Before onCreateView has run, treeView and statusView are both null, so the else branch
	 * changes nothing visible.
	 */
	@Override
	public final void onServiceConnected2(CoreService.CoreBinder binder) {
		super.onServiceConnected2(binder);
		if (treeView != null) {
			registerReceiver2();
		} else
			canScrollUp();
	}

}
