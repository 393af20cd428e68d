/*
 * Shows one comment as a row: an avatar, a name line, the text and a relative time. The name line
 * holds the author and, for a reply, the replied-to user, each as a clickable span. setComment
 * builds the line by letting appendNameSpan record each name's range, then puts a TopicView span
 * on each range. Names and avatars come from MomentsSdk's listener when one is set, and from
 * UserInfo otherwise. Touches on the name line paint a pressed background after a short delay,
 * except right after a span was selected. Span, link and avatar clicks are passed on to the SDK
 * listener.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.utils.DateUtil;
import com.dalvinor.momentslibrary.utils.DelayedTrigger;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.ActionCellView;
import com.dalvinor.momentslibrary.utils.views.TouchableMovementMethod;

import java.util.ArrayList;
import java.util.List;

public class CommentView extends RelativeLayout {
    public Comment getComment() {
        return comment;
    }

    /**
     * Worked example: a 3-character author name gets the range 0 to 3. For a reply, a space, the
     * reply_to string of k characters and a space follow, so the replied-to name starts at 3 + k +
     * 2.
     */
    public void setComment(Comment comment) {
        this.comment = comment;
        StringBuilder sb = new StringBuilder();
        UserInfo userInfo = comment.user;
        List<UserInfo> users = new ArrayList<UserInfo>(2);
        List<Integer> starts = new ArrayList<Integer>(2);
        List<Integer> ends = new ArrayList<Integer>(2);
        // When loadUserInfo is used, names and ranges are only present if it calls back before
        // appendNameSpan returns. The string is built right after.
        appendNameSpan(userInfo, sb, users, starts, ends);
        if (comment.replyTo != null) {
             sb.append(" " + getContext().getString(R.string.string_reply_to) + " ");
            UserInfo fromInfo = comment.replyTo;
            appendNameSpan(fromInfo, sb, users, starts, ends);
        }

        SpannableString s = null;
        s = new SpannableString(sb.toString());
        // users, starts and ends are filled in step, so index i of each list describes the same
        // name.
        for (int i = 0; i < users.size(); ++i) {
            ActionCellView span = new TopicView(getContext(), users.get(i), userClickListener,
                    getResources().getColor(R.color.colorClickableText),
                    getResources().getColor(R.color.colorClickableText),
                    getResources().getColor(R.color.colorClickableCommentBackgroundPressed));
            span.selectListener = spanSelectListener;
            // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at a name's start would join its span,
            // but text inserted at its end would not.
            s.setSpan(span, starts.get(i), ends.get(i), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        writerNameView.setContent(s);


        if (MomentsSdk.getInstance().listener != null) {
            // The fallback reads this.comment rather than the argument, so it shows the user of
            // whatever comment is set when the callback runs. An empty key or path falls back to
            // the UserInfo image.
            MomentsSdk.getInstance().listener.loadUserInfo( comment.user, new MomentsSdk.UploadCallback(){
                @Override
                public void onResult(String name, String title, String key, String path) {
                    headerImage.setDefaultImageResId(com.beltatra.banbi.R.drawable.headimage_male);
                    if (key != null && key.length() > 0 && path != null && path.length() > 0) {
                        headerImage.loadImage(path, key);

                    } else {
                        headerImage.setUserImage(CommentView.this.comment.user);

                    }
                }
            });

        } else {
          headerImage.setUserImage(comment.user);
        }



         descriptionView.setText(comment.content);

         descriptionView.setVisibility(comment.content == null || comment.content.length() == 0 ? View.GONE : View.VISIBLE);
        timeView.setText(DateUtil.formatRelativeTime(getContext(), comment.createTime));
    }

    private UserImageView headerImage;
    private CollapsibleTextLabel descriptionView;
    private LinkTextView writerNameView;
    private TextView timeView;



    /**
     * Replays each touch through a DelayedTrigger scheduled with 10 and returns false, so
     * LinkTextView still handles the event itself. downX and downY persist between touches.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        private float downX;
        private float downY;
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            final int action = event.getAction();
            final float x = event.getX();
            final float y = event.getY();
            new DelayedTrigger() {
                @Override
                protected void onTrigger() {
                    // ignore touches shortly after a span was selected
                    if ((float)(System.nanoTime() - lastSpanSelectTime) / 1000000 < 300) {
                        return;
                    }

                    // A down paints the pressed color and remembers where it began. Up, cancel and
                    // outside clear it. A move clears it only once it drifts 2dp or more on either
                    // axis: if 2dp is 4px, going from x=100 to 103 stays pressed and going to 104
                    // clears it.
                    if (action == MotionEvent.ACTION_DOWN) {
                        downX = x;
                        downY = y;

                        ((LinkTextView)view).setBackgroundResource(R.color.colorClickableCommentBackgroundPressed);

                    }  else if (action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_OUTSIDE
                            || action == MotionEvent.ACTION_MOVE) {
                        if (action == MotionEvent.ACTION_MOVE) {
                            boolean cancelled = !(Math.abs(x - downX) < DisplayUtils.dpToPx(getContext(), 2f) && Math.abs(y - downY) < DisplayUtils.dpToPx(getContext(), 2f));
                            if (!cancelled) {
                                return;
                            }
                        }
                        ((LinkTextView)view).setBackgroundResource(R.color.transparent);
                    }
                }
            }.schedule(10);

            return false;
        }
    };

    /**
     * nanoTime of the last span selection. The touch check divides the gap by 1,000,000 to compare
     * it in milliseconds with 300.
     */
    private long lastSpanSelectTime = 0;

    /**
     * Shared by every TopicView span and by writerNameView, so any span selection suppresses the
     * background change for 300ms.
     */
    ActionCellView.OnSpanSelectListener spanSelectListener = new ActionCellView.OnSpanSelectListener(){
        @Override
        public void onSpanSelect() {
            lastSpanSelectTime = System.nanoTime();
        }
    };

    private Comment comment;

    private long lastLinkClickTime = 0;

    /**
     * Both click listeners pass the context as an Activity only when it is one, and null
     * otherwise.
     */
    private TopicView.TopicClickListener userClickListener = new TopicView.TopicClickListener() {
        @Override
        public void onTopicClick(UserInfo userInfo) {
            lastLinkClickTime = System.nanoTime();

            if (MomentsSdk.getInstance().listener != null) {
                MomentsSdk.getInstance().listener.showUser(getContext() instanceof Activity ? (Activity)getContext() : null, userInfo);
            }
        }
    };

    TagView.TagClickListener linkClickListener = new TagView.TagClickListener() {
        @Override
        public void onTagClick(String tag) {
            lastLinkClickTime = System.nanoTime();

            if (MomentsSdk.getInstance().listener != null) {
                MomentsSdk.getInstance().listener.openUrl(getContext() instanceof Activity ? (Activity)getContext() : null, tag);
            }
        }
    };

    /**
     * Does nothing until setComment has set a comment.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (comment != null) {
                if (MomentsSdk.getInstance().listener != null) {
                    MomentsSdk.getInstance().listener.showUser(getContext() instanceof Activity ? (Activity)getContext() : null, comment.user);
                }
            }


        }
    };

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates view_comment into this layout itself, so the child fields exist from construction
     * on and setComment can be called right after.
     */
    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_comment, this, true);

        headerImage = (UserImageView) this.findViewById(R.id.image_view_header);
        descriptionView = (CollapsibleTextLabel) this.findViewById(R.id.text_view_description);
        writerNameView = (LinkTextView) this.findViewById(R.id.text_view_writer_name);
        timeView = (TextView) this.findViewById(R.id.text_view_time);


        headerImage.setOnClickListener(avatarClickListener);
        writerNameView.setOnTouchableSpanSelect(spanSelectListener);

        writerNameView.setOnTouchListener(mTouchListener);

        writerNameView.setOnTouchableSpanLinkClick(linkClickListener);
        // TouchableMovementMethod is what routes touches on the name line to its spans.
        writerNameView.setMovementMethod(TouchableMovementMethod.getInstance());

    }

    /**
     * Appends the user's name to sb and records its start, its end and the user. A null or empty
     * name from loadUserInfo falls back to userInfo.getName(). With no SDK listener, getName() is
     * appended at once.
     */
    private void appendNameSpan(final UserInfo userInfo, final StringBuilder sb, final List<UserInfo> users, final List<Integer> starts, final List<Integer> ends) {
        if (MomentsSdk.getInstance().listener != null) {
            MomentsSdk.getInstance().listener.loadUserInfo(userInfo, new MomentsSdk.UploadCallback(){
                @Override
                public void onResult(String name, String title, String key, String path) {
                    if (name != null && name.length() > 0) {
                        starts.add(sb.length());
                        sb.append(name);
                        ends.add(sb.length());
                        users.add(userInfo);

                    } else {
                        starts.add(sb.length());
                        sb.append(userInfo.getName());
                        ends.add(sb.length());
                        users.add(userInfo);

                    }    }
            });

        } else {
            starts.add(sb.length());
            sb.append(userInfo.getName());
            ends.add(sb.length());
            users.add(userInfo);

        }

    }
}
