/*
 * A reusable list row that shows one of several kinds of entry: a contact, a team, an app, a file,
 * a search suggestion or a recent conversation. All kinds share one inflated layout of avatar, two
 * text lines, badges and status icons. The public setters store the entry and hand off to
 * bindUser, bindTeam or bindApp. setRecentMessage calls these same bind methods with
 * asRecentMessage true, then fills in the conversation's preview, time and unread badge. Options
 * such as customSecondLineText, secondTextValue, showOrgTeam and the user filters are read inside
 * the bind methods, so they must be set before the setter that binds. When swipe is enabled,
 * opening the row puts a full-window mask on the root view; the mask catches the next touch and
 * closes the row.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.ClientStatus;
import com.beltatra.model.Contact;
import com.beltatra.model.Conversation;
import com.beltatra.model.ConversationFlags;
import com.beltatra.model.Message2;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.RelationMap;
import com.beltatra.model.Team;
import com.beltatra.model.TextGroup;
import com.beltatra.model.UserIdentities;
import com.beltatra.session.AppManager;
import com.beltatra.session.ContactManager;
import com.beltatra.util.HtmlColorUtil;
import com.beltatra.utils.DateUtil;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.FileUtils;

import java.io.File;
import java.util.Date;

//这是通用的ListItem
public class ListItemView extends SwipeListLayout {
	private CircleImageView avatar;
	private TextView firstText;
	private TextView dutyText;
	/**
	 * Shown only for org-style teams; its measured width is subtracted when the first line's text
	 * width is capped.
	 */
	private View orgTeamView;
	private TextView timeText;
	private TextView secondText;
	private ImageView pcImage;
	private ImageView mobileImage;
	/**
	 * Resized by setIndentation to push the row content to the right.
	 */
	private View leftMargin;
	/**
	 * Set to INVISIBLE rather than GONE when no client is found, so it keeps its space in the
	 * layout.
	 */
	private View onlineState;
	/**
	 * Main badge, driven both by setBadge and by the unread count in setRecentMessage.
	 */
	private BadgeView badge;
	/**
	 * Filled from the app manager only when loadRightImage is true.
	 */
	private BadgeView rightBadge;
	private ImageView forwardImage;
	private CircleImageView rightImage;//右侧的小图标
	private ImageView selectedImage;//是否选中
	private ImageView subscriptImage;//是否群主或管理员
	private BadgeView todoBadge;
	/**
	 * Hidden in recent-order conversation lists; its width is set by
	 * setLeftBottomLinePaddingVisible.
	 */
	private View bottomLine;
	private LinearLayout firstLine;
	private LinearLayout secondLine;
	private View rightSpace;
	private TextView identityText;// 群成员的身份
	private ImageView locationImage;// 显示地点
	private ImageView verifiedImage;// 显示认证信息
	private ImageView doNotAlertImage;// 免受打扰图标
	private ImageView alwaysOnTopImage;// 置顶图标
	public ImageView qrCodeImage;
	private RelativeLayout itemLayout;

	private TextView deleteButton;
	private ImageButton editButton;
	/**
	 * Nested swipe layout from the inflated layout; its status changes add or remove swipeMask.
	 */
	private SwipeListLayout swipeLayout;
	/**
	 * Non-null only while the nested layout is open and the mask is attached to the root view.
	 */
	private SwipeMaskView swipeMask;
	
	private Team team;
	private Contact user;
	/**
	 * Team that the shown user is viewed in; it enables remark names, owner and manager marks,
	 * duties, the gag icon and family relations.
	 */
	private Team userTeam;
	private Conversation recentMessage;
	private AppInfo app;
	/**
	 * Org group whose company duty is appended in grey after the user's name.
	 */
	private OrgGroup identityFilter;
	/**
	 * Chooses which team duty appears in dutyText; an id equal to minus the team id selects duty
	 * key 0.
	 */
	private OrgGroup dutyFilter;
	private String file;
	private int indentation;
	/**
	 * Read by bindApp; the one-argument setApp leaves it at whatever value was set before.
	 */
	private boolean loadRightImage=false;
	private String keyword;
	/**
	 * When non-empty, it replaces the second line at the end of every bind method.
	 */
	private String customSecondLineText;//自定义一个文本来覆盖secondText
	private boolean showManager = true;
	private boolean showUserAccount = false;//是否显示用户帐号

	/**
	 * Prefix for a user's second line; the motto or signature is still appended after it.
	 */
	private String secondTextValue = null;
	private boolean hideUserStateIcon =false;//是否隐藏usertState标志

	/**
	 * Last width applied to firstText, kept so an unchanged width is not applied again.
	 */
	private int maxTextWidth = 0;

	/**
	 * Defaults to true, which skips the client-state scan, so onlineState ends up INVISIBLE.
	 */
	private boolean dontShowUserState = true;

	private boolean showOrgTeam = true;

	private boolean isShowManager() {
		return showManager;
	}
	public void setShowManager(boolean showManager) {
		this.showManager = showManager;
	}
	
	/**
	 * Public, but setChoose compares against it, so writing it directly can leave selectedImage
	 * out of step.
	 */
	public boolean chosen;
	
	// 是否在用户选框模式
	private boolean userPickMode = false;

	private boolean isHideUserStateIcon() {
		return hideUserStateIcon;
	}
	public void setHideUserStateIcon(boolean hideUserStateIcon) {
		this.hideUserStateIcon = hideUserStateIcon;
	}

	public ListItemView(Context context) {
		this(context, false);
	}
	
	public ListItemView(Context context, boolean enableSwipe) {
		this(context, null, enableSwipe);
	}
	
	/**
	 * Both shorter constructors end here; the attribute set is null when they are used.
	 */
	public ListItemView(Context context, AttributeSet attrs, boolean enableSwipe) {
		super(context, attrs, enableSwipe);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's children become children of this view, and the
		// findViewById calls below search them.
		inflater.inflate(R.layout.list_item_view, this, true);

		// The flag is applied both to this view and to the nested swipe layout found next.
		setEnableSwipe(enableSwipe);

		swipeLayout = (SwipeListLayout) findViewById(R.id.swipe_layout);
		swipeLayout.setEnableSwipe(enableSwipe);
		if (enableSwipe) {
			// The listener is installed only when swipe is enabled, so a row built without swipe
			// never creates a mask.
			swipeLayout.setOnSwipeStatusListener(new SwipeListLayout.SwipeStatusListener() {
				@Override
				public void onSwipeStart() {

				}

				@Override
				public void onSwipeEnd() {

				}

				@Override
				public void onSwipeStatusChanged(SwipeListLayout.SwipeStatus status) {
					if (status == SwipeListLayout.SwipeStatus.Open) {
						// The mask is created once per open state, sized to the root's current
						// size, and brought to front so it receives touches before the other
						// children.
						if ((swipeMask == null)) {
							swipeMask = new SwipeMaskView(getContext());
							swipeMask.setBackgroundColor(Color.TRANSPARENT);
							((ViewGroup) (getRootView())).addView(swipeMask, new ViewGroup.LayoutParams(getRootView().getWidth(), getRootView().getHeight()));
							((ViewGroup) (getRootView())).bringChildToFront(swipeMask);
						}
					} else {
						// Any status other than Open removes the mask, so a closed row never
						// leaves one behind.
						if( swipeMask != null) {
							((ViewGroup) (getRootView())).removeView(swipeMask);
							swipeMask = null;
						}
					}
				}
			});
		}

		editButton = (ImageButton) findViewById(R.id.button_edit);
		rightImage = (CircleImageView) findViewById(R.id.image_view_right);
		orgTeamView = findViewById(R.id.text_view_org_team);
		avatar = (CircleImageView) findViewById(R.id.icon);
		firstText = (TextView) findViewById(R.id.firstText);
		dutyText = (TextView) findViewById(R.id.firstText2);
		timeText = (TextView) findViewById(R.id.tab_title);
		secondText = (TextView) findViewById(R.id.secondText);
		pcImage = (ImageView) findViewById(R.id.pcImage);
		mobileImage = (ImageView) findViewById(R.id.mobileImage);
		rightSpace = findViewById(R.id.text_right_space);
		leftMargin = findViewById(R.id.item_left_margin);
		onlineState = findViewById(R.id.online_state);
		badge = (BadgeView) findViewById(R.id.list_item_badge);
		rightBadge = (BadgeView) findViewById(R.id.list_item_badge_right);
		forwardImage = (ImageView) findViewById(R.id.image_forward);
		selectedImage = (ImageView) findViewById(R.id.image_view_selected);
		subscriptImage = (ImageView) findViewById(R.id.image_view_subscript);
		todoBadge = (BadgeView) findViewById(R.id.view_todo);
		bottomLine = findViewById(R.id.bottom_line);
		firstLine = (LinearLayout) findViewById(R.id.firstLine);
		secondLine = (LinearLayout) findViewById(R.id.secondLine);
		identityText = (TextView) findViewById(R.id.text_identity);
		locationImage = (ImageView) findViewById(R.id.image_location);
		verifiedImage = (ImageView) findViewById(R.id.image_verified);
		doNotAlertImage = (ImageView) findViewById(R.id.image_do_not_alert);
		alwaysOnTopImage = (ImageView) findViewById(R.id.image_always_on_top);
		qrCodeImage = (ImageView) findViewById(R.id.image_view_qr_code);
		itemLayout = (RelativeLayout) findViewById(R.id.layout_item);
		deleteButton = (TextView) findViewById(R.id.tv_delete);

		// Optional elements start hidden, so each bind method only needs to turn on what applies
		// to it.
		dutyText.setVisibility(GONE);
		rightBadge.setVisibility(GONE);
		doNotAlertImage.setVisibility(GONE);
		alwaysOnTopImage.setVisibility(GONE);
		identityText.setVisibility(GONE);
		locationImage.setVisibility(GONE);
		verifiedImage.setVisibility(GONE);
		bottomLine.setVisibility(GONE);
		todoBadge.setVisibility(GONE);
		badge.setVisibility(GONE);
		mobileImage.setVisibility(GONE);
		pcImage.setVisibility(GONE);
		qrCodeImage.setVisibility(GONE);
		orgTeamView.setVisibility(GONE);
		onlineState.setVisibility(View.INVISIBLE);

		todoBadge.setBadgeBackgroundColor(getResources().getColor(R.color.recent_todo_color));
		todoBadge.setBadgeMargin(0, 0);
		
		int padding = DensityUtils.dpToPx(getContext(), 3.0f);
		todoBadge.setPadding(padding, 0, padding, DensityUtils.dpToPx(getContext(), 1));
		LinearLayout view = (LinearLayout) findViewById(R.id.firstLine);
		// After every layout change of the first line, this recomputes the cap on firstText so the
		// name leaves room for orgTeamView.
		view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				new DebounceTask() {
					@Override
					protected void onTriggered() {
						if ((firstText != null)) {
							// For example, with right - left = 600 px, a 100 px orgTeamView and 8
							// dp at density 2 (16 px), the cap is 600 - 100 - 16 = 484 px.
							int newMaxWidth = right - left - orgTeamView.getMeasuredWidth() - DensityUtils.dpToPx(getContext(),8);
							// setMaxWidth is skipped when the width is unchanged, so a stable
							// layout doesn't keep asking for relayout.
							if (newMaxWidth != maxTextWidth) {
								firstText.setMaxWidth(newMaxWidth);
							}
							maxTextWidth = newMaxWidth;
						}
					}
				}.schedule(10);
			}
		});
	}

	public void setOnClickDeleteListener(OnClickListener listener){
		deleteButton.setOnClickListener(listener);
	}

	public void setOnClickEditListener(OnClickListener listener) {
		editButton.setOnClickListener(listener);
	}

	public void setOnClickItemListener(OnClickListener listener) {
		itemLayout.setOnClickListener(listener);
		// The item is clickable only while a listener is set; passing null makes it unclickable.
		itemLayout.setClickable(listener != null);
	}

	/**
	 * 清除用于屏蔽Destination区域点击事件的SwipeMask
	 */
	private void clearSwipeMask() {
		// Acts only when a mask exists, so repeated calls do nothing. It also closes the nested
		// layout, passing true.
		if( swipeMask != null ) {
			((ViewGroup) (getRootView())).removeView(swipeMask);
			swipeMask = null;
			swipeLayout.setStatus(SwipeListLayout.SwipeStatus.Close, true);
		}
	}

	/**
	 * 点击 Destination 时屏蔽点击事件
	 */
	final class SwipeMaskView extends FrameLayout {
		public SwipeMaskView(@NonNull Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// Both arrays are filled from the mask's own window position; the touch is converted
			// to window coordinates by adding it.
			int[] locationInRoot = new int[2];
			int[] locationInSelf = new int[2];
			getLocationInWindow(locationInSelf);
			getLocationInWindow(locationInRoot);

			int touchX = locationInRoot[0] + (int)ev.getX();
			int touchY = locationInRoot[1] + (int)ev.getY();

			// This matches the right strip, which is the last getHiddenViewWidth() pixels of the
			// mask's width; with a 1080 px mask and a 240 px hidden width, x runs from 840 to
			// 1079. Returning false lets the event fall through to the views below. Clearing is
			// delayed by 100 so the tap can finish first.
			if (touchX >= locationInSelf[0] + getWidth() - getHiddenViewWidth() && touchX < locationInSelf[0] + getWidth() && touchY >= locationInSelf[1] && touchY < locationInSelf[1] + getHeight()) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						clearSwipeMask();
					}
				}, 100);
				return false;
			}
			else if( touchX >= locationInSelf[0] && touchX < locationInSelf[0] + (getWidth() - getHiddenViewWidth()) && touchY >= locationInSelf[1] && touchY < locationInSelf[1] + getHeight() ) {
				clearSwipeMask();
				return true;
			}

			clearSwipeMask();
			return true;
		}
	}

	private void showQrCode(OnClickListener listener) {
		qrCodeImage.setVisibility(View.VISIBLE);
		qrCodeImage.setOnClickListener(listener);
	}

	public TextView getFirstText() {
		return firstText;
	}
	

	private boolean isChoose() {
		return chosen;
	}
	
	/**
	 * The early return skips the visibility update when the state doesn't change.
	 */
	public void setChoose(boolean b) {
		if (chosen == b) {
			return;
		}
		chosen = b;

		selectedImage.setVisibility(chosen ? VISIBLE : INVISIBLE);
	}

	private boolean isShowUserAccount() {
		return showUserAccount;
	}

	public void setTextDeleteButtonTitle(String title){
		deleteButton.setText(title);
	}
	
	public void setShowUserAccount(boolean showUserAccount) {
		this.showUserAccount = showUserAccount;
	}
	
	public void setSecondTextValue(String secondTextValue) {
		this.secondTextValue = secondTextValue;
	}
	
	public void setEditMode(boolean editMode) {
		if( editMode )
			editButton.setVisibility(VISIBLE);
		else
			editButton.setVisibility(GONE);
	}
	
	public String getFile() {
		return file;
	}
	
	/**
	 * The size comes from File.length, which returns 0 for a missing file, so a bad path shows as
	 * a zero size rather than failing.
	 */
	public void setFile(String file) {
		this.file = file;
		
		avatar.setShowCircleBySelf(true);
		avatar.setImageResource(AppConfig.getMimeTypeIcon(file));
		firstText.setText(FileUtils.getFileName(file));
		timeText.setVisibility(GONE);
		File temp = new File(file);
		secondText.setText(FileUtils.formatFileSize(temp.length()));
	}
	
	public AppInfo getApp() {
		return app;
	}
	
	/**
	 * Besides binding, this hides the location, verified and identity views; the loadRightImage
	 * value is kept from before.
	 */
	public void setApp(AppInfo app) {
		this.app = app;
		locationImage.setVisibility(View.GONE);
		verifiedImage.setVisibility(View.GONE);
		identityText.setVisibility(View.GONE);
		
		bindApp(app, false);
	}


	public void setUserForRightImage(Contact user) {
		// A null user hides the right image instead of binding it.
		if(user == null) {
			rightImage.setVisibility(View.GONE);
			return;
		}
		rightImage.setVisibility(View.VISIBLE);
		rightImage.setUserImage(user);
	}
	
	/**
	 * 设置应用
	 * @param loadRightImage 是否显示右上角的应用上的图片
	 */
	public void setApp(AppInfo app, boolean loadRightImage) {
		this.app = app;
		this.loadRightImage = loadRightImage;
		locationImage.setVisibility(View.GONE);
		
		bindApp(app, false);
	}
	
	/**
	 * Reads the text already bound, so it must be called after the setter that binds the row. Only
	 * the first match in each line is tinted. For firstText "Alice Wang" and keyword "Wang", start
	 * = 6 and end = 10. Rebuilding from toString drops any spans the text had before.
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;

		if(this.keyword != null && this.keyword.length() > 0) {
			if(firstText.getText().toString().contains(this.keyword)) {
				int start = firstText.getText().toString().indexOf(this.keyword);
				int end = keyword.length() + start;
				
				SpannableStringBuilder b = new SpannableStringBuilder(firstText.getText().toString());
				b.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tin_color)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				firstText.setText(b);
			}
			if(secondText.getText().toString().contains(this.keyword)) {
				int start = secondText.getText().toString().indexOf(this.keyword);
				int end = keyword.length() + start;
				
				SpannableStringBuilder b = new SpannableStringBuilder(secondText.getText().toString());
				b.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tin_color)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				secondText.setText(b);
			}
		}
	}
	
	/**
	 * keyword must not be null, because its length is read below.
	 */
	public void setSearchEngine(TextGroup g, String keyword) {
		firstText.setText(g.text4 + " " + keyword);
		secondText.setText(g.text3);
		
		onlineState.setVisibility(GONE);
		pcImage.setVisibility(GONE);
		mobileImage.setVisibility(GONE);
		timeText.setVisibility(GONE);
		badge.setVisibility(GONE);
		
		avatar.setSearchImage(g);
		
		// The span covers the space and the keyword. For text4 "Search" and keyword "cats", the
		// text is "Search cats", start = 6 and end = 6 + 1 + 4 = 11.
		int start = g.text4.length();
		int end = start + 1 + keyword.length();
		
		SpannableStringBuilder b = new SpannableStringBuilder(firstText.getText().toString());
		b.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tin_color)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		firstText.setText(b);
	}
	
	/**
	 * With asRecentMessage true, the second line is left empty and the time and badge are left
	 * alone, so setRecentMessage can fill them in.
	 */
	private void bindApp(AppInfo app, boolean asRecentMessage) {
		this.app = app;
		
		firstText.setText(app.getName());
		secondText.setText("");

		if (!asRecentMessage) {
			secondText.setText(app.getTitle());
			timeText.setVisibility(GONE);
			badge.setVisibility(GONE);
		}
		
		pcImage.setVisibility(GONE);
		mobileImage.setVisibility(GONE);
		onlineState.setVisibility(View.GONE);
		
		avatar.setAppImage(app);
		
		// The custom text wins over the app title, but the right-image work below still runs.
		if( customSecondLineText != null && customSecondLineText.length() > 0 )
			secondText.setText(customSecondLineText);
		
		Context context = getContext().getApplicationContext();
		// The right badge and photo are loaded only when the row was set up to show them.
		if(loadRightImage) {
			String badge1 = IMClientApplication.getAppManager().getBadge(app);
			setRightBadge(badge1);
			// Apps with id -2 and moments apps skip the right image, so it keeps its previous
			// visibility.
			if(app.getId() != -2L && app.getAppType() != AppInfo.AppType.MOMENTS) {
				String photo = IMClientApplication.getAppManager().getPhoto(app);
				AppManager s = IMClientApplication.getAppManager();
				JSONObject json = null;//从apps获取带回来的
				boolean isCircle = false;
				// apiBadges maps an app id to a JSON string; a photo_type of 1 makes the image
				// circular, and anything else, or a missing entry, leaves isCircle false.
				if(s.apiBadges != null && s.apiBadges.containsKey(Long.valueOf(app.getId()))) {
					json = JSON.parseObject(s.apiBadges.get(Long.valueOf(app.getId())));
					if(json != null && json.containsKey("photo_type")) {
						isCircle = json.getInteger("photo_type")==1?true:false;
					}
				}
				if(photo != null && photo.length() != 0) {
					rightImage.setVisibility(View.VISIBLE);
					rightImage.setUrlImage(photo,isCircle);
				}
				else{
					rightImage.setVisibility(View.GONE);
				}
			}		
		}
	}

	/**
	 * Uses the same rule as bindApp: an empty or null photo hides the image, otherwise it is
	 * shown.
	 */
	private void loadRightImage(String photo,boolean isCircle) {
		if(photo == null || photo.length() == 0) {
			rightImage.setVisibility(View.GONE);
		}
		else {
			rightImage.setVisibility(View.VISIBLE);
			rightImage.setUrlImage(photo,isCircle);
		}
	}

	/**
	 * value must not be null, since equals is called on it. "." or " " shows a tiny blank dot, any
	 * other non-empty text shows a full-size number badge, and an empty string hides the badge.
	 */
	public void setBadge(String value) {
		if (value.equals(".") || value.equals(" ")) {
			badge.setBackgroundResource(R.drawable.badge_tab_very_small);
			badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
			badge.setText(" ");
			badge.setPadding(0, 0, 0, 0);
			badge.setVisibility(View.VISIBLE);
		} else if (value.length() > 0) {
			badge.setBackgroundResource(R.drawable.badge);
			badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			badge.setBadgeMargin(0, 0);
			badge.setText(value);
			int padding = getResources().getDimensionPixelSize(R.dimen.big_badge_padding);
			badge.setPadding(padding, 0, padding + 1, 1);
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}
	/**
	 * Follows the same three cases as setBadge, but uses the smaller chat badge style with equal
	 * padding.
	 */
	public void setRightBadge(String value) {
		if (value.equals(".") || value.equals(" ")) {
			rightBadge.setBackgroundResource(R.drawable.badge_tab_very_small);
			rightBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
			rightBadge.setText(" ");
			rightBadge.setPadding(0, 0, 0, 0);
			rightBadge.setVisibility(View.VISIBLE);
		} else if (value.length() > 0) {
			rightBadge.setBackgroundResource(R.drawable.badge_chat_small);
			rightBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			rightBadge.setBadgeMargin(0, 0);
			rightBadge.setText(value);
			int padding = getResources().getDimensionPixelSize(R.dimen.small_badge_padding);
			rightBadge.setPadding(padding, 0, padding, 0);
			rightBadge.setVisibility(View.VISIBLE);
		} else {
			rightBadge.setVisibility(View.GONE);
		}
	}
	

	

	public Contact getUser() {
		return user;
	}
	
	/**
	 * Clears the team and both filters, so a recycled row doesn't carry over another user's
	 * context.
	 */
	public void setUser(Contact user) {
		this.user = user;
		this.userTeam = null;
		this.identityFilter = null;
		this.dutyFilter = null;
		locationImage.setVisibility(View.GONE);
		bindUser(user, false);
	}

	/**
	 * Resets userTeam, but leaves dutyFilter as it was; it only matters once a team is set again.
	 */
	public void setUser(Contact user, OrgGroup identityFilter) {
		this.user = user;
		this.identityFilter = identityFilter;
		this.userTeam = null;
		locationImage.setVisibility(View.GONE);
		bindUser(user, false);
	}
	
	public void setUser(Contact user, Team u) {
		this.user = user;
		this.userTeam = u;
		this.identityFilter = null;
		this.dutyFilter = null;
		locationImage.setVisibility(View.GONE);
		bindUser(user, false);
	}

	public void setUser(Contact user, Team u, OrgGroup dutyFilter) {
		this.user = user;
		this.userTeam = u;
		this.identityFilter = null;
		this.dutyFilter = dutyFilter;
		locationImage.setVisibility(View.GONE);
		bindUser(user, false);
	}


	public String getCustomSecondLineText() {
		return customSecondLineText;
	}

	public void setCustomSecondLineText(String customSecondLineText) {
		this.customSecondLineText = customSecondLineText;
	}
	
	private boolean isDontShowUserState() {
		return dontShowUserState;
	}

	public void setDontShowUserState(boolean dontShowUserState) {
		this.dontShowUserState = dontShowUserState;
	}

	/**
	 * The first line is chosen in this order: the device entry, then the name with the filtered
	 * company duty, then the team remark name with owner or manager mark, then the plain display
	 * name.
	 */
	private void bindUser(Contact user, boolean asRecentMessage) {
		this.user = user;

		verifiedImage.setVisibility(GONE);
		subscriptImage.setVisibility(INVISIBLE);
		
		Context context = getContext().getApplicationContext();
		if (user.userId == ContactManager.MY_DEVICE_USER_ID) {
			firstText.setText(getResources().getString(R.string.my_computer_device));
		} else if (identityFilter != null && user.getCompanyDuty(identityFilter.getId()).length() > 0) {
			firstText.setText(HtmlColorUtil.twoColorSmallText("#000000", user.getDisplayName(), "#AAAAAA", " - " + user.getCompanyDuty(identityFilter.getId())));
		} else if (userTeam != null) {
			// The remark from the team's remark map is used when it holds this user's id;
			// otherwise the display name is used.
			String remarkName = userTeam.getRemarks() != null && userTeam.getRemarks().indexOfKey(user.userId) >= 0 ? userTeam.getRemarks().get(user.userId) : user.getDisplayName();
			firstText.setText(remarkName);
			// Owner takes precedence over manager; anyone else keeps the subscript INVISIBLE, as
			// set above.
			if( isShowManager() ) {
				if (userTeam.getOwner() == user.userId) {
					subscriptImage.setImageResource(R.drawable.team_owner);
					subscriptImage.setVisibility(VISIBLE);
				} else if (userTeam.getManagerList() != null && userTeam.getManagerList().indexOf(user.userId) >= 0) {
					subscriptImage.setImageResource(R.drawable.team_manager);
					subscriptImage.setVisibility(VISIBLE);
				}
			}
		} else {
			firstText.setText(user.getDisplayName());
		}
		
		// Owners and managers never show the gag icon, even if they are in the gag list.
		if (userTeam != null && userTeam.getOwner() == user.userId) {
			doNotAlertImage.setVisibility(GONE);
		}
		else if (userTeam != null && userTeam.getManagerList() != null && userTeam.getManagerList().indexOf(user.userId) >= 0) {
			doNotAlertImage.setVisibility(GONE);
		}
		else if (userTeam != null && userTeam.getGagList() != null && userTeam.getGagList().indexOf(user.userId) >= 0) {
			doNotAlertImage.setVisibility(VISIBLE);
		}
		else {
			doNotAlertImage.setVisibility(GONE);
		}

		secondText.setText("");

		if (!asRecentMessage) {
			// The second line is built by appending. The optional value comes first, then the
			// device text, then the motto (with a team) or the signature, with no separator
			// between them.
			if(secondTextValue != null) {
				secondText.setText(secondTextValue);
				secondText.setVisibility(VISIBLE);
			}
			else if (userTeam != null) {
				String duty = null;
				if (dutyFilter != null) {
					// For team id 42 and dutyFilter id -42, the duty is read with key 0 rather
					// than 42.
					if (dutyFilter.getId() == -userTeam.getId()) {
						duty = userTeam.getUserTeamDuties().getDuty(0, user.userId);
					}
					else {
						duty = userTeam.getUserTeamDuties().getDuty(dutyFilter.getId(), user.userId);
					}
				}
				else {
					duty = userTeam.getUserTeamDuties().getDuties(user.userId);
				}
				if (duty != null) {
					dutyText.setText(" - " + duty);
					dutyText.setVisibility(VISIBLE);
				} else {
					dutyText.setVisibility(GONE);
				}
			}
			if (!dontShowUserState) {
				user.getPrimaryClient();
			}
			
			if( user.userId == ContactManager.MY_DEVICE_USER_ID ) {
				secondText.setText(secondText.getText() + getContext().getString(R.string.send_file_computer_without_line));
			}
			
			if (userTeam != null) {
				secondText.setText(secondText.getText() + user.getMotto());
			}
			else {
				secondText.setText(secondText.getText() + user.getSignature());
			}
			secondText.setVisibility(VISIBLE);
		} else {
			secondText.setVisibility(GONE);
		}

		// setText doesn't change visibility, so in the first two branches timeText stays as
		// previously set; only the last branch hides it.
		if (showUserAccount) {
			timeText.setText(user.username);
		}
		else if (userTeam != null) {
			timeText.setText(userTeam.getMemberIdentitiesName(user.userId));
		} else {
			timeText.setVisibility(GONE);
		}

		// Only members with the parent identity get relations; each related user who can be loaded
		// is joined with commas as a coloured name plus relation text.
		if (userTeam != null) {
			RelationMap r = null;
			if (userTeam.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_PARENT)) {
				r = userTeam.getFamilyRelations().getParentRelations(user.userId);
			}
			else {
				userTeam.memberContainsIdentity(user.userId, UserIdentities.IDENTITY_STUDENT);
			}

			if (r != null && r.count() > 0) {
				SpannableStringBuilder b = new SpannableStringBuilder();
				int count = r.count();
				for (int i = 0; i < count; i++) {
					Long id = r.getKeyByIndex(i);
					Contact u = IMClientApplication.getOnlineUserManager().loadUser(id, false, true);
					if (u != null) {
						if (b.length() > 0) {
							b.append(",");
						}
						b.append(HtmlColorUtil.twoColorSmallText(
								getContext().getString(R.string.color_of_child), u.getDisplayName(),
								"#AAAAAA", getContext().getString(R.string.
										relaction_target_of) + r.getRelation(id)));
					}
				}

				identityText.setText(b);
				identityText.setVisibility(View.VISIBLE);
			} else {
				identityText.setText("");
				identityText.setVisibility(View.GONE);
			}
		} else {
			identityText.setText("");
			identityText.setVisibility(View.GONE);
		}
		
		boolean hasPC = false;
		boolean hasMobile = false;
		// With the default dontShowUserState of true, this loop is skipped and both flags stay
		// false.
		if (!dontShowUserState) {
			for (ClientStatus s : user.getClientStates()) {
				if (s.getClientType() == ClientStatus.ClientType.PC)
					hasPC = true;
				if (s.getClientType() == ClientStatus.ClientType.MOBILE)
					hasMobile = true;
			}	
		}
		
		// GONE removes the indicator's space; otherwise INVISIBLE keeps the space when no client
		// is found.
		if(isHideUserStateIcon()){
			onlineState.setVisibility(View.GONE);
		} else {
			onlineState.setVisibility(hasPC || hasMobile ? View.VISIBLE : View.INVISIBLE);
		}
		badge.setVisibility(View.GONE);

		avatar.setUserImage(user);
		
		// Applied last, so it overrides everything built for the second line above.
		if( customSecondLineText != null && customSecondLineText.length() > 0 )
			secondText.setText(customSecondLineText);
	}
	
	public Team getTeam() {
		return team;
	}
	
	public void setTeam(Team team) {
		this.team = team;
		bindTeam(team, false);
	}

	private boolean isShowOrgTeam() {
		return showOrgTeam;
	}

	public void setShowOrgTeam(boolean showOrgTeam) {
		this.showOrgTeam = showOrgTeam;
	}

	/**
	 * ORG, DISABLE, GROUP and CLASS teams get the org tag when showOrgTeam is true. When
	 * showOrgTeam is false, their avatar is drawn through the two-argument setTeamImage with false
	 * instead.
	 */
	private void bindTeam(Team team, boolean asRecentMessage) {
		this.team = team;

		orgTeamView.setVisibility( showOrgTeam && ( team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.DISABLE || team.getType() == Team.TeamType.GROUP || team.getType() == Team.TeamType.CLASS ) ? VISIBLE : GONE );

		if( !showOrgTeam && ( team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.DISABLE || team.getType() == Team.TeamType.GROUP || team.getType() == Team.TeamType.CLASS ) ) {
			avatar.setTeamImage(team, false);
		}
		else {
			avatar.setTeamImage(team);
		}
		firstText.setText(team.getName());
		secondText.setText("");

		if (!asRecentMessage) {
			// For example, a team with 12 members shows "12" followed by the member-count string;
			// an empty or null list leaves the line blank.
			if( team.getMemberList() != null && team.getMemberList().size() > 0 ) {
				secondText.setText(team.getMemberList().size() + getResources().getString(R.string.team_member_count_string));
			}
			else {
				secondText.setText("");
			}
			timeText.setVisibility(GONE);
			badge.setVisibility(GONE);
		}

		pcImage.setVisibility(GONE);
		mobileImage.setVisibility(GONE);
		onlineState.setVisibility(GONE);
		
		// The verified icon appears only when org tags are hidden, the row is not a conversation
		// and the team is certified.
		verifiedImage.setVisibility( showOrgTeam || asRecentMessage || !team.isCertified() ? GONE : VISIBLE );
		
		if( !showOrgTeam && !asRecentMessage && team.getIdentity() != null && team.getIdentity().length() > 0 ) {
			identityText.setText(team.getIdentity());
			identityText.setVisibility(VISIBLE);
		}
		else {
			identityText.setText("");
			identityText.setVisibility(GONE);
		}

		// Outside enterprise mode, a non-empty school name replaces the member count.
		if( showOrgTeam && !asRecentMessage && !AppConfig.isEnterpriseMode( getContext() ) && team.getSchoolName() != null && team.getSchoolName().length() > 0 ) {
			secondText.setText(team.getSchoolName());
		}
		
		locationImage.setVisibility(View.GONE);
		
		if( customSecondLineText != null && customSecondLineText.length() > 0 )
			secondText.setText(customSecondLineText);
	}

	public Conversation getRecentMessage() {
		return recentMessage;
	}

	/**
	 * The row is bound through the target's own bind method, and then conversation details are
	 * laid over it.
	 */
	public void setRecentMessage(Conversation recentMessage, boolean usingRecentOrder) {
		// Recent-order lists hide the divider; other orders show it.
		bottomLine.setVisibility( usingRecentOrder ? GONE : VISIBLE );
		orgTeamView.setVisibility(View.GONE);
		IMClientApplication application = (IMClientApplication) getContext().getApplicationContext();
		this.recentMessage = recentMessage;
		
		ConversationFlags flags = null;

		Object target = recentMessage.getTarget(getContext());
		flags = IMClientApplication.getRecentMessageStore().getAlert(recentMessage);
		
		// A missing target turns the row into the unknown-message placeholder but still goes on to
		// the flags, time and message.
		if (target == null) {
			close(false);
		} else {
			// Other categories bind nothing, so the fields keep their previous content.
			switch (recentMessage.getCategory()) {
			case USER_MESSAGE:
				bindUser((Contact)target, true);
				break;
			case TEAM_MESSAGE:
				bindTeam((Team) target, true);
				break;
			case APP_MESSAGE:
				bindApp((AppInfo) target, true);
				break;
			default:
				break;
			}
		}
		
		// These icons follow the conversation flags, overriding the gag state that bindUser set.
		doNotAlertImage.setVisibility(flags != null && flags.isDoNotAlert() ? View.VISIBLE : View.GONE);
		alwaysOnTopImage.setVisibility(flags != null && flags.isAlwaysOnTop() ? View.VISIBLE : View.GONE);
		
		todoBadge.setVisibility(recentMessage.isTodo() ? View.VISIBLE : View.GONE);

		Message2 message = recentMessage.getMessage(getContext().getApplicationContext());
		Date date = recentMessage.getDate();
		if (date == null) {
			timeText.setVisibility(View.INVISIBLE);
		} else {
			timeText.setVisibility(View.VISIBLE);
			timeText.setText(DateUtil.formatRelativeTime(getContext(), date));
		}
		// With no message, only the second line is cleared before returning, so the badge and text
		// colour keep their earlier values.
		if (message == null) {
			close(true);
			return;
		}
		secondText.setText(message.getDisplayText(getContext()));
		// This default colour applies to failed or incoming messages; sent or cancelled messages
		// that did not fail use the normal second-text colour.
		int color = -65536;
		if (!message.isSendFailed() && (message.outgoing || message.isCanceledOrHasExtra())) {
			color = getResources().getColor(R.color.list_item_second_text);
		}
		secondText.setTextColor(color);
		secondText.setVisibility(View.VISIBLE);

		pcImage.setVisibility(View.GONE);
		mobileImage.setVisibility(View.GONE);
		onlineState.setVisibility(View.GONE);

		int unreadCount = recentMessage.getUnreadCount(getContext().getApplicationContext());
		
		// Unread counts are shown only outside user-pick mode.
		if (unreadCount > 0 && !userPickMode) {
			// An @-mention in a team chat puts a red prefix on the preview. Clearing flags then
			// forces the numeric badge even for a muted chat, while the do-not-alert icon set
			// earlier stays.
			if(message.kind == Message2.ChatKind.TEAM_MESSAGE && recentMessage.getHasAtMe(getContext().getApplicationContext()) > 0) {
				secondText.setText(HtmlColorUtil.twoColorText(HtmlColorUtil.toHexColor(Color.RED), 
						application.getString(R.string.somebody_at_me), HtmlColorUtil.toHexColor(color), secondText.getText().toString()));
				flags = null;//用于屏蔽下面的免打扰功能
			}
			// A muted chat gets only a tiny blank dot instead of a number.
			if(flags != null && flags.isDoNotAlert()) {
				badge.setBackgroundResource(R.drawable.badge_tab_very_small);
				badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
				badge.setText(" ");
				badge.setPadding(0, 0, 0, 0);
			}else {
				badge.setBackgroundResource(R.drawable.badge);
				badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				badge.setBadgeMargin(0, 0);
				// Counts are capped to three digits: 999 shows "999", and 1000 or more also shows
				// "999".
				if (unreadCount >= 1000) {//数字最长3位数
					badge.setText("999");
				} else {
					badge.setText(String.valueOf(unreadCount));
				}
				int padding = getResources().getDimensionPixelSize(R.dimen.big_badge_padding);
				badge.setPadding(padding, 0, padding + 1, 1);
			}
			badge.setVisibility(View.VISIBLE);
		} else {
			if( badge != null ) {
				badge.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * true only clears the second line. false also hides the time, status and badges and shows the
	 * unknown-message title and image.
	 */
	private void close(boolean setSecondText) {
		secondText.setText("");
		if (setSecondText) {
			return;
		}
		timeText.setVisibility(View.GONE);
		pcImage.setVisibility(View.GONE);
		mobileImage.setVisibility(View.GONE);
		badge.setVisibility(View.GONE);
		todoBadge.setVisibility(View.GONE);
		onlineState.setVisibility(View.GONE);
		firstText.setText(getContext().getString(R.string.unknown_message));
		avatar.setUnknownImage();
	}

	public void setShowRightSpace(boolean showRightSpace) {
		if (showRightSpace) {
			rightSpace.setVisibility(View.VISIBLE);
		} else {
			rightSpace.setVisibility(View.GONE);
		}
	}
	
	/**
	 * width is in dp; the space fills the full row height.
	 */
	public void setShowRightSpace(boolean showRightSpace, int width) {
		if (showRightSpace) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightSpace.getLayoutParams();
			params.width = DensityUtils.dpToPx(getContext(), width);
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			rightSpace.setLayoutParams(params);
			
			rightSpace.setVisibility(View.VISIBLE);
		} else {
			rightSpace.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The hidden views are not restored anywhere here, and the mode also suppresses unread badges
	 * from then on.
	 */
	public void setUserPickMode() {
		mobileImage.setVisibility(View.GONE);
		pcImage.setVisibility(View.GONE);
		secondText.setVisibility(View.GONE);
		timeText.setVisibility(View.GONE);
		onlineState.setVisibility(View.GONE);
		
		userPickMode = true;
	}
	
	/**
	 * Showing the forward arrow hides the time and device icons; hiding the arrow restores
	 * nothing.
	 */
	public void setForwardIcon(boolean forwardIcon) {
		if (forwardIcon) {
			forwardImage.setVisibility(View.VISIBLE);
			mobileImage.setVisibility(View.GONE);
			pcImage.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);
		}
		else {
			forwardImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The heights are changed on the existing params in place: the second line collapses to 0 and
	 * the first line takes 45 dp.
	 */
	public void setSingleLineTextMode() {
		
		secondLine.getLayoutParams().height = DensityUtils.dpToPx(getContext(), 0.0f); 
		
		firstLine.getLayoutParams().height = DensityUtils.dpToPx(getContext(), 45.0f); 
	}
	
	/**
	 * The avatar shrinks to 32 dp, the text collapses to one 30 dp line, and the row is set to 45
	 * dp. Existing row params must be AbsListView params for the cast; new ones are created when
	 * there are none.
	 */
	public void setSmallImageMode() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)avatar.getLayoutParams();
		
		params.width = DensityUtils.dpToPx(getContext(), 32.0f);
		params.height = DensityUtils.dpToPx(getContext(), 32.0f);
		avatar.setLayoutParams(params);
		
		secondLine.getLayoutParams().height = DensityUtils.dpToPx(getContext(), 0.0f); 
		
		firstLine.getLayoutParams().height = DensityUtils.dpToPx(getContext(), 30.0f); 
		
		AbsListView.LayoutParams p0 = (AbsListView.LayoutParams) getLayoutParams();
		if( p0 == null ) {
			p0 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getContext(), 45.0f));
		}
		p0.height = DensityUtils.dpToPx(getContext(), 45.0f);

		setLayoutParams(p0);
	}
	

	/**
	 * width is the square side in dp, applied to both dimensions.
	 */
	private void setIconImageSize(float width) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)avatar.getLayoutParams();
		
		params.width = DensityUtils.dpToPx(getContext(), width);
		params.height = DensityUtils.dpToPx(getContext(), width);
		avatar.setLayoutParams(params);
	}
	
	public int getIndentation() {
		return indentation;
	}
	/**
	 * For a value of 30, the margin becomes 18 dp wide and 10 px tall, and the bottom line becomes
	 * 45 dp wide. The line is hidden when no user is bound.
	 */
	public void setIndentation( int value ) {
		if(indentation == value)
			return;
		indentation = value;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(getContext(), value - 12), 10);
		
		leftMargin.setLayoutParams(params);
		
		setLeftBottomLinePaddingVisible(user == null, value + 15);
	}
	public void setShowImage(boolean value) {
		if (value) {
			avatar.setVisibility(View.VISIBLE);
		} else {
			avatar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 设置左侧的黑横线长度
	 */
	public void setLeftBottomLinePaddingVisible(boolean visiable,float paddingLeft) {
		bottomLine.setVisibility(visiable?INVISIBLE:VISIBLE);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) bottomLine.getLayoutParams();
		p.width = DensityUtils.dpToPx(getContext(), paddingLeft);
		bottomLine.setLayoutParams(p);
	}

	/**
	 * Uses a default width of 18 dp.
	 */
	public void setLeftBottomLinePaddingVisible(boolean value) {
		setLeftBottomLinePaddingVisible(value,18);
	}

}
