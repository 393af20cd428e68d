/*
 * Shows a list of moments fed by a presenter, in one of two modes chosen from the launching
 * intent. In feed mode the list has a header view and a trailing footer row that pages in older
 * moments. With a momentUUID extra it shows that single moment with no header, footer or
 * pull-to-refresh. MomentsAdapter merges presenter results, dropping duplicates and keeping them
 * newest first. A child CommentFragment collects comments and replies, and a global-layout
 * listener tracks the keyboard to keep the target row above the input. The header cover can be
 * replaced from the gallery or camera; the image is cropped, rotated by EXIF and uploaded on a
 * background task.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.codec.ContentCodec;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.store.CommentManager;
import com.dalvinor.momentslibrary.moments.store.MomentsConfig;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.momentDetail.MomentDetailActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.momentWebView.MomentWebViewActivity;
import com.dalvinor.momentslibrary.moments.views.CommentFragment;
import com.dalvinor.momentslibrary.moments.views.FooterView;
import com.dalvinor.momentslibrary.moments.views.MomentView;
import com.dalvinor.momentslibrary.moments.views.MomentsHeaderView;
import com.dalvinor.momentslibrary.utils.BitmapUtil;
import com.dalvinor.momentslibrary.utils.DelayedTrigger;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.FileManager;
import com.dalvinor.momentslibrary.utils.Logger2;
import com.dalvinor.momentslibrary.utils.UriUtil;
import com.dalvinor.momentslibrary.utils.views.ActionsPopupWindow;
import com.dalvinor.momentslibrary.utils.views.ListPopupWindow;
import com.dalvinor.momentslibrary.video.VideoFrameCache;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MomentsFragment extends Fragment implements MomentsContract.View2, SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {

    private static String TAG = "MomentsFragment";
    /**
     * newInstance builds a MomentsPresenter with this fragment and keeps no reference to it. This
     * field is assigned only through setPresenter or bindPresenter.
     */
    MomentsContract.Presenter presenter;
    private ListView listView;

    private FrameLayout rootLayout, listAreaLayout;
    private MomentsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The row that the current action or comment applies to. onActionsClick and onCommentClick set
     * it; scrollToReply, onSend and actionsListener read it.
     */
    private MomentView momentView;
    /**
     * The comment view that was tapped when replying to a comment, or null when commenting on the
     * moment itself. scrollToReply picks its target offset from this.
     */
    private View replyView;
    /**
     * The comment being answered; null for a top-level comment. onSend copies its user and id into
     * the new comment's replyTo fields.
     */
    private Comment replyTarget;

    /**
     * Overlay that is visible while comment input is open. In feed mode its touch listener is this
     * fragment, so tapping outside the input closes it.
     */
    private FrameLayout commentBackLayout;

    private ImageView topImageView;
    /**
     * Last keyboard height seen, in dp, or 0 while hidden. A change in it triggers a single
     * scrollToReply.
     */
    private int keyboardHeight;

    /**
     * Non-null only when the intent carries momentUUID. This switches to single-moment mode: no
     * header, no footer row, no refresh, and showMoments is ignored.
     */
    private Moment openedMoment;
    /**
     * Tag read from the momentsTagId extra, or null without one. It is passed to
     * presenter.setModel and forwarded to MomentAddActivity.
     */
    Tag tag;

    /**
     * Value of the momentOpenId extra, or null. When non-null the options menu is not inflated. It
     * is passed to every presenter load call.
     */
    String openId;
    /**
     * Baseline root height, captured on the first layout pass after comment input exists and never
     * reset. The keyboard height is measured as the shrink from this value.
     */
    private int rootHeight = 0;
    /**
     * Makes onStart issue the initial refresh only once per fragment instance.
     */
    private boolean firstLoad = true;
    /**
     * Set from !isCover in newInstance. When true, the top image is hidden and the scroll listener
     * is not installed.
     */
    private boolean hideCover = false;
    /**
     * Non-null while an action sheet built here is open. Both sheet callbacks null it, and
     * handleBackKey checks it.
     */
    ActionSheet actionSheet;

    /**
     * The single list popup currently shown. Every show path dismisses the previous one first, and
     * each popup's dismiss listener nulls this field.
     */
    ListPopupWindow popupWindow;

    public MomentsFragment() {
        super();
    }

    @Override
    public void setPresenter(MomentsContract.Presenter object) {
        presenter = object;
        presenter.setModel(tag);
    }

    /**
     * isCover is inverted into hideCover. The presenter is constructed with this fragment as its
     * view before the fragment is attached.
     */
    private static MomentsFragment newInstance(boolean isCover) {
        MomentsFragment fragment = new MomentsFragment();
        fragment.hideCover = !isCover;
        new MomentsPresenter(MomentsManager.getInstance(), fragment);
        return fragment;
    }

    @Override
    public void onPause() {
        // Closes the comment input, removing its child fragment, before the fragment pauses. Video
        // frame ticking is stopped and later resumed in onResume.
        hideCommentInput();
        super.onPause();
        VideoFrameCache.stopTickingAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the presenter before clearing every cached video frame.
        presenter.detach();
        VideoFrameCache.clearAll();
    }

    @Override
    public void onStop() {
        super.onStop();
        VideoFrameCache.trimCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        VideoFrameCache.startTickingAll();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With a user openId set, no options menu is shown. Single-moment mode turns the options
        // menu off separately in onCreateView.
        if (openId != null) {
            return;
        }

        inflater.inflate(R.menu.moments_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds "publish" plus one entry per configured menu. With two configured menus the list
        // has three entries, and position 2 opens menus.get(1).url. With no configured menus it
        // goes straight to MomentAddActivity with no popup.
        if (item.getItemId() == R.id.menu_add_moment) {
            // Keeps at most one popup on screen by dismissing any earlier one before building the
            // next.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            final ArrayList<String> menuNames = new ArrayList<>();
            menuNames.add(getString(R.string.string_publish_moment));
            for (int i = 0; i < MomentsConfig.getInstance().menus.size(); i++) {
                menuNames.add(MomentsConfig.getInstance().menus.get(i).name);
            }
            if (menuNames.size() == 1) {
                startMomentAdd();
                return true;
            }
            popupWindow = new ListPopupWindow(getActivity(), menuNames, getResources().getColor(R.color.colorPrimary));
            // Clears the field when the popup closes by any route, such as a tap outside it.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupWindow = null;
                }
            });
            popupWindow.listener = new ListPopupWindow.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position) {
                    popupWindow.dismiss();
                    popupWindow = null;
                    if (position == 0) {
                        // 此为发布新的动态
                        startMomentAdd();
                        return;
                    }
                    // Any other entry opens the web page configured for that menu.
                    MomentWebViewActivity.open(getActivity(), MomentsConfig.getInstance().menus.get(position - 1).url);
                }
            };
            popupWindow.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);
            popupWindow.setWidth(DisplayUtils.dpToPx(getActivity(), 158));
            popupWindow.setFocusable(true);
            // Anchored to the top-right of the root layout, inset 3 dp from the right edge and 68
            // dp from the top.
            popupWindow.showAtLocation(rootLayout, Gravity.TOP | Gravity.RIGHT, DisplayUtils.dpToPx(getActivity(), 3), DisplayUtils.dpToPx(getActivity(), 68));
            return true;
        } else if (item.getItemId() == R.id.menu_filter_moment) {
            showFilterPopup();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an "all moments" entry followed by one entry per tag configured in MomentsConfig. It
     * is placed like the publish popup but 50 dp from the right edge instead of 3 dp.
     */
    private void showFilterPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        final ArrayList<String> menuNames = new ArrayList<>();
        menuNames.add(getString(R.string.string_all_moment));
        for (int i = 0; i < MomentsConfig.getInstance().tags.size(); i++) {
            menuNames.add(MomentsConfig.getInstance().tags.get(i).name);
        }
        popupWindow = new ListPopupWindow(getActivity(), menuNames, getResources().getColor(R.color.colorPrimary));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
            }
        });
        popupWindow.listener = new ListPopupWindow.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        };
        popupWindow.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);
        popupWindow.setWidth(DisplayUtils.dpToPx(getActivity(), 158));
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(rootLayout, Gravity.TOP | Gravity.RIGHT, DisplayUtils.dpToPx(getActivity(), 50), DisplayUtils.dpToPx(getActivity(), 68));
    }

    /**
     * Builds the same publish menu as the add-moment item in onOptionsItemSelected, with the same
     * direct path when no extra menus are configured.
     */
    private void showPublishPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        final ArrayList<String> menuNames = new ArrayList<>();
        menuNames.add(getString(R.string.string_publish_moment));
        for (int i = 0; i < MomentsConfig.getInstance().menus.size(); i++) {
            menuNames.add(MomentsConfig.getInstance().menus.get(i).name);
        }

        if (menuNames.size() == 1) {
            startMomentAdd();
            return;
        }

        popupWindow = new ListPopupWindow(getActivity(), menuNames, getResources().getColor(R.color.colorPrimary));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
            }
        });
        popupWindow.listener = new ListPopupWindow.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                popupWindow.dismiss();
                popupWindow = null;
                if (position == 0) {
                    // 此为发布新的动态
                    startMomentAdd();
                    return;
                }
                // Any other entry opens the web page configured for that menu.
                MomentWebViewActivity.open(getActivity(), MomentsConfig.getInstance().menus.get(position - 1).url);
            }
        };
        popupWindow.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);
        popupWindow.setWidth(DisplayUtils.dpToPx(getActivity(), 158));
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(rootLayout, Gravity.TOP | Gravity.RIGHT, DisplayUtils.dpToPx(getActivity(), 3), DisplayUtils.dpToPx(getActivity(), 68));
    }

    public final void startMomentAdd() {
        Intent intent = new Intent(getActivity(), MomentAddActivity.class);
        if (tag != null) {
            // Uses the same momentsTagId extra that onCreateView reads, so the add screen receives
            // the tag this list is filtered by.
            intent.putExtra("momentsTagId", tag.id);
        }
        getActivity().startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Options menu is enabled first; single-moment mode turns it off again further down.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // cameraUri is saved in onSaveInstanceState, so a fragment recreated while the camera
            // or crop screen was in front still knows where the image went.
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
        View view = inflater.inflate(R.layout.fragment_moments, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        commentBackLayout = (FrameLayout) view.findViewById(R.id.layout_comment_back);
        rootLayout = (FrameLayout) view.findViewById(R.id.layout_root);
        listAreaLayout = (FrameLayout) view.findViewById(R.id.layout_list_area);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe);
        topImageView = (ImageView) view.findViewById(R.id.image_view_top);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light, android.R.color.holo_green_light,
                android.R.color.holo_red_light);
        // 设置刷新控件的位置
        swipeRefreshLayout.setProgressViewEndTarget(true, DisplayUtils.dpToPx(getActivity(), 100));
        // Detects the soft keyboard from the root layout shrinking, and only while comment input
        // is open. Example: baseline 1800 px and current height 1000 px give 800 px. At a density
        // of 3 that is about 266 dp, which is at least 200, so the faces panel is told about 800
        // px and the list scrolls to the reply target.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (commentFragment == null) {
                    return;
                }
                if (rootHeight == 0) {
                    rootHeight = rootLayout.getHeight();
                }

                int keyboardHeight2 = rootHeight - (rootLayout.getHeight());
                int keyboard = DisplayUtils.pxToDp(getActivity(), keyboardHeight2);

                new StringBuilder("layoutRoot height = ").append(keyboard).append("db");
                if (keyboard >= 200) {
                    // 输入法显示
                    commentFragment.setFacesShown(true, keyboardHeight2);
                    // Layout passes repeat while the keyboard stays the same height. Scrolling
                    // only on a new height stops the list from being re-positioned on every pass.
                    if (keyboardHeight != keyboard) {
                        keyboardHeight = keyboard;
                        scrollToReply();
                    }
                } else {
                    // 输入法隐藏
                    keyboardHeight = 0;
                    commentFragment.setFacesShown(false, 0);
                    // With the keyboard gone, the list area goes back to filling its parent.
                    listAreaLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        });

        if (getActivity().getIntent().hasExtra("momentOpenId")) {
            openId = getActivity().getIntent().getStringExtra("momentOpenId");
        } else {
            openId = null;
        }
        // Loads the single moment from MomentsManager and passes it, wrapped in a one-element
        // list, to syncStatus.
        if (getActivity().getIntent().hasExtra("momentUUID")) {
            String UUID = getActivity().getIntent().getStringExtra("momentUUID");
            openedMoment = MomentsManager.getInstance().getMoment(openId, UUID);
            ArrayList<Moment> moments = new ArrayList<>();
            moments.add(openedMoment);
            MomentsManager.getInstance().syncStatus(openId, moments, null);
        }

        if (getActivity().getIntent().hasExtra("momentsTagId")) {
            // The -1 default is only a fallback, since this branch runs only when the extra is
            // present.
            long tagId = getActivity().getIntent().getLongExtra("momentsTagId", -1);
            tag = MomentsConfig.getInstance().getTag(tagId);
        } else {
            tag = null;
        }
        // The presenter may already be bound from newInstance with a null tag; it gets the tag
        // read from the intent here.
        if (presenter != null) {
            presenter.setModel(tag);
        }

        // Feed mode: the header view becomes list position 0. Every adapter position p therefore
        // sits at list position p + 1, which scrollToReply and onMomentLongClick account for.
        if (openedMoment == null) {
            headerView = new MomentsHeaderView(getActivity());
            headerView.setOpenId(openId);
            headerView.setHideCover(hideCover);
            headerView.setOnClickCoverListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCoverMenu();
                }
            });
            listView.addHeaderView(headerView);
            commentBackLayout.setOnTouchListener(this);
            if (!hideCover) {
                // Forwards scroll events to the optional scrollListener. It also stamps
                // lastScrollTime in nanoseconds, which onAttachmentLongClick compares against.
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                        if (scrollListener != null) {
                            scrollListener.onScrollStateChanged(absListView, i);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                        if (scrollListener != null) {
                            scrollListener.onScroll(absListView, i, i1, i2);
                        }
                        VideoFrameCache.markAccessed();
                        lastScrollTime = System.nanoTime();
                    }
                });
            } else {
                topImageView.setVisibility(View.GONE);
            }
        } else {
            // 设置下拉刷新不可用
            setHasOptionsMenu(false);
            swipeRefreshLayout.setEnabled(false);
            topImageView.setVisibility(View.GONE);
        }
        // The adapter is built after openedMoment is read, because its constructor seeds the list
        // with that moment.
        if (adapter == null) {
            adapter = new MomentsAdapter();
            listView.setAdapter(adapter);
        }
        return view;
    }

    /**
     * Optional extra scroll listener, set only through setScrollListener and invoked only in feed
     * mode with the cover shown.
     */
    AbsListView.OnScrollListener scrollListener;

    /**
     * Places the row so the reply target ends just above the input and faces panel. Example: list
     * height 1500, faces 600, input 120 and target y 400 give an offset of 380, so the target's
     * bottom lands at 780, which equals 1500 - 600 - 120. The row passed is getIndex() + 1 to skip
     * the header.
     */
    public final void scrollToReply() {
        if (commentFragment == null) {
            return;
        }
        getClass().getName();
        new StringBuilder("listView Height = ").append(listView.getHeight());
        Logger2.rotate();
        final int y;

        // With no reply view the target is the moment's own reply area plus 2 dp. Otherwise it is
        // the bottom of the tapped comment view, measured below the reply area and praise area,
        // plus 12 dp.
        if (replyView == null) {
            // 证明回复的这条动态
            y = momentView.getReplyAreaPosition() + DisplayUtils.dpToPx(getActivity(), 2);
        } else {
            y = momentView.getReplyAreaTop() + momentView.getPraiseAreaHeight() + (replyView.getTop() + replyView.getHeight()) + DisplayUtils.dpToPx(getActivity(), 12);
        }
        int offset = listView.getHeight() -
                commentFragment.getFacesHeight() -
                y -
                commentFragment.inputArea.getHeight();
        listView.setSelectionFromTop(momentView.getIndex() + 1, offset);
    }

    private void setScrollListener(AbsListView.OnScrollListener l) {
        scrollListener = l;
    }

    /**
     * Null in single-moment mode, so every use is guarded.
     */
    MomentsHeaderView headerView;

    /**
     * Reached through MomentsCameraPermissions.requestCamera once the camera permission is
     * granted.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    final void openCamera() {
        String img_name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        File outputFile = FileManager.getInstance().getCameraImageFile(img_name, ".jpg");
        if (Build.VERSION.SDK_INT >= 24) {
            cameraUri = FileProvider.getUriForFile(getContext(), UriUtil.getPackageName(getContext()) + ".fileprovider", outputFile);
        } else {
            cameraUri = Uri.fromFile(outputFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // The camera writes to cameraUri through EXTRA_OUTPUT. onActivityResult handles request
        // code 10000 and falls back to cameraUri when no data comes back.
        startActivityForResult(intent, 10000);
    }


    private void showCoverMenu() {
        ActionSheet.c createBuilder = ActionSheet.a(getActivity(), getChildFragmentManager());
        createBuilder.a = getString(R.string.string_cancel);
        createBuilder.b = new String[]{getString(R.string.string_add_image_from_lib), getString(R.string.string_add_image_from_camera), getString(R.string.string_delete_custom_cover)};
        createBuilder.c = true;
        // Index 0 starts a gallery pick handled as request 10002. Index 1 goes through the camera
        // permission flow. Index 2 stores an empty cover file path and redraws the header.
        createBuilder.d = new ActionSheet.a_2() {
            @Override
            public void a() {
                actionSheet = null;
            }

            @Override
            public void a(int index) {
                actionSheet = null;
                if (index == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 10002);
                } else if (index == 1) {
                    MomentsCameraPermissions.requestCamera(MomentsFragment.this);
                } else if (index == 2) {
                    MomentsConfig.getInstance().setCoverFile("");
                    headerView.refreshCover();
                }
            }
        };
        actionSheet = createBuilder.a();
    }

    /**
     * Two-stage flow. A camera (10000) or gallery (10002) result goes to startCrop, and the crop
     * result is then decoded, rotated and uploaded. Any result other than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 10000 || requestCode == 10002) {
            Uri originalUri;
            // With no data URI the image is the camera output in cameraUri. The field is cleared
            // here because startCrop reassigns it to the crop destination.
            if (data == null || data.getData() == null) {
                originalUri = cameraUri;
                cameraUri = null;
            } else {
                originalUri = data.getData();
                // Gallery picks must resolve to a file path, which startCrop needs for EXIF
                // reading. When the path cannot be resolved, a toast is shown and the flow stops.
                String path = UriUtil.getFilePath(getActivity(), originalUri);
                if (path == null) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.string_cannot_open_file), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            startCrop(originalUri);
        }

        // cameraUri now holds the crop output that startCrop created, so the cropped image is read
        // from there.
        if (requestCode == Crop.REQUEST_CROP && cameraUri != null) {
            String file_path = UriUtil.getFilePath(getActivity().getApplicationContext(), cameraUri);
            Bitmap originalBmp = BitmapUtil.decodeSampledBitmap(file_path, getActivity().getApplicationContext());
            // Rotates by the EXIF angle so the uploaded cover is upright. createBitmap with
            // filtering builds a new bitmap from the rotation matrix.
            int orientation = BitmapUtil.getExifRotation(file_path);
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                int w = originalBmp.getWidth();
                int h = originalBmp.getHeight();
                matrix.setRotate(orientation);
                originalBmp = Bitmap.createBitmap(originalBmp, 0, 0, w, h, matrix, true);
            }
            if (originalBmp != null) {
                new UploadCover(originalBmp).execute();
            }
        }
    }

    /**
     * Runs the same decode, rotate and upload chain as the crop branch, but on the given URI
     * without cropping. A null URI or a failed decode leaves it as a no-op.
     */
    private void processPickedImage(Uri uri) {
        if (uri == null) {
            return;
        }
        String file_path = UriUtil.getFilePath(getActivity().getApplicationContext(), uri);
        Bitmap originalBmp = BitmapUtil.decodeSampledBitmap(file_path, getActivity().getApplicationContext());
        int orientation = BitmapUtil.getExifRotation(file_path);
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            int w = originalBmp.getWidth();
            int h = originalBmp.getHeight();
            matrix.setRotate(orientation);
            originalBmp = Bitmap.createBitmap(originalBmp, 0, 0, w, h, matrix, true);
        }
        if (originalBmp == null) {
            return;
        }
        new UploadCover(originalBmp).execute();
    }

    private void startCrop(Uri source) {
        Uri input = source;
        String img_path = UriUtil.getFilePath(getActivity().getApplicationContext(), source);
        int rate = BitmapUtil.getExifRotation(img_path);
        // When EXIF says the image is rotated, an upright copy is inserted into MediaStore and
        // cropped instead of the original.
        if (rate != 0) {
            // 先进行旋转到应有角度
            Bitmap originalBmp = BitmapUtil.decodeSampledBitmap(img_path, getActivity().getApplicationContext());
            Matrix matrix = new Matrix();
            int w = originalBmp.getWidth();
            int h = originalBmp.getHeight();
            matrix.setRotate(rate);
            originalBmp = Bitmap.createBitmap(originalBmp, 0, 0, w, h, matrix, true);
            Uri newUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), originalBmp, null, null));
            input = newUri;
        }
        String img_name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        img_name += "_crop";
        // Creates an empty MediaStore image titled with the timestamp plus "_crop" and keeps its
        // URI in cameraUri as the crop destination.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, img_name);
        cameraUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        // Starting the crop with this fragment sends the result back here as Crop.REQUEST_CROP.
        Crop.of(input, cameraUri).asSquare().withAspect(1280, 960).withMaxSize(1280, 960).start(getActivity(), this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (commentFragment == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            String content = commentFragment.editText.getText().toString();
            // Non-blank text gets a confirm dialog before it is thrown away; blank text closes the
            // input at once. The down event is consumed either way, so the tap does not reach the
            // list.
            if (content != null && content.trim().length() > 0) {
                // 需要询问是否确定退出
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(null);
                alertDialog.setMessage(getString(R.string.string_confirm_cancel_add_moment));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideCommentInput();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();
            } else {
                hideCommentInput();
            }
            return true;
        }
        return false;
    }

    /**
     * Comment input takes priority over an open action sheet. Returns true when the back key was
     * consumed.
     */
    private boolean handleBackKey(int keyCode) {
        if (commentFragment != null && KeyEvent.KEYCODE_BACK == keyCode) {
            hideCommentInput();
            return true;
        }
        if (actionSheet != null && KeyEvent.KEYCODE_BACK == keyCode) {
            actionSheet.a();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The initial refresh runs only on the first start and only in feed mode. Later starts
        // just ask for moments newer than the top row.
        if (firstLoad) {
            if (openedMoment == null) {
                // 首次加载时刷新动态
                presenter.refreshMoments(openId);
            }
            firstLoad = false;
        }
        // 请求更多的动态
        if (adapter != null) {
            adapter.requestMoreMoments();
        }
        presenter.showUrl(openId);
        VideoFrameCache.purgeReleasedRefs();
        if (headerView != null) {
            headerView.updateAlerts();
        }
    }

    @Override
    public final void showMoments(List<Moment> moments) {
        if (moments == null) {
            return;
        }
        // In single-moment mode the list must keep only the opened moment, so presenter batches
        // are ignored.
        if (openedMoment != null) {
            return;
        }
        if (adapter == null) {
            adapter = new MomentsAdapter();
        }
        // Merging happens even before the view exists. The redraw waits until listView is set.
        adapter.addMoments(moments);
        if (listView != null) {
            adapter.notifyDataSetChanged();
            adapter.markInitialized();
        }
        if (headerView != null) {
            headerView.updateAlerts();
        }
    }

    @Override
    public final void showMoment(Moment moment) {
        // Replaces the matching row, or removes it when the moment is dirty.
        if (adapter != null) {
            adapter.updateMoment(moment);
        }
    }

    @Override
    public int getHeaderViewHeight() {
        // Returns 0 in single-moment mode, which has no header.
        if (headerView == null) {
            return 0;
        }
        return headerView.getCoverHeight();
    }

    /**
     * True from setLoading(true) until a successful onLoadFinished. The footer reads it to show
     * the loading state while the list is still empty.
     */
    private boolean loading = false;
    /**
     * While true, the footer shows the loading state and does not ask hasMoreMoments, so no
     * further page load is scheduled. getView and setLoading(false) set it; onLoadFinished(false)
     * clears it.
     */
    private boolean loadFailed = false;

    /**
     * Turns off the pull-to-refresh spinner when it fires. Each caller resets it before
     * scheduling.
     */
    private DelayedTrigger refreshTask = new DelayedTrigger() {

        @Override
        protected void onTrigger() {
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    @Override
    public final void setLoading(boolean b) {
        if (b) {
            loading = true;
            refreshTask.reset();
            // Schedules the spinner to be cleared 5000 ms out. A successful onLoadFinished
            // reschedules it for 500 ms.
            refreshTask.schedule(5000);
        } else {
            loadFailed = true;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onLoadFinished(boolean successful, boolean isLatest) {
        // On success the footer is redrawn, the spinner is cleared after 500 ms, and a follow-up
        // request for newer moments is made.
        if (successful) {
            loading = false;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            refreshTask.reset();
            refreshTask.schedule(500);

            if (adapter != null) {
                adapter.requestMoreMoments();
            }
        } else {
            loadFailed = false;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onRefresh() {
        // This local loading shadows the field and does not change it. When the presenter reports
        // that no load was started, refreshTask is scheduled here to clear the spinner.
        boolean loading = presenter.loadMoreMoments(openId, adapter == null ? null : adapter.moments);
        if (!loading) {
            refreshTask.reset();
            refreshTask.schedule(500);
        }
    }

    /**
     * Same binding as setPresenter, including resending the current tag.
     */
    private void bindPresenter(MomentsContract.Presenter newPresenter) {
        presenter = newPresenter;
        presenter.setModel(tag);
    }

    private MomentView.MomentViewListener momentViewListener = new MomentView.MomentViewListener() {
        @Override
        public boolean onAttachmentLongClick() {
            // Returns true when the list scrolled within the last 50 ms. The nanosecond difference
            // is divided by 1e6 to get ms, so a scroll 30 ms ago gives 30, which is at most 50,
            // and returns true.
            getClass().getName();
            new StringBuilder("isScrolling time = ").append(Math.abs(System.nanoTime() - lastScrollTime) / 1000000f);
            Logger2.rotate();
            return Math.abs(System.nanoTime() - lastScrollTime) / 1000000f <= 50;
        }


        @Override
        public boolean onMomentLongClick(MomentView momentView) {
            // Visible range widened by one row on each side, compared against list positions,
            // which are the row index plus one for the header. Example: first 4 and last 9 give
            // 3..10, so a row with index 5 sits at 6 and returns true.
            int first_pos = listView.getFirstVisiblePosition() - 1;
            int last_pos = listView.getLastVisiblePosition() + 1;
            if (momentView.getIndex() + 1 >= first_pos && momentView.getIndex() + 1 <= last_pos) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onActionsClick(MomentView momentV, View targetView) {
            // Remembers the row so actionsListener acts on it. Entry 0 is praise or cancel praise
            // depending on isPraised, and entry 1 is comment.
            momentView = momentV;
            final ArrayList<String> items = new ArrayList<>();
            final ArrayList<Integer> icons = new ArrayList<>();
            items.add(getString(momentView.getMoment().isPraised() ? R.string.string_moment_cancel_praise : R.string.string_moment_praise));
            icons.add(R.drawable.ic_praise_grey);
            items.add(getString(R.string.string_moment_comment));
            icons.add(R.drawable.ic_textsms_grey);
            ActionsPopupWindow actionsPopupWindow = new ActionsPopupWindow(getActivity(), R.drawable.actions_popup_menu_background,
                    R.drawable.action_background, items, icons, getResources().getColor(R.color.colorActionsTinColor), getResources().getColor(R.color.colorActionsSplit));
            actionsPopupWindow.listener = actionsListener;
            actionsPopupWindow.setAnimationStyle(R.style.ActionsPopupAnimation);
            int[] location = new int[2];
            targetView.getLocationOnScreen(location);
            // Shows the popup to the left of the button and centered on it vertically. Example: a
            // 40 px button at (900, 500) with a 300 × 80 popup places the popup at (600, 480).
            actionsPopupWindow.showAtLocation(targetView, Gravity.TOP | Gravity.LEFT, location[0] - actionsPopupWindow.getWidth(), location[1] + targetView.getHeight() / 2 - actionsPopupWindow.getHeight() / 2);
        }

        @Override
        public void onCommentClick(MomentView momentV, final Comment comment, View contentV) {
            final MomentView momentView = momentV;
            final View clickedView = contentV;
            final UserInfo userInfo = comment.user;
            // A comment whose author openId equals the CommentManager accountId gets a delete
            // sheet. Any other comment starts a reply.
            if (userInfo.openId.equals(CommentManager.getInstance().accountId)) {
                ActionSheet.c createBuilder = ActionSheet.a(getActivity(), getChildFragmentManager());
                createBuilder.a = getString(R.string.string_cancel);
                createBuilder.b = new String[]{getString(R.string.string_delete)};
                createBuilder.c = true;
                createBuilder.d = new ActionSheet.a_2() {
                    @Override
                    public void a() {
                        actionSheet = null;
                    }

                    @Override
                    public void a(int index) {
                        actionSheet = null;
                        if (index == 0) {
                            presenter.removeComment(momentView.getMoment(), comment);
                            // Re-binds the row with its own moment so it redraws after the
                            // presenter removed the comment.
                            momentView.setMoment(momentView.getMoment());
                            return;
                        }
                    }
                };
                actionSheet = createBuilder.a();
                return;
            }
            // Reply state is stored before the input opens, so scrollToReply uses the tapped
            // comment view.
            replyView = clickedView;
            MomentsFragment.this.momentView = momentView;
            replyTarget = comment;
            showCommentInput(getString(R.string.string_reply_to) + userInfo.getName() + "");
        }

        @Override
        public void onDeleteClick(final MomentView momentView) {
            if (adapter == null) {
                return;
            }
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(null);
            alertDialog.setMessage(getString(R.string.string_confirm_delete_moment));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After confirmation, calls presenter.loadMoment with the moment and then
                    // drops its row from the adapter.
                    presenter.loadMoment(momentView.getMoment());
                    adapter.removeMoment(momentView.getMoment());
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.setIcon(android.R.drawable.ic_dialog_info);
            alertDialog.show();
        }

        @Override
        public void onCommentsClick(MomentView momentView) {
            MomentDetailActivity.start(getActivity(), momentView.getMoment());
        }
    };

    /**
     * System.nanoTime of the latest scroll event. It stays 0 unless the feed scroll listener is
     * installed.
     */
    private long lastScrollTime = 0;

    /**
     * Non-null exactly while comment input is open. The keyboard listener, onTouch, scrollToReply
     * and the panel callbacks all return early when it is null.
     */
    CommentFragment commentFragment;

    private CommentFragment.CommentListener commentListener = new CommentFragment.CommentListener() {
        @Override
        public void onInputChanged() {
            // The input area's height is part of the scroll offset, so any input change
            // re-positions the row.
            scrollToReply();
        }

        @Override
        public void onSend(String content) {
            // Content is encoded first. An empty or blank result is dropped and the input stays
            // open.
            String new_content = ContentCodec.encode(content);
            if (new_content == null || new_content.trim().length() <= 0) {
                return;
            }
            Comment comment = new Comment();
            comment.content = new_content;
            comment.createTime = new Date();
            comment.user = new UserInfo(MomentsManager.getInstance().getUserOpenId());
            // A reply copies the target comment's user and id; a top-level comment uses null and
            // 0.
            if (replyTarget != null) {
                comment.replyTo = replyTarget.user;
                comment.replyToId = replyTarget.id;
            } else {
                comment.replyTo = null;
                comment.replyToId = 0;
            }

            // Adds the comment through the presenter, redraws the row from its moment, then closes
            // the input.
            presenter.addComment(momentView.getMoment(), comment);
            momentView.setMoment(momentView.getMoment());
            hideCommentInput();
        }

        @Override
        public void onPanelHidden() {
            if (commentFragment == null) {
                return;
            }
            // Shrinks the list area by the faces panel height so the list ends above the panel.
            listAreaLayout.getLayoutParams().height = rootLayout.getHeight() - commentFragment.getFacesHeight();
        }

        @Override
        public void onPanelShown() {
            if (commentFragment == null) {
                return;
            }
            // The list area takes the full root height and the overlay becomes visible.
            commentBackLayout.setVisibility(View.VISIBLE);
            listAreaLayout.getLayoutParams().height = rootLayout.getHeight();
        }
    };

    private ActionsPopupWindow.OnActionListener actionsListener = new ActionsPopupWindow.OnActionListener() {
        @Override
        public void onAction(int index) {
            // Indexes follow the order of the items built in onActionsClick.
            if (index == 0) {
                // 点赞或取消点赞
                presenter.toggleLike(momentView.getMoment());
                momentView.setMoment(momentView.getMoment());
            } else if (index == 1) {
                // 回复
                replyView = null;
                replyTarget = null;
                showCommentInput(getString(R.string.string_write_comment));
            }

        }
    };

    public final void showCommentInput(String hint) {
        if (MomentsSdk.getInstance().callback != null) {
            MomentsSdk.getInstance();
        }
        // If input is already open, the panel is shown again; the new hint is not applied to the
        // existing input.
        if (commentFragment != null) {
            commentFragment.onPanelShown();
            commentBackLayout.setVisibility(View.VISIBLE);
            return;
        }
        commentFragment = new CommentFragment(hint);
        // The listener is set before the commit so the child's callbacks reach this fragment from
        // the start.
        commentFragment.listener = commentListener;
        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction().replace(R.id.layout_comment, commentFragment).commit();
        commentBackLayout.setVisibility(View.VISIBLE);
        // Runs the transaction at once so the child is attached before any later scrollToReply
        // reads its views.
        fm.executePendingTransactions();
    }

    public final void hideCommentInput() {
        if (MomentsSdk.getInstance().callback != null) {
            MomentsSdk.getInstance();
        }
        // The overlay is hidden even when no input is open.
        commentBackLayout.setVisibility(View.GONE);
        if (commentFragment == null) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        // The child is told its panel is hidden before it is removed. The field is then nulled,
        // which turns off the keyboard tracking and overlay handling.
        commentFragment.onPanelHidden();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.remove(commentFragment);
        fragmentTransaction.commit();
        commentFragment = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to MomentsCameraPermissions, which routes it to openCamera or to the
        // rationale and denied dialogs.
        MomentsCameraPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @permissions.dispatcher.OnShowRationale(Manifest.permission.CAMERA)
    private void showCameraRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog cannot be cancelled, so the user must pick cancel or retry; retry requests
        // the camera permission again.
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage("您必须允许本应用访问摄像,否则本功能将无法正常运行");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MomentsCameraPermissions.requestCamera(MomentsFragment.this);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @permissions.dispatcher.OnPermissionDenied(Manifest.permission.CAMERA)
    private void showCameraDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage("摄像头权限被禁止,本功能将无法正常运行，请前往设置界面打开相关权限");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 打开本应用的系统设置页
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens this app's system details page through a package: URI so the permission
                // can be enabled there.
                intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                startActivity(intent);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Holds the camera output first and the crop destination after startCrop. It is saved and
     * restored across fragment recreation.
     */
    private Uri cameraUri = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }

    // 上传裁剪后的封面图片
    private final class UploadCover extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;

        UploadCover(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MomentsManager.getInstance().uploadUserCover(bitmap);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (headerView != null) {
                headerView.refreshCover();
            }
        }
    }

    /**
     * Rows are the moments followed by one footer in feed mode, or just the opened moment in
     * single-moment mode. View types: 0 footer, 1 text, 2 single image, 3 several images, 4 video,
     * 5 link, six in total.
     */
    final class MomentsAdapter extends BaseAdapter {
        /**
         * Records which divider was applied last, 1 for transparent and 2 for the split line, so
         * getCount calls setDivider only on a change. The initial resource id matches neither, so
         * the first getCount always applies one.
         */
        private int dividerState = R.color.colorSplitLine;
        /**
         * Kept newest first by status after each addMoments. requestMoreMoments reads index 0 as
         * the newest.
         */
        List<Moment> moments = new ArrayList<>();
        /**
         * Last footer view bound in getView. footerTask writes the "no more" state into it.
         */
        FooterView footerView;

        private boolean initialized = false;

        /**
         * Shows the "no more moments" state. It checks getActivity because it may fire after the
         * fragment has detached.
         */
        DelayedTrigger footerTask = new DelayedTrigger() {
            @Override
            protected void onTrigger() {
                if (footerView != null && getActivity() != null) {
                    footerView.setProgressBarVisible(false);
                    footerView.setTitle(getResources().getString(R.string.no_more_moments));
                }
            }
        };
        DelayedTrigger loadMoreTask;
        /**
         * The row id of the oldest moment shown, set as the footer is laid out: loadMoreTask loads
         * the page below it when it fires.
         */
        long earliest;

        /**
         * In single-moment mode the list is seeded with the opened moment, so openedMoment must
         * already be set when this runs.
         */
        public MomentsAdapter() {
            super();
            markInitialized();
            if (openedMoment != null) {
                moments.add(openedMoment);
            }
        }

        public final void markInitialized() {
            if (initialized) {
                return;
            }
            initialized = true;
        }

        private void updateMoment(Moment moment) {
            // A dirty moment is removed instead of updated. A match is found by cursorId when both
            // are nonzero, otherwise by uniqueId. No match leaves the list unchanged apart from
            // the redraw.
            if (moment.dirty) {
                removeMoment(moment);
                return;
            }
            for (int i = 0; i < moments.size(); ++i) {
                Moment s_moment = moments.get(i);
                if (s_moment.cursorId != 0 && moment.cursorId != 0 && s_moment.cursorId == moment.cursorId) {
                    // An update without a local row id (status) keeps the old one, so the row keeps its place
                    // in the newest-first order.
                    if (moment.status <= 0) {
                        // Example: an existing row with status 42 updated by a moment with status
                        // 0 keeps 42.
                        moment.status = s_moment.status;
                    }
                    moments.set(i, moment);
                    break;
                } else if (s_moment.uniqueId != null && moment.uniqueId != null && s_moment.uniqueId.equals(moment.uniqueId)) {
                    if (moment.status <= 0) {
                        moment.status = s_moment.status;
                    }
                    moments.set(i, moment);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        public final void removeMoment(Moment moment) {
            // Uses the same matching rule as updateMoment and removes only the first match.
            for (int i = 0; i < moments.size(); ++i) {
                Moment s_moment = moments.get(i);
                if (s_moment.cursorId != 0 && moment.cursorId != 0 && s_moment.cursorId == moment.cursorId) {
                    moments.remove(i);
                    break;
                } else if (s_moment.uniqueId != null && moment.uniqueId != null && s_moment.uniqueId.equals(moment.uniqueId)) {
                    moments.remove(i);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        private void addMoments(List<Moment> mList) {
            if (mList.size() == 0) {
                return;
            }
            // Each incoming moment is skipped if any stored moment matches it by cursorId or
            // uniqueId. Example: stored [10, 8] and incoming [9, a duplicate of 8] end as [10, 9,
            // 8] after the sort.
            for (int i = 0; i < mList.size(); ++i) {
                Moment moment = mList.get(i);
                boolean exits = false;
                for (int j = 0; j < moments.size(); ++j) {
                    Moment s_moment = moments.get(j);
                    if (s_moment.cursorId != 0 && moment.cursorId != 0 && s_moment.cursorId == moment.cursorId) {
                        exits = true;
                        break;
                    } else if (s_moment.uniqueId != null && moment.uniqueId != null && s_moment.uniqueId.equals(moment.uniqueId)) {
                        exits = true;
                        break;
                    }
                }
                if (!exits) {
                    moments.add(moment);
                }
            }
            // Sorted newest first by the local row id (status), the key the database pages by.
            // moments.get(0) is therefore the newest, which
            // requestMoreMoments relies on.
            Collections.sort(moments, new Comparator<Moment>() {
                @Override
                public int compare(Moment lhs, Moment rhs) {
                    // The arguments are swapped in Long.compare, which gives descending order.
                    return Long.compare(rhs.status, lhs.status);
                }
            });
        }

        @Override
        public final int getItemViewType(int position) {
            // Only feed mode has a footer, and it takes the last position.
            if (openedMoment == null && position == getCount() - 1) {
                return 0;
            }
            Moment moment = moments.get(position);
            switch (moment.attachmentType) {
                case NONE:
                    return 1;
                case IMAGE:
                    // A single image and several images use different layouts, so they get
                    // separate view types.
                    if (moment.getAttachments().size() == 1) {
                        return 2;
                    } else {
                        return 3;
                    }
                case VIDEO:
                    return 4;
                case LINK:
                    return 5;
                default:
                    return 1;
            }
        }

        @Override
        public final int getViewTypeCount() {
            return 6;
        }


        @Override
        public final int getCount() {
            // Moments plus one footer in feed mode, or exactly the moments in single-moment mode.
            // A feed with no moments has a count of 1, showing only the footer, and uses a
            // transparent divider.
            int count = moments.size() + 1;
            if (openedMoment != null) {
                count -= 1;
                if (dividerState != 1) {
                    listView.setDivider(getResources().getDrawable(R.color.transparent));
                    listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.view_split_line_size));
                    dividerState = 1;
                }
            } else {
                if (count == 1) {
                    if (dividerState != 1) {
                        listView.setDivider(getResources().getDrawable(R.color.transparent));
                        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.view_split_line_size));
                        dividerState = 1;
                    }
                } else {
                    if (dividerState != 2) {
                        listView.setDivider(getResources().getDrawable(R.color.colorSplitLine));
                        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.view_split_line_size));
                        dividerState = 2;
                    }
                }
            }
            return count;
        }

        @Override
        public final Object getItem(int position) {
            return moments.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            int type = getItemViewType(position);
            // The footer is rebuilt on every bind. It works out the lowest status shown, then
            // shows loading, schedules an older page, or shows "no more".
            if (type == 0) {
                View v = convertView;
                if (v == null) {
                    v = new FooterView(getActivity());
                }
                footerView = (FooterView) v;
                // 确定最早的时间
                earliest = Long.MAX_VALUE;
                // Long.MAX_VALUE stays when the list is empty, so hasMoreMoments then gets that as
                // the earliest row id.
                for (int i = 0; i < moments.size(); ++i) {
                    Moment moment = moments.get(i);
                    if (moment.status < earliest) {
                        earliest = moment.status;
                    }
                }
                // First load still running with nothing to show yet.
                if (loading && moments.size() == 0) {
                    footerTask.reset();
                    footerView.setProgressBarVisible(true);
                    footerView.setTitle(getResources().getString(R.string.loading_moments));
                } else {
                    if (loadFailed) {
                        footerTask.reset();
                        footerView.setProgressBarVisible(true);
                        footerView.setTitle(getResources().getString(R.string.loading_moments));
                    } else {
                        // When more exist, loadFailed is set so further footer binds skip this
                        // check until it is cleared. loadMomentsBefore is scheduled 500 ms out.
                        boolean hasMore = presenter.hasMoreMoments(openId, earliest);
                        if (hasMore) {
                            footerTask.reset();
                            footerView.setProgressBarVisible(true);
                            footerView.setTitle(getResources().getString(R.string.loading_moments));
                            loadFailed = true;
                            if (loadMoreTask == null) {
                                loadMoreTask = new DelayedTrigger() {
                                    @Override
                                    protected void onTrigger() {
                                        // Reads the earliest field when it fires, so it uses the
                                        // value from the latest footer bind.
                                        presenter.loadMomentsBefore(openId, earliest);
                                    }
                                };
                            }
                            loadMoreTask.reset();
                            loadMoreTask.schedule(500);
                        } else {
                            // Nothing older exists, so the footer switches to "no more" after 500
                            // ms.
                            footerTask.schedule(500);
                        }
                    }
                }
                return v;
            }

            MomentView momentView;
            // getItemViewType keeps the footer on type 0, so a recycled view for the other types
            // is always a MomentView.
            if (convertView == null) {
                momentView = new MomentView(getActivity());
            } else {
                momentView = (MomentView) convertView;
            }
            Moment moment = moments.get(position);
            momentView.setOnMomentViewEvent(momentViewListener);

            // Rows are rebound with this fragment's listener and mode on every bind. The index is
            // the adapter position, without the header offset.
            momentView.setDetailMode(openedMoment != null);
            momentView.setMoment(moment);
            momentView.setIndex(position);
            // Each positive cursorId is passed to MomentsConfig.setMaxMomentCursor as its row is
            // drawn.
            if (moment.cursorId > 0) {
                MomentsConfig.getInstance().setMaxMomentCursor(moment.cursorId);
            }

            return momentView;
        }

        public final void requestMoreMoments() {
            final long since;
            // An empty list asks from 0. Otherwise it asks from the status of the top row, which
            // is the newest because of the sort in addMoments.
            if (moments.size() == 0) {
                since = 0;
            } else {
                since = moments.get(0).status;
            }

            // A new trigger is built per call with since captured at call time, so each call
            // schedules its own load.
            DelayedTrigger trigger = new DelayedTrigger() {
                @Override
                protected void onTrigger() {
                    presenter.loadMomentsAfter(openId, since);
                }
            };
            trigger.schedule(500); // delayed by 500ms
        }

        /**
         * Creates loadMoreTask if absent, then resets it and schedules it 500 ms out, like the
         * footer path in getView.
         */
        private void scheduleLoadMore(long earliest) {
            if (loadMoreTask == null) {
                final long ea = earliest;
                loadMoreTask = new DelayedTrigger() {
                    @Override
                    protected void onTrigger() {
                        presenter.loadMomentsBefore(openId, ea);
                    }
                };
            }
            loadMoreTask.reset();
            loadMoreTask.schedule(500);
        }
    }

}
