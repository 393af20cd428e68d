/*
 * Renders a moment's comments as rows of LinkTextView. The rows are kept in a pool that is reused
 * across binds and trimmed to the number of rows filled. Each row's text has the form user,
 * optional reply target, colon, content, with TopicView spans over the names. A shared touch
 * listener shows a pressed background after a 10 ms delay and skips touches within 300 ms of a
 * span being selected. Row clicks are ignored within 300 ms of a name or link click, so tapping a
 * span does not also fire the comment click.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Comment2;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.text.TextFormatter;
import com.dalvinor.momentslibrary.utils.DelayedTrigger;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.Logger2;
import com.dalvinor.momentslibrary.utils.views.ActionCellView;
import com.dalvinor.momentslibrary.utils.views.TouchableMovementMethod;

import java.util.ArrayList;
import java.util.List;

public class CommentsView extends RelativeLayout {
    private LinearLayout commentsContainer;
    private LinkTextView moreTextView;
    /**
     * Kept in the same order as the container's children, so index i in this list is row i on
     * screen.
     */
    private List<LinkTextView> commentViews = new ArrayList<>();

    private long momentId = -1;
    private Moment moment;
    /**
     * Counts the rows filled during the current setComments and is also the index of the next
     * pooled row to reuse.
     */
    private int visibleCount = 0;

    private OnCommentClickListener clickListener;

    public interface OnCommentClickListener {
        void onMoreClick();

        void onCommentClick(Comment comment, View view);
    }

    /**
     * 触摸评论时切换按下的背景色；刚选中文字后的 300 毫秒内不处理。
     */
    private View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // The action and coordinates are copied out because a MotionEvent may be recycled once
            // dispatch finishes, before the delayed handler runs.
            final int action = event.getAction();
            final float x = event.getX();
            final float y = event.getY();
            // 延迟 10 毫秒后再处理这次触摸
            new DelayedTrigger() {
                @Override
                protected void onTrigger() {
                    LinkTextView tv = (LinkTextView) v;
                    // The nanosecond gap divided by one million gives milliseconds; for example,
                    // 120,000,000 ns is 120 ms, which is under 300, so the touch is skipped.
                    long timePassedFromSpanSelected = System.nanoTime() - lastSpanSelectTime;
                    // 如果刚刚选择了文字，就不处理这次触摸。
                    if (timePassedFromSpanSelected / 1000000f < 300) {
                        return;
                    }

                    if (action == MotionEvent.ACTION_DOWN) {
                        touchDownX = x;
                        touchDownY = y;
                        tv.setBackgroundResource(R.color.colorClickableCommentBackgroundPressed);
                    } else if (action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_OUTSIDE
                            || action == MotionEvent.ACTION_MOVE) {
                        // A move of less than 2 dp on both axes leaves the pressed background in
                        // place. Larger moves, lifts and cancels clear it.
                        if (action == MotionEvent.ACTION_MOVE &&
                                Math.abs(x - touchDownX) < DisplayUtils.dpToPx(getContext(), 2) &&
                                Math.abs(y - touchDownY) < DisplayUtils.dpToPx(getContext(), 2)) {
                        } else {
                            tv.setBackgroundResource(R.color.transparent);
                        }
                    }
                }
            }.schedule(10);
            // Returning false leaves the event to the view's own click and span handling.
            return false;
        }
    };
    /**
     * Starting at zero makes the first elapsed time huge, so early touches are never suppressed.
     */
    private long lastSpanSelectTime = 0;

    ActionCellView.OnSpanSelectListener spanSelectListener = new ActionCellView.OnSpanSelectListener() {
        @Override
        public void onSpanSelect() {
            // 记录文字选中的时间
            lastSpanSelectTime = System.nanoTime();
        }
    };
    private float touchDownX;
    private float touchDownY;

    public CommentsView(Context context) {
        this(context, null);
    }

    public CommentsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_moments_comments, this, true);
        commentsContainer = (LinearLayout) findViewById(R.id.layout_comments);
        moreTextView = (LinkTextView) findViewById(R.id.text_view_more);
        moreTextView.setOnTouchListener(touchListener);
        moreTextView.setOnTouchableSpanSelect(spanSelectListener);
        moreTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onMoreClick();
                }
            }
        });
    }

    public void setComments(Moment moment) {
        // Rebinding the same object with the same offset is skipped.
        if (this.moment != null && momentId == moment.offset && this.moment == moment) {
            return;
        }
        momentId = moment.offset;
        this.moment = moment;
        Comment2 comments = moment.extra;
        // A moment with no extra comments clears every row and hides the "more" entry.
        if (comments == null) {
            commentsContainer.removeAllViews();
            commentViews.clear();
            moreTextView.setVisibility(View.GONE);
            return;
        }

        // The counter is reset, so pooled rows are refilled from the first one.
        visibleCount = 0;

        long start = System.nanoTime();

        try {
            addComments(comments.comments, true);
            addComments(comments.extraComments, false);
        } finally {
            getClass().getName();
            new StringBuilder("showComments use time = ").append((System.nanoTime() - start) / 1000000f).append("ms");
            Logger2.debug();
        }

        // The "more" entry appears when the moment's size is above 30, the same number at which
        // addComments stops taking rows from the first list.
        if (moment.size > 30) {
            moreTextView.setVisibility(View.VISIBLE);
        } else {
            moreTextView.setVisibility(View.GONE);
        }

        // Surplus rows are dropped from the end; for example, with 8 pooled rows and 5 now filled,
        // the last 3 are removed from both the container and the pool.
        while (commentViews.size() > visibleCount) {
            TextView view = commentViews.get(commentViews.size() - 1);
            commentsContainer.removeView(view);
            commentViews.remove(view);
        }
    }

    private long lastLinkClickTime = 0;

    private void addComments(List<Comment> comments, boolean selfOnly) {
        if (comments == null) {
            return;
        }
        for (int i = 0; i < comments.size(); i++) {
            final Comment comment = comments.get(i);
            // Deleted comments are skipped without using a row.
            if (comment.deleted) continue;
            LinkTextView tv;
            // A pooled row is reused when one is free. Otherwise a new row is made, and its
            // listeners and styling are set once at creation.
            if (visibleCount < commentViews.size()) {
                tv = commentViews.get(visibleCount);
            } else {
                tv = new LinkTextView(getContext());
                commentViews.add(tv);

                tv.setOnTouchListener(touchListener);
                tv.setOnTouchableSpanSelect(spanSelectListener);
                tv.setOnTouchableSpanLinkClick(linkClickListener);
                tv.setMovementMethod(TouchableMovementMethod.getInstance());
                tv.setTextColor(getResources().getColor(R.color.colorDarkText));
                // The pixel dimension is converted to dp and then applied in DIP units.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayUtils.pxToDp(getContext(), getResources().getDimension(R.dimen.comment_text_size)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, DisplayUtils.dpToPx(getContext(), 1));
                tv.setGravity(Gravity.LEFT);
                commentsContainer.addView(tv, params);
            }
            visibleCount++;
            bindComment(tv, comment);
            // The click listener is set again on each bind, so a reused row reports its current
            // comment.
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    long timePassedFromSpanLinkClicked = System.nanoTime() - lastLinkClickTime;
                    if (timePassedFromSpanLinkClicked / 1000000f < 300) {
                        return;
                    }

                    if (clickListener != null) {
                        clickListener.onCommentClick(comment, v);
                    }
                }
            });
            // The cap applies only to the first list. With 35 visible comments there, 30 rows are
            // filled, and then every extra comment is still appended.
            if (selfOnly && visibleCount >= 30) {
                break;
            }
        }
    }

    /**
     * Each name click records its time, so the row's own click, arriving within 300 ms, is
     * ignored. The context is passed on only when it is an Activity, and null otherwise.
     */
    private TopicView.TopicClickListener mentionClickListener = new TopicView.TopicClickListener() {
        @Override
        public void onTopicClick(UserInfo topic) {
            lastLinkClickTime = System.nanoTime();
            if (MomentsSdk.getInstance().listener != null) {
                MomentsSdk.getInstance().listener.showUser(getContext() instanceof Activity ? (Activity) getContext() : null, topic);
            }
        }
    };
    /**
     * Same timing rule as name clicks; the tag string is handed to openUrl.
     */
    TagView.TagClickListener linkClickListener = new TagView.TagClickListener() {
        @Override
        public void onTagClick(String tag) {
            lastLinkClickTime = System.nanoTime();
            if (MomentsSdk.getInstance().listener != null) {
                MomentsSdk.getInstance().listener.openUrl(getContext() instanceof Activity ? (Activity) getContext() : null, tag);
            }
        }
    };

    /**
     * Parallel lists, cleared on each bind: entry i holds a mentioned user and the start and end
     * of that user's name in the built text.
     */
    private final List<UserInfo> mentionedUsers = new ArrayList<>(10);
    private final List<Integer> mentionStarts = new ArrayList<>(10);
    private final List<Integer> mentionEnds = new ArrayList<>(10);

    private void bindComment(LinkTextView tv, Comment comment) {
        mentionedUsers.clear();
        mentionStarts.clear();
        mentionEnds.clear();

        StringBuilder builder = new StringBuilder();
        // For user "Ann" replying to "Bob" with content "hi", and a reply string of length r, the
        // text is "Ann", the reply string, then "Bob: hi". The name ranges are [0,3) and
        // [3+r,6+r).
        appendMentions(comment.user, builder, mentionedUsers, mentionStarts, mentionEnds);
        if (comment.replyTo != null) {
            builder.append(getContext().getString(R.string.string_reply_to));
            appendMentions(comment.replyTo, builder, mentionedUsers, mentionStarts, mentionEnds);
        }
        builder.append(": ");

        builder.append(comment.content);

        SpannableString ss = new SpannableString(builder.toString());
        for (int i = 0; i < mentionedUsers.size(); i++) {
            UserInfo u = mentionedUsers.get(i);
            ActionCellView mentionView = new TopicView(getContext(), u, mentionClickListener,
                    getResources().getColor(R.color.colorClickableText),
                    getResources().getColor(R.color.colorClickableText),
                    getResources().getColor(R.color.colorClickableCommentBackgroundPressed));
            mentionView.selectListener = spanSelectListener;
            // With inclusive-exclusive spans, text inserted right at the start of a name joins the
            // span, while text inserted at its end does not.
            ss.setSpan(mentionView, mentionStarts.get(i), mentionEnds.get(i), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        CharSequence span = TextFormatter.format(getContext(), ss, false);
        tv.setContent(span);
    }

    /**
     * bindComment reads the builder as soon as this method returns, so only a callback invoked
     * before loadUserInfo returns changes the shown text. The callback's first argument is used as
     * the display text when it is non-empty, and the user's name otherwise.
     */
    private void appendMentions(final UserInfo mentionedUser, final StringBuilder builder, final List<UserInfo> users, final List<Integer> starts, final List<Integer> ends) {
        if (MomentsSdk.getInstance().listener != null) {
            MomentsSdk.getInstance().listener.loadUserInfo(mentionedUser, new MomentsSdk.UploadCallback() {
                @Override
                public void onResult(String url, String realUrl, String coverUrl, String coverRealUrl) {
                    if (url != null && url.length() > 0) {
                        starts.add(builder.length());
                        builder.append(url);
                        ends.add(builder.length());
                        users.add(mentionedUser);
                    } else {
                        starts.add(builder.length());
                        builder.append(mentionedUser.getName());
                        ends.add(builder.length());
                        users.add(mentionedUser);
                    }
                }
            });
        } else {
            starts.add(builder.length());
            builder.append(mentionedUser.getName());
            ends.add(builder.length());
            users.add(mentionedUser);
        }
    }

    public void setOnClickComment(OnCommentClickListener listener) {
        this.clickListener = listener;
    }
}
