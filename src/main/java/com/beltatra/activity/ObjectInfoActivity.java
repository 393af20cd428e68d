/*
 * Shows an information page for one user, one team, or, when the intent names neither, the app
 * itself, and lets the viewer act on it: chat, befriend, block, star, edit a remark, or manage a
 * team. loadFromIntent decides which of user and team is set, and refreshView turns that choice
 * into header views plus a ProfileCard handed to ListAdapter. The adapter's rebuildItems flattens
 * card sections, team rows and relation rows into ListItem rows, which getView draws and
 * itemClickListener turns into actions. Broadcasts, onStart and the base class's delayed task all
 * lead back to refreshView, where forceRefresh and refreshCount decide whether cards are fetched
 * again or read from cache. Team owners can replace the team picture through a pick or camera
 * step, a square crop and an upload, chained by onActivityResult with cameraUri carrying the file
 * between steps.
 */
package com.beltatra.activity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.WebViewFragment;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.PoiLocation;
import com.beltatra.model.ProfileCard;
import com.beltatra.model.ProfileCard.FieldKind;
import com.beltatra.model.ProfileCard.ItemType;
import com.beltatra.model.RelationMap;
import com.beltatra.model.Team;
import com.beltatra.model.UserIdentities;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.ContactManager;
import com.beltatra.session.TeamManager;
import com.beltatra.session.OtherInfoCallback;
import com.beltatra.session.UserInfoCache;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.util.HtmlColorUtil;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.views.ListPopupMenu;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.CircleImageView;
import com.beltatra.view.ListButton;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListFieldView;
import com.beltatra.view.ListTabsView;
import com.beltatra.view.ListTeamMemberView;
import com.beltatra.view.ObservableWebView;
import com.beltatra.view.SegmentedRadioGroup;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.jinweexlib.componentView.TagsView;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Camera and phone permissions are requested through ObjectInfoPermissionHelper, and
 * onRequestPermissionsResult forwards every result to it. The annotated methods further down hold
 * what happens on grant, on refusal and on a permanent refusal.
 */
@RuntimePermissions
public class ObjectInfoActivity extends BaseFragmentActivity {
    /**
     * When this extra is true, exitPage plays the slide-back transition after finish. Without it
     * the activity closes with the default animation.
     */
    public static final String PUSHING = "objectInfoPushing";
    /**
     * Read as a long. A value of zero or below gives no user, so the page falls back to the about
     * title unless GROUP_ID still supplies a team.
     */
    public static final String USER_ID = "objectInfoUserId";
    /**
     * Checked before USER_ID, so if both extras are present the open id wins and USER_ID is
     * ignored.
     */
    public static final String OPEN_ID = "objectInfoOpenId";
    /**
     * With a user extra, the team becomes context for the user page: relation rows, structure rows
     * and phone hiding. On its own, a positive id shows the team page.
     */
    public static final String GROUP_ID = "objectInfoGroupId";

    /**
     * The image codes are matched in the chained if/else at the end of onActivityResult, while
     * codes 1 to 4 are each tested separately before it. The crop branch also accepts the Crop
     * library's own request code.
     */
    private static final int REQUEST_CODE_IMAGE_PICKER = 199;
    private static final int REQUEST_CODE_IMAGE = 200;
    private static final int REQUEST_CODE_CAMERA = 201;
    private static final int REQUEST_CODE_CROP = 202;
    private static final int REQUEST_CODE_CHANGE_REMARK = 1;
    private static final int REQUEST_CODE_MAP_LOCATION = 2;
    private static final int REQUEST_CODE_INVITE_USER = 3;
    private static final int REQUEST_CODE_CHANGE_TEAM_NAME = 4;

    /**
     * Filled from the PUSHING extra on every loadFromIntent, so a new intent can change the exit
     * animation.
     */
    private boolean pushing;
    /**
     * Which of user and team is non-null selects the page mode in refreshView. Team only gives the
     * team page; a user, with or without a team, gives the user page; neither gives the about
     * page.
     */
    Contact user;
    Team team;
    /**
     * Counts refreshView passes since the last reset to 0. onDelayedTask only forces a reload
     * while it is 3 or less, which caps retries after a reset.
     */
    private int refreshCount = 0;
    /**
     * Passed to the card getters and used to queue the other-info request. refreshView clears it
     * at the end, so only the first pass after it is set fetches from the server.
     */
    private boolean forceRefresh = true;
    /**
     * Starts true so the onStart that follows onCreate does not schedule a second refresh. Opening
     * a custom page sets it again, so returning from that page skips the onStart refresh while
     * forceRefresh stays set for the next pass.
     */
    private boolean skipRefreshOnStart = true;
    /**
     * Time of the last team-member failure toast. handleBroadcast drops further failures that
     * arrive within 2000 ms of it.
     */
    private long lastFailToastTime = 0;
    /**
     * Set when a card broadcast reports failure and cleared by any other handled broadcast. While
     * it is set, connectivity or client-state changes trigger a forced refresh and the offline
     * banner stays visible.
     */
    private boolean offlineMode = false;
    /**
     * Set to null before a background load and filled by it. addRelationItems falls back to the
     * current team while it is null, and phone hiding treats null and empty alike.
     */
    private List<Long> userTeamIds = null;
    /**
     * Id of the user or team whose chat tip was last requested. A new intent for the same target
     * keeps the tip already shown instead of loading it again.
     */
    private long currentTargetId = 0;
    private PublicTitleFragment titleFragment;
    private ProgressBar loadingProgress;
    private CircleImageView userAvatar;
    private TextView nameText;
    private ImageView verifiedIcon;
    private ImageView vIcon;
    private TextView orgText;
    private ListView listView;
    private BlankStatusActionView blankStatusView;
    private Button sendMessageButton;
    Button addFriendButton;
    private ViewGroup bottomLayout;
    /**
     * The dialog is created on first use and shared by all waiting operations; waitingCount is the
     * number of operations still running.
     */
    private Dialog waitingDialog;
    private int waitingCount;
    /**
     * Created on the first refreshView and reused afterwards, with setInfo swapping in the new
     * card.
     */
    private ListAdapter adapter;
    private TagsView tagsView;
    private LinearLayout tagsLayout;
    private WebViewFragment webViewFragment;
    FrameLayout webViewContainer;
    /**
     * Created only once the timeline tab is first checked. From then on dispatchTouchEvent feeds
     * it every touch on the activity.
     */
    GestureDetector gestureDetector;
    private SegmentedRadioGroup segmentedGroup;
    private RadioButton baseInfoRadio;
    private RadioButton groupInfoRadio;
    private RadioButton timelineRadio;
    private ViewGroup headerFrame;
    private FrameLayout levelLayout;
    private TextView levelText;
    private ViewGroup headerLayout;
    private ViewGroup offlineLayout;
    private TextView poweredText;
    private FrameLayout secretTipLayout;
    private TextView secretTipText;
    private ListPopupMenu popupMenu;

    /**
     * Built in a field initializer, so it is bound to the thread that constructs the activity. The
     * team-loading thread posts message 1 here so that refreshView runs on that thread and not on
     * the worker.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                refreshView();
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Attached to every member grid row. The "more" cell opens the full member list, a member cell
     * opens that member's page with the team as context, and the add cell does nothing here.
     */
    private ListTeamMemberView.OnMemberClickListener memberClickListener = new ListTeamMemberView.OnMemberClickListener() {
        @Override
        public final void onMemberClick(boolean addClicked, boolean moreClicked, Contact user) {
            if (moreClicked) {
                if (team != null) {
                    openTeamMemberList();
                }
            } else if (!addClicked) {
                UserInfoActivity.startFromTeamUser(ObjectInfoActivity.this, user, team);
            }
        }
    };

