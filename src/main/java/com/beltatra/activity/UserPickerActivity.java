/*
 * Lets the user pick people and teams, then either returns the choice to the screen that launched
 * it or shares an ActionSendInfo payload with the first pick. Callers start it through launch,
 * launchWithActionInfo or launchFromFragment, which pack options into intent extras.
 * readIntentExtras copies those options into static fields, so the static getters can forward the
 * same title, limits and excluded users to UserPickerListActivity for each category row. The
 * current selection lives in UserPickerToolbar's static store: the two pick listeners add and
 * remove entries there and enforce the limit, and the recent-conversation adapter redraws its
 * checkmarks from it. Confirming in the toolbar, choosing the moments row or an OK result from a
 * child picker all end in handlePickedResult, and finish broadcasts success or failure depending
 * on whether a result was set.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.beltatra.R;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.ActionSendInfo;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Conversation;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.session.ContactManager;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSearchView;
import com.beltatra.view.ListSectionView;
import com.beltatra.view.ListSimpleItem;
import com.beltatra.view.UserPickerToolbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 拉人界面
 */
public class UserPickerActivity extends BaseFragmentActivity {


    /**
     * Routes a tap on one of the fixed header rows. The moments row finishes at once, with
     * PICK_MOMENTS set on this screen's own intent, and that intent becomes the result data. Every
     * other row opens UserPickerListActivity for its category and passes the current static
     * options, so the child screen applies the same limits and excluded users.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == selfItem)
            {
                // The flag is written before handlePickedResult so that the intent passed on as
                // result data carries it.
                getIntent().putExtra(PICK_MOMENTS, true);
                handlePickedResult(getIntent());
            }
            if (v == structuresItem)
            {
                // Results from these child screens come back through onActivityResult, where an OK
                // result also ends this screen.
                UserPickerListActivity.start(UserPickerActivity.this,
                        UserPickerListActivity.PickerType.MY_STRUCTURES,
                        titleFragment.title, allowPickTeam(), showDevice(), minLimit(), maxLimit(), getUnSelectAbleUsers());
            }
            if (v == contactsItem)
            {
                UserPickerListActivity.start(UserPickerActivity.this,
                        UserPickerListActivity.PickerType.CONTACTS,
                        titleFragment.title, allowPickTeam(), showDevice(), minLimit(), maxLimit(), getUnSelectAbleUsers());
            }
            if (v == teamsItem)
            {
                UserPickerListActivity.start(UserPickerActivity.this,
                        UserPickerListActivity.PickerType.TEAMS,
                        titleFragment.title, allowPickTeam(), showDevice(), minLimit(), maxLimit(), getUnSelectAbleUsers());
            }
            if (v == discussionItem)
            {
                UserPickerListActivity.start(UserPickerActivity.this,
                        UserPickerListActivity.PickerType.DISCUSSION,
                        titleFragment.title, allowPickTeam(), showDevice(), minLimit(), maxLimit(), getUnSelectAbleUsers());
            }
        }
    };
	/**
	 * Both the back arrow and the action button, which onCreate relabels as cancel, close the
	 * screen without setting a result, so finish broadcasts the failure action. The remaining
	 * callbacks do nothing.
	 */
	private final PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
		@Override
		public void onBack() {
			finish();
		}

		@Override
		public void onAction() {
			finish();
		}

        @Override
        public void onClose() {

        }

        @Override
        public void onSlidingMenu() {

        }

        @Override
        public void onMore() {

        }

        @Override
        public void onSearch() {

        }

