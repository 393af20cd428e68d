/*
 * Shows contacts, a blacklist or one team's members as an expandable list of titled sections, with
 * an index slider that jumps to a section by its leading letters. onCreateView reads the mode
 * arguments, adds optional header rows and calls refreshList; once the core service is connected,
 * refreshList creates the inner SectionAdapter. Every adapter notifyDataSetChanged rebuilds all
 * sections with getSections, then expandAllGroups re-expands them and rewrites the slider. The
 * fragment's mode flags and team are shared with the adapter and decide which sections are built:
 * team (by org group or by letter), blacklist, or friends with starred, quick-entry and optional
 * "@all" sections. Taps go to a picker in select mode and open chat or profile screens otherwise;
 * in team mode, a long press gives owners and managers a member-management menu.
 */
package com.beltatra.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.UserInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.listener.ScrollStateListener;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.LetterGroup;
import com.beltatra.model.Message2;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.ContactManager;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.TeamManager;
import com.beltatra.service.CoreService;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.IndexSliderBar;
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
 * 联系人列表 fragment
 */
public class IndexesUsersFragment extends BaseFragment implements ScrollStateListener {

    // fragment参数
    public static String ARG_SHOW_HEADER = "SHOW_HEADER";
    /**
     * Argument keys that onCreateView reads with getBoolean and a default of false; STRUCTURES and
     * TEAMS only add rows inside the SHOW_HEADER block, so they have no effect unless SHOW_HEADER
     * is also true.
     */
    public static String ARG_SHOW_STRUCTURES = "SHOW_STRUCTURES";
    public static String ARG_SHOW_TEAMS = "SHOW_TEAMS";
    public static String ARG_BLACKLIST = "BLACKLIST";

    /**
     * 联系人列表组的信息 tree view
     */
    private IOSTreeView treeView;
    /**
     * Its labels come from section titles in expandAllGroups; it is made INVISIBLE when there are
     * fewer than two indexes.
     */
    private IndexSliderBar indexSlider;

    /**
     * 如果列表组为空，提醒用户
     */
    private BlankStatusActionView statusView;

    /**
     * Titles of the starred and quick-entry sections; the sort comparator maps them to "!" and " "
     * so they land before the letter sections.
     */
    private static final String STAR = "✩  星标好友";
    private static final String TOP = "↑";
    /**
     * Index label length in team mode: "Dev Team" gives "De" and "#" gives "#". Outside team mode
     * the label is always one character.
     */
    private static int maxIndexLength = 2;

    /**
     * Stays null until refreshList runs with a connected core service; onCreateView resets it so a
     * new view gets a new adapter.
     */
    SectionAdapter adapter;
    /**
     * Set from ARG_BLACKLIST; switches getSections to the blacklist group and gives rows a delete
     * button.
     */
    private boolean blacklistMode = false;
    /**
     * Set from ARG_SHOW_HEADER; when false, newContactsItem is never created, so badge updates do
     * nothing.
     */
    private boolean showTreeHeader ;
    private boolean showStructures;
    private boolean showTeams;
    /**
     * Only read in team mode: true builds one section per org subgroup, false builds letter
     * sections.
     */
    private boolean groupMode = false;
    /**
     * Public flags and team set directly by the host; getSections and the long-press menu both
     * read them, so set them before the adapter is built.
     */
    public boolean teamMode;
    public Team team;
    /**
     * In select mode, row taps toggle picking through picker instead of opening screens.
     */
    public boolean selectMode = false;

    /**
     * The "new contacts" header row; its badge is refreshed by updateNewContactsBadge.
     */
    private ListItemSingleLineTextView newContactsItem;
    public UserPickerActivity.UserPickListener picker;
    /**
     * When true, getSections puts a section with an empty title and the special "all members" user
     * at position 0, after sorting.
     */
    public boolean atAllEnabled = false;

    /**
     * Gates the TOP quick-entry section; when false, rows also hide user state (see getChildView).
     */
    public boolean showQuickEntry = true;

    private boolean isAtAllEnabled() {
        return atAllEnabled;
    }

    private void enableAtAll() {
        atAllEnabled = true;
    }

    private UserPickerActivity.UserPickListener getPicker() {
        return picker;
    }

    private void setPicker(UserPickerActivity.UserPickListener picker) {
        this.picker = picker;
    }

    private boolean isGroupMode() {
        return groupMode;
    }

    /**
     * Rebuilds only once an adapter exists; before that, the flag is just stored and used when the
     * adapter is first built.
     */
    private void setGroupMode(boolean groupMode) {
        this.groupMode = groupMode;

        if (adapter != null)
            refreshList();
    }

    /**
     * Only re-runs the section build through the adapter. It registers nothing and does nothing
     * before the adapter exists.
     */
    public void registerReceiver2() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void enableSelectMode() {
        selectMode = true;
    }

    private void setQuickEntryShown(boolean value) {
        showQuickEntry = value;
    }

    private boolean isTeamMode() {
        return teamMode;
    }

    private void enableTeamMode() {
        teamMode = true;
    }

    private Team getTeam() {
        return team;
    }

    /**
     * refreshList does not touch the adapter until the core service is connected, so setting a
     * team early only stores it for the first build.
     */
    private void setTeam(Team mTeam) {
        this.team = mTeam;
        refreshList();
    }

