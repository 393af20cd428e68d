/*
 * Shows a team's members as a grid of avatars and names, capped at maxLines rows, with an optional
 * trailing add tile and a separate "more" strip. setTeam stores the team and an optional id list,
 * then either creates MemberAdapter or asks it to refresh. Each refresh works out the column count
 * from the screen width, rebuilds the item list and resizes the grid to fit. A tile tap goes from
 * the row's click listener through the outer itemClickListener to the OnMemberClickListener, which
 * the more strip also calls.
 */
package com.beltatra.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.Contact;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ListTeamMemberView extends LinearLayout {
	private GridView gridView;
	private Team team;
	private List<Long> memberIds;
	private MemberAdapter adapter;
	private LinearLayout moreLayout;
	/**
	 * Row cap for the grid. refreshItems reads it, so a change shows only after the next setTeam
	 * or notifyDataSetChanged.
	 */
	private int maxLines = 3;
	private boolean showAddButton = false;
	private boolean isShowAddButton() {
		return showAddButton;
	}

	/**
	 * Like maxLines, this is read only while items are rebuilt.
	 */
	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}

	public ListTeamMemberView(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_team_member_view, this, true);
		gridView = (GridView) findViewById(R.id.grid_view_team_member);
		moreLayout = (LinearLayout) findViewById(R.id.layout_more);
		// The more strip reports addButton false and more true, with no contact.
		moreLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (memberClickListener != null && memberClickListener.get() != null) {
					memberClickListener.get().onMemberClick(false, true, null);
				}
			}
		});
		gridView.setFocusable(false);
	}

	public ListTeamMemberView(Context context) {
		this(context, null);
	}

	public ListTeamMemberView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public int getMaxLines() {
		return maxLines;
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	public Team getTeam() {
		return team;
	}

	/**
	 * Team and ids are stored before the adapter is created because its constructor builds items
	 * from them. With a null memberList the adapter derives ids from the team's groups and member
	 * list. A non-null list is used directly and trimmed in place to the visible cap, so the
	 * caller's list loses its tail entries.
	 */
	public void setTeam(Team team, List<Long> memberList) {
		this.team = team;
		
		this.memberIds = memberList;
		
		if (adapter == null) {
			adapter = new MemberAdapter();
			gridView.setAdapter(adapter);
			adapter.setItemClickListener(itemClickListener);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void refreshAdapter() {
		if (adapter == null) {
			adapter = new MemberAdapter();
			gridView.setAdapter(adapter);
			adapter.setItemClickListener(itemClickListener);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Held weakly, so the caller must keep its own reference to the listener or callbacks silently
	 * stop.
	 */
	private WeakReference<OnMemberClickListener> memberClickListener;

	public void setOnMemberClickListener(OnMemberClickListener listener) {
		memberClickListener = new WeakReference<ListTeamMemberView.OnMemberClickListener>(listener);
	}

	public interface OnMemberClickListener {
		void onMemberClick(boolean addButton, boolean more ,Contact user);
	}

	final class GridLayoutInfo {
		public int spacing = 0;
		public int columns = 0;
	}

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private final class MemberItem {
		long userId;
		Contact user;

		boolean add;
	}

	public final class MemberAdapter extends BaseAdapter {
		private List<MemberItem> items = new ArrayList<ListTeamMemberView.MemberItem>();

		/**
		 * Called with the screen width as itemCount and the item width as span, and only the
		 * returned columns value is read. Example: width 1080 and item 200 give 5 full items with
		 * 80 left over. Since 80 is less than 100 (half an item), the else branch runs and gives 6
		 * columns. Width 1080 and item 240 leave 120, which reaches half, so 4 columns are kept.
		 */
		private GridLayoutInfo computeGridLayout(int itemCount, int span, int spacing) {
			GridLayoutInfo info = new GridLayoutInfo();

			int fullLine = itemCount / span;
			if (itemCount % span == 0) {
				fullLine = itemCount / span;
			} else if (itemCount % span >= span / 2) {
				int space = (span - itemCount % span) / fullLine;
				span += space;
			} else {
				fullLine++;
				int space = itemCount % span / fullLine;
				span -= space;
			}
			info.columns = fullLine;
			info.spacing = span - (fullLine + 1) * spacing / fullLine;
			return info;
		}

		public MemberAdapter() {
			refreshItems();
		}

		private void refreshItems() {
			Context context = getContext().getApplicationContext();
			// The width comes from an Activity window, so the view must be created with an
			// Activity context.
			int width = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
			int itemWidth = getResources().getDimensionPixelOffset(R.dimen.team_member_list_width);
			int spacing = DensityUtils.dpToPx(getContext(), 5);

			GridLayoutInfo info = computeGridLayout(width, itemWidth, spacing);
			int maxCount = info.columns * maxLines;
			
			// Ids are derived only when none were supplied. Subgroup users come first, then the
			// top group's users, then any remaining team members, without duplicates.
			if(memberIds == null){
				memberIds = new ArrayList<Long>(10);
				if(memberIds.size() < maxCount && team != null){
					int size;
					OrgGroup group = team.getUserGroup();
					for(size = 0; size < group.getGroups().size(); size++){
						collectMembers(group.getGroups().get(size), maxCount);
					}
					collectMembers(group, maxCount);
				}
				
				if(memberIds.size() < maxCount){
					for(long id : team.getMemberList()){
						if(memberIds.size() < maxCount && !memberIds.contains(id)){
							memberIds.add(id);
						}
					}
				}
			}

			if (memberIds != null && memberIds.size() > 0) {
				items.clear();
				// collectMembers can overshoot the cap, and a supplied list may be longer, so the
				// list is cut to maxCount here.
				while (memberIds.size() > maxCount) {
					memberIds.remove(memberIds.size() - 1);
				}
				for(int i = 0; i < memberIds.size(); i++){
					MemberItem item = new MemberItem();
					item.add = false;
					item.userId = memberIds.get(i);
					items.add(item);
					
					if(items.size() >= maxCount) break;
				}
				// The more strip appears when the team has more members than tiles shown.
				if (team != null && items.size() < (team.getMemberList().size())) {
					moreLayout.setVisibility(LinearLayout.VISIBLE);
				} else if (items.size() < memberIds.size()) {
					moreLayout.setVisibility(LinearLayout.VISIBLE);
				} else {
					moreLayout.setVisibility(LinearLayout.GONE);
				}

				if (showAddButton) {
					// The add tile takes the last slot. With maxCount 18 and 18 members, 17
					// members plus the add tile are shown.
					while (items.size() >= maxCount) {
						items.remove(items.size() - 1);
					}

					MemberItem item = new MemberItem();
					item.add = true;
					items.add(item);
				}
			} else {
				moreLayout.setVisibility(LinearLayout.GONE);
			}
			// Rows are the item count divided by columns, rounded up, with at least 1. For
			// example, 7 items in 6 columns gives 2 rows.
			int lines = 0;
			if (items.size() % info.columns == 0) {
				lines = items.size() / info.columns;
			} else {
				lines = items.size() / info.columns + 1;
			}
			if (lines == 0) {
				lines++;
			}
			// The grid's height is fixed to rows times (item height plus 5dp), so it shows every
			// row without scrolling.
			LayoutParams params = new LinearLayout.LayoutParams(width, lines * getResources().getDimensionPixelOffset(R.dimen.team_member_list_height) + lines * DensityUtils.dpToPx(getContext()
					.getApplicationContext(), 5));
			gridView.setLayoutParams(params);
			gridView.setNumColumns(info.columns);
			gridView.setGravity(Gravity.CENTER);
			gridView.setHorizontalSpacing(0);
			gridView.setVerticalSpacing(0);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		}
		
		private void collectMembers(OrgGroup group ,int maxCount){
			// This returns only when the list is already above maxCount, so a group's users are
			// added whole.
			if(memberIds.size() > maxCount) return;
			
			int i;
			for(i = 0; i < group.getUsers().size(); i++){
				Long uid = group.getUsers().get(i);
				if(!memberIds.contains(uid)){
					memberIds.add(uid);
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			refreshItems();

			super.notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			Context context = getContext().getApplicationContext();
			View row = convertView;
			ViewHolder holder;
			if (row == null) {
				row = inflater.inflate(R.layout.list_chat_member, null);
				holder = new ViewHolder();
				holder.headImage = (CircleImageView) row.findViewById(R.id.image_view_head);
				holder.nameView = (TextView) row.findViewById(R.id.text_view_name);
				holder.headImage.setShowCircle(true);
				
				row.setTag(holder);
				row.setOnTouchListener(touchListener);
				row.setOnClickListener(clickListener);
			}
			MemberItem item = (MemberItem) getItem(position);
			// The contact is loaded once and cached on the item for later binds.
			if (item.user == null) {
				item.user = IMClientApplication.getOnlineUserManager().loadUser(item.userId, true, true);
			}
			// A missing or blank name asks the team and contact managers to fetch fresh data.
			if (item.user == null || item.user.getName().length() == 0) {
				if(team != null)IMClientApplication.getTeamManager().fetchMembers(team, true, null);

				if (item.user.getName().length() == 0) {
					IMClientApplication.getContactManager().fetchUserInfo(item.userId, null);
				}
			}
			holder = (ViewHolder) row.getTag();
			// Position is reset on every bind because rows are recycled across positions.
			holder.position = position;
			if (item.add) {
				holder.headImage.setShowCircle(false);
				holder.headImage.setShowCircleBySelf(true);
				holder.headImage.setCurrentUrl("add_new_member");
				holder.headImage.setShowCircle(false);
				holder.headImage.setImageResource(R.drawable.add_new_member);
				holder.nameView.setText(getContext().getString(R.string.add_chat_member));
			} else {
				holder.headImage.setShowCircle(true);
				holder.headImage.setShowCircleBySelf(false);
				holder.headImage.setUserImage(item.user);
				// A team remark for this user replaces the display name.
				if(team == null || team.getRemarks() == null || team.getRemarks().indexOfKey(item.user.userId) < 0){
					holder.nameView.setText(item.user.getDisplayName());
				}else{
					holder.nameView.setText(team.getRemarks().get(item.user.userId));
				}
			}
			return row;
		}

		private ItemClickListener getItemClickListener() {
			return itemClickListener;
		}

		private void setItemClickListener(ItemClickListener itemClickListener) {
			this.itemClickListener = itemClickListener;
		}

		ItemClickListener itemClickListener ;
		
		private OnTouchListener touchListener = new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				event.toString();
				DebugLog.d();
				// The row's left edge is saved on touch-down so the click handler can detect
				// horizontal movement.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					ViewHolder holder = (ViewHolder) v.getTag();
					holder.left = v.getLeft();
				}
				return false;
			}
		};
		
		private OnClickListener clickListener = new OnClickListener(){

			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				// A click is dropped if the row shifted 2dp or more since touch-down, as when it
				// was dragged sideways.
				if(Math.abs(v.getLeft() - holder.left) >= DensityUtils.dpToPx(getContext().getApplicationContext(), 2)) return;
				if(itemClickListener != null){
					itemClickListener.onItemClick(holder.position);
				}
			}};
	}

	/**
	 * Turns a grid position into its item and forwards the add flag and contact.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener(){

		public void onItemClick(int position) {
			MemberItem item = (MemberItem) adapter.getItem(position);
			if(memberClickListener != null && memberClickListener.get() != null){
				memberClickListener.get().onMemberClick(item.add, false, item.user);
			}
		}};

	private final class ViewHolder {
		int position;
		int left;
		CircleImageView headImage;
		TextView nameView;
	}
}
