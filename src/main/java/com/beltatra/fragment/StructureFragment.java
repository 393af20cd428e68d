/*
 * Shows an organisation structure one level at a time as a flat list of rows. A stack of levels
 * records where the user has gone, and the rows are rebuilt from the group on top of that stack,
 * or from the starting group when the stack is empty. That group is a department of currentTeam or
 * a node of the contact manager's root tree. Clicks descend into a department or team, and
 * handleBackKey pops a level, with each move reported through notifyTitle. A long press stores
 * currentUser and currentGroup for the package-level menu, confirm and callback classes, which
 * call back into the static helpers here. Arguments are read in onCreate before onCreateView
 * builds the adapter and the first rows.
 */
package com.beltatra.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.activity.AddBranchActivity;
import com.beltatra.activity.UserInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.dialog.BranchesDialog;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.listener.ScrollStateListener;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.service.CoreService;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.TeamManager;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListGroupView;
import com.beltatra.view.ListItemView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 组织架构：一层一层浏览部门和成员。没有指定组织时，从集团/关系树（或我所在的组织）开始，点开某个组织进入它的部门树；
 * 点部门进入下一层，返回键回到上一层，标题随之改变。选人时点成员勾选；组织的创建者和管理员长按成员或部门可调整、移除。
 */
public class StructureFragment extends BaseFragment implements ScrollStateListener {

    /**
     * Receives the title of the level now shown, each time the user moves into or out of a level.
     */
    public interface StructureListener {
        void onTitleChanged(String title);
    }

    /** 选人：点成员勾选或取消 */
    public boolean selectMode;
    /** 由选择器打开：不能编辑，点组织直接进入 */
    public boolean pickerMode;
    /** 当前用户可以调整当前组织的部门和成员 */
    public boolean canEdit;
    /**
     * Answers whether a user can be picked and records picks; while null, select-all, unselect-all
     * and row ticking do nothing.
     */
    public UserPickerActivity.UserPickListener picker;
    public StructureListener listener;
    /**
     * notifyTitle calls both listeners, but only once when both fields hold the same object.
     */
    public StructureListener structureListener;

    /** 长按菜单所针对的部门（成员菜单时为成员所在的部门） */
    public OrgGroup currentGroup;
    /** 长按菜单所针对的成员 */
    public Contact currentUser;
    /**
     * Team whose departments are listed; null while browsing the top tree or the list of joined
     * teams. It is changed by enter, handleBackKey, setTeamId, reloadTeams and dropGoneLevels.
     */
    public Team currentTeam;
    /**
     * Set to null in onDestroyView, so callers test it to learn whether a view exists before
     * rebuilding rows.
     */
    public IOSTreeView treeView;
    /** 最上层的组织（参数或 setTeamId 给定）；为 null 时最上层是集团/关系树或我的组织 */
    private Team rootTeam;

    private BlankStatusActionView statusView;
    private TreeAdapter adapter;
    private boolean onlyShowMyCompany;
    private boolean showRelationshipGroups;
    /**
     * Group shown while no level has been entered; 0 means the team's user group, or the root of
     * the top tree.
     */
    private long topGroupId;
    /** 进入的各层；空表示在最上层 */
    private final ArrayList<Level> levels = new ArrayList<>();
    /**
     * Holds OrgGroup, Team and Contact objects in display order; the adapter reads it by position.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    /**
     * At most one loading dialog is kept, because showLoadingDialog dismisses the old one first.
     */
    private Dialog loadingDialog;
    /**
     * Kept from the moment the long-press menu is built until a menu listener calls
     * clearActionSheet.
     */
    private ActionSheet actionSheet;

    /** 一层：某组织里的一个部门，或集团/关系树里的一个节点（team 为 null） */
    private static final class Level {
        final Team team;
        /**
         * Inside a team this is a department id; for a node of the top tree it is that node's id.
         */
        final long groupId;
        final String title;

        Level(Team team, long groupId, String title) {
            this.team = team;
            this.groupId = groupId;
            this.title = title;
        }
    }

