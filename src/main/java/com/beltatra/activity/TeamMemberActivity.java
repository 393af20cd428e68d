/*
 * Shows the members of one team as swipeable tabs, a by-group structure tab and an alphabetical
 * index tab, and can also act as a picker. It picks either several users or a single user to
 * mention ("at" mode). start and startFromFragment pack the team id and both mode flags into the
 * intent. readIntent turns those extras into the tab list, each fragment's picker settings and the
 * visible toolbars, and runs again from onNewIntent. Picked users are kept in UserPickerToolbar's
 * static collection. pickerCallback, the select-all checkbox and refreshSelectionViews keep that
 * collection, both fragments and the checkbox in step. Results go back through setResult on the
 * launching intent.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.BaseFragment;
import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.model.Team;
import com.beltatra.util.FragmentViewPagerAdapter;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;
import java.util.List;

public class TeamMemberActivity extends BaseFragmentActivity {

    private static final String TAG = "TeamMemberActivity";

    /**
     * Intent extra keys read back by readIntent; USER_AT_ID is public because it also names the
     * extra carrying the mentioned user's id in the returned result.
     */
    private static final String TEAM_ID = "teamID";
    private static final String USER_PICKER_MODE = "userPickerMode";
    private static final String AT_PICKER_MODE = "atPickerMode";
    public final static String USER_AT_ID = "userAtId";

    private PublicTitleFragment titleFragment;
    private StructureFragment structureFragment;
    private IndexesUsersFragment indexesFragment;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout topToolbarLayout;
    private CheckBox selectAllCheckBox;
    /**
     * Set while the select-all checkbox is applying a bulk change, so that per-user callbacks skip
     * their own toolbar refresh and checkbox update until the bulk change ends.
     */
    private boolean selectAllInProgress;
    private UserPickerToolbar pickerToolbar;

    private boolean isUserPickerMode = true;
    private boolean isAtPickerMode = true;

    /**
     * Pages shown by the ViewPager, index-aligned with tabTitles; readIntent always appends a
     * title and its fragment as a pair, so getPageTitle(position) matches the page.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public List<String> tabTitles = new ArrayList<>();

    /**
     * Does nothing for a null team. ctx must be an Activity, because both branches end in a cast
     * to Activity for the slide transition. A requestCode of zero or less starts without expecting
     * a result.
     */
    public static void start(Context ctx, Team team, boolean userPickerMode, boolean atPickerMode,
                             int requestCode) {

        if (team == null)
            return;

        Intent intent = new Intent(ctx, TeamMemberActivity.class);

        Bundle args = new Bundle();
        args.putLong(TEAM_ID, team.getId());
        args.putBoolean(USER_PICKER_MODE, userPickerMode);
        args.putBoolean(AT_PICKER_MODE, atPickerMode);
        intent.putExtras(args);

        if(requestCode > 0)
            ((Activity) ctx).startActivityForResult(intent, requestCode);
        else
            ctx.startActivity(intent);

        ((Activity) ctx).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    /**
     * Same extras as start, but the result is always delivered to the given fragment, whose host
     * activity gets the slide transition.
     */
    private static void startFromFragment(Fragment fragment, Team team, boolean userPickerMode,
                                          boolean atPickerMode, int requestCode) {

        if (team == null)
            return;

        Intent intent = new Intent(fragment.getActivity(), TeamMemberActivity.class);

        Bundle args = new Bundle();
        args.putLong(TEAM_ID, team.getId());
        args.putBoolean(USER_PICKER_MODE, userPickerMode);
        args.putBoolean(AT_PICKER_MODE, atPickerMode);
        intent.putExtras(args);

        fragment.startActivityForResult(intent, requestCode);
        fragment.getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    /**
     * Passes the newly bound service to whichever fragments exist; in user picker mode it then
     * sets the select-all checkbox from indexesFragment.canScrollUp().
     */
    @Override
    public final void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        if (service == null)
            return;

        if(indexesFragment != null)
            indexesFragment.onServiceConnected2(service);
        if(structureFragment != null)
            structureFragment.onServiceConnected2(service);
        if(isUserPickerMode && indexesFragment != null && selectAllCheckBox != null) {
            selectAllCheckBox.setChecked(indexesFragment.canScrollUp());
        }
    }

    @Override
    public final void onCoreServiceDisconnected() {
        super.onCoreServiceDisconnected();
        if(indexesFragment != null)
            indexesFragment.onServiceDisconnected2();
        if(structureFragment != null)
            structureFragment.onServiceDisconnected2();
    }

    @Override
    protected final void onDelayedTask() {

    }

    @Override
    protected final void handleBroadcast(Intent i) {

    }

    @Override
    protected final void configureIntentFilter(IntentFilter filter) {

    }

    /**
     * Back first goes to the structure tab if it is the current page, and closes the screen only
     * when handleBackKey returns false; the size check guards against a page index with no
     * matching fragment.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(viewPager.getCurrentItem() < fragments.size()) {
                Fragment fragment = fragments.get(viewPager.getCurrentItem());
                if(fragment instanceof StructureFragment) {
                    if(((StructureFragment) fragment).handleBackKey())
                        return true;
                }
            }
            closeWithAnimation();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title fragment and all views are looked up before readIntent runs, because
        // readIntent writes to titleFragment, pickerToolbar, viewPager, tabLayout and
        // topToolbarLayout.
        setContentView(R.layout.activity_team_member);

        //topbar
        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.setTitle(getString(R.string.team_member));
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        titleFragment.callback = new PublicTitleFragment.PublicTitleCallback() {
            @Override
            public void onBack() {
                closeWithAnimation();
            }

            @Override
            public void onAction() {
            }

            @Override
            public void onMore() {
            }

            @Override
            public void onSlidingMenu() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onTitleClick() {
            }

            @Override
            public void onSearch() {
                // indexesFragment.team is set in readIntent, so search relies on onCreate
                // having completed.
                if (isAtPickerMode) {
                    SearchActivity.startAtPicker(TeamMemberActivity.this, indexesFragment.team.getId());
                } else {
                    SearchActivity.startUserPicker(TeamMemberActivity.this, isUserPickerMode, false, indexesFragment.team.getId());
                }
            }
        };

        topToolbarLayout = (LinearLayout)findViewById(R.id.view_top_toolbar);
        selectAllCheckBox = (CheckBox) findViewById(R.id.checkbox_select_all);

        pickerToolbar = (UserPickerToolbar) findViewById(R.id.view_toolbar);


        viewPager = (ViewPager) findViewById(R.id.address_book_pager);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (service != null) {
            for (Fragment fragment: fragments) {
                ((BaseFragment)fragment).onServiceConnected2(service);
            }
        }

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tabs are bound to the pager before readIntent installs the adapter, so the tab labels
        // come from ViewPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        readIntent();

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While this flag is true, onUserPicked and onUserUnpicked skip
                // pickerToolbar.refresh and refreshSelectionViews leaves the checkbox alone. The
                // finally block clears it and refreshes the toolbar once, even if one of the calls
                // throws.
                selectAllInProgress = true;

                try {

                    if (selectAllCheckBox.isChecked()) {

                        indexesFragment.onEnter();
                        // The structure fragment is touched only while it is one of the current
                        // pages, since readIntent may have dropped it from the list.
                        if(structureFragment != null && fragments.contains(structureFragment)) {
                            structureFragment.selectAllUsers();
                        }
                    } else {
                        indexesFragment.onExit();
                        if(structureFragment != null && fragments.contains(structureFragment)) {
                            structureFragment.unselectAllUsers();
                        }
                    }
                } finally {
                    selectAllInProgress = false;
                    pickerToolbar.refresh();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getClass().getName();
        new StringBuilder("onActivityResult data：").append(data);
        DebugLog.d();

        // Cancelled or failed results are ignored entirely, including the forwarding to fragments
        // below.
        if (resultCode != Activity.RESULT_OK)
            return;

        // A request with code 999 that returns a user id of zero or more is passed on to this
        // screen's caller as USER_AT_ID, and the screen closes. A missing id reads as -1 and stops
        // here.
        if (requestCode == 999) {
            long userAtId = data.getLongExtra(USER_AT_ID, -1);
            if (userAtId < 0)
                return;

            Intent intent = getIntent();
            intent.putExtra(USER_AT_ID, userAtId);
            setResult(Activity.RESULT_OK, intent);
            closeWithAnimation();
        }

        // Each OK result is also handed to every page fragment, including code 999 after the
        // screen has begun closing.
        for (Fragment fragment: fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes readIntent read the new extras, rebuilding tabs and
        // modes for this instance.
        setIntent(intent);
        readIntent();
    }

    public class ViewPagerAdapter extends FragmentViewPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm, ViewPager pager,
                                List<Fragment> fragments) {
            super(fm, pager, fragments);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    /**
     * Builds the screen from the current intent and can run more than once on the same instance.
     * Example: user picker mode, at mode off, team type not TEAM gives two tabs, group then index,
     * with the picker toolbar and top toolbar shown and search hidden. At mode gives only the
     * index tab, tabs hidden and atAllEnabled true.
     */
    private void readIntent() {
        Intent intent = getIntent();
        new StringBuilder("processExtraData ").append(intent);
        DebugLog.d();
        // Missing extras fall back to team id 0 and both modes false, overriding the field
        // defaults of true.
        long teamId = intent.getLongExtra(TEAM_ID, 0);
        Team team = ((IMClientApplication) getApplication()).getTeamManager().getTeam(teamId, true);

        isUserPickerMode = intent.getBooleanExtra(USER_PICKER_MODE, false);
        isAtPickerMode = intent.getBooleanExtra(AT_PICKER_MODE, false);

        fragments.clear();
        tabTitles.clear();

        // The group tab appears only outside at mode and for teams whose type is not TEAM. An
        // existing structureFragment is reused; otherwise the field is nulled so every later null
        // check skips it.
        if (!isAtPickerMode && team.getType() != Team.TeamType.TEAM) {
            if(structureFragment == null) {
                structureFragment = new StructureFragment();
                Bundle args = new Bundle();
                args.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", true);
                args.putLong("ARGUMENT_TEAM", getIntent().getLongExtra(TEAM_ID, 0));
                structureFragment.setArguments(args);
            }
            tabTitles.add(getString(R.string.show_users_by_group));
            fragments.add(structureFragment);
        }
        else
            structureFragment = null;

        if(indexesFragment == null) {
            indexesFragment = new IndexesUsersFragment();
            Bundle args = new Bundle();
            args.putBoolean(IndexesUsersFragment.ARG_SHOW_HEADER, false);
            indexesFragment.setArguments(args);
        }

        tabTitles.add(getString(R.string.show_users_by_indexes));
        fragments.add(indexesFragment);

        // Clear picker state before applying the new modes, so that a second readIntent from
        // onNewIntent cannot keep a picker or select mode from the previous intent.
        indexesFragment.picker = null;
        indexesFragment.selectMode = false;
        indexesFragment.atAllEnabled = false;
        if (structureFragment != null) {
            structureFragment.picker = null;
            structureFragment.selectMode = false;
        }
        pickerToolbar.setVisibility(View.GONE);

        // A fresh adapter is installed on every call, because the fragment list may have changed
        // length.
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), viewPager, fragments));

        if (isUserPickerMode) {
            pickerToolbar.setVisibility(View.VISIBLE);

            indexesFragment.picker = pickerCallback;
            indexesFragment.selectMode = true;
            if(structureFragment != null) {
                structureFragment.picker = pickerCallback;
                structureFragment.selectMode = true;
            }
            pickerToolbar.setOnUserListChange(new UserPickerToolbar.PickChangeListener() {
                @Override
                public void onPicked() {
                    indexesFragment.registerReceiver2();
                    if(structureFragment != null && fragments.contains(structureFragment))
                        structureFragment.refreshSelection();
                    refreshSelectionViews();
                }

                @Override
                public void onUnpicked() {
                    indexesFragment.registerReceiver2();
                    if(structureFragment != null && fragments.contains(structureFragment))
                        structureFragment.refreshSelection();

                    refreshSelectionViews();
                }

                @Override
                public void onConfirm() {
                    // The result carries the launching intent unchanged; the chosen users live in
                    // UserPickerToolbar's static collection rather than in the intent.
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();

                }
            });
        }

        if (isAtPickerMode) {
            indexesFragment.picker = pickerCallback;
            indexesFragment.selectMode = true;
            indexesFragment.atAllEnabled = true;

            // At mode always leaves structureFragment null, so the check further down hides the
            // tabs again anyway.
            tabLayout.setVisibility(View.GONE);
        }

        titleFragment.setSearchVisible(!isUserPickerMode);
        titleFragment.setTitle(team.getName());

        indexesFragment.teamMode = true;
        indexesFragment.team = team;
        indexesFragment.refreshList();

        // Tabs are worth showing only when there are two pages; with just the index page they are
        // hidden.
        if (structureFragment == null) {
            tabLayout.setVisibility(View.GONE);
        }else {
            tabLayout.setVisibility(View.VISIBLE);
            structureFragment.setTeamId(teamId);
        }
        topToolbarLayout.setVisibility(isUserPickerMode? View.VISIBLE : View.GONE);
    }


    /**
     * Shared refresh after any pick change: updates the index list through registerReceiver2, then
     * the structure tab if it is still a page, then the checkbox unless a select-all is running.
     */
    public void refreshSelectionViews() {
        indexesFragment.registerReceiver2();
        if(structureFragment != null && fragments.contains(structureFragment))
            structureFragment.refreshSelection();
        if(indexesFragment != null && !selectAllInProgress)
            selectAllCheckBox.setChecked(indexesFragment.canScrollUp());
    }

    /**
     * Picker hooks given to both fragments. A return of true means the change was applied and
     * false means it was refused.
     */
    private UserPickerActivity.UserPickListener pickerCallback = new UserPickerActivity.UserPickListener() {
        @Override
        public boolean onUserPicked(Long user) {

            // In at mode a single tap is the whole choice: the id is returned to the caller at
            // once and nothing is added to the toolbar.
            if (isAtPickerMode) {
                Intent intent = getIntent();
                intent.putExtra(USER_AT_ID, user);
                setResult(Activity.RESULT_OK, intent);
                closeWithAnimation();
                return false;
            }

            //selected user count must stay under the max limit, unless not limited
            if(UserPickerToolbar.getObjects().size() >= pickerToolbar.getMaxLimit() && pickerToolbar.getMaxLimit() > 0) {
                if (pickerToolbar.getMaxLimit() != 1) {
                    Toast.makeText(TeamMemberActivity.this, String.format(getString(R.string.choose_user_limit),pickerToolbar.getMaxLimit()),
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                UserPickerToolbar.clearUsers();//清空原来的，重新选
            }
            // The selectable check runs after the limit handling, so under a limit of 1 the
            // earlier pick is cleared even when the new user is then refused.
            if (!this.isUserSelectable(user)) {
                Toast.makeText(TeamMemberActivity.this, getString(R.string.unable_choose_this_user),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            UserPickerToolbar.addUser(user);
            if(!selectAllInProgress)
                pickerToolbar.refresh();
            refreshSelectionViews();
            return true;
        }

        @Override
        public boolean onUserUnpicked(Long user) {
            UserPickerToolbar.removeUser(user);
            if(!selectAllInProgress)
                pickerToolbar.refresh();
            refreshSelectionViews();
            return true;
        }

        @Override
        public boolean isUserPicked(Long user) {
            return UserPickerToolbar.containsUser(user);
        }

        @Override
        public boolean isUserSelectable(Long user) {
                return pickerToolbar.getUnSelectAbleUsers() == null || !pickerToolbar.getUnSelectAbleUsers().contains(user);
        }
    };
}
