/*
 * Shows the teams the signed-in user belongs to as an expandable list. The teams are grouped into
 * titled sections with a letter index slider, and tapping a row opens a chat, an organisation page
 * or a member list. Arguments read in onCreateView set showHeader, groupMode and groupType, which
 * decide both the header rows and which ContactManager team roots GroupAdapter collects.
 * refreshAdapter builds or refreshes the adapter once the core service is bound. Team, member,
 * structure and auth broadcasts trigger scheduleLoad, and onDataChanged rebuilds the sections and
 * the no-auth alert row. In pick mode rows toggle selection through a TeamPickListener, and the
 * create-discussion actions run a user picker whose result creates a discussion.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.DiscussionsActivity;
import com.beltatra.activity.OrgInfoActivity;
import com.beltatra.activity.TeamMemberActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.activity.UserPickerListActivity;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.model.TeamGroup;
import com.beltatra.listener.ScrollStateListener;
import com.beltatra.service.CoreService;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.ContactManager;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.IndexSliderBar;
import com.beltatra.view.ListAlertItem;
import com.beltatra.view.ListFindAndCreateHeaderView;
import com.beltatra.view.ListItemSingleLineTextView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSectionView;
import com.beltatra.view.UserPickerToolbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * groupType and groupMode must be set before refreshAdapter runs, because GroupAdapter reads them
 * each time it builds its sections.
 */
public class GroupFragment extends BaseFragment implements ScrollStateListener {

    /**
     * Argument keys read in onCreateView: SHOW_HEADER_KEY adds the find-and-discussions header,
     * GROUP_MODE_KEY sets groupMode, and TYPE_KEY holds the int value() of a GroupType.
     */
    public static String SHOW_HEADER_KEY = "SHOW_HEADER";
    public static String GROUP_MODE_KEY = "GROUP_MODE";
    public static String TYPE_KEY = "TYPE";

    /**
     * Section title markers: OTHER_PINYIN collects teams whose initial is not A to Z, and GROUPS
     * teams with no school name. STAR marks organisations and certified teams without a positive
     * position. TOP marks certified teams with a positive position.
     */
    private static final String OTHER_PINYIN = "#";
    private static final String STAR = "\u2729";
    private static final String TOP = "\u2191";
    /**
     * Request code given to the user picker; onActivityResult creates a discussion only when this
     * code comes back with RESULT_OK.
     */
    private static int REQUEST_CREATE_DISCUSSION = 999;

    private IOSTreeView treeView;
    private ListItemSingleLineTextView headerItem;
    private ListAlertItem noAuthItem;
    private IndexSliderBar indexSlider;
    private BlankStatusActionView statusView;

    /**
     * In pick mode rows show a forward icon and their picked state, and taps go to the picker
     * branch of onChildClick instead of opening a chat or organisation.
     */
    public boolean pickMode = false;
    /**
     * Read from SHOW_HEADER_KEY; when true the list gets the find-group and discussions header,
     * and onCreateView makes no headerItem.
     */
    private boolean showHeader = false;

    /**
     * Chooses which team roots the adapter reads and how its sections are titled; value() is the
     * int stored under TYPE_KEY.
     */
    public enum GroupType {
        NONE(-1),
        ALL(0),
        TEAMS(1),
        DISCUSSION(2),
        GROUPS(3);
        private int value = 0;
        private GroupType(int value) {
            this.value = value;
        }
        /**
         * Overloads the generated valueOf(String) and maps any unknown int to NONE; for example 3
         * gives GROUPS and 7 gives NONE.
         */
        public static GroupType valueOf(int value) {
            switch (value) {
                case 0: return ALL;
                case 1: return TEAMS;
                case 2: return DISCUSSION;
                case 3: return GROUPS;
                default:return NONE;
            }
        }
        public int value() {
            return this.value;
        }
    }

    /**
     * NONE unless TYPE_KEY says otherwise; with groupMode it decides the list's content and the
     * click target of a row.
     */
    public GroupType groupType = GroupType.NONE;
    public boolean groupMode = false;
    private boolean isPickerEnabled() {
        return pickerEnabled;
    }
    private void setPickerEnabled(boolean pickerEnabled) {
        this.pickerEnabled = pickerEnabled;
    }
    /**
     * Matters only in pick mode: when false, a tap opens the team's member list; when true, a tap
     * can toggle the team's picked state.
     */
    public boolean pickerEnabled = false;

    private boolean isGroupMode() {
        return groupMode;
    }