    public StructureFragment() {
    }

    /**
     * rootTeam is only looked up when still null, so a team already set through setTeamId is not
     * replaced. Members are fetched without forcing a refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            onlyShowMyCompany = args.getBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", false);
            showRelationshipGroups = args.getBoolean("ARGUMENT_SHOW_RELATIONSHIP_GROUPS", false);
            topGroupId = args.getLong("ARGUMENT_TOP_GROUP", 0);
            long teamId = args.getLong("ARGUMENT_TEAM", 0);
            if (teamId > 0 && rootTeam == null) {
                rootTeam = TeamManager.getTeam(teamId, true);
                currentTeam = rootTeam;
                if (rootTeam != null) {
                    TeamManager.getInstance().fetchMembers(rootTeam, false, null);
                }
            }
        }
    }

    /**
     * The adapter is both the list adapter and the group event listener, so clicks and long clicks
     * come back through it. refreshTree runs before returning so the empty-state view is correct
     * on first display.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_structure, container, false);
        treeView = (IOSTreeView) view.findViewById(R.id.tree_view_structure);
        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        statusView.setActionButtonVisible(false);
        treeView.setGroupIndicator(null);
        adapter = new TreeAdapter(getActivity());
        treeView.setAdapter(adapter);
        treeView.setOnGroupEvent(adapter);
        refreshTree();
        return view;
    }

    /**
     * Nulling treeView makes late callbacks skip rebuilding rows for a view that no longer exists.
     */
    @Override
    public void onDestroyView() {
        dismissLoadingDialog(this);
        treeView = null;
        super.onDestroyView();
    }

    /**
     * Rows are rebuilt once the service binder arrives, but only if the view has already been
     * created.
     */
    @Override
    public void onServiceConnected2(CoreService.CoreBinder binder) {
        super.onServiceConnected2(binder);
        if (treeView != null) {
            refreshTree();
        }
    }

    @Override
    protected void addFilterActions(IntentFilter intentFilter) {
        intentFilter.addAction(BroadcastActions.structureReady());
        intentFilter.addAction(BroadcastActions.teamReady());
        intentFilter.addAction(BroadcastActions.teamMemberReady());
    }

