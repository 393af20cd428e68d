/*
 * Shows one address-book page chosen by an integer "type" extra: a page fragment goes in
 * R.id.container, under a title fragment that every page shares. The static launchers fill the
 * intent extras ("type", "userPickerMode" and, for some pages, "teamId", "groupId", "myCompany")
 * and start this activity with a slide animation. showPage reads those extras from getIntent() in
 * onCreate and again in onNewIntent. It sets up the title, builds the fragment with its arguments,
 * installs the title callbacks that open the popup menus and replaces the container. Service
 * connect and disconnect events from the base class go to whatever fragment is current. The
 * MESSAGES page can start a user picker, and a RESULT_OK from it leads to createDiscussion, which
 * runs a progress counter around one server request.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.BaseFragment;
import com.beltatra.fragment.GroupFragment;
import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.RecentFragment;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.fragment.SubscriptionsFragment;
import com.beltatra.model.Contact;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.SoundAlert;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.views.ListPopupMenu;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListSearchView;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

import java.util.ArrayList;
import java.util.List;

public class AddressBookContainerActivity extends BaseFragmentActivity{

    /**
     * Passed to UserPickerActivity.launch from the MESSAGES sliding menu; onActivityResult
     * compares against it to decide when to call createDiscussion.
     */
    private static final int REQUEST_CODE_CREATE_DISCUSSION=100;
    /**
     * Found in the layout in onCreate before the first showPage, which calls methods on it without
     * a null check, so that order must stay.
     */
    private PublicTitleFragment titleFragment;
    /**
     * Replaced by each showPage that builds a page. When STRUCTURE_USERS builds nothing it keeps
     * its earlier value, which is null on first creation; the service callbacks and the title
     * callbacks read it.
     */
    private BaseFragment contentFragment;
    private ListSearchView searchView;
    /**
     * At most one popup is open at a time: every menu opener dismisses the old one first, and each
     * dismiss listener sets this back to null.
     */
    private ListPopupMenu popupMenu;
    private ImageView slidingMenuImage;
    private BlankStatusActionView blankView;

    /**
     * The int codes travel in the "type" extra, because a Bundle stores the int from value()
     * rather than the enum.
     */
    public enum PageType {

        FRIENDS(0),
        TEAMS(1),
        SUBSCRIPTIONS(2),
        ALL_USERS(3),
        PUSH_GROUP(4),
        MESSAGES(5),
        STRUCTURE_USERS(6),
        ALL_TEAMS(7),
        CONTACTS(8),
        BLACKLIST(9),
        RELATIONSHIP_GROUPS(10);

        private int value = 0;

        private PageType(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in valueOf(String) with an int lookup. Codes outside 0..10, such as
         * 11 or -1, fall back to FRIENDS, just as a missing extra (read as 0) does.
         */
        public static PageType valueOf(int value) {
            switch (value) {
                case 0:
                    return FRIENDS;
                case 1:
                    return TEAMS;
                case 2:
                    return SUBSCRIPTIONS;
                case 3:
                    return ALL_USERS;
                case 4:
                    return PUSH_GROUP;
                case 5:
                    return MESSAGES;
                case 6:
                    return STRUCTURE_USERS;
                case 7:
                    return ALL_TEAMS;
                case 8:
                    return CONTACTS;
                case 9:
                    return BLACKLIST;
                case 10:
                    return RELATIONSHIP_GROUPS;
                default:
                    return FRIENDS;
            }
        }

        public final int value() {
            return this.value;
        }
    }

    /**
     * Opens the PUSH_GROUP page for one team and group with picker mode off. The cast needs an
     * Activity context; any other Context throws ClassCastException after startActivity has
     * already run.
     */
    private static void launchTeamGroup(Context context, long teamId, long groupId) {
        Intent intent = new Intent(context, AddressBookContainerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", PageType.PUSH_GROUP.value());
        bundle.putLong("teamId", teamId);
        bundle.putLong("groupId", groupId);
        bundle.putBoolean("userPickerMode",false);
        intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Same as launchPageWithPickerMode with pickerMode false.
     */
    public static void launchPage(Context context, PageType type) {
        launchPageWithPickerMode(context,type,false);
    }

    /**
     * Only the PUSH_GROUP and RELATIONSHIP_GROUPS pages read "userPickerMode", copying it onto
     * StructureFragment.pickerMode; the other pages ignore it.
     */
    public static void launchPageWithPickerMode(Context context,PageType type,boolean pickerMode){
        Intent intent = new Intent(context, AddressBookContainerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", type.value());
        bundle.putBoolean("userPickerMode",pickerMode);
        intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because showPage reads its extras from getIntent().
        setIntent(intent);
        // Each new intent builds a new fragment and replaces the old one. Title settings such as
        // sliding-menu or search visibility are only changed by the pages that set them, so
        // settings from the previous page carry over otherwise.
        showPage();
    }

    /**
     * These three base-class hooks are left empty, so no broadcast actions are added and no
     * delayed work runs here; final stops subclasses from filling them in.
     */
    @Override
    protected final void handleBroadcast(Intent intent) {
    }

    @Override
    protected final void onDelayedTask() {
    }

    @Override
    protected final void configureIntentFilter(IntentFilter filter) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        SoundAlert.getInstance();
        SoundAlert.setVolumeStream(this);

        // Puts the audio mode back to normal every time the screen becomes visible, after
        // SoundAlert has chosen its volume stream.
        AudioManager manager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        manager.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide list_view_search, view_blank, title_fragment and container;
        // onSlidingMenu also looks up image_sliding_menu in it.
        setContentView(R.layout.activity_address_book_container);

        searchView = (ListSearchView) findViewById(R.id.list_view_search);
        blankView = (BlankStatusActionView) findViewById(R.id.view_blank);

        titleFragment = (PublicTitleFragment) this.getSupportFragmentManager().findFragmentById(R.id.title_fragment);
        showPage();
    }

    private void showPage() {
        final IMClientApplication app = (IMClientApplication)getApplication();
        // A missing "type" extra reads as 0 and so opens FRIENDS.
        final PageType pageType = PageType.valueOf(getIntent().getIntExtra("type", 0));
        boolean _userPickerMode=getIntent().getBooleanExtra("userPickerMode", false);
        switch (pageType) {
            case FRIENDS: {
                titleFragment.setTitle(getString(R.string.address_book_action_friends));
                contentFragment = new IndexesUsersFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(IndexesUsersFragment.ARG_SHOW_HEADER, true);
                bundle.putBoolean(IndexesUsersFragment.ARG_SHOW_STRUCTURES, false);
                bundle.putBoolean(IndexesUsersFragment.ARG_SHOW_TEAMS, false);
                contentFragment.setArguments(bundle);
                searchView.setVisibility(View.GONE);
                break;
            }
            // Unlike the other pages, TEAMS never changes searchView visibility, so it keeps
            // whatever state the layout or an earlier page left.
            case TEAMS: {
                titleFragment.setTitle(getString(R.string.address_book_action_teams));
                contentFragment = new GroupFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(GroupFragment.SHOW_HEADER_KEY, true);
                bundle.putBoolean(GroupFragment.GROUP_MODE_KEY, true);
                contentFragment.setArguments(bundle);
                break;
            }
            case SUBSCRIPTIONS: {
                titleFragment.setSlidingMenuVisible(true);
                // The title comes from the login information's subscriptionLabel field rather than
                // a string resource.
                titleFragment.setTitle(IMClientApplication.getLoginInformation().subscriptionLabel);
                contentFragment = new SubscriptionsFragment();
                searchView.setVisibility(View.GONE);
                break;
            }
            case ALL_USERS: {
                titleFragment.setTitle(getString(R.string.address_book_action_all_structures));
                contentFragment = new StructureFragment();
                Bundle bundle = new Bundle();
                // ALL_USERS lists every company. An optional "groupId" extra becomes the top group
                // shown.
                bundle.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", false);
                if(getIntent().hasExtra("groupId"))
                {
                    bundle.putLong("ARGUMENT_TOP_GROUP", getIntent().getLongExtra("groupId", 0));
                }
                contentFragment.setArguments(bundle);
                searchView.setVisibility(View.GONE);
                break;
            }
            // Reached from launchGroup, launchTeamGroup and launchMyCompanyGroup. Example:
            // launchGroup(ctx, 5, 12) gives ARGUMENT_TEAM 5, ARGUMENT_TOP_GROUP 12 and
            // ARGUMENT_ONLY_SHOW_MY_COMPANY true (no "myCompany" extra, so the default applies),
            // and the title becomes group 12's name if team 5 has it.
            case PUSH_GROUP: {
                titleFragment.setTitle(getString(R.string.string_org_structure));
                // pickerMode is a field set directly on this instance, not passed through the
                // arguments Bundle.
                contentFragment = new StructureFragment();
                ((StructureFragment)contentFragment).pickerMode=_userPickerMode;
                Bundle bundle = new Bundle();
                bundle.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", getIntent().getBooleanExtra("myCompany", true));
                if(getIntent().hasExtra("groupId"))
                {
                    bundle.putLong("ARGUMENT_TOP_GROUP", getIntent().getLongExtra("groupId", 0));
                }
                if(getIntent().hasExtra("teamId"))
                {
                    bundle.putLong("ARGUMENT_TEAM", getIntent().getLongExtra("teamId", 0));
                    Team team = IMClientApplication.getTeamManager().getTeam(getIntent().getLongExtra("teamId", 0), true);
                    // A groupId of 0 or less, or a group the team doesn't have, keeps the
                    // org-structure title set above.
                    if (getIntent().hasExtra("groupId") && getIntent().getLongExtra("groupId", 0) > 0) {
                        long groupId = getIntent().getLongExtra("groupId", 0);
                        OrgGroup group = IMClientApplication.getTeamManager().getTeam(getIntent().getLongExtra("teamId", 0), true).getGroup(groupId);
                        if (group != null) {
                            titleFragment.setTitle(group.getName());
                        }
                    }
                }
                contentFragment.setArguments(bundle);
                searchView.setVisibility(View.GONE);
                break;
            }
            case MESSAGES: {
                titleFragment.setSlidingMenuVisible(true);
                titleFragment.setTitle(getString(R.string.section_recent));
                contentFragment = new RecentFragment();
                Bundle bundle = new Bundle();
                contentFragment.setArguments(bundle);
                searchView.setVisibility(View.GONE);
                break;
            }
            case STRUCTURE_USERS: {
                // This page uses the tappable title to switch teams instead of the sliding menu.
                titleFragment.setSlidingMenuVisible(false);
                searchView.setVisibility(View.GONE);

                // With no joined team, the blank view shows an empty-state text and no fragment is
                // built. If the first team id doesn't resolve to a Team, nothing is built and the
                // blank view stays as it was.
                if (IMClientApplication.getContactManager().joinTeams.getTeams().size() > 0) {
                    long teamId = IMClientApplication.getContactManager().joinTeams.getTeams().get(0);
                    Team team = IMClientApplication.getTeamManager().getTeam(teamId, false);
                    if (team != null) {
                        contentFragment = new StructureFragment();
                        titleFragment.setTitle(team.getShortName());
                        titleFragment.showTitleImage();
                        titleFragment.showTitleArrow();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("ARGUMENT_ONLY_SHOW_MY_COMPANY", true);
                        // A "teamId" extra takes precedence over the first joined team; launchPage
                        // sets none, so the first joined team is used.
                        bundle.putLong("ARGUMENT_TEAM", getIntent().getLongExtra("teamId", teamId));
                        contentFragment.setArguments(bundle);
                    }
                } else {
                    blankView.setActionButtonVisible(false);
                    blankView.setStatusText(getString(R.string.empty_informations));
                    blankView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case ALL_TEAMS: {
                titleFragment.setTitle(getString(R.string.team_list_all));
                contentFragment = new GroupFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(GroupFragment.SHOW_HEADER_KEY, false);
                bundle.putBoolean(GroupFragment.GROUP_MODE_KEY, false);
                // ALL_TEAMS starts on GroupType.ALL. The title popup later picks other types by
                // list position.
                bundle.putInt(GroupFragment.TYPE_KEY, GroupFragment.GroupType.ALL.value());
                contentFragment.setArguments(bundle);
                searchView.setVisibility(View.GONE);
                titleFragment.showTitleImage();
                titleFragment.showTitleArrow();
                break;
            }
            case CONTACTS: {
                titleFragment.setTitle(getString(R.string.address_book_action_friends));
                // The search icon makes onSearch open the Weex search page; only this page's
                // callback acts on it.
                titleFragment.setSearchVisible(true);
                contentFragment = new IndexesUsersFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(IndexesUsersFragment.ARG_SHOW_HEADER, true);
                bundle.putBoolean(IndexesUsersFragment.ARG_SHOW_STRUCTURES, true);
                bundle.putBoolean(IndexesUsersFragment.ARG_SHOW_TEAMS, true);
                contentFragment.setArguments(bundle);
                searchView.setVisibility(View.GONE);
                break;
            }
            case BLACKLIST: {
                titleFragment.setTitle(getString(R.string.address_book_action_blacklist));
                titleFragment.setSearchVisible(false);
                contentFragment = new IndexesUsersFragment();
                Bundle bundle = new Bundle();
                // ARG_BLACKLIST switches the user list to the blacklist, with header, structures
                // and teams all turned off.
                bundle.putBoolean(IndexesUsersFragment.ARG_BLACKLIST, true);
                bundle.putBoolean(IndexesUsersFragment.ARG_SHOW_HEADER, false);
                bundle.putBoolean(IndexesUsersFragment.ARG_SHOW_STRUCTURES,false);
                bundle.putBoolean(IndexesUsersFragment.ARG_SHOW_TEAMS,false);
                contentFragment.setArguments(bundle);
                searchView.setVisibility(View.GONE);
                break;
            }
            // This case has no braces, so its bundle variable lives in switch scope. The earlier
            // cases declare theirs inside blocks, which is why there is no clash; a later case
            // declaring bundle would clash.
            case RELATIONSHIP_GROUPS:
                titleFragment.setTitle(getString(R.string.address_book_action_all_structures));
                contentFragment=new StructureFragment();
                Bundle bundle=new Bundle();
                bundle.putBoolean("ARGUMENT_SHOW_RELATIONSHIP_GROUPS",true);
                contentFragment.setArguments(bundle);
                ((StructureFragment) contentFragment).pickerMode=_userPickerMode;
                // pickerMode is set after setArguments here and before it in PUSH_GROUP; both only
                // write a field on the instance.
                searchView.setVisibility(View.GONE);
                break;
        }

        // Skipped when no page fragment exists, which leaves the title callback and the container
        // untouched.
        if (contentFragment != null) {

            // Lets the StructureFragment write a new title into the shared title bar.
            if (contentFragment instanceof StructureFragment) {
                ((StructureFragment) contentFragment).listener = new StructureFragment.StructureListener() {
                    @Override
                    public void onTitleChanged(String title) {
                        titleFragment.setTitle(title);
                    }
                };
            }

            // A new callback is installed on each showPage. It captures pageType, so every handler
            // branches on the page that was current when it was created.
            titleFragment.callback = new PublicTitleFragment.PublicTitleCallback() {
                @Override
                public void onBack() {
                    // The back arrow behaves the same as the hardware back key.
                    closeWithAnimation();
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onTitleClick() {
                    // items and itemTeamIds are filled together, so a popup position maps back to
                    // a team id. Example: joined teams [3, 7, 9] where 7 doesn't resolve give
                    // items [name3, name9] and ids [3, 9], and tapping position 1 selects team 9.
                    if (pageType == PageType.STRUCTURE_USERS) {
                        final ArrayList<String> items = new ArrayList<>();
                        final ArrayList<Long> itemTeamIds = new ArrayList<>();
                        IMClientApplication app = (IMClientApplication)getApplication();
                        for (long teamId : IMClientApplication.getContactManager().joinTeams.getTeams()) {
                            Team team = IMClientApplication.getTeamManager().getTeam(teamId, false);
                            if (team != null) {
                                items.add(team.getShortName());
                                itemTeamIds.add(teamId);
                            }
                        }
                        // Dismisses any open popup before building the new one, keeping the
                        // single-popup rule.
                        if (popupMenu != null) {
                            popupMenu.dismiss();
                            popupMenu = null;
                        }
                        popupMenu = new ListPopupMenu(AddressBookContainerActivity.this, items);
                        // Runs on every dismissal, including a touch outside the focusable popup,
                        // so the field never holds a closed menu.
                        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                popupMenu = null;
                            }
                        });
                        popupMenu.itemClickListener = new ListPopupMenu.ItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                popupMenu.dismiss();
                                popupMenu = null;
                                // itemTeamIds is a captured final local, so clearing popupMenu
                                // just before this doesn't affect the lookup.
                                long teamId = itemTeamIds.get(position);
                                Team team = IMClientApplication.getTeamManager().getTeam(teamId, false);
                                if (team != null) {
                                    // setTeamId changes the shown team on the existing
                                    // StructureFragment without rebuilding or replacing it.
                                    titleFragment.setTitle(team.getShortName());
                                    ((StructureFragment)contentFragment).setTeamId(teamId);
                                }
                            }
                        };
                        popupMenu.setAnimationStyle(R.style.popupFromTopStyle);
                        popupMenu.setWidth(DensityUtils.dpToPx(AddressBookContainerActivity.this, 188));

                        popupMenu.setFocusable(true);
                        // showAtLocation uses the title view only for its window. The popup sits
                        // at the window's top centre, moved down 60dp.
                        popupMenu.showAtLocation(titleFragment.getView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL,DensityUtils.dpToPx(AddressBookContainerActivity.this, 0),DensityUtils.dpToPx(AddressBookContainerActivity.this, 60));
                    }

                    // The three entries are in the order All, Team, Discussion. Positions 0 to 2
                    // are handed to GroupType.valueOf, so this order must follow those codes.
                    if (pageType == PageType.ALL_TEAMS) {
                        final ArrayList<String> items = new ArrayList<>();
                        items.add(getString(R.string.team_list_all));
                        items.add(getString(R.string.team_list_team));
                        items.add(getString(R.string.team_list_discussion));

                        if (popupMenu != null) {
                            popupMenu.dismiss();
                            popupMenu = null;
                        }
                        popupMenu = new ListPopupMenu(AddressBookContainerActivity.this, items);
                        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                popupMenu = null;
                            }
                        });
                        popupMenu.itemClickListener = new ListPopupMenu.ItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                popupMenu.dismiss();
                                popupMenu = null;
                                // The tapped label becomes the title, and refreshAdapter(true)
                                // reloads the list with the new group type.
                                titleFragment.setTitle(items.get(position));
                                ((GroupFragment)contentFragment).groupType = GroupFragment.GroupType.valueOf(position);
                                ((GroupFragment)contentFragment).refreshAdapter(true);
                            }
                        };
                        popupMenu.setAnimationStyle(R.style.popupFromTopStyle);
                        popupMenu.setWidth(DensityUtils.dpToPx(AddressBookContainerActivity.this, 158));

                        popupMenu.setFocusable(true);
                        popupMenu.showAtLocation(titleFragment.getView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL,DensityUtils.dpToPx(AddressBookContainerActivity.this, 0),DensityUtils.dpToPx(AddressBookContainerActivity.this, 60));
                    }
                }

                @Override
                public void onMore() {
                }

                @Override
                public void onSlidingMenu() {
                    // The view is looked up on each open because it serves only as the popup's
                    // anchor.
                    if (pageType == PageType.MESSAGES) {
                        slidingMenuImage = (ImageView) findViewById(R.id.image_sliding_menu);

                        final List<String> items = new ArrayList<>();
                        items.add(getString(R.string.create_discussion));

                        if (popupMenu != null) {
                            popupMenu.dismiss();
                            popupMenu = null;
                        }
                        popupMenu = new ListPopupMenu(AddressBookContainerActivity.this,
                                true,
                                false,
                                items,
                                -1,
                                AddressBookContainerActivity.this.getResources().getColor(R.color.tin_color),
                                0xFF333333
                        );
                        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                popupMenu = null;
                            }
                        });
                        popupMenu.itemClickListener = new ListPopupMenu.ItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                popupMenu.dismiss();
                                popupMenu = null;
                                // Position 0 is the only entry, "create discussion".
                                if (position == 0) {
                                    // Starts the picker for a result. The chosen users are read
                                    // back in createDiscussion from UserPickerToolbar, not from
                                    // the result intent.
                                    UserPickerActivity.launch(AddressBookContainerActivity.this, REQUEST_CODE_CREATE_DISCUSSION
                                            , "", false, false, false, false, 0, 100,null);
                                }
                            }
                        };

                        popupMenu.setAnimationStyle(R.style.popupMenuStyle);
                        popupMenu.setWidth(DensityUtils.dpToPx(AddressBookContainerActivity.this, 158));
                        popupMenu.setFocusable(true);
                        popupMenu.showAtLocation(slidingMenuImage, Gravity.RIGHT | Gravity.TOP, DensityUtils.dpToPx(AddressBookContainerActivity.this, 1.5f),DensityUtils.dpToPx(AddressBookContainerActivity.this, 60));
                    }
                    // On SUBSCRIPTIONS the sliding menu opens a fixed Weex page instead of a
                    // popup.
                    if (pageType == PageType.SUBSCRIPTIONS) {
                        WeexLauncher.open(AddressBookContainerActivity.this,null,"app://197/searchsubscriptions.html","","",true);
                    }
                }

                @Override
                public void onSearch() {
                    // Only CONTACTS turns search on. The params string is a literal JSON object
                    // passed to WeexActivity as-is.
                    if (pageType == PageType.CONTACTS) {
                        Intent intent=new Intent(AddressBookContainerActivity.this, WeexActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putString("bundleUrl",getString(R.string.search_url));
                        bundle.putString("params","{\"search_type\":2}");
                        bundle.putBoolean("fullScreen",true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }

                @Override
                public void onAction() {
                }
            };
            // If the service is already connected, the new fragment gets it now. Otherwise
            // onCoreServiceConnected delivers it once the connection arrives.
            if (service != null) {
                contentFragment.onServiceConnected2(service);
            }

            // commitAllowingStateLoss lets the replacement go ahead even after the state has been
            // saved, for example in onNewIntent, without IllegalStateException. The change can
            // then be lost if the activity is recreated from saved state.
            final android.support.v4.app.FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
            transaction1.replace(R.id.container, contentFragment);
            transaction1.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, or any result other than OK, does nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_CREATE_DISCUSSION) {
            createDiscussion();
        }
    }

    private void createDiscussion(){
        IMClientApplication app = (IMClientApplication)getApplication();
        String teamName = getString(R.string.new_discussion);

        // pick a discussion name that no existing team uses yet
        int i = 1;
        boolean nameTaken = true;
        // Repeats whole passes until one finds no clash, because a new name can match a team
        // checked earlier. With base name N and teams [N1, N]: pass one turns N into N1 (i becomes
        // 2), pass two turns N1 into N2, and pass three finds nothing, so the name is N2.
        while (nameTaken) {
            nameTaken = false;
            for (long teamId : IMClientApplication.getContactManager().joinTeams.getTeams()) {
                Team team = IMClientApplication.getTeamManager().getTeam(teamId, false);
                if (team != null) {
                    // The inner while bumps the suffix until this one team no longer matches. i
                    // never resets, so suffixes only grow.
                    while (team.getName().equals(teamName)) {
                        teamName = getString(R.string.new_discussion) + i++;
                        nameTaken = true;
                    }
                }
            }
        }

        // Paired with the hideProgress at the start of the callback, so the counter goes up once
        // per request.
        showProgress();

        final List<Contact> members = new ArrayList<>();
        // Each picked id from UserPickerToolbar's static list is cast to long and loaded into a
        // Contact for the member list.
        for (int j = 0; j < UserPickerToolbar.getObjects().size(); j++) {
            members.add(((IMClientApplication) getApplication()).getOnlineUserManager().loadUser((long)UserPickerToolbar.getObjects().get(j), true, true));
        }
        IMClientApplication.getTeamManager().createDiscussion(teamName, members, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int errorCode, JSONObject results) {
                // Runs first on both success and failure, keeping the progress count balanced.
                hideProgress();
                if (!success) {
                    // A server message under "resultTag" replaces the generic failure toast. If
                    // reading it throws JSONException, control falls through to the generic toast.
                    if (results != null && results.containsKey("resultTag")) {
                        try {
                            Toast.makeText(AddressBookContainerActivity.this, results.getString("resultTag"), Toast.LENGTH_SHORT).show();
                            return true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(AddressBookContainerActivity.this, getString(R.string.create_discussion_fail), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // "resultID" is the new team's id. Chat opens and the recent-message entry
                        // is touched only if the team manager can already resolve that id.
                        long teamId = results.getLong("resultID");
                        Team team = IMClientApplication.getTeamManager().getTeam(teamId, false);
                        if (team != null) {
                            ChatActivity.start(AddressBookContainerActivity.this, team);
                            // endUpdate sits in finally so the batch is always closed, even if
                            // touchTeamMessage throws.
                            IMClientApplication.getRecentMessageStore().beginUpdate();
                            try {
                                IMClientApplication.getRecentMessageStore().touchTeamMessage(team);
                            } finally {
                                IMClientApplication.getRecentMessageStore().endUpdate();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Every path through the callback returns true.
                return true;
            }
        });

    }

    /**
     * Runs once the service is available. A logged-out session finishes this screen and hands
     * logout to service.coreService. A logged-in one passes the service to the content fragment and
     * schedules the default task.
     */
    @Override
    public final void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        // A null service means nothing is connected yet, so the fragment isn't told anything.
        if (service == null) {
            return;
        }

        // finish runs before the logout handler, so this screen is already closing when logout
        // starts.
        if (!service.isLoggedIn()) {
            finish();
            service.coreService.handleLogout();
            return;
        }

        if (contentFragment != null) {
            contentFragment.onServiceConnected2(service);
        }

        // Scheduled only for a logged-in session; the logged-out path returns before this.
        scheduleDefaultTask();
    }

    /**
     * Tells the content fragment that the service is gone, matching onServiceConnected2 in
     * onCoreServiceConnected.
     */
    @Override
    public final void onCoreServiceDisconnected() {
        super.onCoreServiceDisconnected();

        if (contentFragment != null) {
            contentFragment.onServiceDisconnected2();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key gets the reverse slide and is still passed to super afterwards.
            case KeyEvent.KEYCODE_BACK: {
                closeWithAnimation();
                break;

            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The animations mirror the launchers' slide_in_right and slide_out_left, so the page slides
     * back out to the right.
     */
    private void closeWithAnimation(){
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Created on the first showProgress and reused for every later request.
     */
    Dialog progressDialog;
    /**
     * Counts showProgress calls that hideProgress has not yet matched.
     */
    int pendingRequests;

    /**
     * Example: the first call creates the dialog, which is not showing, so the count resets to 0,
     * the dialog shows and the count becomes 1. A second call while it shows only raises the count
     * to 2.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = LoadingDialog.create(AddressBookContainerActivity.this, getString(R.string.please_waiting_process));
        }
        // If the dialog was closed by other means, the stale count is dropped so the next request
        // shows it again.
        if (!progressDialog.isShowing()) {
            pendingRequests = 0;
        }
        if (pendingRequests == 0) {
            progressDialog.show();
        }
        pendingRequests += 1;
    }

    /**
     * Must be paired with an earlier showProgress call, because progressDialog is only created
     * there. The dialog is dismissed only when the count drops to exactly 0.
     */
    private void hideProgress() {
        pendingRequests -= 1;
        if (pendingRequests == 0) {
            progressDialog.dismiss();
        }
    }

    /**
     * Like launchTeamGroup, but public. It sets no "myCompany", so PUSH_GROUP uses its default of
     * true.
     */
    public static void launchGroup(Context context, long teamId, long groupId) {
        Intent intent = new Intent(context, AddressBookContainerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", PageType.PUSH_GROUP.value());
        bundle.putLong("teamId", teamId);
        bundle.putLong("groupId", groupId);
        bundle.putBoolean("userPickerMode",false);
        intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Sets no "teamId" or "userPickerMode", so picker mode is off and the title stays the
     * org-structure string; the group-name title needs a team id.
     */
    public static void launchMyCompanyGroup(Context context, boolean myCompany, long groupId) {
        Intent intent = new Intent(context, AddressBookContainerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", PageType.PUSH_GROUP.value());
        bundle.putLong("groupId", groupId);
        bundle.putBoolean("myCompany", myCompany);
        intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
