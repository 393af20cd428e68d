/*
 * Shows one team's profile screen and lets the team's owner change its avatar, background image
 * and map location. loadTeam reads the team id from the intent, and showTeamInfo fills the header
 * and builds the list adapter once the core service is connected. After that, broadcasts and
 * scheduled tasks call showTeamInfo again through onDelayedTask. Scrolling the list animates the
 * curved header, the title bar and a second, floating avatar. Image changes run as a chain: a
 * chooser dialog, then the gallery, picker or camera, then onActivityResult, a crop, and an upload
 * on a background task. The photoUri and cameraUri fields carry the working images between these
 * steps and are kept in the saved instance state.
 */
package com.beltatra.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.PoiLocation;
import com.beltatra.model.ProfileCard;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.util.ImageProcessor;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.view.CircleImageView;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListFieldView;
import com.beltatra.view.ListTabsView;
import com.beltatra.view.ListTeamMemberView;
import com.beltatra.view.bezierView.ArcBezierView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher annotations mark openCamera as needing the camera permission, with the
 * denied and never-ask-again handlers below.
 */
@RuntimePermissions
public class OrgInfoActivity extends BaseFragmentActivity {
  private FrameLayout titleBarFrame;
  private ListView listView;
  private SimpleDraweeView skinImageView;
  private RelativeLayout headerLayout;
  private LinearLayout baseInfoLayout;
  private ArcBezierView arcBezierView;
  private LinearLayout smallAvatarLayout;
  private ViewGroup bottomLayout;
  private Button sendMessageButton;
  private ImageView verifiedImage;

  private ViewGroup errorView;

  private FrameLayout titleMaskLayout;
  private FrameLayout avatarLayout;
  private ImageView maskImage;
  private CircleImageView avatarImage;

  private FrameLayout avatarLayout2;
  private CircleImageView avatarImage2;

  private TextView nameText;
  private TextView topNameText;

  private LinearLayout groupLayout;
  private TextView groupText;
  private LinearLayout locationLayout;
  private TextView locationText;

  private ImageView backImage;
  private ImageView backImage2;
  private ImageView menuImage;
  private ImageView menuImage2;

  /**
   * Stays null until showTeamInfo first runs with a non-null team. Until then the list uses the
   * empty adapter set in onCreate.
   */
  private TeamMemberAdapter adapter;
  /**
   * Shared by showProgress and hideProgress. loadingCount counts nested showProgress calls, so the
   * dialog closes only after the last matching hideProgress.
   */
  Dialog loadingDialog;
  int loadingCount;

  /**
   * Read from the intent in loadTeam. When true, finishing plays the reverse slide animation to
   * match the one start2 played.
   */
  private boolean fromPush;

  /**
   * Intent extra keys written by start2 and read back by loadTeam.
   */
  private static final String PUSHING = "Pushing";
  private static final String TEAM_ID = "TeamId";

  /**
   * The team being shown. It stays null when the intent has no usable id, and most handlers check
   * for that before using it.
   */
  Team team;