    /**
     * All three registered broadcasts are handled the same way: scheduleLoad is called, with no
     * check of the action.
     */
    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        scheduleLoad();
    }

    /**
     * reloadTeams must run first, so that dropGoneLevels and refreshTree check the current team
     * objects rather than stale ones.
     */
    @Override
    protected void onDataChanged() {
        if (treeView != null) {
            reloadTeams(this);
            dropGoneLevels(this);
            refreshTree();
        }
    }

    @Override
    protected void clearData() {
        rows.clear();
    }

    /** 换到另一个组织，回到它的最上层 */
    public void setTeamId(long teamId) {
        rootTeam = TeamManager.getTeam(teamId, true);
        currentTeam = rootTeam;
        topGroupId = 0;
        levels.clear();
        if (currentTeam != null) {
            TeamManager.getInstance().fetchMembers(currentTeam, false, null);
        }
        if (treeView != null) {
            refreshTree();
        }
    }

    public Team getCurrentTeam() {
        return currentTeam;
    }

    /** 返回上一层；已在最上层时返回 false，由调用者处理返回键 */
    public boolean handleBackKey() {
        if (levels.isEmpty()) {
            return false;
        }
        levels.remove(levels.size() - 1);
        // A top-tree level has a null team, so currentTeam can become null here.
        currentTeam = levels.isEmpty() ? rootTeam : levels.get(levels.size() - 1).team;
        notifyTitle(currentTitle());
        refreshTree();
        return true;
    }

    public void refreshSelection() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshPickedUsers() {
        refreshSelection();
    }

    /**
     * Forwards to onEnter, which picks every listed user.
     */
    public void selectAllUsers() {
        onEnter();
    }

    public void unselectAllUsers() {
        onExit();
    }

    /** 全选当前部门（含下级部门）的成员，遇到选不了的（如已到上限）就停下 */
    @Override
    public void onEnter() {
        if (picker == null) {
            return;
        }
        for (Long userId : listedUsers()) {
            if (picker.isUserSelectable(userId) && !picker.isUserPicked(userId) && !picker.onUserPicked(userId)) {
                break;
            }
        }
        refreshSelection();
    }

    @Override
    public void onExit() {
        if (picker == null) {
            return;
        }
        // Every listed user is unpicked, with no selectable check.
        for (Long userId : listedUsers()) {
            picker.onUserUnpicked(userId);
        }
        refreshSelection();
    }

    /** 当前部门的成员都已选中 */
    @Override
    public boolean canScrollUp() {
        if (picker == null) {
            return false;
        }
        List<Long> users = listedUsers();
        for (Long userId : users) {
            if (!picker.isUserPicked(userId)) {
                return false;
            }
        }
        return !users.isEmpty();
    }

    /** 当前部门有成员 */
    @Override
    public boolean canScrollDown() {
        return !listedUsers().isEmpty();
    }

    /** 重建当前层的行：先下级部门（或组织），后成员 */
    public void refreshTree() {
        rows.clear();
        OrgGroup group = displayedGroup();
        if (group != null) {
            rows.addAll(group.getGroups());
            if (currentTeam != null) {
                // 没有组织架构的群（根部门 id 为 0）列出群成员
                for (Long userId : group.getId() == 0 ? currentTeam.getMemberList() : group.getUsers()) {
                    // Users that cannot be loaded are left out of the rows.
                    Contact user = OnlineUserManager.loadUser(userId, false, true);
                    if (user != null) {
                        rows.add(user);
                    }
                }
            }
        } else if (currentTeam == null && onlyShowMyCompany) {
            // Reached only at the top level when displayedGroup returned null, which means the top
            // tree is hidden; the user's joined teams are listed instead.
            for (Long teamId : IMClientApplication.getContactManager().joinTeams.getTeams()) {
                Team team = TeamManager.getTeam(teamId, false);
                if (team != null) {
                    rows.add(team);
                }
            }
        }
        // Editing needs browse mode, a team of type ORG, CLASS or GROUP, and the user being its
        // owner or one of its managers. The value is recomputed on every rebuild, so it follows
        // navigation.
        canEdit = !selectMode && !pickerMode && currentTeam != null
                && (currentTeam.getType() == Team.TeamType.ORG || currentTeam.getType() == Team.TeamType.CLASS
                || currentTeam.getType() == Team.TeamType.GROUP)
                && (currentTeam.getOwner() == myId() || currentTeam.getManagerList().contains(myId()));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (statusView != null) {
            statusView.setStatusText(getString(R.string.not_exists_any_struct));
            statusView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Example: with no root team, onlyShowMyCompany true and showRelationshipGroups false, this
     * returns false and the joined-team list is shown instead of the tree.
     */
    private boolean showsBlocTree() {
        return rootTeam == null && (!onlyShowMyCompany || showRelationshipGroups);
    }

    private static long myId() {
        return IMClientApplication.getLoginInformation().userId;
    }

    /** 正在显示的部门：组织里的部门，或集团/关系树的节点；列出“我的组织”时为 null */
    private OrgGroup displayedGroup() {
        Level level = levels.isEmpty() ? null : levels.get(levels.size() - 1);
        if (currentTeam != null) {
            long groupId = level == null ? topGroupId : level.team != null && level.team.getId() == currentTeam.getId() ? level.groupId : 0;
            OrgGroup group = groupId != 0 ? currentTeam.getGroup(groupId) : null;
            return group != null ? group : currentTeam.getUserGroup();
        }
        if (!showsBlocTree()) {
            return null;
        }
        OrgGroup root = IMClientApplication.getContactManager().getRootGroup();
        // In the top tree, an id that the root cannot resolve falls back to the root itself.
        long groupId = level != null ? level.groupId : topGroupId;
        OrgGroup group = groupId != 0 ? root.getGroup(groupId) : null;
        return group != null ? group : root;
    }

    /**
     * Only departments inside a team yield users. getAllUsers is used, while refreshTree lists
     * getUsers, so picking can cover more users than the rows show.
     */
    private List<Long> listedUsers() {
        OrgGroup group = currentTeam != null ? displayedGroup() : null;
        return group != null ? group.getAllUsers() : new ArrayList<Long>();
    }

    /**
     * The title of the top level wins, then the current team's name, then the all-structures text.
     */
    private String currentTitle() {
        if (!levels.isEmpty()) {
            return levels.get(levels.size() - 1).title;
        }
        if (currentTeam != null) {
            return currentTeam.getName();
        }
        return getString(R.string.address_book_action_all_structures);
    }

    private void notifyTitle(String title) {
        if (listener != null) {
            listener.onTitleChanged(title);
        }
        if (structureListener != null && structureListener != listener) {
            structureListener.onTitleChanged(title);
        }
    }

    /**
     * currentTeam must be set before refreshTree, because displayedGroup compares the new level's
     * team with it.
     */
    private void enter(Team team, long groupId, String title) {
        currentTeam = team;
        levels.add(new Level(team, groupId, title));
        notifyTitle(title);
        refreshTree();
    }

    private void onRowClick(Object row) {
        if (row instanceof Contact) {
            Contact user = (Contact) row;
            if (selectMode) {
                // Unselectable users are ignored and the rows are not refreshed.
                if (picker == null || !picker.isUserSelectable(user.userId)) {
                    return;
                }
                if (picker.isUserPicked(user.userId)) {
                    picker.onUserUnpicked(user.userId);
                } else {
                    picker.onUserPicked(user.userId);
                }
                refreshSelection();
            } else {
                UserInfoActivity.startFromTeamUser(getActivity(), user, currentTeam);
            }
        } else if (row instanceof Team) {
            openTeam((Team) row);
        } else if (row instanceof OrgGroup) {
            OrgGroup group = (OrgGroup) row;
            // A top-tree node tied to a loaded team opens that team. If the team can't be loaded,
            // the code goes down into the node instead, with currentTeam still null.
            if (currentTeam == null && group.getTeamId() > 0) {
                Team team = TeamManager.getTeam(group.getTeamId(), true);
                if (team != null) {
                    openTeam(team);
                    return;
                }
            }
            enter(currentTeam, group.getId(), group.getName());
        }
    }

    /** 选人时进入组织；浏览时取一次成员后打开组织成员页 */
    private void openTeam(Team team) {
        if (selectMode || pickerMode) {
            TeamManager.getInstance().fetchMembers(team, false, null);
            enter(team, 0, team.getName());
            return;
        }
        IMClientApplication application = (IMClientApplication) getActivity().getApplication();
        OpenTeamMembersCallback callback = new OpenTeamMembersCallback(this, application, team);
        Date last = team.getLastGetMembersTime();
        // Example: members fetched 1200 ms ago is under the 3000 ms limit, so the callback is
        // called at once with success and no waiting dialog.
        if (last != null && Math.abs(new Date().getTime() - last.getTime()) < 3000) {
            // 刚取过，fetchMembers 不再请求，也就不会回调
            callback.onResult(true, 0, null);
            return;
        }
        showLoadingDialog(this, getString(R.string.please_waiting_process));
        TeamManager.getInstance().fetchMembers(team, true, callback);
    }

    /**
     * Team rows and a false canEdit return false, so no menu is shown. The chosen row is stored
     * before the sheet opens, because the menu listeners act on currentUser and currentGroup.
     */
    private boolean onRowLongClick(Object row) {
        if (!canEdit) {
            return false;
        }
        ActionSheet.c builder = ActionSheet.a(getActivity(), getChildFragmentManager());
        builder.a = getString(R.string.button_cancel);
        builder.c = true;
        if (row instanceof Contact) {
            currentUser = (Contact) row;
            // For a member, the group affected is the one shown now, which is the group
            // removeCurrentUser names.
            currentGroup = displayedGroup();
            // The user's own row has only move and remove; other members also get the info item at
            // index 2.
            if (currentUser.userId == myId()) {
                builder.b = new String[]{getString(R.string.structure_move_user), getString(R.string.structure_remove_user)};
                builder.d = new OwnUserMenuListener(this);
            } else {
                builder.b = new String[]{getString(R.string.structure_move_user), getString(R.string.structure_remove_user),
                        getString(R.string.structure_user_info)};
                builder.d = new UserMenuListener(this);
            }
        } else if (row instanceof OrgGroup) {
            currentGroup = (OrgGroup) row;
            builder.b = new String[]{getString(R.string.structure_move_group), getString(R.string.structure_remove_group),
                    getString(R.string.structure_add_branch)};
            builder.d = new GroupMenuListener(this);
        } else {
            return false;
        }
        // The built sheet is held until a menu listener calls clearActionSheet.
        actionSheet = builder.a();
        return true;
    }

    private AlertDialog.Builder confirmBuilder(String message) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_alert))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message);
    }

    /** 显示等待框 */
    static void showLoadingDialog(StructureFragment fragment, String message) {
        dismissLoadingDialog(fragment);
        if (fragment.getActivity() != null) {
            fragment.loadingDialog = LoadingDialog.show(fragment.getActivity(), message);
        }
    }

    /** 关闭等待框 */
    static void dismissLoadingDialog(StructureFragment fragment) {
        if (fragment.loadingDialog != null) {
            fragment.loadingDialog.dismiss();
            fragment.loadingDialog = null;
        }
    }

    /** 改动之后重新取组织（TeamManager 里的对象可能已换） */
    static void reloadTeams(StructureFragment fragment) {
        if (fragment.rootTeam != null) {
            Team team = TeamManager.getTeam(fragment.rootTeam.getId(), true);
            if (team != null) {
                fragment.rootTeam = team;
            }
        }
        if (fragment.currentTeam != null) {
            Team team = TeamManager.getTeam(fragment.currentTeam.getId(), true);
            if (team != null) {
                fragment.currentTeam = team;
            }
        }
    }

    /** 去掉已不存在的层（如刚被删除或移走的部门），标题随之更新 */
    static void dropGoneLevels(StructureFragment fragment) {
        boolean changed = false;
        for (int i = fragment.levels.size() - 1; i >= 0; i--) {
            Level level = fragment.levels.get(i);
            boolean gone;
            if (level.team != null) {
                Team team = TeamManager.getTeam(level.team.getId(), true);
                // A team level with group 0 is gone only if its team is.
                gone = team == null || level.groupId != 0 && team.getGroup(level.groupId) == null;
            } else {
                gone = IMClientApplication.getContactManager().getRootGroup().getGroup(level.groupId) == null;
            }
            if (gone) {
                while (fragment.levels.size() > i) {
                    fragment.levels.remove(fragment.levels.size() - 1);
                }
                changed = true;
            }
        }
        if (changed) {
            // currentTeam and the title are only recomputed when some level was removed.
            fragment.currentTeam = fragment.levels.isEmpty() ? fragment.rootTeam : fragment.levels.get(fragment.levels.size() - 1).team;
            fragment.notifyTitle(fragment.currentTitle());
        }
    }

    static void clearActionSheet(StructureFragment fragment) {
        fragment.actionSheet = null;
    }

    /** 把成员调到另一个部门 */
    static void moveCurrentUser(StructureFragment fragment) {
        new BranchesDialog(fragment.getActivity(), fragment.currentTeam, new MoveUserBranchSelectListener(fragment)).show();
    }

    /** 把成员移出当前部门 */
    static void removeCurrentUser(StructureFragment fragment) {
        IMClientApplication application = (IMClientApplication) fragment.getActivity().getApplication();
        fragment.confirmBuilder(String.format(fragment.getString(R.string.string_confirm_remove_user),
                fragment.currentUser.getDisplayName(), fragment.currentGroup.getName()))
                .setPositiveButton(fragment.getString(R.string.button_ok), new RemoveUserConfirmListener(fragment, application, fragment.currentTeam))
                .setNegativeButton(fragment.getString(R.string.button_cancel), new RemoveUserCancelListener(fragment))
                .show();
    }

    /** 成员资料 */
    static void showCurrentUserInfo(StructureFragment fragment) {
        UserInfoActivity.startFromTeamUser(fragment.getActivity(), fragment.currentUser, fragment.currentTeam);
    }

    /** 把部门移到另一个部门下 */
    static void moveCurrentGroup(StructureFragment fragment) {
        new BranchesDialog(fragment.getActivity(), fragment.currentTeam, new MoveGroupBranchSelectListener(fragment)).show();
    }

    /** 删除部门 */
    static void removeCurrentGroup(StructureFragment fragment) {
        IMClientApplication application = (IMClientApplication) fragment.getActivity().getApplication();
        fragment.confirmBuilder(String.format(fragment.getString(R.string.string_confirm_remove_group), fragment.currentGroup.getName()))
                .setPositiveButton(fragment.getString(R.string.button_ok), new RemoveGroupConfirmListener(fragment, application))
                .setNegativeButton(fragment.getString(R.string.button_cancel), new RemoveGroupCancelListener(fragment))
                .show();
    }

    /** 添加部门 */
    static void addBranch(StructureFragment fragment) {
        // The new branch is created in currentTeam, passed by id.
        Intent intent = new Intent(fragment.getActivity(), AddBranchActivity.class);
        intent.putExtra(AddBranchActivity.TEAM_UUID, fragment.currentTeam.getId());
        fragment.startActivity(intent);
    }

    /** 一行一个部门、组织或成员，没有下级行；点击和长按都由这里处理 */
    private final class TreeAdapter extends BaseExpandableListAdapter implements IOSTreeView.GroupEventListener {
        private final Context context;

        TreeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getGroupCount() {
            return rows.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // A position outside the rows gives null, which the click handlers check for.
            return groupPosition >= 0 && groupPosition < rows.size() ? rows.get(groupPosition) : null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions and are not stable, because the rows are rebuilt on every refresh.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Department rows use type 0 and ListGroupView; teams and members use type 1 and
            // ListItemView, so recycled views keep matching their type.
            return getGroup(groupPosition) instanceof OrgGroup ? 0 : 1;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Object row = getGroup(groupPosition);
            if (row instanceof OrgGroup) {
                ListGroupView groupView = convertView instanceof ListGroupView ? (ListGroupView) convertView : new ListGroupView(context);
                // 集团/关系树的节点下是组织而不是成员：人数用服务器给的
                if (currentTeam == null)
                    groupView.setTitles(((OrgGroup) row).getName(), ((OrgGroup) row).getUserCount());
                else
                    groupView.setUserGroup((OrgGroup) row);
                groupView.setForwardVisible(true);
                return groupView;
            }
            ListItemView itemView = convertView instanceof ListItemView ? (ListItemView) convertView : new ListItemView(context);
            if (row instanceof Team) {
                itemView.setTeam((Team) row);
                itemView.setChoose(false);
            } else {
                Contact user = (Contact) row;
                // Each member row gets the currently shown group as context.
                itemView.setUser(user, currentTeam, displayedGroup());
                // The tick is shown only in select mode with a picker that has picked this user.
                itemView.setChoose(selectMode && picker != null && picker.isUserPicked(user.userId));
            }
            return itemView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean onGroupClick(int groupPosition) {
            Object row = getGroup(groupPosition);
            if (row != null) {
                onRowClick(row);
            }
            // A click is always consumed, so the list never tries to expand a row.
            return true;
        }

        @Override
        public boolean onGroupLongClick(int groupPosition) {
            Object row = getGroup(groupPosition);
            // A long click counts as handled only when a menu was actually opened.
            return row != null && onRowLongClick(row);
        }
    }
}
