/*
 * Shows a title bar whose text and icons follow the push connection. onStart binds to
 * CorePushService and keeps the binder in pushService, and onStop unbinds it. Client-state and
 * login broadcasts, a new core-service connection and view creation all call scheduleLoad.
 * onDataChanged asks pushService and CoreService whether a connection exists or is under way, then
 * sets the progress bar and the disconnected icon. Finally it refreshes the text through
 * registerReceiver2, which prefers a message-sync notice, then a connecting notice, then the
 * stored title.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.IPushService;
import com.beltatra.banbi.R;
import com.beltatra.model.BroadcastActions;
import com.beltatra.service.CorePushService;
import com.beltatra.service.CoreService;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.utils.DebugLog;

public class TitleFragment extends BaseFragment {
	private ImageView networkDisconnectedImage;
	private ProgressBar loadingProgress;

	public TextView tabTitle;

	/**
	 * Null until the service binds, and null again after it disconnects or a remote call fails.
	 * While null, onDataChanged shows progress and tries to bind.
	 */
	private IPushService pushService = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			pushService = IPushService.Stub.asInterface(service);
			DebugLog.d();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			pushService = null;
			DebugLog.d();
		}
	};

	/**
	 * Counts consecutive checks that found no connection; it resets to 0 once connected or
	 * connecting.
	 */
	private int retryCount = 0;

	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
		scheduleLoad();
	}

	@Override
	protected final void clearData() {

	}

	public TitleFragment() {
		super();
		lazyDelay = 1000;
	}

	@Override
	protected final void addFilterActions(IntentFilter addAction) {
		addAction.addAction(BroadcastActions.notifyClientStateChanged());
		addAction.addAction(BroadcastActions.loginStart());
		addAction.addAction(BroadcastActions.loginResult());
	}

	private void onEnter() {
		scheduleLoad();
	}

	/**
	 * Runs the same connection check and title refresh as onDataChanged.
	 */
	private void onExit() {
		if (networkDisconnectedImage == null) {
			return;
		}
		if (loadingProgress == null) {
			return;
		}

		try {
			if (pushService != null) {
				try {
					if (pushService.isConnected() || pushService.getConnecting() || CoreService.isConnecting(coreService.coreService)) {
						networkDisconnectedImage.setVisibility(View.GONE);
						retryCount = 0;
						loadingProgress.setVisibility(pushService.getConnecting() || CoreService.isConnecting(coreService.coreService) ? View.VISIBLE : View.GONE);
						return;
					}

					// retry a few times before showing the disconnected icon
					if (retryCount < 3) {
						retryCount++;
						loadingProgress.setVisibility(View.VISIBLE);

						scheduleLoad();
						return;
					}

					networkDisconnectedImage.setVisibility(View.VISIBLE);
					loadingProgress.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					pushService = null;
					try {
						getActivity().unbindService(serviceConnection);
					} catch (Exception e1) {
					}
				}
			}

			if (pushService == null) {
				networkDisconnectedImage.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
				if (started) {
					try {
						Intent intent = new Intent(getActivity(), CorePushService.class);
						getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
					} catch (Exception e) {
					}
				}
			}
		} finally {
			registerReceiver2();
		}
	}

	@Override
	public final void onServiceConnected2(final CoreService.CoreBinder coreService) {
		super.onServiceConnected2(coreService);

		// networkDisconnectedImage is set in onCreateView, so this skips the reload while the view
		// does not exist yet.
		if (networkDisconnectedImage != null) {
			scheduleLoad();
		}
	}

	@Override
	public final void onServiceDisconnected2() {
		super.onServiceDisconnected2();
	}

	/**
	 * True from onStart until onStop; it keeps onDataChanged from rebinding the service while the
	 * fragment is stopped.
	 */
	private boolean started = false;

	@Override
	public void onStart() {
		super.onStart();

		started = true;
		Intent intent = new Intent(getActivity(), CorePushService.class);
		getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		FullScreenUtils.applyFullScreenPadding(getView());
	}

	@Override
	public void onStop() {
		super.onStop();

		started = false;
		getActivity().unbindService(serviceConnection);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_title, container, false);

		networkDisconnectedImage = (ImageView) view.findViewById(R.id.image_network_disconnected);
		loadingProgress = (ProgressBar) view.findViewById(R.id.progressBar);
		tabTitle = (TextView) view.findViewById(R.id.tab_title);

		// Starts hidden; onDataChanged shows it only after the retries run out.
		networkDisconnectedImage.setVisibility(View.GONE);

		scheduleLoad();
		return view;
	}

	public final void registerReceiver2() {
		// A pendingRequestCount above zero means message requests are still in flight, and that
		// outranks every other title.
		boolean isSync = IMClientApplication.getMessageManager().pendingRequestCount.get() > 0;
		if (isSync) {
			tabTitle.setText(R.string.string_getting_message);
			return;
		}

		// Reads the visibility that onDataChanged has just set, so this must run after the
		// progress bar is updated; the finally blocks keep that order.
		if (loadingProgress.getVisibility() == View.VISIBLE) {
			tabTitle.setText(R.string.string_connecting);
			return;
		}

		if (title != null) {
			tabTitle.setText(title);
		} else {
			tabTitle.setText("");
		}
	}

	public CharSequence title = null;

	/**
	 * Stores the text and refreshes at once, so it shows unless a sync or connecting notice takes
	 * priority.
	 */
	private void setTitle(CharSequence title) {
		this.title = title;

		registerReceiver2();
	}

	private void canScrollUp() {
		tabTitle.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// imageButtonAdd lives in the activity's layout, not in this fragment's view, so it is
		// looked up only once the activity is created.
		final ImageView addButton = (ImageView) getActivity().findViewById(R.id.imageButtonAdd);
		addButton.setColorFilter(getResources().getColor(R.color.title_image_color));
		addButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				applyPressFeedback(event, addButton);
				// Returning false leaves the event unconsumed, so the button's own touch and click
				// handling still runs.
				return false;
			}
		});
	}

	private static void applyPressFeedback(MotionEvent event, ImageView addButton) {
		// Any action other than ACTION_DOWN, ACTION_MOVE included, restores full opacity, so the
		// dimmed look lasts only until the finger moves or lifts.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			addButton.getDrawable().setAlpha(150);
			addButton.invalidate();
		} else {
			addButton.getDrawable().setAlpha(255);
			addButton.invalidate();
		}
	}

	@Override
	protected final void onDataChanged() {
		if (networkDisconnectedImage == null) {
			return;
		}
		if (loadingProgress == null) {
			return;
		}

		try {
			if (pushService != null) {
				try {
					// A connection under way, from either the push service or the core service,
					// counts as healthy: the icon stays hidden, and the spinner shows only while
					// connecting.
					if (pushService.isConnected() || pushService.getConnecting() || CoreService.isConnecting(coreService.coreService)) {
						networkDisconnectedImage.setVisibility(View.GONE);
						retryCount = 0;
						loadingProgress.setVisibility(pushService.getConnecting() || CoreService.isConnecting(coreService.coreService) ? View.VISIBLE : View.GONE);
						return;
					}

					// retry a few times before showing the disconnected icon
					if (retryCount < 3) {
						retryCount++;
						loadingProgress.setVisibility(View.VISIBLE);

						scheduleLoad();
						return;
					}

					networkDisconnectedImage.setVisibility(View.VISIBLE);
					loadingProgress.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					pushService = null;
					try {
						getActivity().unbindService(serviceConnection);
					} catch (Exception e1) {
					}
				}
			}

			if (pushService == null) {
				networkDisconnectedImage.setVisibility(View.GONE);
				loadingProgress.setVisibility(View.VISIBLE);
				if (started) {
					try {
						Intent intent = new Intent(getActivity(), CorePushService.class);
						getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
					} catch (Exception e) {
					}
				}
			}
		} finally {
			// Runs on every exit, the early returns included, so the title always matches the new
			// indicator state.
			registerReceiver2();
		}
	}
}