    /**
     * The five actions routed to onBroadcastReceived: contact, status and team-member data
     * readiness, plus app badges.
     */
    @Override
    protected void addFilterActions(IntentFilter filter) {
        filter.addAction(BroadcastActions.companyReady());
        filter.addAction(BroadcastActions.friendReady());
        filter.addAction(BroadcastActions.statusReady());
        filter.addAction(BroadcastActions.teamMemberReady());
        filter.addAction(BroadcastActions.appsBadgesReady());
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        // Team-member updates for another team, or any that arrive while team is null, are
        // dropped. For example, an extra id of 12 with team id 15 returns here, and a missing
        // extra reads as 0.
        if (intent.getAction().endsWith(BroadcastActions.teamMemberReady())) {
            if (team == null
                    || intent.getLongExtra(BroadcastActions.teamId(), 0) != team
                    .getId())
                return;
        }

        // A badge update only repaints the header badge; every other accepted action goes to
        // scheduleLoad for a full reload.
        if (intent.getAction().equals(BroadcastActions.appsBadgesReady()))
            updateNewContactsBadge();
        else
            scheduleLoad();
    }

    @Override
    protected void clearData() {

    }

    /**
     * The adapter's notifyDataSetChanged rebuilds every section, so this re-reads all contact data
     * and then refreshes the badge.
     */
    @Override
    protected void onDataChanged() {
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
        updateNewContactsBadge();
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
     * The first adapter can only be built after the service connects; if the view is not inflated
     * yet, onCreateView's own refreshList builds it later.
     */
    @Override
    public void onServiceConnected2(CoreService.CoreBinder binder) {
        super.onServiceConnected2(binder);

        if (treeView != null) {
            refreshList();
        }else {
            updateEmptyState();
        }
    }

    @Override
    public void onServiceDisconnected2() {
        super.onServiceDisconnected2();
    }

    // user list
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.fragment_indexes_users,
                container, false);

        // The slider shows the touched index in the label TextView passed here.
        indexSlider = baseView.findViewById(R.id.tree_view_index_users_slider);
        indexSlider
                .setTextView((TextView) baseView
                        .findViewById(R.id.text_indexes_label));
        // Linear scan that selects the first section whose leading getIndexLength characters match
        // the touched index, ignoring case. Touching "b" selects the first section titled "B...",
        // and later matches are never reached.
        indexSlider
                .setOnTouchingLetterChangedListener(new IndexSliderBar.OnTouchingLetterChangedListener() {
                    @Override
                    public void onTouchingLetterChanged(String index) {
                        if (adapter == null)
                            return;
                        int gcount = adapter.getGroupCount();
                        for (int i = 0; i < gcount; i++) {
                            SectionAdapter.Section s = adapter.getGroup(i);
                            if (s.title.substring(0, getIndexLength(s))
                                    .equalsIgnoreCase(index)) {
                                treeView.setSelectedGroup(i);
                                break;
                            }
                        }
                    }
                });

        treeView = baseView
                .findViewById(R.id.tree_view_index_users);
        // The list gets a ListSectionView as the floating header view, which configureTreeHeader
        // retitles as the list scrolls.
        treeView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        treeView.setHeaderView(new ListSectionView(getActivity()
                .getBaseContext()));