    /**
     * Holds the camera output file until its result arrives, and after cropImage it holds the crop
     * destination. It is saved with the instance state because the activity may be recreated while
     * the camera or crop screen is in front.
     */
    private Uri cameraUri = null;
    /**
     * Maps a tapped row to its action in order: flag rows such as remark, members, chat info,
     * rename, picture, QR and relations first, then the field kind, then a bottom dialog whose
     * last entry is always copy.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            if (adapter == null) {
                return;
            }
            // Rows whose view is disabled are ignored.
            if (!view.isEnabled()) {
                return;
            }
            // Position 0 is the header view added in initHeaderViews. The adapter index is the
            // position minus the header count, so with one header a tap at position 1 reads item
            // 0.
            if (position <= 0) {
                return;
            }

            // While the card's top button is shown in the title bar, any tap on a row opens the
            // top button's page instead of that row's own action.
            if (titleFragment.actionVisible) {
                openTopButtonPage();
                return;
            }

            final List<String> items = new ArrayList<String>();
            final ListItem item = (ListItem) adapter.getItem(position - listView.getHeaderViewsCount());
            // Separators, hidden phone numbers, the member grid and the org tabs have no tap
            // action.
            if (item.sectionHeader || item.hiddenPhone || item.memberList || item.tabs) {
                return;
            } else if (item.changeRemark) {
                // Remark rows are only built on user pages, so user is set here. The current
                // remark, or an empty string, pre-fills the editor, and the reply comes back as
                // REQUEST_CODE_CHANGE_REMARK.
                ChangeInformationActivity.startForResult(ObjectInfoActivity.this, ChangeInformationActivity.InputType.TEXT_INPUT,
                        item.field.name, "", (user.remark == null || user.remark.length() <= 0) ? "" : user.remark, 12, REQUEST_CODE_CHANGE_REMARK);
                return;
            } else if (item.allMembers) {
                if (team != null) {
                    openTeamMemberList();
                }
                return;
            } else if (item.addMember) {
                if (team != null) {
                    // The picker receives getMaxMembers() minus the manager count together with
                    // the current member list. The picked ids come back through UserPickerToolbar
                    // and are read in addMembersToTeam.
                    UserPickerActivity.launch(ObjectInfoActivity.this, REQUEST_CODE_INVITE_USER, "", false, false, false, false, 0, team.getMaxMembers() - team.getManagerList().size(), team.getMemberList());
                }
                return;
            } else if (item.chatInfo) {
                // Chat-info rows are only built by addTeamItems, so team is non-null. This opens
                // that team's chat settings with the same two extras ChatActivity receives.
                Intent intent = new Intent(ObjectInfoActivity.this, ChatInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("chatCategory", Message2.ChatKind.TEAM_MESSAGE.value());
                bundle.putLong("categoryID", team.getId());
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return;
            } else if (item.changeTeamName) {
                changeTeamName();
                return;
            } else if (item.changeHead) {
                chooseHeadImage();
                return;
            } else if (item.qr) {
                // On a user page with a team context the user's QR code is shown, because user is
                // checked first.
                if (ObjectInfoActivity.this.user != null) {
                    QRCodeActivity.startUser(ObjectInfoActivity.this, ObjectInfoActivity.this.user);
                } else if (ObjectInfoActivity.this.team != null) {
                    QRCodeActivity.startTeam(ObjectInfoActivity.this, ObjectInfoActivity.this.team);
                }
                return;
            } else if (item.relatedUserId > 0) {
                // Relation rows carry the related person's id. The current team id, or -1 when
                // there is no team, is passed along with it.
                UserInfoActivity.start3(ObjectInfoActivity.this, item.relatedUserId, ObjectInfoActivity.this.team == null ? -1 : ObjectInfoActivity.this.team.getId(), false);
                return;
            } else {
                // TEL offers call and SMS, and EMAIL offers mail. LOCATION and the custom TEXT,
                // IMAGE and BUTTON types end the tap here. Every other kind only gets the copy
                // entry.
                switch (item.field.kind) {

                    case TEL:
                        items.add(getString(R.string.call_phone_no));
                        items.add(getString(R.string.sms_phone_no));
                        break;
                    case EMAIL:
                        items.add(getString(R.string.send_email));
                        break;
                    case LOCATION:
                        // The team owner with no address goes straight to picking one, and an
                        // owner with an address chooses between viewing and setting it. Anyone
                        // else can only view, and only when an address exists. Location rows
                        // outside a team page do nothing.
                        if (team != null) {
                            if (team.getOwner() == IMClientApplication.getLoginInformation().getCurrentUser().userId) {
                                if (team.getLocation() == null || team.getLocation().getAddress().length() <= 0) {
                                    BaiduMapActivity.launch(ObjectInfoActivity.this, null, 2);
                                } else {
                                    String[] options = new String[]{getString(R.string.see_map_location), getString(R.string.set_map_location)};
                                    AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this)
                                            .setTitle(getString(R.string.map_location))
                                            .setItems(options, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    if (which == 0) {
                                                        BaiduMapActivity.launch(ObjectInfoActivity.this, team.getLocation(), 0);
                                                    } else if (which == 1) {
                                                        BaiduMapActivity.launch(ObjectInfoActivity.this, null, 2);
                                                    }
                                                }
                                            }).create();
                                    // Gravity is set on the created dialog's window before show so
                                    // that it opens anchored to the bottom of the screen.
                                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                                    dialog.show();
                                }
                                return;
                            } else if (team.getLocation() != null && team.getLocation().getAddress().length() > 0) {
                                BaiduMapActivity.launch(ObjectInfoActivity.this, team.getLocation(), 0);
                            }
                        }
                        return;
                    case CUSTOM:
                        switch (item.field.type) {
                            case TEXT:
                            case IMAGE:
                            case BUTTON:
                                // A custom row with an empty url does nothing, because the return
                                // below runs either way. Other custom types fall through to the
                                // copy dialog.
                                if (item.field.url.length() > 0) {
                                    // These resets make the next refreshView after coming back
                                    // from the opened page refetch the card, while onStart skips
                                    // its own scheduled refresh.
                                    skipRefreshOnStart = true;
                                    refreshCount = 0;
                                    forceRefresh = true;
                                    // The last argument is false only for the row whose name is
                                    // the app-homepage string, which is the row rebuildItems
                                    // builds when there is no card.
                                    WeexLauncher.openEx(ObjectInfoActivity.this, null, item.field.url, null, item.field.name, true, !item.field.name.equals(getString(R.string.app_homepage)));
                                }
                                return;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Copy is added last, so a kind with no other option gives a one-entry dialog
                // titled with the field text.
                items.add(getString(R.string.copy_to_clickboard));
                AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this)
                        .setTitle(item.field.text)
                        .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The choice is matched by its label text and not by its index,
                                // which relies on the option strings all being different.
                                if (items.get(which).equals(getString(R.string.call_phone_no))) {
                                    // ACTION_DIAL only opens the dialer with the number filled in,
                                    // so no call permission is needed. If no app handles it, a
                                    // toast reports the failure.
                                    phoneNumber = item.field.text;
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                                    try {
                                        startActivity(intent);
                                    } catch (Exception ex) {
                                        Toast.makeText(ObjectInfoActivity.this, getString(R.string.call_phone_fail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (items.get(which).equals(getString(R.string.sms_phone_no))) {
                                    // The smsto URI opens a new message to the field text with an
                                    // empty body. Unlike the dial branch, this start is not
                                    // wrapped in a try.
                                    Uri smsToUri = Uri.parse("smsto:" + item.field.text);
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                    intent.putExtra("sms_body", "");
                                    startActivity(intent);
                                }
                                if (items.get(which).equals(getString(R.string.send_email))) {
                                    // The single address goes into EXTRA_EMAIL as a one-element
                                    // array, and the chooser lets the user pick the mail app.
                                    String emails = item.field.text;
                                    String ToEmails[] = {emails};
                                    String copyEmails = "";
                                    String subjects[] = {""};
                                    Intent data = new Intent(Intent.ACTION_SEND);
                                    data.setType("text/plain");
                                    data.putExtra(Intent.EXTRA_EMAIL, ToEmails);
                                    data.putExtra(Intent.EXTRA_CC, copyEmails);
                                    data.putExtra(Intent.EXTRA_SUBJECT, subjects);
                                    data.putExtra(Intent.EXTRA_TEXT, "");
                                    startActivity(Intent.createChooser(data, getString(R.string.send_email)));
                                }
                                if (items.get(which).equals(getString(R.string.copy_to_clickboard))) {
                                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboardManager.setText(item.field.text);
                                }
                            }
                        }).create();
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.show();
            }
        }
    };
    /**
     * lastAnimTime and touched gate the header-collapse animation: a collapse needs a touch on the
     * web view, and it cannot start within 500 ms of the previous animation.
     */
    private long lastAnimTime = 0;
    private boolean touched = false;
    /**
     * Called for the radio button being unchecked as well as the one being checked, so a tab
     * switch rebuilds the list twice. It also shows or hides the timeline web view.
     */
    private RadioButton.OnCheckedChangeListener checkedListener = new RadioButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (adapter != null) {
                adapter.rebuildItems();
                adapter.notifyDataSetChanged();
            }
            // The detector and the web fragment are built only on the first switch to the timeline
            // and kept afterwards. Later switches only toggle the container's visibility.
            if (timelineRadio.isChecked()) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(ObjectInfoActivity.this, new GestureDetector.OnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            // Y is measured from the top of the screen. An upward fling of more
                            // than 120 px is consumed without effect. A downward fling longer than
                            // 5 dp and faster than 1000 dp per second brings the header back
                            // through setContentMoves(true).
                            if (e1.getY() - e2.getY() > 120) {
                                return true;
                            } else if (e1.getY() - e2.getY() < -DensityUtils.dpToPx(getApplicationContext(), 5)
                                    && Math.abs(velocityY) > DensityUtils.dpToPx(getApplicationContext(), 1000)) {
                                setContentMoves(true);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            return false;
                        }

                        @Override
                        public void onShowPress(MotionEvent e) {
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return false;
                        }
                    });
                }
                webViewContainer.setVisibility(View.VISIBLE);
                if (webViewFragment == null) {
                    webViewFragment = new WebViewFragment();
                    // type=other is added with ? or & depending on whether the URL already has a
                    // query. For example, ".../home" becomes ".../home?type=other", and
                    // ".../home?a=1" becomes ".../home?a=1&type=other".
                    String url = IMClientApplication.getLoginInformation().getHomepageUrl();
                    if (url.contains("?")) {
                        url += "&type=other";
                    } else {
                        url += "?type=other";
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("homepageUrl", url);
                    bundle.putBoolean("fullscreenMode", true);
                    webViewFragment.setArguments(bundle);
                    // If the base activity's service is already connected, the fragment receives
                    // it at once.
                    if (ObjectInfoActivity.this.service != null) {
                        webViewFragment.onServiceConnected2(ObjectInfoActivity.this.service);
                    }
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(webViewFragment, webViewFragment.getClass().getSimpleName());
                    // The fragment is added without a container id, so its view is attached by
                    // hand below. Running the pending transactions right away makes getView()
                    // return a view on the next line.
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                    webViewContainer.addView(webViewFragment.getView());
                    // A finger going down on it sets touched, which allows the next scroll past 20
                    // dp to collapse the header.
                    webViewFragment.getTitleFragment().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                touched = true;
                            }
                            return false;
                        }
                    });
                    webViewFragment.getTitleFragment().setOnScrollChangedCallback(new ObservableWebView.ScrollListener() {
                        @Override
                        public void onScrolled(int currentY) {
                            // The collapse runs only after a touch, at least 500 ms after the last
                            // animation, and only once the page has scrolled more than 20 dp.
                            // setContentMoves clears touched, so each collapse needs a new touch.
                            if (touched && Math.abs(System.currentTimeMillis() - lastAnimTime) > 500) {
                                if (currentY > DensityUtils.dpToPx(getApplicationContext(), 20)) {
                                    setContentMoves(false);
                                }
                            }
                        }
                    });
                }
            } else {
                // INVISIBLE keeps the fragment and its loaded page alive for the next switch back
                // to the timeline.
                webViewContainer.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * The last number picked from a phone row's dialog. onCallPhoneGranted reads it.
     */
    private String phoneNumber = null;

    /**
     * These actions are added to the filter that the base activity receives broadcasts with; each
     * one arrives in handleBroadcast.
     */
    @Override
    protected final void configureIntentFilter(IntentFilter filter) {
        filter.addAction(BroadcastActions.friendReady());
        filter.addAction(BroadcastActions.statusReady());
        filter.addAction(BroadcastActions.myInfoReady());
        filter.addAction(BroadcastActions.userCardInfo());
        filter.addAction(BroadcastActions.teamCardInfo());
        filter.addAction(BroadcastActions.teamMemberReady());
        filter.addAction(BroadcastActions.teamMemberFail());
        filter.addAction(BroadcastActions.notifyClientStateChanged());
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    protected final void handleBroadcast(Intent intent) {
        // A connectivity or client-state change only matters while offline. It then resets the
        // retry budget and forces a reload after 1 second.
        if (intent.getAction().equals(BroadcastActions.notifyClientStateChanged()) || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (offlineMode) {
                forceRefresh = true;
                refreshCount = 0;
                scheduleTask(1000);
            }
            return;
        }
        if (intent.getAction().equals(BroadcastActions.teamMemberFail())) {
            // Repeated team-member failures produce at most one toast every 2 seconds. A dropped
            // failure also skips the refresh below.
            if (System.currentTimeMillis() - lastFailToastTime < 2000) {
                return;
            }
            Toast.makeText(ObjectInfoActivity.this, getString(R.string.get_team_fail), Toast.LENGTH_SHORT).show();
            lastFailToastTime = System.currentTimeMillis();
            return;
        }
        // A failed team or user card is retried after 2 seconds and marks the page offline. Any
        // other handled broadcast, successful cards included, clears offline mode and refreshes
        // after 100 ms.
        if (intent.getAction().equals(BroadcastActions.teamCardInfo()) && !intent.getBooleanExtra(BroadcastActions.success(), false)) {
            scheduleTask(2000);
            offlineMode = true;
        } else if (intent.getAction().equals(BroadcastActions.userCardInfo()) && !intent.getBooleanExtra(BroadcastActions.success(), false)) {
            // The same rule applies to user-card broadcasts.
            scheduleTask(2000);
            offlineMode = true;
        } else {
            offlineMode = false;
            scheduleTask(100);
        }
        // Only card broadcasts update the offline banner. Friend, status and member broadcasts
        // leave it as it is.
        if (intent.getAction().equals(BroadcastActions.userCardInfo()) || intent.getAction().equals(BroadcastActions.teamCardInfo())) {
            offlineLayout.setVisibility(offlineMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Forces a reload only while refreshCount is 3 or less. Each failed card broadcast schedules
     * another run, so after a reset a failing card is requested at most four times: counts 0, 1, 2
     * and 3 force, and count 4 only redraws from cache. Other refreshView calls also raise the
     * count and use up this budget.
     */
    @Override
    protected final void onDelayedTask() {
        forceRefresh = refreshCount <= 3;
        refreshView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes loadFromIntent read the new extras instead of those the activity was
        // first created with.
        setIntent(intent);
        loadFromIntent();
    }

    /**
     * Resolves user and team from the extras, starts the background load of the user's teams,
     * draws once from cached data, and loads the chat tip when the target has changed.
     */
    private void loadFromIntent() {
        Intent intent = getIntent();
        pushing = intent.getBooleanExtra(PUSHING, false);
        IMClientApplication app = (IMClientApplication) getApplication();
        if (intent.hasExtra(USER_ID) || intent.hasExtra(OPEN_ID)) {
            this.team = null;
            if (intent.hasExtra(OPEN_ID)) {
                IMClientApplication.getOnlineUserManager();
                // The contact from the open id is shown first. The fetch by its display id then
                // replaces it and forces a redraw once the server answers; on failure the cached
                // contact stays.
                this.user = OnlineUserManager.loadUserByName(intent.getStringExtra(OPEN_ID), Boolean.valueOf(true));
                IMClientApplication.getContactManager().fetchUserInfoById(user.getDisplayId(), new ContactManager.UserInfoCallback() {
                    @Override
                    public final void onResult(boolean success, Contact user2) {
                        if (success) {
                            user = user2;
                            forceRefresh = true;
                            refreshView();
                        }
                    }
                });
                titleFragment.setTitle(getString(R.string.user_information));
            } else {
                // A non-positive id leaves user null with the about title, but a positive GROUP_ID
                // below can still set team, which gives the team page.
                long userId = intent.getLongExtra(USER_ID, -1);
                if (userId > 0) {
                    IMClientApplication.getOnlineUserManager();
                    this.user = OnlineUserManager.loadUser(Long.valueOf(userId), true, true);
                    titleFragment.setTitle(getString(R.string.user_information));
                } else {
                    titleFragment.setTitle(getString(R.string.about));
                    this.user = null;
                }
            }
            // With a user, the team is loaded only as context and does not change the title.
            long groupId = intent.getLongExtra(GROUP_ID, -1);
            if (groupId > 0) {
                IMClientApplication.getTeamManager();
                this.team = TeamManager.getTeam(groupId, true);
            }
        } else if (intent.hasExtra(GROUP_ID)) {
            this.user = null;
            long groupId = intent.getLongExtra(GROUP_ID, -1);
            if (groupId > 0) {
                IMClientApplication.getTeamManager();
                this.team = TeamManager.getTeam(groupId, true);
                // Class teams get the class title, and every other type gets the group title.
                titleFragment.setTitle(getString(team.getType() == Team.TeamType.CLASS ? R.string.class_information : R.string.group_information));
            } else {
                titleFragment.setTitle(getString(R.string.about));
                this.team = null;
            }
        } else {
            titleFragment.setTitle(getString(R.string.about));
            this.team = null;
            this.user = null;
        }
        // Clearing first stops ids from a previous intent being used while the new ones load. The
        // thread posts message 1 so that refreshView runs again once they are in.
        if (user != null) {
            userTeamIds = null;
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    userTeamIds = IMClientApplication.getContactManager().getUserTeams(user.userId);
                    handler.sendEmptyMessage(1);
                }
            }).start();
        }
        // Draws right away from whatever is cached; the fetches started above and in refreshView
        // redraw later.
        refreshView();
        if (user == null && team == null) {
            secretTipLayout.setVisibility(View.GONE);
            return;
        }
        final long targetId = user != null ? user.userId : team.getId();
        // The tip is hidden and requested again only for a new target. Because user and team ids
        // share this field, a user and a team with the same id would count as the same target.
        if (currentTargetId != targetId) {
            currentTargetId = targetId;
            secretTipLayout.setVisibility(View.GONE);
            IMClientApplication.getLoginInformation().loadChatTip(user != null ? Message2.ChatKind.USER_MESSAGE : Message2.ChatKind.TEAM_MESSAGE, targetId, false, new ApiHelper.ResultCallback() {
                @Override
                public final boolean onResult(boolean success, int statuscode, final JSONObject ret) {
                    // A server tip needs a text key. bg_color and color are parsed as hex colours,
                    // the tip fades in over 500 ms, and a positive showTime starts the fade-out
                    // that many seconds after the fade-in ends.
                    if (success && ret != null && ret.containsKey("text")) {
                        secretTipLayout.setBackgroundColor(HtmlColorUtil.parseHexColor(ret.getString("bg_color")));
                        secretTipText.setTextColor(HtmlColorUtil.parseHexColor(ret.getString("color")));
                        secretTipText.setText(ret.getString("text"));
                        secretTipLayout.setVisibility(View.VISIBLE);
                        AlphaAnimation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(500);
                        animation.setRepeatCount(0);
                        animation.setStartOffset(0);
                        animation.setFillAfter(true);
                        secretTipLayout.setAnimation(animation);
                        if (ret.containsKey("showTime") && ret.getInteger("showTime") > 0) {
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    hideSecretTipAfter(ret.getInteger("showTime"));
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }
                            });
                        }
                        animation.startNow();
                        // Tapping opens the tip's url, if it has a non-empty one, and removes the
                        // tip at once.
                        secretTipLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ret.containsKey("url") && ret.getString("url").length() > 0) {
                                    WeexLauncher.openEx(ObjectInfoActivity.this, null, ret.getString("url"), null, "", true, false);
                                    secretTipLayout.clearAnimation();
                                    secretTipLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else if (AppConfig.isShowSecretTip(ObjectInfoActivity.this.getApplicationContext())) {
                        secretTipLayout.setVisibility(View.VISIBLE);
                        AlphaAnimation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(500);
                        animation.setRepeatCount(0);
                        animation.setStartOffset(0);
                        animation.setFillAfter(true);
                        secretTipLayout.setAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                hideSecretTipAfter(8);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }
                        });
                        animation.startNow();
                    } else {
                        secretTipLayout.setVisibility(View.GONE);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Clears the fade-in first, then fades from full to no opacity over 500 ms after a delay of
     * sec seconds. For example, sec 8 starts the fade 8000 ms later and hides the view at about
     * 8500 ms. setFillAfter keeps the view transparent until GONE is applied.
     */
    public final void hideSecretTipAfter(int sec) {
        secretTipLayout.clearAnimation();
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setRepeatCount(0);
        animation.setStartOffset(sec * 1000);
        animation.setFillAfter(true);
        secretTipLayout.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                secretTipLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        animation.startNow();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only cameraUri is saved. Everything else is rebuilt from the intent in onCreate.
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before the views are built, so a camera or crop result arriving after
            // recreation still finds its file.
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
        setContentView(R.layout.activity_object_info);

        // 标题
        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        titleFragment.setTitle(getString(R.string.user_information));
        // onBack shares exitPage with the hardware back key, and onAction opens the same page as a
        // row tap while the top button is visible.
        titleFragment.callback = new PublicTitleFragment.PublicTitleCallback() {
            @Override
            public final void onBack() {
                exitPage();
            }

            @Override
            public final void onTitleClick() {

            }

            @Override
            public final void onAction() {
                openTopButtonPage();
            }

            @Override
            public final void onMore() {
                // The menu is built only on other users' pages, from the current friend, blacklist
                // and star state. A blacklisted user gets only the remove-from-blacklist entry
                // besides the friend entry, with no star option.
                if (titleFragment.moreVisible && user != null) {
                    final IMClientApplication app = (IMClientApplication) getApplication();
                    final List<String> options = new ArrayList<String>();
                    if (IMClientApplication.getContactManager().isFriend(user)) {
                        options.add(getString(R.string.remove_user_from_friend_list));
                    }
                    if (IMClientApplication.getContactManager().isBlacklisted(user)) {
                        options.add(getString(R.string.remove_user_from_black_list));
                    } else {
                        options.add(getString(R.string.add_user_to_black_list));
                        if (IMClientApplication.getContactManager().isStarred(user)) {
                            options.add(getString(R.string.remove_user_from_star_list));
                        } else {
                            options.add(getString(R.string.add_user_to_star_list));
                        }
                    }

                    // A popup still open from an earlier tap is closed before the new one replaces
                    // it.
                    if (popupMenu != null) {
                        popupMenu.dismiss();
                        popupMenu = null;
                    }
                    popupMenu = new ListPopupMenu(ObjectInfoActivity.this, true,
                            false, options, -1, getResources().getColor(R.color.tin_color), 0xff333333);
                    popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popupMenu = null;
                        }
                    });
                    popupMenu.itemClickListener = new ListPopupMenu.ItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // The entry is matched by its label, so the option strings have to
                            // stay distinct.
                            popupMenu.dismiss();
                            popupMenu = null;
                            if (options.get(position).equals(getString(R.string.remove_user_from_friend_list))) {
                                // Removing a friend and adding to the blacklist ask for
                                // confirmation first. Removing from the blacklist and changing the
                                // star run at once, and each reports only through a toast.
                                AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this).create();
                                dialog.setTitle(ObjectInfoActivity.this.getResources().getString(R.string.title_hint));
                                dialog.setMessage(getString(R.string.remove_user_from_friend_list) + "?");
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, ObjectInfoActivity.this.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(android.content.DialogInterface dialog, int which) {
                                        IMClientApplication.getContactManager().removeFriend(user, new ApiHelper.ResultCallback() {
                                            @Override
                                            public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                                                if (!success) {
                                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.remove_user_from_friend_fail), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.remove_user_from_friend_ok), Toast.LENGTH_LONG).show();
                                                }
                                                return true;
                                            }
                                        });
                                    }
                                });
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ObjectInfoActivity.this.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(android.content.DialogInterface dialog, int which) {
                                    }
                                });
                                dialog.setIcon(android.R.drawable.ic_dialog_info);
                                dialog.show();
                            } else if (options.get(position).equals(getString(R.string.remove_user_from_black_list))) {
                                IMClientApplication.getContactManager().removeBlacklist(user, new ApiHelper.ResultCallback() {
                                    @Override
                                    public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                                        if (!success) {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                        }
                                        return true;
                                    }
                                });
                            } else if (options.get(position).equals(getString(R.string.add_user_to_black_list))) {
                                AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this).create();
                                dialog.setTitle(ObjectInfoActivity.this.getResources().getString(R.string.title_hint));
                                dialog.setMessage(getString(R.string.add_user_to_black_list) + "?");
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, ObjectInfoActivity.this.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(android.content.DialogInterface dialog, int which) {
                                        IMClientApplication.getContactManager().addBlacklist(user, new ApiHelper.ResultCallback() {
                                            @Override
                                            public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                                                if (!success) {
                                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                                }
                                                return true;
                                            }
                                        });
                                    }
                                });
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ObjectInfoActivity.this.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(android.content.DialogInterface dialog, int which) {
                                    }
                                });
                                dialog.setIcon(android.R.drawable.ic_dialog_info);
                                dialog.show();
                            } else if (options.get(position).equals(getString(R.string.remove_user_from_star_list))) {
                                IMClientApplication.getContactManager().removeStar(user, new ApiHelper.ResultCallback() {
                                    @Override
                                    public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                                        if (!success) {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                        }
                                        return true;
                                    }
                                });
                            } else if (options.get(position).equals(getString(R.string.add_user_to_star_list))) {
                                IMClientApplication.getContactManager().addStar(user, new ApiHelper.ResultCallback() {
                                    @Override
                                    public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                                        if (!success) {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                        }
                                        return true;
                                    }
                                });
                            }
                        }
                    };
                    popupMenu.setAnimationStyle(R.style.popupMenuStyle);
                    popupMenu.setWidth(DensityUtils.dpToPx(ObjectInfoActivity.this, 158));
                    popupMenu.setFocusable(true);
                    // Anchored to the title's more image and placed from the top right corner, 4.5
                    // dp from the right and 60 dp from the top.
                    popupMenu.showAtLocation(titleFragment.moreImage, Gravity.RIGHT | Gravity.TOP, DensityUtils.dpToPx(ObjectInfoActivity.this, 4.5f), DensityUtils.dpToPx(ObjectInfoActivity.this, 60));
                }
            }

            @Override
            public final void onSlidingMenu() {
            }

            @Override
            public final void onSearch() {
            }

            @Override
            public final void onClose() {
            }
        };

        tagsView = (TagsView) findViewById(R.id.flow_layout_tags);
        levelLayout = (FrameLayout) findViewById(R.id.layout_level);
        tagsLayout = (LinearLayout) findViewById(R.id.layout_tags);
        levelText = (TextView) findViewById(R.id.text_view_level);
        secretTipLayout = (FrameLayout) findViewById(R.id.layoutSecretTip);
        secretTipText = (TextView) findViewById(R.id.textSecretTip);
        blankStatusView = (BlankStatusActionView) findViewById(R.id.view_blank_status);
        webViewContainer = (FrameLayout) findViewById(R.id.layout_webview);
        segmentedGroup = (SegmentedRadioGroup) findViewById(R.id.segment_informations);
        baseInfoRadio = (RadioButton) findViewById(R.id.radio_base_info);
        groupInfoRadio = (RadioButton) findViewById(R.id.radio_group_info);
        timelineRadio = (RadioButton) findViewById(R.id.radio_timeline_info);
        headerFrame = (ViewGroup) findViewById(R.id.frameLayout_header);
        headerLayout = (ViewGroup) findViewById(R.id.linearLayout_header);
        offlineLayout = (ViewGroup) findViewById(R.id.relativeLayout_offline);
        loadingProgress = (ProgressBar) findViewById(R.id.progress_loading_user_info);
        userAvatar = (CircleImageView) findViewById(R.id.image_user_image);
        listView = (ListView) findViewById(R.id.list_view_user_info);
        sendMessageButton = (Button) findViewById(R.id.button_send_message);
        addFriendButton = (Button) findViewById(R.id.button_add_friend);
        orgText = (TextView) findViewById(R.id.text_view_org_team);
        nameText = (TextView) findViewById(R.id.text_user_name);
        bottomLayout = (ViewGroup) findViewById(R.id.layout_bottom);
        verifiedIcon = (ImageView) findViewById(R.id.image_view_verifyied);
        // The badge, V icon and org text start hidden. refreshView and rebuildItems show them when
        // the data calls for it.
        verifiedIcon.setVisibility(View.GONE);
        vIcon = (ImageView) findViewById(R.id.image_view_v);
        vIcon.setVisibility(View.GONE);
        orgText.setVisibility(View.GONE);
        poweredText = (TextView) findViewById(R.id.text_view_powered);
        // The powered-by text stays in its layout state unless the config asks to show it.
        if (AppConfig.isShowPoweredBy(getApplicationContext())) {
            poweredText.setVisibility(View.VISIBLE);
        }
        // The header has to be on the ListView before loadFromIntent reaches refreshView and
        // setAdapter, since older ListView versions reject addHeaderView after an adapter is set.
        initHeaderViews();

        loadFromIntent();
    }

    private void openTopButtonPage() {
        // Only acts when a card is loaded and its top button has a url.
        if (adapter != null && adapter.info != null && adapter.info.getTopButton().url != null) {
            WeexLauncher.openEx(ObjectInfoActivity.this, null, adapter.info.getTopButton().url, null, adapter.info.getTopButton().title, true, false);
        }
    }

    @Override
    public final void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        // listView is set in onCreate, so a service that connects before the views exist does not
        // trigger a redraw.
        if (listView != null) {
            refreshView();
        }
    }

    @Override
    public final void onCoreServiceDisconnected() {
        super.onCoreServiceDisconnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each return to the foreground schedules a forced reload after 200 ms with a fresh retry
        // budget, except the first start and a return from a custom page.
        if (!skipRefreshOnStart) {
            forceRefresh = true;
            refreshCount = 0;
            scheduleTask(200);
        }
        skipRefreshOnStart = false;
    }

    @Override
    protected void onStop() {
        // Cancelled before the base class stops, so no delayed refresh runs while the page is not
        // visible.
        cancelScheduledTask();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through exitPage so that a pushed page plays its slide-back animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitPage() {
        finish();
        // overridePendingTransition is called right after finish so that it applies to this
        // closing.
        if (pushing) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    final void refreshView() {
        // Team page: tags, level and tabs are hidden, the bottom bar shows the team message
        // button, and the card comes from TeamManager. A profileId of -1 or 0 keeps the loading
        // spinner visible.
        if (team != null && user == null) {
            tagsLayout.setVisibility(View.GONE);
            levelLayout.setVisibility(View.GONE);
            segmentedGroup.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            sendMessageButton.setText(R.string.send_team_message);
            userAvatar.setTeamImage(team);
            nameText.setText(team.getName());

            verifiedIcon.setVisibility(team.isCertified() ? View.VISIBLE : View.GONE);
            // Only ORG teams show the org text.
            orgText.setVisibility((team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.ORG) ? View.VISIBLE : View.GONE);
            ProfileCard teamCard = IMClientApplication.getTeamManager().getTeamCard(team.getId(), forceRefresh);
            if (adapter == null) {
                adapter = new ListAdapter(teamCard);
                listView.setAdapter(adapter);
            } else {
                adapter.setInfo(teamCard);
                adapter.notifyDataSetChanged();
            }
            loadingProgress.setVisibility(teamCard.profileId != -1 && teamCard.profileId != 0 ? View.INVISIBLE : View.VISIBLE);
        } else if (user != null) {
            // The level is the first threshold the score is under. The thresholds 5, 15, 30, 60,
            // 100, 200, 500, 1000, 2000, 3000, 6000, 10000, 18000 and 30000 give levels 1 to 14,
            // and 30000 or more gives 15. For example, a score of 45 is under 60 and shows Lv.4,
            // and a score of 4 shows Lv.1.
            levelLayout.setVisibility(View.VISIBLE);
            // 按积分计算等级
            levelText.setText("Lv." + String.valueOf(
                    user.score < 5 ? 1 :
                            user.score < 15 ? 2 :
                                    user.score < 30 ? 3 :
                                            user.score < 60 ? 4 :
                                                    user.score < 100 ? 5 :
                                                            user.score < 200 ? 6 :
                                                                    user.score < 500 ? 7 :
                                                                            user.score < 1000 ? 8 :
                                                                                    user.score < 2000 ? 9 :
                                                                                            user.score < 3000 ? 10 :
                                                                                                    user.score < 6000 ? 11 :
                                                                                                            user.score < 10000 ? 12 :
                                                                                                                    user.score < 18000 ? 13 :
                                                                                                                            user.score < 30000 ? 14 : 15));
            segmentedGroup.setVisibility(View.VISIBLE);
            // With adding friends enabled, the button is hidden only for an existing friend with a
            // positive id. Otherwise it is always hidden.
            if (IMClientApplication.getLoginInformation().isAddFriendEnabled()) {
                addFriendButton.setVisibility(
                        (IMClientApplication.getContactManager().isFriend(user) && user.userId > 0) ? View.GONE : View.VISIBLE);
            } else {
                addFriendButton.setVisibility(View.GONE);
            }

            // Without the moments app the tabs are hidden. rebuildItems treats a hidden group as
            // showing every section at once.
            if (!AppConfig.isShowMomentsApp(getApplicationContext())) {
                timelineRadio.setVisibility(View.GONE);
                segmentedGroup.setVisibility(View.GONE);
                levelLayout.setVisibility(View.GONE);
            } else {
                timelineRadio.setVisibility(View.VISIBLE);
                segmentedGroup.applySegmentStyles();
                levelLayout.setVisibility(View.VISIBLE);
            }

            // Another user's page shows the no-rights hint and the message button. The viewer's
            // own page, or an id of 0, hides the bottom bar and the timeline tab.
            if (user.userId != 0 && user.userId != IMClientApplication.getLoginInformation().userId) {
                blankStatusView.setStatusText(getString(R.string.empty_informations_or_no_rights));
                bottomLayout.setVisibility(View.VISIBLE);
                sendMessageButton.setText(R.string.send_user_message);
            } else {
                blankStatusView.setStatusText(getString(R.string.empty_informations));
                bottomLayout.setVisibility(View.GONE);
                timelineRadio.setVisibility(View.GONE);
                segmentedGroup.applySegmentStyles();
            }

            userAvatar.setUserImage(user);
            nameText.setText(user.getDisplayName());

            UserInfoCache cache = IMClientApplication.getUserInfoCache();
            long userId = user.userId;
            boolean force = forceRefresh;
            // Tags are read from the cached JSON array stored under this user's key, defaulting to
            // "[]". This pass always draws the cached tags; anything the request below returns can
            // only appear on a later pass.
            JSONArray array = JSONArray.parseArray(cache.prefs.getString(UserInfoCache.userOtherKey(userId), "[]"));
            if (force) {
                // The request goes out only on forced passes, with type org and the single uid.
                // Its reply goes to an OtherInfoCallback built with the cache and this user id.
                HashMap<String, Object> params = new HashMap<String, Object>(2);
                params.put("type", "org");
                params.put("uids", String.valueOf(userId));
                ApiHelper.getInstance().addRequest("/api/User/GetOtherInfo", params, true, false, new OtherInfoCallback(cache, userId));
            }

            tagsLayout.setVisibility(array.size() == 0 ? View.GONE : View.VISIBLE);
            List<String> tags = new ArrayList<String>();
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    tags.add(array.getString(i));
                }
            }

            // The tag style is applied again on every pass before the new list is set, and
            // requestLayout re-measures the flow layout.
            tagsView.setAlign(TagsView.Align.CENTER);
            tagsView.setSpace(DensityUtils.dpToPx(this, 8));
            tagsView.setTextSize(DensityUtils.dpToPx(getApplicationContext(), 12));
            tagsView.setTextColor(0xff666666);
            tagsView.setTagColor(0xffe5f5fd);
            tagsView.setMaxWidth(DensityUtils.dpToPx(this, 200));
            tagsView.setTags(tags);
            tagsView.requestLayout();

            ProfileCard info4user = null;
            // A user without a positive id gets no card, so the adapter falls back to the
            // null-card rows.
            if (user.userId > 0) {
                info4user = IMClientApplication.getUserInfoCache().getCardInfo(user.userId, forceRefresh);
            }
            if (adapter == null) {
                adapter = new ListAdapter(info4user);
                listView.setAdapter(adapter);
            } else {
                adapter.setInfo(info4user);
                adapter.notifyDataSetChanged();
            }
            // Unlike the team check, the spinner stays until a card exists with profileId 0 or
            // more.
            loadingProgress.setVisibility((info4user != null && info4user.profileId >= 0) ? View.INVISIBLE : View.VISIBLE);
        } else {
            tagsLayout.setVisibility(View.GONE);
            levelLayout.setVisibility(View.GONE);
            segmentedGroup.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            userAvatar.setImageResource(R.drawable.ic_launcher);
            try {
                // The name shows the app name followed by versionName. If the package lookup
                // fails, the name text keeps its previous value.
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                nameText.setText(SystemUtils.getAppName(getApplicationContext()) + " " + info.versionName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (adapter == null) {
                adapter = new ListAdapter(null);
                listView.setAdapter(adapter);
            } else {
                adapter.setInfo((ProfileCard) null);
                adapter.notifyDataSetChanged();
            }
            loadingProgress.setVisibility(View.GONE);
            addFriendButton.setVisibility(View.GONE);
        }

        // The more menu is offered only on pages of users other than the current one, and never on
        // team or about pages.
        titleFragment.setMoreVisible(user != null && user.userId != IMClientApplication.getLoginInformation().getCurrentUser().userId);

        // Every pass ends here whatever the mode, so a forced fetch happens at most once per
        // request, and each pass counts against the retry budget.
        forceRefresh = false;
        refreshCount++;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any result that is not OK, a cancelled crop included, is dropped. The request codes
        // below are then tested one after another.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_CHANGE_REMARK) {
            // The new remark comes back in resultValue. The waiting dialog stays until the update
            // callback ends, and success redraws the page.
            String remarkName = data.getStringExtra("resultValue");
            showWaitingDialog();
            IMClientApplication.getContactManager().updateRemark(user, remarkName, new ApiHelper.ResultCallback() {
                @Override
                public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                    if (success) {
                        refreshView();
                    } else {
                        Toast.makeText(ObjectInfoActivity.this, getString(R.string.change_remark_fail), Toast.LENGTH_SHORT).show();
                    }
                    dismissWaitingDialog();
                    return true;
                }
            });
        }
        if (requestCode == REQUEST_CODE_MAP_LOCATION) {
            // The chosen place arrives as a serialized PoiLocation. It is saved on the current
            // team, and the outcome is reported by toast.
            PoiLocation mapLocation = (PoiLocation) data.getSerializableExtra("baiduMapLocation");
            showWaitingDialog();
            IMClientApplication.getTeamManager().setTeamAddress(team, mapLocation, new ApiHelper.ResultCallback() {
                @Override
                public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                    if (success) {
                        refreshView();
                        Toast.makeText(ObjectInfoActivity.this, getString(R.string.change_location_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ObjectInfoActivity.this, getString(R.string.change_location_fail), Toast.LENGTH_SHORT).show();
                    }
                    dismissWaitingDialog();
                    return true;
                }
            });
        }
        if (requestCode == REQUEST_CODE_INVITE_USER) {
            // The picked users are not read from data; addMembersToTeam takes them from
            // UserPickerToolbar.
            addMembersToTeam();
        }
        if (requestCode == REQUEST_CODE_CHANGE_TEAM_NAME) {
            String name = data.getStringExtra("resultValue");
            // An empty name, or a team that is gone, is ignored without any message.
            if (name == null || name.length() == 0) {
                return;
            }
            if (team == null) {
                return;
            }
            showWaitingDialog();
            IMClientApplication.getTeamManager().updateTeamName(team, name, new ApiHelper.ResultCallback() {
                @Override
                public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                    dismissWaitingDialog();
                    if (!success) {
                        Toast.makeText(ObjectInfoActivity.this, getString(R.string.change_team_name_fail), Toast.LENGTH_SHORT).show();
                    } else {
                        refreshView();
                    }
                    return true;
                }
            });
        }
        // crop
        if (requestCode == REQUEST_CODE_CROP || requestCode == Crop.REQUEST_CROP) {
            // cropImage stored the crop output in cameraUri, so that file is what gets uploaded.
            uploadHeadImage(cameraUri);
        } else if (requestCode == REQUEST_CODE_IMAGE_PICKER) {
            String file = data.getStringExtra("selected");
            // The picker returns a JSON array of file paths. Each path is handed to cropImage, and
            // on API 24 and above it is wrapped as a FileProvider content URI under the app's
            // .fileprovider authority.
            JSONArray array = JSONArray.parseArray(file);
            data.getBooleanExtra("useSource", false);
            for (int i = 0; i < array.size(); i++) {
                cropImage(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", new File(array.getString(i))) : Uri.fromFile(new File(array.getString(i))));
            }
        } else if (requestCode == REQUEST_CODE_IMAGE || requestCode == REQUEST_CODE_CAMERA) {
            Uri uri = null;
            // The camera writes to EXTRA_OUTPUT and may return no data, so cameraUri is used and
            // cleared. A gallery URI has to resolve to a file path, or the pick is refused with a
            // toast.
            if (data == null || data.getData() == null) {
                uri = cameraUri;
                cameraUri = null;
            } else {
                uri = data.getData();
                if (FileUtils.getPathFromUri(this, uri) == null) {
                    Toast.makeText(this, getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            cropImage(uri);
        }
    }

    /**
     * Each picked id is loaded as a contact and the whole list is sent as one invite. On success
     * the retry budget is reset and the page is redrawn with a forced fetch.
     */
    private void addMembersToTeam() {
        dismissWaitingDialog();
        List<Contact> users = new ArrayList<Contact>();
        for (int i = 0; i < UserPickerToolbar.getObjects().size(); i++) {
            IMClientApplication.getOnlineUserManager();
            users.add(OnlineUserManager.loadUser((Long) UserPickerToolbar.getObjects().get(i), true, true));
        }
        IMClientApplication.getTeamManager().inviteJoin(team, users, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int statuscode, JSONObject ret) {
                if (success) {
                    refreshCount = 0;
                    forceRefresh = true;
                    refreshView();
                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.invite_join_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.invite_join_fail), Toast.LENGTH_SHORT).show();
                }
                dismissWaitingDialog();
                return true;
            }
        });
    }

    private void openTeamMemberList() {
        // Opens the full member list for the current team. Callers check that team is non-null
        // first.
        TeamMemberActivity.start(this, team, false, false, 0);
    }

    private void changeTeamName() {
        // The editor shows the class or group label and is pre-filled with the current name. Its
        // reply arrives as REQUEST_CODE_CHANGE_TEAM_NAME.
        ChangeInformationActivity.startForResult(this, ChangeInformationActivity.InputType.TEXT_INPUT,
                getString(team.getType() == Team.TeamType.CLASS ? R.string.school_class : R.string.group), "", team.getName(), 12, REQUEST_CODE_CHANGE_TEAM_NAME);
    }

    private void chooseHeadImage() {
        final String[] items = new String[]{getString(R.string.change_image_from_lib), getString(R.string.change_image_from_camera)};

        AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this).setTitle(getResources().getString(R.string.change_group_head_image)).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Index 0 picks from the gallery. Index 1 asks ObjectInfoPermissionHelper for the
                // camera permission, and openCamera is the method marked as needing it.
                if (which == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CODE_IMAGE);
                }
                if (which == 1) {
                    ObjectInfoPermissionHelper.requestCameraPermission(ObjectInfoActivity.this);
                }
            }
        }).create();
        // 设置向上弹出（依附于底部的效果）
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * Creates an empty MediaStore image entry titled with a yyyy_MM_dd_HH_mm_ss timestamp plus
     * "_crop" and makes it the crop output. The crop is square and at most 512 by 512, and its
     * result returns under Crop's request code.
     */
    private void cropImage(Uri sourceUri) {
        String fileName = "_crop";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        fileName = dateFormat.format(new Date()) + fileName;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Crop.of(sourceUri, cameraUri).asSquare().withMaxSize(512, 512).start(ObjectInfoActivity.this);
    }

    /**
     * Decodes the cropped file, turning it upright by its EXIF rotation, then compresses it to
     * JPEG at quality 100 off the main thread and uploads it as the team avatar. A null URI or a
     * failed decode stops silently.
     */
    private void uploadHeadImage(Uri sourceUri) {
        if (sourceUri == null) {
            return;
        }

        String path = FileUtils.getPathFromUri(getApplicationContext(), sourceUri);
        Bitmap bitmapX;
        try {
            bitmapX = BitmapFactory.decodeFile(path);
        } catch (Exception ex) {
            bitmapX = BitmapUtil.decodeScaledFile(path);
        }
        int degree = BitmapUtil.getExifRotation(path);

        // createBitmap with the rotation matrix swaps the dimensions for quarter turns; for
        // example, a 400 by 300 image with degree 90 becomes 300 by 400.
        if (degree != 0 && bitmapX != null) {
            Matrix matrix = new Matrix();
            int w = bitmapX.getWidth(), h = bitmapX.getHeight();
            matrix.setRotate(degree);
            bitmapX = Bitmap.createBitmap(bitmapX, 0, 0, w, h, matrix, true);
        }
        if (bitmapX == null) {
            return;
        }

        final Bitmap bitmap = bitmapX;
        showWaitingDialog();
        // The waiting dialog opened above is closed in the upload callback and not here, so it
        // covers both compression and upload.
        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected final byte[] doInBackground(Void... param) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                return stream.toByteArray();
            }

            @Override
            protected final void onPostExecute(byte[] imageData) {
                IMClientApplication.getTeamManager().setTeamAvatar(team, imageData, new ApiHelper.ResultCallback() {
                    @Override
                    public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                        dismissWaitingDialog();
                        if (success) {
                            refreshView();
                        } else {
                            Toast.makeText(ObjectInfoActivity.this, getString(R.string.set_team_head_image_fail), Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                });
            }
        }.execute(new Void[0]);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views get the touch first; the detector then sees the same event, and either one
        // handling it counts as handled.
        boolean result = super.dispatchTouchEvent(ev);
        if (gestureDetector != null) {
            result |= gestureDetector.onTouchEvent(ev);
        }
        return result;
    }

    /**
     * true pushes the web container down to the header height plus 20 dp, uncovering the header,
     * and false moves it to 0, covering the header. If it is already there, margin stays -1 and
     * nothing animates. For example, a 600 px header at density 3 gives a target of 660 px.
     */
    private void setContentMoves(boolean moved) {
        // While the blank status view is showing, the container never moves.
        if (blankStatusView.getVisibility() == View.VISIBLE) {
            return;
        }
        int margin = -1;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webViewContainer.getLayoutParams();
        if (!moved) {
            if (params.topMargin != 0) {
                margin = 0;
            }
        } else {
            if (params.topMargin != headerFrame.getLayoutParams().height + DensityUtils.dpToPx(getApplicationContext(), 20)) {
                margin = headerFrame.getLayoutParams().height + DensityUtils.dpToPx(getApplicationContext(), 20);
            }
        }
        if (margin >= 0) {
            // Animates the top margin over 200 ms and writes it back into the layout params on
            // every frame. The listener is added after start, which still catches the first frame
            // because frames are delivered later on this thread.
            ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, margin).setDuration(200);
            if (Build.VERSION.SDK_INT >= 21) {
                animator.setInterpolator(new FastOutSlowInInterpolator());
            }
            animator.start();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                    params.topMargin = value;
                    webViewContainer.setLayoutParams(params);
                }
            });
            // Records when this move began and clears touched, so another collapse needs a new
            // touch and at least 500 ms.
            lastAnimTime = System.currentTimeMillis();
            touched = false;
        }
    }

    private void initHeaderViews() {
        blankStatusView.setVisibility(View.INVISIBLE);
        blankStatusView.setActionButtonVisible(false);

        // 头视图
        ((ViewGroup) headerLayout.getParent()).removeView(headerLayout);
        // A ListView child needs AbsListView layout params, so the header is detached from its
        // layout parent and given new params that keep its height.
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerLayout.getLayoutParams().height));
        listView.addHeaderView(headerLayout);

        // 分类
        baseInfoRadio.setOnCheckedChangeListener(checkedListener);
        groupInfoRadio.setOnCheckedChangeListener(checkedListener);
        timelineRadio.setOnCheckedChangeListener(checkedListener);
        segmentedGroup.setTintColor(0xffcccccc);

        userAvatar.setShowCircle(true);
        // 正在更新
        loadingProgress.setVisibility(View.INVISIBLE);
        offlineLayout.setVisibility(View.GONE);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A team takes priority, so a user page with a team context opens the team chat.
                if (team != null) {
                    Intent intent = new Intent(ObjectInfoActivity.this, ChatActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("chatCategory", Message2.ChatKind.TEAM_MESSAGE.value());
                    bundle.putLong("categoryID", team.getId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (user != null) {
                    Intent intent = new Intent(ObjectInfoActivity.this, ChatActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("chatCategory", Message2.ChatKind.USER_MESSAGE.value());
                    bundle.putLong("categoryID", user.userId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (user == null) {
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(ObjectInfoActivity.this).create();
                dialog.setTitle(getResources().getString(R.string.title_hint));
                dialog.setMessage(getString(R.string.add_user_to_friend_list));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(android.content.DialogInterface dialog, int which) {
                        // On success the retry budget is reset and a forced refresh runs 100 ms
                        // later, which hides the add button once the contact counts as a friend.
                        IMClientApplication.getContactManager().addFriend(user, new ApiHelper.ResultCallback() {
                            @Override
                            public final boolean onResult(boolean success, int statuscode, JSONObject ret) {
                                if (!success) {
                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.add_user_to_friend_fail), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ObjectInfoActivity.this, getString(R.string.add_user_to_friend_ok), Toast.LENGTH_LONG).show();
                                    refreshCount = 0;
                                    forceRefresh = true;
                                    scheduleTask(100);
                                }
                                return true;
                            }
                        });
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(android.content.DialogInterface dialog, int which) {
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
            }
        });
        listView.setOnItemClickListener(itemClickListener);

        // Only user pages react, by opening the fuller user page with the team as context.
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (user != null) {
                    UserInfoActivity.startFromTeamUser(ObjectInfoActivity.this, user, team);
                }
            }
        });
    }

    @NeedsPermission("android.permission.CAMERA")
    final void openCamera() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        String time = dateFormat.format(new Date());
        // The file name comes from a timestamp, and AppStorage decides the folder.
        File file = AppStorage.getInstance().getCameraImageFile(time, ".jpg");
        //这样就将文件的存储方式和uri进行了一个绑定
        if (Build.VERSION.SDK_INT >= 24) {
            cameraUri = FileProvider.getUriForFile(getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", file);
        } else {
            cameraUri = Uri.fromFile(file);
        }
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        imageCaptureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // cameraUri is set before the camera opens and is saved with the instance state, so the
        // result can find the file even after recreation.
        startActivityForResult(imageCaptureIntent, REQUEST_CODE_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //对权限进行判断      回调
        ObjectInfoPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied("android.permission.CAMERA")
    private void onCameraDenied() {
        // A refused camera request only shows a toast; the user can tap the camera option again.
        Toast.makeText(getBaseContext(), R.string.string_has_no_camera_permission, Toast.LENGTH_SHORT).show();
    }

    //拒绝后不再提示         弹出提示
    //这里使用的是AlertDialog弹出的提示信息
    @OnNeverAskAgain("android.permission.CAMERA")
    private void onCameraNeverAskAgain() {
        // After a permanent refusal the system will not ask again, so the dialog offers the app
        // settings page instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("拍照（摄像头）权限被禁止,请前往设置界面打开权限");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击取消关闭该弹窗
            }
        });
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // 打电话
    @NeedsPermission("android.permission.CALL_PHONE")
    final void onCallPhoneGranted() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
    }

    @OnPermissionDenied("android.permission.CALL_PHONE")
    private void onCallPhoneDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("拨打电话权限被禁止,请前往设置界面打开权限");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击取消关闭该弹窗
            }
        });
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ObjectInfoPermissionHelper.requestCallPhonePermission(ObjectInfoActivity.this);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //拒绝后不再提示         弹出提示
    //这里使用的是AlertDialog弹出的提示信息
    @OnNeverAskAgain("android.permission.CALL_PHONE")
    private void onCallPhoneNeverAskAgain() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("拨打电话权限被禁止,请前往设置界面打开权限");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击取消关闭该弹窗
            }
        });
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void openAppSettings() {
        // Opens the system details page for this package, where permissions can be granted by
        // hand.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Reference-counts overlapping operations. The first call shows the dialog and each
     * dismissWaitingDialog lowers the count; for example, two calls give 2, and the dialog closes
     * only after the second dismiss. A dialog closed some other way resets the count on the next
     * call.
     */
    private void showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));
        }
        if (!waitingDialog.isShowing()) {
            waitingCount = 0;
        }
        if (waitingCount == 0) {
            waitingDialog.show();
        }
        waitingCount++;
    }

    final void dismissWaitingDialog() {
        // Closes the dialog only when the count reaches exactly 0.
        waitingCount--;
        if (waitingCount == 0) {
            waitingDialog.dismiss();
        }
    }

    /**
     * One list row. getItemViewType reads the flags before the field, so a row with sectionHeader,
     * memberList, addMember, qr or tabs set is drawn by its flag. Rows with none of those flags
     * need field to be non-null.
     */
    public final class ListItem {
        // 隐藏电话
        boolean hiddenPhone;
        /**
         * Passed to ListFieldView as the bottom-line padding. The builders set it on the last row
         * of each group.
         */
        boolean leftLinePaddingVisible;
        // 改备注
        boolean changeRemark;
        boolean sectionHeader;
        boolean memberList;
        boolean allMembers;
        boolean addMember;
        boolean chatInfo;
        // 改头像
        boolean changeHead;
        // 改名称
        boolean changeTeamName;
        boolean qr;
        boolean tabs;
        /**
         * A positive value makes the member grid show only that group's users with 8 lines instead
         * of the whole team with 5.
         */
        long groupId;
        ProfileCard.InfoSection section;
        ProfileCard.InfoField field;
        /**
         * Stays -1 unless the row is a family relation; a positive value makes a tap open that
         * person's page.
         */
        long relatedUserId = -1;
    }

    /**
     * Keeps the current card and the selected org tab, and turns them into the flat items list.
     * Every rebuild clears that list, so rows never pile up across refreshes.
     */
    public final class ListAdapter extends BaseAdapter {
        private ProfileCard info;
        /**
         * The index into the card's org list. addTabItems pulls it back when the list is shorter.
         */
        private int selectedTab = 0;
        private List<ListItem> items = new ArrayList<ListItem>();
        IMClientApplication app = (IMClientApplication) getApplication();
        private ListTabsView.TabSelectionListener tabListener = new ListTabsView.TabSelectionListener() {
            @Override
            public final void onPositionSelected(int position) {
                // A tab tap stores its index and rebuilds, so only that org's sections follow the
                // tabs row.
                selectedTab = position;
                rebuildItems();
                notifyDataSetChanged();
            }
        };

        public ListAdapter(ProfileCard info) {
            setInfo(info);
        }

        private ProfileCard getInfo() {
            return info;
        }

        public final void setInfo(ProfileCard info2) {
            // Any new card, even the same object, rebuilds the rows right away. Callers still have
            // to notify the list view.
            info = info2;
            rebuildItems();
        }

        public final void rebuildItems() {
            items.clear();
            if (info != null) {
                // The V icon appears when the card has orgs, and its size is worked out from 32
                // against a 750 viewport width, so it scales with the screen.
                vIcon.setVisibility(info.getOrgs(getApplicationContext()).size() > 0 ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vIcon.getLayoutParams();
                layoutParams.width = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat("32"), 750);
                layoutParams.height = layoutParams.width;
                vIcon.setLayoutParams(layoutParams);

                ListItem item0 = null;
                // 先放群组信息
                if (team != null && user == null) {
                    item0 = addTeamItems();
                } else if (user != null && baseInfoRadio.isChecked()) {
                    item0 = addRelationItems();
                }
                if (item0 != null) {
                    item0.leftLinePaddingVisible = true;
                }
                // refreshShowPosition puts the org tabs before or after the field sections. When
                // the tab group is hidden both parts are shown; otherwise only the checked tab's
                // part is.
                if (info.refreshShowPosition()) {
                    if (segmentedGroup.getVisibility() == View.GONE || groupInfoRadio.isChecked()) {
                        addTabItems();
                    }
                    if (segmentedGroup.getVisibility() == View.GONE || baseInfoRadio.isChecked()) {
                        addFieldSections(info.getInfoSections(), true, true);
                    }
                } else {
                    if (segmentedGroup.getVisibility() == View.GONE || baseInfoRadio.isChecked()) {
                        addFieldSections(info.getInfoSections(), true, true);
                    }
                    if (segmentedGroup.getVisibility() == View.GONE || groupInfoRadio.isChecked()) {
                        addTabItems();
                    }
                }
                // The top button appears only when both its title and its url are non-empty.
                // Otherwise any earlier button is hidden.
                if (info.getTopButton().title != null && info.getTopButton().title.length() > 0
                        && info.getTopButton().url != null && info.getTopButton().url.length() > 0) {
                    titleFragment.setActionVisible(true);
                    titleFragment.setActionText(info.getTopButton().title);
                } else {
                    titleFragment.setActionVisible(false);
                }
            } else if (getString(R.string.app_homepage_url).length() > 0) {
                ProfileCard card = new ProfileCard();
                ListItem item = new ListItem();
                item.sectionHeader = false;
                item.field = card.new InfoField();
                item.field.kind = FieldKind.CUSTOM;
                item.field.type = ItemType.TEXT;
                item.field.name = getString(R.string.app_homepage);
                item.field.text = "";
                try {
                    item.field.url = getString(R.string.app_homepage_url)
                            .replace("{PACKAGE}", getPackageName());
                } catch (Exception ex) {

                }
                item.leftLinePaddingVisible = true;
                items.add(item);
            }

            // Only the timeline case can show the blank status view, when no card with a positive
            // profileId exists. The other branches keep it hidden but set its top margin, to the
            // tabs height when the group tab shows only a header and the tabs row.
            if (AppConfig.isShowMomentsApp(getApplicationContext()) || !baseInfoRadio.isChecked()) {
                if (timelineRadio.isChecked()) {
                    blankStatusView.setVisibility(info == null || info.profileId <= 0 ? View.VISIBLE : View.INVISIBLE);
                    return;
                }
                if (items.size() == 0 || (items.size() == 1 && items.get(0).sectionHeader) || info == null || info.profileId <= 0) {
                    blankStatusView.setVisibility(View.INVISIBLE);
                    ((RelativeLayout.LayoutParams) blankStatusView.getLayoutParams()).setMargins(0, 0, 0, 0);
                    return;
                }
                if (groupInfoRadio.isChecked() && items.size() == 2 && items.get(1).tabs) {
                    blankStatusView.setVisibility(View.INVISIBLE);
                    ((RelativeLayout.LayoutParams) blankStatusView.getLayoutParams()).setMargins(0, getResources().getDimensionPixelSize(R.dimen.list_tabs_height), 0, 0);
                    return;
                }
            }
            blankStatusView.setVisibility(View.INVISIBLE);
        }

        private void addTabItems() {
            // Adds nothing without orgs. Otherwise it adds a separator, the tabs row and the
            // selected org's sections; for example, with 3 orgs a stale selectedTab of 5 becomes
            // 2.
            if (info.getOrgs(getApplicationContext()).size() > 0) {
                ListItem listItem = new ListItem();
                listItem.sectionHeader = true;
                listItem.section = null;
                items.add(listItem);

                listItem = new ListItem();
                listItem.tabs = true;
                items.add(listItem);
                if (selectedTab >= info.getOrgs(getApplicationContext()).size()) {
                    selectedTab = info.getOrgs(getApplicationContext()).size() - 1;
                }
                addFieldSections(info.getOrgs(getApplicationContext()).get(selectedTab).infoSections, false, false);
            }
        }

        @NonNull
        private ListItem addRelationItems() {
            if (IMClientApplication.getLoginInformation().orgMode) {
                if (userTeamIds != null) {
                    for (Long id : userTeamIds) {
                        IMClientApplication.getTeamManager();
                        Team userTeam = TeamManager.getTeam(id.longValue(), false);
                        if (userTeam != null) {
                            addStructureItems(userTeam);
                        }
                    }
                } else if (team != null) {
                    addStructureItems(team);
                }
            }
            ListItem result = null;
            if (items.size() > 0) {
                ListItem listItem = new ListItem();
                listItem.sectionHeader = true;
                listItem.section = null;
                items.add(listItem);
            }
            // The remark row is built for other users only when the moments app is off. Otherwise,
            // in org mode, a QR row takes its place.
            if (user.userId != IMClientApplication.getLoginInformation().getCurrentUser().userId && !AppConfig.isShowMomentsApp(getApplicationContext())) {
                ProfileCard card = new ProfileCard();
                result = new ListItem();
                result.sectionHeader = false;
                result.changeRemark = true;
                result.field = card.new InfoField();
                result.field.kind = FieldKind.NORMAL;
                result.field.name = getString(R.string.user_remark);
                result.field.text = user.remark != null && user.remark.length() > 0 ? user.remark : getString(R.string.no_remark);
                items.add(result);
            } else if (IMClientApplication.getLoginInformation().orgMode) {
                result = new ListItem();
                result.qr = true;
                items.add(result);
            }
            // On class teams a parent gets one row per linked child showing the child's name and
            // relation. A student gets one row per parent, named by the relation and showing the
            // parent's name.
            if (team != null && team.getType() == Team.TeamType.CLASS) {
                if (team.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_PARENT)) {
                    RelationMap parentRelations = team.getFamilyRelations().getParentRelations(user.userId);
                    if (parentRelations != null) {
                        int n = parentRelations.count();
                        for (int i = 0; i < n; i++) {
                            Long childId = parentRelations.getKeyByIndex(i);
                            IMClientApplication.getOnlineUserManager();
                            Contact child = OnlineUserManager.loadUser(childId, false, true);
                            if (child != null) {
                                ProfileCard card = new ProfileCard();
                                result = new ListItem();
                                result.sectionHeader = false;
                                result.changeRemark = false;
                                result.relatedUserId = child.userId;
                                result.field = card.new InfoField();
                                result.field.kind = FieldKind.NORMAL;
                                result.field.name = getString(R.string.family_relation);
                                result.field.text = child.getRealName() + getString(R.string.relaction_target_of) + parentRelations.getRelation(childId);
                                items.add(result);
                            }
                        }
                    }
                } else if (team.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_STUDENT)) {
                    RelationMap childRelations = team.getFamilyRelations().getChildRelations(user.userId);
                    if (childRelations != null) {
                        int n = childRelations.count();
                        for (int i = 0; i < n; i++) {
                            Long parentId = childRelations.getKeyByIndex(i);
                            IMClientApplication.getOnlineUserManager();
                            Contact parent = OnlineUserManager.loadUser(parentId, false, true);
                            if (parent != null) {
                                ProfileCard card = new ProfileCard();
                                result = new ListItem();
                                result.sectionHeader = false;
                                result.changeRemark = false;
                                result.relatedUserId = parent.userId;
                                result.field = card.new InfoField();
                                result.field.kind = FieldKind.NORMAL;
                                result.field.name = childRelations.getRelation(parentId);
                                result.field.text = parent.getRealName();
                                items.add(result);
                            }
                        }
                    }
                }
            }
            return result;
        }

        @NonNull
        private ListItem addTeamItems() {
            ListItem listItem;
            ProfileCard card;
            listItem = new ListItem();
            listItem.qr = true;
            items.add(listItem);
            // 标题
            listItem = new ListItem();
            listItem.sectionHeader = true;
            listItem.section = new ProfileCard.InfoSection();
            listItem.section.title = "";
            items.add(listItem);
            card = new ProfileCard();
            // 群号
            if (team.getNumber() > 0) {
                listItem = new ListItem();
                listItem.field = card.new InfoField();
                listItem.field.kind = FieldKind.NORMAL;
                listItem.field.name = getString(team.getType() == Team.TeamType.CLASS ? R.string.class_nubmer : R.string.group_number);
                listItem.field.text = "" + team.getNumber();
                items.add(listItem);
            }
            // 所在学校
            if (!AppConfig.isShowMomentsApp(ObjectInfoActivity.this) && team.getSchoolName() != null && team.getSchoolName().length() > 0) {
                card = new ProfileCard();
                listItem = new ListItem();
                listItem.field = card.new InfoField();
                listItem.field.kind = FieldKind.NORMAL;
                listItem.field.name = getString(team.getType() == Team.TeamType.CLASS ? R.string.school_name : R.string.unit_name);
                listItem.field.text = team.getSchoolName();
                items.add(listItem);
            }
            // The location row needs a configured map key, and either the viewer owns the team or
            // an address is already set.
            if (AppConfig.hasBaiduApiKey(getApplicationContext())
                    && (team.getOwner() == IMClientApplication.getLoginInformation().getCurrentUser().userId
                    || (team.getLocation() != null && team.getLocation().getAddress().length() > 0))) {
                card = new ProfileCard();
                listItem = new ListItem();
                listItem.field = card.new InfoField();
                listItem.field.kind = FieldKind.LOCATION;
                listItem.field.name = getString(R.string.address_map_location);
                if (team.getLocation() != null && team.getLocation().getAddress().length() > 0) {
                    listItem.field.text = team.getLocation().getDisplayAddress();
                } else {
                    listItem.field.text = getString(R.string.click_to_set_map_location);
                }
                items.add(listItem);
            }
            if (team.getOwner() == IMClientApplication.getLoginInformation().getCurrentUser().userId) {
                // Renaming is offered to the owner only on uncertified teams that are neither ORG
                // nor DISABLE. Changing the picture is offered to every owner.
                if (!team.isCertified() && team.getType() != Team.TeamType.ORG && team.getType() != Team.TeamType.DISABLE) {
                    listItem = new ListItem();
                    listItem.field = card.new InfoField();
                    listItem.changeTeamName = true;
                    listItem.field.kind = FieldKind.NORMAL;
                    listItem.field.name = getString(R.string.change_team_name);
                    listItem.leftLinePaddingVisible = false;
                    items.add(listItem);
                }
                listItem = new ListItem();
                listItem.field = card.new InfoField();
                listItem.changeHead = true;
                listItem.field.kind = FieldKind.NORMAL;
                listItem.field.name = getString(R.string.change_group_head_image);
                listItem.leftLinePaddingVisible = false;
                items.add(listItem);
            }
            listItem = new ListItem();
            listItem.chatInfo = true;
            listItem.field = card.new InfoField();
            listItem.field.kind = FieldKind.NORMAL;
            listItem.field.name = getString(R.string.title_activity_chat_info);
            listItem.field.text = "";
            listItem.leftLinePaddingVisible = false;
            items.add(listItem);
            // The chat-info row has already been added, so setting the flag again on the same
            // object changes that row, and it ends up with bottom padding.
            listItem.leftLinePaddingVisible = true;
            listItem = new ListItem();
            listItem.sectionHeader = true;
            listItem.section = new ProfileCard.InfoSection();
            listItem.section.title = getString(team.getType() == Team.TeamType.CLASS ? R.string.class_member : R.string.group_member);
            items.add(listItem);

            listItem = new ListItem();
            listItem.field = card.new InfoField();
            listItem.allMembers = true;
            listItem.field.kind = FieldKind.NORMAL;
            listItem.field.name = getString(R.string.all_team_members);
            // An empty member list shows the downloading text; otherwise the text is the count
            // followed by the members label.
            listItem.field.text = team.getMemberList().size() == 0 ?
                    getString(R.string.downloading_team_members) : (team.getMemberList().size() + getString(R.string.team_members));
            listItem.leftLinePaddingVisible = false;
            items.add(listItem);

            listItem = new ListItem();
            listItem.memberList = true;
            items.add(listItem);

            // Adding members requires the same team conditions as renaming, plus the viewer being
            // a manager or the owner.
            if (!team.isCertified() && team.getType() != Team.TeamType.ORG && team.getType() != Team.TeamType.DISABLE
                    && team.getManagerList() != null
                    && (team.getManagerList().contains(IMClientApplication.getLoginInformation().getCurrentUser().userId)
                    || team.getOwner() == IMClientApplication.getLoginInformation().getCurrentUser().userId)) {
                listItem = new ListItem();
                listItem.field = card.new InfoField();
                listItem.addMember = true;
                listItem.leftLinePaddingVisible = true;
                items.add(listItem);
            }

            listItem = new ListItem();
            listItem.sectionHeader = true;
            items.add(listItem);
            return listItem;
        }

        /**
         * force, or addHeader with existing rows and non-empty sections, adds a leading separator.
         * The first section has no titled header of its own, later sections get one, and the last
         * field of each section gets bottom padding.
         */
        private void addFieldSections(List<ProfileCard.InfoSection> sections, boolean addHeader, boolean force) {
            if (force || (addHeader && items.size() > 0 && sections.size() > 0)) {
                ListItem listItem = new ListItem();
                listItem.sectionHeader = true;
                listItem.section = null;
                items.add(listItem);
            }
            for (int i = 0; i < sections.size(); i++) {
                ProfileCard.InfoSection section = sections.get(i);
                if (i > 0) {
                    ListItem itemx = new ListItem();
                    itemx.sectionHeader = true;
                    itemx.section = section;
                    items.add(itemx);
                }
                for (int j = 0; j < section.items.size(); j++) {
                    ListItem item = new ListItem();
                    item.sectionHeader = false;
                    item.field = section.items.get(j);
                    item.leftLinePaddingVisible = j == section.items.size() - 1;
                    item.hiddenPhone = false;
                    // QR fields set the qr flag, so getItemViewType draws them as the QR row.
                    item.qr = item.field.kind == FieldKind.QR;
                    items.add(item);

                    if (item.field.kind == FieldKind.TEL) {
                        // Phone numbers can only be hidden on user pages, for users who are
                        // neither friends nor the viewer. Without a team, the app config decides.
                        // On an uncertified non-class team the config also decides, while a
                        // certified one always shows the number.
                        if (team == null || user != null) {
                            if (user != null) {
                                if (!IMClientApplication.getContactManager().isFriend(user)) {
                                    if (user.userId != IMClientApplication.getLoginInformation().userId) {
                                        if (team == null && (userTeamIds == null || userTeamIds.size() == 0)) {
                                            item.hiddenPhone = AppConfig.isTelephoneHidden(getApplicationContext());
                                        } else if (team == null) {
                                            item.hiddenPhone = AppConfig.isTelephoneHidden(getApplicationContext());
                                        } else if (team.getType() == Team.TeamType.CLASS) {
                                            // On a class team the number is hidden unless the
                                            // viewer is a teacher, or the viewer is a parent and
                                            // the target is a teacher, or the viewer appears in
                                            // the target's child or parent relations.
                                            if (!team.memberContainsIdentity(IMClientApplication.getLoginInformation().userId, UserIdentities.IDENTITY_TEACHER)
                                                    && (!team.memberContainsIdentity(IMClientApplication.getLoginInformation().userId, UserIdentities.IDENTITY_PARENT)
                                                    || !team.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_TEACHER))
                                                    && (team.getFamilyRelations().getChildRelations(user.userId) == null || !team.getFamilyRelations().getChildRelations(user.userId).contains(IMClientApplication.getLoginInformation().userId))
                                                    && (team.getFamilyRelations().getParentRelations(user.userId) == null || !team.getFamilyRelations().getParentRelations(user.userId).contains(IMClientApplication.getLoginInformation().userId))) {
                                                item.hiddenPhone = true;
                                            }
                                        } else if (!team.isCertified()) {
                                            item.hiddenPhone = AppConfig.isTelephoneHidden(getApplicationContext());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adds a separator if rows already exist, a structure row with the team name, one row per
         * branch, and a duties row when any duty is set. The last of these rows gets bottom
         * padding.
         */
        private void addStructureItems(Team team) {
            if (items.size() > 0) {
                ListItem header = new ListItem();
                header.sectionHeader = true;
                header.section = null;
                items.add(header);
            }
            ProfileCard card = new ProfileCard();
            ListItem listItem = new ListItem();
            listItem.sectionHeader = false;
            listItem.changeRemark = false;
            listItem.field = card.new InfoField();
            listItem.field.kind = FieldKind.NORMAL;
            listItem.field.name = getString(R.string.string_structure);
            listItem.field.text = team.getName();
            items.add(listItem);

            for (String branch : team.getUserGroup().getBranches(user.userId)) {
                ProfileCard cardx = new ProfileCard();
                listItem = new ListItem();
                listItem.sectionHeader = false;
                listItem.changeRemark = false;
                listItem.leftLinePaddingVisible = false;
                listItem.field = cardx.new InfoField();
                listItem.field.kind = FieldKind.NORMAL;
                listItem.field.name = getString(R.string.string_branches);
                listItem.field.text = branch;
                items.add(listItem);
            }

            List<OrgGroup> groups = team.getUserGroup().getGroups(user.userId);
            String duties = "";
            // Non-empty duties are joined with commas, skipping empty ones; for example, duties
            // "A", "" and "B" give "A,B".
            for (OrgGroup group : groups) {
                String duty = team.getUserTeamDuties().getDuty(group.getId(), user.userId);
                if (duty != null && duty.length() != 0) {
                    if (duties.length() > 0) {
                        duties += ",";
                    }
                    duties += duty;
                }
            }
            if (duties != null && duties.length() > 0) {
                ProfileCard cardx = new ProfileCard();
                ListItem dutiesItem = new ListItem();
                dutiesItem.sectionHeader = false;
                dutiesItem.changeRemark = false;
                dutiesItem.leftLinePaddingVisible = true;
                dutiesItem.field = cardx.new InfoField();
                dutiesItem.field.kind = FieldKind.NORMAL;
                dutiesItem.field.name = getString(R.string.string_duties);
                dutiesItem.field.text = duties;
                items.add(dutiesItem);
                return;
            }
            // Without duties, the padding goes to the last row built, which is the last branch row
            // or, with no branches, the structure row.
            listItem.leftLinePaddingVisible = true;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Flags are checked in a fixed order before the field kind, so an add-member row that also
         * has a field is type 2. Kinds without a mapping fall back to 0 and are drawn as a section
         * header.
         */
        @Override
        public final int getItemViewType(int position) {
            ListItem item = (ListItem) getItem(position);
            int typeIndex;
            if (item.sectionHeader) {
                typeIndex = 0;
            } else if (item.memberList) {
                typeIndex = 1;
            } else if (item.addMember) {
                typeIndex = 2;
            } else if (item.qr) {
                typeIndex = 3;
            } else if (item.tabs) {
                typeIndex = 4;
            } else {
                switch (item.field.kind) {
                    case NORMAL:
                        typeIndex = 5;
                        break;
                    case TEL:
                        typeIndex = 6;
                        break;
                    case EMAIL:
                        typeIndex = 7;
                        break;
                    case LEVEL:
                        typeIndex = 8;
                        break;
                    case ID:
                        typeIndex = 9;
                        break;
                    case LOCATION:
                        typeIndex = 10;
                        break;
                    case CUSTOM:
                        switch (item.field.type) {
                            case TEXT:
                                typeIndex = 12;
                                break;
                            case IMAGE:
                                typeIndex = 13;
                                break;
                            case BUTTON:
                                typeIndex = 14;
                                break;
                            default:
                                typeIndex = 0;
                                break;
                        }
                        break;
                    case QR:
                        typeIndex = 11;
                        break;
                    default:
                        typeIndex = 0;
                        break;
                }
            }
            return typeIndex;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            int typeIndex = getItemViewType(position);
            final ListItem item = (ListItem) getItem(position);
            if (typeIndex == 0) {
                if (convertView == null) {
                    convertView = new ListFieldSectionView(ObjectInfoActivity.this);
                }
                // Separators without a section get an empty title. This clears any title left over
                // from a reused view.
                if (item.section == null) {
                    ((ListFieldSectionView) convertView).setTitle("");
                } else {
                    ((ListFieldSectionView) convertView).setTitle(item.section.title);
                }
            } else if (typeIndex == 1) {
                if (convertView == null) {
                    convertView = new ListTeamMemberView(ObjectInfoActivity.this);
                    ((ListTeamMemberView) convertView).setOnMemberClickListener(memberClickListener);
                }
                // Group grids read the group's users from the team, which has to hold that group
                // id.
                if (item.groupId > 0) {
                    ((ListTeamMemberView) convertView).setMaxLines(8);
                    ((ListTeamMemberView) convertView).setTeam(team, team.getGroup(item.groupId).getUsers());
                } else {
                    ((ListTeamMemberView) convertView).setMaxLines(5);
                    ((ListTeamMemberView) convertView).setTeam(team, null);
                }
            } else if (typeIndex == 2) {
                if (convertView == null) {
                    convertView = new ListButton(ObjectInfoActivity.this);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(ObjectInfoActivity.this, 44)));
                    ((ListButton) convertView).setGravity(Gravity.CENTER);
                    ((ListButton) convertView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    ((ListButton) convertView).setTextColor(getResources().getColor(R.color.tin_color));
                }
                ((ListButton) convertView).setText(R.string.add_team_member);
            } else if (typeIndex == 3) {
                if (convertView == null) {
                    convertView = new ListFieldView(ObjectInfoActivity.this);
                }
                ((ListFieldView) convertView).showQrCode();
            } else if (typeIndex == 4) {
                if (convertView == null) {
                    convertView = new ListTabsView(ObjectInfoActivity.this);
                    ((ListTabsView) convertView).setOnTabSelectedListener(tabListener);
                }
                List<String> titles = new ArrayList<String>();
                // The tab titles are the org names, and the selected index is pushed again on
                // every bind, because views are reused.
                for (ProfileCard.OrgItem org : info.getOrgs(getApplicationContext())) {
                    titles.add(org.name);
                }
                ((ListTabsView) convertView).setTabs(titles, selectedTab);
            } else {
                if (convertView == null) {
                    convertView = new ListFieldView(ObjectInfoActivity.this);
                }
                ((ListFieldView) convertView).setHiddenTelephone(item.hiddenPhone);
                ((ListFieldView) convertView).setCardInfo(info);
                ((ListFieldView) convertView).setField(item.field);
                ((ListFieldView) convertView).setLeftBottomLinePaddingVisible(item.leftLinePaddingVisible);
            }
            return convertView;
        }

        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public final long getItemId(int position) {
            // Item ids are just positions, since the list is rebuilt from scratch.
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            // Has to stay above the largest type index, 14, or the ListView's recycler would
            // reject the extra types.
            return 15;
        }
    }

    /**
     * Buttons of ObjectInfoPermissionHelper's dialogs after a refused permission: cancel, ask for
     * the call permission again, or open this app's system settings page.
     */
    static class CameraCancelListener implements DialogInterface.OnClickListener {
        /**
         * Subclasses use this field to reach the activity for permission requests and starting the
         * settings screen.
         */
        final ObjectInfoActivity activity;

        CameraCancelListener(ObjectInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * It inherits the empty click, so it only closes the dialog.
     */
    static final class CallPhoneRationaleCancelListener extends CameraCancelListener {
        CallPhoneRationaleCancelListener(ObjectInfoActivity activity) {
            super(activity);
        }
    }

    /**
     * It also keeps the inherited empty click.
     */
    static final class CallPhoneCancelListener extends CameraCancelListener {
        CallPhoneCancelListener(ObjectInfoActivity activity) {
            super(activity);
        }
    }

    static final class CallPhoneRetryListener extends CameraCancelListener {
        CallPhoneRetryListener(ObjectInfoActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Asks for the call permission again; the result returns through
            // onRequestPermissionsResult.
            ObjectInfoPermissionHelper.requestCallPhonePermission(activity);
        }
    }

    static class CameraSettingsListener extends CameraCancelListener {
        CameraSettingsListener(ObjectInfoActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the same system page as openAppSettings, naming the action by its Settings
            // constant.
            activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }

    static final class CallPhoneSettingsListener extends CameraSettingsListener {
        /**
         * It inherits the settings click, so the call-permission dialog opens the same page as the
         * camera one.
         */
        CallPhoneSettingsListener(ObjectInfoActivity activity) {
            super(activity);
        }
    }
}
