/*
 * Splash screen that shows an optional maxim, as text or a downloaded image, and then routes to
 * the main screen, the agreement screen or the application's first screen. Once the core service
 * connects, a timer ticks every 100 ms into tickHandler, which leaves when the time since onCreate
 * reaches showTime; tapping the cover image leaves at once. MaximLoadTask and ImageLoadCallback
 * write showTime, maximInfo and the views directly, and finishing makes goToNextScreen act once.
 */
package com.beltatra.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.R;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.helper.Agreement;
import com.beltatra.service.CoreService;
import com.beltatra.session.Maxim;
import com.beltatra.session.MaximManager;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.AppLifecycleTracker;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.view.ListChatBubbleMessage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseFragmentActivity {
	/**
	 * Cap for text maxims and the initial duration while an image maxim downloads, in
	 * milliseconds.
	 */
	static final int SHOW_TIME_MAX = 3000;
	private static final int SHOW_TIME_MAX_IMAGE_MODE = 4000;

	TextView maximView;
	TextView maximFromView;
	ImageView coverImage;

	private TimerTask timerTask;
	private Timer timer;
	private LoadingDialog dialog;
	private long startTime;

	/**
	 * Shared by onCoreServiceConnected and startTimer so that only one Timer is ever created.
	 */
	private boolean timerStarted = false;

	/**
	 * Milliseconds the splash must stay up, counted from startTime; 0 means the first tick leaves.
	 */
	int showTime;

	@SuppressLint("HandlerLeak")
	final Handler tickHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Both sides use elapsedRealtime, so wall-clock changes do not matter: with showTime
			// 1800, the tick about 1.8 s after onCreate navigates, and ticks continue until
			// goToNextScreen cancels the timer.
			if (SystemClock.elapsedRealtime() - startTime >= showTime) {
				goToNextScreen();
			}
			return false;
		}
	});

	Maxim maximInfo = null;
	/**
	 * Set right before finish; ImageLoadCallback also reads it to skip revealing an image on a
	 * closing screen.
	 */
	boolean finishing = false;
	private boolean skipped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		receiverEnabled = false;
		initWindow();
		super.onCreate(savedInstanceState);
		DebugLog.d();
		// This launch only brought an existing task forward, so finish without navigating.
		// finishedByIntent stops onCoreServiceConnected from starting the timer.
		boolean moveToBack = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
		if (moveToBack) {
			finishedByIntent = true;
			finish();
			return;
		}

		// Bubble bitmaps are preloaded on a separate thread that the splash never waits for.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ListChatBubbleMessage.loadBubbleBitmaps(getApplicationContext());
			}
		}).start();

        setContentView(R.layout.activity_splash);

		maximView = (TextView) findViewById(R.id.text_view_maxim);
		maximFromView = (TextView) findViewById(R.id.text_view_maxim_from);
		coverImage = (ImageView) findViewById(R.id.image_view_cover);

		// Hidden until an image maxim's bitmap arrives.
		coverImage.setVisibility(View.GONE);

		coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is removed and skipped is set so a tap exits only once. skipped
				// also makes goToNextScreen pass the maxim link.
				coverImage.setOnClickListener(null);
				if (skipped == true)
					return;
				skipped = true;
				goToNextScreen();
			}
		});

		showTime = 0;
		maximView.setText("");
		maximFromView.setText("");
		// Reference point for the tick check.
		startTime = SystemClock.elapsedRealtime();
		// If the service is already available here, the splash is skipped and navigation happens
		// immediately.
		if (service != null) {
			goToNextScreen();
		}
	}

	private boolean finishedByIntent = false;

	@Override
	public final void onCoreServiceConnected() {
		super.onCoreServiceConnected();
		if (finishedByIntent)
			return;

		// A connected service that is not in the signed state returns before any timer starts.
		if (service != null && !CoreService.isSignedState(service.coreService)) {
			return;
		}
		// Maxims are loaded only for a logged-in user, only before the timer starts and only when
		// none is already chosen.
		if (service != null && service.isLoggedIn() && timerStarted == false && maximInfo == null) {
			new MaximLoadTask(this, this).execute();
		}
		if (timerStarted == false) {
			timerStarted = true;

			timerTask = new MaximTimerTask(this);

			timer = new Timer();
			// First tick after 100 ms, then one every 100 ms.
			timer.schedule(timerTask, 100, 100);
		}

	}

	/**
	 * Starts the tick timer, guarded by the same timerStarted flag as onCoreServiceConnected.
	 */
	private void startTimer() {
		// Returns without effect if the timer is already running.
		if (timerStarted)
			return;
		timerStarted = true;

		timerTask = new MaximTimerTask(this);

		timer = new Timer();
		timer.schedule(timerTask, 100, 100);
	}

	private void loadMaxim() {
		if (maximInfo != null)
			return;
		new MaximLoadTask(this, this).execute();
	}

	@Override
	protected final void onDelayedTask() {

	}

	private void showMaxim() {
		// Same selection and display rules as MaximLoadTask.refreshMaxim, applied to this activity
		// directly.
		if (MaximManager.getInstance().lastGetMaximDate != 0) {
			long now = System.currentTimeMillis();
			if (Math.abs(now - MaximManager.getInstance().lastGetMaximDate) < 24 * 60 * 60 * 1000) {
				return;
			}
		}

		maximInfo = IMClientApplication.getPreferenceHolder().pickMaxim(true);
		String header = "";
		String from = null;
		if (maximInfo != null) {
			if (maximInfo.isImageMode() == false) {
				header = maximInfo.getMaxim();
				from = maximInfo.getFrom();
			}
			if (maximInfo.isImageMode()) {
				showTime = SHOW_TIME_MAX;
				if (maximInfo.isFullscreenMode()) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
				}
				ImageDownloader.getInstance().displayImage(IMClientApplication.getLoginInformation().buildPhotoUrl(maximInfo.getImageFile()),
						maximInfo.getImageFile(), null, true, new ImageLoadCallback(this));
				return;
			}
			if (header != null) {
				showTime = header.length() * 150;
				if (showTime > SHOW_TIME_MAX)
					showTime = SHOW_TIME_MAX;
			} else {
				showTime = 0;
			}

			if (from != null && from.length() > 0)
				from = "-- " + from;
			maximView.setText(header);
			maximFromView.setText(from);
			coverImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void goToNextScreen() {
		if (finishing == true)
			return;

		// The timer and task are cancelled first so no further ticks call back in while navigation
		// runs.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// Without a service the activity only finishes, opening no other screen.
		if (service == null) {
			finishing = true;
			finish();
			return;
		}
		if (finishing == true)
			return;
		if (service != null && service.isLoggedIn()) {
			Agreement.saveAgreement(getApplicationContext());

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// The maxim link is forwarded only when the user tapped to skip and the link is
			// non-empty.
			if (skipped) {
				if (maximInfo != null && maximInfo.getLink() != null && maximInfo.getLink().length() > 0) {
					intent.putExtra("LINK_URL", maximInfo.getLink());
				}
			}
			startActivity(intent);

		} else {
			// The agreement screen appears only when the manifest meta-data flag is on and the
			// user has not agreed yet.
			boolean checkAgreement = SystemUtils.getMetaDataBoolean(getApplicationContext(), "SHOW_AGREEMENT_AT_FIRST");
			if (checkAgreement && Agreement.isAgreed(getApplicationContext()) == false) {
				startActivity(new Intent(getApplicationContext(), AgreementActivity.class));
			} else {
				((IMClientApplication) getApplication()).openFirstScreen();
			}
		}
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finishing = true;
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// the new configuration is not passed on
		super.onConfigurationChanged(null);
	}

    /**
     * Walks the tracked activity stack from the last entry back to the first and reports whether
     * any is a MainActivity; an empty stack gives false.
     */
    private static boolean hasMainActivity() {
        IMClientApplication app = IMClientApplication.getInstance();
        AppLifecycleTracker tracker = AppLifecycleTracker.getInstance(app.getApplicationContext());
        ArrayList<Activity> a = tracker.activityStack;
        int i = a.size() - 1;
        while (i >= 0) {
            if (a.get(i) instanceof MainActivity)
                return true;
            i--;
        }
        return false;
    }

	@Override
	protected final void handleBroadcast(Intent intent) {
	}

	@Override
	protected final void configureIntentFilter(IntentFilter filter) {
	}
}
