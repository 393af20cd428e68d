/*
 * Draws one group row in a contact or team list: a name, a count, an expand indicator and optional
 * edit, check and forward widgets. setUserGroup shows the cached counts of an org group at once,
 * then refreshes them on a WeakAsyncTask. That task's result is applied only if the view is still
 * bound to the same group object. setTeamGroup and setTitles set the name and count directly.
 * Expansion, centring and indentation are tracked in fields, so repeated calls with the same value
 * do nothing.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.TeamGroup;
import com.beltatra.session.ContactManager;
import com.beltatra.util.WeakAsyncTask;
import com.beltatra.utils.DensityUtils;

public class ListGroupView extends RelativeLayout {
	private OrgGroup userGroup;
	private TeamGroup teamGroup;
	/**
	 * When true, counts are shown as online/total.
	 */
	private boolean showOnlineCount = false;
	private ImageButton editButton;
	private RelativeLayout itemLayout;
	private TextView backText;
	private ImageView checkedImage;
	
	public ImageView orgImage;
	public ImageView indicator;
	private TextView nameText;
	public boolean center;
	private TextView centerNameText;
	private TextView onlineCountText;
	private boolean expanded;
	/**
	 * When false, setUserGroup skips both the cached counts and the background refresh.
	 */
	private boolean showCount = true;

	private TextView leftMarginView;
	private ImageView forwardImage;
	/**
	 * Width in dp of the left spacer; it starts at 0.
	 */
	private int indentation;

	public ListGroupView(Context context) {
		this(context, null);
	}

	public ListGroupView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_group_view, this, true);
		itemLayout = (RelativeLayout) findViewById(R.id.group_item_layout);
		editButton = (ImageButton) findViewById(R.id.button_edit);
		orgImage = (ImageView) findViewById(R.id.group_org);
		indicator = (ImageView) findViewById(R.id.group_indicator);
		nameText = (TextView) findViewById(R.id.group_name);
		centerNameText = (TextView) findViewById(R.id.group_name_center);
		onlineCountText = (TextView) findViewById(R.id.online_count);
		leftMarginView = (TextView) findViewById(R.id.group_left_margin);
		forwardImage = (ImageView) findViewById(R.id.image_forward);
		backText = (TextView) findViewById(R.id.text_view_back);
		checkedImage = (ImageView) findViewById(R.id.image_view_checked);
		forwardImage.setVisibility(View.GONE);
	}

	public void setChecked(boolean checked) {
		checkedImage.setVisibility(checked ? View.VISIBLE : View.GONE);
	}

	public void setEditMode(boolean editMode) {
		editButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
	}

	public void setOnClickEditListener(View.OnClickListener onClickListener) {
		editButton.setOnClickListener(onClickListener);
	}

	/**
	 * A null listener also makes the row not clickable.
	 */
	public void setOnClickItemListener(View.OnClickListener onClickListener) {
		itemLayout.setOnClickListener(onClickListener);
		itemLayout.setClickable(onClickListener != null);
	}

	public OrgGroup getUserGroup() {
		return userGroup;
	}

	private void setOrgIndicatorVisible(boolean enabled) {
		orgImage.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		indicator.setVisibility(!enabled ? View.VISIBLE : View.INVISIBLE);
	}

	private boolean isShowOnlineCount() {
		return showOnlineCount;
	}

	public void setShowOnlineCount(boolean showOnlineCount) {
		this.showOnlineCount = showOnlineCount;
	}

	private boolean isShowCount() {
		return showCount;
	}

	/**
	 * Also hides the count text at once, keeping its space.
	 */
	public void setShowCount(boolean showCount) {
		this.showCount = showCount;
		onlineCountText.setVisibility(showCount ? View.VISIBLE: View.INVISIBLE);
	}

	/**
	 * The group must not be null, since its id is read right away. samePeople is true when the new
	 * group has the same id as the one already bound, which lets the old count text stay while no
	 * cache exists.
	 */
	public void setUserGroup(OrgGroup userGroup) {
		final boolean samePeople = this.userGroup != null
				&& userGroup != null
				&& userGroup.getId() == this.userGroup.getId();
		this.userGroup = userGroup;
		String name;
		if (userGroup.getId() == ContactManager.DEVICE_GROUP_ID) {
			name = getContext().getString(R.string.contacts_device_group);
		} else if (userGroup.getId() == ContactManager.FRIEND_GROUP_ID) {
			name = getContext().getString(R.string.contacts_default_group);
		} else {
			name = userGroup.getName();
		}
		// The name is set only when it differs from the text already shown.
		if (nameText.getText() == null
				|| !name.equals(nameText.getText().toString()))
			nameText.setText(name);
		
		if (!showCount) {
			return;
		}
		
		final android.content.Context appContext = getContext().getApplicationContext();
		// Negative cached counts mean none is known yet. With showOnlineCount on, 3 online out of
		// 10 shows "3/10", while 0 online shows "10".
		if (this.userGroup.getLastCount() >= 0
				&& this.userGroup.getLastOnlineCount() >= 0) {
			if (showOnlineCount && this.userGroup.getLastOnlineCount() > 0) {
				onlineCountText.setText(this.userGroup.getLastOnlineCount()
						+ "/" + this.userGroup.getLastCount());
			} else {
				onlineCountText.setText(String.valueOf(this.userGroup
						.getLastCount()));
			}
		} else if (!samePeople) {
			onlineCountText.setText("");
		}
		
		// Captured so the result can be checked against the group bound when it arrives, since a
		// list row may be rebound before the task ends.
		final OrgGroup boundGroup = userGroup;
		new WeakAsyncTask(this) {
			private int onlineCount = 0, count;

			// Reads fresh counts from the group through the weakly held view, returning early when
			// the target is null. The online count is queried only when online counts are shown;
			// otherwise it stays 0.
			@Override
			protected Object computeInBackground(Object weakTarget) {
				final ListGroupView view = (ListGroupView)weakTarget;
				if (view == null) {
					return null;
				}
				if (showOnlineCount) {
					// Update online count
					onlineCount = view.userGroup.getOnlineCount(appContext);
				}
				// Update count
				count = view.userGroup.getCount();
				return null;
			}

			// Drops the result if the view is gone or bound to another group object meanwhile.
			// Otherwise it updates the text and cache only when either count changed, so the next
			// bind shows the new values immediately.
			@Override
			protected void deliverResult(Object weakTarget, Object result) {
				final ListGroupView view = (ListGroupView)weakTarget;
				if (view == null || view.userGroup != boundGroup) {
					return;
				}
				if (view.userGroup.getLastOnlineCount() != onlineCount
						|| view.userGroup.getLastCount() != count) {
					if (view.showOnlineCount && onlineCount > 0) {
						view.onlineCountText.setText(onlineCount + "/" + count);
					} else {
						view.onlineCountText.setText(String.valueOf(count));
					}
					view.userGroup.setLastCount(count);
					view.userGroup.setLastOnlineCount(onlineCount);
				}
			}
		}.execute();
	}
	public TeamGroup getTeamGroup() {
		return teamGroup;
	}
	
	/**
	 * Sets a plain title and count with no group bound and no background refresh.
	 */
	public void setTitles(String title, int count) {
		nameText.setText(title);
		onlineCountText.setText(new Integer(count).toString());
	}
	/**
	 * Ids 0 and -1 get localized names, and the count is the number of teams in the group.
	 */
	public void setTeamGroup(TeamGroup teamGroup) {
		this.teamGroup = teamGroup;
		if (teamGroup.getId() == 0L) {
			nameText.setText(getContext().getString(R.string.team_default_group));
		} else if (teamGroup.getId() == -1L) {
			nameText.setText(getContext().getString(R.string.discussion_group));
		} else {
			nameText.setText(teamGroup.getName());
		}
		onlineCountText.setText(Integer.toString(teamGroup.getTeams().size()));
	}

	private boolean isExpanded() {
		return expanded;
	}

	/**
	 * Does nothing when the indicator is not visible or the state is unchanged.
	 */
	public void setExpanded(boolean expanded, boolean animated) {
		if (indicator.getVisibility() != View.VISIBLE) {
			return;
		}

		if (this.expanded != expanded) {
			if (animated) {
				// The image for the old state stays during a 100 ms turn of 90 degrees about the
				// indicator's centre, clockwise to expand and back to collapse. Because fillAfter
				// is false, the rotation is undone at the end and the listener swaps in the image
				// for the new state.
				indicator.clearAnimation();
				updateIndicatorImage();
				this.expanded = expanded;
				Animation animation;
				float x = indicator.getWidth() / 2.0f;
				float y = indicator.getHeight() / 2.0f;
				if (this.expanded) {
					animation = new RotateAnimation(0, 90, x, y);
				} else {
					animation = new RotateAnimation(0, -90, x, y);
				}
				animation.setDuration(100);
				animation.setFillAfter(false);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationStart(Animation animation) {

					}

					public void onAnimationEnd(Animation animation) {
						indicator.clearAnimation();
						updateIndicatorImage();
					}
				});
				indicator.startAnimation(animation);
			} else {
				this.expanded = expanded;
				updateIndicatorImage();
			}
		}
	}

	private void updateIndicatorImage() {
		if (expanded) {
			indicator.setImageResource(R.drawable.indicator_expanded);
		} else {
			indicator.setImageResource(R.drawable.indicator_unexpanded);
		}
	}

	public int getIndentation() {
		return indentation;
	}

	/**
	 * The spacer gets fresh layout params of the dp width and a 10 px height, which replaces any
	 * rules the layout gave it. Setting 0 first is skipped, as it equals the start value.
	 */
	public void setIndentation(int indentation) {
		if (this.indentation == indentation)
			return;

		this.indentation = indentation;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				DensityUtils.dpToPx(getContext(), indentation), 10);
		leftMarginView.setLayoutParams(layoutParams);
	}

	/**
	 * Centred mode copies the name shown at that moment into the centred label and hides the name,
	 * indicator and count. Leaving it shows them all again, including a count hidden by
	 * setShowCount(false).
	 */
	public void setCenter(boolean center) {
		if (this.center == center) {
			return;
		}
		this.center = center;
		if (this.center) {
			centerNameText.setText(nameText.getText());
			centerNameText.setVisibility(View.VISIBLE);
			nameText.setVisibility(View.GONE);
			indicator.setVisibility(View.INVISIBLE);
			onlineCountText.setVisibility(View.GONE);
		} else {
			centerNameText.setVisibility(View.GONE);
			nameText.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
			onlineCountText.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCenter() {
		return center;
	}

	public void setForwardVisible(boolean visible) {
		forwardImage.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public TextView getBack() {
		return backText;
	}
}
