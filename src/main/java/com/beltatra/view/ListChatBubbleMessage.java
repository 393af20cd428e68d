/*
 * Renders one chat message as a list row with a head image, an optional sender name, a tinted
 * nine-patch bubble and a single content child picked by the message's content type. setMessage
 * drives the work in order. bindContent fills the avatar and name, then reuses or swaps the child
 * view inside the bubble. updateStatusViews then sets the sending spinner, failure icon, upload
 * percentage, read state and a voice blink animation. Bubble bitmaps are decoded once into static
 * fields that every row shares. While editing, a tap toggles a checkbox through
 * dispatchTouchEvent; otherwise clicks go to a BubbleEventListener. The static applyTextLinks
 * builds mention, emoji and link spans for message text.
 */
package com.beltatra.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.beltatra.activity.FullScreenMessageActivity;
import com.beltatra.activity.UserInfoActivity;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.Contact;
import com.beltatra.model.FaceManager;
import com.beltatra.model.Message2;
import com.beltatra.model.Message2.MessageType;
import com.beltatra.model.Team;
import com.beltatra.model.UserRecordStore;
import com.beltatra.model.UserRecordStore.UserRecord;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.views.TextViewFixTouchConsume;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses pass the layout resource to inflate. The constructor picks the sender or receiver
 * bubble by checking whether this is a ListChatSenderBubbleMessage, so a sender subclass must
 * extend that type.
 */
public abstract class ListChatBubbleMessage extends LinearLayout implements View.OnClickListener {
    public static final int ACTIVITY_REQUEST_CODE_FULL_MESSAGE = 10;
    /**
     * Each NinePatch field keeps the decoded resource only for its nine-patch chunk, and the
     * matching BubbleBitmap field is the tinted copy actually drawn. All four stay null until
     * loadBubbleBitmaps runs, and are then shared by every instance for the life of the process.
     */
    private static Bitmap senderNinePatch;
    private static Bitmap receiverNinePatch;
    private static Bitmap senderBubbleBitmap;
    private static Bitmap receiverBubbleBitmap;
    /**
     * Package-private so subclasses can read it. It can be null after setMessage(null), and the
     * head click handler reads it at click time.
     */
    Message2 message;

    private CircleImageView headImage;
    private FrameLayout bubbleLayout;
    private TextView senderNameView;
    private TextView senderIdentityView;
    private ProgressBar sendingProgress;
    private ImageView sendFailIcon;
    private TextView progressText;
    private ImageView unclickImage;
    private ImageView checkbox;

    private View contentView;
    private Integer index;

    /**
     * Passed through to the image and video content views on every bind.
     */
    private boolean asyncMode;
    /**
     * Holds isSentByMe of the last bound voice message. setMessage compares against it to force a
     * rebind when a voice message's side no longer matches.
     */
    private boolean voiceFlag;

    /**
     * Non-null exactly while a voice bubble is blinking. It is created once and cleared together
     * with the bubble animation.
     */
    private AlphaAnimation blinkAnimation;
    boolean editing = false;
    public boolean selected = false;

    /**
     * Stays 0 until setMaxWidthDP is called. The text limit starts at 208 dp and images are capped
     * at 200 dp.
     */
    private static int maxWidthDP;
    private static int textMaxWidthDP = 208;
    private static int imageMaxSizeDP = 200;
    //click, long click event
    OnLongClickListener longClickListener;
    /**
     * Receives bubble clicks, long clicks on the head image, failure icon taps and mention taps.
     */
    BubbleEventListener onEvent;
    /**
     * Consulted by videoEventListener whenever a video content view asks for a check.
     */
    private VideoEventListener bubbleEventListener;
    private EditingListener editingListener;
    public static int getMaxWidthDP() {
        return maxWidthDP;
    }

    /**
     * Text gets the total width minus 138 dp, so 360 gives 222. The fields are static, so the new
     * limit applies to every bubble, but only when text is next bound, because bindTextView reads
     * textMaxWidthDP on each bind.
     */
    public static void setMaxWidthDP(int maxWidth) {
        maxWidthDP = maxWidth;
        textMaxWidthDP = maxWidth - 138;
    }

