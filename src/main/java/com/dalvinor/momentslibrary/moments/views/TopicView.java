/*
 * Clickable action cell for a topic held as a UserInfo. The constructor passes the icon, text and
 * background resource ids to ActionCellView and stores the topic. onClick hands the topic to the
 * listener unchanged, and does nothing when the listener is null.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.view.View;

import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.utils.views.ActionCellView;

public final class TopicView extends ActionCellView {
    TopicClickListener listener;
    private UserInfo topic;

    public TopicView(Context context, UserInfo topic, TopicClickListener listener,
                     int picId, int textId, int bgId) {
        super(context, picId, textId, bgId);
        this.topic = topic;
        this.listener = listener;
    }

    public static interface TopicClickListener {
        void onTopicClick(UserInfo topic);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onTopicClick(topic);
        }
    }
}
