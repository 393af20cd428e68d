/*
 * One entry in a list of share actions, showing an action icon, a label and, optionally, an app's
 * icon. setResources sets the icon and label. setApp shows the app icon for a non-null AppInfo and
 * hides it for null.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.model.AppInfo;

public class ListShareActionView extends RelativeLayout {

    private ImageView actionIcon;
    private CircleImageView appIcon;
    private TextView actionText;

    public ListShareActionView(Context context) {
        this(context, null);
    }

    public ListShareActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListShareActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.share_action_view, this, true);
        actionIcon = (ImageView) findViewById(R.id.image_action);
        appIcon = (CircleImageView) findViewById(R.id.image_view_app);
        actionText = (TextView) findViewById(R.id.text_action);
        // The app icon starts hidden, so rows that are never given an app show none.
        appIcon.setVisibility(GONE);
    }

    public void setResources(int iconResId, String titleText) {
        actionIcon.setImageResource(iconResId);
        actionText.setText(titleText);
    }

    public void setApp(AppInfo app) {
        // GONE rather than INVISIBLE frees the space the icon would otherwise take.
        if (app != null) {
            appIcon.setVisibility(View.VISIBLE);
            appIcon.setAppImage(app);
        } else {
            appIcon.setVisibility(View.GONE);
        }
    }
}
