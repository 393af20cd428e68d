/*
 * A tappable search bar that opens a search screen. In enterprise mode with a non-empty search_url
 * string, it launches WeexActivity full-screen and modal with that URL. Otherwise it opens
 * SearchActivity's user picker with the two flags stored through the setters.
 */
package com.beltatra.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.beltatra.activity.SearchActivity;
import com.beltatra.banbi.R;
import com.beltatra.model.AppConfig;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

public class ListSearchView extends RelativeLayout implements View.OnClickListener {
    /**
     * The constructor's context, used for the SearchActivity launch; the Weex branch uses
     * getContext().
     */
    private Context context;
    private boolean userPickerMode;
    private boolean allowPickTeam;
    public ListSearchView(Context context) {
        this(context, null);
    }

    public ListSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_search_view, this, true);
        // The whole view is the click target, so a tap anywhere on it starts the search.
        this.setOnClickListener(this);
    }
    public void setUserPickerMode(boolean mode) {
        this.userPickerMode = mode;
    }

    public void setAllowPickTeam(boolean allowPickTeam) {
        this.allowPickTeam = allowPickTeam;
    }

    @Override
    public void onClick(View v) {
        if (AppConfig.isEnterpriseMode(getContext())) {
            if (!TextUtils.isEmpty(getContext().getString(R.string.search_url))) {
                Intent intent = new Intent(getContext(), WeexActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putString("bundleUrl", getContext().getString(R.string.search_url));
                bundle.putBoolean("fullScreen", true);
                bundle.putBoolean("modal", true);
                intent.putExtras(bundle);
                getContext().startActivity(intent);
                // Returning here keeps the user picker from also opening.
                return;
            }
        }
        // Reached outside enterprise mode, and in enterprise mode when search_url is empty. Both
        // flags stay false unless set before the tap.
        SearchActivity.startUserPicker(context, userPickerMode, allowPickTeam);
    }
}
