/*
 * A short-lived activity that opens a popup web view. showPopup starts it with URL and size extras
 * unless a live instance already exists. On its first onStart it waits through a DebounceTask,
 * then starts TransparentWebViewActivity for a result with the same extras. When that activity
 * returns, it finishes itself. A static weak reference, set in onCreate and cleared in onDestroy,
 * is what marks an instance as live.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.beltatra.utils.DebounceTask;

import java.lang.ref.WeakReference;

public class PopupWebViewActivity extends BaseFragmentActivity {
	private boolean launched = false;

	/**
	 * Weak, so this static field does not keep a destroyed activity alive.
	 */
	private static WeakReference<PopupWebViewActivity> instanceRef = null;

	/**
	 * Returns false, launching nothing, while an instance exists. context must be an Activity,
	 * since it is cast for the transition call.
	 */
	public static boolean showPopup(Context context, String URL, int width, int height) {
		if (instanceRef != null && instanceRef.get() != null) return false;
          Intent intent = new Intent(context, PopupWebViewActivity.class);
		Bundle bundle = new Bundle();
		// The URL is stored only when it is non-empty; otherwise onStart forwards null. Width and
		// height are always stored.
		if (URL != null && URL.length() > 0) {
			bundle.putString("webViewUrl", URL);
		}
		bundle.putInt("webViewWidth", width);
		bundle.putInt("webViewHeight", height);
		intent.putExtras(bundle);
		context.startActivity(intent);
          ((Activity)context).overridePendingTransition(R.anim.fade_short, R.anim.hold_short);
        return true;
	}


	@Override
	protected final void configureIntentFilter(IntentFilter intentFilter) {
	}


	@Override
	protected final void handleBroadcast(Intent intent) {
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
          // Any result, whatever its request or result code, closes this activity as well.
          finish();
          overridePendingTransition(-1, -1);
	}


	@Override
	protected final void onDelayedTask() {
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initWindow();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_web_view);
          instanceRef = new WeakReference<>(this);
	}


     @Override
     protected void onDestroy() {
          super.onDestroy();
          instanceRef = null;
     }


	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again when the child activity returns; the flag makes sure the child is
		// started only once.
		if (launched) return;
		launched = true;
		new DebounceTask() {
			@Override
			protected void onTriggered() {
                    Intent intent = new Intent(PopupWebViewActivity.this, TransparentWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("webViewUrl", getIntent().getStringExtra("webViewUrl"));
                    bundle.putInt("webViewWidth", getIntent().getIntExtra("webViewWidth", 0));
                    // Missing sizes are forwarded as 0.
                    bundle.putInt("webViewHeight", getIntent().getIntExtra("webViewHeight", 0));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 999);
                    overridePendingTransition(-1, -1);
			}
		}.schedule(250);
	}
}
