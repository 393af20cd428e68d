/*
 * A grid cell that shows one app's icon and name, an optional user picture in the center, and a
 * badge. setApp stores the app, shows or hides the name and icon, and asks the application's app
 * manager for the app's badge string. setBadge turns that string into a dot, a numbered pill or
 * nothing.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;

public class GridListAppView extends RelativeLayout{
	private BadgeView badge;
	private CircleImageView appImage;
	private TextView appName;
	private AppInfo app;
	private CircleImageView centerImage;

	public GridListAppView(Context context) {
		this(context, null);
	}

	public GridListAppView(Context context, AttributeSet attrs) {
		super(context,attrs);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.grid_list_app_view, this, true);

		appImage = (CircleImageView)findViewById(R.id.image_app);
		centerImage = (CircleImageView)findViewById(R.id.image_view_center);
		appName = (TextView)findViewById(R.id.text_app_name);
		badge = (BadgeView)findViewById(R.id.view_app_badge);
		// The badge stays hidden until setBadge or setApp decides otherwise.
		this.badge.setVisibility(GONE);

	}

	public AppInfo getApp() {
		return app;
	}

	/**
	 * A null app makes the name, icon and badge INVISIBLE rather than GONE, so an empty cell keeps
	 * its size in the grid. For a non-null app, the badge string from the app manager goes through
	 * setBadge, which sets the badge's visibility.
	 */
	public void setApp(AppInfo app) {
        this.app = app;
		this.app = app;
		if (this.app == null) {
			appName.setVisibility(View.INVISIBLE);
			appImage.setVisibility(View.INVISIBLE);
			badge.setVisibility(View.INVISIBLE);
		} else {
			appName.setVisibility(View.VISIBLE);
			appImage.setVisibility(View.VISIBLE);
			appName.setText(app.getName());
			appImage.setAppImage(app);
			getContext().getApplicationContext();
			setBadge(IMClientApplication.getAppManager().getBadge(app));
        }
    }
	/**
	 * A null user removes the center image with GONE; otherwise the image is shown and loaded from
	 * the contact.
	 */
	public void setUserForCenterImage(Contact user) {
		if (user == null) {
			this.centerImage.setVisibility(View.GONE);
			return;
		}
		this.centerImage.setVisibility(View.VISIBLE);
		centerImage.setUserImage(user);

	}


	/**
	 * Binds the app the same way setApp does.
	 */
	private void bindApp( AppInfo app) {

        this.app = app;
        if (this.app == null) {
            appName.setVisibility(View.INVISIBLE);
            appImage.setVisibility(View.INVISIBLE);
            badge.setVisibility(View.INVISIBLE);
        } else {
            appName.setVisibility(View.VISIBLE);
            appImage.setVisibility(View.VISIBLE);
            appName.setText(app.getName());
            appImage.setAppImage(app);
            getContext().getApplicationContext();
            setBadge(IMClientApplication.getAppManager().getBadge(app));
        }
	}

	/**
	 * The string must not be null, since equals is called on it. "." or " " gives a blank dot with
	 * 1dip text and no padding. Any other non-empty string, such as "3", gives a pill with 11dip
	 * text, zero badge margin and side padding from small_badge_padding. The empty string hides
	 * the badge with GONE.
	 */
	public void setBadge(String num) {

		if (num.equals(".") || num.equals(" ")) {
			this.badge.setBackgroundResource(R.drawable.badge_tab_very_small);
			this.badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
			this.badge.setText(" ");
			this.badge.setPadding(0, 0, 0, 0);
			this.badge.setVisibility(VISIBLE);
			return;
		}
		if (num.length() > 0) {
			this.badge.setBackgroundResource(R.drawable.badge_tab_small);
			this.badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			this.badge.setBadgeMargin(0,0);
			this.badge.setText(num);
			int padding = getResources().getDimensionPixelSize(R.dimen.small_badge_padding);
			this.badge.setPadding(padding, 0, padding, 0);
			this.badge.setVisibility(VISIBLE);
		} else {
			this.badge.setVisibility(GONE);
		}
	}

}