        @Override
        public void onTitleClick() {

        }
    };

    private TeamPickListener getTeamPickListener() {
        return teamPickListener;
    }

    private UserPickListener getUserPickListener() {
        return userPickListener;
    }

    /**
     * These options are static, so they outlive the activity and are shared by every instance.
     * readIntentExtras overwrites all of them on each create and each new intent, and the public
     * getters let other screens read the values this picker was launched with.
     */
    private static boolean showTeam;
    private static boolean isShowTeam() { return showTeam; }
    private static boolean allowPickTeam;
    public static boolean allowPickTeam() { return allowPickTeam; }
    private static boolean showDevice;
    public static boolean showDevice() { return showDevice; }
    private static int minLimit;
    public static int minLimit() { return minLimit; }
    /**
     * A maxLimit of 0 or less turns off the upper limit in both pick listeners.
     */
    private static int maxLimit;
    public static int maxLimit() { return maxLimit; }
    
    private static boolean showMoments;
    
    /**
     * Ids that may not be picked. Null, when no extra was supplied, means every user is
     * selectable.
     */
    private static List<Long> unSelectAbleUsers;
    public static List<Long> getUnSelectAbleUsers() { return unSelectAbleUsers; }
    
    /**
     * Intent extra keys shared by the launch helpers and readIntentExtras. PICK_MOMENTS is the
     * only public key, and it is set on the result intent when the moments row is chosen.
     */
    private static final String ALLOW_PICK_TEAM = "allowPickTeam";
    private static final String SHOW_DEVICE = "showDevice";
    private static final String SHOW_TEAM = "showTeam";
    private static final String STRUCTURE_ONLY = "structureOnly";
    public static final String PICK_MOMENTS = "pickMoments";
    private static final String MIN_LIMIT = "minLimit";
    private static final String MAX_LIMIT = "maxLimit";
    private static final String TITLE = "title";
    private static final String UN_SELECT_ABLE_USERS = "unSelectAbleUsers";
    private static final String SHOW_MOMENTS = "showMoments";
    private static final String ACTION_SEND_INFO = "actionSendInfo";
    /**
     * onActivityResult compares this with the result code, not the request code: a child screen
     * that returns this value closes this picker.
     */
    private static final int USER_LIST_REQUEST_CODE = 1;

    /**
     * Same as launchWithActionInfo but with no share payload, so the picker returns its selection
     * instead of sharing.
     */
    public static void launch(Context iContext, int iRequestCode,
                              String iTitle, boolean iStructuresOnly, boolean iAllowPickTeam, boolean iShowDevice, boolean iShowMoments, int iMinLimit, int iMaxLimit, List<Long> iUnSelectAbleUsers) {
        launchWithActionInfo(iContext, iRequestCode, iTitle, iStructuresOnly, iAllowPickTeam, iShowDevice, iShowMoments, iMinLimit, iMaxLimit, iUnSelectAbleUsers, null);
    }

    /**
     * Packs all options into extras and starts the picker for a result. iContext must be an
     * Activity, because it is cast for startActivityForResult. SHOW_TEAM is always true here, so
     * the teams and discussion rows are shown.
     */
    public static void launchWithActionInfo(Context iContext, int iRequestCode,
                              String iTitle, boolean iStructuresOnly, boolean iAllowPickTeam, boolean iShowDevice, boolean iShowMoments, int iMinLimit, int iMaxLimit, List<Long> iUnSelectAbleUsers, ActionSendInfo iActionInfo)
    {
        Intent itSend = new Intent(iContext, UserPickerActivity.class);
        Bundle dataLoad = new Bundle();

        // A null title is left out, so readIntentExtras leaves title unset and onCreate shows the
        // default heading.
        if (iTitle != null) {
            dataLoad.putString(TITLE, iTitle);
        }
        dataLoad.putBoolean(STRUCTURE_ONLY, iStructuresOnly);
        dataLoad.putBoolean(SHOW_TEAM, true);
        dataLoad.putBoolean(ALLOW_PICK_TEAM, iAllowPickTeam);
        dataLoad.putBoolean(SHOW_DEVICE, iShowDevice);
        dataLoad.putInt(MIN_LIMIT, iMinLimit);
        dataLoad.putInt(MAX_LIMIT, iMaxLimit);
        dataLoad.putBoolean(SHOW_MOMENTS, iShowMoments);
        // Without this extra, readIntentExtras sets actionSendInfo to null and the picker returns
        // its selection rather than sharing.
        if (iActionInfo != null)
            dataLoad.putParcelable(ACTION_SEND_INFO, iActionInfo);
        // The list is cast to Serializable for the bundle, so it must be a serializable
        // implementation such as ArrayList, or the cast fails. A null list is left out and means
        // nobody is excluded.
        if (iUnSelectAbleUsers != null)
            dataLoad.putSerializable(UN_SELECT_ABLE_USERS, (Serializable)iUnSelectAbleUsers);

        itSend.putExtras(dataLoad);

        ((Activity) iContext).startActivityForResult(itSend, iRequestCode);
    }

    /**
     * Starts the picker from a fragment, so the result goes to that fragment's onActivityResult.
     * Team picking, the moments row and share payloads are all off, and no users are excluded.
     */
    public static void launchFromFragment(Fragment iFragment, int iRequestCode, String iTitle, boolean iShowDevice, int iMinLimit, int iMaxLimit)
    {
        Intent itSend = new Intent(iFragment.getActivity(), UserPickerActivity.class);
        Bundle dataLoad = new Bundle();

        dataLoad.putString(UserPickerActivity.TITLE, iTitle);
        dataLoad.putBoolean(UserPickerActivity.STRUCTURE_ONLY, false);
        dataLoad.putBoolean(UserPickerActivity.SHOW_TEAM, true);
        dataLoad.putBoolean(UserPickerActivity.ALLOW_PICK_TEAM, false);
        dataLoad.putBoolean(UserPickerActivity.SHOW_DEVICE, iShowDevice);
        dataLoad.putInt(UserPickerActivity.MIN_LIMIT, iMinLimit);
        dataLoad.putInt(UserPickerActivity.MAX_LIMIT, iMaxLimit);
        dataLoad.putBoolean(UserPickerActivity.SHOW_MOMENTS, false);

        itSend.putExtras(dataLoad);

        iFragment.startActivityForResult(itSend, iRequestCode);
    }

    /**
     * Views and header rows created in onCreate. The five ListSimpleItem rows and the search view
     * become header views of the tree list.
     */
    private PublicTitleFragment titleFragment;
    private IMClientApplication application;
    private UserPickerToolbar toolbar;
    private IOSTreeView listView;

    private ListSimpleItem selfItem;
    private ListSimpleItem structuresItem;
    private ListSimpleItem contactsItem;
    private ListSimpleItem teamsItem;
    private ListSimpleItem discussionItem;
    private ListSearchView searchView;

    /**
     * Custom heading from the TITLE extra. Null or empty keeps the default picker title.
     */
    private String title;

    /**
     * Adds or removes teams in UserPickerToolbar's shared selection. Returning false tells the
     * caller the pick was refused, so the row stays unchosen.
     */
    private TeamPickListener teamPickListener = new TeamPickListener()
    {
        @Override
        public boolean onTeamPicked(Team iTeam)
        {
            // The limit applies only when maxLimit is positive, and it counts users and teams
            // together. With maxLimit 3 and three objects already picked, a fourth is refused with
            // a toast. With maxLimit 1 and one object picked, the old pick is cleared and replaced
            // instead.
            if (UserPickerToolbar.getObjects().size() >= maxLimit() && maxLimit() > 0) {
                // onCreate sets the toolbar's limit from maxLimit, so this tests for single-pick
                // mode.
                if (toolbar.getMaxLimit() != 1) {
                    Toast.makeText(UserPickerActivity.this, String.format(getString(R.string.choose_user_limit), maxLimit()), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    // 只能选一个时，替换已选的对象
                    UserPickerToolbar.clearObjects();
                }
            }

            UserPickerToolbar.addTeam(iTeam);
            toolbar.refresh();

            return true;
        }

        @Override
        public boolean onTeamUnpicked(Team iTeam)
        {
            UserPickerToolbar.removeTeam(iTeam);
            toolbar.refresh();
            return true;
        }

        @Override
        public boolean isTeamPicked(Team iTeam)
        {
            return UserPickerToolbar.containsTeam(iTeam);
        }

        // Always true, because onTeamPicked enforces the limit.
        @Override
        public boolean canPickMore() {
            return true;
        }
    };

    /**
     * Same protocol for single users, keyed by user id, with an extra check against
     * unSelectAbleUsers before the limit check.
     */
    private UserPickListener userPickListener = new UserPickListener(){
        @Override
        public boolean onUserPicked(Long iUserId)
        {
            // Excluded users are refused first, so they cannot even replace the existing pick in
            // single-pick mode.
            if (!isUserSelectable(iUserId))
            {
                Toast.makeText(UserPickerActivity.this, getString(R.string.unable_choose_this_user), Toast.LENGTH_SHORT).show();
                return false;
            }

            // Same limit rule as onTeamPicked: it applies only for a positive maxLimit, and a new
            // pick replaces the old one when exactly one pick is allowed.
            if (UserPickerToolbar.getObjects().size() >= maxLimit() && maxLimit() > 0){
                if (toolbar.getMaxLimit() != 1) {
                    Toast.makeText(UserPickerActivity.this, String.format(getString(R.string.choose_user_limit), maxLimit()), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    UserPickerToolbar.clearObjects();
                }
            }

            UserPickerToolbar.addUser(iUserId);
            toolbar.refresh();

            return true;
        }

        @Override
        public boolean onUserUnpicked(Long iUserId)
        {
            UserPickerToolbar.removeUser(iUserId);
            toolbar.refresh();
            return true;
        }

        @Override
        public boolean isUserPicked(Long iUserId)
        {
            return UserPickerToolbar.containsUser(iUserId);
        }

        @Override
        public boolean isUserSelectable(Long iUserId)
        {
            // A null list excludes no one. contains uses Long.equals, so ids match by value.
            return UserPickerActivity.unSelectAbleUsers == null ||
                    !UserPickerActivity.unSelectAbleUsers.contains(iUserId);
        }
    };

    /**
     * Builds the screen in a fixed order. The extras must be read before the header rows are
     * chosen, because showMoments, allowPickTeam and the limits decide which rows appear and how
     * the toolbar behaves.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_picker);

        application = (IMClientApplication)getApplication();
        titleFragment = (PublicTitleFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        toolbar = (UserPickerToolbar)findViewById(R.id.view_toolbar);
        listView = (IOSTreeView)findViewById(R.id.list_view_user_picker);

        selfItem = new ListSimpleItem(this);
        structuresItem = new ListSimpleItem(this);
        contactsItem = new ListSimpleItem(this);
        teamsItem = new ListSimpleItem(this);
        discussionItem = new ListSimpleItem(this);
        searchView = new ListSearchView(this);

        // RecentAdapter.configureTreeHeader casts its header to ListSectionView, which matches the
        // type supplied here.
        listView.setHeaderView(new ListSectionView(getApplicationContext()));
        listView.setGroupIndicator(null);

        readIntentExtras();

        // Header rows are added before setAdapter further down, because ListView on older Android
        // versions throws if addHeaderView is called after an adapter is set. Rows that fail their
        // condition are hidden rather than added.
        listView.addHeaderView(searchView);

        // The moments row needs both the SHOW_MOMENTS extra and the moments app's momentsEnabled
        // config flag.
        if (showMoments && IMClientApplication.getAppManager().getMomentsApp().getAppConfig().momentsEnabled)
        	listView.addHeaderView(selfItem);
        else
        	selfItem.setVisibility(View.GONE);
        // The structures row is offered only when the contact manager reports teams.
        if (IMClientApplication.getContactManager().hasTeams())
        	listView.addHeaderView(structuresItem);
        else
        	structuresItem.setVisibility(View.GONE);
        listView.addHeaderView(contactsItem);
        listView.addHeaderView(teamsItem);
        listView.addHeaderView(discussionItem);

        titleFragment.hideProgress();
        titleFragment.setActionVisible(true);
        titleFragment.resetActionButton();
        titleFragment.setActionText(getString(R.string.button_cancel));
        titleFragment.setTitle(getString(R.string.title_activity_user_picker));
        titleFragment.callback = titleListener;
        selfItem.setText(IMClientApplication.getAppManager().getMomentsApp().getName());
        structuresItem.setText(getString(R.string.address_book_action_my_structures));
        contactsItem.setText(getString(R.string.address_book_contacts));
        teamsItem.setText(getString(R.string.address_book_teams));
        discussionItem.setText(getString(R.string.discussion));

        selfItem.setIconVisible(true);
        structuresItem.setIconVisible(true);
        contactsItem.setIconVisible(true);
        teamsItem.setIconVisible(true);
        discussionItem.setIconVisible(true);

        selfItem.setIconCircleAble(true);
        structuresItem.setIconCircleAble(true);
        contactsItem.setIconCircleAble(true);
        teamsItem.setIconCircleAble(true);
        discussionItem.setIconCircleAble(true);

        selfItem.setBigIcon();
        structuresItem.setBigIcon();
        contactsItem.setBigIcon();
        teamsItem.setBigIcon();
        discussionItem.setBigIcon();

        // The moments row takes its icon from the app object; the other rows use drawables.
        selfItem.setApp(IMClientApplication.getAppManager().getMomentsApp());
        structuresItem.setIconResId(R.drawable.address_book_action_my_structure);
        contactsItem.setIconResId(R.drawable.address_book_action_friend);
        teamsItem.setIconResId(R.drawable.headimage_team);
        discussionItem.setIconResId(R.drawable.headimage_discussion);

        selfItem.setOnClickListener(itemClickListener);
        structuresItem.setOnClickListener(itemClickListener);
        contactsItem.setOnClickListener(itemClickListener);
        teamsItem.setOnClickListener(itemClickListener);
        discussionItem.setOnClickListener(itemClickListener);

        // Keeps the list's checkmarks in step with removals made from the toolbar itself. adapter
        // is still null here because it is created further down, hence the null checks.
        toolbar.setOnUserListChange(new UserPickerToolbar.PickChangeListener() {
            @Override
            public void onPicked() {
                //更新数据
                if (UserPickerActivity.this.adapter != null) {
                    UserPickerActivity.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onUnpicked() {
                //更新数据
                if (UserPickerActivity.this.adapter != null) {
                    UserPickerActivity.this.adapter.notifyDataSetChanged();
                }
            }

            // Confirming returns this screen's own launch intent as result data, or shares the
            // payload when one is present.
            @Override
            public void onConfirm() {
                //确认选择
                handlePickedResult(getIntent());
            }
        });

        // The search view follows the same team-picking option as the list.
        searchView.setUserPickerMode(true);
        searchView.setAllowPickTeam(allowPickTeam);

        // The toolbar gets its own copy of the limits and excluded ids. The single-pick test in
        // the pick listeners reads toolbar.getMaxLimit().
        toolbar.setMaxLimit(maxLimit);
        toolbar.setMinLimit(minLimit);
        toolbar.setUnSelectAbleUsers(unSelectAbleUsers);
        if (title != null && title.length() > 0) {
            titleFragment.setTitle(title);
        }

        // Both launch helpers pass true, so this branch hides the rows only when the extra is
        // missing and the default of false applies.
        if (!isShowTeam())//如果不显示团队列表 则都不需要显示团队和讨论
        {
            teamsItem.setVisibility(View.GONE);
            discussionItem.setVisibility(View.GONE);
        } else {
            teamsItem.setVisibility(View.VISIBLE);
            discussionItem.setVisibility(View.VISIBLE);
        }

        // The selection store is static and keeps entries from earlier pickers, so it is cleared
        // before the adapter reads picked state for its first draw.
        UserPickerToolbar.clearObjects();

        // The adapter has one group, so the loop expands just the recent-conversations section.
        adapter = new RecentAdapter();
        listView.setAdapter(adapter);
        for (int i = 0, len = adapter.getGroupCount(); i < len; i++){
            listView.expandGroup(i);
        }

        // Child clicks index recentList directly by childPosition, which works because there is
        // only one group.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Conversation conversation = UserPickerActivity.this.adapter.recentList.get(childPosition);
                final Message2.ChatKind chatKind = conversation.getCategory();
                // For a team conversation, the click toggles the team itself when teams may be
                // picked; otherwise it opens a list to pick people from.
                if (chatKind == Message2.ChatKind.TEAM_MESSAGE)
                {
                    Team bindTeam = (Team) conversation.getTarget(getApplicationContext());
                    ListItemView listItemView = (ListItemView)v;
                    if (allowPickTeam)
                    {
                        // 点击右侧区域时进入团队成员列表
                        if(listView.getUpX() > 0 && listView.getWidth() > 0 && listView.getUpX() > (float)listView.getWidth() * 0.65f) {
                            TeamMemberActivity.start(UserPickerActivity.this, bindTeam, true, false, UserPickerListActivity.pickRequestCode);
                            return true;
                        }
                        // Unpicking always succeeds. Picking sets the checkmark only when
                        // onTeamPicked accepts it, so a refused pick leaves the row unchosen.
                        if (listItemView.chosen)
                        {
                            teamPickListener.onTeamUnpicked(bindTeam);
                            listItemView.setChoose(false);
                        }
                        else if (teamPickListener.onTeamPicked(bindTeam))
                        {
                            listItemView.setChoose(true);
                        }
                        // The full refresh also clears the checkmark of a pick that single-pick
                        // mode just replaced.
                        if (UserPickerActivity.this.adapter != null) {
                            UserPickerActivity.this.adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // Without team picking, ORG and DISABLE teams open the structure browser
                        // at that team's id with group 0. Other teams open their member list.
                        if (bindTeam.getType() == Team.TeamType.ORG || bindTeam.getType() == Team.TeamType.DISABLE)
                        {
                            UserPickerListActivity.startWithTeamAndGroup
                                    (UserPickerActivity.this, UserPickerListActivity.PickerType.ALL_STRUCTURES,
                                            "", allowPickTeam(), showDevice(), minLimit(), maxLimit(), getUnSelectAbleUsers(), bindTeam.getId(), 0L);
                        }
                        else
                        {
                            TeamMemberActivity.start(UserPickerActivity.this, bindTeam, true, false, UserPickerListActivity.pickRequestCode);
                        }
                    }
                }
                else
                {
                    // Any other conversation is treated as a one-to-one chat whose target is a
                    // Contact.
                    Contact contact = (Contact) conversation.getTarget(getApplicationContext());
                    ListItemView listItemView = (ListItemView)v;
                    if (listItemView.chosen)
                    {
                        userPickListener.onUserUnpicked(contact.userId);
                        listItemView.setChoose(false);
                    }
                    else if (userPickListener.onUserPicked(contact.userId))
                    {
                        listItemView.setChoose(true);
                    }
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
        });

    }

    /**
     * Repeats onCreate's header, title, toolbar and row setup without touching the adapter.
     */
    private void refreshViews()
    {
        listView.addHeaderView(searchView);

        if (showMoments && IMClientApplication.getAppManager().getMomentsApp().getAppConfig().momentsEnabled)
            listView.addHeaderView(selfItem);
        else
            selfItem.setVisibility(View.GONE);
        if (IMClientApplication.getContactManager().hasTeams())
            listView.addHeaderView(structuresItem);
        else
            structuresItem.setVisibility(View.GONE);
        listView.addHeaderView(contactsItem);
        listView.addHeaderView(teamsItem);
        listView.addHeaderView(discussionItem);

        titleFragment.hideProgress();
        titleFragment.setActionVisible(true);
        titleFragment.resetActionButton();
        titleFragment.setActionText(getString(R.string.button_cancel));
        titleFragment.setTitle(getString(R.string.title_activity_user_picker));
        titleFragment.callback = titleListener;
        selfItem.setText(IMClientApplication.getAppManager().getMomentsApp().getName());
        structuresItem.setText(getString(R.string.address_book_action_my_structures));
        contactsItem.setText(getString(R.string.address_book_contacts));
        teamsItem.setText(getString(R.string.address_book_teams));
        discussionItem.setText(getString(R.string.discussion));

        selfItem.setIconVisible(true);
        structuresItem.setIconVisible(true);
        contactsItem.setIconVisible(true);
        teamsItem.setIconVisible(true);
        discussionItem.setIconVisible(true);

        selfItem.setIconCircleAble(true);
        structuresItem.setIconCircleAble(true);
        contactsItem.setIconCircleAble(true);
        teamsItem.setIconCircleAble(true);
        discussionItem.setIconCircleAble(true);

        selfItem.setBigIcon();
        structuresItem.setBigIcon();
        contactsItem.setBigIcon();
        teamsItem.setBigIcon();
        discussionItem.setBigIcon();

        selfItem.setApp(IMClientApplication.getAppManager().getMomentsApp());
        structuresItem.setIconResId(R.drawable.address_book_action_my_structure);
        contactsItem.setIconResId(R.drawable.address_book_action_friend);
        teamsItem.setIconResId(R.drawable.headimage_team);
        discussionItem.setIconResId(R.drawable.headimage_discussion);

        selfItem.setOnClickListener(itemClickListener);
        structuresItem.setOnClickListener(itemClickListener);
        contactsItem.setOnClickListener(itemClickListener);
        teamsItem.setOnClickListener(itemClickListener);
        discussionItem.setOnClickListener(itemClickListener);

        toolbar.setOnUserListChange(new UserPickerToolbar.PickChangeListener() {
            @Override
            public void onPicked() {
                //更新数据
                if (UserPickerActivity.this.adapter != null){
                    UserPickerActivity.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onUnpicked() {
                //更新数据
                if (UserPickerActivity.this.adapter != null){
                    UserPickerActivity.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onConfirm() {
                //确认选择
                handlePickedResult(getIntent());
            }
        });

        searchView.setUserPickerMode(true);
        searchView.setAllowPickTeam(allowPickTeam);

        toolbar.setMaxLimit(maxLimit);
        toolbar.setMinLimit(minLimit);
        toolbar.setUnSelectAbleUsers(unSelectAbleUsers);
        if (title != null && title.length() > 0) {
            titleFragment.setTitle(title);
        }

        if (!isShowTeam())//如果不显示团队列表 则都不需要显示团队和讨论
        {
            teamsItem.setVisibility(View.GONE);
            discussionItem.setVisibility(View.GONE);
        } else {
            teamsItem.setVisibility(View.VISIBLE);
            discussionItem.setVisibility(View.VISIBLE);
        }

        // Clears the shared selection, as onCreate does.
        UserPickerToolbar.clearObjects();
    }

    /**
     * Created in onCreate after the toolbar listener is registered, so the callbacks null-check
     * it.
     */
    RecentAdapter adapter;

    /**
     * Supplies one section of filtered recent conversations and also serves as the tree view's
     * pinned-header adapter.
     */
    public final class RecentAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter
    {

        private ArrayList<Conversation> recentList;

        public RecentAdapter() {
            loadRecentList();
        }

        /**
         * Works on a clone of the store's list so filtering never changes the shared store.
         * ArrayList.clone copies the list but not the conversations in it.
         */
        private void loadRecentList() {
            UserPickerActivity.this.getApplication();
            recentList = (ArrayList<Conversation>)IMClientApplication.getRecentMessageStore().messages.clone();
            //移除无效的会话
            for (int i = recentList.size() - 1; i >= 0; i--){
                // The loop walks backwards so that removing index i never shifts an element still
                // waiting to be checked. It drops conversations with no target, DISABLE teams,
                // teams whose member list lacks the logged-in user, and app conversations. When
                // showDevice is off, it also drops the own-device contact.
                Object object = recentList.get(i).getTarget(UserPickerActivity.this);
                if (object == null) {
                    recentList.remove(i);
                } else {
                    if (object instanceof Team)
                    {
                        Team team = (Team)object;
                        // new Long boxes the login id, so contains compares it by value with the
                        // Long member ids.
                        if (team.getType() == Team.TeamType.DISABLE || !team.getMemberList().contains(new Long(IMClientApplication.getLoginInformation().userId))) {
                            recentList.remove(i);
                            continue;
                        }
                    }
                    else if (object instanceof AppInfo)
                    {
                        recentList.remove(i);
                        continue;
                    }
                    if (!UserPickerActivity.this.showDevice())
                    {
                        // Only entries that survived the team and app branches reach this check,
                        // since those branches continue. No continue is needed here because the
                        // loop body ends.
                        if (object instanceof Contact && ((Contact) recentList.get(i).getTarget(UserPickerActivity.this)).userId == ContactManager.MY_DEVICE_USER_ID)
                        {
                            recentList.remove(i);
                        }
                    }
                }
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            // Rows are recycled, and every shown field is set again below, so a reused view
            // carries nothing over from its previous conversation.
            if (convertView == null)
                convertView = new ListItemView(getApplicationContext());

            Conversation conversation = recentList.get(childPosition);
            ListItemView listItemView = (ListItemView)convertView;
            // The second argument is true only for the final conversation.
            listItemView.setRecentMessage(conversation, childPosition == (recentList.size() - 1));
            listItemView.setUserPickMode();

            // Team rows show the forward icon and reserve right space. Chosen state comes from the
            // shared selection, so picks made on other screens appear on redraw.
            if (conversation.getCategory() == Message2.ChatKind.TEAM_MESSAGE)
            {
                listItemView.setForwardIcon(true);

                listItemView.setShowRightSpace(true, 38);
                listItemView.setChoose(teamPickListener.isTeamPicked ((Team)conversation.getTarget(getApplicationContext())));
            }
            else
            {
                listItemView.setForwardIcon(false);

                listItemView.setShowRightSpace(false, 0);
                Contact contact = ((Contact)conversation.getTarget(getApplicationContext()));
                // User rows read their chosen state by contact id from the same shared selection.
                listItemView.setChoose(userPickListener.isUserPicked(contact.userId));
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // groupPosition is ignored because there is a single group.
            return this.recentList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // Exactly one section: the recent conversations.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final ListSectionView section;
            if (convertView == null)
                section = new ListSectionView(getApplicationContext());
            else
                section = (ListSectionView)convertView;

            // configureTreeHeader sets the same title, so the pinned header matches this row.
            section.setTitle(getString(R.string.string_user_picker_last_lists));

            return section;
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
         * Checks run in order: a negative group gives 0, the section's last child gives 2, the
         * group row itself (childPosition -1) of a collapsed group gives 0, and anything else
         * gives 1. With five conversations, child 4 gives 2 and child 2 gives 1.
         */
        @Override
        public int getTreeHeaderState(int groupPosition, int childPosition) {
            final int childCount = getChildrenCount(groupPosition);

            if (groupPosition < 0) {
                return 0;
            }
            else if (childPosition == childCount - 1) {
                return 2;
            }
            else if (childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
                return 0;
            }
            else {
                return 1;
            }
        }

        @Override
        public void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha) {
            // Negative group positions leave the header untouched.
            if (groupPosition < 0) {
                return;
            }
            ((ListSectionView)header).setTitle(getString(R.string.string_user_picker_last_lists));
        }

        /**
         * Header taps do nothing, and the click state is always 0.
         */
        @Override
        public void onHeadViewClick(int groupPosition, int status) {

        }

        @Override
        public int getHeadViewClickStatus(int groupPosition) {
            return 0;
        }

        @Override
        public void onNeedRefreshData()
        {
            scheduleDefaultTask();
        }
    }

    /**
     * Copies every option from the current intent into the fields, called from onCreate and
     * onNewIntent. Missing extras fall back to false, 0 or null. title is written only when
     * present, so a later intent without one keeps the earlier title.
     */
    private void readIntentExtras()
    {
        Intent intent = getIntent();
        if (intent.hasExtra(TITLE)) {
            title = intent.getStringExtra(TITLE);
        }

        showTeam = intent.getBooleanExtra(SHOW_TEAM, false);
        allowPickTeam = intent.getBooleanExtra(ALLOW_PICK_TEAM, false);
        showDevice = intent.getBooleanExtra(SHOW_DEVICE, false);
        minLimit = intent.getIntExtra(MIN_LIMIT, 0);
        maxLimit = intent.getIntExtra(MAX_LIMIT, 0);
        // Unchecked cast. The launch helpers store a List<Long> under this key.
        unSelectAbleUsers = (List<Long>)intent.getSerializableExtra(UN_SELECT_ABLE_USERS);
        
        showMoments = intent.getBooleanExtra(SHOW_MOMENTS, false);
        
        //读取需要转发的东西
        if (intent.hasExtra(ACTION_SEND_INFO))
        {
            actionSendInfo = intent.getParcelableExtra(ACTION_SEND_INFO);
        }
        else
        {
            actionSendInfo = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Redraws the toolbar and list each time the screen returns to the foreground, for example
     * after a child picker changed the shared selection. adapter is non-null here because onCreate
     * runs first.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        toolbar.refresh();

        adapter.notifyDataSetChanged();
    }

    /**
     * The two checks cannot both match, because RESULT_OK is -1. A child that returns result code
     * 1 closes this picker without a result, so finish broadcasts failure. RESULT_OK passes the
     * child's data on as this screen's result, or shares the payload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == USER_LIST_REQUEST_CODE) {//处理需要关闭自己的逻辑
            finish();
        }
        if (resultCode == RESULT_OK) {
            handlePickedResult(data);
        }
    }

    /**
     * With a share payload, only the first picked object is used. A Long user id shares to that
     * user's chat and a Team shares to the team; any other object, or an empty selection, shares
     * nothing. Without a payload, data becomes the result, and resultSet is raised before finish
     * reads it.
     */
    private void handlePickedResult(Intent data) {
        if (actionSendInfo != null) {
            ArrayList list = UserPickerToolbar.getObjects();
            Object object = list.isEmpty() ? null : list.get(0);
            if (object instanceof Long) {
                final Long friendUserId = (Long) object;
                UserPickerActivity.this.getApplication();
                ChatActivity.startShareToUser(UserPickerActivity.this, IMClientApplication.getOnlineUserManager().loadUser(friendUserId, true, true), actionSendInfo.uri, actionSendInfo.title, actionSendInfo.url, actionSendInfo.description, actionSendInfo.imageUrl, actionSendInfo.type);
            }else if (object instanceof Team) {
                final Team team = (Team) object;
                ChatActivity.startShareToTeam(UserPickerActivity.this, team, actionSendInfo.uri, actionSendInfo.title, actionSendInfo.url, actionSendInfo.description, actionSendInfo.imageUrl, actionSendInfo.type);
            }
        } else {
            setResult(RESULT_OK, data);
            resultSet = true;
        }
        finish();
    }

    /**
     * finish reads this to choose its broadcast. Only handlePickedResult sets it.
     */
    private boolean resultSet = false;

    /**
     * Back, the title buttons, child results and handlePickedResult all go through here, so each
     * finish call sends one ok or fail broadcast.
     */
    @Override
    public void finish()
    {
        sendBroadcast(new Intent(resultSet ? BroadcastActions.userPickResultOk() : BroadcastActions.userPickResultFail()));
        super.finish();
    }

    /**
     * setIntent must come first, so that readIntentExtras and later getIntent calls see the new
     * extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntentExtras();
    }

    /**
     * Back is consumed here and finishes without a result, so the failure broadcast is sent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Share payload from the ACTION_SEND_INFO extra. When it is non-null, handlePickedResult
     * shares instead of returning a result.
     */
    private ActionSendInfo actionSendInfo;

    /**
     * This screen has no delayed work, registers no broadcast filters and ignores broadcasts.
     * These overrides are final.
     */
    @Override
    protected final void onDelayedTask() {

    }

    @Override
    protected final void handleBroadcast(Intent broadcast) {

    }

    @Override
    protected final void configureIntentFilter(IntentFilter filter) {

    }

    /**
     * Finishes without setting a result.
     */
    private void cancel() {
        finish();
    }

    /**
     * The return value of each pick or unpick call says whether the change was accepted. Callers
     * set the row's chosen state only on true.
     */
    public interface UserPickListener
    {
        boolean onUserPicked(Long userId);

        boolean onUserUnpicked(Long userId);

        boolean isUserPicked(Long userId);

        boolean isUserSelectable(Long userId);
    }

    /**
     * The team counterpart of UserPickListener. This screen's implementation always answers true
     * to canPickMore.
     */
    public interface TeamPickListener {
        boolean onTeamPicked(Team team);

        boolean onTeamUnpicked(Team team);

        boolean isTeamPicked(Team team);

        boolean canPickMore();
    }

}
