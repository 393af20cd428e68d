package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.imagePicker.PhotoPickerActivity;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.ProfileCard;
import com.beltatra.model.RelationMap;
import com.beltatra.model.Team;
import com.beltatra.model.UserIdentities;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.BgImageFetchCallback;
import com.beltatra.session.BlocsCallback;
import com.beltatra.session.ContactManager;
import com.beltatra.session.UserInfoCache;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.views.ListPopupMenu;
import com.beltatra.utils.views.PagePoints;
import com.beltatra.view.CircleImageView;
import com.beltatra.view.ListFieldSectionView;
import com.beltatra.view.ListFieldView;
import com.beltatra.view.ListTabsView;
import com.beltatra.view.OverScrolledEventListView;
import com.beltatra.view.PageOrgInfoView;
import com.beltatra.view.bezierView.ArcBezierView;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class UserInfoActivity extends BaseFragmentActivity {
    /**
     * Intent extra keys. When an intent carries both USER_ID and OPEN_ID, loadFromIntent uses
     * OPEN_ID. TEAM_ID holds -1 when there is no team.
     */
    private final static String USER_ID = "UserId";
    private final static String OPEN_ID = "OpenId";
    private final static String TEAM_ID = "TeamId";
    /**
     * PUSHING records whether the screen was opened with the slide-in transition, so that leaving
     * it through the back key plays the reverse slide.
     */
    private final static String PUSHING = "Pushing";
    /**
     * Request codes for startActivityForResult. onActivityResult tests them in separate if
     * statements, so each one must differ from the others and from Crop.REQUEST_CROP.
     */
    private static final int REQUEST_CODE_CHANGE_REMARK = 1;
    private static final int IMAGE_REQUEST_PICKER_CODE = 199;
    private static final int IMAGE_REQUEST_CODE = 200;
    private static final int CAMERA_REQUEST_CODE = 201;

    private CircleImageView avatarImage;
    private TextView signText, levelText, descriptionText;
    private TextView nameText, topNameText;
    private ImageView backImage, backImage2, menuImage, menuImage2;
    private ImageView boyIcon, girlIcon;
    private ViewGroup bottomLayout, errorView;
    private Button sendMessageButton, addFriendButton;
    private OverScrolledEventListView listView;
    private RelativeLayout headerLayout;
    private SimpleDraweeView skinImage;
    private ArcBezierView bezierView;
    private FrameLayout avatarLayout, toolbarFrame;
    private LinearLayout smallAvatarLayout, baseInfoLayout;
    private LinearLayout levelLayout;
    private ImageView verifiedIcon;
    private ViewPager orgPager;
    private PagePoints pagePoints;
    private TextView noOrgsText;

    /**
     * Created by the first refresh that has a card. The empty adapter set in onCreate is a
     * separate instance, so a null infoAdapter means no card has been shown yet, and the click and
     * menu handlers check for that.
     */
    private UserInfoAdapter infoAdapter = null;
    private OrgInfoAdapter orgAdapter = null;
    /**
     * The overflow popup that is currently shown, or null. It is kept so that a second tap on the
     * menu dismisses the old popup before building a new one.
     */
    private ListPopupMenu popupMenu = null;

    /**
     * The profile being shown. It is null when the intent had no usable id, in which case refresh
     * only hides the bottom bar. The fetchUserInfoById callback replaces it with a new object.
     */
    private Contact user = null;
    /**
     * The team the profile was opened from, or null. UserInfoAdapter uses it for the class
     * family-relation rows and for the team-based telephone hiding.
     */
    private Team team = null;

    private boolean fromPush = false;
    /**
     * Set by a failed card or bloc broadcast and cleared by any successful broadcast. While it is
     * set, a connectivity or client-state broadcast restarts the refresh cycle.
     */
    private boolean hasError = false;
    /**
     * Counts refreshes and successful broadcasts since the last reset to 0. onDelayedTask asks for
     * a reload only while this count is at most 2.
     */
    private int refreshCount = 0;
    /**
     * Passed to getCardInfo by refresh and cleared at the end of every refresh. It starts true, so
     * the first card lookup receives it.
     */
    private boolean needsReload = true;
    /**
     * True until the first onCoreServiceConnected, which therefore refreshes at once. Later
     * connections schedule a reset refresh instead, unless a custom-link click has set the flag
     * true again.
     */
    private boolean resumeHandled = true;
    /**
     * Guards the background request in loadBackground. It starts true and is only ever set to
     * false, so at most one background request is made per activity instance.
     */
    private boolean bgLoaded = true;
    /**
     * When false, refresh requests the user's blocs. refresh sets it true right after asking, and
     * a failed bloc broadcast sets it false again so the next refresh retries.
     */
    private boolean blocsLoaded = false;

    @Override
    protected void configureIntentFilter(IntentFilter intentFilter) {
        // Registers every action routed to handleBroadcast: data-ready notices for base info,
        // friends, team, card, other info and blocs, plus client-state and network changes that
        // can end an error state.
        intentFilter.addAction(BroadcastActions.userBaseInfoReady());
        intentFilter.addAction(BroadcastActions.friendReady());
        intentFilter.addAction(BroadcastActions.teamReady());
        intentFilter.addAction(BroadcastActions.userCardInfo());
        intentFilter.addAction(BroadcastActions.userOtherInfo());
        intentFilter.addAction(BroadcastActions.userBlocInfo());
        intentFilter.addAction(BroadcastActions.notifyClientStateChanged());
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        // Client-state and network changes matter only after a failure. If an error is pending and
        // no reload is queued, the counters reset, so the next delayed refresh passes a reload to
        // the card lookup.
        if (intent.getAction().equals(BroadcastActions.notifyClientStateChanged()) ||
                intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (hasError && !needsReload) {
                needsReload = true;
                refreshCount = 0;
                scheduleTask(1000);
            }
            return;
        }
        // Read as: any action other than card or bloc info counts as success, while those two
        // count only when their success extra is true. A missing extra counts as failure.
        if (!intent.getAction().equals(BroadcastActions.userCardInfo()) && !intent.getAction().equals(BroadcastActions.userBlocInfo())
                || intent.getBooleanExtra(BroadcastActions.success(), false)) {
            if (intent.getAction().equals(BroadcastActions.userBlocInfo())) {
                // A bloc success is recorded here so that refresh does not request the blocs
                // again.
                blocsLoaded = true;
            }
            // Success clears the error, counts toward the reload limit and asks for a refresh with
            // the short 200 delay.
            hasError = false;
            refreshCount++;
            scheduleTask(200);
        } else {
            // A failed card or bloc fetch marks the error and retries with the longer 2000 delay.
            // A failure does not raise refreshCount, although the refresh it triggers does.
            hasError = true;
            if (intent.getAction().equals(BroadcastActions.userBlocInfo())) {
                blocsLoaded = false;
            }
            scheduleTask(2000);
        }
        // Only the card and bloc results change the error panel. Other broadcasts leave the panel
        // as it is, even though they clear hasError.
        if (intent.getAction().equals(BroadcastActions.userCardInfo()) || intent.getAction().equals(BroadcastActions.userBlocInfo())) {
            errorView.setVisibility(hasError ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDelayedTask() {
        // Trace after a reset to 0: the first delayed refresh sees 0, passes a reload and raises
        // the count to 1. A success broadcast makes the count 2, so the next delayed refresh still
        // reloads (2 <= 2) and leaves the count at 3. After the next success (4), delayed
        // refreshes only read what the cache already holds.
        needsReload = refreshCount <= 2;
        refresh();
    }

    /**
     * Opens a contact's profile, always with the slide transition. A positive userId goes through
     * start3 with no team; otherwise the contact's display id is sent as OPEN_ID with TEAM_ID -1.
     * The context must be an Activity because it is cast for the transition.
     */
    public static void startFromUser(Context context, Contact user) {
        if (user.userId > 0) {
            start3(context, user.userId, -1, true);
            return;
        }
        String openId = user.getDisplayId();
        Intent intent = new Intent(context, UserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(PUSHING, true);
        bundle.putString(OPEN_ID, openId);
        bundle.putLong(TEAM_ID, -1);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public static void startFromTeamUser(Context context, Contact user, Team team) {
        // Opens a team member's profile with the team's id, or -1 for a null team, so the rows can
        // show class relations and team-based phone hiding.
        start3(context, user.userId, team != null ? team.getId() : -1, true);
    }

    public static void startWithUserId(Context context, long userId) {
        // Opens a profile by id without the slide transition, so the context is never cast to
        // Activity.
        start3(context, userId, -1, false);
    }

    /**
     * Common launcher for id-based opens. An id equal to ContactManager.MY_DEVICE_USER_ID is
     * ignored and nothing opens. FLAG_ACTIVITY_NEW_TASK allows a non-Activity context, but when
     * push is true the context is cast to Activity for the transition.
     */
    public static void start3(Context context, long userId, long teamId, boolean push) {
        if (userId == ContactManager.MY_DEVICE_USER_ID) return;
        Intent intent = new Intent(context, UserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(PUSHING, push);
        bundle.putLong(USER_ID, userId);
        bundle.putLong(TEAM_ID, teamId);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (push)
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Open-id variant of start3 without a team. The PUSHING extra and the transition both follow
     * push.
     */
    private static void startWithOpenId(Context context, String openId, boolean push) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(PUSHING, push);
        bundle.putString(OPEN_ID, openId);
        bundle.putLong(TEAM_ID, -1);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (push)
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Calls cancelScheduledTask before stopping, so no refresh queued through scheduleTask
        // reaches the views while the screen is stopped.
        cancelScheduledTask();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because loadFromIntent reads getIntent. Without it, a reused
        // instance would load the previous intent's user again.
        setIntent(intent);
        loadFromIntent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so the screen finishes with the reverse slide when it was
        // pushed. All other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if (fromPush)
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCoreServiceDisconnected() {
        super.onCoreServiceDisconnected();
    }

    @Override
    public void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        // The first connection refreshes at once. Later connections reset the counters and wait
        // 500 so that the card is reloaded. resumeHandled is cleared afterwards, so only a new
        // custom-link click brings back the immediate path.
        if (!resumeHandled) {
            needsReload = true;
            refreshCount = 0;
            scheduleTask(500);
        } else
            refresh();
        resumeHandled = false;
    }

    /**
     * Same exit as the back key: finish, plus the reverse slide when the screen was pushed.
     */
    private void closeWithAnimation() {
        finish();
        if (fromPush)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void showLevel(ProfileCard card) {
        // The level grows with the square root of duration. For example, duration 3000 gives 3000
        // / 60 / 5 = 10, sqrt(10) is about 3.16, and truncating and adding 1 shows Lv.4. A
        // duration of 0 shows Lv.1.
        int level = (int) Math.sqrt(card.duration / 60 / 5) + 1;
        levelText.setText("Lv." + level);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. The background flow passes through the picker or the
        // camera, then cropImage, then the REQUEST_CROP branch.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHANGE_REMARK) {
                // The edited text comes back in the resultValue extra. The progress dialog stays
                // up until the remark request answers, and hideProgress runs on both outcomes.
                String name = data.getStringExtra("resultValue");
                showProgress();
                IMClientApplication.getContactManager().updateRemark(user, name, new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int statusCode, JSONObject object) {
                        if (success) {
                            // refresh keeps the rows of an unchanged card, so the remark row is
                            // rebuilt here.
                            infoAdapter.rebuildItems();
                            infoAdapter.notifyDataSetChanged();
                            refresh();
                        } else
                            Toast.makeText(UserInfoActivity.this, getString(com.beltatra.activity.R.string.change_remark_fail), Toast.LENGTH_SHORT).show();
                        hideProgress();
                        return true;
                    }
                });
            }
            if (requestCode == IMAGE_REQUEST_PICKER_CODE) {
                // The picker returns a JSON array of file paths in the selected extra. Only the
                // first path is cropped, and an empty array does nothing.
                JSONArray arr = JSONArray.parseArray(data.getStringExtra("selected"));
                if (arr.size() > 0) {
                    String newImagePath = arr.getString(0);
                    // From Android N on, a content uri from the app's FileProvider authority is
                    // used, because a file uri can't be shared with another app there.
                    Uri destinationUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile(getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", new File(newImagePath)) : Uri.fromFile(new File(newImagePath));
                    cropImage(destinationUri);
                }
            }
            if (requestCode == CAMERA_REQUEST_CODE || requestCode == IMAGE_REQUEST_CODE) {
                Uri uri;
                // A gallery result carries its uri in the data, and a uri with no resolvable file
                // path stops the flow with a toast. With no data uri, the output uri stored by
                // takePhoto is used and cleared, and cropImage then puts the crop target into
                // tempImageUri.
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                    String uriPath = FileUtils.getPathFromUri(this, uri);
                    if (uriPath == null) {
                        Toast.makeText(this, getString(com.beltatra.activity.R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    uri = tempImageUri;
                    tempImageUri = null;
                }
                cropImage(uri);
            }
            if (requestCode == Crop.REQUEST_CROP) {
                // tempImageUri now holds the crop destination created in cropImage. Its file is
                // decoded scaled, turned upright by its EXIF rotation and handed to
                // BackgroundImageTask. Nothing is uploaded if decoding returned null.
                if (tempImageUri != null) {
                    String path = FileUtils.getPathFromUri(getApplicationContext(), tempImageUri);
                    Bitmap image = BitmapUtil.decodeScaledFile(path);
                    int rotation = BitmapUtil.getExifRotation(path);
                    if (rotation != 0 && image != null) {
                        Matrix m = new Matrix();
                        int width = image.getWidth();
                        int height = image.getHeight();
                        m.setRotate(rotation);
                        image = Bitmap.createBitmap(image, 0, 0, width, height, m, true);
                    }
                    if (image != null) {
                        new BackgroundImageTask(this, image).execute(new Void[0]);
                    }
                }
            }
        }
    }

    /**
     * Shared between the camera and crop results: first it holds the camera output, then the
     * MediaStore entry the crop writes to. onSaveInstanceState stores it so it survives the
     * activity being recreated while another app is in front.
     */
    private Uri tempImageUri = null;
    /**
     * Decodes an already chosen image, applies its EXIF rotation and hands it to
     * BackgroundImageTask without cropping. A null uri does nothing.
     */
    private void cropPicked(Uri uri) {
        if (uri != null) {
            String path = FileUtils.getPathFromUri(getApplicationContext(), uri);
            Bitmap image = BitmapUtil.decodeScaledFile(path);
            int rotation = BitmapUtil.getExifRotation(path);
            if (rotation != 0) {
                Matrix m = new Matrix();
                int width = image.getWidth();
                int height = image.getHeight();
                m.setRotate(rotation);
                image = Bitmap.createBitmap(image, 0, 0, width, height, m, true);
            }
            if (image == null) return;
            new BackgroundImageTask(this, image).execute(new Void[0]);
        }
    }

    @NeedsPermission(android.Manifest.permission.CAMERA)
    final void takePhoto() {
        String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
        File cameraImageFile = AppStorage.getInstance().getCameraImageFile(timestamp, ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            tempImageUri = FileProvider.getUriForFile(getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", cameraImageFile);
        else
            tempImageUri = Uri.fromFile(cameraImageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }


    /**
     * Starts the Crop library on the image. If the source has an EXIF rotation, a rotated copy is
     * inserted into MediaStore and cropped instead, so the crop works on upright pixels. The
     * destination is a new MediaStore image titled with the time and a _crop suffix, and its uri
     * goes into tempImageUri for the REQUEST_CROP result.
     */
    private void cropImage(Uri uri) {
        String path = FileUtils.getPathFromUri(getApplicationContext(), uri);
        int rotation = BitmapUtil.getExifRotation(path);
        if (rotation != 0) {
            Bitmap image = BitmapUtil.decodeScaledFile(path);
            Matrix m = new Matrix();
            int width = image.getWidth();
            int height = image.getHeight();
            m.setRotate(rotation);
            image = Bitmap.createBitmap(image, 0, 0, width, height, m, true);
            String url = MediaStore.Images.Media.insertImage(getContentResolver(), image, null, null);
            uri = Uri.parse(url);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String outputPic = dateFormat.format(new Date()) + "_crop";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, outputPic);
        tempImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The crop is started from this activity, so its result arrives in onActivityResult with
        // Crop.REQUEST_CROP. The output is limited to 1280 by 960.
        Crop.of(uri, tempImageUri).asSquare().withAspect(1280, 960).withMaxSize(1280, 960).start(this);
    }

    private void showBackgroundDialog() {
        // Only the signed-in user's own profile can change its background; on anyone else's
        // profile the tap does nothing.
        if (user == null || user.userId != IMClientApplication.getLoginInformation().getCurrentUser().userId)
            return;
        String[] arr = {getString(com.beltatra.activity.R.string.change_image_from_lib),
                getString(com.beltatra.activity.R.string.change_image_from_camera)};
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getResources().getString(com.beltatra.activity.R.string.change_bg_image)).setItems(arr, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Item 1 asks for the camera permission, leading to takePhoto. Item 0 opens the
                // photo picker for one image with a 1280 by 720 output and the background flag
                // set.
                if(which == 1) {
                    UserInfoPermissions.requestCameraPermission(UserInfoActivity.this);
                }else{
                    Intent intent = new Intent(UserInfoActivity.this, PhotoPickerActivity.class);
                    intent.putExtra(PhotoPickerActivity.BUNDLE_MAX_SELECT, 1);
                    intent.putExtra(PhotoPickerActivity.BUNDLE_OUTPUT_WIDTH, 1280);
                    intent.putExtra(PhotoPickerActivity.BUNDLE_OUTPUT_HEIGHT, 720);
                    intent.putExtra(PhotoPickerActivity.IS_CHANGE_BACKGROUND, true);
                    startActivityForResult(intent, IMAGE_REQUEST_PICKER_CODE);
                }
            }
        }).create();
        // The dialog's window is pinned to the bottom of the screen.
        Window wm = dlg.getWindow();
        wm.setGravity(Gravity.BOTTOM);
        dlg.show();
    }

    /**
     * Requests the background image key once, then shows user.backgroundImage through Fresco. On
     * success the request's callback calls this method again; bgLoaded is false by then, so the
     * second call only rebinds the image. When there is no key, the image currently shown is left
     * unchanged.
     */
    final void loadBackground() {
        if (bgLoaded) {
            bgLoaded = false;
            UserInfoCache userInfoCache = IMClientApplication.getUserInfoCache();
            // The request is tied to the user at call time, even if user is replaced before the
            // answer arrives.
            Contact targetUser = user;
            ApiHelper.ResultCallback callback = new ApiHelper.ResultCallback() {
                @Override
                public boolean onResult(boolean success, int statusCode, JSONObject object) {
                    if (success)
                        loadBackground();
                    return true;
                }
            };
            HashMap<String, Object> params = new HashMap<>(1);
            params.put("uid", targetUser.userId);
            ApiHelper.getInstance().addRequest("/api/user/GetBgImage", params, true, false, new BgImageFetchCallback(userInfoCache, targetUser, callback));
        }
        if(TextUtils.isEmpty(user.backgroundImage))return;
        Uri backUri = Uri.parse(IMClientApplication.getLoginInformation().buildPhotoUrl(user.backgroundImage));
        ImageDecodeOptions imageDecodeOptions = ImageDecodeOptions.newBuilder().build();
        // Decodes toward a 100dp square, allows a full network fetch, uses local thumbnail
        // previews, rotates from image metadata and disables progressive rendering.
        ImageRequest request =
                ImageRequestBuilder.newBuilderWithSource(backUri)
                        .setImageDecodeOptions(imageDecodeOptions)
                        .setAutoRotateEnabled(true)
                        .setLocalThumbnailPreviewsEnabled(true)
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                        .setProgressiveRenderingEnabled(false)
                        .setResizeOptions(new ResizeOptions(DensityUtils.dpToPx(this,100),DensityUtils.dpToPx(this,100)))
                        .build();

        // This listener only logs the final image, intermediate images and failures; a failure
        // leaves the previous image in place.
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                FLog.d("FrescoImageAdapter", "Final image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                FLog.e(getClass(), throwable, "Error loading %s", id);
            }

            @Override
            public void onIntermediateImageSet(String id,
                                               @Nullable Object imageInfo) {
                FLog.d("FrescoImageAdapter", "Intermediate image received");
            }
        };
        PipelineDraweeControllerBuilder builder =
                Fresco.newDraweeControllerBuilder()
                        .setAutoPlayAnimations(false);
        AbstractDraweeController controller =
                builder.setControllerListener(controllerListener)
                        .setUri(backUri)
                        .setImageRequest(request)
                        .build();
        skinImage.setController(controller);
    }

    /**
     * Binds the current user to the header, the bottom bar, the card list and the bloc pager, so
     * it needs the views found in onCreate. A null user only hides the bottom bar, but it still
     * counts as a refresh.
     */
    private void refresh() {
        if (user != null) {
            loadBackground();
            avatarImage.setUserImage(user);

            nameText.setText(user.getName());
            topNameText.setText(user.getName());
            descriptionText.setText(user.getSex().toString(getApplicationContext()));
            descriptionText.setVisibility((user.getSex() == Contact.Gender.UNKNOWN) ? View.GONE : View.VISIBLE);
            boyIcon.setVisibility((user.getSex() == Contact.Gender.MALE) ? View.VISIBLE : View.GONE);
            girlIcon.setVisibility((user.getSex() == Contact.Gender.FEMALE) ? View.VISIBLE : View.GONE);
            signText.setText(TextUtils.isEmpty(user.getSignature()) ? getString(com.beltatra.activity.R.string.string_no_sign) : user.getSignature());

            // When the add-friend feature is on, the button shows for non-friends and for contacts
            // without a positive id. When the feature is off, it never shows.
            if (IMClientApplication.getLoginInformation().isAddFriendEnabled())
                addFriendButton.setVisibility(IMClientApplication.getContactManager().isFriend(user) && user.userId > 0 ? View.GONE : View.VISIBLE);
            else
                addFriendButton.setVisibility(View.GONE);

            // Chat and friend actions are hidden for id 0 and for the signed-in user's own
            // profile.
            if (user.userId == 0 || user.userId == IMClientApplication.getLoginInformation().userId)
                bottomLayout.setVisibility(View.GONE);
            else
                bottomLayout.setVisibility(View.VISIBLE);

            if (user.userId > 0) {
                // needsReload is passed to the cache lookup here. The level line repeats the
                // formula from showLevel.
                ProfileCard card = IMClientApplication.getUserInfoCache().getCardInfo(user.userId, needsReload);
                int level = (int) Math.sqrt(card.duration / 60 / 5) + 1;
                levelText.setText("Lv." + level);
                // The first card creates the real adapter, which replaces the empty one from
                // onCreate. Later cards go through setCard, which skips a card with the same
                // profileId.
                if (infoAdapter == null) {
                    infoAdapter = new UserInfoAdapter(card);
                    listView.setAdapter(infoAdapter);
                } else {
                    infoAdapter.setCard(card);
                }
                UserInfoCache userInfoCache = IMClientApplication.getUserInfoCache();
                long userId = user.userId;
                boolean reloadBlocs = !blocsLoaded;
                // Blocs are read from the cache's preferences as a JSON string that defaults to an
                // empty array, so the pager shows cached orgs before any request answers.
                JSONArray blocs = JSONArray.parseArray(userInfoCache.prefs.getString(UserInfoCache.userBlocKey(userId), "[]"));
                if (reloadBlocs) {
                    HashMap<String, Object> params = new HashMap<>(2);
                    params.put("uid", userId);
                    ApiHelper.getInstance().addRequest("/api/User/GetBlocs", params, true, false, new BlocsCallback(userInfoCache, userId));
                }
                // Set before the request answers so later refreshes don't repeat it. A failed bloc
                // broadcast clears it again.
                blocsLoaded = true;
                if (orgAdapter == null) {
                    orgAdapter = new OrgInfoAdapter(blocs);
                    orgPager.setAdapter(orgAdapter);
                } else {
                    orgAdapter.setBlocs(blocs);
                }
                // The page points follow the adapter's page count and the pager's current page.
                pagePoints.setPageCount(orgAdapter.getCount());
                pagePoints.setPageIndex(orgPager.getCurrentItem());
            }
        } else
            bottomLayout.setVisibility(View.GONE);
        // Every refresh, with or without a user, clears the reload flag and counts toward the
        // limit checked in onDelayedTask.
        needsReload = false;
        refreshCount++;
    }

    /**
     * Nesting count for showProgress and hideProgress. The dialog is shown on the step from 0 to 1
     * and dismissed on the step from 1 to 0.
     */
    int progressCount;
    Dialog progressDialog;

    final void showProgress() {
        if (progressDialog == null)
            progressDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));
        // If the dialog was closed some other way, the count restarts at 0 so the dialog is shown
        // again. Example: two calls give count 2 and one visible dialog; the first hideProgress
        // leaves it up, and the second dismisses it.
        if (!progressDialog.isShowing())
            progressCount = 0;
        if (progressCount == 0)
            progressDialog.show();
        ++progressCount;
    }

    /**
     * Must follow a showProgress call, which creates the dialog this method dismisses.
     */
    private void hideProgress() {
        --progressCount;
        if (progressCount == 0)
            progressDialog.dismiss();
    }

    /**
     * Cleared on every load. When it is set and extended info is on, rebuildItems asks the team
     * manager about each id, and addSections reads it for telephone hiding.
     */
    private List<Long> teamMemberIds = null;

    private void loadFromIntent() {
        Intent intent = getIntent();
        // fromPush is read on every load, so a new intent can change how the screen exits.
        fromPush = intent.getBooleanExtra(PUSHING, false);
        // Without either id extra, user and team keep their previous values.
        if (intent.hasExtra(USER_ID) || intent.hasExtra(OPEN_ID)) {
            team = null;

            if (intent.hasExtra(OPEN_ID))
                user = IMClientApplication.getOnlineUserManager().loadUserByName(intent.getStringExtra(OPEN_ID), true);
            else {
                // A missing or non-positive USER_ID leaves user null, which hides the menu and the
                // bottom bar below.
                long userId = intent.getLongExtra(USER_ID, -1);
                if (userId > 0)
                    user = IMClientApplication.getOnlineUserManager().loadUser(userId, true, true);
                else
                    user = null;
            }
            long teamId = intent.getLongExtra(TEAM_ID, -1);
            if (teamId > 0) {
                team = IMClientApplication.getTeamManager().getTeam(teamId, true);
            }
        }
        // service is inherited from the base activity. When it is null, refresh is left to
        // onCoreServiceConnected.
        if (service != null) {
            refresh();
        }
        if (user != null) {
            teamMemberIds = null;
            // The fetched contact replaces user and the counters restart, so the refresh queued
            // with a delay of 300 passes a reload to the card lookup.
            IMClientApplication.getContactManager().fetchUserInfoById(user.getDisplayId(), new ContactManager.UserInfoCallback() {
                @Override
                public void onResult(boolean success, Contact u) {
                    if (success) {
                        user = u;
                        needsReload = true;
                        refreshCount = 0;
                        scheduleTask(300);
                    }
                }
            });
        }else{
            menuImage.setVisibility(View.INVISIBLE);
            menuImage2.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Estimates how far the list has scrolled by assuming every row is as tall as the first
     * visible child. Example: first visible position 0 and child top -120 give 120; position 2
     * with height 100 and top -30 give 230. An empty list gives 0.
     */
    static public int getScrollY(AbsListView view) {
        View c = view.getChildAt(0);
        if (c == null) return 0;
        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition * c.getHeight() ;
    }

    /**
     * True while the large header shows and the small avatar strip sits lowered. It flips when the
     * toolbar turns opaque and back, so each slide animation starts only once.
     */
    private boolean headerVisible = true;
    /**
     * Top of the small avatar strip, recorded on the first scroll callback. MIN_VALUE marks it as
     * not yet measured.
     */
    private int headerTop = Integer.MIN_VALUE;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            int scrollY = getScrollY(absListView);
            // maxScroll is the skin height minus the toolbar height. A skin that isn't measured
            // yet leaves maxScroll at 0.
            int maxScroll = skinImage.getHeight();
            if(maxScroll>0) maxScroll -= toolbarFrame.getHeight();
            float halfHeight = maxScroll /2.f;
            // The toolbar stays clear until scrollY passes half of maxScroll, fades in linearly up
            // to maxScroll, and is opaque beyond that or once the header row is off screen.
            // Example: skin 600 and toolbar 100 give maxScroll 500 and a half of 250; scrollY 200
            // gives 0, scrollY 375 gives (375 + 250 - 500) / 250 = 0.5, and 500 or more gives 1.
            float alpha = absListView.getFirstVisiblePosition() > 0 ? 1.f : (scrollY + halfHeight <= maxScroll ? 0.f : (scrollY < maxScroll ? ((scrollY + halfHeight - maxScroll) / halfHeight) : 1.f));
            int color = (int)(0xff * alpha);
            // The fade becomes the top byte over the RGB of title_bg_color. For example, alpha 0.5
            // gives (int)(255 * 0.5) = 127, which is 0x7f. The light and dark back and menu icons
            // cross-fade with the same alpha.
            int bgColor = (getResources().getColor(R.color.title_bg_color) & 0x00ffffff) | (color << 24);
            toolbarFrame.setBackgroundColor(bgColor);
            backImage.setAlpha(1.f - alpha);
            backImage2.setAlpha(alpha);
            menuImage.setAlpha(1.f - alpha);
            menuImage2.setAlpha(alpha);
            smallAvatarLayout.setAlpha(alpha);

            // The first callback records the strip's layout top and pushes the strip 40dp down,
            // out of its place.
            if(headerTop == Integer.MIN_VALUE) {
                headerTop = smallAvatarLayout.getTop();
                smallAvatarLayout.setTranslationY((float) DensityUtils.dpToPx(getApplicationContext(), 40));
            }

            // At full opacity the strip slides up to headerTop over 200 ms. Below that it slides
            // back down by 40dp, with any running animation cancelled first.
            if(alpha >= 0.99 && headerVisible){
                headerVisible = false;
                smallAvatarLayout.animate().cancel();
                smallAvatarLayout.setAlpha(1.f);
                smallAvatarLayout.animate().translationY((float) headerTop).setDuration(200).start();
            }else if(alpha<=0.99 && !headerVisible){
                headerVisible = true;
                smallAvatarLayout.setAlpha(alpha);
                smallAvatarLayout.animate().cancel();
                smallAvatarLayout.animate().translationY((float) headerTop + DensityUtils.dpToPx(getApplicationContext(), 40)).setDuration(200).start();
            }

        }
    };

    /**
     * First middle-Y value reported by the bezier view; 0 means none has been reported yet.
     */
    private float initialOffset = 0.f;
    /**
     * Set in onCreate to -20dp from Lollipop on and 0 before. updateHeaderOffset uses its absolute
     * value to lift the skin image.
     */
    private float avatarOffset = 0.f;

    /**
     * Places the name block half an avatar above the curve's middle point and lifts the skin less
     * as the curve stretches. Example: offset 300 with a 160 px avatar gives a top margin of 220;
     * a 60 px avatarOffset with control offset 0.25 gives a skin margin of -(60 * 0.75) = -45.
     */
    private void updateHeaderOffset(int offset) {
        RelativeLayout.MarginLayoutParams titleLayoutParams = ((RelativeLayout.MarginLayoutParams) baseInfoLayout.getLayoutParams());
        titleLayoutParams.topMargin = offset - avatarLayout.getHeight() / 2;
        baseInfoLayout.setLayoutParams(titleLayoutParams);
        RelativeLayout.MarginLayoutParams skinLayoutParams = ((RelativeLayout.MarginLayoutParams) skinImage.getLayoutParams());
        skinLayoutParams.topMargin = -(int)(Math.abs(avatarOffset)*(1.f-bezierView.getControlPointOffset()));
        skinImage.setLayoutParams(skinLayoutParams);
    }

    /**
     * Registered on the avatar in onCreate; it does nothing when a bitmap is set.
     */
    private CircleImageView.ImageSetListener avatarLoadListener = new CircleImageView.ImageSetListener() {
        @Override
        public void onImageSet(Bitmap bitmap) {
        }
    };

    /**
     * Message 1 runs refresh on the thread that built the handler. Returning false lets the
     * Handler also run its own handleMessage.
     */
    private final Handler refreshHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                refresh();
            }
            return false;
        }
    });

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Position 0 is the header view, so rows are looked up by the clicked position minus
            // the header count. Disabled views ignore taps, and the list is disabled while the
            // curve is being stretched.
            if(infoAdapter == null)return;
            if(!view.isEnabled())return;
            if(position <= 0)return;
            final UserInfoItem item = (UserInfoItem)infoAdapter.getItem(position - listView.getHeaderViewsCount());
            // Spacers, tab strips and hidden telephone numbers ignore taps.
            if (item.sectionHeader || item.tabsItem) return;
            else {
                if (item.hiddenTelephone) return;
                else {
                    if (item.editable) {
                        // The remark row opens the text editor prefilled with the current remark,
                        // or with an empty string. The result returns under
                        // REQUEST_CODE_CHANGE_REMARK.
                        ChangeInformationActivity.startForResult(UserInfoActivity.this, ChangeInformationActivity.InputType.TEXT_INPUT, item.field.name, "", user.remark!=null&&user.remark.length()>0?user.remark:"", 12, REQUEST_CODE_CHANGE_REMARK);
                        return;
                    }else if (item.qrItem) {
                        if (user != null)
                            QRCodeActivity.startUser(UserInfoActivity.this, user);
                        return;
                    }else if (item.momentsItem) {
                        if (user != null) {
                            Intent intent = new Intent(UserInfoActivity.this,MomentsActivity.class);
                            intent.putExtra("momentOpenId",user.getDisplayId());
                            intent.putExtra("momentsName", getResources().getString(R.string.string_moments));
                            startActivity(intent);
                        }
                        return;
                    }else if(item.relatedUid > 0){
                        UserInfoActivity.start3(UserInfoActivity.this, item.relatedUid, team == null ? -1 : team.getId(), false);
                        return;
                    }else{
                        // Other fields get an action list by kind: call and SMS for TEL, mail for
                        // EMAIL, nothing at all for ID.
                        final List<String> arr = new ArrayList<String>();
                        switch(item.field.kind){
                            case TEL:
                                arr.add(getString(R.string.call_phone_no));
                                arr.add(getString(R.string.sms_phone_no));
                                break;
                            case EMAIL:
                                arr.add(getString(R.string.send_email));
                                break;
                            case ID:
                                return;
                            case CUSTOM:
                                switch(item.field.type){
                                    case TEXT:
                                    case IMAGE:
                                    case BUTTON:
                                        // Opening a custom link marks the screen for a forced
                                        // reload and lets the next onCoreServiceConnected refresh at once. The
                                        // last argument is false only for the entry named like the
                                        // app homepage.
                                        if(item.field.url.length() > 0) {
                                            resumeHandled = true;
                                            refreshCount = 0;
                                            needsReload = true;
                                            WeexLauncher.openEx(UserInfoActivity.this, null, item.field.url, null, item.field.name, true, !item.field.name.equals(getString(R.string.app_homepage)));
                                        }
                                        return;
                                }
                            // Custom fields of any other type fall through to here and only offer
                            // copying.
                            default:
                                break;
                        }
                        // Copying is always the last option. The chosen entry is matched again by
                        // its label text, so each branch compares against the same strings added
                        // above.
                        arr.add(getString(R.string.copy_to_clickboard));
                        AlertDialog dlg = new AlertDialog.Builder(UserInfoActivity.this).setTitle(item.field.text).setItems(arr.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (arr.get(which).equals(getString(R.string.call_phone_no))) {
                                    // ACTION_DIAL only opens the dialer with the number filled in.
                                    // The catch shows a toast when no app accepts the intent. The
                                    // number is also stored in phoneNumber.
                                    phoneNumber = item.field.text;
                                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                                    try {
                                        startActivity(dialIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(UserInfoActivity.this, getString(R.string.call_phone_fail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (arr.get(which).equals(getString(R.string.sms_phone_no))) {
                                    // SMS goes through ACTION_SENDTO with an smsto uri. The
                                    // component and selector are cleared so that the system
                                    // resolves the target app.
                                    Uri smsToUri = Uri.parse("smsto:" + item.field.text);
                                    Intent it = new Intent(Intent.ACTION_SENDTO, smsToUri);
                                    it.addCategory(Intent.CATEGORY_BROWSABLE);
                                    it.setComponent(null);
                                    it.setSelector(null);
                                    it.putExtra("sms_body", "");
                                    startActivity(it);
                                }
                                if (arr.get(which).equals(getString(R.string.send_email))) {
                                    // EXTRA_EMAIL takes an array of recipients. The chooser lets
                                    // the user pick which mail app sends the message.
                                    String tos[] = {item.field.text};
                                    String ccs[] = {""};
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_EMAIL, tos);
                                    intent.putExtra(Intent.EXTRA_CC, "");
                                    intent.putExtra(Intent.EXTRA_SUBJECT, ccs);
                                    intent.putExtra(Intent.EXTRA_TEXT, "");
                                    startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                                }
                                if (arr.get(which).equals(getString(R.string.copy_to_clickboard))) {
                                    // Copies the field's text to the system clipboard.
                                    ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                                    cmb.setText(item.field.text);
                                }
                            }
                        }).create();
                        Window window = dlg.getWindow();
                        window.setGravity(Gravity.BOTTOM);
                        dlg.show();
                    }
                }
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finishes without the reverse slide that the back key plays.
            finish();
        }
    };

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IMClientApplication app = (IMClientApplication) getApplication();
            final List<String> menuItems = new ArrayList<String>();
            // Menu rules: a friend can be removed; a blacklisted user can only be taken off the
            // blacklist; anyone else can be blacklisted, and a friend can also be starred or
            // unstarred.
            if (IMClientApplication.getContactManager().isFriend(user))
                menuItems.add(getString(R.string.remove_user_from_friend_list));
            if (IMClientApplication.getContactManager().isBlacklisted(user)) {
                menuItems.add(getString(R.string.remove_user_from_black_list));
            } else {
                menuItems.add(getString(R.string.add_user_to_black_list));
                if (IMClientApplication.getContactManager().isFriend(user)) {
                    if (IMClientApplication.getContactManager().isStarred(user))
                        menuItems.add(getString(R.string.remove_user_from_star_list));
                    else
                        menuItems.add(getString(R.string.add_user_to_star_list));
                }
            }
            // A card with a top-button title adds that title as the last entry, which leads to
            // openHomepage.
            if (infoAdapter != null && !TextUtils.isEmpty(infoAdapter.card.getTopButton().title))
                menuItems.add(infoAdapter.card.getTopButton().title);
            // Any open popup is dismissed first, so only one popup exists at a time.
            if (popupMenu != null) {
                popupMenu.dismiss();
                popupMenu = null;
            }
            popupMenu = new ListPopupMenu(UserInfoActivity.this, true,false, menuItems,-1,getResources().getColor(R.color.tin_color),-0xcccccd);
            // The dismiss listener clears popupMenu, so popupMenu stays null whenever no popup is
            // open.
            popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    popupMenu = null;
                }
            });

            // Choices are told apart by comparing the chosen label with each fixed string in
            // order. A top-button title equal to a fixed label therefore runs that fixed action.
            popupMenu.itemClickListener = new ListPopupMenu.ItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    popupMenu.dismiss();
                    popupMenu = null;
                    if (menuItems.get(pos).equals(getString(R.string.remove_user_from_friend_list))) {
                        // Removing a friend asks for confirmation first; only the positive button
                        // sends the request, and its result is shown as a toast.
                        AlertDialog alertDialog = new AlertDialog.Builder(UserInfoActivity.this).create();
                        alertDialog.setTitle(getResources().getString(R.string.title_hint));
                        alertDialog.setMessage(getString(R.string.remove_user_from_friend_list) + "?");
                        // 设置取消和确定按钮
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        IMClientApplication.getContactManager().removeFriend(user, new ApiHelper.ResultCallback() {
                                            @Override
                                            public boolean onResult(boolean success, int statusCode, JSONObject object) {
                                                if (!success)
                                                    Toast.makeText(UserInfoActivity.this, getString(R.string.remove_user_from_friend_fail), Toast.LENGTH_LONG).show();
                                                else
                                                    Toast.makeText(UserInfoActivity.this, getString(R.string.remove_user_from_friend_ok), Toast.LENGTH_LONG).show();
                                                return true;
                                            }
                                        });
                                    }
                                });
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                        alertDialog.show();
                    } else if (menuItems.get(pos).equals(getString(R.string.remove_user_from_black_list))) {
                        // Leaving the blacklist, starring and unstarring act at once. Only friend
                        // removal and blacklisting ask for confirmation first.
                        IMClientApplication.getContactManager().removeBlacklist(user, new ApiHelper.ResultCallback() {
                            @Override
                            public boolean onResult(boolean success, int statusCode, JSONObject object) {
                                if (!success)
                                    Toast.makeText(UserInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(UserInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                return true;
                            }
                        });
                    } else if (menuItems.get(pos).equals(getString(R.string.add_user_to_black_list))) {

                        // Blacklisting also asks for confirmation before it calls addBlacklist,
                        // and its result is shown as a toast.
                        AlertDialog alertDialog = new AlertDialog.Builder(UserInfoActivity.this).create();
                        alertDialog.setTitle(getResources().getString(R.string.title_hint));
                        alertDialog.setMessage(getString(R.string.add_user_to_black_list) + "?");
                        // 设置取消和确定按钮
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        IMClientApplication.getContactManager().addBlacklist(user, new ApiHelper.ResultCallback() {
                                            @Override
                                            public boolean onResult(boolean success, int statusCode, JSONObject object) {
                                                if (!success)
                                                    Toast.makeText(UserInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                                else
                                                    Toast.makeText(UserInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                                return true;
                                            }
                                        });
                                    }
                                });
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                        alertDialog.show();
                    } else if (menuItems.get(pos).equals(getString(R.string.remove_user_from_star_list))) {
                        IMClientApplication.getContactManager().removeStar(user, new ApiHelper.ResultCallback() {
                            @Override
                            public boolean onResult(boolean success, int statusCode, JSONObject object) {
                                if (!success)
                                    Toast.makeText(UserInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(UserInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                return true;
                            }
                        });
                    } else if (menuItems.get(pos).equals(getString(R.string.add_user_to_star_list))) {
                        IMClientApplication.getContactManager().addStar(user, new ApiHelper.ResultCallback() {
                            @Override
                            public boolean onResult(boolean success, int statusCode, JSONObject object) {
                                if (!success)
                                    Toast.makeText(UserInfoActivity.this, getString(R.string.operation_fail), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(UserInfoActivity.this, getString(R.string.operation_ok), Toast.LENGTH_LONG).show();
                                return true;
                            }
                        });
                    } else if (infoAdapter != null && menuItems.get(pos).equals(infoAdapter.card.getTopButton().title)) {
                        openHomepage();
                    }
                }
            };

            // The popup is 158dp wide, focusable, and anchored near the top right of the window.
            popupMenu.setAnimationStyle(R.style.popupMenuStyle);
            popupMenu.setWidth(DensityUtils.dpToPx(UserInfoActivity.this, 158));
            popupMenu.setFocusable(true);
            popupMenu.showAtLocation(menuImage, Gravity.RIGHT | Gravity.TOP, DensityUtils.dpToPx(UserInfoActivity.this, 4.5f), DensityUtils.dpToPx(UserInfoActivity.this, 60));
        }
    };

    /**
     * True while a touch that began with the list at its top, or reached the top later, may
     * stretch the curve.
     */
    private boolean touching = false;
    private float touchDownY = 0.f;
    private float touchDownX = 0.f;

    /**
     * True when the list has no children, or when its first row is at position 0 with its top
     * exactly at 0.
     */
    private boolean isListAtTop() {
        View c = listView.getChildAt(0);
        if (c == null) return true;
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        if (firstVisiblePosition != 0) return false;
        return c.getTop() == 0;
    }

    /**
     * Lets a downward drag at the top of the list stretch the bezier curve. Every event still goes
     * to the normal dispatch afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        switch (m.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag counts only when it begins with the list at its top. The start point is
                // the baseline for the stretch.
                touching = isListAtTop();
                touchDownY = m.getY();
                touchDownX = m.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel, the list is enabled again and a stretched curve animates
                // back to flat.
                if (touching) {
                    touching = false;
                    listView.setEnabled(true);
                    if (bezierView.getControlPointOffset() > 0.f)
                        bezierView.setControlPointOffset(0.f, true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // If the drag began mid-list, it is checked again on every move, and the Y
                // baseline moves to where the list reached its top.
                if (!touching) {
                    touching = isListAtTop();
                    touchDownY = m.getY();
                } else {
                    // A mostly horizontal move is ignored while the curve is flat, so sideways
                    // swipes such as the org pager keep working.
                    if(Math.abs(m.getX() - touchDownX) > Math.abs(m.getY() - touchDownY) && bezierView.getControlPointOffset() == 0.f)
                        break;
                    // The stretch is the drag distance divided by twice the curve height, and
                    // upward drags clamp to 0. Example: a curve 200 px high dragged 100 px gives
                    // 100 / 400 = 0.25.
                    float offset = (m.getY() - touchDownY) / 1.f  / (bezierView.getHeight()*2);
                    if (offset < 0.f) offset = 0.f;
                    // The list is disabled while the curve is stretched, so it doesn't scroll or
                    // take item clicks at the same time.
                    listView.setEnabled(!(offset > 0.f));
                    bezierView.setControlPointOffset(offset, false);
                }
                break;
        }
        return super.dispatchTouchEvent(m);
    }

    /**
     * Lowest top reported during the current overscroll; it resets to 0 when the list turns back.
     */
    private int overscrollTop = 0;
    private boolean overscrollFired = false;
    private OverScrolledEventListView.OverScrollListener overScrollListener = new OverScrolledEventListView.OverScrollListener() {
        @Override
        public void onScrolled(int top) {
            // While top keeps falling, only the lowest value is recorded. Example: -30 is stored,
            // then -10 counts as the turn back and fires the effect.
            if (top < overscrollTop) {
                overscrollTop = top;
                return;
            }
            if (overscrollTop < 0) {
                overscrollTop = 0;
                // Bounces alternate: the first lifts the curve to 0.3, and the next one schedules
                // a DebounceTask with 400 that flattens the curve again.
                if (!overscrollFired) {
                    bezierView.setControlPointOffset(0.3f, true);
                    overscrollFired = true;
                } else {
                    overscrollFired = false;
                    new DebounceTask() {
                        @Override
                        protected void onTriggered() {
                            bezierView.setControlPointOffset(0.f, true);
                        }
                    }.schedule(400);
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the camera or crop uri, because the activity can be recreated while the camera or
        // crop screen is in front.
        outState.putParcelable("tempImageUri", tempImageUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores that uri before any result is delivered, so the camera and crop branches still
        // find it.
        if (savedInstanceState != null) {
            tempImageUri = savedInstanceState.getParcelable("tempImageUri");
        }
        setContentView(com.beltatra.activity.R.layout.activity_user_info);

        toolbarFrame = (FrameLayout) findViewById(R.id.toolbarFrame);
        listView = (OverScrolledEventListView) findViewById(R.id.list_view);
        skinImage = (SimpleDraweeView)findViewById(R.id.image_view_user_skin);
        headerLayout = (RelativeLayout)findViewById(R.id.layout_user_header);
        avatarLayout=(FrameLayout)findViewById(R.id.layout_avatar);
        baseInfoLayout = (LinearLayout)findViewById(R.id.layout_base_info);
        bezierView = (ArcBezierView)findViewById(R.id.bezier_view_user_skin);
        smallAvatarLayout=(LinearLayout)findViewById(R.id.layout_small_avatar);
        errorView = (ViewGroup) findViewById(R.id.layout_error_view);
        bottomLayout = (ViewGroup) findViewById(R.id.layout_bottom);
        sendMessageButton = (Button)findViewById(R.id.button_send_message);
        addFriendButton = (Button)findViewById(R.id.button_add_friend);
        signText = (TextView)findViewById(R.id.text_view_sign);
        levelText = (TextView)findViewById(R.id.text_view_level);
        descriptionText = (TextView)findViewById(R.id.text_view_description);
        boyIcon = (ImageView)findViewById(R.id.image_view_boy);
        girlIcon = (ImageView)findViewById(R.id.image_view_girl);
        levelLayout = (LinearLayout)findViewById(R.id.layout_level);

        avatarImage = (CircleImageView)findViewById(R.id.image_view_avatar);
        nameText = (TextView)findViewById(R.id.text_view_name);
        topNameText = (TextView)findViewById(R.id.text_view_top_name);
        backImage = (ImageView)findViewById(R.id.image_view_back);
        backImage2=(ImageView)findViewById(R.id.image_view_back_2);
        menuImage=(ImageView)findViewById(R.id.image_view_menu);
        menuImage2=(ImageView)findViewById(R.id.image_view_menu_2);
        verifiedIcon = (ImageView)findViewById(R.id.image_view_verified);
        orgPager = (ViewPager)findViewById(R.id.pager);
        pagePoints = (PagePoints)findViewById(R.id.points);
        noOrgsText = (TextView)findViewById(R.id.text_view_no_orgs);
        orgPager.setVisibility(View.INVISIBLE);
        // Keeps the page points in step with the bloc page the user swipes to.
        orgPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pagePoints.setPageCount(orgAdapter.getCount());
                pagePoints.setPageIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        backImage.setOnClickListener(backClickListener);
        backImage2.setOnClickListener(backClickListener);
        menuImage.setOnClickListener(menuClickListener);
        menuImage2.setOnClickListener(menuClickListener);
        descriptionText.setText("");
        boyIcon.setVisibility(View.GONE);
        girlIcon.setVisibility(View.GONE);

        // From Lollipop on, the skin image is 250dp tall and lifted by the 20dp avatarOffset;
        // before Lollipop it is 230dp with no lift.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            avatarOffset = (float) DensityUtils.dpToPx(getApplicationContext(), -20);
            ViewGroup.LayoutParams layoutParams = skinImage.getLayoutParams();
            layoutParams.height = DensityUtils.dpToPx(getApplicationContext(), 250);
            skinImage.setLayoutParams(layoutParams);
        }else{
            avatarOffset = 0.f;
            ViewGroup.LayoutParams layoutParams = skinImage.getLayoutParams();
            layoutParams.height = DensityUtils.dpToPx(getApplicationContext(), 230);
            skinImage.setLayoutParams(layoutParams);
        }

        ((ViewGroup) headerLayout.getParent()).removeView(headerLayout);
        // The list needs AbsListView.LayoutParams, so the height from the layout file is carried
        // over into a new params object.
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerLayout.getLayoutParams().height));
        listView.addHeaderView(headerLayout);
        // The list's own overscroll glow is turned off; the curve effect is driven by
        // overScrollListener instead.
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnScrollListener(scrollListener);
        listView.setOnOverScrolledListener(overScrollListener);
        listView.setOnItemClickListener(itemClickListener);
        avatarImage.setOnSetImageListener(avatarLoadListener);

        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the image browser on the full avatar uri, with the local thumbnail path
                // for the same key. Nothing happens when there is no user or no avatar uri.
                if (user == null) return;
                ArrayList imageUrls = new ArrayList<String>();
                ArrayList thumbUrls = new ArrayList<String>();
                final String imageUrl = user.getAvatarFileUri(UserInfoActivity.this, false);
                if (imageUrl != null && imageUrl.length() != 0) {
                    imageUrls.add(imageUrl);
                    String thumbLocal = AppStorage.getInstance().getImagePath(user.getAvatarKey(getApplicationContext()), false);
                    thumbUrls.add(thumbLocal);
                    Intent intent = new Intent(UserInfoActivity.this, ImageBrowserActivity.class);
                    intent.putStringArrayListExtra("imageBrowserImagesUrl", imageUrls);
                    intent.putStringArrayListExtra("imageBrowserThumbsLocalFile", thumbUrls);
                    intent.putExtra("imageBrowserDefaultIndex", 0);
                    startActivity(intent);
                }
            }
        });

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a chat with the user, or with the team when no user is loaded.
                if(user != null)ChatActivity.start(UserInfoActivity.this, user);
                else if(team!=null)ChatActivity.start(UserInfoActivity.this, team);
            }
        });
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-friends get the verification page, opened with the user's display id. For a
                // friend, the tap only hides the button.
                if(user != null && !IMClientApplication.getContactManager().isFriend(user)){
                    String openUrl = "app://197/verify.html?openid="+user.getDisplayId();
                    WeexLauncher.open(UserInfoActivity.this, null, openUrl, "", getString(R.string.add_user_as_friend), false);
                }else
                    addFriendButton.setVisibility(View.GONE);
            }
        });
        skinImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any tap on the skin goes to showBackgroundDialog, which ignores profiles other
                // than the viewer's own.
                showBackgroundDialog();
            }
        });

        bezierView.setOnYPointChangeListener(new ArcBezierView.OnYPointChangeListener() {
            @Override
            public void onMiddleYChanged(float y) {
                // Each move of the curve's middle point places the header again, rounded to whole
                // pixels. The first value is kept in initialOffset.
                if(initialOffset == 0.f)
                    initialOffset = y;
                updateHeaderOffset((int)(y+0.5f));
            }
        });
        // If the curve is already measured, the header is placed now instead of waiting for the
        // first change.
        if (bezierView.getMiddleYPoint() != 0)
            updateHeaderOffset((int) bezierView.getMiddleYPoint());

        FullScreenUtils.applyFullScreenPadding(toolbarFrame);
        // An empty adapter gives the list its header before any card exists. refresh later
        // replaces it with infoAdapter.
        listView.setAdapter(new UserInfoAdapter(null));
        loadFromIntent();
    }

    private void openHomepage() {
        // Opens the card's top-button url titled with the button text. Nothing happens while no
        // card is loaded or the url is null.
        if(infoAdapter != null && infoAdapter.card != null && infoAdapter.card.getTopButton().url != null){
            WeexLauncher.openEx(UserInfoActivity.this, null, infoAdapter.card.getTopButton().url, null, infoAdapter.card.getTopButton().title, true, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results must be forwarded to the permission helper, or takePhoto never
        // runs after the user grants the camera.
        UserInfoPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied(android.Manifest.permission.CAMERA)
    private void onCameraPermissionDenied() {
        Toast.makeText(getBaseContext(), R.string.string_has_no_camera_permission, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(android.Manifest.permission.CAMERA)
    private void showCameraDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("拍照（摄像头）权限被禁止,请前往设置界面打开权限");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    private String phoneNumber = null;
    @NeedsPermission(android.Manifest.permission.CALL_PHONE)
    final void callPhone() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
    }

    @OnPermissionDenied(android.Manifest.permission.CALL_PHONE)
    private void onCallPhoneDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("拨打电话权限被禁止,请前往设置界面打开权限");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry goes through the permission helper again, so the permission is asked for once
                // more.
                UserInfoPermissions.requestCallPhonePermission(UserInfoActivity.this);
            }
        });
        builder.create().show();
    }

    @OnNeverAskAgain(android.Manifest.permission.CALL_PHONE)
    private void showCallDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("拨打电话权限被禁止,请前往设置界面打开权限");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * One list row. sectionHeader, tabsItem, qrItem and momentsItem select the view type and the
     * click path; field holds the text and kind; lastInGroup changes the bottom line.
     */
    public final class UserInfoItem {
        ProfileCard.InfoSection section;
        ProfileCard.InfoField field;
        boolean lastInGroup;
        boolean hiddenTelephone;
        boolean sectionHeader;
        boolean editable;
        boolean qrItem;
        boolean tabsItem;
        boolean momentsItem;
        /**
         * Only values above 0 make the row open another profile; -1 means no linked user.
         */
        long relatedUid = -1;
    }

    /**
     * Builds the flat row list from the card, user, team and feature flags, and maps each row to
     * one of 15 view types. Changes go through rebuildItems followed by notifyDataSetChanged.
     */
    public final class UserInfoAdapter extends BaseAdapter {
        private List<UserInfoItem> items = new ArrayList<UserInfoItem>();
        /**
         * Index of the chosen org tab. addTabs clamps it to the card's org count.
         */
        private int selectedTab = 0;
        IMClientApplication app = (IMClientApplication) getApplication();
        ProfileCard card;

        public UserInfoAdapter(ProfileCard c) {
            card = c;
            rebuildItems();
        }

        private ProfileCard getCard() {
            return card;
        }

        /**
         * A card with the same profileId as the current one is ignored, so refresh doesn't rebuild
         * rows and reset scroll for an unchanged card.
         */
        private void setCard(ProfileCard c) {
            if(card != null && card.profileId == c.profileId) {
                return;
            }
            card = c;
            rebuildItems();
            notifyDataSetChanged();
        }

        /**
         * Clears and rebuilds every row, in order: family relations, a spacer, the remark or QR
         * row, the moments rows, then the tabs and the sections in the card's chosen order.
         * Without a user or card the list stays empty. It also sets the menu icons' visibility.
         */
        public void rebuildItems() {
            items.clear();
            if (user == null) return;
            if (card == null) return;
            ProfileCard familyRelationCard = new ProfileCard();
            // Only class teams add relation rows. A parent lists each child as name plus relation
            // text; a student lists each parent with the relation as the label. Users who can't be
            // loaded are skipped.
            if (team != null && team.getType() == Team.TeamType.CLASS) {
                if (team.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_PARENT)) {
                    RelationMap relationMap = team.getFamilyRelations().getParentRelations(user.userId);
                    if (relationMap != null) {
                        int c = relationMap.count();
                        for (int i = 0; i < c; ++i) {
                            Long key = relationMap.getKeyByIndex(i);
                            Contact targetUser = IMClientApplication.getOnlineUserManager().loadUser(key, false, true);
                            if (targetUser == null)
                                continue;
                            UserInfoItem item = new UserInfoItem();
                            item.sectionHeader = false;
                            item.editable = false;
                            item.relatedUid = targetUser.userId;
                            item.field = familyRelationCard.new InfoField();
                            item.field.kind = ProfileCard.FieldKind.NORMAL;
                            item.field.name = getString(R.string.family_relation);
                            item.field.text = targetUser.getDisplayName() + getString(R.string.relaction_target_of) + relationMap.getRelation(key);
                            items.add(item);
                        }
                    }
                } else if (team.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_STUDENT)) {
                    RelationMap relationMap = team.getFamilyRelations().getChildRelations(user.userId);
                    if (relationMap != null) {
                        int c = relationMap.count();
                        for (int i = 0; i < c; ++i) {
                            Long key = relationMap.getKeyByIndex(i);
                            Contact targetUser = IMClientApplication.getOnlineUserManager().loadUser(key, false, true);
                            if (targetUser == null)
                                continue;
                            UserInfoItem item = new UserInfoItem();
                            item.sectionHeader = false;
                            item.editable = false;
                            item.relatedUid = targetUser.userId;
                            item.field = familyRelationCard.new InfoField();
                            item.field.kind = ProfileCard.FieldKind.NORMAL;
                            item.field.name = relationMap.getRelation(key);
                            item.field.text = targetUser.getDisplayName();
                            items.add(item);
                        }
                    }
                }
            }
            if(IMClientApplication.getLoginInformation().extendedInfoEnabled) {
                if (teamMemberIds != null) {
                    for (Long key : teamMemberIds) {
                        IMClientApplication.getTeamManager().getTeam(key, false);
                    }
                } else if (team != null) {
                }
            }
            // A spacer separates the relation rows from what follows, and it is added only when
            // relation rows exist.
            if (items.size() > 0) {
                UserInfoItem item = new UserInfoItem();
                item.sectionHeader = true;
                item.section = null;
                items.add(item);
            }

            UserInfoItem bottomLine = null;
            // Another user's profile, outside enterprise mode, gets the editable remark row,
            // showing the no_remark text when the remark is empty. Otherwise, with extended info
            // on, a QR row takes its place.
            if (user.userId != IMClientApplication.getLoginInformation().getCurrentUser().userId && !AppConfig.isEnterpriseMode(getApplicationContext())) {
                bottomLine = new UserInfoItem();
                bottomLine.sectionHeader = false;
                bottomLine.editable = true;
                bottomLine.field = familyRelationCard.new InfoField();
                bottomLine.field.kind = ProfileCard.FieldKind.NORMAL;
                bottomLine.field.name = getString(R.string.user_remark);
                bottomLine.field.text = user.remark!=null&&user.remark.length()>0?user.remark:getString(R.string.no_remark);
                items.add(bottomLine);
            }
            else {
                if(IMClientApplication.getLoginInformation().extendedInfoEnabled) {
                    bottomLine = new UserInfoItem();
                    bottomLine.qrItem = true;
                    items.add(bottomLine);
                }
            }
            // With moments enabled, the earlier row closes its group and a spacer follows. Then
            // come the moments label row, which has a field, and the mini view row, which has
            // none.
            if(IMClientApplication.getLoginInformation().momentsEnabled) {
                if(bottomLine != null) {
                    bottomLine.lastInGroup = true;
                    UserInfoItem item = new UserInfoItem();
                    item.sectionHeader = true;
                    item.section = null;
                    items.add(item);
                }
                UserInfoItem item = new UserInfoItem();
                item.sectionHeader = false;
                item.momentsItem = true;
                item.field = familyRelationCard.new InfoField();
                item.field.kind = ProfileCard.FieldKind.NORMAL;
                item.field.name = getString(R.string.string_moments);
                item.field.text = "";
                items.add(item);
                bottomLine = new UserInfoItem();
                bottomLine.momentsItem = true;
                items.add(bottomLine);
            }
            // Whichever row was added last gets the group's bottom line.
            if(bottomLine!=null)
                bottomLine.lastInGroup = true;

            // refreshShowPosition decides whether the org tabs come before or after the card's own
            // sections.
            if(card.refreshShowPosition()){
                addTabs();
                addSections(card.getInfoSections(), true, true);
            }else {
                addSections(card.getInfoSections(), true, true);
                addTabs();
            }

            // On one's own profile the menu is hidden unless the card has both a top-button title
            // and a url, because the menu would otherwise offer nothing.
            if(user.userId == IMClientApplication.getLoginInformation().getCurrentUser().userId && (TextUtils.isEmpty(card.getTopButton().title) || TextUtils.isEmpty(card.getTopButton().url))){
                menuImage.setVisibility(View.INVISIBLE);
                menuImage2.setVisibility(View.INVISIBLE);
            }else{
                menuImage.setVisibility(View.VISIBLE);
                menuImage2.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Adds a spacer, the tab strip and the selected org's sections, with no heading in front
         * of them. Example: with 2 orgs and selectedTab 3, the tab clamps to 1. A card with no
         * orgs adds nothing.
         */
        private void addTabs() {
            if(card.getOrgs(getApplicationContext()).size() > 0){
                UserInfoItem item = new UserInfoItem();
                item.sectionHeader = true;
                item.section = null;
                items.add(item);

                item = new UserInfoItem();
                item.tabsItem = true;
                items.add(item);

                if(selectedTab>=card.getOrgs(getApplicationContext()).size())
                    selectedTab = card.getOrgs(getApplicationContext()).size()-1;

                addSections(card.getOrgs(getApplicationContext()).get(selectedTab).infoSections, false, false);
            }
        }

        /**
         * Adds the same leading rows as the first half of rebuildItems to the current list without
         * clearing it, and returns the row that closes that group, or null.
         */
        private UserInfoItem buildItems() {
            ProfileCard familyRelationCard = new ProfileCard();
            if (team != null && team.getType() == Team.TeamType.CLASS) {
                if (team.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_PARENT)) {
                    RelationMap relationMap = team.getFamilyRelations().getParentRelations(user.userId);
                    if (relationMap != null) {
                        int c = relationMap.count();
                        for (int i = 0; i < c; ++i) {
                            Long key = relationMap.getKeyByIndex(i);
                            Contact targetUser = IMClientApplication.getOnlineUserManager().loadUser(key, false, true);
                            if (targetUser == null)
                                continue;
                            UserInfoItem item = new UserInfoItem();
                            item.sectionHeader = false;
                            item.editable = false;
                            item.relatedUid = targetUser.userId;
                            item.field = familyRelationCard.new InfoField();
                            item.field.kind = ProfileCard.FieldKind.NORMAL;
                            item.field.name = getString(R.string.family_relation);
                            item.field.text = targetUser.getDisplayName() + getString(R.string.relaction_target_of) + relationMap.getRelation(key);
                            items.add(item);
                        }
                    }
                } else if (team.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_STUDENT)) {
                    RelationMap relationMap = team.getFamilyRelations().getChildRelations(user.userId);
                    if (relationMap != null) {
                        int c = relationMap.count();
                        for (int i = 0; i < c; ++i) {
                            Long key = relationMap.getKeyByIndex(i);
                            Contact targetUser = IMClientApplication.getOnlineUserManager().loadUser(key, false, true);
                            if (targetUser == null)
                                continue;
                            UserInfoItem item = new UserInfoItem();
                            item.sectionHeader = false;
                            item.editable = false;
                            item.relatedUid = targetUser.userId;
                            item.field = familyRelationCard.new InfoField();
                            item.field.kind = ProfileCard.FieldKind.NORMAL;
                            item.field.name = relationMap.getRelation(key);
                            item.field.text = targetUser.getDisplayName();
                            items.add(item);
                        }
                    }
                }
            }
            if(IMClientApplication.getLoginInformation().extendedInfoEnabled) {
                if (teamMemberIds != null) {
                    for (Long key : teamMemberIds) {
                        IMClientApplication.getTeamManager().getTeam(key, false);
                    }
                } else if (team != null) {
                }
            }
            if (items.size() > 0) {
                UserInfoItem item = new UserInfoItem();
                item.sectionHeader = true;
                item.section = null;
                items.add(item);
            }

            UserInfoItem bottomLine = null;
            if (user.userId != IMClientApplication.getLoginInformation().getCurrentUser().userId && !AppConfig.isEnterpriseMode(getApplicationContext())) {
                bottomLine = new UserInfoItem();
                bottomLine.sectionHeader = false;
                bottomLine.editable = true;
                bottomLine.field = familyRelationCard.new InfoField();
                bottomLine.field.kind = ProfileCard.FieldKind.NORMAL;
                bottomLine.field.name = getString(R.string.user_remark);
                bottomLine.field.text = user.remark!=null&&user.remark.length()>0?user.remark:getString(R.string.no_remark);
                items.add(bottomLine);
            }
            else {
                if(IMClientApplication.getLoginInformation().extendedInfoEnabled) {
                    bottomLine = new UserInfoItem();
                    bottomLine.qrItem = true;
                    items.add(bottomLine);
                }
            }
            if(IMClientApplication.getLoginInformation().momentsEnabled) {
                if(bottomLine != null) {
                    bottomLine.lastInGroup = true;
                    UserInfoItem item = new UserInfoItem();
                    item.sectionHeader = true;
                    item.section = null;
                    items.add(item);
                }
                UserInfoItem item = new UserInfoItem();
                item.sectionHeader = false;
                item.momentsItem = true;
                item.field = familyRelationCard.new InfoField();
                item.field.kind = ProfileCard.FieldKind.NORMAL;
                item.field.name = getString(R.string.string_moments);
                item.field.text = "";
                items.add(item);
                bottomLine = new UserInfoItem();
                bottomLine.momentsItem = true;
                items.add(bottomLine);
            }
            return bottomLine;
        }

        /**
         * Adds a spacer when forced, or when addHead is set and both rows and sections exist. The
         * first section then follows directly; each later section gets a header row showing its
         * title.
         */
        private void addSections(List<ProfileCard.InfoSection> sections, boolean addHead, boolean forceAddHead){
            if(forceAddHead || (addHead && items.size()>0 && sections.size() > 0)) {
                UserInfoItem item = new UserInfoItem();
                item.sectionHeader = true;
                item.section = null;
                items.add(item);
            }
            for(int j = 0; j< sections.size(); j++) {
                ProfileCard.InfoSection section = sections.get(j);
                if(j > 0) {
                    UserInfoItem item = new UserInfoItem();
                    item.sectionHeader = true;
                    item.section = section;
                    items.add(item);
                }
                for(int i=0; i < section.items.size(); i++) {
                    ProfileCard.InfoField f = section.items.get(i);
                    // LEVEL fields are skipped, because the level is shown in the header.
                    // lastInGroup marks the section's last field, so a LEVEL field in last place
                    // leaves no row marked.
                    if (f.kind != ProfileCard.FieldKind.LEVEL) {
                        UserInfoItem item = new UserInfoItem();
                        item.sectionHeader = false;
                        item.field = f;
                        item.lastInGroup = i == section.items.size() - 1;
                        item.hiddenTelephone = false;
                        item.qrItem = item.field.kind == ProfileCard.FieldKind.QR;
                        items.add(item);

                        // Telephone numbers of a loaded non-friend other than the viewer can be
                        // hidden. Without a team the app-wide setting decides; an uncertified
                        // non-class team also uses that setting; a certified one shows the number.
                        if (item.field.kind == ProfileCard.FieldKind.TEL) {
                            if ((team == null || user != null)) {
                                if (user != null && !IMClientApplication.getContactManager().isFriend(user)) {
                                    if (user.userId != IMClientApplication.getLoginInformation().userId) {
                                        if (team == null && (teamMemberIds == null || teamMemberIds.size() == 0))
                                            item.hiddenTelephone = AppConfig.isTelephoneHidden(UserInfoActivity.this.getApplicationContext());
                                        else if (team == null)
                                            item.hiddenTelephone = AppConfig.isTelephoneHidden(UserInfoActivity.this.getApplicationContext());
                                        else if (team.getType() == Team.TeamType.CLASS) {
                                            // In a class team the number stays visible to
                                            // teachers, to a parent looking at a teacher, and to
                                            // anyone listed among the user's child or parent
                                            // relations. Everyone else sees it hidden.
                                            long currentUserId = IMClientApplication.getLoginInformation().userId;
                                            if (!team.memberContainsIdentity(currentUserId, UserIdentities.IDENTITY_TEACHER) && !(team.memberContainsIdentity(currentUserId, UserIdentities.IDENTITY_PARENT) && team.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_TEACHER)))
                                                if ((team.getFamilyRelations().getChildRelations(user.userId) == null || !team.getFamilyRelations().getChildRelations(user.userId).contains(currentUserId)) && (team.getFamilyRelations().getParentRelations(user.userId) == null || !team.getFamilyRelations().getParentRelations(user.userId).contains(currentUserId)))
                                                    item.hiddenTelephone = true;
                                        } else if (!team.isCertified())
                                            item.hiddenTelephone = AppConfig.isTelephoneHidden(UserInfoActivity.this.getApplicationContext());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adds team rows: a spacer if rows already exist, the structure name, one row per branch,
         * and the duties joined by commas. Example: duties "Head", "" and "Clerk" give
         * "Head,Clerk". With no duties, the last row added gets the bottom line.
         */
        private void addOrgItems(Team team){
            if (items.size() > 0) {
                UserInfoItem item = new UserInfoItem();
                item.sectionHeader = true;
                item.section = null;
                items.add(item);
            }
            ProfileCard card = new ProfileCard();
            UserInfoItem item = new UserInfoItem();
            item.sectionHeader = false;
            item.editable = false;
            item.field = card.new InfoField();
            item.field.kind = ProfileCard.FieldKind.NORMAL;
            item.field.name = getString(R.string.string_structure);
            item.field.text = team.getName();
            items.add(item);

            for (String branch : team.getUserGroup().getBranches(user.userId)) {
                card = new ProfileCard();
                item = new UserInfoItem();
                item.sectionHeader = false;
                item.editable = false;
                item.lastInGroup = false;
                item.field = card.new InfoField();
                item.field.kind = ProfileCard.FieldKind.NORMAL;
                item.field.name = getString(R.string.string_branches);
                item.field.text = branch;
                items.add(item);
            }

            String duties = "";
            List<OrgGroup> groups = team.getUserGroup().getGroups(user.userId);

            for (OrgGroup group : groups) {
                String duty = team.getUserTeamDuties().getDuty(group.getId(), user.userId);
                if (duty != null && duty.length() != 0) {
                    if (duties.length() > 0)
                        duties += ",";
                    duties += duty;
                }
            }
            if (duties == null || duties.length() <= 0) {
                item.lastInGroup = true;
                return;
            }
            card = new ProfileCard();
            item = new UserInfoItem();
            item.sectionHeader = false;
            item.editable = false;
            item.lastInGroup = true;
            item.field = card.new InfoField();
            item.field.kind = ProfileCard.FieldKind.NORMAL;
            item.field.name = getString(R.string.string_duties);
            item.field.text = duties;
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Types 0 to 14 are used by getItemViewType, so recycled views always come back for
            // rows of the same type.
            return 15;
        }

        @Override
        public int getItemViewType(int position) {
            UserInfoItem item = (UserInfoItem) getItem(position);
            if (item.sectionHeader)
                return 0;
            else if(item.momentsItem && item.field == null) {
                return 2;
            }else if(item.qrItem) {
                return 3;
            }else if(item.tabsItem) {
                return 4;
            } else {
                switch(item.field.kind) {
                    case QR:
                        return 11;
                    case LOCATION:
                        return 10;
                    case ID:
                        return 9;
                    case LEVEL:
                        return 8;
                    case EMAIL:
                        return 7;
                    case TEL:
                        return 6;
                    case NORMAL:
                        return 5;
                    case CUSTOM:
                        switch(item.field.type){
                            case TEXT: return 12;
                            case IMAGE: return 13;
                            case BUTTON: return 14;
                            default:
                                break;
                        }
                    // A custom field of another type falls through to the final return and becomes
                    // type 0, drawn as an untitled section row.
                    default:
                        break;
                }
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemViewType = getItemViewType(position);
            UserInfoItem item = (UserInfoItem) getItem(position);
            // A section row with a null section is an untitled spacer.
            if (itemViewType == 0) {
                if (convertView == null) {
                    convertView = new ListFieldSectionView(UserInfoActivity.this);
                }
                if (item.section == null)
                    ((ListFieldSectionView)convertView).setTitle("");
                else
                    ((ListFieldSectionView)convertView).setTitle(item.section.title);
            } else if (itemViewType == 3) {
                if (convertView == null) {
                    convertView = new ListFieldView(UserInfoActivity.this);
                }
                ((ListFieldView) convertView).showQrCode();
            } else if (itemViewType == 2) {
                // The moments view is built once for the displayed user and is not rebound when it
                // is recycled.
                if(convertView == null) {
                    IMClientApplication.getMomentsManager();
                    convertView = MomentsSdk.createMiniView(UserInfoActivity.this,user.getDisplayId());
                    convertView.setBackgroundResource(R.drawable.list_group_item_background);
                    convertView.setPadding(DensityUtils.dpToPx(UserInfoActivity.this.getApplicationContext(), 15), 0, DensityUtils.dpToPx(UserInfoActivity.this.getApplicationContext(), 15), 0);
                }
            } else if (itemViewType == 4) {
                // The tab strip gets its listener once and has its tab names and selection set
                // again on every bind.
                if(convertView == null) {
                    convertView = new ListTabsView(UserInfoActivity.this);
                    ((ListTabsView)convertView).setOnTabSelectedListener(tabSelectedListener);
                }
                List<String> tabs = new ArrayList<>();
                for(ProfileCard.OrgItem org : card.getOrgs(getApplicationContext())){
                    tabs.add(org.name);
                }
                ((ListTabsView)convertView).setTabs(tabs, selectedTab);
            } else {
                if (convertView == null) {
                    convertView = new ListFieldView(UserInfoActivity.this);
                }
                // Field rows are rebound every time with their hidden-phone flag, the card, the
                // field and the bottom-line style.
                ListFieldView itemView = (ListFieldView) convertView;
                itemView.setHiddenTelephone(item.hiddenTelephone);
                itemView.setCardInfo(card);
                itemView.setField(item.field);
                itemView.setLeftBottomLinePaddingVisible(item.lastInGroup);
            }
            return convertView;
        }

        private ListTabsView.TabSelectionListener tabSelectedListener = new ListTabsView.TabSelectionListener() {
            @Override
            public void onPositionSelected(int position) {
                selectedTab = position;
                rebuildItems();
                notifyDataSetChanged();
            }
        };
    }

    /**
     * One pager page per bloc in the JSON array, each with the bloc name and a tag per org.
     * Rebuilding pages also updates the page points, the no-orgs text, the pager and the verified
     * icon.
     */
    public class OrgInfoAdapter extends PagerAdapter {
        private List<PageOrgInfoView> pageViews = new ArrayList<>();
        JSONArray blocs;

        public OrgInfoAdapter(JSONArray blocs){
            this.blocs = blocs;
            rebuildPages();
        }

        private void setBlocs(JSONArray blocs){
            // Bloc arrays with equal contents are skipped, so repeated refreshes with the same
            // cached JSON keep the pages.
            if(this.blocs != null && this.blocs.equals(blocs))
                return;
            this.blocs = blocs;
            rebuildPages();
            notifyDataSetChanged();
        }

        /**
         * Each org's tag is its name plus the first non-empty identity name, or else the first
         * non-empty group duty. Example: org "Dept" with no identities and groups whose duties are
         * "" and "Lead" gives "Dept - Lead".
         */
        final void rebuildPages(){
            pageViews.clear();
            for(int k=0; k<blocs.size(); k++) {
                JSONObject bloc = blocs.getJSONObject(k);
                PageOrgInfoView pageView = new PageOrgInfoView(UserInfoActivity.this);
                pageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                pageView.setGravity(Gravity.CENTER);
                pageViews.add(pageView);
                pageView.setText(bloc.getString("bloc_name"));
                JSONArray orgs = bloc.getJSONArray("orgs");
                List<String> tags = new ArrayList<>(orgs.size());
                for (int i = 0; i < orgs.size(); i++) {
                    JSONObject org = orgs.getJSONObject(i);
                    String duty = org.getString("name");
                    JSONArray identitys = org.getJSONArray("identity");
                    boolean hasIdentityTitle = false;
                    if(identitys != null && identitys.size()>0){
                        for(int j=0; j<identitys.size(); j++){
                            JSONObject identity = identitys.getJSONObject(j);
                            String identityTitle = identity.getString("name");
                            if(!TextUtils.isEmpty(identityTitle)) {
                                hasIdentityTitle = true;
                                duty += " - " + identityTitle;
                                break;
                            }
                        }
                    }
                    if (!hasIdentityTitle){
                        JSONArray groups = org.getJSONArray("groups");
                        for(int j=0; j<groups.size(); j++){
                            JSONObject group = groups.getJSONObject(j);
                            if(group.containsKey("duty") && !TextUtils.isEmpty(group.getString("duty"))){
                                if (!TextUtils.isEmpty(group.getString("duty"))) {
                                    duty += " - " + group.getString("duty");
                                }
                                break;
                            }
                        }
                    }
                    tags.add(duty);
                }
                pageView.setTags(tags);
            }
            // Page points show only with more than one page. The no-orgs text shows when there are
            // none; the pager and the verified icon share the pager's visibility.
            pagePoints.setVisibility(pageViews.size()>1?View.VISIBLE:View.GONE);
            noOrgsText.setVisibility(pageViews.size()>0?View.INVISIBLE:View.VISIBLE);
            orgPager.setVisibility(pageViews.size()>0?View.VISIBLE:View.INVISIBLE);
            verifiedIcon.setVisibility(orgPager.getVisibility());
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuilds the pages from the current blocs before the pager is told about the change.
            rebuildPages();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page after a change, which is
            // needed because rebuildPages replaces the view objects.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are prebuilt views, so a page is instantiated by adding its view to the
            // container and returning that same view as the key.
            container.addView(pageViews.get(position));
            pageViews.get(position);
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Buttons of UserInfoPermissions' dialogs after a refused permission: cancel, open this app's
     * system settings page, or ask for the call permission again.
     */
    static final class PermissionCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Holds the activity so the click can read its package name and open this app's details page
     * in system settings.
     */
    static final class PermissionSettingsListener implements DialogInterface.OnClickListener {
        private final UserInfoActivity activity;

        PermissionSettingsListener(UserInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }

    /**
     * Holds the activity so the retry can send it through the call-permission request again.
     */
    static final class CallPhoneRetryListener implements DialogInterface.OnClickListener {
        private final UserInfoActivity activity;

        CallPhoneRetryListener(UserInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            UserInfoPermissions.requestCallPhonePermission(activity);
        }
    }
}
