/*
 * Renders a moment's likes as one line: an icon, then the comma-separated names of the users who
 * liked it, each a tappable TopicView span, plus an optional member-count suffix. setPraise hides
 * the view when there are no likes, otherwise it collects names through addPraiser, first the
 * current account if it liked the moment, then each listed user. bindPraises then builds the spans
 * from parallel lists of users and their start and end offsets in the text. Tapping a name asks
 * the SDK listener to show that user.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.store.PraiseManager;
import com.dalvinor.momentslibrary.utils.BitmapUtil;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.TouchableMovementMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PraiseTextView extends AppCompatTextView {
    /**
     * Shared by all instances: built once at 18 dp, tinted, then reused.
     */
    private static Bitmap praiseIcon;
    private TopicView.TopicClickListener linkClickListener = new TopicView.TopicClickListener() {
        @Override
        public void onTopicClick(UserInfo user) {
            if (MomentsSdk.getInstance().listener != null) {
                MomentsSdk.getInstance().listener.showUser((getContext() instanceof Activity) ? (Activity)getContext() : null, user);
            }
        }
    };

    public PraiseTextView(Context context) {
        this(context, null);
    }

    public PraiseTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The touchable movement method is what lets the TopicView spans receive taps.
     */
    public PraiseTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextColor(context.getResources().getColor(R.color.colorClickableText));
        setMovementMethod(TouchableMovementMethod.getInstance());
    }

    public void setPraise(Moment moment) {
        PraiseInfo praise = moment.praise;
        // Hidden when there is no praise info, or nobody is listed and the current user has not
        // liked it.
        if (praise == null
                || (praise.users.size() == 0 && !praise.liked)) {
            this.setVisibility(View.GONE);
            return;
        }

        if (praiseIcon == null) {
            praiseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_praise_grey);
            int size = DisplayUtils.dip2px(getContext(), 18);
            praiseIcon = BitmapUtil.scaleBitmap(praiseIcon, size, size);
            praiseIcon = BitmapUtil.tintBitmap(praiseIcon, getResources().getColor(R.color.colorClickableText));
        }
        StringBuilder sb = new StringBuilder();
        // The first character is only a placeholder; the image span set at index 0 to 1 draws the
        // icon over it.
        sb.append("\u2764\ufe0e ");
        // Sized for every listed user plus the current account.
        final HashSet<String> addedUsers = new HashSet<String>(praise.users.size() + 1);
        final List<UserInfo> users = new ArrayList<UserInfo>(praise.users.size() + 1);
        final List<Integer> starts = new ArrayList<Integer>(praise.users.size() + 1);
        final List<Integer> ends = new ArrayList<Integer>(praise.users.size() + 1);

        // The current account goes first, and because of the openId check it is not repeated if it
        // also appears in praise.users.
        if (praise.liked) {
            final UserInfo user = new UserInfo(PraiseManager.getInstance().accountId);
            addPraiser(user, sb, addedUsers, users, starts, ends);
        }

        bindPraises(moment, praise, sb, addedUsers, users, starts, ends);
    }

    /**
     * Skips users whose openId is already present, and puts ", " before each name except the
     * first. Offsets, names and users are recorded inside the loadUserInfo callback, so
     * bindPraises can use only the entries recorded by the time it reads the lists. The openId is
     * marked as added either way.
     */
    private void addPraiser(final UserInfo user, final StringBuilder sb, final HashSet<String> addedUsers, final List<UserInfo> users, final List<Integer> starts, final List<Integer> ends) {
        if (addedUsers.contains(user.openId)) {
            return;
        }
        if (users.size() > 0) {
            sb.append(", ");
        }
        if (MomentsSdk.getInstance().listener != null) {
            MomentsSdk.getInstance().listener.loadUserInfo(user, new MomentsSdk.UploadCallback() {
                @Override
                public void onResult(String userName, String headImage, String imageId, String imageURL) {
                    // starts and ends hold the offsets of the name within sb, so users.get(i)
                    // spans sb from starts.get(i) to ends.get(i).
                    if (userName != null && userName.length() > 0) {
                        starts.add(sb.length());
                        sb.append(userName);
                        ends.add(sb.length());
                        users.add(user);
                    } else {
                        starts.add(sb.length());
                        sb.append(user.getName());
                        ends.add(sb.length());
                        users.add(user);
                    }
                }
            });
        } else {
            starts.add(sb.length());
            sb.append(user.getName());
            ends.add(sb.length());
            users.add(user);
        }
        addedUsers.add(user.openId);
    }

    private void bindPraises(Moment moment, final PraiseInfo praise, final StringBuilder sb, final HashSet<String> addedUsers, final List<UserInfo> users, final List<Integer> starts, final List<Integer> ends) {
        for (final UserInfo user : praise.users) {
            addPraiser(user, sb, addedUsers, users, starts, ends);
        }

        // Hidden when no name was recorded at all.
        if (users.size() == 0) {
            this.setVisibility(View.GONE);
            return;
        }

        this.setVisibility(View.VISIBLE);
        // The count suffix appears only when delay exceeds both 50 and the number of names shown.
        // With delay 120 and 3 names it is appended; with delay 40 it is not.
        if (moment.delay > 50 && moment.delay > users.size()) {
            sb.append(getContext().getString(R.string.string_praise_on_member)
                    + moment.delay + getContext().getString(R.string.string_praise_member));
        }

        ImageSpan span = new ImageSpan(getContext(), praiseIcon);
        SpannableString str = new SpannableString(sb.toString());
        str.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The lists are parallel, so index i pairs each user with their own offsets.
        for (int i = 0; i < users.size(); i ++) {
            TopicView topic = new TopicView(getContext(), users.get(i), linkClickListener,
                    getResources().getColor(R.color.colorClickableText),
                    getResources().getColor(R.color.colorClickableText),
                    getResources().getColor(R.color.colorClickableCommentBackgroundPressed)
            );
            str.setSpan(topic, starts.get(i), ends.get(i), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        this.setText(str);
    }
}