    /**
     * Inflates the subclass layout into this view. The head image, bubble, name, identity and
     * checkbox views are used without null checks, so the layout must contain them; the spinner,
     * failure icon, progress text and unclick image are null-checked here.
     */
    public ListChatBubbleMessage(Context context, int viewId) {
        super(context);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(viewId, this, true);
        headImage = (CircleImageView) findViewById(R.id.chat_message_headimage);
        bubbleLayout = (FrameLayout) findViewById(R.id.chat_message_bubble);
        senderNameView = (TextView) findViewById(R.id.chat_message_sender_name);
        senderIdentityView = (TextView) findViewById(R.id.chat_message_sender_identity);
        sendingProgress = (ProgressBar) findViewById(R.id.chat_message_sending);
        sendFailIcon = (ImageView) findViewById(R.id.chat_message_send_fail);
        progressText = (TextView) findViewById(R.id.text_progress);
        unclickImage = (ImageView) findViewById(R.id.image_unclick);
        checkbox = (ImageView) findViewById(R.id.chat_checkbox);
        // The static bitmaps must be loaded before the next lines read them to build the
        // background.
        loadBubbleBitmaps(getContext());

        // Each row gets its own NinePatchDrawable over the shared bitmaps. The empty Rect gives
        // the drawable zero padding.
        if (this instanceof ListChatSenderBubbleMessage) {
            bubbleLayout.setBackgroundDrawable(new NinePatchDrawable(getContext().getResources(), senderBubbleBitmap, senderNinePatch.getNinePatchChunk(), new Rect(), null));
        } else {
            bubbleLayout.setBackgroundDrawable(new NinePatchDrawable(getContext().getResources(), receiverBubbleBitmap, receiverNinePatch.getNinePatchChunk(), new Rect(), null));
        }
        if (sendingProgress != null) {
            sendingProgress.setVisibility(GONE);
        }
        if (sendFailIcon != null) {
            sendFailIcon.setVisibility(GONE);
        }
        if (progressText != null) {
            progressText.setVisibility(GONE);
        }
        if (unclickImage != null) {
            unclickImage.setVisibility(GONE);
        }
        senderIdentityView.setVisibility(VISIBLE);
        checkbox.setVisibility(GONE);
        // USER_MESSAGE opens the sender's profile. TEAM_MESSAGE also passes receiverId, which is
        // the team id for team messages. Other kinds ignore the tap. The context here is the
        // constructor argument.
        headImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().getApplicationContext();
                switch (message.kind) {
                    case USER_MESSAGE:
                        UserInfoActivity.startWithUserId(context, message.senderUid);
                        break;
                    case TEAM_MESSAGE:
                        UserInfoActivity.start3(context, message.senderUid, message.receiverId, false);
                        break;
                }
            }
        });
        // Always consumes the long click, even when onEvent is null, so no default long-press
        // behaviour follows.
        headImage.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onEvent != null)
                    onEvent.onBubbleLongClick(ListChatBubbleMessage.this);
                return true;
            }
        });
        // The failure icon is optional in the layout. When present, taps on it are forwarded so
        // the owner can decide whether to resend.
        if (sendFailIcon != null)
            sendFailIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEvent != null) {
                        onEvent.onSendFailClick(ListChatBubbleMessage.this);
                    }
                }
            });
    }

    public void setOnListChatEditingListener(EditingListener editingListener) {
        this.editingListener = editingListener;
    }

    private boolean isEditingSelected() {
        return selected;
    }

    //选中状态改变
    public void setEditingSelected(boolean selected) {
        if (this.selected == selected) return;
        this.selected = selected;
        checkbox.setSelected(this.selected);
    }

    private boolean isEditing() {
        return editing;
    }

    /**
     * Entering editing shows the checkbox and disables the bubble, head image and failure icon, so
     * their own click listeners no longer fire. Leaving editing reverses both steps. Repeated
     * calls with the same value do nothing.
     */
    public void setEditingState(boolean editing) {
        if (this.editing == editing) return;
        this.editing = editing;
        if (this.editing) {
            checkbox.setVisibility(VISIBLE);
            if (bubbleLayout != null) {
                bubbleLayout.setEnabled(false);
                bubbleLayout.setClickable(false);
            }
            if (headImage != null) {
                headImage.setEnabled(false);
                headImage.setClickable(false);
            }
            if (sendFailIcon != null) {
                sendFailIcon.setEnabled(false);
                sendFailIcon.setClickable(false);
            }
        } else {
            checkbox.setVisibility(GONE);
            if (bubbleLayout != null) {
                bubbleLayout.setEnabled(true);
                bubbleLayout.setClickable(true);
            }
            if (headImage != null) {
                headImage.setEnabled(true);
                headImage.setClickable(true);
            }
            if (sendFailIcon != null) {
                sendFailIcon.setEnabled(true);
                sendFailIcon.setClickable(true);
            }
        }
    }

    /**
     * Coordinates of the last ACTION_DOWN, kept so the matching ACTION_UP can be tested for
     * movement.
     */
    private float downX;
    private float downY;

    /**
     * While editing with a listener set, an ACTION_UP within 5 dp of the down point on both axes
     * counts as a tap. It toggles selection, reports the new state and returns true, so children
     * never see the UP. At density 3, 5 dp is 15 px: a 10 px drift still toggles, a 20 px drift
     * passes through as a normal event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }

        if (ev.getAction() == MotionEvent.ACTION_UP && editing
                && Math.abs(downX - ev.getX()) < DensityUtils.dpToPx(getContext(), 5)
                && Math.abs(downY - ev.getY()) < DensityUtils.dpToPx(getContext(), 5)
                && editingListener != null) {
            setEditingSelected(!selected);
            editingListener.onEditingSelectedChanged(message, selected);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public BubbleEventListener getOnEvent() {
        return onEvent;
    }

    public void setOnEvent(BubbleEventListener onEvent) {
        this.onEvent = onEvent;
    }

    private boolean isAsyncMode() {
        return asyncMode;
    }

    public void setAsyncMode(boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    /**
     * Lazy and idempotent, keyed on each NinePatch field being null. The colour is read from
     * resources and applied with BitmapUtil.tintBitmap. The original bitmap is kept because only
     * it carries the nine-patch chunk.
     */
    public static void loadBubbleBitmaps(Context context) {
        if (senderNinePatch == null) {
            int senderBubbleColor = context.getResources().getColor(R.color.chat_sender_bubble_color);
            senderNinePatch = BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_sender_no);
            senderBubbleBitmap = BitmapUtil.tintBitmap(senderNinePatch, senderBubbleColor);
        }

        if (receiverNinePatch == null) {
            int receiverBubbleColor = context.getResources().getColor(R.color.chat_receiver_bubble_color);
            receiverNinePatch = BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_receiver_no);

            receiverBubbleBitmap = BitmapUtil.tintBitmap(receiverNinePatch, receiverBubbleColor);
        }
    }

    /**
     * Stores the listener so the text view's custom long click can reuse it, and attaches it to
     * the bubble as well. The row's tag is copied to the bubble only at this moment, so a later
     * setTag on the row is not mirrored.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        longClickListener = l;
        if (bubbleLayout != null) {
            bubbleLayout.setTag(getTag());
            bubbleLayout.setOnLongClickListener(l);
        }
    }

    public Message2 getMessage() {
        return message;
    }

    /**
     * A null message is stored and returns at once, leaving the views as they were. Clearing
     * this.message forces bindContent to run in three cases: a voice message whose side differs
     * from voiceFlag, any FILE message, or a messageId of -2. Otherwise the check is by object
     * identity. Passing the same TEXT object again only refreshes status views, while a FILE
     * message always rebinds.
     */
    public void setMessage(Message2 message) {
        if (message == null) {
            this.message = message;
            return;
        }
        if (message.contentType == MessageType.VOICE) {
            if (voiceFlag != message.isSentByMe())
                this.message = null;
        }
        if (message.contentType == MessageType.FILE) {
            this.message = null;
        }
        if (message.messageId == -2L) {
            this.message = null;
        }
        // 新消息
        if (this.message != message) {
            this.message = message;
            bindContent();
        }

        updateStatusViews();
    }

    // 局部刷新
    private void refreshMessage() {
        bindContent();
        updateStatusViews();
    }

    /**
     * Requires a non-null message, because it reads fields without checks. The final read-state
     * block runs last and overwrites progressText, so for anything other than USER_MESSAGE the
     * upload percentage set earlier ends up hidden.
     */
    private void updateStatusViews() {
        if (message.outgoing) {
            //发送者
            Context context = getContext().getApplicationContext();
            // 如果发送失败先不显示进度条
            if (message.isSendFailed()) {
                sendingProgress.setVisibility(GONE);
                sendFailIcon.setVisibility(VISIBLE);
                progressText.setVisibility(GONE);
            } else if (IMClientApplication.getMessageManager().isSending(message) && message.outgoing && !message.sendSuccess) {
                // The spinner only appears when the message time is more than 300 ms from now. A
                // message stamped 100 ms ago shows nothing yet.
                if (Math.abs(message.date.getTime() - new Date().getTime()) > 300) {
                    sendingProgress.setVisibility(VISIBLE);
                    sendFailIcon.setVisibility(GONE);

                    if (message.contentType != Message2.MessageType.IMAGE
                            && message.contentType != Message2.MessageType.FILE
                            && message.contentType != MessageType.VIDEO) {
                        progressText.setVisibility(GONE);
                    } else {
                        // Only image, file and video uploads show a percentage. Progress 0.456 is
                        // shown as "45%" by truncation, and values below 0.01 hide the text.
                        float progress = IMClientApplication.getApiHelper().getUploadProgress(message.clientId);
                        if (progress >= 0.01) {
                            progressText.setText((int) (progress * 100) + "%");
                            progressText.setVisibility(VISIBLE);
                        } else {
                            progressText.setVisibility(GONE);
                        }
                    }
                } else {
                    sendingProgress.setVisibility(GONE);
                    sendFailIcon.setVisibility(GONE);
                    progressText.setVisibility(GONE);
                }
            } else {
                sendingProgress.setVisibility(GONE);
                sendFailIcon.setVisibility(GONE);
                progressText.setVisibility(GONE);
            }
        } else {
            // 接收者
            if (unclickImage != null) {
                // For incoming messages, the unclick image shows unless isCanceledOrHasExtra
                // returns true.
                if (message.isCanceledOrHasExtra()) {
                    unclickImage.setVisibility(GONE);
                } else {
                    unclickImage.setVisibility(VISIBLE);
                }
            }
            if (message.recording) {
                sendingProgress.setVisibility(VISIBLE);
            } else {
                sendingProgress.setVisibility(GONE);
            }
        }

        //语音消息做呼吸效果
        if (message.contentType == MessageType.VOICE) {
            // A messageId of -2 starts an endless alpha pulse from 1.0 to 0.3, 380 ms each way.
            // The null check stops it from restarting on every refresh. Any other id cancels and
            // clears it.
            if (message.messageId == -2L) {
                if (blinkAnimation == null) {
                    blinkAnimation = new AlphaAnimation(1.0f, 0.3f);
                    blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    blinkAnimation.setDuration(380);
                    blinkAnimation.setRepeatMode(Animation.REVERSE);
                    blinkAnimation.setRepeatCount(Animation.INFINITE);
                    blinkAnimation.setFillAfter(true);
                    bubbleLayout.setAnimation(blinkAnimation);
                    blinkAnimation.startNow();
                }
            } else {
                if (blinkAnimation != null) {
                    blinkAnimation.cancel();
                    blinkAnimation = null;
                    bubbleLayout.clearAnimation();
                }
            }
        }

        // 添加消息阅读状态
        if (message.kind != Message2.ChatKind.USER_MESSAGE || message.contentType == MessageType.CALL || message.contentType == MessageType.TIP || message.contentType == MessageType.SYSTEM) {
            progressText.setVisibility(View.GONE);
        } else {
            // 如果没有发送成功，就不显示阅读状态
            if (!message.sendSuccess)
                progressText.setVisibility(View.GONE);
            else if (message.outgoing) {
                // Shown only for outgoing messages that were sent successfully. An incoming
                // message leaves progressText as the earlier branch set it. When hasUnreadFlag
                // returns true the "read" string and colour are used.
                if (message.hasUnreadFlag()) {
                    progressText.setText(getContext().getString(R.string.message_has_read));
                    progressText.setTextColor(getResources().getColor(R.color.list_item_chat_state_read_color));
                    progressText.setVisibility(View.VISIBLE);
                } else {
                    progressText.setText(getContext().getString(R.string.message_has_not_read));
                    progressText.setTextColor(getResources().getColor(R.color.list_item_chat_state_unread_color));
                    progressText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Binds the avatar and name by chat kind, then the content by content type. TIP and SYSTEM
     * leave whatever child is already in the bubble. The default branch, although written early,
     * still matches only types not listed.
     */
    private void bindContent() {
        Context context = getContext().getApplicationContext();
        //绑定头像
        switch (message.kind) {
            case TEAM_MESSAGE:
                // The sender is loaded twice with different flags: once for the name and once for
                // the avatar.
                Contact sender = IMClientApplication.getOnlineUserManager().loadUser(message.senderUid, false, true);
                headImage.setUserImage(OnlineUserManager.getInstance().loadUser(message.senderUid, true, true));

                senderNameView.setVisibility(VISIBLE);
                senderIdentityView.setVisibility(GONE);
                Team team = IMClientApplication.getTeamManager().getTeam(message.receiverId, false);
                // A team remark for the sender's userId takes priority over the display name. With
                // no sender, the "unknown" text is shown, and if the team is known its members are
                // fetched so a later bind can resolve the name.
                if (sender == null || team == null || team.getRemarks() == null || team.getRemarks().indexOfKey(sender.userId) < 0) {
                    senderNameView.setText(sender != null ? sender.getDisplayName() : getContext().getText(R.string.unknown_object));
                    if (sender == null && team != null)
                        IMClientApplication.getTeamManager().fetchMembers(team, true, null);
                } else
                    senderNameView.setText(team.getRemarks().get(sender.userId));
                break;
            case USER_MESSAGE:
                headImage.setUserImage(IMClientApplication.getOnlineUserManager().loadUser(message.senderUid, true, true));
                senderNameView.setVisibility(GONE);
                senderIdentityView.setVisibility(VISIBLE);
                break;
            case APP_MESSAGE:
                // Outgoing app messages show the user's own avatar. Incoming ones show the app's
                // image, looked up by receiverId.
                if (message.outgoing) {
                    headImage.setUserImage(IMClientApplication.getOnlineUserManager().loadUser(message.senderUid, true, true));
                    senderNameView.setVisibility(GONE);
                    senderIdentityView.setVisibility(VISIBLE);
                } else {
                    headImage.setAppImage(IMClientApplication.getAppManager().getApp(message.receiverId));
                    senderNameView.setVisibility(GONE);
                    senderIdentityView.setVisibility(VISIBLE);
                }
                break;
        }
        // 绑定消息内容
        switch (message.contentType) {
            // 文本
            case TEXT:
                bindTextView();
                break;
            // 无法识别消息
            default:
                bindUnknownView();
                break;
            // 订阅
            case SUBSCRIPTION:
                bindSubscriptionView();
                break;
            // 提示
            case TIP:
                break;
            // 语音
            case VOICE:
                bindVoiceView();
                break;
            // 图片
            case IMAGE:
                bindImageView();
                break;
            // 视频
            case VIDEO:
                bindVideoView();
                break;
            // 位置
            case MAP:
                bindMapView();
                break;
            // 文件
            case FILE:
                bindFileView();
                break;
            case CALL:
                bindCallView();
                break;
            case CARD:
                bindCardView();
                break;
            case LINK:
                bindLinkView();
                break;
            case HISTORY:
                bindHistoryView();
                break;
            // 系统
            case SYSTEM:
                break;
        }
    }

    public void setTextMessage(String content) {

    }

    /**
     * Every bind method here reuses the current child when it already has the right type.
     * Otherwise it removes the old child and adds a new one, so the bubble holds at most one
     * content view. The voice binder also records voiceFlag for setMessage.
     */
    private void bindVoiceView() {
        if (!(contentView != null && contentView instanceof ListChatVoiceView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            ListChatVoiceView voice = new ListChatVoiceView(getContext(), message.outgoing);
            bubbleLayout.setOnClickListener(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            bubbleLayout.addView(voice, params);
            contentView = voice;
        }
        ((ListChatVoiceView) contentView).setMessage(message);
        voiceFlag = message.isSentByMe();
    }

    /**
     * Same reuse-or-replace rule as the other binders, with default layout params.
     */
    private void bindMapView() {
        if (!(contentView != null && contentView instanceof ListChatMapView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            ListChatMapView mapView = new ListChatMapView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(mapView);
            contentView = mapView;
        }
        ((ListChatMapView) contentView).setMessage(message);
    }

    /**
     * Same reuse-or-replace rule. setMessage clears its identity check for FILE messages, so this
     * runs on every setMessage call.
     */
    private void bindFileView() {
        if (!(contentView != null && contentView instanceof ListChatFileView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            ListChatFileView fileView = new ListChatFileView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(fileView);
            contentView = fileView;
        }
        ((ListChatFileView) contentView).setMessage(message);
    }

    /**
     * Asked by a video content view whether to proceed; the returned boolean is handed back to
     * that view.
     */
    public interface VideoEventListener {
        boolean onVideoEvent(ListChatBubbleMessage chatBubbleMessage);
    }

    /**
     * Called from dispatchTouchEvent after a tap in editing mode, with the new selected state.
     */
    public interface EditingListener {
        void onEditingSelectedChanged(Message2 message, boolean selected);
    }

    public VideoEventListener getOnChatBubbleEvent() {
        return bubbleEventListener;
    }

    public void setOnChatBubbleEvent(VideoEventListener bubbleEventListener) {
        this.bubbleEventListener = bubbleEventListener;
    }

    /**
     * One adapter per bubble, attached to every video view this row creates. It returns false when
     * no VideoEventListener is set.
     */
    private ListChatVideoView.OnVideoEvent videoEventListener = new ListChatVideoView.OnVideoEvent() {

        @Override
        public boolean onVideoCheck() {
            if (bubbleEventListener != null) {
                return bubbleEventListener.onVideoEvent(ListChatBubbleMessage.this);
            }
            return false;
        }
    };

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Returns null unless the current child is a video view.
     */
    public ListChatVideoView getVideoView() {
        if (contentView != null && contentView instanceof ListChatVideoView) {
            return (ListChatVideoView) contentView;
        }
        return null;
    }

    /**
     * Video drops the bubble background and zeroes the padding on the tail side: right for
     * outgoing, left for incoming. A video sent by this user within the last 60 s starts loading
     * at once; one sent 30 s ago loads, one sent 2 minutes ago does not.
     */
    private void bindVideoView() {
        bubbleLayout.setBackgroundDrawable(null);
        if (message.outgoing)
            bubbleLayout.setPadding(bubbleLayout.getPaddingLeft(), bubbleLayout.getPaddingTop(), 0, bubbleLayout.getPaddingBottom());
        else
            bubbleLayout.setPadding(0, bubbleLayout.getPaddingTop(), bubbleLayout.getPaddingRight(), bubbleLayout.getPaddingBottom());
        if (!(contentView != null && contentView instanceof ListChatVideoView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            ListChatVideoView imageView = new ListChatVideoView(getContext());
            imageView.setOnVideoEvent(videoEventListener);
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(imageView);
            contentView = imageView;
        }
        ListChatVideoView vv = (ListChatVideoView) this.contentView;
        vv.setMessage(message, asyncMode);
        if (message.outgoing && Math.abs(new Date().getTime() - message.date.getTime()) < 60000) {
            vv.loadVideo(false);
        }
    }

    /**
     * The reuse test accepts any ImageView, but this binder only ever adds a CircleImageView,
     * which the cast relies on. Corners come from the chat_bubble_round_border_radius dimension,
     * and size is capped at imageMaxSizeDP.
     */
    private void bindImageView() {
        if (!(contentView != null && contentView instanceof ImageView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            CircleImageView imageView = new CircleImageView(getContext());
            imageView.setRound((int) getResources().getDimension(R.dimen.chat_bubble_round_border_radius));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(imageView);
            contentView = imageView;
        }
        CircleImageView iv = (CircleImageView) this.contentView;
        iv.setMessageImage(message, imageMaxSizeDP, asyncMode);
    }

    /**
     * The text view is created once per row. Its size comes from app settings in dp and it gets 5
     * dp margins. A double tap opens full screen unless editing. That handler casts the context to
     * Activity, so the row must be built with an Activity context.
     */
    private void bindTextView() {
        if (!(contentView != null && contentView instanceof TextViewFixTouchConsume)) {
            if (contentView != null) bubbleLayout.removeView(contentView);

            Context context = getContext().getApplicationContext();
            TextViewFixTouchConsume textView = new TextViewFixTouchConsume(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getAppSettings().textSize.size());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            int border = DensityUtils.dpToPx(getContext(), 5);
            params.setMargins(border, border, border, border);
            textView.setGravity(Gravity.LEFT);
            bubbleLayout.addView(textView, params);
            contentView = textView;

            textView.setOnDoubleClickListener(new TextViewFixTouchConsume.OnDoubleClickListener() {
                @Override
                public void onDoubleClick() {
                    if (editing) return;
                    FullScreenMessageActivity.start((Activity) getContext(), message);
                }
            });
        }

        TextViewFixTouchConsume textView = (TextViewFixTouchConsume) contentView;
        // Width, colours and the long-click handler are reapplied on every bind, so a change of
        // direction or of textMaxWidthDP takes effect on reuse.
        textView.setMaxWidth(DensityUtils.dpToPx(getContext(), textMaxWidthDP));

        textView.setTextColor(message.outgoing ? getResources().getColor(R.color.chat_sender_text_color) : getResources().getColor(R.color.chat_receiver_text_color));
        textView.setLinkTextColor(message.outgoing ? getResources().getColor(R.color.chat_sender_link_text_color) : getResources().getColor(R.color.chat_receiver_link_text_color));

        textView.setOnCustomLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longClickListener != null) {
                    // Forwards to the row's long-click listener, passing the bubble's parent when
                    // it is a View and this row otherwise. It consumes the event even with no
                    // listener.
                    longClickListener.onLongClick(bubbleLayout.getParent() instanceof View?(View) bubbleLayout.getParent():ListChatBubbleMessage.this);
                }
                return true;
            }
        });
        applyTextLinks(getContext(), textView, message, new MentionClickListener() {
            @Override
            public void onMentionClick(UserRecord record) {
                if (onEvent != null)
                    onEvent.onMentionTapped(record);
            }
        });
    }

    public interface MentionClickListener {
        void onMentionClick(UserRecordStore.UserRecord record);
    }

    public static void applyTextLinks(Context context, TextViewFixTouchConsume textView, Message2 message, MentionClickListener mentionClickListener){
        CharSequence messageText = message.payload;
        SpannableString messageSpanel = new SpannableString(messageText);
        applyMentionSpans(messageSpanel, message, textView.getLinkTextColors().getDefaultColor(), mentionClickListener);

        // Matches any bracketed token such as "[smile]"; only tokens that FaceManager knows become
        // images.
        String regEx = "\\[[^\\]]+\\]";
        Pattern facePattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);

        try {
            replaceEmojiSpans(context, messageSpanel, facePattern, 0);
        } catch (Exception e) {
        }

        messageText = messageSpanel;

        textView.setText(messageText);
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        Linkify.addLinks(textView, Pattern.compile("weex://\\S*"), "weex");
        Linkify.addLinks(textView, Pattern.compile("weexs://\\S*"), "weexs");
        // 不启用url点击处理
        textView.setMovementMethod(null);
        CharSequence text = textView.getText();
        if ((text instanceof Spannable)) {
            int end = text.length();
            Spannable sp = (Spannable)textView.getText();
            URLSpan[] urlSpans = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);

            for (URLSpan urlSpan : urlSpans) {
                String url = urlSpan.getURL();
                if (url.startsWith("tel:")) continue;
                boolean isDomain = false;
                String[] values  = url.split("\\.");
                if (values.length >= 2){
                    String tail = values[values.length -1];
                    int index = tail.indexOf("/");
                    if (index > 0)
                        tail = tail.substring(0, index);
                    index = tail.indexOf(".");
                    if (index > 0)
                        tail = tail.substring(0, index);
                    isDomain = tail.length() <= 3;
                    if (isDomain) {
                        char[] cs = tail.toCharArray();
                        for (char c : cs) {
                            if (!Pinyin.isChinese(c)) continue;

                            isDomain = false;
                            break;
                        }
                    }
                }

                if (!isDomain && !message.payload.contains(url)) {
                    int start = sp.getSpanStart(urlSpan);
                    style.delete(start, sp.getSpanEnd(urlSpan));
                    style.insert(start, new SpannableString(url.replace("http://", "")));
                    continue;
                }

                if (url.startsWith("http://") && (message.payload.contains("weex://"+url.replace("http://", ""))
                        || message.payload.contains("weexs://"+url.replace("http://", ""))))  {
                    // 去掉普通url
                    style.removeSpan(urlSpan);
                    continue;
                }

                // Any remaining URL gets a LinkSpan over the same range, and the original URLSpan
                // is removed so only one handler responds.
                style.setSpan(new LinkSpan(context, urlSpan.getURL()), sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan),  Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.removeSpan(urlSpan);
            }
            textView.setText(style);
        }
        textView.setMovementMethod(TextViewFixTouchConsume.ClickLinkMovementMethod.getInstance());
    }

    private static void applyMentionSpans(SpannableString messageSpanel, Message2 message,int linkColor,MentionClickListener listener){
        if (message.getExtraInfo().records.size() == 0) return;
        int positionIndex = 0;
        List<UserRecord> mentionInfoList = message.getExtraInfo().parseRecords();
        for (int i = 0; i < messageSpanel.length(); i++) {
            // collect position info
            char c = messageSpanel.charAt(i);
            if (c == '@') {
                for (int j = 0; j < mentionInfoList.size(); j++) {
                    UserRecord m = mentionInfoList.get(j);
                    if (m.position == positionIndex) {
                        MentionSpan mentionSpan = new MentionSpan(m, listener, linkColor,linkColor);
                        try {
                            messageSpanel.setSpan(mentionSpan, i, i + m.level, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } catch (IndexOutOfBoundsException e2) {
                        }
                    }
                }
                positionIndex++;
            }
        }
    }

    /**
     * Draws the mention in the link colour without an underline and reports the record on tap.
     * applyMentionSpans passes the same colour for both states.
     */
    public static final class MentionSpan extends ClickableSpan {

        private UserRecord mentionInfo;
        private MentionClickListener listener;
        private int offset;
        private int normalColor;
        private int highlightColor;

        private boolean highlighted;

        public MentionSpan(UserRecord mentionInfo, MentionClickListener listener, int normalColor, int highlightColor) {
            this.mentionInfo = mentionInfo;
            this.listener = listener;
            this.normalColor = normalColor;
            this.highlightColor = highlightColor;
            offset = 0;
        }

        private void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            int colorValue = highlighted ? highlightColor : normalColor;
            ds.setColor(colorValue);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onMentionClick(mentionInfo);
            }
        }

    }

    /**
     * Uses regEx to search for emoji in text & replaces them inline.
     *
     * @param faceRegEx       this regEx is to match with the emoji text.
     * @throws java.lang.Exception
     */
    private static void replaceEmojiSpans(Context context, SpannableString messageText, Pattern faceRegEx, int startIndexToGo) throws Exception {
        Matcher matcher = faceRegEx.matcher(messageText);

        while (matcher.find()) {
            String matchedResult = matcher.group();
            if (matcher.start() < startIndexToGo)
                continue;

            FaceManager.FaceInfo face = FaceManager.getInstance().getFaceByMark(matchedResult);
            if (face == null)
                continue;
            // The face is scaled to a 30 dp square. At density 3 that is 90 px, so it is
            // cached under "[ok]_90" for the face "[ok]". A different density gives a different key.
            int emojiSize = DensityUtils.dpToPx(context, 30);
            FaceManager faceManager = FaceManager.getInstance();
            // scaled bitmaps are cached per face and size
            String cacheKey = face.mark + "_" + emojiSize;
            Bitmap reSized;
            if (faceManager.bitmapCache.containsKey(cacheKey)) {
                reSized = faceManager.bitmapCache.get(cacheKey);
            } else {
                Bitmap original = faceManager.loadBitmap(face);
                if (original != null) {
                    reSized = BitmapUtil.scaleBitmap(original, emojiSize, emojiSize);
                    faceManager.bitmapCache.put(cacheKey, reSized);
                } else {
                    reSized = null;
                }
            }
            ImageSpan imageSpan = new ImageSpan(context, reSized);

            // The next search starts just past this match; "[ok]" at index 5 moves it to 9.
            startIndexToGo = matcher.start() + matchedResult.length();
            messageText.setSpan(imageSpan, matcher.start(),
                    startIndexToGo,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // When the match reaches the end of the text there is nothing left to scan, so no
            // recursive call is made.
            if (startIndexToGo < messageText.length()) {
                replaceEmojiSpans(context, messageText, faceRegEx,
                        startIndexToGo);
            }
            return;
        }
    }

    /**
     * Same reuse-or-replace rule, vertically centred with 5 dp margins like the text and call
     * views.
     */
    private void bindUnknownView() {
        if (!(contentView != null && contentView instanceof ListChatUnknownView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            ListChatUnknownView unknown = new ListChatUnknownView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            int border = DensityUtils.dpToPx(getContext(), 5);
            params.setMargins(border, border, border, border);
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(unknown, params);
            contentView = unknown;
        }
        ((ListChatUnknownView) contentView).setMessage(message);
    }

    /**
     * Opens its URL through WeexLauncher using the context handed to applyTextLinks; bindTextView
     * passes the row's own context.
     */
    private static final class LinkSpan extends ClickableSpan {
        private String url;
        private Context context;

        LinkSpan(Context context, String url) {
            this.url = url;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            WeexLauncher.open(context, null, url, null, null, true);
        }
    }

    /**
     * Same reuse-or-replace rule for subscription content; taps on the bubble go to onClick.
     */
    private void bindSubscriptionView() {
        if (!(contentView != null && contentView instanceof ListChatSubscriptionView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            ListChatSubscriptionView subscription = new ListChatSubscriptionView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(subscription);
            contentView = subscription;
        }
        ((ListChatSubscriptionView) contentView).setMessage(message);
    }

    /**
     * Same reuse-or-replace rule for card content.
     */
    private void bindCardView() {
        if (!(contentView != null && contentView instanceof ListChatCardView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            ListChatCardView card = new ListChatCardView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(card);
            contentView = card;
        }
        ((ListChatCardView) contentView).setMessage(message);
    }

    /**
     * Same reuse-or-replace rule for history content.
     */
    private void bindHistoryView() {
        if (!(contentView != null && contentView instanceof ListChatHistoryView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            ListChatHistoryView view = new ListChatHistoryView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(view);
            contentView = view;
        }
        ((ListChatHistoryView) contentView).setMessage(message);
    }

    /**
     * Same reuse-or-replace rule for link content.
     */
    private void bindLinkView() {
        if (!(contentView != null && contentView instanceof ListChatLinkView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);
            ListChatLinkView link = new ListChatLinkView(getContext());
            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(link);
            contentView = link;
        }
        ((ListChatLinkView) contentView).setMessage(message);
    }

    /**
     * Same reuse-or-replace rule, vertically centred with 5 dp margins.
     */
    private void bindCallView() {
        if (!(contentView != null && contentView instanceof ListChatCallView)) {
            if (contentView != null)
                bubbleLayout.removeView(contentView);

            ListChatCallView call = new ListChatCallView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            int border = DensityUtils.dpToPx(getContext(), 5);
            params.setMargins(border, border, border, border);

            bubbleLayout.setOnClickListener(this);
            bubbleLayout.addView(call, params);
            contentView = call;
        }
        ((ListChatCallView) contentView).setMessage(message);
    }

    /**
     * Set as the bubble's click listener by every content binder except the text one. Taps are
     * ignored while editing because setEditingState disables the bubble.
     */
    @Override
    public void onClick(View v) {
        if (onEvent != null)
            onEvent.onBubbleClick(this);
    }

    /**
     * onSendFailClick comes from the failure icon, onBubbleClick from the bubble,
     * onBubbleLongClick from the head image, and onMentionTapped from mention spans in text.
     */
    public interface BubbleEventListener {
        public void onSendFailClick(ListChatBubbleMessage source);

        public void onBubbleClick(ListChatBubbleMessage source);

        public void onBubbleLongClick(ListChatBubbleMessage source);

        public void onMentionTapped(UserRecord mentionInfo);
    }
}