  /**
   * Builds the intent that opens this screen for teamId. When fromPush is true the context is cast
   * to Activity for the slide transition, so callers passing true must pass an Activity.
   */
  public static void start2(Context context, long teamId, boolean fromPush) {
    Intent intent = new Intent(context, OrgInfoActivity.class);
    Bundle b = new Bundle();
    b.putBoolean(PUSHING, fromPush);
    b.putLong(TEAM_ID, teamId);
    intent.putExtras(b);
    // NEW_TASK allows starting from a context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    if (fromPush)
      ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  /**
   * Registers every action that handleBroadcast tells apart, plus the system connectivity
   * broadcast.
   */
  @Override
  protected final void configureIntentFilter(IntentFilter filter) {
    filter.addAction(BroadcastActions.teamCardInfo());
    filter.addAction(BroadcastActions.teamMemberReady());
    filter.addAction(BroadcastActions.teamMemberFail());
    filter.addAction(BroadcastActions.notifyClientStateChanged());
    filter.addAction(BroadcastActions.orgAuthInfo());
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
  }

  /**
   * Set after a failed team card broadcast and cleared after a successful card or a member
   * broadcast. It controls the error view and whether state or connectivity changes trigger a
   * refresh.
   */
  private boolean online = false;
  /**
   * Counts showTeamInfo runs and successful card or member broadcasts. onDelayedTask reads it to
   * decide whether to request fresh data.
   */
  private int refreshCount = 0;
  /**
   * Time of the last failure toast, used to show at most one toast every two seconds.
   */
  private long lastToastTime = 0;

  @Override
  protected final void handleBroadcast(Intent intent) {
    // State and connectivity changes only schedule a refresh when the flag is set and no refresh
    // is already pending. refreshCount is reset so onDelayedTask will request fresh data again.
    if (intent.getAction().equals(BroadcastActions.notifyClientStateChanged())
        || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      if (online && !needRefresh) {
        needRefresh = true;
        refreshCount = 0;
        scheduleTask(1000);
        return;
      }
    } else if (intent.getAction().equals(BroadcastActions.teamMemberFail())) {
      // Example: failures at 0 ms, 1500 ms and 2500 ms give toasts at 0 and 2500 only.
      if (System.currentTimeMillis() - lastToastTime < 2000) return;
      Toast.makeText(this, getString(R.string.get_team_fail), Toast.LENGTH_SHORT).show();
      lastToastTime = System.currentTimeMillis();
      return;
    } else if (!intent.getAction().equals(BroadcastActions.orgAuthInfo())) {
      // Any action other than the state, connectivity, failure and auth-info actions reaches this
      // branch: a team card result or a member-ready broadcast. A failed card retries after two
      // seconds. A success or a member update redraws after 100 ms and adds to refreshCount, which
      // limits further fresh requests.
      if (intent.getAction().equals(BroadcastActions.teamCardInfo())
          && !intent.getBooleanExtra(BroadcastActions.success(), false)) {
        scheduleTask(2000);
        online = true;
      } else {
        online = false;
        refreshCount++;
        scheduleTask(100);
      }
      // Only team card results change the error view. Member broadcasts leave it as it is.
      if (intent.getAction().equals(BroadcastActions.teamCardInfo())) {
        errorView.setVisibility(online ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * Starts true so the first showTeamInfo asks the team manager for a fresh card. showTeamInfo
   * clears it at the end of each run.
   */
  private boolean needRefresh = true;
  /**
   * Tells the first service connection, which shows the team at once, apart from later
   * reconnections, which schedule a refresh.
   */
  private boolean firstResume = true;
  /**
   * Reset to true in loadTeam so each newly loaded team has its background fetched from the server
   * once.
   */
  private boolean bgImageRequested = true;

  @Override
  protected final void onDelayedTask() {
    // Fresh team cards are requested only while refreshCount is at most 2. Each showTeamInfo call
    // and each non-failure member broadcast adds to the count.
    needRefresh = refreshCount <= 2;
    // Example: the first showTeamInfo leaves refreshCount at 1. A member-ready broadcast raises it
    // to 2, so this run still refreshes (2 ≤ 2) and ends at 3. The next broadcast makes it 4 and
    // stops fresh requests.
    showTeamInfo();
    // A notify is needed even when the card is unchanged, because the member count row and the
    // member strip read the team directly.
    if (adapter != null)
      adapter.notifyDataSetChanged();
  }

  /**
   * Runs whenever avatarImage2 receives a bitmap. It crops the central 80% of the bitmap, shrinks
   * it to a thumbnail and hands it to ImageProcessor. The processed result becomes the placeholder
   * behind the header background. Example: a 500×400 bitmap is cropped from (50,40) at 400×320.
   */
  private CircleImageView.ImageSetListener bitmapListener = new CircleImageView.ImageSetListener() {
    @Override
    public void onImageSet(final Bitmap b) {
      Bitmap thumbnail = BitmapUtil.toThumbnail100(BitmapUtil.cropBitmap(b, b.getWidth() / 10, b.getHeight() / 10, (int) (b.getWidth() * 0.8f), (int) (b.getHeight() * 0.8f)));
      ImageProcessor.process(thumbnail, new ImageProcessor.Callback() {
        @Override
        public void onProcessed(@NonNull final Bitmap d) {
          // The hierarchy is changed on the UI thread, because the processing callback can arrive
          // on another thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              GenericDraweeHierarchy hi = skinImageView.getHierarchy();
              hi.setPlaceholderImage(new BitmapDrawable(d));
            }
          });
        }
      });
    }
  };

  /**
   * List rows shown under the header. Each ListItem's flags and field decide its view type, and
   * getView builds or reuses the matching row view.
   */
  public final class TeamMemberAdapter extends BaseAdapter {
    /**
     * The team card, which may be null. fieldView rows read it through setCardInfo.
     */
    ProfileCard memberList;
    IMClientApplication app;

    public TeamMemberAdapter(ProfileCard m) {
      app = (IMClientApplication) getApplication();
      memberList = m;
      rebuildItems();
    }

    private ProfileCard getMemberList() {
      return memberList;
    }

    private void setMemberList(ProfileCard memberList) {
      // The argument is dereferenced, so it must not be null. A card with the same profileId as
      // the current one is ignored, so repeated calls do not rebuild.
      if (this.memberList != null && this.memberList.profileId == memberList.profileId)
        return;
      this.memberList = memberList;
      rebuildItems();
      notifyDataSetChanged();
    }

    /**
     * Rebuilt from scratch by rebuildItems. getCount, getItem and getView all index into it.
     */
    private List<ListItem> items = new ArrayList<>();

    /**
     * Updated by tabListener, which then rebuilds and redraws the rows.
     */
    private int selectedTab = 0;

    private ListTabsView.TabSelectionListener tabListener = new ListTabsView.TabSelectionListener() {
      @Override
      public void onPositionSelected(int position) {
        selectedTab = position;
        rebuildItems();
        notifyDataSetChanged();
      }
    };

    /**
     * With a card, the list holds exactly two rows: the member count and the row flagged
     * isDivider. With no card, the list is empty.
     */
    public final void rebuildItems() {
      items.clear();
      if (memberList != null) {
        ListItem divider = addMemberItems();
        divider.leftBottomLinePadding = true;
      }
    }

    @NonNull
    private ListItem addMemberItems() {
      // A fresh card is created only so the inner InfoField class has an outer instance. None of
      // the real card's data goes into these rows.
      ProfileCard card = new ProfileCard();
      ListItem memberCount;
      memberCount = new ListItem();
      memberCount.field = card.new InfoField();
      memberCount.isMemberCount = true;
      memberCount.field.kind = ProfileCard.FieldKind.NORMAL;
      memberCount.field.name = getString(R.string.team_member);
      memberCount.leftBottomLinePadding = false;
      items.add(memberCount);

      // getItemViewType maps isDivider to type 1, which getView draws as the team member strip,
      // not as a plain line.
      ListItem divider = new ListItem();
      divider.isDivider = true;
      items.add(divider);
      return divider;
    }

    @Override
    public final int getCount() {
      return items.size();
    }

    @Override
    public final Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
      return position;
    }

    /**
     * getItemViewType returns ids from 0 to 14. ListView needs every id to be below this count, so
     * the two must change together.
     */
    @Override
    public final int getViewTypeCount() {
      return 15;
    }

    /**
     * The flags are checked in a fixed order: section, divider, member count, QR. Only when none
     * is set does the field's kind decide, and for a CUSTOM field its type decides. Any kind or
     * type not listed falls back to 0, the section view.
     */
    @Override
    public final int getItemViewType(int position) {
      ListItem li = (ListItem) getItem(position);
      if (li.isSection) {
        return 0;
      } else if (li.isDivider) {
        return 1;
      } else if (li.isMemberCount) {
        return 2;
      } else if (li.isQrCode) {
        return 3;
      } else {
        switch (li.field.kind) {
          case NORMAL:
            return 5;
          case TEL:
            return 6;
          case EMAIL:
            return 7;
          case LEVEL:
            return 8;
          case ID:
            return 9;
          case LOCATION:
            return 10;
          case QR:
            return 11;
          case CUSTOM: {
            switch (li.field.type) {
              case TEXT:
                return 12;
              case IMAGE:
                return 13;
              case BUTTON:
                return 14;
            }
            return 0;
          }
          default:
            return 0;
        }
      }
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
      int type = getItemViewType(position);
      ListItem li = (ListItem) getItem(position);

      // ListView hands back only a convertView of the same view type, so each branch's cast
      // matches the view it created earlier.
      if (type == 0) {
        if (convertView == null) {
          convertView = new ListFieldSectionView(OrgInfoActivity.this);
        }
        ListFieldSectionView sectionView = (ListFieldSectionView) convertView;
        // A section item without a title gets an empty string, so a recycled view never keeps an
        // earlier title.
        if (li.sectionTitle == null)
          sectionView.setTitle("");
        else
          sectionView.setTitle(li.sectionTitle.title);
      } else if (type == 1) {
        // The click listener is attached only when the view is created. Reused views already carry
        // it.
        if (convertView == null) {
          convertView = new ListTeamMemberView(OrgInfoActivity.this);
          ((ListTeamMemberView) convertView).setOnMemberClickListener(memberClickListener);
        }
        ListTeamMemberView teamView = (ListTeamMemberView) convertView;
        // The strip shows at most five lines of members and reads the activity's current team on
        // every bind.
        teamView.setMaxLines(5);
        teamView.setTeam(team, null);
      } else if (type == 3) {
        if (convertView == null) {
          convertView = new ListFieldView(OrgInfoActivity.this);
        }

        // The QR row always shows the fixed team QR label with an empty value. The label's width
        // is set to wrap its content.
        final ListFieldView lfv = (ListFieldView) convertView;

        String qc = getString(R.string.string_team_qr);
        getResources().getColor(R.color.blue_text_color);
        lfv.textField.setText(qc);

        ViewGroup.LayoutParams param = lfv.textField.getLayoutParams();
        param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lfv.textField.setLayoutParams(param);
        lfv.textValue.setText("");
      } else {
        if (convertView == null) {
          convertView = new ListFieldView(OrgInfoActivity.this);
        }
        // The member count row is bound from the team on every getView. With no members loaded yet
        // it shows the downloading text; otherwise the count followed by a suffix string, e.g. 12
        // members gives "12" plus team_members.
        if (li.isMemberCount) {
          // team is non-null here, because showTeamInfo creates the adapter only for a non-null
          // team.
          if (team.getMemberList().size() == 0) {
            li.field.text = OrgInfoActivity.this.getString(R.string.downloading_team_members);
          } else {
            li.field.text = team.getMemberList().size() + OrgInfoActivity.this.getString(R.string.team_members);
          }
          ((ListFieldView) convertView).setAlignRight();
        }
        ListFieldView fieldView = (ListFieldView) convertView;
        fieldView.setCardInfo(memberList);
        fieldView.setField(li.field);
        fieldView.setLeftBottomLinePaddingVisible(li.leftBottomLinePadding);
      }
      return convertView;
    }

    @Override
    public final void notifyDataSetChanged() {
      super.notifyDataSetChanged();
    }
  }

  /**
   * One list row. At most one of the isSection, isDivider, isMemberCount and isQrCode flags is
   * meant to apply. If none is set, the field's kind and type choose the view.
   */
  public final class ListItem {
    boolean leftBottomLinePadding;
    boolean isSection;
    boolean isDivider;
    boolean isMemberCount;
    boolean isQrCode;
    ProfileCard.InfoSection sectionTitle;
    ProfileCard.InfoField field;
  }

  /**
   * The member strip's add entry opens the full member list. Any other member opens that member's
   * profile within this team.
   */
  private ListTeamMemberView.OnMemberClickListener memberClickListener = new ListTeamMemberView.OnMemberClickListener() {
    @Override
    public void onMemberClick(boolean self, boolean isAdd, Contact contact) {
      if (isAdd)
        openMemberList();
      else
        UserInfoActivity.startFromTeamUser(OrgInfoActivity.this, contact, team);
    }
  };

  private void openMemberList() {
    TeamMemberActivity.start(this, team, false, false, 0);
  }

  /**
   * Avatar chooser for the team owner. Choice 0 opens the gallery, with the result under
   * REQUEST_CODE_IMAGE. Choice 1 asks for the camera permission, which leads to openCamera taking
   * the avatar path.
   */
  private void showAvatarDialog() {
    CharSequence[] items = new CharSequence[2];
    items[0] = getString(R.string.change_image_from_lib);
    items[1] = getString(R.string.change_image_from_camera);

    AlertDialog alertDialog = new AlertDialog.Builder(OrgInfoActivity.this)
        .setTitle(getResources().getString(R.string.change_group_head_image))
        .setItems(items,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                  startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE_IMAGE);
                } else if (which == 1) {
                  // Cleared before openCamera so the camera result is routed into the avatar
                  // flow.
                  useBackgroundUri = false;
                  CameraPermissions.requestCameraPermission(OrgInfoActivity.this);
                }
              }
            }).create();
    // Bottom gravity makes the chooser appear at the bottom of the screen.
    alertDialog.getWindow().setGravity(Gravity.BOTTOM);
    alertDialog.show();
  }

  /**
   * Working URI for the avatar flow. openCamera sets it to the camera's output file, and
   * startAvatarCrop then sets it to the crop destination that the Crop.REQUEST_CROP result
   * uploads.
   */
  private Uri photoUri = null;

  /**
   * Background flow codes: 300 for the picker, 301 for the gallery, 302 for the camera, 202 for
   * the crop. Codes 199, 200, 201 and Crop.REQUEST_CROP belong to the avatar flow.
   */
  private static final int IMAGE_REQUEST_PICKER_CODE = 300;
  private static final int IMAGE_REQUEST_CODE = 301;
  private static final int CAMERA_REQUEST_CODE = 302;
  private static final int REQUEST_CODE_IMAGE = 200;
  private static final int REQUEST_CODE_CAMERA = 201;
  private static final int REQUEST_CODE_IMAGE_PICKER = 199;
  private static final int REQUEST_CODE_BG_CROP = 202;

  /**
   * Inserts an empty MediaStore image row titled with a timestamp and "_crop" to serve as the crop
   * output. It then starts a square crop capped at 320×320. The result comes back as
   * Crop.REQUEST_CROP and writes into photoUri.
   */
  private void startAvatarCrop(Uri fileUri) {
    SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
    String title = sf.format(new Date()) + "_crop";
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.ImageColumns.TITLE, title);

    photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        values);
    Crop.of(fileUri, photoUri).asSquare().withMaxSize(320, 320).start(this);
  }

  private Uri cameraUri = null;

  /**
   * A cancelled or failed result returns at once and leaves photoUri and cameraUri untouched. The
   * branches below are separate ifs keyed on distinct request codes, so at most one of them runs.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode != RESULT_OK)
      return;
    if (resultCode != RESULT_OK) {
      return;
    }

    // The map screen returns the chosen place as a serialized extra. Saving it shows the progress
    // dialog until the callback hides it, and a success redraws the header.
    if (requestCode == REQUEST_CODE_MAP_LOCATION) {
      final PoiLocation loc = (PoiLocation) data.getSerializableExtra("baiduMapLocation");
      showProgress();
      ((IMClientApplication) getApplication()).getTeamManager().setTeamAddress(team, loc, new ApiHelper.ResultCallback() {
        @Override
        public boolean onResult(boolean success, int resultCode, JSONObject result) {
          if (success) {
            showTeamInfo();
            Toast.makeText(OrgInfoActivity.this, getString(R.string.change_location_success), Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(OrgInfoActivity.this, getString(R.string.change_location_fail), Toast.LENGTH_SHORT).show();
          }
          hideProgress();
          return true;
        }
      });
    }

    // photoUri now names the crop output. uploadBgImage sends it as the team logo through
    // updateTeamLogo.
    if (requestCode == Crop.REQUEST_CROP) {
      uploadBgImage(photoUri);
      return;
    }

    // The picker returns a JSON array of file paths under "selected", and only the first path is
    // used. From Android N, file URIs cannot be passed to other apps, so a FileProvider content
    // URI is built instead. Its authority must match the provider declared for the package.
    if (requestCode == REQUEST_CODE_IMAGE_PICKER) {
      JSONArray array = JSONArray.parseArray(data.getStringExtra("selected"));
      if (array.size() > 0) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          uri = FileProvider.getUriForFile(getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", new File(array.getString(0)));
        } else {
          uri = Uri.fromFile(new File(array.getString(0)));
        }
        startAvatarCrop(uri);
      }
    }

    if (requestCode == REQUEST_CODE_IMAGE || requestCode == REQUEST_CODE_CAMERA) {
      Uri bgUrl = null;
      // A camera capture given EXTRA_OUTPUT usually returns no data URI, so the URI prepared in
      // openCamera is used. It is cleared here because startAvatarCrop reassigns photoUri to
      // the crop destination.
      if (data == null || data.getData() == null) {
        bgUrl = photoUri;
        photoUri = null;
      } else {
        bgUrl = data.getData();
        // A gallery URI that cannot be resolved to a file path stops the flow with a toast, since
        // the crop and upload steps work from file paths.
        if (FileUtils.getPathFromUri(this, bgUrl) == null) {
          Toast.makeText(this, getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
          return;
        }
      }
      // bgUrl can still be null if neither the intent nor the saved photoUri supplied a URI.
      startAvatarCrop(bgUrl);
    }

    // Background counterpart of the avatar picker branch: the first selected path goes to the 4:3
    // background crop.
    if (requestCode == IMAGE_REQUEST_PICKER_CODE) {
      JSONArray array = JSONArray.parseArray(data.getStringExtra("selected"));
      if (array.size() > 0) {
        Uri bgUrl;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          bgUrl = FileProvider.getUriForFile(getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", new File(array.getString(0)));
        } else {
          bgUrl = Uri.fromFile(new File(array.getString(0)));
        }
        startBgCrop(bgUrl);
      }
    }

    // Same as the avatar branch, but it uses cameraUri. That field is cleared here because
    // startBgCrop reassigns it to the crop destination.
    if (requestCode == CAMERA_REQUEST_CODE || requestCode == IMAGE_REQUEST_CODE) {
      Uri bgUrl = null;
      if (data == null || data.getData() == null) {
        bgUrl = cameraUri;
        cameraUri = null;
      } else {
        bgUrl = data.getData();
        if (FileUtils.getPathFromUri(this, bgUrl) == null) {
          Toast.makeText(this, getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
          return;
        }
      }
      startBgCrop(bgUrl);
    }

    // cameraUri was set by startBgCrop to the crop output, and that image becomes the new
    // background.
    if (requestCode == REQUEST_CODE_BG_CROP) {
      processBackgroundImage(cameraUri);
      return;
    }
  }

  /**
   * Maps the list's scroll offset to the header's appearance. It bends the bezier arc, fades
   * between the two sets of back and menu icons, moves and scales the floating avatar, and
   * switches the title bar between transparent and opaque.
   */
  private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // Stored in a field so layoutChangeListener can place the floating avatar for the same
      // offset.
      scrollY = getScrollY(view);

      getClass().getName();
      new StringBuilder("onScroll getScrollY = ").append(getScrollY(view));
      DebugLog.d();

      float maxControlPointOffset = 0.5f;

      // Does nothing until the arc view has been laid out with a height of at least two pixels.
      if (arcBezierView.getHeight() / 2 <= 0)
        return;

      // The arc's top is captured once, at the first scroll after layout. Integer.MAX_VALUE marks
      // it as not yet captured.
      if (headerTop == Integer.MAX_VALUE) {
        headerTop = arcBezierView.getTop();
      }

      // The mask starts when the arc reaches the bottom of the title bar and finishes half an arc
      // height later. Example: arc top 600, title bar 100, arc height 200 gives 500 and 600. At
      // scrollY 550 the mask alpha is 0.5 and the control point offset is 1 − 0.5 × 0.5 = 0.75.
      final float distanceReachMaskTop = headerTop - titleBarFrame.getHeight();
      final float distanceReachMaskBottom = distanceReachMaskTop + arcBezierView.getHeight() / 2;

      float controlPointOffset;
      float photoMaskAlpha;
      if (scrollY < distanceReachMaskTop) {
        controlPointOffset = 1.0f;
        photoMaskAlpha = 0.0f;
      } else if (scrollY > distanceReachMaskBottom) {
        controlPointOffset = 1.0f - maxControlPointOffset;
        photoMaskAlpha = 1.0f;
      } else {
        photoMaskAlpha = (scrollY - distanceReachMaskTop) / (distanceReachMaskBottom - distanceReachMaskTop);
        controlPointOffset = 1.0f - photoMaskAlpha * maxControlPointOffset;
      }

      // Over the next 50 dp the small avatar's alpha falls from 1 to 0.3. Example: at 2× density
      // that is 100 px. With the mask bottom at 600, scrollY 650 gives 1 − 0.7 × 50 / 100 = 0.65.
      final float distanceSmallAvatarStartShownF = DensityUtils.dpToPx(OrgInfoActivity.this.getApplicationContext(), 50f);
      final float smallAvatarAlpha;
      final float maxAlphaStartY = distanceReachMaskBottom;
      final float zeroAlphaStartY = maxAlphaStartY + distanceSmallAvatarStartShownF;
      if (scrollY < maxAlphaStartY) {
        smallAvatarAlpha = 1.0f;
      } else if (scrollY > zeroAlphaStartY) {
        smallAvatarAlpha = 0.3f;
      } else {
        smallAvatarAlpha = 1.0f - 0.7f * (scrollY - maxAlphaStartY) / distanceSmallAvatarStartShownF;
      }

      arcBezierView.setControlPointOffset(controlPointOffset, false);
      titleMaskLayout.setAlpha(photoMaskAlpha);
      maskImage.setAlpha(1 - photoMaskAlpha);

      backImage.setAlpha(1 - photoMaskAlpha);
      backImage2.setAlpha(photoMaskAlpha);
      menuImage.setAlpha(1 - photoMaskAlpha);
      menuImage2.setAlpha(photoMaskAlpha);
      smallAvatarLayout.setAlpha(photoMaskAlpha);

      // The small avatar's resting top is captured once, and the layout starts shifted down 40 dp.
      // Integer.MIN_VALUE marks the top as not yet captured.
      if (smallAvatarTop == Integer.MIN_VALUE) {
        smallAvatarTop = smallAvatarLayout.getTop();
        smallAvatarLayout.setTranslationY(DensityUtils.dpToPx(getApplicationContext(), 40f));
      }

      // The floating avatar follows the base info block up the screen. It stops once the scroll
      // passes the mask bottom plus half the title height, and stays pinned there.
      float desiredAvatarLayoutTopY = baseInfoLayout.getTop() - scrollY;
      float desiredAvatarLayoutMaxTopY = baseInfoLayout.getTop() - maxAlphaStartY - getResources().getDimensionPixelOffset(R.dimen.title_height) / 2;
      if (desiredAvatarLayoutTopY < desiredAvatarLayoutMaxTopY)
        desiredAvatarLayoutTopY = desiredAvatarLayoutMaxTopY;

      avatarLayout2.setTranslationY(desiredAvatarLayoutTopY);


      // process title bar background color
      float alpha;
      int titleBarBackgroundColor;
      // Replaces the alpha byte of the title color, so the bar is either fully opaque or fully
      // transparent, never partly. Example: 0x80123456 becomes 0xFF123456 here and 0x00123456
      // below.
      if (photoMaskAlpha >= 1.0) {
        alpha = 0xff;
        titleBarBackgroundColor = getResources().getColor(R.color.title_bg_color) & (0x00ffffff | ((int) alpha << 24));
        titleBarFrame.setBackgroundColor(titleBarBackgroundColor);
        // Shrinking starts at alpha 0.7 or below and growing back at 0.75 or above. The gap
        // between the two keeps small scrolls near the threshold from repeating the animation.
        if (smallAvatarAlpha <= 0.7 && !titleShrunk) {
          titleShrunk = true;
          avatarLayout2.animate().scaleX(0.4f).setDuration(300).start();
          avatarLayout2.animate().scaleY(0.4f).setDuration(300).start();
        } else if (smallAvatarAlpha >= 0.75 && titleShrunk && !titleAnimating) {
          titleAnimating = false;
          titleShrunk = false;
          avatarLayout2.animate().scaleX(1.0f).setDuration(300).start();
          avatarLayout2.animate().scaleY(1.0f).setDuration(300).start();
        }
        // Once the scroll passes the end of the fade plus the name's height and 5 dp, the small
        // title avatar slides in and the floating one fades out. Scrolling back reverses this.
        // smallAvatarShown keeps each animation from restarting on every scroll event.
        float smallAvatarDisplayNameMaxY = zeroAlphaStartY + nameText.getHeight() + DensityUtils.dpToPx(getApplicationContext(), 5f);
        if (scrollY >= smallAvatarDisplayNameMaxY && smallAvatarShown) {
          smallAvatarShown = false;
          smallAvatarLayout.animate().cancel();
          smallAvatarLayout.setAlpha(1.0f);
          smallAvatarLayout.animate().translationY(smallAvatarTop).setDuration(300).start();
          avatarLayout2.animate().alpha(0f).setDuration(300).start();
        } else if (scrollY <= smallAvatarDisplayNameMaxY && !smallAvatarShown) {
          smallAvatarShown = true;
          smallAvatarLayout.setAlpha(photoMaskAlpha);
          smallAvatarLayout.animate().cancel();
          smallAvatarLayout.animate().translationY(smallAvatarTop + DensityUtils.dpToPx(getApplicationContext(), 40f)).setDuration(200).setListener(null).start();
          avatarLayout2.animate().alpha(1.0f).setDuration(200).start();
        }
      } else {
        // Below full mask the title bar is fully transparent, and a shrunken floating avatar
        // returns to full size and full opacity.
        alpha = 0;
        titleBarBackgroundColor = getResources().getColor(R.color.title_bg_color) & (0x00ffffff | ((int) alpha << 24));
        titleBarFrame.setBackgroundColor(titleBarBackgroundColor);
        if (titleShrunk && !titleAnimating) {
          titleAnimating = false;
          titleShrunk = false;
          avatarLayout2.animate().scaleX(1.0f).setDuration(300).start();
          avatarLayout2.animate().scaleY(1.0f).setDuration(300).start();

          avatarLayout2.animate().alpha(1.0f).setDuration(300).start();
        }
      }
    }
  };

  /**
   * titleShrunk records whether the floating avatar is scaled down to 0.4. layoutChangeListener
   * stops moving it while this is true.
   */
  private boolean titleAnimating = false;
  private boolean titleShrunk = false;
  /**
   * True while the small title avatar is in its lowered position and the floating avatar is
   * visible.
   */
  private boolean smallAvatarShown = true;

  /**
   * Measured once from the arc view in the scroll listener.
   */
  private int headerTop = Integer.MAX_VALUE;
  private float firstYPoint = 0;
  /**
   * The header background's original top margin, read in onCreate and used by updateLayoutOffsets.
   */
  private float bezierMargin = 0;
  /**
   * Measured once in the scroll listener.
   */
  private int smallAvatarTop = Integer.MIN_VALUE;

  private int scrollY = 0;

  /**
   * Estimates the list's scroll offset from the header view's top and height. It is exact while
   * the header is the first visible row, e.g. a header top of −120 gives 120. Further down, it
   * counts each earlier row as one header height.
   */
  public final int getScrollY(AbsListView view) {
    View c = headerLayout;
    if (c == null) {
      return 0;
    }

    int firstVisiblePosition = view.getFirstVisiblePosition();
    int top = c.getTop();
    int headerHeight = c.getHeight();
    return firstVisiblePosition * headerHeight + (-top);
  }

  /**
   * Re-aligns the floating avatar with the base info block after each layout change, using the
   * last scroll offset. It does nothing while the avatar is shrunk, since the scroll listener then
   * controls its position.
   */
  private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      if (!titleShrunk)
        avatarLayout2.setTranslationY(baseInfoLayout.getTop() - scrollY);
    }
  };

  /**
   * Clicks arrive with list positions that include the header view. Position 0 is the header and
   * is ignored, and the adapter index is the position minus the header count. With one header,
   * position 1 is item 0, the member count row.
   */
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      if (adapter == null)
        return;

      if (!view.isEnabled())
        return;

      if (position <= 0)
        return;

      ListItem item = (ListItem) adapter.getItem(position - listView.getHeaderViewsCount());

      if (item.isMemberCount && team != null)
        openMemberList();
      if (item.isQrCode && team != null)
        QRCodeActivity.startTeam(OrgInfoActivity.this, team);
    }
  };

  private View.OnClickListener backClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      OrgInfoActivity.this.finish();
    }
  };

  /**
   * Both menu icons open the team's QR code screen.
   */
  private View.OnClickListener menuClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      QRCodeActivity.startTeam(OrgInfoActivity.this, team);
    }
  };

  /**
   * The owner is shown the map picker directly when no address is set. Otherwise the owner chooses
   * between viewing and resetting the address. Anyone else can only view an address that already
   * exists. Only the picker uses REQUEST_CODE_MAP_LOCATION, so only its result reaches the save
   * branch in onActivityResult.
   */
  private View.OnClickListener locationClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (team != null) {
        if (team.getOwner() == ((IMClientApplication) getApplication()).getLoginInformation().getCurrentUser().userId) {
          if (team.getLocation() == null || team.getLocation().getAddress().length() <= 0) {
            BaiduMapActivity.launch(OrgInfoActivity.this, null, REQUEST_CODE_MAP_LOCATION);
          } else {
            CharSequence items[] = new CharSequence[2];
            items[0] = getString(R.string.see_map_location);
            items[1] = getString(R.string.set_map_location);
            AlertDialog alertDialog = new AlertDialog.Builder(OrgInfoActivity.this)
                .setItems(items,
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                          BaiduMapActivity.launch(OrgInfoActivity.this, team.getLocation(), 0);
                        } else if (which == 1) {
                          BaiduMapActivity.launch(OrgInfoActivity.this, null, REQUEST_CODE_MAP_LOCATION);
                        }
                      }
                    }).create();
            alertDialog.getWindow().setGravity(Gravity.BOTTOM);
            alertDialog.show();
          }
        } else {
          if (team.getLocation() != null && team.getLocation().getAddress().length() > 0) {
            BaiduMapActivity.launch(OrgInfoActivity.this, team.getLocation(), 0);
          }
        }
      }
    }
  };

  /**
   * The first connection shows the team at once, with needRefresh still true from its initial
   * value. Later reconnections force a fresh request and schedule it 500 ms ahead.
   */
  @Override
  public final void onCoreServiceConnected() {
    super.onCoreServiceConnected();

    if (!firstResume) {
      needRefresh = true;
      scheduleTask(500);
    } else {
      showTeamInfo();
    }

    firstResume = false;
  }

  /**
   * Keeps both working URIs across activity recreation. A camera or crop result can arrive after
   * the activity is rebuilt, and it still needs to know the output URI.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("photoUri", photoUri);
    outState.putParcelable("cameraUri", cameraUri);
  }

  @Override
  @SuppressWarnings({"deprecation", "ResourceType"})
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the URIs saved by onSaveInstanceState, so pending camera or crop results resolve to
    // the right files.
    if (savedInstanceState != null) {
      photoUri = savedInstanceState.getParcelable("photoUri");
      cameraUri = savedInstanceState.getParcelable("cameraUri");
    }

    setContentView(R.layout.activity_org_info);

    titleBarFrame = (FrameLayout) findViewById(R.id.toolbarFrame);
    listView = (ListView) findViewById(R.id.list_view);
    skinImageView = (SimpleDraweeView) findViewById(R.id.image_view_user_skin);
    headerLayout = (RelativeLayout) findViewById(R.id.layout_user_header);
    baseInfoLayout = (LinearLayout) findViewById(R.id.layout_base_info);
    arcBezierView = (ArcBezierView) findViewById(R.id.bezier_view_user_skin);
    smallAvatarLayout = (LinearLayout) findViewById(R.id.layout_small_avatar);
    bottomLayout = (ViewGroup) findViewById(R.id.layout_bottom);
    sendMessageButton = (Button) findViewById(R.id.button_send_message);
    verifiedImage = (ImageView) findViewById(R.id.image_view_verified);

    errorView = (ViewGroup) findViewById(R.id.layout_error_view);

    backImage = (ImageView) findViewById(R.id.image_view_back);
    backImage2 = (ImageView) findViewById(R.id.image_view_back_2);
    menuImage = (ImageView) findViewById(R.id.image_view_menu);
    menuImage2 = (ImageView) findViewById(R.id.image_view_menu_2);
    titleMaskLayout = (FrameLayout) findViewById(R.id.layout_title_mask);
    maskImage = (ImageView) findViewById(R.id.image_view_mask);
    avatarLayout = (FrameLayout) findViewById(R.id.layout_avatar);
    avatarImage = (CircleImageView) findViewById(R.id.image_view_avatar);
    avatarLayout2 = (FrameLayout) findViewById(R.id.layout_avatar2);
    avatarImage2 = (CircleImageView) findViewById(R.id.image_view_avatar2);
    nameText = (TextView) findViewById(R.id.text_view_name);
    topNameText = (TextView) findViewById(R.id.text_view_top_name);

    groupText = (TextView) findViewById(R.id.text_view_group);
    locationText = (TextView) findViewById(R.id.text_view_location);

    groupLayout = (LinearLayout) findViewById(R.id.layout_group);
    locationLayout = (LinearLayout) findViewById(R.id.layout_location);
    locationLayout.setOnClickListener(locationClickListener);

    backImage.setOnClickListener(backClickListener);
    backImage2.setOnClickListener(backClickListener);
    menuImage.setOnClickListener(menuClickListener);
    menuImage2.setOnClickListener(menuClickListener);

    // The header is taken out of the layout and added as a list header so it scrolls with the
    // rows. ListView requires AbsListView.LayoutParams on its children, so new ones are set that
    // keep the original height.
    ViewGroup p = (ViewGroup) headerLayout.getParent();
    p.removeView(headerLayout);
    headerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerLayout.getLayoutParams().height));
    listView.addHeaderView(headerLayout);

    listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    listView.setOnScrollListener(scrollListener);
    listView.setOnItemClickListener(itemClickListener);
    // Every avatar bitmap set on avatarImage2 also updates the header background's placeholder
    // through bitmapListener.
    avatarImage2.setOnSetImageListener(bitmapListener);

    // The owner gets the avatar chooser. Anyone else opens the image browser on the team photo,
    // with the local path of its cached image as the thumbnail. Nothing opens when the team has no
    // photo URL.
    avatarLayout2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (team != null && team.getOwner() == ((IMClientApplication) getApplication()).getLoginInformation().getCurrentUser().userId) {
          showAvatarDialog();
        } else {
          if (team == null)
            return;
          ArrayList<String> images = new ArrayList<String>();
          ArrayList<String> imagesLocalFile = new ArrayList<String>();
          String photourl = team.getPhotoURL();
          if (photourl == null || photourl.length() == 0) {
            return;
          }
          images.add(photourl);
          imagesLocalFile.add(AppStorage.getInstance().getImagePath(team.getPhoto(), false));

          Intent intent = new Intent(OrgInfoActivity.this, ImageBrowserActivity.class);
          intent.putStringArrayListExtra("imageBrowserImagesUrl", images);
          intent.putStringArrayListExtra("imageBrowserThumbsLocalFile", imagesLocalFile);
          intent.putExtra("imageBrowserDefaultIndex", 0);
          startActivity(intent);
        }
      }
    });

    sendMessageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (team != null) {
          ChatActivity.start(OrgInfoActivity.this, team);
        }
      }
    });

    skinImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showBackgroundDialog();
      }
    });

    // The background's top margin is saved before updateLayoutOffsets starts changing it.
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) skinImageView.getLayoutParams();
    bezierMargin = layoutParams.topMargin;
    // Whenever the arc's middle point moves, the base info block and the background margin are
    // repositioned. Adding 0.5 before the int cast rounds the position to the nearest pixel.
    arcBezierView.setOnYPointChangeListener(new ArcBezierView.OnYPointChangeListener() {
      @Override
      public void onMiddleYChanged(float y) {
        if (firstYPoint == 0)
          firstYPoint = y;
        updateLayoutOffsets((int) (y + 0.5f));
      }
    });

    // Applies the arc's middle point right away if the arc already has one. Otherwise the listener
    // above handles it when it arrives.
    if (arcBezierView.getMiddleYPoint() != 0) {
      updateLayoutOffsets((int) arcBezierView.getMiddleYPoint());
    }

    FullScreenUtils.applyFullScreenPadding(titleBarFrame);

    // Empty adapter until the team card is loaded
    listView.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return 0;
      }

      @Override
      public Object getItem(int position) {
        return null;
      }

      @Override
      public long getItemId(int position) {
        return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        return null;
      }
    });

    // Registered after the header is in the list, so later layout passes of the base info block
    // keep the floating avatar aligned.
    baseInfoLayout.addOnLayoutChangeListener(layoutChangeListener);

    // Reads the team from the intent. It shows the team only if the core service is already
    // connected.
    loadTeam();

    // Starts with the arc fully curved, which matches the unscrolled state in the scroll listener.
    arcBezierView.setControlPointOffset(1.0f, false);

    // In enterprise mode the QR menu is hidden.
    if (AppConfig.isEnterpriseMode(this)) {
      menuImage.setVisibility(View.GONE);
      menuImage2.setVisibility(View.GONE);
    }
  }

  /**
   * Reads the intent extras and resolves the team through the team manager. Only a positive id is
   * looked up. If the intent has no usable id, team keeps whatever value it already had, so a
   * first launch leaves it null and the menu and bottom bar hidden. Without a connected service,
   * showing waits for onCoreServiceConnected.
   */
  private void loadTeam() {
    Intent intent = getIntent();
    bgImageRequested = true;
    fromPush = intent.getBooleanExtra(PUSHING, false);
    IMClientApplication app = (IMClientApplication) getApplication();
    if (intent.hasExtra(TEAM_ID)) {
      long teamId = intent.getLongExtra(TEAM_ID, -1);
      if (teamId > 0) {
        team = app.getTeamManager().getTeam(teamId, true);
      }
    }
    if (team == null) {
      menuImage.setVisibility(View.INVISIBLE);
      menuImage2.setVisibility(View.INVISIBLE);
      bottomLayout.setVisibility(View.GONE);
    }
    if (service != null)
      showTeamInfo();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent lets loadTeam's getIntent see the new extras, not the intent the activity was
    // first started with.
    setIntent(intent);
    loadTeam();
  }

  /**
   * Centres the avatar on the arc's middle point. Example: y 400 with a 160 px avatar gives a top
   * margin of 320. The background is raised by its original margin times the amount the arc has
   * flattened: with a 60 px margin and offset 0.5, the top margin is −30.
   */
  private void updateLayoutOffsets(int y) {
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) baseInfoLayout.getLayoutParams();
    layoutParams.topMargin = y - avatarLayout.getHeight() / 2;
    baseInfoLayout.setLayoutParams(layoutParams);

    layoutParams = (ViewGroup.MarginLayoutParams) skinImageView.getLayoutParams();
    layoutParams.topMargin = -(int) (Math.abs(bezierMargin) * (1.0f - arcBezierView.getControlPointOffset()));
    skinImageView.setLayoutParams(layoutParams);
  }

  /**
   * Only the team owner gets a chooser, so other users' taps on the background do nothing. Choice
   * 0 returns under IMAGE_REQUEST_CODE and continues to the background crop.
   */
  private void showBackgroundDialog() {
    IMClientApplication app = (IMClientApplication) getApplication();
    if (team != null && team.getOwner() == app.getLoginInformation().getCurrentUser().userId) {
      CharSequence[] items = new CharSequence[2];
      items[0] = getString(R.string.change_image_from_lib);
      items[1] = getString(R.string.change_image_from_camera);
      AlertDialog alertDialog = new AlertDialog.Builder(OrgInfoActivity.this)
          .setTitle(getResources().getString(R.string.change_bg_image))
          .setItems(
              items,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  if (which == 0) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), IMAGE_REQUEST_CODE);
                  } else if (which == 1) {
                    // Set before openCamera so the camera result is routed into the background
                    // flow.
                    useBackgroundUri = true;
                    CameraPermissions.requestCameraPermission(OrgInfoActivity.this);
                  }
                }
              }).create();
      alertDialog.getWindow().setGravity(Gravity.BOTTOM);
      alertDialog.show();
    }
  }

  /**
   * Chooses which URI field and request code openCamera uses: true for the background flow and
   * false for the avatar flow. The two chooser dialogs set it before asking for the permission.
   */
  boolean useBackgroundUri = false;

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  public final void onCoreServiceDisconnected() {
    super.onCoreServiceDisconnected();
  }

  @Override
  protected void onStop() {
    // Cancels any pending onDelayedTask, so no refresh runs while the activity is stopped.
    cancelScheduledTask();
    super.onStop();
  }

  /**
   * Back finishes the screen directly, with the reverse slide when it was opened from a push.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      if (fromPush)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  private void finishWithTransition() {
    finish();
    if (fromPush)
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  /**
   * Result code used for the map picker. onActivityResult saves the address chosen there.
   */
  private static final int REQUEST_CODE_MAP_LOCATION = 1;

  final void loadBackgroundImage() {
    IMClientApplication app = (IMClientApplication) getApplication();
    // The background image is fetched from the server only once per loaded team. On success this
    // method runs again, and with the flag now cleared it only reloads from team.getBGImage().
    // team must be non-null; showTeamInfo checks this before calling.
    if (bgImageRequested) {
      // The flag is cleared before the fetch starts, so the success callback's second call skips
      // the fetch. The method therefore runs at most twice for each team.
      bgImageRequested = false;
      app.getTeamManager().fetchBgImage(team, new ApiHelper.ResultCallback() {
        @Override
        public boolean onResult(boolean success, int resultCode, JSONObject result) {
          if (success) {
            loadBackgroundImage();
          }
          return true;
        }
      });
    }
    // With no background image name, the header keeps its current image or the placeholder from
    // bitmapListener.
    if (TextUtils.isEmpty(team.getBGImage()))
      return;

    Uri uri = Uri.parse(app.getLoginInformation().buildPhotoUrl(team.getBGImage()));
    ImageDecodeOptions decodeOptions = ImageDecodeOptions.newBuilder().build();

    // The request is full-fetch only and resized to about 100 dp square. It rotates by EXIF and
    // renders without progressive updates. The listener only logs progress and failures.
    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
        .setImageDecodeOptions(decodeOptions)
        .setAutoRotateEnabled(true)
        .setLocalThumbnailPreviewsEnabled(true)
        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
        .setProgressiveRenderingEnabled(false)
        .setResizeOptions(new ResizeOptions(DensityUtils.dpToPx(this, 100f), DensityUtils.dpToPx(this, 100f))).build();
    BaseControllerListener listener = new BaseControllerListener() {
      @Override
      public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
        FLog.d("FrescoImageAdapter", "Final image received");
      }

      @Override
      public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
        FLog.d("FrescoImageAdapter", "Intermediate image received");
      }

      @Override
      public void onFailure(String id, Throwable throwable) {
        FLog.e(getClass(), throwable, "Error loading %s", id);
      }
    };

    PipelineDraweeControllerBuilder controllerBuilder;
    controllerBuilder = Fresco.newDraweeControllerBuilder();
    PipelineDraweeControllerBuilder builder = controllerBuilder
        .setAutoPlayAnimations(false);
    AbstractDraweeController controller = builder.setControllerListener(listener)
        .setUri(uri)
        .setImageRequest(request)
        .build();

    skinImageView.setController(controller);
  }

  /**
   * Fills the header from the team and shows or hides the school and location rows. It creates the
   * adapter on the first run and replaces its card only when the profileId changes. Every run,
   * even with no team, clears needRefresh and adds one to refreshCount, which limits later fresh
   * requests in onDelayedTask.
   */
  final void showTeamInfo() {
    IMClientApplication app = (IMClientApplication) getApplication();
    if (team != null) {
      loadBackgroundImage();

      avatarImage.setTeamImage(team, false);
      avatarImage2.setTeamImage(team, false);
      nameText.setText(team.getName());
      topNameText.setText(team.getName());

      verifiedImage.setVisibility(team.isCertified() ? View.VISIBLE : View.GONE);

      if (team.getSchoolName() != null && team.getSchoolName().length() > 0) {
        groupText.setText(team.getSchoolName());
        groupText.setVisibility(View.VISIBLE);
      } else {
        groupLayout.setVisibility(View.GONE);
      }
      // Without a map API key the location row is hidden, and the location click handler is never
      // shown.
      if (AppConfig.hasBaiduApiKey(getApplicationContext())) {
        if (team.getLocation() != null && team.getLocation().getAddress().length() > 0) {
          locationText.setText(team.getLocation().getAddress());
        } else {
          locationText.setText(getString(R.string.click_to_set_map_location));
        }
      } else {
        locationText.setVisibility(View.GONE);
      }

      // needRefresh decides whether the manager is asked for fresh data or only the card it
      // already has.
      ProfileCard teamCard = app.getTeamManager().getTeamCard(team.getId(), needRefresh);

      if (adapter == null) {
        adapter = new TeamMemberAdapter(teamCard);
        listView.setAdapter(adapter);
      } else {
        // Cards with the same profileId are left in place. notifyDataSetChanged in onDelayedTask
        // still redraws the member rows.
        if (adapter.getMemberList() == null || adapter.getMemberList().profileId != teamCard.profileId) {
          adapter.setMemberList(teamCard);
        }
      }
    } else {
      bottomLayout.setVisibility(View.GONE);
      verifiedImage.setVisibility(View.GONE);
    }
    needRefresh = false;
    refreshCount++;
  }

  /**
   * Calls nest. The dialog opens on the first call and each call adds one to the count. If the
   * dialog was dismissed some other way, the count starts again from zero. Example: two shows and
   * one hide leave it open, and the second hide closes it.
   */
  final void showProgress() {
    if (loadingDialog == null)
      loadingDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));

    if (!loadingDialog.isShowing())
      loadingCount = 0;

    if (loadingCount == 0)
      loadingDialog.show();
    ++loadingCount;
  }

  /**
   * Must follow a showProgress, which creates the dialog. The dialog closes only when the count
   * returns to zero.
   */
  private void hideProgress() {
    --loadingCount;
    if (loadingCount == 0)
      loadingDialog.dismiss();
  }

  /**
   * Decodes the cropped avatar at full size and falls back to a scaled decode if that throws. It
   * rotates the bitmap upright from its EXIF angle and uploads it with updateTeamLogo on a
   * background task. On success both avatars are redrawn.
   */
  private void uploadBgImage(Uri uri) {
    if (uri != null) {
      String picPath = FileUtils.getPathFromUri(this.getApplicationContext(), uri);
      Bitmap b = null;
      try {
        b = BitmapFactory.decodeFile(picPath);
      } catch (Exception ex) {
        b = BitmapUtil.decodeScaledFile(picPath);
      }
      if (b == null)
        return;
      int r = BitmapUtil.getExifRotation(picPath);
      if (r != 0) {
        Matrix matrix = new Matrix();
        int w = b.getWidth(), h = b.getHeight();
        matrix.setRotate(r);
        b = Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);
      }
      if (b == null)
        return;
      showProgress();
      final Bitmap bitmap = b;
      new AsyncTask<Void, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(Void... params) {
          // Runs off the UI thread, since the upload does network work.
          return ((IMClientApplication) OrgInfoActivity.this.getApplication()).getTeamManager().updateTeamLogo(team, bitmap);
        }

        @Override
        protected void onPostExecute(Boolean success) {
          // Hides the progress dialog on both success and failure, balancing the showProgress
          // above.
          hideProgress();
          if (Boolean.TRUE.equals(success)) {
            avatarImage2.setTeamImage(team, true);
            avatarImage.setTeamImage(team, true);
          }
        }
      }.execute();
    }
  }

  /**
   * Prepares the background crop. A rotated photo is decoded scaled, turned upright and saved as a
   * new MediaStore image, so the crop gets an upright source. The crop then writes into a new
   * MediaStore row kept in cameraUri. The aspect set after asSquare asks for 1080:810, that is
   * 4:3, with the output capped at 1080×810.
   */
  private void startBgCrop(Uri fileUri) {
    String picPath = FileUtils.getPathFromUri(this.getApplicationContext(), fileUri);
    Uri uri;
    {
      Bitmap b = null;
      int r = BitmapUtil.getExifRotation(picPath);
      if (r != 0) {
        b = BitmapUtil.decodeScaledFile(picPath);
        Matrix matrix = new Matrix();
        int w = b.getWidth(), h = b.getHeight();
        matrix.setRotate(r);
        b = Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);
        uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), b, null, null));
        b = null;
      } else {
        uri = fileUri;
      }
    }
    SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    String title = sf.format(new Date()) + "_crop";
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.ImageColumns.TITLE, title);

    cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        values);
    Crop.of(uri, cameraUri).asSquare().withAspect(1080, 810).withMaxSize(1080, 810)
        .start(this, REQUEST_CODE_BG_CROP);
  }

  /**
   * Decodes the cropped background scaled and turns it upright from its EXIF angle. It uploads the
   * bitmap on a background task and reloads the header image on success. A null URI or a failed
   * decode does nothing.
   */
  private void processBackgroundImage(Uri uri) {
    if (uri != null) {
      String picPath = FileUtils.getPathFromUri(this.getApplicationContext(), uri);
      Bitmap b = BitmapUtil.decodeScaledFile(picPath);
      int r = BitmapUtil.getExifRotation(picPath);
      if (r != 0 && b != null) {
        Matrix matrix = new Matrix();
        int w = b.getWidth(), h = b.getHeight();
        matrix.setRotate(r);
        b = Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);
      }
      if (b == null)
        return;
      final Bitmap bitmap = b;
      new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected Boolean doInBackground(Void... params) {
          return ((IMClientApplication) OrgInfoActivity.this.getApplication()).getTeamManager().uploadTeamBgImage(team, bitmap);
        }

        @Override
        protected void onPostExecute(Boolean success) {
          // Success reloads the header background through loadBackgroundImage.
          if (Boolean.TRUE.equals(success)) {
            loadBackgroundImage();
          }
        }
      }.execute(new Void[0]);
    }
  }

  /**
   * Runs once the camera permission is granted. It makes a timestamped jpg file in the app's
   * camera folder and passes its URI as EXTRA_OUTPUT, so the camera writes the photo there. The
   * background and avatar branches differ only in the URI field and the request code.
   */
  @NeedsPermission(Manifest.permission.CAMERA)
  final void openCamera() {
    if (this.useBackgroundUri) {
      SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
      String imgname = sf.format(new Date());
      // The URI is kept in a field because a camera given EXTRA_OUTPUT usually returns no data
      // URI. onActivityResult falls back to this field.
      File f = AppStorage.getInstance().getCameraImageFile(imgname, ".jpg");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        cameraUri = FileProvider.getUriForFile(getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", f);
      } else {
        cameraUri = Uri.fromFile(f);
      }
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
      intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()
      );
      startActivityForResult(intent, CAMERA_REQUEST_CODE);
    } else {
      SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
      String imgname = sf.format(new Date());
      File f = AppStorage.getInstance().getCameraImageFile(imgname, ".jpg");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        photoUri = FileProvider.getUriForFile(getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", f);
      } else {
        photoUri = Uri.fromFile(f);
      }
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
      intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()
      );
      startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwards the permission result to the camera permission helper, which continues to
    // openCamera or to one of the handlers below.
    CameraPermissions.handleCameraPermissionResult(this, requestCode, grantResults);
  }

  /**
   * A refused request only shows a toast, and the chooser has to be opened again to retry.
   */
  @OnPermissionDenied(Manifest.permission.CAMERA)
  private void onCameraPermissionDenied() {
    Toast.makeText(getBaseContext(), R.string.string_has_no_camera_permission, Toast.LENGTH_SHORT).show();
  }


  /**
   * When the user has refused the permission for good, the dialog offers to open this app's system
   * settings page. The negative button only closes the dialog.
   */
  @OnNeverAskAgain(Manifest.permission.CAMERA)
  private void showPermissionRationale() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle("拍照（摄像头）权限被禁止,请前往设置界面打开权限");
    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

      }
    });
    dialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // open this app's system settings page
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
      }
    });
    dialog.create().show();
  }

  /**
   * Buttons of CameraPermissions' "camera refused for good" dialog: cancel, or open this app's
   * system settings page.
   */
  static final class CameraCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
  }

  static final class CameraSettingsListener implements DialogInterface.OnClickListener {
    /**
     * Keeps the activity, whose package name builds the settings URI.
     */
    private final OrgInfoActivity activity;

    CameraSettingsListener(OrgInfoActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
    }
  }
}
