/*
 * Shows a picker screen that lists contacts, teams, discussions or structures in one swapped-in
 * fragment, and gathers the choices into the static selection that UserPickerToolbar holds.
 * Callers launch it with start or startWithTeamAndGroup, which pack the options into intent
 * extras. onCreate and onNewIntent unpack them in readIntent and install the fragment for the
 * picker type. Fragments report picks through userListener or pickListener, which check the
 * exclusion list and the maximum count before changing the selection. Service connect and
 * disconnect events reach every fragment created so far. The select-all checkbox mirrors whichever
 * fragment getActiveSelection returns.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beltatra.R;
import com.beltatra.fragment.GroupFragment;
import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.listener.ScrollStateListener;
import com.beltatra.model.Team;
import com.beltatra.view.UserPickerToolbar;

import java.util.List;

public class UserPickerListActivity extends BaseFragmentActivity {
    /**
     * Same value as the literal request code 1 that startWithTeamAndGroup passes to
     * startActivityForResult.
     */
    public static int pickRequestCode = 1;

    /**
     * Each constant carries the int stored under the TYPE extra. valueOf(int) maps it back and
     * returns CONTACTS for any other number, so a missing or out-of-range extra opens the contacts
     * list.
     */
    public enum PickerType {CONTACTS(0), TEAMS(1), DISCUSSION(2), MY_STRUCTURES(3), ALL_STRUCTURES(4);
        private int value = 0;
        private PickerType(int value) {
            this.value = value;
        }
        public final int value() {
            return this.value;
        }
        public static PickerType valueOf(int value) {
            switch (value) {
                case 0:
                    return CONTACTS;
                case 1:
                    return TEAMS;
                case 2:
                    return DISCUSSION;
                case 3:
                    return MY_STRUCTURES;
                case 4:
                    return ALL_STRUCTURES;
                default:
                    return CONTACTS;
            }
        }
    }
    /**
     * Extra keys shared by startWithTeamAndGroup and readIntent; both must use the same
     * strings.
     */
    private static final String TYPE = "type";
    private static final String TITLE = "title";
    private static final String SHOW_DEVICE = "showDevice";
    private static final String ALLOW_PICK_TEAM = "allowPickTeam";
    private static final String MIN_LIMIT = "minLimit";
    private static final String MAX_LIMIT = "maxLimit";
    private static final String UN_SELECT_ABLE_USERS = "unSelectAbleUsers";
    private static final String GROUP_ID = "groupId";
    private static final String TEAM_ID = "teamId";
    /**
     * Passes 0 for both limit ids, the same defaults readIntent uses when those extras are absent.
     */
    public static void start(Context context, PickerType type, String title, boolean allowPickTeam, boolean showDevice, int minLimit, int maxLimit, List<Long> unSelectAbleUsers) {
        startWithTeamAndGroup(context, type, title, allowPickTeam, showDevice, minLimit, maxLimit, unSelectAbleUsers, 0, 0);
    }
    /**
     * context is cast to Activity for startActivityForResult and overridePendingTransition, so a
     * non-activity context throws ClassCastException. title and unSelectAbleUsers are stored only
     * when non-null. The list is cast to Serializable, so it must be a serializable implementation
     * such as ArrayList. The team and group ids are read back by readIntent but only the
     * ALL_STRUCTURES fragment uses them.
     */
    public static void startWithTeamAndGroup(Context context, PickerType type, String title, boolean allowPickTeam, boolean showDevice, int minLimit, int maxLimit, List<Long> unSelectAbleUsers, long limitTeamId, long limitGroupId) {
        Intent intent = new Intent(context, UserPickerListActivity.class);
        Bundle args = new Bundle();
        args.putInt(TYPE, type.value());
        if (title != null) {
            args.putString(TITLE, title);
        }
        args.putBoolean(SHOW_DEVICE, showDevice);
        args.putBoolean(ALLOW_PICK_TEAM, allowPickTeam);
        args.putInt(MIN_LIMIT, minLimit);
        args.putInt(MAX_LIMIT, maxLimit);
        if (unSelectAbleUsers != null) {
            args.putSerializable(UN_SELECT_ABLE_USERS, (java.io.Serializable)unSelectAbleUsers);
        }
        args.putLong(TEAM_ID, limitTeamId);
        args.putLong(GROUP_ID, limitGroupId);
        intent.putExtras(args);
        ((Activity)context).startActivityForResult(intent, 1);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    /**
     * Filled from the launch extras by readIntent, and overwritten by onNewIntent.
     */
    private PickerType pickerType;
    private String title;
    private boolean showDevice;
    private boolean allowPickTeam;
    private int minLimit;
    private int maxLimit;
    /**
     * Null means every user is selectable; see isUserSelectable.
     */
    private List<Long> unSelectAbleUsers;
    /**
     * Left empty: this screen does no delayed work and, with no filter actions added, handles no
     * broadcasts.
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

    /**
     * Assigned in onCreate before resetTitleAndToolbar and readIntent run, since both dereference
     * these views without null checks.
     */
    private PublicTitleFragment titleFragment;
    UserPickerToolbar toolbar;
    private LinearLayout topToolbarLayout;
    CheckBox selectAllBox;

    /**
     * The order matters: view lookups first, then resetTitleAndToolbar, which installs the default
     * title and listeners, then readIntent, so a caller-supplied title replaces the default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_picker_list);

        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        toolbar = (UserPickerToolbar) findViewById(R.id.view_toolbar);
        topToolbarLayout = (LinearLayout) findViewById(R.id.view_top_toolbar);
        selectAllBox = (CheckBox) findViewById(R.id.checkbox_select_all);

        resetTitleAndToolbar();

        readIntent();
    }

    /**
     * title is overwritten only when the extra is present, so a later intent without a title keeps
     * the earlier one. The fragment getters cache their result, so a repeated call reuses the
     * fragment built with the first call's settings, even if allowPickTeam or showDevice has
     * changed since.
     */
    private void readIntent() {
        Intent intent = getIntent();
        pickerType = PickerType.valueOf(intent.getIntExtra(TYPE, PickerType.CONTACTS.value()));
        if (intent.hasExtra(TITLE)) {
            title = intent.getStringExtra(TITLE);
        }
        allowPickTeam = intent.getBooleanExtra(ALLOW_PICK_TEAM, false);
        showDevice = intent.getBooleanExtra(SHOW_DEVICE, false);
        minLimit = intent.getIntExtra(MIN_LIMIT, 0);
        maxLimit = intent.getIntExtra(MAX_LIMIT, 0);
        unSelectAbleUsers = (List<Long>) intent.getSerializableExtra(UN_SELECT_ABLE_USERS);
        long groupId = intent.getLongExtra(GROUP_ID, 0);
        long teamId = intent.getLongExtra(TEAM_ID, 0);

        // A null or empty title leaves the default title set by resetTitleAndToolbar.
        if (title != null && title.length() > 0) {
            titleFragment.setTitle(title);
        }
        // With maxLimit 1 only one object can be chosen at a time, so the top toolbar is hidden.
        // With 0, which the pick listeners treat as no limit, or with a value such as 5, it stays
        // visible.
        topToolbarLayout.setVisibility(maxLimit == 1 ? View.GONE : View.VISIBLE);
        com.beltatra.fragment.BaseFragment fragment = null;
        // Every enum constant has a case, so fragment is set for any value PickerType.valueOf can
        // return.
        switch (pickerType) {
            case CONTACTS: {
                fragment = getIndexesUsersFragment();
                break;
            }
            case TEAMS: {
                fragment = getTeamsFragment();
                break;
            }
            case DISCUSSION: {
                fragment = getDiscussionFragment();
                break;
            }
            case MY_STRUCTURES: {
                fragment = getMyStructuresFragment();
                break;
            }
            case ALL_STRUCTURES: {
                fragment = getStructureFragment(teamId, groupId);
                break;
            }
            default: {
                break;
            }
        }
        // commitAllowingStateLoss lets this run from onNewIntent after state has been saved; the
        // transaction may then be lost if the activity is recreated. The back key does not pop
        // this entry, because onKeyDown consumes it and finishes the activity.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_user_list, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Checked first by getActiveSelection, so once created it is the active selection.
     */
    IndexesUsersFragment indexesFragment;
    /**
     * The fragment is created once and cached, so later calls return it with the settings from the
     * first call. It gets the service now if one exists; otherwise onCoreServiceConnected hands it over later.
     */
    private IndexesUsersFragment getIndexesUsersFragment() {
        if (indexesFragment == null) {
            indexesFragment = new IndexesUsersFragment();
            indexesFragment.selectMode = true;
            indexesFragment.showQuickEntry = showDevice;
            indexesFragment.picker = userListener;
            if (service != null) {
                indexesFragment.onServiceConnected2(service);
            }
        }
        return indexesFragment;
    }

    GroupFragment teamsFragment;
    /**
     * Cached like getIndexesUsersFragment. It builds a pick-mode team list where teams themselves
     * can be picked only when allowPickTeam is true, and team choices go to pickListener.
     */
    private GroupFragment getTeamsFragment() {
        if (teamsFragment == null) {
            teamsFragment = new GroupFragment();
            teamsFragment.pickMode = true;
            teamsFragment.groupType = GroupFragment.GroupType.TEAMS;
            teamsFragment.pickerEnabled = allowPickTeam;
            teamsFragment.pickListener = pickListener;
            if (service != null) {
                teamsFragment.onServiceConnected2(service);
            }
        }
        return teamsFragment;
    }

    GroupFragment discussionFragment;
    /**
     * Same as getTeamsFragment except for the DISCUSSION group type. It shares pickListener, so
     * discussion picks count toward the same maxLimit.
     */
    private GroupFragment getDiscussionFragment() {
        if (discussionFragment == null) {
            discussionFragment = new GroupFragment();
            discussionFragment.pickMode = true;
            discussionFragment.groupType = GroupFragment.GroupType.DISCUSSION;
            discussionFragment.pickerEnabled = allowPickTeam;
            discussionFragment.pickListener = pickListener;
            if (service != null) {
                discussionFragment.onServiceConnected2(service);
            }
        }
        return discussionFragment;
    }

    GroupFragment myStructuresFragment;
    /**
     * Configured mainly through an arguments bundle (header hidden, group mode off, GROUPS type)
     * instead of fields. Among the listener fields, it sets only pickMode.
     */
    private GroupFragment getMyStructuresFragment() {
        if (myStructuresFragment == null) {
            myStructuresFragment = new GroupFragment();
            Bundle args = new Bundle();
            args.putBoolean(GroupFragment.SHOW_HEADER_KEY, false);
            args.putBoolean(GroupFragment.GROUP_MODE_KEY, false);
            args.putInt(GroupFragment.TYPE_KEY, GroupFragment.GroupType.GROUPS.value());
            // setArguments must happen before the fragment is attached; readIntent's transaction
            // adds it afterwards.
            myStructuresFragment.setArguments(args);
            myStructuresFragment.pickMode = true;
            if (service != null) {
                myStructuresFragment.onServiceConnected2(service);
            }
        }
        return myStructuresFragment;
    }

    StructureFragment structureFragment;
    /**
     * The limit ids apply only when the fragment is first created. For example, if a first intent
     * passed team 7 and a later onNewIntent passes team 9, the cached fragment built for team 7 is
     * returned. Picks go to userListener, and structureListener lets the fragment retitle the
     * screen as it navigates.
     */
    private StructureFragment getStructureFragment(long limitTeamId, long limitGroupId) {
        if (structureFragment == null) {
            structureFragment = new StructureFragment();
            Bundle args = new Bundle();
            args.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", false);
            args.putLong("ARGUMENT_TOP_GROUP", limitGroupId);
            args.putLong("ARGUMENT_TEAM", limitTeamId);
            structureFragment.setArguments(args);
            structureFragment.selectMode = true;
            structureFragment.picker = userListener;
            if (service != null) {
                structureFragment.onServiceConnected2(service);
            }
            structureFragment.structureListener = structureListener;
        }
        return structureFragment;
    }

    /**
     * Runs when a new launch reaches this existing instance. Fields are re-read, but cached
     * fragments keep their first settings, and another replace is pushed onto the back stack.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so readIntent reads the new extras rather than the
        // original launch intent.
        setIntent(intent);
        readIntent();
    }

    @Override
    public final void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        if (indexesFragment != null) {
            indexesFragment.onServiceConnected2(service);
        }
        if (teamsFragment != null) {
            teamsFragment.onServiceConnected2(service);
        }
        if (discussionFragment != null) {
            discussionFragment.onServiceConnected2(service);
        }
        if (myStructuresFragment != null) {
            myStructuresFragment.onServiceConnected2(service);
        }
        if (structureFragment != null) {
            structureFragment.onServiceConnected2(service);
        }
        if (toolbar != null) {
            toolbar.refresh();
        }
        // Same sync as updateSelectAllBox, but without the selectingAll check.
        if (getActiveSelection() != null) {
            if (selectAllBox != null) {
                selectAllBox.setChecked(getActiveSelection().canScrollUp());
                selectAllBox.setVisibility(getActiveSelection().canScrollDown() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public final void onCoreServiceDisconnected() {

        super.onCoreServiceDisconnected();
        if (indexesFragment != null) {
            indexesFragment.onServiceDisconnected2();
        }
        if (teamsFragment != null) {
            teamsFragment.onServiceDisconnected2();
        }
        if (discussionFragment != null) {
            discussionFragment.onServiceDisconnected2();
        }
        if (myStructuresFragment != null) {
            myStructuresFragment.onServiceDisconnected2();
        }
        if (structureFragment != null) {
            structureFragment.onServiceDisconnected2();
        }
    }

    /**
     * Receives team and discussion picks. Example with maxLimit 3 and three objects already
     * selected: size 3 >= 3, so a toast appears and the pick is refused. If the toolbar's own
     * limit is 1, the selection is cleared instead, so the new team replaces the old one. With
     * maxLimit 0 the limit check is skipped.
     */
    private UserPickerActivity.TeamPickListener pickListener = new UserPickerActivity.TeamPickListener() {
        @Override
        public final boolean onTeamPicked(Team t) {
            if (UserPickerToolbar.getObjects().size() >= maxLimit && maxLimit > 0) {
                if (toolbar.getMaxLimit() != 1) {
                    Toast.makeText(UserPickerListActivity.this, String.format(getString(R.string.choose_user_limit), maxLimit), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    UserPickerToolbar.clearObjects();
                }
            }
            UserPickerToolbar.addTeam(t);
            // While select-all is running, the per-item refresh is skipped; the click handler's
            // finally block refreshes once at the end.
            if (!selectingAll) {
                toolbar.refresh();
            }
            updateSelectAllBox();
            return true;
        }

        @Override
        public final boolean onTeamUnpicked(Team t) {
            UserPickerToolbar.removeTeam(t);
            if (!selectingAll) {
                toolbar.refresh();
            }
            updateSelectAllBox();
            return true;
        }

        @Override
        public final boolean isTeamPicked(Team t) {
            return UserPickerToolbar.containsTeam(t);
        }

        // Returns true unconditionally; the limit is enforced inside onTeamPicked.
        @Override
        public final boolean canPickMore() {
            return true;
        }
    };
    /**
     * Time in milliseconds of the last refusal toast in userListener. Refusals that come within
     * 1000 ms of it show no toast, so a burst of refused picks produces one message.
     */
    private long lastToastTime = 0;
    /**
     * Receives user picks from the contacts and structure fragments. The exclusion check runs
     * before the limit check, so an excluded user gets the "unable" toast even when the limit is
     * also reached. Limit handling matches pickListener, including the replace behaviour when the
     * toolbar limit is 1.
     */
    private UserPickerActivity.UserPickListener userListener = new UserPickerActivity.UserPickListener() {
        @Override
        public final boolean onUserPicked(Long id) {
            if (!isUserSelectable(id)) {
                if (System.currentTimeMillis() - lastToastTime > 1000) {
                    Toast.makeText(UserPickerListActivity.this, getString(R.string.unable_choose_this_user), Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                }
                return false;
            }
            if (UserPickerToolbar.getObjects().size() >= maxLimit && maxLimit > 0) {
                if (toolbar.getMaxLimit() != 1) {
                    if (System.currentTimeMillis() - lastToastTime > 1000) {
                        Toast.makeText(UserPickerListActivity.this, String.format(getString(R.string.choose_user_limit), maxLimit), Toast.LENGTH_SHORT).show();
                        lastToastTime = System.currentTimeMillis();
                    }
                    return false;
                } else {
                    UserPickerToolbar.clearObjects();
                }
            }
            UserPickerToolbar.addUser(id);
            if (!selectingAll) {
                toolbar.refresh();
            }
            updateSelectAllBox();
            return true;
        }

        @Override
        public final boolean onUserUnpicked(Long id) {
            UserPickerToolbar.removeUser(id);
            if (!selectingAll) {
                toolbar.refresh();
            }
            updateSelectAllBox();
            return true;
        }

        @Override
        public final boolean isUserPicked(Long id) {
            return UserPickerToolbar.containsUser(id);
        }

        @Override
        public final boolean isUserSelectable(Long id) {
            // A null exclusion list allows every id. Otherwise the id is matched with contains,
            // which uses Long.equals.
            return ((unSelectAbleUsers == null) || !unSelectAbleUsers.contains(id));
        }
    };

    /**
     * Lets the structure fragment show its current level as the screen title.
     */
    private StructureFragment.StructureListener structureListener = new StructureFragment.StructureListener() {
        @Override
        public final void onTitleChanged(String s) {
            titleFragment.setTitle(s);
        }
    };

    /**
     * Returns the first non-null fragment in a fixed order, not necessarily the one on screen. For
     * example, after onNewIntent switches from CONTACTS to TEAMS, the cached indexesFragment is
     * still returned.
     */
    final ScrollStateListener getActiveSelection() {
        if (indexesFragment != null) return indexesFragment;
        else if (teamsFragment != null) return teamsFragment;
        else if (discussionFragment != null) return discussionFragment;
        else if (myStructuresFragment != null) return myStructuresFragment;
        else if (structureFragment != null) return structureFragment;
        else return null;
    }

    /**
     * True only inside the select-all click handler. It suppresses per-item toolbar refreshes and
     * checkbox updates while onEnter or onExit picks or unpicks many items.
     */
    boolean selectingAll = false;
    /**
     * Sets the title bar's action to a cancel button and hooks the toolbar and checkbox. The
     * toolbar listener refreshes every created fragment after a change made from the toolbar, so
     * list rows match the shared selection. onConfirm returns RESULT_OK with the launch intent;
     * the picks stay in UserPickerToolbar's static selection rather than in the result.
     */
    private void resetTitleAndToolbar() {
        titleFragment.hideProgress();
        titleFragment.setActionVisible(true);
        titleFragment.resetActionButton();
        titleFragment.setActionText(getString(R.string.button_cancel));
        titleFragment.callback = titleListener;
        titleFragment.setTitle(getString(R.string.title_activity_user_picker));
        toolbar.setOnUserListChange(new UserPickerToolbar.PickChangeListener() {
            @Override
            public final void onPicked() {
                if (discussionFragment != null) discussionFragment.refreshData();
                if (indexesFragment != null) indexesFragment.registerReceiver2();
                if (structureFragment != null) structureFragment.refreshPickedUsers();
                if (myStructuresFragment != null) myStructuresFragment.refreshData();
                if (teamsFragment != null) teamsFragment.refreshData();
                updateSelectAllBox();
            }

            @Override
            public final void onUnpicked() {
                if (discussionFragment != null) discussionFragment.refreshData();
                if (indexesFragment != null) indexesFragment.registerReceiver2();
                if (structureFragment != null) structureFragment.refreshPickedUsers();
                if (myStructuresFragment != null) myStructuresFragment.refreshData();
                if (teamsFragment != null) teamsFragment.refreshData();
                updateSelectAllBox();
            }

            @Override
            public final void onConfirm() {
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        });

        // The checkbox has already toggled when onClick fires, so a checked box calls onEnter and
        // an unchecked one calls onExit. The finally block clears the flag and refreshes once,
        // even if a call throws.
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                selectingAll = true;
                try {
                    if (selectAllBox.isChecked()) {
                        getActiveSelection().onEnter();
                    } else {
                        getActiveSelection().onExit();
                    }
                } finally {
                    selectingAll = false;
                    toolbar.refresh();
                }
            }
        });
    }

    /**
     * Skipped while selectingAll is set, so the box is not rewritten midway through a select-all.
     */
    public final void updateSelectAllBox() {
        if (getActiveSelection() != null && !selectingAll) {
            selectAllBox.setChecked(getActiveSelection().canScrollUp());
            selectAllBox.setVisibility(getActiveSelection().canScrollDown() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only back and action do anything. Back finishes with no result set, which Android reports to
     * the caller as RESULT_CANCELED. Action finishes with result code 1.
     */
    private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
        @Override
        public final void onTitleClick() {

        }

        @Override
        public final void onClose() {

        }

        @Override
        public final void onSlidingMenu() {

        }

        @Override
        public final void onMore() {

        }

        @Override
        public final void onBack() {
            closeWithAnimation();
        }

        @Override
        public final void onSearch() {

        }

        @Override
        public final void onAction() {
            setResultAndFinish();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                closeWithAnimation();
                return true;
            }
            default: {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1) {
            setResultAndFinish();
        }
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Result code 1 goes back with the launch intent unchanged.
     */
    private void setResultAndFinish() {
        setResult(1, getIntent());
        finish();
    }
    /**
     * No result is set. The slide animation is the reverse of the one used at launch in
     * startWithTeamAndGroup.
     */
    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
