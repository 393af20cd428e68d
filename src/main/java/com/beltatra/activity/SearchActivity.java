/*
 * Provides a search screen that matches users and teams as the user types, and doubles as a user
 * picker or an "@" picker. Static starters put mode flags and a team id into intent extras, and
 * readIntent copies them into fields on create and on every new intent. The text watcher and the
 * IME search action feed the query into the adapter's search, which rebuilds paired lists and id
 * maps and then expands every section. Child clicks toggle the choice in UserPickerToolbar's
 * static selection, return a user id to the caller, or finish and open a user, team, app or URL
 * screen.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.model.TextGroup;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.TeamManager;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSearchResultUserItemView;
import com.beltatra.view.ListSectionView;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The mode flags and teamId are written by readIntent and read by the adapter and the click
 * listener, so they always reflect the latest intent.
 */
public class SearchActivity extends BaseFragmentActivity {
    /**
     * Extra keys shared by the static starters and readIntent; a missing key reads as false, or as
     * -1 for the team id.
     */
    private static final String AT_PICKER_MODE = "atPickerMode";
    private static final String USER_PICKER_MODE = "userPickerMode";
    private static final String ALLOW_PICK_TEAM = "allowPickTeam";
    private static final String TEAM_ID = "teamId";
    /**
     * Read directly by the static nested listener classes below, through the activity reference
     * each one holds.
     */
    UserPickerToolbar pickerToolbar;
    EditText searchEditText;
    ImageView clearButton;
    private Button cancelButton;
    private IOSTreeView resultList;
    SearchResultAdapter resultAdapter;
    /**
     * In user-picker mode, teams are added to results only when this is set; their members can
     * still be listed.
     */
    private boolean allowPickTeam;
    /**
     * Filled from the multiple argument of startUserPicker; when true the toolbar shows, rows
     * carry a chosen mark, and clicks toggle selection instead of navigating.
     */
    boolean userPickerMode;
    /**
     * When true, clicking a user returns that user's id in the result instead of opening the
     * profile.
     */
    boolean atPickerMode;
    /**
     * Stays -1 when not scoped; a positive id limits search to the members of that one team.
     */
    private long teamId;

    /**
     * Casts context to Activity, so callers must pass an Activity; its onActivityResult receives
     * request code 999, with a userAtId extra on RESULT_OK.
     */
    public static void startAtPicker(Context context, long teamId) {
        Intent startIntent = new Intent(context, SearchActivity.class);
        Bundle b = new Bundle();
        b.putBoolean(AT_PICKER_MODE, true);
        b.putLong(TEAM_ID, teamId);
        startIntent.putExtras(b);
        ((Activity) context).startActivityForResult(startIntent, 999);
    }

    /**
     * multiple is stored under the user-picker key, so false opens plain search without the
     * toolbar; in picker mode this activity sets no result, and the choice stays in
     * UserPickerToolbar's static selection.
     */
    public static void startUserPicker(Context context, boolean multiple, boolean allowPickTeam , long teamId) {
        Intent startIntent = new Intent(context, SearchActivity.class);
        Bundle b = new Bundle();
        b.putBoolean(USER_PICKER_MODE, multiple);
        b.putBoolean(ALLOW_PICK_TEAM, allowPickTeam);
        b.putLong(TEAM_ID, teamId);
        startIntent.putExtras(b);
        context.startActivity(startIntent);
    }

