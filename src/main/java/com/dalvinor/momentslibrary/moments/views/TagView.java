/*
 * Clickable action cell for a tag. The constructor passes the icon, text and background resource
 * ids to ActionCellView and keeps the tag string. onClick hands that string to the listener when
 * one is set.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.view.View;

import com.dalvinor.momentslibrary.utils.views.ActionCellView;

public final class TagView extends ActionCellView {
    TagClickListener listener;
    private String text;

    public TagView(Context context, String text1, TagClickListener listener,
                   int picId, int textId, int bgId) {
        super(context, picId, textId, bgId);
        text = text1;
        this.listener = listener;
    }

    public static interface TagClickListener {
        void onTagClick(String tag);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onTagClick(text);
        }
    }
}