    private void setGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
    }

    private GroupType getGroupType() {
        return groupType;
    }

    /**
     * Clearing adapter makes refreshAdapter build a new GroupAdapter, whose constructor computes
     * sections for the new type; passing true also re-checks the no-auth alert row.
     */
    private void setGroupType(GroupType groupType) {
        this.groupType = groupType;
        adapter = null;
        refreshAdapter(true);
    }

    /**
     * Groups teams into titled sections for the IOSTreeView. sections is rebuilt from the
     * ContactManager on construction and on every notifyDataSetChanged, and teams records the ids
     * already placed, so a team reached through several roots appears only once.
     */
    public final class GroupAdapter extends BaseExpandableListAdapter
            implements IOSTreeView.TreeHeaderAdapter, Serializable {

        /**
         * One titled group of teams; title is a marker constant, a capital letter, or a school
         * name in GROUPS mode.
         */
        private final class Section {
            String title;
            ArrayList<Team> members = new ArrayList<Team>();
        }

        private ArrayList<Section> sections = new ArrayList<Section>();
        /**
         * Ids placed during the current rebuild, keyed by team id; cleared together with sections
         * at the start of getSections.
         */
        private LongSparseArray<Team> teams = new LongSparseArray<Team>();
        private ContactManager contacts;
        private Context context;

        public ContactManager getContacts() {
            return contacts;
        }

        public void setContacts(ContactManager contacts) {
            this.contacts = contacts;
        }

        /**
         * Child ids are team ids from getChildId, and group ids are section positions.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Sections are computed here, so the adapter already holds data when setAdapter attaches
         * it; contacts must be non-null, since getSections reads its team roots.
         */
        public GroupAdapter(ContactManager contacts, Context context) {
            this.contacts = contacts;
            this.context = context;

            getSections();
        }

        /**
         * Adds the teams of one root to sections. A team is skipped when the team manager has none
         * for the id, when it is DISABLE, when GROUPS mode gets a team other than ORG, CLASS or
         * GROUP, when the login user id is not in its member list, or when it was already placed.
         * The section is found by a linear title search and appended when none matches; order is
         * left to the sort in getSections.
         */
        private void getSectionFromTeamGroup(TeamGroup team_root) {
            IMClientApplication app = (IMClientApplication) getActivity().getApplication();

            List<Long> members = team_root.getTeams();

            for (Long id : members) {
                Team team = IMClientApplication.getTeamManager().getTeam(id, false);
                if (team != null && team.getType() != Team.TeamType.DISABLE) {
                    if (groupType==GroupType.GROUPS && !(team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.CLASS || team.getType() == Team.TeamType.GROUP)) {
                        continue;
                    }
                    // Boxes the user id so that contains compares it with the Long members through
                    // equals.
                    if (!team.getMemberList().contains(new Long(IMClientApplication.getLoginInformation().userId)))
                        continue;
                    if (teams.indexOfKey(team.getId()) >= 0)
                        continue;
                    teams.put(team.getId(), team);
                    String initial;
                    // GROUPS sections are named after the school, with OTHER_PINYIN when the
                    // school name is empty; every other type uses the marker and initial rules
                    // below.
                    if (groupType==GroupType.GROUPS) {
                        if (!TextUtils.isEmpty(team.getSchoolName())) {
                            initial = team.getSchoolName();
                        } else {
                            initial = OTHER_PINYIN;
                        }
                    }
                    else {
                        // ORG teams go under STAR, and certified teams go under TOP or STAR by
                        // their position. Any other team takes the first letter of its pinyin
                        // name, falling back to the plain name and then to OTHER_PINYIN.
                        if ( team.getType() == Team.TeamType.ORG ) {
                            initial = STAR;
                        } else if ( team.isCertified() ) {
                            if ( team.getPosition() > 0.0 )
                                initial = TOP;
                            else
                                initial = STAR;
                        } else {
                            String pin_yin = team.getNamePinYin();
                            if (pin_yin == null || pin_yin.length() == 0) {
                                if ( team.getName() != null && team.getName().length() != 0 )
                                    pin_yin = team.getName();
                                else
                                    pin_yin = OTHER_PINYIN;
                            }
                            // Example: pinyin "beijing" gives "B". An empty pinyin with the name
                            // "3 Team" gives "3", which falls outside A to Z and becomes
                            // OTHER_PINYIN.
                            initial = pin_yin.substring(0, 1).toUpperCase();
                            if (initial.charAt(0) < 'A' || initial.charAt(0) > 'Z')
                                initial = OTHER_PINYIN;
                        }
                    }
                    // When the loop ends without a match, i equals sections.size() and dest points
                    // at the last section, so dest is replaced by a new Section before use.
                    int i = 0;
                    Section dest = null;
                    for(i = 0; i < sections.size(); i++) {
                        dest = sections.get(i);
                        if (dest.title.equals(initial))
                            break;
                    }
                    if (i == sections.size()) {
                        dest = new Section();
                        dest.title = initial;
                        sections.add(dest);
                    }
                    if (!dest.members.contains(team)) {
                        dest.members.add(team);
                    }
                }
            }
        }

        /**
         * Chooses the roots per mode. NONE with groupMode, and GROUPS, read joinTeams, the joined
         * root and every teamGroups entry. NONE without groupMode reads only the unjoined root.
         * TEAMS reads only the joined roots, DISCUSSION only the unjoined root, and ALL reads
         * both.
         */
        private void getSections() {
            sections.clear();
            teams.clear();

            if ( groupType == GroupType.NONE ) {
                if ( groupMode ) {
                    getSectionFromTeamGroup(this.contacts.joinTeams);
                    getSectionFromTeamGroup(this.contacts.getJoinedTeamRoot());
                    for (int i = 0; i < this.contacts.teamGroups.size(); i++) {
                        TeamGroup team_root = this.contacts.teamGroups.get(i);
                        getSectionFromTeamGroup(team_root);
                    }
                } else
                    getSectionFromTeamGroup(this.contacts.getUnjoinedTeamRoot());
            }
            else if (groupType == GroupType.GROUPS) {
                getSectionFromTeamGroup(this.contacts.joinTeams);
                getSectionFromTeamGroup(this.contacts.getJoinedTeamRoot());
                for (int i = 0; i < this.contacts.teamGroups.size(); i++) {
                    TeamGroup team_root = this.contacts.teamGroups.get(i);
                    getSectionFromTeamGroup(team_root);
                }
            } else {
                if (groupType != GroupType.DISCUSSION) {
                    getSectionFromTeamGroup(this.contacts.joinTeams);
                    getSectionFromTeamGroup(this.contacts.getJoinedTeamRoot());
                    for (int i = 0; i < this.contacts.teamGroups.size(); i++) {
                        TeamGroup team_root = this.contacts.teamGroups.get(i);
                        getSectionFromTeamGroup(team_root);
                    }
                }
                if (groupType != GroupType.TEAMS)
                    getSectionFromTeamGroup(this.contacts.getUnjoinedTeamRoot());
            }

            // Titles are mapped before comparing: TOP to a space, STAR to "0", OTHER_PINYIN to
            // "_". Because space < '0' < 'A' < '_', compareTo puts TOP first, then STAR, then A to
            // Z, then OTHER_PINYIN last. School names in GROUPS mode compare by char values.
            Collections.sort(sections, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Section p1 = (Section) o1;
                    Section p2 = (Section) o2;
                    String pin_yin1 = p1.title;
                    String pin_yin2 = p2.title;
                    String star = STAR;
                    String other = OTHER_PINYIN;
                    String top = TOP;
                    if ( pin_yin1.equals(other) )
                        pin_yin1 = "_";
                    if ( pin_yin2.equals(other) )
                        pin_yin2 = "_";
                    if ( pin_yin1.equals(top) )
                        pin_yin1 = " ";
                    if ( pin_yin2.equals(top) )
                        pin_yin2 = " ";
                    if ( pin_yin1.equals(star) )
                        pin_yin1 = "0";
                    if ( pin_yin2.equals(star) )
                        pin_yin2 = "0";
                    return pin_yin1.compareTo(pin_yin2);
                }
            });

            for ( Section dest: sections ) {
                // A higher position comes first, and ties are ordered by pinyin name ignoring
                // case. A missing or empty pinyin counts as "_", which puts it after letters.
                // Example: a team at position 2.0 comes before one at 0.0, whatever their names.
                Collections.sort(dest.members, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Team p1 = (Team) o1;
                        Team p2 = (Team) o2;
                        if ( p2.getPosition()>p1.getPosition() )
                            return 1;
                        if ( p1.getPosition()>p2.getPosition() )
                            return -1;
                        String pin_yin1 = "#";
                        String pin_yin2 = "#";
                        String other = "#";
                        if ( p1.getNamePinYin() != null && p1.getNamePinYin().length() != 0 )
                            pin_yin1 = p1.getNamePinYin();
                        else {
                            pin_yin1 = other;
                        }
                        if ( p2.getNamePinYin() != null && p2.getNamePinYin().length() != 0 )
                            pin_yin2 = p2.getNamePinYin();
                        else {
                            pin_yin2 = other;
                        }
                        if ( pin_yin1.equals(other) )
                            pin_yin1 = "_";
                        if ( pin_yin2.equals(other) )
                            pin_yin2 = "_";
                        return pin_yin1.compareToIgnoreCase(pin_yin2);
                    }
                });
            }
        }

        /**
         * Rebuilds sections before the base notify so the list reads the new counts, then expands
         * every group and resets the slider letters through updateIndexes.
         */
        @Override
        public void notifyDataSetChanged() {
            getSections();
            super.notifyDataSetChanged();
            updateIndexes();
        }


        /**
         * A negative groupPosition yields null instead of throwing; a position past the end still
         * throws from ArrayList.get.
         */
        @Override
        public Team getChild(int groupPosition, int childPosition) {
            if(groupPosition<0)
                return null;
            return sections.get(groupPosition).members.get(childPosition);
        }

        /**
         * Needs a non-negative groupPosition, because getChild returns null for negative ones.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).getId();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if(groupPosition<0)
                return 0;
            return sections.get(groupPosition).members.size();
        }

        @Override
        public Section getGroup(int groupPosition) {
            return sections.get(groupPosition);
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        /**
         * Refreshes the empty-state view whenever the list asks for the count, so the status view
         * follows whether sections is empty.
         */
        @Override
        public int getGroupCount() {
            updateStatusView();
            return sections.size();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Reuses the recycled view when it is a ListItemView. The gap for the index slider is set
         * only when a row is created, so it reflects the slider's visibility at that moment. In
         * pick mode the gap is widened to 38, and the check state comes from the pick listener.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            if(convertView==null || !(convertView instanceof ListItemView)) {
                convertView = new ListItemView(context);
                ((ListItemView) convertView).setShowRightSpace(indexSlider.getVisibility() == View.VISIBLE);
            }
            ListItemView userView = (ListItemView)convertView;
            userView.setShowOrgTeam(groupType != GroupType.GROUPS);
            userView.setTeam(getChild(groupPosition, childPosition));
            if ( pickMode ) {
                userView.setForwardIcon(true);
                userView.setShowRightSpace(true, 38);
                if ( pickListener != null ) {
                    userView.setChoose(pickListener.isTeamPicked(getChild(groupPosition, childPosition)));
                }
            }
            return convertView;
        }

        /**
         * Section rows show the section title; a recycled view is cast to ListSectionView.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView==null)
                convertView = new ListSectionView(context);
            ((ListSectionView) convertView).setTitle(getGroup(groupPosition).title);
            return convertView;
        }

        // 0: header gone, 1: header visible, 2: header pushed up
        @Override
        public int getTreeHeaderState(int groupPosition, int childPosition) {
            // Example: in a group of 3 children, child 2 returns 2, so the pinned header is pushed
            // up by the next section. The group row of a collapsed group (childPosition -1)
            // returns 0, and every other row returns 1.
            final int childCount = getChildrenCount(groupPosition);
            if(groupPosition<0)
                return 0;
            if (childPosition == childCount - 1)
                return 2;
            else if (childPosition == -1
                    && !treeView.isGroupExpanded(groupPosition))
                return 0;
            else
                return 1;
        }

        /**
         * Sets the pinned header's title to the current section; alpha is not used.
         */
        @Override
        public void configureTreeHeader(View treeHeader, int groupPosition,
                                        int childPosition, int alpha) {
            if(groupPosition<0)
                return;
            ((ListSectionView) treeHeader).setTitle(getGroup(groupPosition).title);
        }

        /**
         * Header taps have no effect: the status is always 0 and onHeadViewClick is empty.
         */
        @Override
        public int getHeadViewClickStatus(int groupPosition) {
            return 0;
        }

        @Override
        public void onHeadViewClick(int groupPosition, int status) {
        }

        /**
         * Refresh requests from the tree view reload data through the fragment's scheduleLoad.
         */
        @Override
        public void onNeedRefreshData() {
            scheduleLoad();
        }
    }

    private UserPickerActivity.TeamPickListener getPickListener() {
        return pickListener;
    }

    private void setPickListener(UserPickerActivity.TeamPickListener pickListener) {
        this.pickListener = pickListener;
    }

    /**
     * Supplies each team's picked state and receives pick and unpick events; while it is null,
     * rows show no check state and picker taps are ignored.
     */
    public UserPickerActivity.TeamPickListener pickListener;

    /**
     * Set to null whenever headers or the type change, so that refreshAdapter creates and attaches
     * a fresh GroupAdapter.
     */
    public GroupAdapter adapter;

    /**
     * Does nothing until refreshAdapter has created the adapter.
     */
    public final void refreshData() {
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    private void enablePickMode() {
        this.pickMode = true;
    }

    /**
     * The fragment reloads on team, team member, structure and organisation auth broadcasts.
     */
    @Override
    protected final void addFilterActions(IntentFilter intentFilter) {
        intentFilter.addAction(BroadcastActions.teamReady());
        intentFilter.addAction(BroadcastActions.teamMemberReady());
        intentFilter.addAction(BroadcastActions.structureReady());
        intentFilter.addAction(BroadcastActions.orgAuthInfo());
    }

    /**
     * Every listed broadcast schedules a reload; a structure update also re-fetches the no-auth
     * organisations that drive the alert row.
     */
    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        scheduleLoad();
        if(intent.getAction().equals(BroadcastActions.structureReady())) {
            IMClientApplication.getTeamManager().fetchNoAuthOrgs();
        }
    }

    @Override
    protected final void clearData() {
    }

    /**
     * Rebuilds the sections, then adds or removes the no-auth alert row to match the team
     * manager's current list.
     */
    @Override
    protected final void onDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateNoAuthHeader();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Team data comes through the service, so the adapter is built here when the view exists.
     * Without a view only the status view is updated, and onCreateView builds the list later.
     * No-auth organisations are fetched on every connect.
     */
    @Override
    public final void onServiceConnected2(CoreService.CoreBinder binder) {
        super.onServiceConnected2(binder);
        if(getActivity() == null) {
            return;
        }
        if (treeView != null)
            refreshAdapter(true);
        else
            updateStatusView();
        IMClientApplication.getTeamManager().fetchNoAuthOrgs();
    }

    @Override
    public final void onServiceDisconnected2() {
        super.onServiceDisconnected2();
    }

    /**
     * Both return false, so the fragment never reports that it can scroll.
     */
    @Override
    public final boolean canScrollUp() {
        return false;
    }

    @Override
    public final boolean canScrollDown() {
        return false;
    }

    /**
     * Sets up the slider, tree view and row clicks first, then reads the arguments, since the
     * header chosen depends on showHeader and groupType. Ends by dropping any old adapter and
     * calling refreshAdapter(true), which builds the list if the service is already bound and
     * syncs the alert row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);

        indexSlider = (IndexSliderBar) view.findViewById(R.id.tree_view_index_users_slider);
        indexSlider.setTextView((TextView) view.findViewById(R.id.text_indexes_label));
        // Selects the first section whose whole title equals the touched letter, ignoring case;
        // titles longer than one character, such as school names, never match.
        indexSlider.setOnTouchingLetterChangedListener(new IndexSliderBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(final String s) {
                if(adapter == null)
                    return;
                int size = adapter.getGroupCount();
                for (int i = 0; i < size; i++) {
                    if (adapter.getGroup(i).title.equalsIgnoreCase(s.substring(0, 1))) {
                        treeView.setSelectedGroup(i);
                        break;
                    }
                }
            }
        });

        treeView = (IOSTreeView) view.findViewById(R.id.tree_view_teams);
        treeView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        treeView.setHeaderView(new ListSectionView(getActivity().getBaseContext()));
        treeView.setGroupIndicator(null);
        // In pick mode with the picker enabled, a tap on the right part opens the member list and
        // a tap elsewhere toggles the pick. In pick mode without it, the member list always opens.
        // Outside pick mode, groupMode or GROUPS opens the organisation page, and any other case
        // opens the team chat. Example: on a 1000 px wide list a tap lifted at 700 is past 650 and
        // opens the member list.
        treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Team team = adapter.getChild(groupPosition, childPosition);
                if ( pickMode ) {
                    ListItemView item = (ListItemView)v;
                    if (pickerEnabled) {
                        if (pickListener != null) {
                            // a tap on the right part of the row opens the member list instead of toggling
                            if (treeView.getUpX() > 0 && treeView.getWidth() > 0 &&
                                    treeView.getUpX() > treeView.getWidth() * 0.65f) {
                                TeamMemberActivity.start(getActivity(), team, pickMode,
                                        false, UserPickerListActivity.pickRequestCode);
                            } else {
                                // Unpicking always goes through, but the listener can refuse a
                                // pick, and the row then stays unchecked. The full refresh
                                // rebuilds the sections and redraws the check states from the
                                // listener.
                                if (item.chosen) {
                                    pickListener.onTeamUnpicked(team);
                                    item.setChoose(false);
                                } else if (pickListener.onTeamPicked(team)) {
                                    item.setChoose(true);
                                }
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        TeamMemberActivity.start(getActivity(), team, pickMode, false, UserPickerListActivity.pickRequestCode);
                    }
                } else {
                    if (groupMode || groupType == GroupType.GROUPS) {
                        OrgInfoActivity.start2(getActivity(), team.getId(), true);
                    }
                    else {
                        ChatActivity.start(getActivity(), team);
                    }
                }

                return true;
            }
        });

        // Arguments are optional; without them the fragment keeps its defaults of no header, no
        // groupMode and type NONE.
        if(getArguments() != null) {
            showHeader = getArguments().getBoolean(SHOW_HEADER_KEY, false);
            groupMode = getArguments().getBoolean(GROUP_MODE_KEY, false);
            groupType = GroupType.valueOf(getArguments().getInt(TYPE_KEY, GroupType.NONE.value()));
        }

        IMClientApplication app = (IMClientApplication) getActivity().getApplication();
        // Only one header is added here: the find and discussions header when showHeader is set,
        // else a find-group row for TEAMS or a create-discussion row for DISCUSSION. For other
        // types headerItem stays null until refreshAdapter adds the structures row in GROUPS mode.
        if(showHeader) {
            ListFindAndCreateHeaderView headerView = new ListFindAndCreateHeaderView(getActivity());
            headerView.setLeftText(getActivity().getString(R.string.find_group));
            headerView.setLeftImageResource(R.drawable.ic_add_blue);
            headerView.setRightText(getActivity().getString(R.string.discussions));
            headerView.setRightImageResource(R.drawable.ic_discussion_green);
            headerView.setOnClickEvent(new ListFindAndCreateHeaderView.OnClickEvent() {
                @Override
                public void onLeftClick() {
                    ChatActivity.start(getActivity(), IMClientApplication.getAppManager().getApp(196L));
                }

                @Override
                public void onRightClick() {
                    DiscussionsActivity.start(getActivity());
                }
            });
            treeView.addHeaderView(headerView);
        }
        else if(groupType == GroupType.TEAMS){
            headerItem = new ListItemSingleLineTextView(getActivity());
            headerItem.setIndentation(8);
            headerItem.showForward();
            headerItem.getIconImage().setRoundCornerMode(true);
            headerItem.getIconImage().setImageResource(R.drawable.ic_add_blue);
            headerItem.getTextView().setText(getActivity().getString(R.string.find_group));
            headerItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatActivity.start(getActivity(), IMClientApplication.getAppManager().getApp(196L));
                }
            });
            treeView.addHeaderView(headerItem);
        }
        else if(groupType == GroupType.DISCUSSION){
            headerItem = new ListItemSingleLineTextView(getActivity());
            headerItem.setIndentation(8);
            headerItem.showForward();
            headerItem.getIconImage().setRoundCornerMode(true);
            headerItem.getIconImage().setImageResource(R.drawable.ic_add_green);
            headerItem.getTextView().setText(getActivity().getString(R.string.create_discussion));
            headerItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the user picker; its result comes back to onActivityResult under
                    // REQUEST_CREATE_DISCUSSION.
                    UserPickerActivity.launchFromFragment(GroupFragment.this, REQUEST_CREATE_DISCUSSION, "", false, 0, 100);
                }
            });
            treeView.addHeaderView(headerItem);
        }
        // Hidden until updateStatusView finds the list empty and picks a message.
        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        statusView.setVisibility(View.GONE);


        new StringBuilder("onCreateView binder = ").append(coreService);
        DebugLog.d();

        // Clearing adapter makes refreshAdapter attach a new GroupAdapter to this newly inflated
        // tree view rather than only refreshing the old one.
        adapter = null;
        refreshAdapter(true);

        return view;
    }

    /**
     * Shows the alert row only in GROUPS mode while no-auth organisations exist, and removes it
     * otherwise. The adapter is detached before headers change, because ListView on older
     * platforms rejects addHeaderView once an adapter is set. The row is placed above headerItem
     * by removing and re-adding headerItem. headerItem, when it exists, is the only other header,
     * so the list holds the alert row when it has one header more than that.
     */
    private void updateNoAuthHeader() {
        boolean needChanged = false;
        int withAlert = headerItem != null ? 2 : 1;
        if (groupType == GroupType.GROUPS && IMClientApplication.getTeamManager().getNoAuthOrgs().size() > 0) {
            if(noAuthItem == null) {
                noAuthItem = new ListAlertItem(getActivity());
                noAuthItem.setText(getActivity().getString(R.string.has_no_auth_orgs));
                noAuthItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = IMClientApplication.getLoginInformation().orgAuthUrl;
                        WeexLauncher.launch(getActivity(), null, url, "", getActivity().getString(R.string.confirm_no_auth_orgs), true, false, 999);
                    }
                });
            }

            // Fewer headers than withAlert means the row is not attached, so it is inserted; the
            // row object is created once and then reused.
            if(treeView.getHeaderViewsCount() < withAlert) {
                adapter = null;
                treeView.setAdapter((ExpandableListAdapter)null);
                if(headerItem != null)
                    treeView.removeHeaderView(headerItem);
                treeView.addHeaderView(noAuthItem);
                if(headerItem != null)
                    treeView.addHeaderView(headerItem);
                noAuthItem.setVisibility(View.VISIBLE);
                needChanged = true;
            }
        }
        else if(noAuthItem != null && treeView.getHeaderViewsCount() == withAlert) {
            adapter = null;
            treeView.setAdapter((ExpandableListAdapter)null);
            noAuthItem.setVisibility(View.GONE);
            treeView.removeHeaderView(noAuthItem);
            needChanged = true;
        }

        // refreshAdapter(false) attaches a new adapter without calling back into this method.
        if(needChanged)
            refreshAdapter(false);
    }

    /**
     * The list is only touched once the service is bound and the fragment is attached, but the
     * status view is always updated, and true also syncs the alert row. A null adapter is replaced
     * by a new, attached and expanded GroupAdapter. An existing adapter takes any replaced
     * ContactManager and rebuilds.
     */
    public final void refreshAdapter(boolean changeState) {
        if(coreService != null && getActivity() != null) {
            IMClientApplication app = (IMClientApplication)getActivity().getApplication();
            // Adds the all-structures row once; a non-null headerItem also raises withAlert to 2
            // in updateNoAuthHeader.
            if(groupType == GroupType.GROUPS && IMClientApplication.getContactManager().hasTeams() && headerItem == null) {
                headerItem = new ListItemSingleLineTextView(getActivity());
                headerItem.setIndentation(8);
                headerItem.showForward();
                headerItem.getIconImage().setRoundCornerMode(true);
                headerItem.getIconImage().setImageResource(R.drawable.address_book_action_all_structure);
                headerItem.getTextView().setText(getActivity().getString(R.string.address_book_action_all_structures));
                headerItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddressBookContainerActivity.launchPageWithPickerMode(getActivity(), AddressBookContainerActivity.PageType.RELATIONSHIP_GROUPS, pickMode);
                    }
                });
                treeView.addHeaderView(headerItem);
            }
            if(adapter == null) {
                adapter = new GroupAdapter(IMClientApplication.getContactManager(), getActivity().getBaseContext());
                treeView.setAdapter(adapter);
                updateIndexes();
            } else {
                if(adapter.getContacts() != IMClientApplication.getContactManager())
                    adapter.setContacts(IMClientApplication.getContactManager());
                adapter.notifyDataSetChanged();
            }
        }

        updateStatusView();

        if(changeState)
            updateNoAuthHeader();
    }

    /**
     * Expands every section, then sets the slider letters to the first character of each title.
     * The slider shows only outside GROUPS mode and with more than one index; INVISIBLE keeps its
     * space in the layout.
     */
    private void updateIndexes() {
        for(int i = 0, m = adapter.getGroupCount(); i < m; i++) {
            treeView.expandGroup(i);
        }

        if(adapter != null) {
            int size = adapter.getGroupCount();
            String[] indexes = new String[size];
            for(int i = 0; i < size; i++) {
                indexes[i] = adapter.getGroup(i).title.substring(0, 1);
            }
            indexSlider.setIndexes(indexes);
        }
        indexSlider.setVisibility(groupType != GroupType.GROUPS && indexSlider.getIndexes().length > 1
                ? View.VISIBLE: View.INVISIBLE);
    }

    /**
     * Acts only on a successful return from the create-discussion picker; cancels and other
     * request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode){
            case Activity.RESULT_OK:
                if (requestCode == REQUEST_CREATE_DISCUSSION)
                    createDiscussion();
                break;
            default:
                break;
        }
    }
    /**
     * dialogCount counts overlapping showDialog calls, so the loading dialog closes only when the
     * last one is matched by dismissDialog.
     */
    Dialog loadingDialog;
    int dialogCount;

    /**
     * If the dialog has been closed some other way, the count restarts at 0 so the dialog shows
     * again. Example: two calls show it once and leave the count at 2.
     */
    private void showDialog() {
        if (loadingDialog == null)
            loadingDialog = LoadingDialog.create(getActivity(), null);
        if (!loadingDialog.isShowing())
            dialogCount = 0;
        if (dialogCount == 0)
            loadingDialog.show();
        dialogCount++;
    }


    /**
     * Must pair with showDialog; the dialog closes only when the count returns to 0.
     */
    private void dismissDialog() {
        dialogCount--;
        if (dialogCount == 0)
            loadingDialog.dismiss();
    }

    /**
     * Builds a default name that no unjoined team already uses, shows the loading dialog, loads a
     * Contact for each object picked in UserPickerToolbar and asks the team manager to create the
     * discussion. The callback closes the dialog, then shows a failure toast or opens the new
     * team's chat.
     */
    private void createDiscussion() {
        IMClientApplication app = (IMClientApplication)getActivity().getApplication();
        String teamName = getString(R.string.new_discussion);
        String sub = "";
        int index = 1;
        // append a number until the name differs from the existing discussions
        TeamGroup team_root = app.getContactManager().getUnjoinedTeamRoot();
        // Example: with teams named base and base1 met in that order, base moves sub to "1", then
        // base1 moves it to "2", giving base2.
        for(long id : team_root.getTeams()){
            Team t = app.getTeamManager().getTeam(id, false);
            if(t != null)
                while(t.getName().equals(teamName+sub)){
                    sub = index+"";
                    index++;
                }
        }

        showDialog();

        List<Contact> contactList = new ArrayList<Contact>();
        for(int i = 0; i < UserPickerToolbar.getObjects().size(); i++){
            getContext().getApplicationContext();
            IMClientApplication.getOnlineUserManager();
            // Each picked toolbar object is cast to Long and used as the user id to load.
            Contact c = OnlineUserManager.loadUser( (Long)UserPickerToolbar.getObjects().get(i), true, true );
            contactList.add(c);
        }
        IMClientApplication.getTeamManager()
                .createDiscussion(teamName + sub, contactList, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean result, int code, JSONObject response) {
                // The dialog closes first, whatever the outcome, which keeps dialogCount in step
                // with the showDialog call above.
                dismissDialog();
                // A list whose activity is gone (left or remade) has nowhere to show the result.
                if (getActivity() == null)
                    return true;
                if (!result) {
                    // A server-supplied resultTag is shown instead of the generic failure text; if
                    // reading it throws, the generic toast follows.
                    if (response != null && response.containsKey("resultTag")) {
                        try {
                            Toast.makeText(getActivity(), response.getString("resultTag"), Toast.LENGTH_SHORT).show();
                            return true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(getActivity(), getString(R.string.create_discussion_fail), Toast.LENGTH_SHORT).show();
                }
                else {
                    try {
                        // resultID holds the new team's id, and the chat opens only when the team
                        // manager already has that team. touchTeamMessage runs inside beginUpdate
                        // and endUpdate, with endUpdate in finally so it runs even if the touch
                        // throws.
                        long newTeamId = response.getLong("resultID");
                        Team t = IMClientApplication.getTeamManager().getTeam(newTeamId, false);
                        if(t != null) {
                            ChatActivity.start(getActivity(), t);
                            IMClientApplication.getRecentMessageStore().beginUpdate();
                            try {
                                IMClientApplication.getRecentMessageStore().touchTeamMessage(t);
                            } finally {
                                IMClientApplication.getRecentMessageStore().endUpdate();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });
    }

    /**
     * Same slider update as the second half of updateIndexes, without expanding any groups.
     */
    private void updateIndexVisibility() {
        if(adapter != null) {
            int size = adapter.getGroupCount();
            String[] indexes = new String[size];
            for(int i = 0; i < size; i++) {
                indexes[i] = adapter.getGroup(i).title.substring(0, 1);
            }
            indexSlider.setIndexes(indexes);
        }
        indexSlider.setVisibility(groupType != GroupType.GROUPS && indexSlider.getIndexes().length > 1
                ? View.VISIBLE: View.INVISIBLE);
    }

    /**
     * Runs only once the view exists. With no sections, GROUPS shows a no-structure text without a
     * button, and DISCUSSION shows a create-discussion button. Pick mode only changes the text and
     * leaves visibility as it was, and other types hide the view but keep its space. With data, or
     * before any adapter exists, the view is GONE.
     */
    private void updateStatusView() {
        if ( statusView == null )
            return;
        if(adapter!=null && adapter.sections.size()==0){
            // The action button shows outside pick mode by default; the GROUPS branch then hides
            // it again.
            statusView.setActionButtonVisible(pickMode==false);
            if(groupType == GroupType.GROUPS) {
                statusView.setStatusText(getResources().getString(R.string.not_exists_any_struct));
                statusView.setActionButtonVisible(false);
                statusView.setVisibility(View.VISIBLE);
            }
            else if(groupType == GroupType.DISCUSSION){
                statusView.setActionButtonText(getResources().getString(R.string.create_discussion));
                statusView.setAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserPickerActivity.launchFromFragment(GroupFragment.this, REQUEST_CREATE_DISCUSSION, "", false, 0, 100);
                    }
                });
                statusView.setStatusText(getResources().getString(R.string.not_exists_any_discussion));
                statusView.setVisibility(View.VISIBLE);
            }
            else if ( pickMode ) {
                statusView.setStatusText(getResources().getString(R.string.empty_informations));
            }
            else {
                statusView.setVisibility(View.INVISIBLE);
            }
        }else{
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * onEnter and onExit do no work in this fragment.
     */
    @Override
    public final void onEnter() {
    }

    @Override
    public final void onExit() {
    }
}
