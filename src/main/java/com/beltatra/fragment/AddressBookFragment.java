/*
 * Hosts a four-page ViewPager of lazily built child fragments under a TabLayout, with a search
 * header that slides away on vertical drags. onCreateView fills the parallel fragments and
 * tabTitles lists, wires the pager adapter and tabs, then styleTabs rewrites each tab's text and
 * width through reflection. The service binder is kept in serviceCallback and handed to every
 * child, whether the service connects before or after the children exist. Touch events come from
 * the host activity only between onResume and onPause. Broadcasts about app badges or organization
 * authorization re-run styleTabs so the tab badges refresh.
 */
package com.beltatra.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.activity.BaseFragmentActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.service.CoreService;
import com.beltatra.service.ServiceListener;
import com.beltatra.util.FragmentViewPagerAdapter;
import com.beltatra.utils.DensityUtils;
import com.beltatra.view.ListSearchView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Address book with tabs for organization, friends, groups and discussion groups.
 */
public class AddressBookFragment extends BaseFragment implements BaseFragmentActivity.TouchListener, ServiceListener {

	public PageListener pageListener;
	private ListSearchView searchView;
	private RelativeLayout rootLayout;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private ValueAnimator slideAnimator;
	/**
	 * fragments and tabTitles are parallel lists: index i of each describes tab i, and
	 * getPageTitle relies on that pairing.
	 */
	public List<Fragment> fragments = new ArrayList<>();
	public List<String> tabTitles = new ArrayList<>();
	private GroupFragment groupsFragment;
	private IndexesUsersFragment friendsFragment;
	private GroupFragment teamsFragment;
	private GroupFragment discussionFragment;
	/**
	 * Null until the service connects and again after it disconnects; the lazy getters and
	 * onCreateView read it to pass the binder to children created later.
	 */
	private CoreService.CoreBinder serviceCallback;
	private boolean dragging = false;
	/**
	 * Touch position at ACTION_DOWN. It is moved forward during a drag when a toggle is refused,
	 * so the 10dp threshold restarts from the current point.
	 */
	private float downY = 0;
	private float downX = 0;
	/**
	 * Time of the last toggle attempt that passed the visibility checks; any attempt within 200 ms
	 * of it is ignored.
	 */
	private long lastToggleTime = 0;
	/**
	 * Current header translation: 0 when shown and minus the search view height when hidden. The
	 * initial value matches neither, so the first request in either direction animates.
	 */
	private int panelOffset = -9999999;

	/**
	 * Builds the friends tab once, with its header enabled, and reuses it afterwards. If the
	 * binder has already arrived it is delivered at once, because onServiceConnected2 only reaches
	 * fragments already in the list.
	 */
	private IndexesUsersFragment getFriendsFragment() {
		if (friendsFragment == null) {
			friendsFragment = new IndexesUsersFragment();
			Bundle extras = new Bundle();
			extras.putBoolean(IndexesUsersFragment.ARG_SHOW_HEADER, true);
			friendsFragment.setArguments(extras);
			if(serviceCallback != null) {
				friendsFragment.onServiceConnected2(serviceCallback);
			}
		}
		return friendsFragment;
	}

	/**
	 * Uses the same lazy pattern as the friends getter. The three group tabs differ only in the
	 * GroupType value under TYPE_KEY, and all have header and group mode turned off.
	 */
	private GroupFragment getGroupsFragment() {
		if (groupsFragment == null) {
			groupsFragment = new GroupFragment();
			Bundle extras = new Bundle();
			extras.putBoolean(GroupFragment.SHOW_HEADER_KEY, false);
			extras.putBoolean(GroupFragment.GROUP_MODE_KEY, false);
			extras.putInt(GroupFragment.TYPE_KEY, GroupFragment.GroupType.GROUPS.value());
			groupsFragment.setArguments(extras);
			if(serviceCallback != null) {
				groupsFragment.onServiceConnected2(serviceCallback);
			}
		}
		return groupsFragment;
	}

