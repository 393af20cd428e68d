/*
 * Shows a nested menu as a flat expandable list in which every row, at any depth, is a group row
 * and no child rows exist. MenuGroup nodes form the tree and keep their own expanded flag, badge
 * and nesting level, while SlideMenuAdapter maps a flat row position to a node by walking the tree
 * and descending only into expanded nodes. The node flags lead: a row click flips the node's flag
 * first, the list's expand or collapse callback then calls onGroupToggled, and syncGroupExpansion
 * makes the list's expanded rows match the flags. The updating flag stops those syncs from
 * re-entering through the same callbacks.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;

import com.beltatra.banbi.R;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.SlidingMenuListGroupView;
import com.beltatra.view.SlidingMenuListItemView;

import java.io.Serializable;
import java.util.ArrayList;

public class SlideMenuFragment extends Fragment implements OnClickListener {
	SlideMenuAdapter adapter;
	MenuGroup rootMenu;
	private IOSTreeView treeView;
	/**
	 * Set for the whole of syncGroupExpansion so that the expand and collapse callbacks it causes
	 * are ignored instead of starting another sync.
	 */
	private boolean updating = false;

	public interface SlideMenuListener {
		void onMenuChanged();
	}

	private SlideMenuListener listener;

	private SlideMenuListener getListener() {
		return listener;
	}

	private void setListener(SlideMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * True from onCreateView until onDetach; while it holds, setRootMenu builds the adapter at
	 * once, otherwise onCreateView builds it from rootMenu.
	 */
	private boolean viewCreated = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_slide_menu, container,
				false);

		view.setOnClickListener(this);

		treeView = (IOSTreeView) view.findViewById(R.id.tree_view_sliding_menu);
		SlidingMenuListGroupView menuGroupView = (SlidingMenuListGroupView) view
				.findViewById(R.id.menu_group_view);
		treeView.setHeaderView(menuGroupView);
		treeView.setGroupIndicator(null);
		// The node's flag is flipped before the list reacts, so the sync run from the expand or
		// collapse callback already sees the new state. A node without submenus returns true,
		// which consumes the click so the list does not toggle that row; other nodes return false
		// and let the list toggle it.
		treeView.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				MenuGroup mg = adapter.getGroup(groupPosition);
				if (mg != null) {
					mg.setExpanded(!mg.isExpanded());
					if (mg.getMenus().size() == 0) {
						mg.getJson();
						return true;
					}
				}
				return false;
			}
		});
		treeView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				onGroupToggled(groupPosition);
			}
		});
		treeView.setOnGroupExpandListener(new OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				onGroupToggled(groupPosition);
			}
		});
		treeView.setOnGroupEvent(new IOSTreeView.GroupEventListener() {
			@Override
			public boolean onGroupClick(int groupPosition) {
				return false;
			}

			@Override
			public boolean onGroupLongClick(int groupPosition) {
				return false;
			}
		});
		// Covers a root menu that was set before the view existed.
		if (rootMenu != null)
			setupAdapter(rootMenu);
		viewCreated = true;
		return view;
	}

	private void setRootMenu(MenuGroup menu) {
		rootMenu = menu;
		if (viewCreated)
			setupAdapter(menu);
	}

	private MenuGroup getRootMenu() {
		return rootMenu;
	}

	/**
	 * Finds the node by id suffix among the root's descendants, so the root itself is never
	 * matched. It stores the badge and colour and redraws if an adapter exists. No root or an
	 * unknown id leaves everything unchanged.
	 */
	private void updateBadge(String menuId, int badge, int color) {
		if (rootMenu == null)
			return;
		MenuGroup menu = rootMenu.getMenu(rootMenu, menuId);
		if (menu == null)
			return;
		menu.setBadge(badge);
		menu.setBadgeColor(color);
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Replaces any previous adapter with one over the given tree, then brings the list's expanded
	 * rows into line with the node flags; it needs treeView, so it can only run once onCreateView
	 * has run.
	 */
	private void setupAdapter(MenuGroup menu) {
		adapter = new SlideMenuAdapter(menu, getActivity().getBaseContext());
		treeView.setAdapter(adapter);
		syncGroupExpansion();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a later setRootMenu only stores the menu until onCreateView runs again.
		viewCreated = false;
	}

	public final class SlideMenuAdapter extends BaseExpandableListAdapter
			implements IOSTreeView.TreeHeaderAdapter, Serializable {

		/**
		 * Indentation added for each nesting step below the top group's direct children.
		 */
		private static final int LEVEL_MARGIN_WIDTH = 27;

		private Context context;

		private MenuGroup topGroup;
		/**
		 * Header click status for each flat position, written by onHeadViewClick and read back by
		 * getHeadViewClickStatus.
		 */
		private SparseArray<Integer> groupStatusMap;

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public SlideMenuAdapter(MenuGroup menus, Context context) {
			this.context = context;
			this.topGroup = menus;
			groupStatusMap = new SparseArray<Integer>();
		}

		@Override
		public int getGroupCount() {
			// Counts the top group and all its direct children, and below them only the children
			// of expanded nodes. The call also rewrites the level of every node it visits, which
			// the indentation in getGroupView depends on.
			return topGroup.getGroupCount(true, true, 0);
		}

		// Walks the visible tree; returns the group at the target position,
		// or the last counted position as an Integer when it is not found.
		private Object getTreeGroup(MenuGroup currentGroup, int currentLevel,
				int targetLevel) {

			if (targetLevel == currentLevel)
				return currentGroup;
			// currentLevel and targetLevel hold flat row positions here. Example: root with
			// expanded A (leaves A1, A2) and B; getGroup(4) counts A as 1, descends for A1=2 and
			// A2=3, gets Integer 3 back, then counts B as 4 and returns it.
			for (MenuGroup g : currentGroup.getMenus()) {
				if (++currentLevel == targetLevel)
					return g;
				// Unexpanded children are counted but their subtrees are skipped, matching
				// getGroupCount; a child whose id compares == to the top group's id is also
				// descended into.
				if (g.isExpanded() || g.getId() == topGroup.getId()) {
					Object rs = getTreeGroup(g, currentLevel, targetLevel);
					if (rs instanceof Integer)
						currentLevel = (Integer) rs;
					else
						return rs;
				}
			}
			return new Integer(currentLevel);
		}

		@Override
		public MenuGroup getGroup(int groupPosition) {
			// Negative positions give null, and so does any position past the last visible row,
			// because the walk then ends with an Integer.
			if (groupPosition < 0)
				return null;

			Object object = getTreeGroup(topGroup, 0, groupPosition);
			if (object instanceof MenuGroup)
				return (MenuGroup) object;
			else
				return null;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Every row is a group row, so no node reports child rows; this also makes
			// getTreeHeaderState return 0 for every position.
			return 0;
		}

		@Override
		public MenuGroup getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are the flat positions themselves, or -1 where no node exists.
			if (getGroup(groupPosition) == null)
				return -1;
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Example: group 2, child 5 gives 2005.
			return groupPosition * 1000 + childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// The view class follows getGroupType: nodes with submenus use
			// SlidingMenuListGroupView and leaves use SlidingMenuListItemView. A recycled view of
			// the other class is dropped and a new one is built, and a dropped group view is first
			// unbound with setObject(null).
			MenuGroup group = getGroup(groupPosition);
			if (group.getMenus().size() > 0) {
				if (convertView instanceof SlidingMenuListItemView)
					convertView = null;
				if (convertView == null)
					convertView = new SlidingMenuListGroupView(context);
				setGroupItem(groupPosition,
						(SlidingMenuListGroupView) convertView, false);

			} else {
				if (convertView instanceof SlidingMenuListGroupView) {
					((SlidingMenuListGroupView) convertView).setObject(null);
					convertView = null;
				}
				if (convertView == null)
					convertView = new SlidingMenuListItemView(context);
				SlidingMenuListItemView node = (SlidingMenuListItemView) convertView;
				node.getFirstText().setText(group.getName());
				node.setBadge(group.getBadge(), group.getBadgeColor());
				// Example: with the top group at level 0, a direct child at level 1 gets (1 - 0 -
				// 1) * 27 = 0, and a grandchild at level 2 gets 27.
				node.setIndentation((getGroup(groupPosition).getLevel() - topGroup
						.getLevel() - 1) * LEVEL_MARGIN_WIDTH);
			}
			return convertView;
		}

		private void setGroupItem(int groupPosition,
				SlidingMenuListGroupView groupView, boolean isHeader) {
			MenuGroup group = getGroup(groupPosition);
			// The second setExpanded argument is true only for a list row already bound to this
			// same node; header binding and rebinding to a different node pass false.
			if (isHeader)
				groupView.setExpanded(group.isExpanded(), false);
			else if (groupView.getObject() != group)
				groupView.setExpanded(group.isExpanded(), false);
			else
				groupView.setExpanded(group.isExpanded(), true);
			groupView.setObject(group);
			groupView.setText(group.getName());
			groupView
					.setIndentation((group.getLevel()
							- topGroup.getLevel() - 1) * LEVEL_MARGIN_WIDTH);
			// Only the top group's row is marked centred.
			groupView.setCenter(group == topGroup);
			groupView.setBadge(group.getBadge(),
					group.getBadgeColor());
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public int getTreeHeaderState(int groupPosition,
				int firstVisibleChildPosition) {
			int childrenCount = getChildrenCount(groupPosition);
			// Because getChildrenCount always returns 0, this returns 0 before the later checks
			// are reached.
			if ((groupPosition < 0) || (childrenCount == 0))
				return 0;
			if (firstVisibleChildPosition == childrenCount - 1)
				return 2;
			if ((firstVisibleChildPosition == -1)
					&& (!treeView.isGroupExpanded(groupPosition)))
				return 0;
			return 1;
		}

		@Override
		public void configureTreeHeader(View header, int groupPosition,
				int childPosition, int alpha) {
			if (groupPosition < 0)
				return;
			// The pinned header is bound through the same path as list rows, with isHeader set.
			setGroupItem(groupPosition, (SlidingMenuListGroupView) header, true);
		}

		@Override
		public void onHeadViewClick(int groupPosition, int status) {
			groupStatusMap.put(groupPosition, status);
		}

		@Override
		public int getHeadViewClickStatus(int groupPosition) {
			// A position that was never clicked reports 0.
			if (groupStatusMap.indexOfKey(groupPosition) >= 0)
				return groupStatusMap.get(groupPosition);
			return 0;

		}

		@Override
		public int getGroupType(int groupPosition) {
			// Must agree with the class chosen in getGroupView, so that recycled views handed back
			// by type match: 0 for nodes with submenus, 1 for leaves.
			if (getGroup(groupPosition).getMenus().size() > 0)
				return 0;
			else
				return 1;
		}

		@Override
		public int getGroupTypeCount() {
			return 2;
		}

		@Override
		public void onNeedRefreshData() {
		}
	}

	/**
	 * A menu tree node. Its submenu list is created empty, so it is not null after construction,
	 * and its level is written only by getGroupCount.
	 */
	public final class MenuGroup implements Serializable {
		private String id;
		private String name;
		private String json;
		private int badge;
		private int badgeColor;
		private boolean expanded;
		private ArrayList<MenuGroup> menus;
		private int level;

		public MenuGroup() {
			this.menus = new ArrayList<MenuGroup>();
		}

		public String getJson() {
			return json;
		}

		public void setJson(String json) {
			this.json = json;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getBadge() {
			return badge;
		}

		public void setBadge(int badge) {
			this.badge = badge;
		}

		public int getBadgeColor() {
			return badgeColor;
		}

		public void setBadgeColor(int badgeColor) {
			this.badgeColor = badgeColor;
		}

		public ArrayList<MenuGroup> getMenus() {
			return menus;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		/**
		 * Returns how many rows this node contributes and stamps levels on the way down. With
		 * includeSelf, the node counts itself and all its direct children whatever its flag;
		 * without it, children count only if the node is expanded or expandedMenusOnly is false.
		 * Example: root with expanded A (two leaves) and collapsed B (three leaves) gives 1 + 2 +
		 * 2 + 0 = 5.
		 */
		public int getGroupCount(boolean includeSelf,
				boolean expandedMenusOnly, int currentLevel) {
			int i = includeSelf ? 1 : 0;
			level = currentLevel;
			if ((i != 0) || (expandedMenusOnly && this.expanded)
					|| (!expandedMenusOnly)) {
				int count = i + menus.size();
				for (MenuGroup m : getMenus()) {
					count += m.getGroupCount(false, expandedMenusOnly,
							currentLevel + 1);
				}
				i = count;
			}
			return i;
		}

		/**
		 * Depth-first search of the given node's descendants, checking each parent before its
		 * submenus, that returns the first node whose id ends with menuId, e.g. "home/news" for
		 * "news". The node passed in is not compared, and null is returned when nothing matches.
		 */
		public MenuGroup getMenu(MenuGroup menu, String menuId) {
			for (MenuGroup m : menu.menus) {
				if (m.getId().endsWith(menuId))
					return m;
				MenuGroup tm = getMenu(m, menuId);
				if (tm != null)
					return tm;
			}
			return null;
		}

	}

	// Brings the tree view's expanded state in line with the menu groups.
	private void syncGroupExpansion() {
		updating = true;
		int i = adapter.getGroupCount();
		// Row 0, the top group, is skipped in both passes and handled on its own; this first pass
		// collapses list rows whose node is collapsed.
		for (int j = 1; j < i; j++) {
			MenuGroup group = adapter.getGroup(j);
			if ((group != null) && (!group.isExpanded())
					&& (treeView.isGroupExpanded(j)))
				treeView.collapseGroup(j);
		}
		adapter.notifyDataSetChanged();
		// The top row is expanded in the list when its node is, and then the second pass expands
		// every row whose node is expanded.
		if ((adapter.topGroup.isExpanded())
				&& (!treeView.isGroupExpanded(0)))
			treeView.expandGroup(0);
		
		// The count is read from the nodes again; it depends only on node flags, which this method
		// does not change.
		int k = adapter.getGroupCount();
		for (int l = 1; l < k; l++) {
			MenuGroup group = adapter.getGroup(l);
			if ((group != null) && (group.isExpanded())
					&& (!treeView.isGroupExpanded(l)))
				treeView.expandGroup(l);
		}
		updating = false;
	}

	/**
	 * Runs the expand half of syncGroupExpansion without setting updating, so the expand callbacks
	 * it causes are not suppressed.
	 */
	private void expandGroups() {
		if (adapter.topGroup.isExpanded() && !treeView.isGroupExpanded(0)) {
			treeView.expandGroup(0);
		}
		int i = adapter.getGroupCount();
		for (int j = 1; j < i; j++) {
			MenuGroup group = adapter.getGroup(j);
			if ((group != null) && (group.isExpanded())
					&& (!treeView.isGroupExpanded(j))) {
				treeView.expandGroup(j);
			}
		}
	}

	/**
	 * Runs the collapse half of syncGroupExpansion, likewise without setting updating.
	 */
	private void collapseGroups() {
		int i = adapter.getGroupCount();
		for (int j = 1; j < i; j++) {
			MenuGroup group = adapter.getGroup(j);
			if ((group != null) && (!group.isExpanded())
					&& (treeView.isGroupExpanded(j))) {
				treeView.collapseGroup(j);
			}
		}
	}

	private static void noop() {
	}

	/**
	 * Receives the list's expand and collapse callbacks. It does nothing while a sync is running
	 * or before an adapter exists; otherwise it resyncs the whole list from the node flags.
	 */
	public void onGroupToggled(int i) {
		if (updating) {
			return;
		}
		if (adapter != null) {
			adapter.getGroup(i);
			syncGroupExpansion();
		}
	}

	@Override
	public void onClick(View v) {

	}
}