    /**
     * Unscoped variant: teamId -1 makes search cover all users and teams.
     */
    public static void startUserPicker(Context context, boolean multiple, boolean allowPickTeam) {
        startUserPicker(context, multiple, allowPickTeam, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchEditText = (EditText) findViewById(R.id.edit_text_search);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        resultList = (IOSTreeView) findViewById(R.id.list_view_search);
        pickerToolbar = (UserPickerToolbar) findViewById(R.id.view_toolbar);
        clearButton = ((ImageView) findViewById(R.id.image_clear_text));

        // configureTreeHeader casts the header it receives to ListSectionView, matching the view
        // installed here.
        resultList.setHeaderView(new ListSectionView(getBaseContext()));
        // Removes the expand arrow; sections are opened by expandAll after each search.
        resultList.setGroupIndicator(null);
        // The adapter must exist before the listeners are wired and before readIntent,
        // because its setText("") fires the text watcher, which calls resultAdapter.search.
        resultAdapter = new SearchResultAdapter();
        resultList.setAdapter(resultAdapter);
        setListeners();
        readIntent();
        // Padding is applied once the layout is set, since it needs the root view from it.
        RelativeLayout viewRoot = (RelativeLayout) findViewById(R.id.area_root);
        FullScreenUtils.applyFullScreenPadding(viewRoot);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so readIntent reads the new extras and not the ones
        // from the first launch.
        setIntent(intent);
        readIntent();
    }

    @Override
    protected void onDestroy() {
        // Hidden before super.onDestroy, while the window and edit text still exist.
        hideKeyboard();
        super.onDestroy();
    }

    /**
     * peekDecorView returns null when no decor view has been created, leaving no window token to
     * hide the keyboard from.
     */
    final void hideKeyboard() {
        View v = getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager m = (InputMethodManager) searchEditText.getContext().getSystemService(INPUT_METHOD_SERVICE);
            m.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void setListeners() {
        // Cancel finishes without setting a result, so a startAtPicker caller receives
        // RESULT_CANCELED.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        // Both the search key and every text change call search; search ignores a repeat of the
        // same lower-cased text, so the pair does not rebuild twice.
        searchEditText.setOnEditorActionListener(new SearchEditorActionListener(this));
        searchEditText.addTextChangedListener(new SearchTextWatcher(this));
        // The empty text goes through the text watcher, which clears the results and hides this
        // button.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        resultList.setOnChildClickListener(new ResultChildClickListener(this));
        resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The keyboard is hidden as soon as the list is dragged.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    hideKeyboard();
                }
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles clicks.
                return false;
            }
        });
    }

    /**
     * Runs from onCreate and onNewIntent: fields are reset from the current intent, then the
     * toolbar is shown or hidden, the query emptied and the pick listener reattached.
     */
    private void readIntent() {

        Intent i = getIntent();
        atPickerMode = i.getBooleanExtra(AT_PICKER_MODE, false);
        allowPickTeam = i.getBooleanExtra(ALLOW_PICK_TEAM, false);
        userPickerMode = i.getBooleanExtra(USER_PICKER_MODE, false);
        teamId = i.getLongExtra(TEAM_ID, -1);

        // findViewById yields null when the layout lacks the view; the mode fields above are set
        // either way.
        if (pickerToolbar == null) return;

        pickerToolbar.setVisibility(userPickerMode ? View.VISIBLE : View.GONE);
        // Runs search with an empty string through the text watcher, so results from an earlier
        // query are cleared when a new intent arrives.
        searchEditText.setText("");
        pickerToolbar.refresh();
        // Picking or unpicking in the toolbar redraws the rows so their chosen marks follow the
        // selection; confirming just closes the screen.
        pickerToolbar.setOnUserListChange(new UserPickerToolbar.PickChangeListener() {
            @Override
            public void onPicked() {
                if (resultAdapter != null)
                    resultAdapter.notifyDataSetChanged();
            }

            @Override
            public void onUnpicked() {
                if (resultAdapter != null)
                    resultAdapter.notifyDataSetChanged();
            }

            @Override
            public void onConfirm() {
                hideKeyboard();
                finish();
            }
        });
    }

    /**
     * Up to three sections in fixed order (teams, users, apps), each present only when its list is
     * non-empty, so group positions shift with what matched. Each list has a LongSparseArray keyed
     * by id for duplicate checks, and userSecondLines runs parallel to userList.
     */
    final class SearchResultAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter {
        /**
         * Lower-cased query; null until the first search, and substituted into search-engine URLs
         * on click.
         */
        String keyword;
        private LongSparseArray<Contact> userMap = new LongSparseArray<>();
        private LongSparseArray<Team> teamMap = new LongSparseArray<>();
        private LongSparseArray<AppInfo> appMap = new LongSparseArray<>();
        private List<Contact> userList = new ArrayList<>();
        /**
         * Same index as userList: entry i is the second line shown for user i.
         */
        private List<String> userSecondLines = new ArrayList<>();
        private List<Team> teamList = new ArrayList<>();
        private List<AppInfo> appList = new ArrayList<>();
        private boolean searchPending = false;
        private IMClientApplication application;

        public SearchResultAdapter() {
            application = (IMClientApplication) getApplication();
        }

        /**
         * Skips the rebuild when the lower-cased text equals the current keyword, so typing "Ann"
         * and then "ann" leaves results and expansion as they were. Otherwise every list and map
         * is cleared before matching, and an empty keyword leaves them all empty.
         */
        public final void search(String str) {
            if (this.keyword == null || !this.keyword.equals(str.toLowerCase())) {
                this.keyword = str.toLowerCase();
                userMap.clear();
                teamMap.clear();
                appMap.clear();
                userList.clear();
                userSecondLines.clear();
                teamList.clear();
                appList.clear();
                if (this.keyword.length() > 0) {
                    // teamId <= 0 is the open search: users from OnlineUserManager, then teams
                    // from the unjoined and joined roots. A positive teamId searches only that
                    // team's members.
                    if (teamId <= 0) {
                        this.getClass().getName();
                        DebugLog.d();
                        IMClientApplication.getOnlineUserManager();
                        List<Contact> userInOperation;
                        // Every contact this returns is added; addUser drops repeated user ids.
                        userInOperation = OnlineUserManager.listUsers(this.keyword);
                        getClass().getName();
                        DebugLog.d();
                        getClass().getName();
                        DebugLog.d();
                        Iterator<Contact> userIterator = userInOperation.iterator();

                        while (userIterator.hasNext()) {
                            Contact user = userIterator.next();
                            this.addUser(user, getUserDisplayText(user));
                        }

                        getClass().getName();
                        DebugLog.d();
                        getClass().getName();
                        DebugLog.d();

                        Team team;
                        // The unjoined root is walked before the joined root, which sets the order
                        // of the team section; a team id found in both is listed once because
                        // addTeamIfMatch checks teamMap.
                        for (int i = 0; i < IMClientApplication.getContactManager().getUnjoinedTeamRoot().getTeams().size(); ++i) {
                            IMClientApplication.getTeamManager();
                            team = TeamManager.getTeam(IMClientApplication.getContactManager().getUnjoinedTeamRoot().getTeams().get(i).longValue(), false);
                            // With teamId -1 every loaded team passes; with teamId 0 only a team
                            // whose id is 0 would.
                            if (team != null && (teamId < 0 || teamId == team.getId())) {
                                this.addTeamIfMatch(team, false);
                            }
                        }

                        for (int i = 0; i < IMClientApplication.getContactManager().getJoinedTeamRoot().getTeams().size(); ++i) {
                            IMClientApplication.getTeamManager();
                            team = TeamManager.getTeam(IMClientApplication.getContactManager().getJoinedTeamRoot().getTeams().get(i).longValue(), false);
                            if (team != null && (teamId < 0 || teamId == team.getId())) {
                                this.addTeamIfMatch(team, false);
                            }
                        }

                        getClass().getName();
                        DebugLog.d();
                    } else {
                        IMClientApplication.getTeamManager();
                        // membersOnly true makes addTeamIfMatch add the matching members and
                        // return before the team itself can be listed, provided the loaded team's
                        // id equals teamId.
                        Team team = TeamManager.getTeam(teamId, false);
                        if (team != null) {
                            addTeamIfMatch(team, true);
                        }
                    }
                }

                // Runs only when the keyword changed; expandAll comes after the data change so
                // getGroupCount sees the new sections.
                super.notifyDataSetChanged();
                this.expandAll();
            }
        }

        /**
         * Repeats the rebuild of search without the keyword check, without notifying the list and
         * without expanding; it reads keyword, so a prior search must have set it, and callers
         * must notify the adapter afterwards.
         */
        private void runSearch() {
            userMap.clear();
            teamMap.clear();
            appMap.clear();
            userList.clear();
            userSecondLines.clear();
            teamList.clear();
            appList.clear();
            if (keyword.length() > 0) {
                if (teamId <= 0) {
                    this.getClass().getName();
                    DebugLog.d();
                    IMClientApplication.getOnlineUserManager();
                    List<Contact> userInOperation;
                    userInOperation = OnlineUserManager.listUsers(this.keyword);
                    this.getClass().getName();
                    DebugLog.d();
                    this.getClass().getName();
                    DebugLog.d();
                    Iterator<Contact> userIterator = userInOperation.iterator();

                    while (userIterator.hasNext()) {
                        Contact user = userIterator.next();
                        this.addUser(user, getUserDisplayText(user));
                    }

                    this.getClass().getName();
                    DebugLog.d();
                    this.getClass().getName();
                    DebugLog.d();

                    Team team;
                    for (int i = 0; i < IMClientApplication.getContactManager().getUnjoinedTeamRoot().getTeams().size(); ++i) {
                        IMClientApplication.getTeamManager();
                        team = TeamManager.getTeam(IMClientApplication.getContactManager().getUnjoinedTeamRoot().getTeams().get(i).longValue(), false);
                        if (team != null && (teamId < 0 || teamId == team.getId())) {
                            this.addTeamIfMatch(team, false);
                        }
                    }

                    for (int i = 0; i < IMClientApplication.getContactManager().getJoinedTeamRoot().getTeams().size(); ++i) {
                        IMClientApplication.getTeamManager();
                        team = TeamManager.getTeam(IMClientApplication.getContactManager().getJoinedTeamRoot().getTeams().get(i).longValue(), false);
                        if (team != null && (teamId < 0 || teamId == team.getId())) {
                            this.addTeamIfMatch(team, false);
                        }
                    }

                    this.getClass().getName();
                    DebugLog.d();
                } else {
                    IMClientApplication.getTeamManager();
                    Team team = TeamManager.getTeam(teamId, false);
                    if (team != null) {
                        this.addTeamIfMatch(team, true);
                    }
                }
            }

        }

        /**
         * Skips apps whose config is not searchable and ids already in appMap, then tests name,
         * pinyin name and short pinyin in turn; the first substring hit adds the app once. Only
         * the names are lower-cased, so keyword must already be lower case, as search makes it.
         */
        private void addAppIfMatch(AppInfo app) {
            if (!app.getAppConfig().searchable) {
                return;
            }

            if (this.appMap.indexOfKey(app.getId()) >= 0) {
                return;
            }

            if (app.getName() != null && app.getName().toLowerCase().contains(this.keyword)) {
                this.addApp(app);
                return;
            }

            if (app.getNamePinYin() != null && app.getNamePinYin().toLowerCase().contains(this.keyword)) {
                this.addApp(app);
                return;
            }

            if (app.getNamePY() != null && app.getNamePY().toLowerCase().contains(this.keyword)) {
                this.addApp(app);
                return;
            }
        }

        /**
         * If the team is the scoped team, its members go through addMatchingUsers first; then,
         * unless membersOnly returns early, the team itself is listed when its name or pinyin name
         * contains the keyword.
         */
        private void addTeamIfMatch(Team team, boolean membersOnly) {
            if (teamId == team.getId()) {
                Iterator<Long> memberIterator = team.getMemberList().iterator();
                team.getName();
                this.addMatchingUsers(memberIterator);
                if (membersOnly) {
                    return;
                }
            }

            // Returns exactly when userPickerMode is true and allowPickTeam is false.
            if (userPickerMode && (!userPickerMode || !allowPickTeam)) {
                return;
            }

            // Keeps a team reached from more than one root from appearing twice.
            if (this.teamMap.indexOfKey(team.getId()) >= 0) {
                return;
            }

            if (team.getName() != null && team.getName().toLowerCase().contains(this.keyword)) {
                this.addTeam(team);
                return;
            }

            if (team.getNamePinYin() != null && team.getNamePinYin().toLowerCase().contains(this.keyword)) {
                this.addTeam(team);
                return;
            }

            if (team.getNamePinYin() != null && team.getNamePinYin().toLowerCase().contains(this.keyword)) {
                this.addTeam(team);
                return;
            }
        }

        /**
         * Depth-first: this group's users are matched before those of each subgroup, in list
         * order; userMap keeps a user found in two departments from being listed twice.
         */
        private void addDepartmentUsers(OrgGroup parentOrgGroup, String name) {
            this.addMatchingUsers(parentOrgGroup.getUsers().iterator());

            for (int i = 0; i < parentOrgGroup.getGroups().size(); ++i) {
                addDepartmentUsers(parentOrgGroup.getGroups().get(i), name);
            }

        }

        /**
         * Loads each id through OnlineUserManager.loadUser and, unless it is already listed, tests
         * name, remark and their pinyin forms; any field containing the keyword is a match.
         * Example: keyword "li" matches a name "Li Na" once the name is lower-cased.
         */
        private void addMatchingUsers(Iterator<Long> userIds) {
            while (userIds.hasNext()) {
                OnlineUserManager.getInstance();
                Long userId = userIds.next();
                Contact user = OnlineUserManager.loadUser(userId, true, true);
                // Checked before matching, so a user already listed, for example from listUsers,
                // is not tested again.
                if (this.userMap.indexOfKey(user.userId) < 0) {
                    boolean match = user.getName() != null && user.getName().toLowerCase().contains(this.keyword)
                            || user.remark != null && user.remark.toLowerCase().contains(this.keyword)
                            || user.getName() != null && user.getNamePinyin().toLowerCase().contains(this.keyword)
                            || user.remark != null && user.getRemarkPinyin().toLowerCase().contains(this.keyword)
                            || user.getName() != null && user.getNamePinyin().toLowerCase().contains(this.keyword)
                            || user.remark != null && user.getRemarkPinyin().toLowerCase().contains(this.keyword);
                    if (match) {
                        this.addUser(user, getUserDisplayText(user));
                    }
                }
            }
        }

        /**
         * Every user add passes through here, keeping userMap, userList and userSecondLines in
         * step; a repeated userId is dropped, so the first display text is kept.
         */
        private void addUser(Contact object, String displayText) {
            if (this.userMap.indexOfKey(object.userId) >= 0) {
                return;
            }
            this.userMap.put(object.userId, object);
            this.userList.add(object);
            this.userSecondLines.add(displayText);
        }

        /**
         * No duplicate check here; addTeamIfMatch checks teamMap before calling.
         */
        private void addTeam(Team team) {
            this.teamMap.put(team.getId(), team);
            this.teamList.add(team);
        }

        /**
         * No duplicate check here; addAppIfMatch checks appMap before calling.
         */
        private void addApp(AppInfo app) {
            this.appMap.put(app.getId(), app);
            this.appList.add(app);
        }

        /**
         * Counts non-empty lists; for example 2 teams, 0 users and 3 apps give 2 groups.
         */
        @Override
        public int getGroupCount() {
            int count = 0;
            if (teamList.size() > 0) {
                ++count;
            }

            if (userList.size() > 0) {
                ++count;
            }

            if (this.appList.size() > 0) {
                ++count;
            }

            return count;
        }

        /**
         * Walks the sections in the same order as getGroupCount, moving index only past non-empty
         * lists. With no teams and some users, group 0 is users; any position past the last
         * section gives 0.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int index = 0;
            if (teamList.size() > 0) {
                if (groupPosition == index) {
                    return teamList.size();
                }

                ++index;
            }

            if (userList.size() > 0) {
                if (groupPosition == index) {
                    return userList.size();
                }
                ++index;
            }

            if (this.appList.size() > 0 && groupPosition == index) {
                return this.appList.size();
            }

            return 0;
        }

        /**
         * Returns the list object itself, which setSectionTitle identifies by reference; an
         * unknown position gives null.
         */
        @Override
        public Object getGroup(int groupPosition) {
            int index = 0;
            if (teamList.size() > 0) {
                if (groupPosition == index) {
                    return teamList;
                }
                ++index;
            }

            if (userList.size() > 0) {
                if (groupPosition == index) {
                    return userList;
                }
                ++index;
            }

            if (this.appList.size() > 0 && groupPosition == index) {
                return this.appList;
            }

            return null;
        }

        /**
         * Expects a valid group position; a negative one returns null without looking anything up.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition < 0) {
                return null;
            }
            return ((List) this.getGroup(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Ids are derived from position: group 1, child 2 gives 1 * 31 + 2 = 33.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition * 31 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses convertView when given, otherwise creates a ListSectionView, then titles it
         * through setSectionTitle.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new ListSectionView(SearchActivity.this);
            }
            this.setSectionTitle((ListSectionView) convertView, this.getGroup(groupPosition));
            return convertView;
        }

        /**
         * Type 1 for contacts and 0 for all other rows, so the list hands getChildView a recycled
         * ListSearchResultUserItemView only for contacts; the count of 2 below must match.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            Object child = this.getChild(groupPosition, childPosition);
            return child instanceof Contact ? 1 : 0;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Object child = this.getChild(groupPosition, childPosition);
            boolean isUser = child instanceof Contact;
            if (isUser) {
                if (convertView == null) {
                    convertView = new ListSearchResultUserItemView(SearchActivity.this);
                }

                ListSearchResultUserItemView userItemView = (ListSearchResultUserItemView) convertView;

                // childPosition indexes userSecondLines directly, which relies on the user
                // section's children being userList in the same order.
                userItemView.setCustomSecondLineText(this.userSecondLines.get(childPosition));
                userItemView.setUser((Contact) child);
                userItemView.setKeyword(this.keyword);
                // Chosen state is read from UserPickerToolbar's static selection, so redrawing
                // after a pick or unpick updates the mark.
                if (SearchActivity.this.userPickerMode) {
                    userItemView.setChoose(UserPickerToolbar.isChosen(child));
                }
                return convertView;
            } else {
                if (convertView == null) {
                    convertView = new ListItemView(SearchActivity.this);
                    ((ListItemView) convertView).setShowRightSpace(true);
                }

                if (child instanceof Contact) {
                    ((ListItemView) convertView).setCustomSecondLineText(this.userSecondLines.get(childPosition));
                    ((ListItemView) convertView).setUser((Contact) child);
                    ((ListItemView) convertView).setKeyword(this.keyword);
                } else if (child instanceof Team) {
                    ((ListItemView) convertView).setCustomSecondLineText("");
                    ((ListItemView) convertView).setTeam((Team) child);
                    ((ListItemView) convertView).setKeyword(this.keyword);
                } else if (child instanceof AppInfo) {
                    ((ListItemView) convertView).setCustomSecondLineText("");
                    ((ListItemView) convertView).setApp((AppInfo) child);
                    ((ListItemView) convertView).setKeyword(this.keyword);
                } else if (child instanceof TextGroup) {
                    ((ListItemView) convertView).setCustomSecondLineText("");
                    ((ListItemView) convertView).setSearchEngine((TextGroup) child, this.keyword);
                }
                // Teams and apps also carry a chosen mark in picker mode, looked up the same way.
                if (SearchActivity.this.userPickerMode) {
                    ((ListItemView) convertView).setChoose(UserPickerToolbar.isChosen(child));
                }
                return convertView;
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Returns 0 for a negative group or for the group row (childPosition -1) of a collapsed
         * group, 2 at a group's last child, else 1. Example: a group of 3 children gives 2 at
         * child 2 and 1 at children 0 and 1; a negative group has 0 children, since no section
         * index matches.
         */
        @Override
        public int getTreeHeaderState(int groupPosition, int childPosition) {
            int childCount = this.getChildrenCount(groupPosition);
            if (groupPosition < 0) {
                return 0;
            }
            if (childPosition == childCount - 1) {
                return 2;
            }
            if (childPosition == -1 && !SearchActivity.this.resultList.isGroupExpanded(groupPosition)) {
                return 0;
            }
            return 1;
        }

        /**
         * Retitles the header for groupPosition; a negative position leaves it as it was.
         */
        @Override
        public void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha) {
            if (groupPosition < 0) {
                return;
            }

            this.setSectionTitle((ListSectionView) header, this.getGroup(groupPosition));
        }

        /**
         * Header clicks do nothing here: the status is 0 and the handler is empty.
         */
        @Override
        public int getHeadViewClickStatus(int groupPosition) {
            return 0;
        }

        @Override
        public void onHeadViewClick(int groupPosition, int status) {
        }

        /**
         * Passes the tree view's refresh request to the base activity's scheduleDefaultTask.
         */
        @Override
        public void onNeedRefreshData() {
            SearchActivity.this.scheduleDefaultTask();
        }

        /**
         * Compares by identity against the three list fields, which works because getGroup returns
         * those same objects; null or anything else gets an empty title.
         */
        private void setSectionTitle(ListSectionView listSectionView, Object group) {
            if (group == this.userList) {
                listSectionView.setTitle(SearchActivity.this.getString(R.string.search_result_user));
            } else if (group == this.teamList) {
                listSectionView.setTitle(SearchActivity.this.getString(R.string.search_result_team));
            } else if (group == this.appList) {
                listSectionView.setTitle(SearchActivity.this.getString(R.string.search_result_app));
            } else {
                listSectionView.setTitle("");
            }
        }

        /**
         * Expands every current section; with the group indicator removed, sections are shown
         * open.
         */
        private void expandAll() {
            int count = this.getGroupCount();

            for (int i = 0; i < count; ++i) {
                SearchActivity.this.resultList.expandGroup(i);
            }

        }
    }

    /**
     * In enterprise mode, joins the non-empty alias, nickname and real name with ", ", so alias
     * "x" and real name "y" give "x, y", and all three empty give ""; otherwise returns the
     * localized number label, ": " and the contact's timestamp field.
     */
    @NonNull
    private String getUserDisplayText(Contact contact) {
        if (AppConfig.isEnterpriseMode(this)) {
            String text = "";
            if (contact.getAlias().length() > 0) {
                text = text + contact.getAlias();
            }

            if (contact.getNickname().length() > 0) {
                text = text + (text.length() > 0 ? ", " : "") + contact.getNickname();
            }

            if (contact.getRealName().length() > 0) {
                text = text + (text.length() > 0 ? ", " : "") + contact.getRealName();
            }

            return text;
        } else {
            return this.getString(R.string.number) + ": " + contact.timestamp;
        }

    }

    /**
     * The base class hooks are left empty: no delayed work, no broadcasts handled and nothing
     * added to the intent filter.
     */
    @Override
    protected final void onDelayedTask() {
    }

    @Override
    protected final void handleBroadcast(Intent intent) {
    }

    @Override
    protected final void configureIntentFilter(IntentFilter filter) {
    }

    private static final class SearchEditorActionListener implements TextView.OnEditorActionListener {
        private final SearchActivity activity;

        SearchEditorActionListener(SearchActivity activity) {
            this.activity = activity;
        }

        /**
         * Searches only on the IME search action and returns false, so the action is not consumed.
         */
        public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                activity.resultAdapter.search(activity.searchEditText.getText().toString());
            }
            return false;
        }
    }

    private static final class SearchTextWatcher implements TextWatcher {
        private final SearchActivity activity;

        SearchTextWatcher(SearchActivity activity) {
            this.activity = activity;
        }

        /**
         * Reads the text from the field rather than the Editable; search does nothing for an
         * unchanged keyword. The clear button shows only while text is present.
         */
        public final void afterTextChanged(Editable editable) {
            activity.resultAdapter.search(activity.searchEditText.getText().toString());
            activity.clearButton.setVisibility(activity.searchEditText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private static final class ResultChildClickListener implements ExpandableListView.OnChildClickListener {
        private final SearchActivity activity;

        ResultChildClickListener(SearchActivity activity) {
            this.activity = activity;
        }

        /**
         * In picker mode the click toggles the row; outside it, the row type decides where to go.
         * Every exit returns true, so the click is always reported as handled.
         */
        public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
            Object child = activity.resultAdapter.getChild(groupPosition, childPosition);
            if (activity.userPickerMode) {
                ListItemView listItemView = null;
                if (view instanceof ListItemView) {
                    listItemView = (ListItemView) view;
                }

                ListSearchResultUserItemView searchResultUserItemView = null;
                if (view instanceof ListSearchResultUserItemView) {
                    searchResultUserItemView = (ListSearchResultUserItemView) view;
                }

                // The clicked view's own chosen flag decides removal versus adding, so it has to
                // match the selection, which getChildView sets in picker mode.
                if (listItemView != null && listItemView.chosen) {
                    UserPickerToolbar.remove(child);
                    activity.pickerToolbar.refresh();
                    listItemView.setChoose(false);
                } else if (searchResultUserItemView != null && searchResultUserItemView.chosen) {
                    UserPickerToolbar.remove(child);
                    activity.pickerToolbar.refresh();
                    searchResultUserItemView.setChoose(false);
                } else {
                    // A user in the toolbar's unselectable set is refused with a toast, and
                    // nothing changes.
                    if (child instanceof Contact && activity.pickerToolbar.getUnSelectAbleUsers() != null && activity.pickerToolbar.getUnSelectAbleUsers().contains(((Contact) child).userId)) {
                        Toast.makeText(activity, activity.getString(R.string.unable_choose_this_user), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // A max limit of 0 or less means no limit. Example: limit 3 with 3 already
                    // chosen shows the limit toast and adds nothing.
                    if (UserPickerToolbar.getObjects().size() >= activity.pickerToolbar.getMaxLimit() && activity.pickerToolbar.getMaxLimit() > 0) {
                        if (activity.pickerToolbar.getMaxLimit() != 1) {
                            Toast.makeText(activity, String.format(activity.getString(R.string.choose_user_limit), activity.pickerToolbar.getMaxLimit()), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // With a limit of one, the new choice replaces the previous one
                        UserPickerToolbar.clearObjects();
                    }

                    // Contacts are stored by user id, teams as the object itself.
                    if (child instanceof Contact) {
                        UserPickerToolbar.addUser(((Contact) child).userId);
                    }

                    if (child instanceof Team) {
                        UserPickerToolbar.add(child);
                    }

                    activity.pickerToolbar.refresh();
                    if (listItemView != null) {
                        listItemView.setChoose(true);
                    }

                    if (searchResultUserItemView != null) {
                        searchResultUserItemView.setChoose(true);
                    }
                }
            } else if (child instanceof Contact) {
                // The launching intent is reused as the result, so it carries userAtId plus the
                // original mode extras back to the startAtPicker caller.
                if (activity.atPickerMode) {
                    Intent resultIntent = activity.getIntent();
                    resultIntent.putExtra("userAtId", ((Contact) child).userId);
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    activity.finish();
                } else {
                    // finish runs before the profile starts; the finishing activity is still the
                    // launch context.
                    activity.finish();
                    UserInfoActivity.startFromUser(activity, (Contact) child);
                }
            } else if (child instanceof Team) {
                activity.finish();
                activity.getApplication();
                // An org, class or group team whose id is not among the joined teams opens its
                // info screen; every other team opens a chat.
                ArrayList<Long> teams = IMClientApplication.getContactManager().getJoinedTeamRoot().getTeams();
                Team team = (Team) child;
                if (!teams.contains(team.getId()) && (team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.CLASS || team.getType() == Team.TeamType.GROUP)) {
                    OrgInfoActivity.start2(activity, team.getId(), false);
                } else {
                    ChatActivity.start(activity, team);
                }
            } else if (child instanceof AppInfo) {
                AppInfo appInfo = (AppInfo) child;
                activity.getApplication();
                // An unsubscribed app whose URL type is not NONE opens through WeexLauncher; a
                // subscribed app, or one with no URL type, opens a chat.
                if (!IMClientApplication.getAppManager().isSubscribed(appInfo) && appInfo.getAppConfig().urlType != AppInfo.UrlType.NONE) {
                    WeexLauncher.open(activity, appInfo, null, null, null, false);
                } else {
                    ChatActivity.start(activity, appInfo);
                }
            } else if (child instanceof TextGroup) {
                TextGroup textGroup = (TextGroup) child;
                // The marker "[%keyword%]" in the engine's search URL is replaced with the current
                // lower-cased keyword.
                String url = textGroup.searchUrl.replace("[%keyword%]", activity.resultAdapter.keyword);
                WeexLauncher.open(activity, null, url, null, null, false);
            }

            return true;
        }
    }

}