	private GroupFragment getTeamsFragment() {
		if (teamsFragment == null) {
			teamsFragment = new GroupFragment();
			Bundle extras = new Bundle();
			extras.putBoolean(GroupFragment.SHOW_HEADER_KEY, false);
			extras.putBoolean(GroupFragment.GROUP_MODE_KEY, false);
			extras.putInt(GroupFragment.TYPE_KEY, GroupFragment.GroupType.TEAMS.value());
			teamsFragment.setArguments(extras);
			if(serviceCallback != null) {
				teamsFragment.onServiceConnected2(serviceCallback);
			}
		}
		return teamsFragment;
	}

	private GroupFragment getDiscussionFragment() {
		if (discussionFragment == null) {
			discussionFragment = new GroupFragment();
			Bundle extras = new Bundle();
			extras.putBoolean(GroupFragment.SHOW_HEADER_KEY, false);
			extras.putBoolean(GroupFragment.GROUP_MODE_KEY, false);
			extras.putInt(GroupFragment.TYPE_KEY, GroupFragment.GroupType.DISCUSSION.value());
			discussionFragment.setArguments(extras);
			if(serviceCallback != null) {
				discussionFragment.onServiceConnected2(serviceCallback);
			}
		}
		return discussionFragment;
	}

	@Override
	protected final void addFilterActions(IntentFilter filter) {
		filter.addAction(BroadcastActions.appsBadgesReady());
		filter.addAction(BroadcastActions.orgAuthInfo());
	}

	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
		if(intent.getAction().equals(BroadcastActions.appsBadgesReady())){
			styleTabs();
		}
		if(intent.getAction().equals(BroadcastActions.orgAuthInfo())){
			styleTabs();
		}
	}

	@Override
	protected final void onDataChanged() {
		if(getActivity() == null){
			return;
		}
	}

	@Override
	public final void onServiceConnected2(CoreService.CoreBinder callback) {
		serviceCallback = callback;
		// Forwards the binder to each child created so far; children built later pick it up from
		// serviceCallback in their getters.
		for (Fragment fragment : fragments) {
			((BaseFragment)fragment).onServiceConnected2(callback);
		}
		// Restyles here because the titles read app and team manager data, which may become
		// available together with the service.
		styleTabs();
	}

	@Override
	public final void onServiceDisconnected2() {
		serviceCallback = null;
		for (Fragment fragment : fragments) {
			((BaseFragment)fragment).onServiceDisconnected2();
		}
	}

	private PageListener getPageListener(){
		return pageListener;
	}

	private void setPageListener(PageListener listener){
		this.pageListener = listener;
	}

	private int getCurrentPage(){
		if(viewPager == null || viewPager.getAdapter() == null){
			return 0;
		}
		return viewPager.getCurrentItem();
	}

	private void setCurrentPage(int i){
		if(viewPager == null || viewPager.getAdapter() == null){
			return;
		}
		viewPager.setCurrentItem(i, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final boolean handleTouch(MotionEvent event) {
		if(getContext() == null){
			return false;
		}

		// The method ends by returning false, so no event is consumed and the activity keeps
		// dispatching it as usual.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragging = true;
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					// A drag counts only when it moves at least 10dp vertically and more
					// vertically than horizontally. For example, with 10dp as 30px, going from
					// (100,100) to (110,140) gives dy 40, which beats both 30 and dx 10, and
					// because the move is downward the header is shown.
					if (Math.abs(event.getY() - downY) >= DensityUtils.dpToPx(getContext(), (float) 10.0)
							&& Math.abs(event.getY()- downY) > Math.abs(event.getX() - downX)) {
						if (event.getY() > downY) {
							// When no animation starts (already in place, fragment hidden, or
							// throttled), the anchor is reset so the next toggle needs a fresh
							// 10dp move from here.
							if(!animateHeader(true)){
								downY = event.getY();
							}
						} else {
							if(!animateHeader(false)){
								downY = event.getY();
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The release runs the same test, so a short final flick still toggles unless a
				// move already toggled within the last 200 ms.
				if (dragging) {
					dragging = false;
					if (Math.abs(event.getY() - downY) >= DensityUtils.dpToPx(getContext(), (float) 10.0)
							&& Math.abs(event.getY()- downY) > Math.abs(event.getX() - downX)) {

						if (event.getY() > downY) {
							animateHeader(true);
						} else {
							animateHeader(false);
						}
					}

				}
				break;
			default:
		}
		return false;
	}

	/**
	 * Returns true only when it starts an animation. It returns false when the fragment is hidden
	 * or not visible, when the last attempt was within 200 ms, or when the header already sits in
	 * the requested position. The timestamp is set before the position check, so even a no-op
	 * attempt blocks the next 200 ms.
	 */
	private boolean animateHeader(boolean showTitle){
		if(this.isHidden()){
			return false;
		}

		if(!this.isVisible()){
			return false;
		}

		if(Math.abs(System.currentTimeMillis() - lastToggleTime) <= 200){
			return false;
		}

		lastToggleTime = System.currentTimeMillis();

		if(showTitle){
			if(panelOffset != 0) {
				panelOffset = 0;
				rootLayout.animate().translationY(0).setDuration(150).setInterpolator(new DecelerateInterpolator()).start();
				return true;
			}
		}else{
			// Hiding shifts the whole root layout up by the search view height, which pushes the
			// search bar off the top while the tabs and pager move with it.
			if(panelOffset != -searchView.getHeight()) {
				panelOffset = -searchView.getHeight();
				rootLayout.animate().translationY(-searchView.getHeight()).setDuration(150).setInterpolator(new DecelerateInterpolator()).start();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers only while resumed, so a paused fragment does not react to touches on the
		// activity.
		if(getActivity() instanceof  BaseFragmentActivity){
			((BaseFragmentActivity)getActivity()).touchListeners.add(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(getActivity() instanceof  BaseFragmentActivity){
			((BaseFragmentActivity)getActivity()).touchListeners.remove(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		tabTitles.add("\u7ec4\u7ec7");
		fragments.add(getGroupsFragment());

		tabTitles.add("\u597d\u53cb");
		fragments.add(getFriendsFragment());

		tabTitles.add("\u7fa4");
		fragments.add(getTeamsFragment());

		tabTitles.add("\u8ba8\u8bba\u7ec4");
		fragments.add(getDiscussionFragment());

		View rootView = inflater.inflate(R.layout.fragment_address_book, container, false);

		searchView = (ListSearchView) rootView.findViewById(R.id.searchView);
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootView);
		viewPager = (ViewPager)rootView.findViewById(R.id.address_book_pager);
		viewPager.setCurrentItem(0);
		// The adapter gets this same list, so the tab order is groups, friends, teams, discussion,
		// as added above.
		viewPager.setAdapter(new AddressBookFragment.AddressBookFragmentViewPagerAdapter(getChildFragmentManager(), viewPager, fragments));
		// Only onPageSelected is used, and it notifies pageListener without passing the position.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				if(pageListener != null){
					pageListener.onPageSelected();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Sends the binder again to all children, including ones reused from an earlier view,
		// which the getters return without passing it again.
		if(serviceCallback != null) {
			for (Fragment fragment : fragments) {
				((BaseFragment) fragment).onServiceConnected2(serviceCallback);
			}
		}

		tabLayout = (TabLayout) rootView.findViewById(R.id.tablayout);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		// setupWithViewPager creates the tabs from the adapter's page titles; styleTabs then
		// overrides their text, padding and width.
		tabLayout.setupWithViewPager(viewPager);

		styleTabs();

		return rootView;
	}

	/**
	 * Reads the TabLayout's private tab strip, and each tab's private text view, by field name. If
	 * a field is missing, the exception is printed and the remaining tabs keep their default look.
	 * Each tab is sized to its measured text width with 12dp margins on each side, so tabs pack by
	 * label length.
	 */
	private void styleTabs(){
		if(tabLayout == null){
			return;
		}
		//反射获取TabStrip
		try {
			Field tabStripField = tabLayout.getClass().getDeclaredField("mTabStrip");
			tabStripField.setAccessible(true);

			LinearLayout tabStrip = (LinearLayout) tabStripField.get(tabLayout);

			int dp12 = DensityUtils.dpToPx(getContext(), 12);

			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				View tabView = tabStrip.getChildAt(i);

				//反射获取TextView
				Field mTextViewField = tabView.getClass().getDeclaredField("mTextView");
				mTextViewField.setAccessible(true);
				TextView mTextView = (TextView) mTextViewField.get(tabView);

				//设置Tab标题文字
				mTextView.setText(viewPager.getAdapter().getPageTitle(i));
				//去除Tab内边距
				tabView.setPadding(0, 0, 0, 0);

				// A measure spec of 0 is UNSPECIFIED, so the measured width is the text's natural
				// width, including any badge span.
				mTextView.measure(0,0);
				int textWidth = mTextView.getMeasuredWidth();

				//设置Tab宽度和左右间距
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();

				params.width = textWidth;
				params.leftMargin = dp12;
				params.rightMargin = dp12;
				tabView.setLayoutParams(params);

				tabView.invalidate();
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public class AddressBookFragmentViewPagerAdapter extends FragmentViewPagerAdapter {

		public AddressBookFragmentViewPagerAdapter(final FragmentManager fm, final ViewPager pager, final List<Fragment> fragments) {
			super(fm, pager, fragments);
		}

		@Override
		public CharSequence getPageTitle(int i) {
			// The friends tab shows a badge when the app manager returns app 197 and that app's
			// badge string is non-empty; otherwise it falls through to the checks below.
			if(AddressBookFragment.this.fragments.get(i) instanceof IndexesUsersFragment){
				getActivity().getApplication();
				AppInfo info = IMClientApplication.getAppManager().getApp(197L);
				if(info != null){
					if(!TextUtils.isEmpty(IMClientApplication.getAppManager().getBadge(info))){
						Drawable drawable = getResources().getDrawable(R.drawable.badge_chat_small);
						drawable.setBounds(0, 0, DensityUtils.dpToPx(getContext(), 10), DensityUtils.dpToPx(getContext(), 10));//这里set的是显示的imageview的宽高
						ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
						// The image span covers the appended space: a two-character title gives a
						// three-character string with the icon on range 2 to 3.
						SpannableString spannableString = new SpannableString(tabTitles.get(i) + " ");

						spannableString.setSpan(imageSpan, tabTitles.get(i).length(), tabTitles.get(i).length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						return spannableString;
					}
				}
			}
			// Tab 0 gets the same badge whenever the team manager reports at least one
			// organization in its no-auth list.
			if(i == 0 && IMClientApplication.getTeamManager().getNoAuthOrgs().size() > 0){
				Drawable drawable = getResources().getDrawable(R.drawable.badge_chat_small);
				drawable.setBounds(0, 0, DensityUtils.dpToPx(getContext(), 10), DensityUtils.dpToPx(getContext(), 10));//这里set的是显示的imageview的宽高
				ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				SpannableString spannableString = new SpannableString(tabTitles.get(i) + " ");

				spannableString.setSpan(imageSpan, tabTitles.get(i).length(), tabTitles.get(i).length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				return spannableString;
			}


			return tabTitles.get(i);
		}
	}

	public interface PageListener{
		void onPageSelected();
	}

	@Override
	protected final void clearData() {
	}

	private static boolean registerReceiver2() {
		return false;
	}
}
