/*
 * Shows one Moment in an inflated layout: the writer header, text, time, tags, owner-only marks,
 * location, sync state, praise and comments, and one attachment child chosen by attachment type.
 * Taps on moment-level controls go to the MomentViewListener set through setOnMomentViewEvent.
 * Taps on the avatar, location, link and images go to the SDK-wide MomentsSdk listener when one
 * exists. setDetailMode and setAllCommentsMode only take effect on the next setMoment, so call
 * them before binding. setMoment can be called again on the same view: it keeps an attachment
 * child of the same kind and rebinds it, and replaces a child of another kind.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.store.ApiHelper;
import com.dalvinor.momentslibrary.moments.store.MomentsConfig;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Comment2;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.model.Visibility;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.view_presenter.momentWebView.MomentWebViewActivity;
import com.dalvinor.momentslibrary.utils.DateUtil;

import java.util.ArrayList;

public class MomentView extends LinearLayout {
    /**
     * Returns the bottom edge of the lowest visible block under the moment, measured against that
     * block's parent. This is the comments layout when it is shown, otherwise the actions row. For
     * example, comments with top 300 and height 120 give 420. The result is zero until the view
     * has been laid out.
     */
    public int getReplyAreaPosition() {
        if (commentsLayout.getVisibility() == View.VISIBLE) {
            return commentsLayout.getTop() + commentsLayout.getHeight();
        } else {
            return actionsLayout.getTop() + actionsLayout.getHeight();
        }
    }

    /**
     * Top edge for the same block that getReplyAreaPosition picks, so a caller can take position
     * minus top as the height of the reply area.
     */
    public int getReplyAreaTop() {
        if (commentsLayout.getVisibility() == View.VISIBLE) {
            return commentsLayout.getTop();
        } else {
            return actionsLayout.getTop();
        }
    }

    /**
     * Hidden or gone praise counts as 0, so callers never add the height of an empty row.
     */
    public int getPraiseAreaHeight() {
        if (praiseText.getVisibility() == View.VISIBLE) {
            return praiseText.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * The owner sets this position; this view never reads or changes it on its own.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Read only in setMoment, where it hides the delete text.
     */
    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
    }

    /**
     * setMoment also reads this flag: it skips the new-comment check and hides the inline list.
     * The actions icon changes at once and becomes INVISIBLE, not GONE, so it keeps its space in
     * the row.
     */
    public void setAllCommentsMode(boolean allCommentsMode) {
        this.allCommentsMode = allCommentsMode;
        actionsImage.setVisibility(allCommentsMode ? INVISIBLE : VISIBLE);
    }

    /**
     * Receives moment-level events. Each view-taking method gets this MomentView, so one listener
     * can serve many rows. The two boolean methods return whatever the item event callbacks pass
     * back to their source.
     */
    public interface MomentViewListener {
        void onActionsClick(MomentView momentView, View v);

        void onDeleteClick(MomentView momentView);

        void onCommentsClick(MomentView momentView);

        boolean onMomentLongClick(MomentView momentView);

        boolean onAttachmentLongClick();

        void onCommentClick(MomentView momentView, Comment comment, View v);
    }

    /**
     * Only one listener is kept. A later call replaces it, and null silences the forwarding
     * callbacks, which all check for it.
     */
    public void setOnMomentViewEvent(MomentViewListener listener) {
        this.listener = listener;
    }

    private MomentViewListener listener;
    /**
     * Set by setMoment. The avatar, location and image callbacks return early while it is null.
     */
    private Moment moment;
    private boolean allCommentsMode = false;
    private boolean detailMode = false;
    private RelativeLayout headerLayout, actionsLayout;
    private LinearLayout commentsLayout;
    private FrameLayout attachmentLayout;
    private LinearLayout contentLayout;

    private UserImageView headerImage;
    private CollapsibleTextLabel descriptionLabel;
    private TextView writerNameText;
    private TextView writerTitleText;
    private TextView timeText;
    private TextView tagsText;
    private TextView deleteText;
    private TextView locationText;
    private ImageView visibilityImage, syncFailImage;
    private ImageView actionsImage;
    private PraiseTextView praiseText;
    private CommentsView commentsView;
    /**
     * Current child of attachmentLayout. It is null, the inflated imageGrid, or a view that
     * setMoment created. Only created views are ever removed.
     */
    private ViewGroup attachmentView;
    private AttachmentImageGridView imageGrid;
    private int index;

    // comments listener
    private CommentsView.OnCommentClickListener commentsListener = new CommentsView.OnCommentClickListener() {
        // Passes a single comment tap on, together with the view that was tapped.
        @Override
        public void onCommentClick(Comment comment, View v) {
            if (listener != null)
                listener.onCommentClick(MomentView.this, comment, v);
        }

        // A tap on "more" is reported the same way as a request to open all comments.
        @Override
        public void onMoreClick() {
            if (listener != null) {
                listener.onCommentsClick(MomentView.this);
            }
        }
    };

    // actions and delete click event
    private OnClickListener actionsClickListener = new OnClickListener() {
        // One listener serves both the actions icon and the delete text. An identity check on the
        // clicked view picks the callback, and clicks from any other view do nothing.
        @Override
        public void onClick(View v) {
            if (v == actionsImage) {
                if (listener != null) {
                    listener.onActionsClick(MomentView.this, v);
                }
            } else if (v == deleteText) {
                if (listener != null) {
                    listener.onDeleteClick(MomentView.this);
                }
            }
        }
    };

    /**
     * Registered on both the avatar and the writer name. It passes the Activity only when the
     * context is one, and null otherwise.
     */
    private OnClickListener headerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moment == null)
                return;

            if (MomentsSdk.getInstance().listener != null)
                MomentsSdk.getInstance().listener.showUser(
                        getContext() instanceof Activity ? (Activity) getContext() : null, moment.user);
        }
    };

    /**
     * Passes moment.geo on. The location text is shown only when geo is non-null, so a tap
     * normally carries a real location.
     */
    private OnClickListener locationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moment == null)
                return;

            if (MomentsSdk.getInstance().listener != null)
                MomentsSdk.getInstance().listener.showLocation(
                        getContext() instanceof Activity ? (Activity) getContext() : null, moment.geo);
        }
    };

    /**
     * Attached once, when each AttachmentLinkView is created. It reads the link from the clicked
     * view rather than from moment, so a reused link view opens whatever link it holds now.
     */
    private OnClickListener linkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof AttachmentLinkView) {
                AttachmentLinkView linkView = (AttachmentLinkView) v;
                // without a moment or host listener the link opens in the built-in web view
                if (moment != null && MomentsSdk.getInstance().listener != null)
                    MomentsSdk.getInstance().listener.openLink(
                            getContext() instanceof Activity ? (Activity) getContext() : null, linkView.getLink());
                else
                    MomentWebViewActivity.launchWithUrl(getContext() instanceof Activity ? (Activity) getContext() : null,
                            linkView.getLink().url);
            }
        }
    };

    /**
     * Builds two parallel lists, download URLs and local file paths, with one entry per attachment
     * in attachment order. It passes the tapped position so the viewer opens on that image. For
     * example, tapping the second of three images sends lists of size 3 and position 1.
     */
    private AttachmentImageGridView.OnImageClickListener imageClickListener = new AttachmentImageGridView.OnImageClickListener() {
        @Override
        public void onImageClick(int position) {
            if (moment == null)
                return;

            if (MomentsSdk.getInstance().listener != null) {
                ArrayList<String> photoUrls = new ArrayList<>();
                ArrayList<String> attachments = new ArrayList<>();
                // Every attachment is cast to ImageAttachment. The grid is only made visible in
                // the IMAGE branch of setMoment.
                for (int i = 0; i < moment.getAttachments().size(); i++) {
                    ImageAttachment ia = (ImageAttachment) moment.getAttachments().get(i);
                    photoUrls.add(ApiHelper.getInstance().getDownloadUrl(ia.id));
                    attachments.add(ia.getLocalUri().getPath());
                }
                MomentsSdk.getInstance().listener.showImages(
                        getContext() instanceof Activity ? (Activity) getContext() : null, photoUrls, attachments, position);
            }
        }
    };

    /**
     * Does the same hand-off as the grid listener, but for a single image. The lists hold one
     * entry and the start position is always 0.
     */
    private OnClickListener singleImageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a MomentsImageView carries the image attachment to show.
            if (!(v instanceof MomentsImageView)) {
                return;
            }

            if (moment == null)
                return;

            if (MomentsSdk.getInstance().listener != null) {
                ArrayList<String> photoUrls = new ArrayList<>();
                ArrayList<String> attachments = new ArrayList<>();
                MomentsImageView mv = (MomentsImageView) v;
                photoUrls.add(ApiHelper.getInstance().getDownloadUrl(mv.getImage().id));
                attachments.add(mv.getImage().getLocalUri().getPath());
                MomentsSdk.getInstance().listener.showImages(
                        getContext() instanceof Activity ? (Activity) getContext() : null, photoUrls, attachments, 0);
            }
        }
    };

    /**
     * Given to the single image, grid and video children. A long click asks the moment listener. A
     * plain click is forwarded to onAttachmentLongClick. Both return false when no listener is
     * set.
     */
    private ItemEventListener itemEventListener = new ItemEventListener() {
        @Override
        public boolean onLongClick() {
            if (listener != null)
                return listener.onMomentLongClick(MomentView.this);
            return false;
        }

        @Override
        public boolean onClick() {
            if (listener != null)
                return listener.onAttachmentLongClick();
            return false;
        }
    };

    /**
     * Inflates view_moment with attach set to true, so its root becomes a child of this view. It
     * then caches the child views and wires the fixed listeners. Listeners that depend on the
     * attachment are set in setMoment.
     */
    public MomentView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_moment, this, true);

        contentLayout = (LinearLayout) findViewById(R.id.layout_moment);
        headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
        attachmentLayout = (FrameLayout) findViewById(R.id.layout_attachment);
        actionsLayout = (RelativeLayout) findViewById(R.id.layout_actions);
        commentsLayout = (LinearLayout) findViewById(R.id.layout_comments);

        headerImage = (UserImageView) findViewById(R.id.image_view_header);
        actionsImage = (ImageView) findViewById(R.id.image_view_actions);
        descriptionLabel = (CollapsibleTextLabel) findViewById(R.id.text_view_description);
        writerNameText = (TextView) findViewById(R.id.text_view_writer_name);
        writerTitleText = (TextView) findViewById(R.id.text_view_writer_title);
        timeText = (TextView) findViewById(R.id.text_view_time);
        tagsText = (TextView) findViewById(R.id.text_view_tags);
        deleteText = (TextView) findViewById(R.id.text_view_delete);
        visibilityImage = (ImageView) findViewById(R.id.image_view_visibility);
        syncFailImage = (ImageView) findViewById(R.id.image_view_sync_fail);
        praiseText = (PraiseTextView) findViewById(R.id.text_view_praise);
        locationText = (TextView) findViewById(R.id.text_view_location);
        commentsView = (CommentsView) findViewById(R.id.text_view_comments);
        imageGrid = (AttachmentImageGridView) findViewById(R.id.view_grid);

        headerImage.setOnClickListener(headerClickListener);
        writerNameText.setOnClickListener(headerClickListener);
        locationText.setOnClickListener(locationClickListener);

        actionsImage.setOnClickListener(actionsClickListener);
        deleteText.setOnClickListener(actionsClickListener);

        commentsView.setOnClickComment(commentsListener);
    }

    public Moment getMoment() {
        return moment;
    }

    /**
     * The imageGrid belongs to the inflated layout, so it is only dropped from the field here and
     * never removed. Callers hide it themselves. Created children are removed from the frame.
     */
    private void clearAttachmentView() {
        if (attachmentView != null && attachmentView != imageGrid)
            attachmentLayout.removeView(attachmentView);
        attachmentView = null;
    }

    /**
     * Requires a non-null moment with a non-null user, since both are dereferenced without checks.
     * Because the view may be rebound, each part sets its visibility both ways instead of relying
     * on layout defaults.
     */
    public void setMoment(Moment moment) {
        this.moment = moment;

        if (MomentsSdk.getInstance().listener != null) {
            // the host app supplies the writer's profile; fall back to the moment's user
            MomentsSdk.getInstance().listener.loadUserInfo(moment.user, new MomentsSdk.UploadCallback() {
                // This may fire after another setMoment call. Its fallbacks read
                // MomentView.this.moment, so they use whichever moment is bound when it runs.
                @Override
                public void onResult(String nickname, String title, String photo, String openId) {
                    // A null or empty nickname falls back to the user's own name. The title below
                    // follows the same rule.
                    if (nickname != null && nickname.length() > 0)
                        writerNameText.setText(nickname);
                    else
                        writerNameText.setText(MomentView.this.moment.user.getName());

                    if (title != null && title.length() > 0)
                        writerTitleText.setText(title);
                    else
                        writerTitleText.setText(MomentView.this.moment.user.getTitle());

                    headerImage.setDefaultImageResId(com.beltatra.banbi.R.drawable.headimage_male);
                    // A remote photo is loaded only when both photo and openId are non-empty.
                    // Otherwise the avatar comes from the moment's user.
                    if (photo != null && photo.length() > 0 && openId != null && openId.length() > 0)
                        headerImage.loadImage(openId, photo);
                    else
                        headerImage.setUserImage(MomentView.this.moment.user);

                    // The title row is hidden based on the text actually set, whichever source
                    // supplied it.
                    writerTitleText
                            .setVisibility(writerTitleText.getText() == null
                                    || writerTitleText.getText().length() == 0 ? GONE
                                    : VISIBLE);
                }
            });
        } else {
            // With no host listener, the moment's own user fills the header directly.
            headerImage.setUserImage(moment.user);
            writerNameText.setText(moment.user.getName());
            writerTitleText.setText(moment.user.getTitle());

            writerTitleText
                    .setVisibility(moment.user.getTitle() == null
                            || moment.user.getTitle().length() == 0 ? GONE
                            : VISIBLE);
        }

        descriptionLabel.setText(moment.content);
        // Null or empty content hides the description entirely.
        descriptionLabel.setVisibility(moment.content == null
                || moment.content.length() == 0 ? GONE : VISIBLE);

        // time
        timeText.setText(DateUtil.formatRelativeTime(getContext(), moment.createTime));

        // tags
        tagsText.setText(moment.getTagNames());

        // delete and visibility marks only for admins or the writer
        boolean isAdmin = false;
        // The signed-in account counts as admin only when its id is non-empty and listed in
        // adminOpenIds.
        MomentsConfig momentsConfig = MomentsConfig
                .getInstance();
        if (momentsConfig.accountId != null
                && momentsConfig.accountId.length() > 0
                && momentsConfig.adminOpenIds.contains(momentsConfig.accountId))
            isAdmin = true;

        // Admins get the writer's controls too. Anyone else must have a current openId that is
        // non-null and equal to the writer's.
        boolean isSelf1 = isAdmin;
        if (!isSelf1)
            isSelf1 = MomentsManager.getInstance().getUserOpenId() != null && MomentsManager
                    .getInstance().getUserOpenId().equals(moment.user.openId);

        if (isSelf1) {
            // Delete is offered only outside detail mode. The visibility icon marks any moment
            // that is not PUBLIC.
            deleteText.setVisibility(detailMode ? GONE : VISIBLE);
            visibilityImage.setVisibility(moment.visibility != com.dalvinor.momentslibrary.moments.model.Visibility.PUBLIC
                    ? VISIBLE
                    : GONE);
        } else {
            deleteText.setVisibility(GONE);
            visibilityImage.setVisibility(GONE);
        }

        // location
        if (moment.geo == null) {
            locationText.setVisibility(GONE);
        } else {
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(moment.geo.getAddress());
        }

        // Stays visible while the moment has not been synced.
        syncFailImage.setVisibility(!moment.synced ? VISIBLE : GONE);

        // The comments block first opens only when there is praise to show: a praise object with
        // at least one user, or the current user has praised. For example, praise with zero users
        // and isPraised false hides it.
        commentsLayout
                .setVisibility(
                        moment.praise == null
                                || (moment.praise.users.size() == 0 && !moment
                                .isPraised()) ? GONE : VISIBLE);
        praiseText.setPraise(moment);

        boolean hasNewComments = false;
        // Outside all-comments mode, new comments force the block open. That happens when extra
        // has newItems, or when at least one listed comment is unread. The unread scan runs only
        // when newItems is null or empty.
        if (!allCommentsMode && moment.extra != null) {
            Comment2 ec = moment.extra;
            if (ec.newItems != null && ec.newItems.size() > 0)
                hasNewComments = true;
            else if (ec.comments != null && ec.comments.size() > 0) {
                int unreadCount = 0;
                for (Comment com : ec.comments) {
                    if (!com.read)
                        ++unreadCount;
                }
                if (unreadCount > 0)
                    hasNewComments = true;
            }
        }
        if (hasNewComments) {
            commentsLayout.setVisibility(VISIBLE);
        } else {
            // Otherwise the praise-based choice above stands unchanged.
            if (commentsLayout.getVisibility() != View.VISIBLE)
                commentsLayout.setVisibility(View.GONE);
        }

        // In all-comments mode the inline list is hidden and not refreshed.
        if (!allCommentsMode) {
            commentsView.setComments(moment);
            commentsView.setVisibility(View.VISIBLE);
        } else
            commentsView.setVisibility(View.GONE);

        // A child of the right kind is kept and only rebound. A child of another kind is cleared
        // first. Each case leaves the frame shown or hidden to match.
        switch (moment.attachmentType) {
            // No attachment view is shown, and the grid is hidden along with any created child.
            case NONE:
                imageGrid.setVisibility(GONE);
                clearAttachmentView();
                attachmentLayout.setVisibility(View.GONE);
                break;
            case IMAGE:
                // Exactly one image uses a standalone MomentsImageView in single-image mode. Zero
                // or several images use the grid.
                if (moment.getAttachments().size() == 1) {
                    if (attachmentView == null || !(attachmentView instanceof MomentsImageView)) {
                        imageGrid.setVisibility(GONE);
                        clearAttachmentView();
                        attachmentView = new MomentsImageView(getContext());
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        attachmentLayout.addView(attachmentView,
                                params);
                    }

                    MomentsImageView imageView = (MomentsImageView) attachmentView;
                    imageView.setSingleImageMode(true);

                    imageView.setImage((ImageAttachment) moment
                            .getAttachments().get(0));
                    imageView.setOnClickListener(singleImageClickListener);

                    imageView.setOnListItemEvent(itemEventListener);
                } else {
                    // The grid is reused by reference from the inflated layout instead of being
                    // added to the frame.
                    if (attachmentView == null
                            || !(attachmentView instanceof AttachmentImageGridView)) {
                        clearAttachmentView();
                        attachmentView = imageGrid;
                        imageGrid.setVisibility(VISIBLE);
                    }

                    AttachmentImageGridView gridView = (AttachmentImageGridView) attachmentView;
                    // The grid takes the whole moment and reads its images from it.
                    gridView.setMoment(moment);
                    gridView.setOnClickImageListener(imageClickListener);

                    gridView.setOnListItemEvent(itemEventListener);
                }

                attachmentLayout.setVisibility(View.VISIBLE);
                break;
            // MUSIC shows nothing, the same as NONE.
            case MUSIC:
                imageGrid.setVisibility(GONE);
                clearAttachmentView();
                attachmentLayout.setVisibility(View.GONE);
                break;
            // Only the first attachment is shown, cast to VideoAttachment. Item events are wired
            // once, at creation, because the child is kept while the type stays VIDEO.
            case VIDEO:
                if (attachmentView == null
                        || !(attachmentView instanceof MomentsVideoView)) {
                    imageGrid.setVisibility(GONE);
                    clearAttachmentView();
                    attachmentView = new MomentsVideoView(getContext());
                    ((MomentsVideoView) attachmentView).setOnListItemEvent(itemEventListener);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    attachmentLayout.addView(attachmentView,
                            params);
                }

                ((MomentsVideoView) attachmentView).setVideo((VideoAttachment) moment
                        .getAttachments().get(0));
                attachmentLayout.setVisibility(View.VISIBLE);
                break;
            // A LINK moment with no attachments hides the frame, the same as NONE. Otherwise only
            // the first attachment is shown.
            case LINK:
                if (moment.getAttachments().size() > 0) {
                    if (attachmentView == null
                            || !(attachmentView instanceof AttachmentLinkView)) {
                        imageGrid.setVisibility(GONE);
                        clearAttachmentView();
                        attachmentView = new AttachmentLinkView(getContext());
                        attachmentView.setOnClickListener(linkClickListener);
                        // These are LinearLayout params at match-parent width, while the image and
                        // video children wrap their content.
                        LayoutParams params = new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                        attachmentLayout.addView(attachmentView,
                                params);
                    }

                    ((AttachmentLinkView) attachmentView)
                            .setLink((LinkAttachment) moment.getAttachments()
                                    .get(0));
                    attachmentLayout.setVisibility(View.VISIBLE);
                } else {
                    imageGrid.setVisibility(GONE);
                    clearAttachmentView();
                    attachmentLayout.setVisibility(View.GONE);
                }
                break;
            // TRANSFER shows nothing, the same as NONE.
            case TRANSFER:
                imageGrid.setVisibility(GONE);
                clearAttachmentView();
                attachmentLayout.setVisibility(View.GONE);
                break;
        }
    }
}
