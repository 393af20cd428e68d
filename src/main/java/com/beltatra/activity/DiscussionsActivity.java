/*
 * Hosts a GroupFragment listing discussion groups under a shared title bar. Core-service connect
 * and disconnect events from the base activity are forwarded to that fragment. The activity opens
 * and closes with horizontal slide animations.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.beltatra.fragment.GroupFragment;
import com.beltatra.fragment.PublicTitleFragment;

public class DiscussionsActivity extends BaseFragmentActivity {

	private PublicTitleFragment titleFragment;
	private GroupFragment groupFragment;

	/**
	 * The context must be an Activity, because it is cast to one to apply the slide-in transition.
	 */
	public static void start(Context context) {
		context.startActivity(new Intent(context, DiscussionsActivity.class));
		((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Only the back action is handled; it closes the screen with the reverse slide.
	 */
	private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
		
		@Override
		public void onClose() {
		}
		
		@Override
		public void onSearch() {
		}
		
		@Override
		public void onBack() {
			closeWithAnimation();
		}
		
		@Override
		public void onSlidingMenu() {
		}
		
		@Override
		public void onMore() {
		}
		
		@Override
		public void onAction() {
		}
		
		@Override
		public void onTitleClick() {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discussions);
		
		titleFragment = (PublicTitleFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.setTitle(getString(R.string.discussion_group));
		titleFragment.callback = titleListener;
		
		// The fragment is declared in the layout, so it is looked up rather than added.
		groupFragment = (GroupFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_discussions);
	}
	
	@Override
	protected final void onDelayedTask() {
	}
	
	@Override
	protected final void handleBroadcast(Intent intent) {
	}
	
	@Override
	protected final void configureIntentFilter(IntentFilter filter) {
	}
	
	@Override
	public final void onCoreServiceConnected() {
		super.onCoreServiceConnected();
		// Nothing is forwarded when the base class leaves no service after connecting.
		if (service == null) return;

		if (groupFragment != null) {
			groupFragment.onServiceConnected2(service);
		}
	}

	@Override
	public final void onCoreServiceDisconnected() {
		super.onCoreServiceDisconnected();
		if (groupFragment != null) {
			groupFragment.onServiceDisconnected2();
		}
	}	
	
	/**
	 * The hardware back key uses the same animated close as the title bar's back action.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeWithAnimation();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void closeWithAnimation() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