        // hidden the group header indicator
        treeView.setGroupIndicator(null);
        // Row taps go to onChildItemClick; returning true consumes the click. Every child view is
        // a ListItemView, so the cast holds.
        treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                onChildItemClick((ListItemView) v, groupPosition, childPosition);
                return true;
            }
        });

        // This listener only acts in team mode; in other modes it returns false and the long press
        // is not consumed.
        treeView.setOnItemLongClickListener(onItemLongClickListener);

        statusView = (BlankStatusActionView) baseView
                .findViewById(R.id.view_status);
        // Starts hidden; updateEmptyState shows it when the selected mode has no sections.
        statusView.setVisibility(View.GONE);

        // Without arguments, every flag keeps its field value, so the header rows and blacklist
        // mode are off.
        if (getArguments() != null) {
            blacklistMode = this.getArguments().getBoolean(ARG_BLACKLIST,
                    false);
            showTreeHeader = this.getArguments().getBoolean(ARG_SHOW_HEADER,
                    false);
            showStructures = this.getArguments().getBoolean(ARG_SHOW_STRUCTURES,
                    false);
            showTeams = this.getArguments().getBoolean(ARG_SHOW_TEAMS, false);

        }

        // Header rows are added to treeView here, before refreshList sets the adapter at the end
        // of this method.
        if (showTreeHeader) {
            newContactsItem = new ListItemSingleLineTextView(getActivity());
            newContactsItem.showForward();
            newContactsItem.getIconImage().setImageResource(
                    R.drawable.ic_add_yellow);
            newContactsItem.getTextView().setText(
                    getActivity().getString(R.string.new_contacts));
            newContactsItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the app with id 197 and clears that app's unread count;
                    // updateNewContactsBadge reads the badge from the same id.
                    WeexLauncher.openEx(getActivity(),
                            ((IMClientApplication) getActivity()
                                    .getApplication()).getAppManager().getApp(
                                    197), null, null, null, true, false);
                    ((IMClientApplication) getActivity().getApplication())
                            .getMessageManager().clearUnread(
                            Message2.ChatKind.APP_MESSAGE, 197);
                }
            });
            treeView.addHeaderView(newContactsItem);

            if (showStructures) {
                ListItemSingleLineTextView item = new ListItemSingleLineTextView(
                        getActivity());
                item.getIconImage().setImageResource(
                        R.drawable.icon_addressbook_structure_friends);
                item.getTextView().setText(
                        getActivity().getString(
                                R.string.address_book_structure_friends));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddressBookContainerActivity.launchPage(getActivity(), AddressBookContainerActivity.PageType.STRUCTURE_USERS);
                    }
                });
                treeView.addHeaderView(item);
            }

            if (showTeams) {
                ListItemSingleLineTextView item = new ListItemSingleLineTextView(
                        getActivity());
                item.getIconImage().setImageResource(
                        R.drawable.icon_addressbook_teams);
                item.getTextView().setText(
                        getActivity().getString(
                                R.string.address_book_teams_and_discussions));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddressBookContainerActivity.launchPage(getActivity(), AddressBookContainerActivity.PageType.ALL_TEAMS);
                    }
                });
                treeView.addHeaderView(item);
            }
            // Sets the initial badge; later changes arrive through appsBadgesReady broadcasts and
            // onDataChanged.
            updateNewContactsBadge();
        }

        new StringBuilder("onCreateView binder = ").append(coreService)
                .append(" needTreeViewHeader = ").append(showTreeHeader);
        DebugLog.d();
        // Clearing the reference makes refreshList build a new adapter for the newly inflated
        // treeView rather than refresh one bound to an old view.
        adapter = null;
        refreshList();
        return baseView;
    }

    /**
     * Guards run in order: team mode, a team is set, the team is not a discussion, the row is a
     * ListItemView, the current user is owner or manager, and the target is neither the owner nor
     * (for a non-owner) another manager. Any failed guard returns false.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            if (!teamMode)
                return false;

            if (team == null)
                return false;

            IMClientApplication app = (IMClientApplication) getActivity().getApplication();

            if (TeamManager.isDiscussion(team))
                return false;

            if (!(view instanceof ListItemView))
                return false;
            ListItemView itemview = (ListItemView) view;

            final Contact user = itemview.getUser();
            // A row without a user goes on only when the row carries this same team instance.
            if (user == null) {
                if (itemview.getTeam() != team)
                    return false;
            }

            // The double negation means "team owner equals current user id".
            boolean isOwner = !(team.getOwner() != IMClientApplication.getLoginInformation().getCurrentUser().userId);

            // 群主也拥有管理员权限
            boolean isManager = isOwner || !(team.getManagerList() == null || team
                    .getManagerList().indexOf(
                            IMClientApplication.getLoginInformation().getCurrentUser().userId) < 0);
            if (!isOwner && !isManager)
                return false;

            boolean isSelfOwner = !(team.getOwner() != user.userId);
            boolean isSelfManager = !(team.getManagerList() == null || team
                    .getManagerList().indexOf(user.userId) < 0);
            boolean isSelfGag = !(team.getGagList() == null || team.getGagList()
                    .indexOf(user.userId) < 0);

            // The owner can never be managed, and only the owner may act on a manager.
            if (isSelfOwner)
                return false;
            if (isSelfManager && !isOwner)
                return false;

            // Menu by case. Owner on an ORG or DISABLE team: a manager target gets [remove
            // manager], anyone else gets [add manager, mute or unmute]. Owner on other teams: the
            // same items with "remove member" first. A non-owner manager gets [mute or unmute] on
            // ORG or DISABLE teams, otherwise [remove member, mute or unmute].
            String[] items = null;
            if (isOwner && !isSelfOwner) {
                if (team.getType() == Team.TeamType.ORG
                        || team.getType() == Team.TeamType.DISABLE)
                    if (isSelfManager)
                        items = new String[]{
                                getActivity()
                                        .getString(
                                                isSelfManager ? R.string.remove_manager_from_team
                                                        : R.string.add_manager_from_team),};
                    else
                        items = new String[]{
                                getActivity()
                                        .getString(
                                                isSelfManager ? R.string.remove_manager_from_team
                                                        : R.string.add_manager_from_team),
                                getActivity().getString(
                                        isSelfGag ? R.string.un_mute_somebody_in_team
                                                : R.string.mute_somebody_in_team),};
                else {
                    if (isSelfManager)
                        items = new String[]{
                            getActivity().getString(R.string.remove_user_from_team),
                                getActivity()
                                        .getString(
                                                isSelfManager ? R.string.remove_manager_from_team
                                                        : R.string.add_manager_from_team),};
                    else
                        items = new String[]{
                                getActivity().getString(R.string.remove_user_from_team),
                                getActivity()
                                        .getString(
                                                isSelfManager ? R.string.remove_manager_from_team
                                                        : R.string.add_manager_from_team),
                                getActivity().getString(
                                        isSelfGag ? R.string.un_mute_somebody_in_team
                                                : R.string.mute_somebody_in_team),};
                }
            } else {
                if (team.getType() == Team.TeamType.ORG
                        || team.getType() == Team.TeamType.DISABLE)
                    items = new String[]{getActivity()
                            .getString(
                                    isSelfGag ? R.string.un_mute_somebody_in_team
                                            : R.string.mute_somebody_in_team),};
                else
                    items = new String[]{
                            getActivity().getString(R.string.remove_user_from_team),
                            getActivity().getString(
                                    isSelfGag ? R.string.un_mute_somebody_in_team
                                            : R.string.mute_somebody_in_team),};

            }

            // Final copy so the click handler can map the tapped index back to its label.
            final String[] menuItems = items;

            // The handler matches the tapped label text rather than its index, because the index
            // of each action differs between the menu layouts above.
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setNegativeButton(getActivity().getString(R.string.button_cancel), null)
                    .setTitle(R.string.manage_team_members).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Roles are computed again from the team at tap time, so any change to the
                    // owner, manager or gag lists after the menu opened is seen before acting.
                    boolean owner = !(team.getOwner() != IMClientApplication.getLoginInformation().getCurrentUser().userId);

                    boolean manager = owner || !(team.getManagerList() == null || team
                            .getManagerList().indexOf(
                                    IMClientApplication.getLoginInformation().getCurrentUser().userId) < 0);

                    boolean selfOwner = !(team.getOwner() != user.userId);
                    boolean selfManager = !(team.getManagerList() == null || team
                            .getManagerList().indexOf(user.userId) < 0);
                    boolean selfGag = !(team.getGagList() == null || team
                            .getGagList().indexOf(user.userId) < 0);

                    if (selfOwner)
                        return;
                    if (selfManager && !owner)
                        return;

                    // Removing a member asks for confirmation first; only the positive button
                    // calls kickMember, and the outcome is only shown as a toast.
                    if (menuItems[which].equals(getActivity().getString(
                            R.string.remove_user_from_team))) {

                        if (!owner && !manager)
                            return;

                        AlertDialog after = new AlertDialog.Builder(getActivity())
                                .create();
                        after.setTitle(getActivity()
                                .getResources()
                                .getString(R.string.title_hint));
                        after.setMessage(getActivity().getString(R.string.remove_user_from_team)+"?");
                        after.setButton(AlertDialog.BUTTON_POSITIVE,
                                getActivity().getResources()
                                        .getString(R.string.button_ok),
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {

                                        IMClientApplication.getTeamManager()
                                                .kickMember(
                                                        team,
                                                        user,
                                                        new ApiHelper.ResultCallback() {
                                                            @Override
                                                            public boolean onResult(
                                                                    boolean succ, int error,
                                                                    JSONObject result) {
                                                                if (!succ)
                                                                    Toast.makeText(
                                                                            getActivity(),
                                                                            getString(R.string.remove_user_from_team_fail),
                                                                            Toast.LENGTH_LONG)
                                                                            .show();
                                                                else
                                                                    Toast.makeText(
                                                                            getActivity(),
                                                                            getString(R.string.remove_user_from_team_ok),
                                                                            Toast.LENGTH_LONG)
                                                                            .show();
                                                                return true;
                                                            }

                                                        });
                                    }
                                });
                        after.setButton(AlertDialog.BUTTON_NEGATIVE,
                                getActivity().getResources()
                                        .getString(R.string.button_cancel),
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {

                                    }
                                });
                        after.setIcon(android.R.drawable.ic_dialog_info);
                        after.show();
                    } else if (menuItems[which].equals(getActivity().getString(
                            R.string.remove_manager_from_team))
                            || menuItems[which].equals(getActivity().getString(
                            R.string.add_manager_from_team))) {

                        // Only the owner may change manager status; the target's current manager
                        // flag picks cancelAdmin or setAdmin.
                        if (!owner)
                            return;

                        if (selfManager)
                            IMClientApplication
                                    .getTeamManager()
                                    .cancelAdmin(
                                            team,
                                            user,
                                            new ApiHelper.ResultCallback() {
                                                @Override
                                                public boolean onResult(
                                                        boolean succ, int error, JSONObject result) {
                                                    if (!succ)
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.remove_manager_from_team_fail),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    else
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.remove_manager_from_team_ok),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    return true;
                                                }

                                            });
                        else
                            IMClientApplication
                                    .getTeamManager()
                                    .setAdmin(
                                            team,
                                            user,
                                            new ApiHelper.ResultCallback() {
                                                @Override
                                                public boolean onResult(
                                                        boolean succ, int error, JSONObject result) {
                                                    if (!succ)
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.add_manager_from_team_fail),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    else
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.add_manager_from_team_ok),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    return true;
                                                }

                                            });
                    } else if (menuItems[which].equals(getActivity().getString(
                            R.string.mute_somebody_in_team))) {
                        // Muting is sent only if the target is not already gagged, and unmuting
                        // below only if they are, so a stale label does nothing.
                        if (!selfGag)
                            IMClientApplication
                                    .getTeamManager()
                                    .gagMember(
                                            team,
                                            user,
                                            new ApiHelper.ResultCallback() {
                                                @Override
                                                public boolean onResult(
                                                        boolean succ, int error, JSONObject result) {
                                                    if (!succ)
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.add_mute_from_team_fail),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    else
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.add_mute_from_team_ok),
                                                                Toast.LENGTH_LONG).show();
                                                    return true;
                                                }

                                            });
                    } else if (menuItems[which].equals(getActivity().getString(
                            R.string.un_mute_somebody_in_team))) {
                        if (selfGag)
                            IMClientApplication
                                    .getTeamManager()
                                    .ungagMember(
                                            team,
                                            user,
                                            new ApiHelper.ResultCallback() {
                                                @Override
                                                public boolean onResult(
                                                        boolean succ, int error, JSONObject result) {
                                                    if (!succ)
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.remove_mute_from_team_fail),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    else
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.remove_mute_from_team_ok),
                                                                Toast.LENGTH_LONG).show();
                                                    return true;
                                                }

                                            });
                    }


                }
            }).create();

            // The menu dialog is placed at the bottom of the window.
            alert.getWindow().setGravity(Gravity.BOTTOM);

            alert.show();

            // Returning true consumes the long press so no click follows it.
            return true;
        }
    };

    /**
     * In select mode the tap toggles the row: unpicking always succeeds, but picking only marks
     * the row when picker.onUserPicked returns true. The list is then rebuilt so every row shows
     * the picker's state again. Otherwise the device pseudo-user opens a chat and anyone else
     * opens a profile with the current team, which may be null.
     */
    private void onChildItemClick(ListItemView item, int groupPosition,
                                  int childPosition) {
        final Contact child = adapter.getChild(groupPosition,
                childPosition);
        if (selectMode) {

            if (picker != null) {
                if (item.chosen) {
                    picker.onUserUnpicked(child.userId);
                    item.setChoose(false);
                } else {
                    if (picker.onUserPicked(child.userId))
                        item.setChoose(true);
                }

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            return;
        }

        if (child.userId == ContactManager.MY_DEVICE_USER_ID) {
            ChatActivity.start(getActivity(), child);
        } else {
            UserInfoActivity.startFromTeamUser(getActivity(), child,
                    team);
        }
    }

    /**
     * Wired to the blacklist row's delete button. Calls removeBlacklist for the row's user, reports
     * success or failure with a toast, then rebuilds the list.
     */
    private void openChildChat(int groupPosition, int childPosition) {
        // Positions were captured when the row was bound; getChild loads the contact for the
        // member id stored at those positions.
        Contact user = adapter.getChild(groupPosition,
                childPosition);
        getActivity().getApplication();
        IMClientApplication.getContactManager().removeBlacklist(user,
                new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean succ, int error, JSONObject result) {
                        if (!succ)
                            Toast.makeText(getActivity(),
                                    getString(R.string.operation_fail),
                                    Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getActivity(),
                                    getString(R.string.operation_ok),
                                    Toast.LENGTH_LONG).show();
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                });
    }

    /**
     * Outside team mode, labels are one character because every section title starts with a single
     * letter, "#" or a symbol.
     */
    private int getIndexLength(SectionAdapter.Section section) {

        if (teamMode) {
            if (section.title.length() >= maxIndexLength)
                return maxIndexLength;
            else
                return section.title.length();
        } else
            return 1;
    }

    /**
     * Without a header row there is nothing to update; if the app is not found, the badge is
     * cleared to an empty string.
     */
    private void updateNewContactsBadge() {
        if (newContactsItem == null)
            return;

        AppInfo app2 = ((IMClientApplication) getActivity().getApplication())
                .getAppManager().getApp(197);

        if (app2 != null) {
            newContactsItem.setBadge(((IMClientApplication) getActivity()
                    .getApplication()).getAppManager().getBadge(app2));
        } else {
            newContactsItem.setBadge("");
        }
    }

    /**
     * Builds the same header rows as onCreateView, but the structure and team rows depend only on
     * their own flags here; treeView must already exist, and newContactsItem is replaced.
     */
    private void addHeaderItems() {
        newContactsItem = new ListItemSingleLineTextView(getActivity());
        newContactsItem.showForward();
        newContactsItem.getIconImage().setImageResource(
                R.drawable.ic_add_yellow);
        newContactsItem.getTextView().setText(
                getActivity().getString(R.string.new_contacts));
        newContactsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeexLauncher.openEx(getActivity(),
                        ((IMClientApplication) getActivity()
                                .getApplication()).getAppManager().getApp(
                                197), null, null, null, true, false);
                ((IMClientApplication) getActivity().getApplication())
                        .getMessageManager().clearUnread(
                        Message2.ChatKind.APP_MESSAGE, 197);
            }
        });
        treeView.addHeaderView(newContactsItem);

        if (showStructures) {
            ListItemSingleLineTextView item = new ListItemSingleLineTextView(
                    getActivity());
            item.getIconImage().setImageResource(
                    R.drawable.icon_addressbook_structure_friends);
            item.getTextView().setText(
                    getActivity().getString(
                            R.string.address_book_structure_friends));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddressBookContainerActivity.launchPage(getActivity(), AddressBookContainerActivity.PageType.STRUCTURE_USERS);
                }
            });
            treeView.addHeaderView(item);
        }

        if (showTeams) {
            ListItemSingleLineTextView item = new ListItemSingleLineTextView(
                    getActivity());
            item.getIconImage().setImageResource(
                    R.drawable.icon_addressbook_teams);
            item.getTextView().setText(
                    getActivity().getString(
                            R.string.address_book_teams_and_discussions));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddressBookContainerActivity.launchPage(getActivity(), AddressBookContainerActivity.PageType.ALL_TEAMS);
                }
            });
            treeView.addHeaderView(item);
        }
        updateNewContactsBadge();
    }

    /**
     * Holds the sections of the current mode and serves them as groups; each child is a member id
     * that is turned into a Contact when asked. getSections rebuilds the whole list on
     * construction, in setContacts and on every notifyDataSetChanged, reading the fragment's flags
     * and team.
     */
    public class SectionAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter, Serializable {

        /**
         * One list group: title is shown in the header and slider; group is set only by the team
         * org-group path; members holds user ids in the order they were added.
         */
        private final class Section {

            String title;
            OrgGroup group;
            ArrayList<Long> members = new ArrayList<Long>();
        }

        private Context context;
        private ArrayList<Section> sections = new ArrayList<>();
        private ContactManager contacts;
        /**
         * Used as a set of user ids already placed (values stay null), so each user lands in one
         * section across the starred, friends and custom-group passes; it is cleared on every
         * rebuild.
         */
        private LongSparseArray<Contact> users = new LongSparseArray<>();

        /**
         * Sections are built at once, so the fragment's mode flags and team must already be set.
         */
        public SectionAdapter(ContactManager contacts, Context c) {
            context = c;
            this.contacts = contacts;
            getSections();
        }

        public ContactManager getContacts() {
            return contacts;
        }

        /**
         * Rebuilds sections without notifying the view; refreshList calls notifyDataSetChanged
         * right after.
         */
        public void setContacts(ContactManager value) {
            contacts = value;
            getSections();
        }

        private void getSectionByTeam() {
            if (team == null || team.getMemberList() == null)
                return;

            if (groupMode)
                getTeamSectionByGroup();
            else
                getTeamSectionByLetter();
        }

        /**
         * One section per direct subgroup, in the team's order, titled with the subgroup name and
         * holding only its direct users. The root group's own users follow under "#". For example,
         * subgroups [Dev, Ops] and two root users give [Dev, Ops, #]. getSections does not sort
         * this layout.
         */
        private void getTeamSectionByGroup() {
            OrgGroup group = team.getUserGroup();
            getActivity().getApplication();
            for (int i = 0; i < group.getGroups().size(); i++) {
                OrgGroup g = group.getGroups().get(i);
                Section section = new Section();
                section.title = g.getName();
                section.group = g;
                sections.add(section);

                for (int j = 0; j < g.getUsers().size(); j++) {
                    section.members.add(g.getUsers().get(j));
                }
            }

            // 不属于任何子分组的成员
            if (group.getUsers().size() > 0) {
                Section section = new Section();
                section.title = "#";
                section.group = group;
                sections.add(section);
                for (int j = 0; j < group.getUsers().size(); j++) {
                    section.members.add(group.getUsers().get(j));
                }
            }
        }

        /**
         * Letter grouping comes from the team itself; each member list is cloned so the section
         * does not share the team's list.
         */
        private void getTeamSectionByLetter() {
            List<LetterGroup> groups = team.getLetterSections(context.getApplicationContext());
            for (LetterGroup group : groups) {
                Section section = new Section();
                section.title = group.getLetter();
                section.members = (ArrayList<Long>) group.getUsers()
                        .clone();
                sections.add(section);
            }
        }

        /**
         * Walks the group depth-first and files each unseen user under an uppercase initial. The
         * initial comes from the sort pinyin, or from the display name when the pinyin is empty,
         * or is "#" when both are empty. Anything outside A–Z becomes "#": pinyin "zhang" gives
         * "Z", and a display name "3M" with no pinyin gives "#". Sections are found by a linear
         * title search or appended, and getSections sorts them afterwards.
         */
        private void getSectionByUserGroup(OrgGroup group) {

            for (Long uid : group.getUsers()) {
                Contact user = OnlineUserManager.getInstance().loadUser(uid, true, true);
                // Skips users already placed; a starred friend stays only in the starred section
                // because that pass marks it first.
                if (!(users.indexOfKey(user.userId) < 0))
                    continue;
                users.put(user.userId, null);

                String label = "#";
                if (user.getSortPinyin() == null || user.getSortPinyin().length() == 0) {
                    if (user.getDisplayName() != null && user.getDisplayName().length() != 0)
                        label = user.getDisplayName().substring(0, 1)
                                .toUpperCase();
                } else
                    label = user.getSortPinyin()
                            .substring(0, 1).toUpperCase();

                if (label.charAt(0) < 'A' || label.charAt(0) > 'Z')
                    label = "#";

                Section section = null;
                boolean found = false;
                for (int j = 0; j < sections.size(); j++) {
                    section = sections.get(j);
                    if (section.title.equals(label)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    section = new Section();
                    section.title = label;
                    sections.add(section);
                }

                if (section.members.contains(user.userId))
                    continue;

                section.members.add(user.userId);
            }

            for (int i = 0; i < group.getGroups().size(); i++) {
                OrgGroup g = group.getGroups().get(i);
                getSectionByUserGroup(g);
            }
        }

        /**
         * Build order outside team mode: starred, quick entry, friends, then each custom group,
         * with the blacklist group alone in blacklist mode. The seen-set gives earlier passes
         * priority.
         */
        private void getSections() {
            sections.clear();
            users.clear();

            if (teamMode) {
                getSectionByTeam();
            } else {
                if (blacklistMode) {
                    getSectionByUserGroup(contacts.blacklist);

                } else {
                    // Blacklisted starred users are skipped here and are not marked as seen.
                    if (contacts.starred.getCount() > 0) {
                        Section section = new Section();
                        section.title = STAR;
                        section.group = null;
                        sections.add(section);

                        for (Long uid : contacts.starred
                                .getUsers()) {
                            Contact user = OnlineUserManager.getInstance().loadUser(uid, true, true);
                            if (!(users.indexOfKey(user.userId) < 0))
                                continue;

                            if (contacts.isBlacklisted(user))
                                continue;

                            users.put(user.userId, null);
                            section.members.add(user.userId);
                        }
                    }

                    // The quick-entry section holds only the device pseudo-user, which is not
                    // added to the seen-set.
                    if (showQuickEntry && AppConfig.isShowComputerDevice(getActivity().getApplicationContext())) {
                        Section section = new Section();
                        section.title = TOP;
                        section.group = null;
                        sections.add(section);
                        Contact user = ((IMClientApplication) getActivity()
                                .getApplication()).getOnlineUserManager()
								.loadUser(ContactManager.MY_DEVICE_USER_ID, true, true);
                        section.members.add(user.userId);
                    }

                    getSectionByUserGroup(contacts.friends);

                    for (int i = 0; i < contacts.customGroups.size(); i++)
                        getSectionByUserGroup(contacts.customGroups
                                .get(i));

                }
            }

            // Team org-group sections keep their group order. Every other layout is sorted after
            // mapping "#" to "_", TOP to " " and STAR to "!", so [#, B, A, STAR, TOP] becomes
            // [TOP, STAR, A, B, #].
            try {
                if (teamMode && groupMode) {

                } else {
                    Collections.sort(sections,
                            new Comparator<Section>() {
                                @Override
                                public int compare(Section s1, Section s2) {
                                    String title1 = s1.title;
                                    String title2 = s2.title;

                                    if (title1.equals("#"))
                                        title1 = "_";
                                    if (title2.equals("#"))
                                        title2 = "_";

                                    if (title1.equals(TOP))
                                        title1 = " ";
                                    if (title2.equals(TOP))
                                        title2 = " ";

                                    if (title1.equals(STAR))
                                        title1 = "!";
                                    if (title2.equals(STAR))
                                        title2 = "!";

                                    return title1.compareTo(title2);
                                }
                            });

                }
            } finally {
                // "@所有人" 条目总是放在最前面
                if (atAllEnabled) {
                    Section section = new Section();
                    section.title = "";
                    section.group = null;
                    sections.add(0, section);

                    IMClientApplication app = (IMClientApplication) getActivity().getApplication();

                    Contact user = ((IMClientApplication) getActivity()
                            .getApplication()).getOnlineUserManager().loadUser(
                            ContactManager.SPECIAL_USER_ID, true, true);
                    user.setName(app
                            .getString(R.string.at_all_team_members));

                    section.members.add(user.userId);
                }
            }

        }

        /**
         * Sections are rebuilt before super so the view reads the new counts; the groups are then
         * re-expanded and the slider rewritten.
         */
        @Override
        public void notifyDataSetChanged() {
            getSections();
            super.notifyDataSetChanged();
            expandAllGroups();
        }

        /**
         * Loads the contact for the stored id on every call; a negative group position returns
         * null.
         */
        @Override
        public Contact getChild(int groupPosition, int childPosition) {
            if (groupPosition < 0)
                return null;

            Contact result = ((IMClientApplication) getActivity()
                    .getApplication()).getOnlineUserManager().loadUser(
                    sections.get(groupPosition).members
                            .get(childPosition), true, true);

            return result;
        }

        /**
         * Returns the member id without loading a contact, or 0 for a negative group; the picker
         * methods use this.
         */
        public Long getRealChildId(int groupPosition, int childPosition) {
            if (groupPosition < 0)
                return new Long(0);

            return sections.get(groupPosition).members
                    .get(childPosition);
        }

        /**
         * The id comes from the position, not the user: group 2, child 5 gives 2*31+5 = 67.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {

            return groupPosition * 31 + childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition < 0)
                return 0;

            return sections.get(groupPosition).members
                    .size();
        }

        @Override
        public Section getGroup(int groupPosition) {
            return sections.get(groupPosition);
        }

        /**
         * Every count query also refreshes the empty-state view, so it follows each rebuild.
         */
        @Override
        public int getGroupCount() {
            updateEmptyState();
            return sections.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getChildView(final int groupPosition,
                                 final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            // The blacklist flag and right padding are fixed when a view is created; the right
            // padding follows the slider's visibility at that moment. Reused views are only
            // rebound below.
            if (convertView == null) {
                convertView = new ListItemView(context, blacklistMode);
                ((ListItemView) convertView)
                        .setShowRightSpace(indexSlider.getVisibility() == View.VISIBLE);

                if (blacklistMode)
                    ((ListItemView) convertView)
                            .setTextDeleteButtonTitle(getString(R.string.remove_user_from_black_list));
            }

            // State display is hidden in team mode or when quick entry is off; in select mode the
            // check mark comes from the picker on every bind.
            final Contact user = getChild(groupPosition, childPosition);
            ((ListItemView) convertView).setDontShowUserState(teamMode || !showQuickEntry);
            ((ListItemView) convertView).setUser(user, team, getGroup(groupPosition).group);
            if (selectMode && picker != null)
                ((ListItemView) convertView).setChoose(picker.isUserPicked(user.userId));

            final View itemView = convertView;

            // Blacklist rows get their own delete and tap listeners holding this bind's positions,
            // because these rows route clicks themselves.
            if (blacklistMode) {
                ListItemView item = (ListItemView) convertView;
                item.setOnClickDeleteListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChildChat(groupPosition, childPosition);
                    }
                });
                item.setOnClickItemListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onChildItemClick((ListItemView) itemView, groupPosition, childPosition);
                    }
                });
            }
            getClass().getName();
            new StringBuilder("getChildView groupPosition = ").append(groupPosition)
                    .append(", childPosition = ").append(childPosition);
            DebugLog.d();
            return convertView;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = new ListSectionView(context);

            // Group headers show the section title; for the "@all" section that title is empty.
            Section section = getGroup(groupPosition);

            ((ListSectionView) convertView).setTitle(section.title);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        // 0: 隐藏悬浮组头, 1: 显示, 2: 被下一组推上去
        @Override
        public int getTreeHeaderState(int groupPosition, int childPosition) {
            final int childCount = getChildrenCount(groupPosition);

            if (groupPosition < 0)
                return 0;

            if (childPosition == childCount - 1)
                return 2;
            else if (childPosition == -1
                    && !treeView.isGroupExpanded(groupPosition)) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Retitles the floating header with the section under it; a negative group is ignored.
         */
        @Override
        public void configureTreeHeader(View header, int groupPosition,
                                        int childPosition, int alpha) {
            if (groupPosition < 0)
                return;
            Section section = getGroup(groupPosition);
            ((ListSectionView) header).setTitle(section.title);
        }

        @Override
        public int getHeadViewClickStatus(int groupPosition) {
            return 0;
        }

        @Override
        public void onHeadViewClick(int groupPosition, int status) {

        }

        /**
         * The tree view's refresh request goes to the fragment's scheduleLoad.
         */
        @Override
        public void onNeedRefreshData() {
            scheduleLoad();
        }

    }

    /**
     * Expands every group so each section's rows are shown, then rebuilds the slider. Indexes come
     * from getIndexLength and captions are full titles: outside team mode, [STAR, A, #] gives
     * indexes ["✩", "A", "#"]. With fewer than two indexes the slider becomes INVISIBLE and keeps
     * its space.
     */
    private void expandAllGroups() {
        int gcount = adapter.getGroupCount();
        for (int i = 0; i < gcount; i++) {
            treeView.expandGroup(i);
        }

        if (adapter != null) {
            int gc = adapter.getGroupCount();
            String[] indexes = new String[gc];
            String[] captionIndexes = new String[gc];
            for (int i = 0; i < gc; i++) {
                IndexesUsersFragment.SectionAdapter.Section s = adapter
                        .getGroup(i);
                indexes[i] = s.title.substring(0, getIndexLength(s));
                captionIndexes[i] = s.title;
            }

            indexSlider.setIndexes(indexes);
            indexSlider.setCaptionIndexes(captionIndexes);
        }

        indexSlider
                .setVisibility(indexSlider.getIndexes().length <= 1 ? View.INVISIBLE
                        : View.VISIBLE);
    }

    /**
     * Same slider rebuild as expandAllGroups, without expanding groups.
     */
    private void updateIndexes() {
        if (adapter != null) {
            int gc = adapter.getGroupCount();
            String[] indexes = new String[gc];
            String[] captionIndexes = new String[gc];
            for (int i = 0; i < gc; i++) {
                IndexesUsersFragment.SectionAdapter.Section s = adapter
                        .getGroup(i);
                indexes[i] = s.title.substring(0, getIndexLength(s));
                captionIndexes[i] = s.title;
            }

            indexSlider.setIndexes(indexes);
            indexSlider.setCaptionIndexes(captionIndexes);
        }

        indexSlider
                .setVisibility(indexSlider.getIndexes().length <= 1 ? View.INVISIBLE
                        : View.VISIBLE);
    }

    /**
     * Nothing is built before the core service connects. Both branches create the adapter once and
     * then refresh it; outside team mode, the adapter is first switched to the application's
     * current contact manager if it has changed.
     */
    public void refreshList() {

        if (teamMode && coreService != null) {
            if (adapter == null) {
                ContactManager contactManager = ((IMClientApplication) getActivity()
                        .getApplication()).getContactManager();
                adapter = new SectionAdapter(contactManager,
                        getActivity().getBaseContext());
                treeView.setAdapter(adapter);

                expandAllGroups();
            } else {
                adapter.notifyDataSetChanged();
            }
        } else if (coreService != null) {
            if (adapter == null) {
                ContactManager contactManager = ((IMClientApplication) getActivity()
                        .getApplication()).getContactManager();
                adapter = new SectionAdapter(contactManager,
                        getActivity().getBaseContext());
                treeView.setAdapter(adapter);

                expandAllGroups();
            } else {
                if (adapter.getContacts() != ((IMClientApplication) getActivity()
                        .getApplication()).getContactManager()) {
                    adapter.setContacts(((IMClientApplication) getActivity()
                            .getApplication()).getContactManager());
                }
                adapter.notifyDataSetChanged();
            }
        }
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (statusView == null)
            return;

        if (selectMode && adapter != null
                && adapter.sections.size() == 0) {
            statusView.setActionButtonVisible(false);
            statusView.setStatusText(getResources().getString(R.string.not_exists_any_contacts));
            statusView.setVisibility(View.VISIBLE);
            return;
        }

        if (blacklistMode && adapter != null
                && adapter.sections.size() == 0) {
            statusView.setActionButtonVisible(false);
            statusView.setStatusText(getResources().getString(R.string.empty_informations));
            statusView.setVisibility(View.VISIBLE);
        } else
            statusView.setVisibility(View.GONE);
    }

    /**
     * Picks every listed member in list order and stops at the first id the picker refuses; the
     * list is rebuilt in both cases so the marks match the picker.
     */
    @Override
    public void onEnter() {
        if (picker == null)
            return;

        if (adapter == null)
            return;

        int gcount = adapter.getGroupCount();
        for (int i = 0; i < gcount; i++) {
            int ccount = adapter.getChildrenCount(i);
            for (int j = 0; j < ccount; j++) {
                Long childId = adapter.getRealChildId(i, j);
                if (!picker.onUserPicked(childId)) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Unpicks members in order and stops early once the toolbar's picked-object list is empty,
     * then rebuilds the list.
     */
    @Override
    public void onExit() {
        if (picker == null)
            return;

        if (adapter == null)
            return;

        int gcount = adapter.getGroupCount();
        for (int i = 0; i < gcount; i++) {
            int ccount = adapter.getChildrenCount(i);
            for (int j = 0; j < ccount; j++) {
                Long childId = adapter.getRealChildId(i, j);
                picker.onUserUnpicked(childId);
                if (UserPickerToolbar.getObjects().size() == 0) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * True only when a picker exists, at least one member is listed and every listed member is
     * picked; an empty list gives false.
     */
    @Override
    public boolean canScrollUp() {
        if (picker == null)
            return false;

        if (adapter == null)
            return false;

        int count = 0;
        int gcount = adapter.getGroupCount();
        for (int i = 0; i < gcount; i++) {
            int ccount = adapter.getChildrenCount(i);
            for (int j = 0; j < ccount; j++) {
                Long childId = adapter.getRealChildId(i, j);
                count++;
                if (!picker.isUserPicked(childId))
                    return false;
            }
        }

        if (count > 0)
            return true;
        else
            return false;
    }

    /**
     * True when any section has a member; unlike canScrollUp, no picker is needed.
     */
    @Override
    public boolean canScrollDown() {
        if (adapter == null)
            return false;

        int count = 0;
        int gcount = adapter.getGroupCount();
        for (int i = 0; i < gcount; i++) {
            int ccount = adapter.getChildrenCount(i);
            count += ccount;
        }

        if (count > 0)
            return true;
        else
            return false;
    }

}
