/*
 * Listens for phone call state changes and, when the caller is a known user, shows a small
 * draggable overlay window about the call. A ringing event removes any earlier overlay and
 * schedules creation of a new one, and the scheduled task exits if a newer ring replaced it or the
 * overlay was dismissed in between. Idle events always remove the overlay through dismissView, and
 * off-hook events remove it only when the user setting asks for it. windowManager,
 * incomingCallView and pendingCreateView are shared by the state callback, the delayed tasks and
 * the touch listener. The dragged position is saved in the default shared preferences, separately
 * for each kind of ring event.
 */
package com.beltatra.session;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.beltatra.activity.SettingActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.data.UserCache;
import com.beltatra.model.Contact;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.ViewIncomingCall;

/** 电话呼叫状态监听器
 * 
 * 来电时弹出提示框，显示来电人信息
 *
 */
public final class CallStateListener extends PhoneStateListener {
	
	/** 来电位置水平 */
	public final static String INCOMING_CALL_X = "incoming_call_x";
	/** 来电位置垂直 */
	public final static String INCOMING_CALL_Y = "incoming_call_y";
	
	private static final String TAG = "TelListener";
	
	/**
	 * Keeps the context and opens the default shared preferences that hold the overlay position.
	 */
	private CallStateListener(final Context context) {
		super();
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Starts watching the phone's call state; CoreService does this when it starts.
	 */
	public static CallStateListener listen(Context context) {
		// The application context is kept so the long-lived listener holds no Activity; if
		// registration throws SecurityException, the listener is still returned but was never
		// registered.
		CallStateListener listener = new CallStateListener(context.getApplicationContext());
		try {
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			// Without the phone-state permission there is no overlay.
			e.printStackTrace();
		}
		return listener;
	}

	private Context context;
	private SharedPreferences preferences;
	
	private void savePosition(WindowManager.LayoutParams lp) {
		SharedPreferences.Editor editor = preferences.edit();
		// Appending the boolean builds the key, e.g. "incoming_call_x" + false gives
		// "incoming_call_xfalse", so the two kinds of ring event keep separate positions.
		editor.putInt(INCOMING_CALL_X + wasRinging, lp.x);
		editor.putInt(INCOMING_CALL_Y + wasRinging, lp.y);
		editor.commit();
	}
	
	private void restorePosition(WindowManager.LayoutParams lp) {
		// A position never saved reads as 0,0, which with TOP|CENTER_HORIZONTAL gravity puts the
		// overlay at the top centre.
		lp.x = preferences.getInt(INCOMING_CALL_X + wasRinging, 0);
		lp.y = preferences.getInt(INCOMING_CALL_Y + wasRinging, 0);
	}
	
	private Contact lookupCaller(String phone_number) {
		context.getApplicationContext();
		// Looks up the caller among the online user manager's users by phone number and returns
		// whatever findUser returns.
		return IMClientApplication.getOnlineUserManager().findUser(phone_number);
	}
	
	/** 判断输入字符串，是否联系人中登记的姓名
	 * 
	 * @param number 输入的字符串
	 * @return true: 输入字符串是联系人姓名，false: 输入字符串不是联系人姓名
	 */
	private boolean hasContactName(String number){
		
		// Null or empty input answers false without querying the contacts provider.
		if (number == null || number.length() == 0) {
			return false;
		}
		
		String name = null;
		
		// 在通讯录中查找该号码
		ContentResolver cr =  context.getContentResolver();
		// PhoneLookup's filter URI matches the number against the device contacts.
		Uri uri =   Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, number);
		Cursor cursor = cr.query(uri,
				new String[] { PhoneLookup._ID, PhoneLookup.NUMBER,
					 PhoneLookup.DISPLAY_NAME,
						 PhoneLookup.TYPE, PhoneLookup.LABEL }, null,
				null, null);
		
		try {
			
			if (cursor == null || cursor.getCount() == 0) {
				return false;
			}
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Column 2 is DISPLAY_NAME by the projection order above; only the first matching
				// row is checked, and an empty name counts as no name.
				name = cursor.getString(2);
				if(name != null && name.length() > 0){
					return true;
				}else{
					return false;
				}
			}
		} finally {
			// Runs on every return path, so the cursor is closed whichever branch answered.
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	private boolean dragging = false;
	private float touchDownX = -1, touchDownY = -1;
	private WindowManager windowManager;
	private ViewIncomingCall incomingCallView;
	private boolean wasRinging = false;
	private long lastStateChangeTime = 0;
	private AlphaAnimation fadeAnimation;
	private DebounceTask pendingCreateView;
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		
		super.onCallStateChanged(state, incomingNumber);
		
		context.getApplicationContext();
		new StringBuilder("state = ").append(state).append(", incomingNumber = ").append(incomingNumber);
		DebugLog.d();
		
		// These run before the enabled checks below, so every state callback initializes them,
		// even when the alert is off.
		LoginInformation.getInstance().context = context.getApplicationContext();
		UserCache.getInstance().init(context.getApplicationContext());

		// 功能未启用
		if (!IMClientApplication.getAppSettings().alertIncomingCall) {
			return;
		}
		// 未加载本地用户数据
		if (IMClientApplication.getLoginInformation().getCurrentUser() == null) {
			return;
		}
		
		// 1 - TelephonyManager#CALL_STATE_RINGING
		if (state == 1 || state == -1) {
			
			DebugLog.d();
			
			wasRinging = state == -1;
			
			// Timestamp that the off-hook branch compares against.
			lastStateChangeTime = System.currentTimeMillis();
			
			// 删除之前的视图
			windowManager = (WindowManager)context.getApplicationContext().getSystemService( Context.WINDOW_SERVICE );
			// The overlay left over from the previous ring is removed first;
			// IllegalArgumentException from removing an unattached view is caught so the new ring
			// still proceeds.
			if (this.incomingCallView != null) {
				try {
					windowManager.removeView(this.incomingCallView);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				this.incomingCallView = null;
			}
			
			if (!IMClientApplication.getAppSettings().alertIncomingCall) {
				// 如果不需要显示来电提示，则跳过
				return;
			}
			
			// 记录触发事件的发起人
			final String caller = incomingNumber;
			
			// 获取联系人信息
			context.getApplicationContext();
			final Contact who = IMClientApplication.getOnlineUserManager().findUser(incomingNumber);
			
			// 未知来电人
			if (who == null) {
				// 跳过
				return;
			}
			
			final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// Overlay windows use TYPE_APPLICATION_OVERLAY from API 26 onward and TYPE_TOAST
			// before that.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				lp.type = WindowManager.LayoutParams.TYPE_TOAST;
			}
			// Not focusable and not touch-modal: key focus stays with the window underneath, and
			// touches outside the overlay pass through to other windows.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			lp.windowAnimations = com.beltatra.banbi.R.style.fadeAnimation;
			
			// 恢复之前保存的位置
			restorePosition(lp);
			
			lp.format = PixelFormat.RGBA_8888;
			
			// Builds and attaches the overlay when the task fires, scheduled below with 500.
			final DebounceTask createView = new DebounceTask() {
				@Override
				protected void onTriggered() {
					
					// 防止已取消显示，或已被更新的来电事件取代
					if (windowManager == null || pendingCreateView != this) {
						return;
					}
					
					// 防呆设计，1 分钟后停止显示
					new DebounceTask() {
						
						@Override
						protected void onTriggered() {
							// 1 分钟后取消显示
							dismissView();
						}
					}.schedule(60 * 1000);
					
					// 创建来电提示视图
					try{
						// If building or adding the view throws, the task returns and no overlay
						// is shown for this ring.
						incomingCallView = new ViewIncomingCall(context.getApplicationContext(), who, caller);
						windowManager.addView(incomingCallView, lp);
					} catch (Exception ex) {
						return;
					}
					
					incomingCallView.setOnEvent(new ViewIncomingCall.OnEventListener() {
						@Override
						public void onDismiss() {
							// 点击对话框，取消显示当前页面
							dismissView();
						}
						
						@Override
						public void onOpenSettings() {
							// 点击对话框，取消显示当前页面
							dismissView();
							// 打开来电提示设置
							Intent intent = new Intent(context, SettingActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		// 从非 Activity 上下文启动，需要新任务
							context.startActivity(intent);
						}
					});
					
					// 设置可拖动性
					incomingCallView.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (windowManager == null) {
								return false;
							}
							// On DOWN, the raw screen point is recorded only when no drag is
							// already in progress.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (dragging == false) {
									dragging = true;
									touchDownX = event.getRawX();
									touchDownY = event.getRawY();
								}
							} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
								// Each MOVE shifts the window by the distance since the last event
								// and then rebases the reference point; e.g. going from (100,200)
								// to (130,190) adds +30 to lp.x and -10 to lp.y.
								lp.x += (int)(event.getRawX() - touchDownX);
								lp.y += (int)(event.getRawY() - touchDownY);
								touchDownX = event.getRawX();
								touchDownY = event.getRawY();
								windowManager.updateViewLayout(incomingCallView, lp);
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								// Releasing ends the drag and stores the final position under the
								// current ring kind's keys.
								dragging = false;
								// 保存当前位置
								savePosition(lp);
							}
							// Returning false leaves the event unconsumed, so the view's own touch
							// handling still runs.
							return false;
						}
					});
				}
			};
			
			// Recording the task before scheduling it lets a later ring or a dismissal invalidate
			// it.
			pendingCreateView = createView;
			createView.schedule(500);

			
		} else if (state == 0) {	// 0 - TelephonyManager#CALL_STATE_IDLE
			// 挂断电话 or 拒接
			DebugLog.d();
			dismissView();
		} else if (state == 2) {	// 2 - TelephonyManager#CALL_STATE_OFFHOOK
			// 接听电话
			DebugLog.d();
			// Within 2000 ms of a -1 ring event the off-hook change is ignored and the overlay
			// stays; otherwise the overlay is removed only when hideIncomingCallWhenAnswering is
			// set.
			if (System.currentTimeMillis() - lastStateChangeTime < 2000 && wasRinging){		//响铃过程接听后再立即收到状态改变
				//不隐藏
				return;
			}
			if (IMClientApplication.getAppSettings().hideIncomingCallWhenAnswering) {
				dismissView();
			}
		}
	}
	
	/**
	 * Removes the overlay if one is shown and clears windowManager, which also stops a pending
	 * create task and makes the touch listener ignore further events; when nothing is shown it
	 * only clears the fields.
	 */
	private void dismissView() {
		if (windowManager != null) {
			if (incomingCallView != null) {
				try {
					
					windowManager.removeView(incomingCallView);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		incomingCallView = null;
		windowManager = null;
	}
}
