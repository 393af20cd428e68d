/*
 * Routes named actions from Weex pages to native features of the chat app: opening pages and
 * chats, sharing a link to WeChat, QQ, moments, e-mail or a picked contact, WeChat sign-in and
 * mini programs, cache size and clearing, tab badges and sign-out. handleAction tests the action
 * string, and most branches answer through the page's JSCallback with a JSON object whose "result"
 * is 1 for success or 0 otherwise. Several answers come later, from a server callback, an
 * AsyncTask or a broadcast. The single shared instance keeps the state those later answers need: a
 * counted progress dialog, pending auth and avatar callbacks, the link being shared, and receivers
 * that are registered on first use and unregistered after their first handled broadcast. openShare
 * has to run before any share action, because those actions read the share fields it stores.
 */
package com.beltatra.WXHandle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.AddressBookContainerActivity;
import com.beltatra.activity.ChangeInformationActivity;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.FileActivity;
import com.beltatra.activity.ImageBrowserActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.PopupWebViewActivity;
import com.beltatra.activity.TransparentActivity;
import com.beltatra.activity.UserInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.dialog.ShareConfirmDialog;
import com.beltatra.dialog.ShareDialog;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.Authorizer;
import com.beltatra.session.MessageManager;
import com.beltatra.util.BitmapConverter;
import com.beltatra.util.SystemUtils;
import com.beltatra.util.UrlUtils;
import com.beltatra.utils.AppLifecycleTracker;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.UserPickerToolbar;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.container.activity.WeexFragment;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.utils.WXViewUtils;

/**
 * Only one instance exists, so every field below is shared by all Weex pages that call in; a newer
 * share or avatar request overwrites the data an older one stored.
 */
public final class WeexDefaultDelegateImpl {
	private static final String TAG = "WeexDefaultDelegate";
	private LoadingDialog progressDialog;
	/**
	 * Number of showProgress calls not yet matched by dismissProgress while the dialog is up; the
	 * dialog is shown when it moves from 0 to 1 and hidden when it falls back to 0.
	 */
	private int progressCount;
	/**
	 * Set when a share sends the user to the picker and cleared by the first pick broadcast, so
	 * pick broadcasts that arrive while no share pick is pending are ignored.
	 */
	boolean awaitingPick;
	/**
	 * Sent as the state of the WeChat SendAuth request; WeChat hands the state back unchanged in
	 * its auth response.
	 */
	public static final String WEIXIN_AUTH_REQUEST = "auth_request";
	/**
	 * Created eagerly when the class loads; with the constructor private, this is the only
	 * instance.
	 */
	private static WeexDefaultDelegateImpl impl = new WeexDefaultDelegateImpl();

	public static WeexDefaultDelegateImpl getInstance() {
		return impl;
	}

	private WeexDefaultDelegateImpl(){

	}

	/**
	 * Asks the server to sign the current user in to the app named by data.appId. The request is
	 * refused with result 0 before any network call when the user is not signed in or the id is
	 * missing or negative; otherwise TryLoginCallback answers when the server replies.
	 */
	private void tryLoginWithAppId(final IMClientApplication application, JSONObject data, final JSCallback callback) {
		final JSONObject result = new JSONObject();
		if(!IMClientApplication.getLoginInformation().signed) {
			result.put("result", 0);
			result.put("message", "need singed");
			callback.invoke(result);
			return;
		}

		// Stays -1 when appId is absent or cannot be converted to a long, since that exception is
		// swallowed; the check below then answers "need app id". An id of 0 passes the check.
		long appId=-1;
		try {
			if(data.containsKey("appId"))
				appId = data.getLong("appId");
		} catch (Exception e) {
		}
		if(appId<0) {
			result.put("result", 0);
			result.put("message", "need app id");
			callback.invoke(result);
			return;
		}

		// The prebuilt result object is handed over so the failure branch can fill and send it.
		IMClientApplication.getLoginInformation().tryLogin(appId, new TryLoginCallback(this, application, callback, result));
	}

	/**
	 * Answers a tryLogin request: the server's own JSON with result 1, the user's name and
	 * system.server added, or result 0 and "fail".
	 */
	public static final class TryLoginCallback implements ApiHelper.ResultCallback {
		private final JSCallback callback;
		private final JSONObject result;

		/**
		 * Only the JS callback and the reply object are kept; the delegate and application
		 * arguments are not stored.
		 */
		public TryLoginCallback(WeexDefaultDelegateImpl delegate, IMClientApplication application, JSCallback callback, JSONObject result) {
			this.callback = callback;
			this.result = result;
		}

		@Override
		public boolean onResult(boolean success, int errorCode, JSONObject obj) {
			// On success the server's own JSON is answered, with result, the current user's name
			// and the API server URL under system added to it; a JSONException while adding is
			// printed and the object is sent as it stands.
			if (success) {
				try {
					obj.put("result", 1);
					obj.put("name", IMClientApplication.getLoginInformation().getCurrentUser().getName());
					JSONObject system = new JSONObject();
					system.put("server", IMClientApplication.getApiHelper().serverUrl);
					obj.put("system", system);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.invoke(obj);
				new StringBuilder("tryLogin ").append(obj);
				DebugLog.d();

			} else {
				// On failure the server's body is dropped and the prebuilt object gets result 0
				// and "fail"; the error code is not passed on.
				result.put("result", 0);
				result.put("message", "fail");
				callback.invoke(result);
				new StringBuilder("tryLogin ").append(result);
				DebugLog.d();
			}
			return false;
		}
	}
	/**
	 * Clears the unread count of the app-message chat with id 1 and, when the message manager has
	 * a listener, calls its onSyncStarted; answers 1 in every case.
	 */
	private static void clearNotify(JSCallback callback) {
		JSONObject result = new JSONObject();
		IMClientApplication.getMessageManager().clearUnread(Message2.ChatKind.APP_MESSAGE, 1);
		MessageManager messageManager = IMClientApplication.getMessageManager();
		if (messageManager.listener != null)
			messageManager.listener.onSyncStarted();
		result.put("result", 1);
		callback.invoke(result);
	}

	/**
	 * Opens the page an openUrl request names. Known schemes open native screens and are answered
	 * with result 1 at once; any other URL opens in a Weex container, and its callback is
	 * registered with WebViewBaseFragment under the URL instead of being invoked here. A missing
	 * url is answered with 0 and "need url".
	 */
	private static void openUrl(JSONObject data, JSCallback callback, WXSDKInstance instance) {
		JSONObject result = new JSONObject();
		if (!data.containsKey("url")) {
			result.put("result", 0);
			result.put("message", "need url");
			callback.invoke(result);
			return;
		}

		String url = data.getString("url");
		// Turned false in the two branches that register the callback with WebViewBaseFragment, so
		// the callback is left for the opened page to answer.
		boolean replyNow = true;
		if (url.startsWith("contacts://")) {
			AddressBookContainerActivity.launchPage(instance.getContext(), AddressBookContainerActivity.PageType.CONTACTS);
		} else if (url.startsWith("messages://")) {
			AddressBookContainerActivity.launchPage(instance.getContext(), AddressBookContainerActivity.PageType.MESSAGES);
		} else if (url.startsWith("scan://")) {
			Intent intent = new Intent();
			intent.setClass(instance.getContext(), ScanQrActivityCapture.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings a scanner already in the task to the front and
			// finishes the activities above it instead of stacking a second scanner.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			instance.getContext().startActivity(intent);
		} else if (url.startsWith("myresumption://")) {
			String resumptionUrl=IMClientApplication.getLoginInformation().getResumptionUrl();
			// type=my is appended with the right separator: a base of "/resume" becomes
			// "/resume?type=my", while "/resume?id=5" becomes "/resume?id=5&type=my".
			if (resumptionUrl.contains("?")) {
				resumptionUrl += "&type=my";
			} else {
				resumptionUrl += "?type=my";
			}
			// Registered under the final URL, the same string passed to WeexLauncher.open, before
			// the page opens.
			WebViewBaseFragment.registerCallback(callback,resumptionUrl);
			replyNow = false;
			WeexLauncher.open(instance.getContext(),null,resumptionUrl,null,null,true);
		} else if (url.startsWith("blacklist://")) {
			AddressBookContainerActivity.launchPage(instance.getContext(), AddressBookContainerActivity.PageType.BLACKLIST);
		} else if (url.startsWith("changepass://")) {
			ChangeInformationActivity.startForResult(instance.getContext(), ChangeInformationActivity.InputType.PASSWORD_INPUT, instance.getContext().getString(R.string.change_password),"",
					"",25,-1);
		} else {
			WebViewBaseFragment.registerCallback(callback,url);
			replyNow = false;
			WeexLauncher.open(instance.getContext(), null, data.getString("url"), null, null, true);
		}
		// result is filled for every branch but only sent while replyNow is still true.
		result.put("result", 1);
		if (replyNow)
			callback.invoke(result);
	}

	/**
	 * Shows data.url in a popup web view sized by data.width and data.height. The callback is
	 * registered first, so once the popup opens it is left to that page; it is invoked here only
	 * when showPopup refuses, with 0 and "exists".
	 */
	private static void popupUrl(JSONObject data, JSCallback callback, WXSDKInstance instance) {
		JSONObject result = new JSONObject();
		if (!data.containsKey("url")) {
			result.put("result", 0);
			result.put("message", "need url");
			callback.invoke(result);
			return;
		}

		// Width and height are Weex sizes converted to pixels against this instance's viewport
		// width, both by the width rule; a missing key reads as 0 through getFloatValue.
		int width = (int) WXViewUtils.getRealSubPxByWidth(data.getFloatValue("width"), instance.getInstanceViewPortWidth());
		int height = (int) WXViewUtils.getRealSubPxByWidth(data.getFloatValue("height"), instance.getInstanceViewPortWidth());


		WebViewBaseFragment.registerCallback(callback, data.getString("url"));

		if (!PopupWebViewActivity.showPopup(instance.getContext(), data.getString("url"), width, height)) {
			result.put("result", 0);
			result.put("message", "exists");
			callback.invoke(result);
		}
	}

	/**
	 * Opens the profile of the online user with data.openId and answers 1, or answers 0 when no
	 * such user is known. A request without openId returns with no answer at all.
	 */
	private static void showUser(JSONObject data, JSCallback callback, WXSDKInstance instance) {
		if (!data.containsKey("openId"))
			return;

		JSONObject result = new JSONObject();
		final Contact user = IMClientApplication.getOnlineUserManager().getUser(data.getString("openId"));
		if (user != null) {
			result.put("result", 1);
			UserInfoActivity.startFromUser(instance.getContext(), user);
		} else {
			result.put("result", 0);
		}
		callback.invoke(result);
	}

	/**
	 * Opens the group page for data.teamId. A team already cached with members opens at once while
	 * its members refresh in the background with no callback; otherwise a spinner is shown and
	 * ShowTeamMembersCallback opens the page when the fetch ends.
	 */
	private void showTeamMembers(final IMClientApplication application, JSONObject data, final JSCallback callback, final WXSDKInstance instance) {
		final JSONObject result = new JSONObject();
		Team team = IMClientApplication.getTeamManager().getTeam(data.getLong("teamId"), false);
		// An empty member list is treated like a missing team, so a cached team without members
		// goes through the fetch before its page opens.
		if (null != team && team.getMemberList().size() > 0) {
			IMClientApplication.getTeamManager().fetchMembers(team, true, null);
			result.put("result", 1);
			AddressBookContainerActivity.launchGroup(instance.getContext(), team.getId(), team.getUserGroup().getId());
			callback.invoke(result);
		} else {
			// A team missing from the first lookup is looked up again with the flag set to true
			// before its members are fetched.
			if (null == team)
				team = IMClientApplication.getTeamManager().getTeam(data.getLong("teamId"), true);
			// Paired with the dismissProgress at the start of ShowTeamMembersCallback.onResult.
			showProgress(instance.getContext());
			IMClientApplication.getTeamManager().fetchMembers(team, true, new ShowTeamMembersCallback(this, application, team, result, instance, callback));
		}

	}

	/**
	 * Ends a showTeamMembers fetch: hides the spinner, then saves the team and opens its group page,
	 * or shows a toast, and answers with result 1 or 0.
	 */
	public static final class ShowTeamMembersCallback implements ApiHelper.ResultCallback {
		private final WeexDefaultDelegateImpl delegate;
		private final Team target;
		private final JSONObject result;
		private final WXSDKInstance instance;
		private final JSCallback callback;

		public ShowTeamMembersCallback(WeexDefaultDelegateImpl delegate, IMClientApplication application, Team target,
				JSONObject result, WXSDKInstance instance, JSCallback callback) {
			this.delegate = delegate;
			this.target = target;
			this.result = result;
			this.instance = instance;
			this.callback = callback;
		}

		@Override
		public boolean onResult(boolean b, int i, JSONObject jsonObject) {
			// Dismissed before either branch, so the spinner goes away on failure as well.
			delegate.dismissProgress();
			if (b) {
				// The fetched members are saved before the page that shows them opens.
				IMClientApplication.getTeamManager().saveTeam(target);
				result.put("result", 1);
				AddressBookContainerActivity.launchGroup(instance.getContext(), target.getId(), target.getUserGroup().getId());
			} else {
				result.put("result", 0);
				Toast.makeText(instance.getContext(), instance.getContext().getString(R.string.get_team_fail), Toast.LENGTH_SHORT).show();
			}
			// Answered in both branches, after the group page starts or the toast is shown.
			callback.invoke(result);

			return true;
		}
	}

	/**
	 * Opens a chat for data.openId, or else data.teamId, and then also for data.appId if present.
	 * An unknown id answers 0 and stops; data with none of the three keys answers 1 without
	 * opening anything, and openId together with appId starts two chat screens in turn.
	 */
	public static void openChat(JSONObject data, JSCallback callback, WXSDKInstance instance) {
		JSONObject result = new JSONObject();
		if (data.containsKey("openId")) {
			Contact user = IMClientApplication.getOnlineUserManager().getUser(data.getString("openId"));
			if (user == null) {
				result.put("result", 0);
				callback.invoke(result);
				return;
			}

			ChatActivity.start(instance.getContext(), user);
		} else if (data.containsKey("teamId")) {
			Team team = IMClientApplication.getTeamManager().getTeam(data.getLong("teamId"),false);
			if (team == null) {
				result.put("result", 0);
				callback.invoke(result);
				return;
			}

			ChatActivity.start(instance.getContext(), team);
		}

		if (data.containsKey("appId")) {
			AppInfo app = IMClientApplication.getAppManager().getApp(data.getLong("appId"));
			if (app == null) {
				result.put("result", 0);
				callback.invoke(result);
				return;
			}

			ChatActivity.start(instance.getContext(), app);
		}


		result.put("result", 1);
		callback.invoke(result);
	}

	/**
	 * Answers 1 in all cases; whether WeChat is installed travels in the install field.
	 */
	private static void isWeixinInstalled(IMClientApplication application, JSCallback callback) {
		JSONObject result = new JSONObject();
		result.put("result", 1);
		result.put("install", application.getWxApi().isWXAppInstalled());
		callback.invoke(result);
	}

	/**
	 * Asks the package manager for this context's own package and returns its name, or "" when
	 * NameNotFoundException is thrown.
	 */
	public static String getAppPackageName(Context context) {
		String packageName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			packageName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageName;
	}

	/**
	 * Callback of the WeChat auth request in flight, null when none is pending; set by weixinOAuth
	 * and cleared by finishAuth.
	 */
	public JSCallback authCallback;
	/**
	 * Time in milliseconds of the last accepted auth request; reset to 0 by finishAuth.
	 */
	public long lastAuthTime = 0;

	/**
	 * Completes a pending WeChat auth with the code WeChat returned. The spinner is dismissed even
	 * when no callback is pending; otherwise the page gets result 1 for a non-empty code such as
	 * "a1" and 0 for null or "", plus the code itself and the package name as bundle.
	 */
	private void finishAuth(String code, Context ctx) {
		dismissProgress();
		if (authCallback == null)
			return;

		JSONObject result = new JSONObject();
		result.put("result", TextUtils.isEmpty(code) ? 0 : 1);
		result.put("code", code);
		result.put("bundle", getAppPackageName(ctx));
		authCallback.invoke(result);
		// Clearing both fields lets the next weixinOAuth through at once instead of waiting out
		// the 5000 ms guard.
		authCallback = null;
		lastAuthTime = 0;
	}

	/**
	 * Starts WeChat sign-in and keeps the callback until finishAuth answers it.
	 */
	private void weixinOAuth(IMClientApplication application, JSCallback callback, WXSDKInstance instance) {
		// A request within 5000 ms of a pending one returns without answering, so a double tap
		// starts a single auth: with lastAuthTime 10000 and now 12000 the gap is 2000 and the call
		// is dropped. After 5000 ms a new request replaces the pending callback. Math.abs measures
		// the gap as a distance even if the clock is set back.
		if (authCallback != null && Math.abs(System.currentTimeMillis() - lastAuthTime) < 5000) {
			return;
		}
		lastAuthTime = System.currentTimeMillis();
		authCallback = callback;
		showProgress(instance.getContext());
		// Hides the spinner after 5000 ms if WeChat has not answered; when finishAuth also
		// dismisses it, dismissProgress keeps the count from going below 0.
		new OAuthTimeoutTask(this).startDelayed(5000);
		SendAuth.Req req = new SendAuth.Req();
		// snsapi_userinfo is the WeChat scope that asks for the user's basic profile.
		req.scope = "snsapi_userinfo";
		req.state = WEIXIN_AUTH_REQUEST;
		application.getWxApi().sendReq(req);
	}

	/**
	 * Hides the spinner of a WeChat auth request that WeChat has not answered in time.
	 */
	public static final class OAuthTimeoutTask extends DebounceTask {
		private final WeexDefaultDelegateImpl delegate;

		public OAuthTimeoutTask(WeexDefaultDelegateImpl delegate) {
			this.delegate = delegate;
		}

		@Override
		protected void onTriggered() {
			delegate.dismissProgress();
		}

		/**
		 * The delay in milliseconds is passed straight to DebounceTask.schedule.
		 */
		public void startDelayed(int delay) {
			schedule(delay);
		}
	}

	/**
	 * Answers 1 with this app's package name as bundle.
	 */
	private static void getAppBundle(IMClientApplication application, JSCallback callback) {
		JSONObject result = new JSONObject();
		result.put("result", 1);
		result.put("bundle", getAppPackageName(application));
		callback.invoke(result);
	}

	/**
	 * The bundle a Weex page is told: the package name.
	 */
	public static String getAppBundle(Context context) {
		return getAppPackageName(context);
	}

	/**
	 * Answers 1 first, while the calling page is still open, then closes that page with a fade and
	 * signs out through the core service when one is set.
	 */
	private static void quitLogin(IMClientApplication application, JSCallback callback, WXSDKInstance instance) {
		JSONObject result = new JSONObject();
		result.put("result", 1);
		callback.invoke(result);

		// A WeexActivity is taken off AppLifecycleTracker's finish list before it finishes itself
		// with the fade and hold animations; other activities finish and then set the same
		// transition. A context that is not an Activity is left open.
		if (instance.getContext() instanceof Activity) {
			if (instance.getContext() instanceof WeexActivity) {
				AppLifecycleTracker.getInstance(instance.getContext().getApplicationContext()).removeFromFinishList((WeexActivity)instance.getContext());
				((WeexActivity) instance.getContext()).finish(R.anim.fade, R.anim.hold);
			} else {
				((Activity)instance.getContext()).finish();
				((Activity)instance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		}

		if (application.coreService != null)
			application.coreService.signOut();
	}

	/**
	 * ShareReceiver registered while a share pick is pending and null otherwise, so onSendToOther
	 * registers it only once.
	 */
	WeexDefaultDelegateImpl.ShareReceiver sharrReceiver;
	/**
	 * Data of the latest openShare, read by the share actions and by ShareReceiver when the user
	 * confirms; a newer openShare overwrites it even for a share still in progress.
	 */
	public String shareTitle, shareDesc, shareLink, shareImage;
	/**
	 * Stores the share data on the singleton and shows the share dialog at the bottom of the
	 * screen; the action the user picks answers the callback through ShareCallback. Missing title,
	 * desc or image become "", while link is read as given.
	 */
	private void openShare(final IMClientApplication application, JSONObject data, final JSCallback callback, final WXSDKInstance instance) {
		final JSONObject result = new JSONObject();
		shareTitle = data.containsKey("title") ? data.getString("title") : "";
		shareDesc = data.containsKey("desc") ? data.getString("desc") : "";
		shareImage = data.containsKey("image") ? data.getString("image") : "";
		shareLink = data.getString("link");
		// Host of the link, used to fetch its favicon when the share has no image or the image
		// cannot be loaded.
		final String host = UrlUtils.extractHost(shareLink);

		ShareDialog dlg = new ShareDialog(instance.getContext(), data.getString("link"));
		dlg.listener = new ShareCallback(this, result, callback, instance, application, host);
		dlg.setCanceledOnTouchOutside(true);
		dlg.getWindow().setGravity(Gravity.BOTTOM);
		dlg.show();
	}

	/**
	 * The share dialog's actions for one openShare request. Every action answers through the same
	 * result object.
	 */
	public static final class ShareCallback implements ShareDialog.ShareListener {
		private final WeexDefaultDelegateImpl delegate;
		private final JSONObject result;
		private final JSCallback callback;
		private final WXSDKInstance instance;
		private final IMClientApplication application;
		private final String host;

		public ShareCallback(WeexDefaultDelegateImpl delegate, JSONObject result, JSCallback callback, WXSDKInstance instance,
				IMClientApplication application, String host) {
			this.delegate = delegate;
			this.result = result;
			this.callback = callback;
			this.instance = instance;
			this.application = application;
			this.host = host;
		}

		/**
		 * Answers 1 at once, then builds the WeChat webpage message in an AsyncTask: the thumbnail
		 * is loaded in the background and the request is sent from onPostExecute on the main
		 * thread.
		 */
		private void shareToWeixin(String title, String desc, String img, String url, final int scene) {
			result.put("result", 1);
			callback.invoke(result);


				new AsyncTask<Void, Integer, Integer>() {
					Bitmap bitmap = null;

					@Override
					protected Integer doInBackground(Void... params) {
						return loadIcon();
					}

					private Integer loadIcon() {
						try {

							// Thumbnail sources in order: the share image, cached in the receive
							// folder under the MD5 of its URL; then the link host's favicon over
							// http, cached under the MD5 of the host; then the bundled web_link
							// drawable copied to a new ARGB_8888 bitmap. An exception ends the
							// chain and leaves whatever was loaded, possibly null.
							if (img.length() > 0) {
								bitmap = BitmapUtil.loadOrDownloadBitmap(img, AppStorage.getInstance().getReceiveFile(HashUtils.md5(img)));
							}

							if (bitmap == null) {
								bitmap = BitmapUtil.loadOrDownloadBitmap("http://" + host + "/favicon.ico", AppStorage.getInstance().getReceiveFile(HashUtils.md5(host)));
							}

							if (bitmap == null) {
								bitmap = ((BitmapDrawable)(instance.getContext().getResources().getDrawable(R.drawable.web_link))).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
							}
						} catch (Exception e) {

						}
						return null;
					}

					private String appendTimestamp(String url) {
						if (url == null)
							return String.valueOf(System.currentTimeMillis());
						return url + System.currentTimeMillis();
					}
					private void shareWebpage() {
						final WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = url;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						// Title and description are cut to their first 50 characters; a
						// 60-character title keeps characters 0 to 49.
						msg.title = title.length() > 50 ? title.substring(0, 50) : title;
						msg.description = desc.length() > 50 ? desc.substring(0, 50) : desc;
						if (bitmap != null) {
							try {
								// The thumbnail is center-cropped to 96 by 96 before conversion to
								// bytes; if cropping or conversion throws, the message goes out
								// without thumbData.
								Bitmap bmp = BitmapUtil.centerCropScale(bitmap, 96, 96);
								bitmap.recycle();
								msg.thumbData = BitmapConverter.toBytes(bmp);
							} catch (Exception e) {

							}
						}
						final SendMessageToWX.Req req = new SendMessageToWX.Req();
						// The transaction id is made unique per send from the current time in
						// milliseconds.
						req.transaction = "webpage" + System.currentTimeMillis();
						req.message = msg;
						// scene picks the target, as passed by the three callers below:
						// WXSceneSession for a chat, WXSceneTimeline for moments, WXSceneFavorite
						// for favorites.
						req.scene = scene;
						application.getWxApi().sendReq(req);
					}

					@Override
					protected void onPostExecute(Integer info) {
						// Runs on the main thread after loadIcon, whether or not a bitmap was
						// found.
						shareWebpage();
					}

				}.execute();


		}

		@Override
		public void onSendToWeixinMoments() {
			shareToWeixin(delegate.shareTitle, delegate.shareDesc, delegate.shareImage, delegate.shareLink, SendMessageToWX.Req.WXSceneTimeline);
			result.put("result", 1);
			callback.invoke(result);
		}
		@Override
		public void onSendToWeixinFav() {
			shareToWeixin(delegate.shareTitle, delegate.shareDesc, delegate.shareImage, delegate.shareLink, SendMessageToWX.Req.WXSceneFavorite);
			result.put("result", 1);
		}
		@Override
		public void onSendToWeixin() {
			shareToWeixin(delegate.shareTitle, delegate.shareDesc, delegate.shareImage, delegate.shareLink, SendMessageToWX.Req.WXSceneSession);
			result.put("result", 1);
			callback.invoke(result);
		}
		@Override
		public void onRefresh() {
			// Answers 0; no share is sent for a refresh.
			result.put("result", 0);
			callback.invoke(result);
		}
		@Override
		public void onSendToQq() {
			// Answers 1 before the QQ share starts; the share's own outcome is not reported, and
			// the listener passed to shareToQQ ignores it.
			result.put("result", 1);
			callback.invoke(result);

			Bundle params = new Bundle();
			params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
			params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, delegate.shareLink);
			// An empty title falls back to the link; a summary is only added when desc is
			// non-empty and not the text "null", and it is cut to 50 characters.
			params.putString(QQShare.SHARE_TO_QQ_TITLE, (delegate.shareTitle != null) && (delegate.shareTitle.length() > 0) ? delegate.shareTitle : delegate.shareLink);
			if (delegate.shareDesc != null && !delegate.shareDesc.equalsIgnoreCase("null") && (delegate.shareDesc.length() > 0)) {
				params.putString(QQShare.SHARE_TO_QQ_SUMMARY, delegate.shareDesc.length() > 50 ? delegate.shareDesc.substring(0, 50) : delegate.shareDesc);
			}
			if (delegate.shareImage != null && delegate.shareImage.length() > 0) {
				params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, delegate.shareImage);
			}
			params.putString(QQShare.SHARE_TO_QQ_APP_NAME, application.getString(R.string.app_name));
			try {
				// shareToQQ needs an Activity, so a context of another kind throws
				// ClassCastException here, which the catch swallows like any other exception.
				application.getTencent().shareToQQ((Activity) instance.getContext(), params, new IUiListener() {
					@Override
					public void onCancel() {

					}

					@Override
					public void onComplete(Object arg0) {

					}

					@Override
					public void onError(UiError arg0) {

					}
				});
			} catch (Exception ex) {

			}
		}

		@Override
		public void onSendToMoments() {
			// Opens the composer for the app's own moments with title, image and link, then
			// answers 1.
			MomentAddActivity.start((Activity) instance.getContext(), delegate.shareTitle, delegate.shareImage, delegate.shareLink,-1);
			result.put("result", 1);
			callback.invoke(result);
		}
		@Override
		public void onSendToOther() {
			// Marks a pick as pending, registers ShareReceiver on the application for the pick OK
			// and fail broadcasts, then starts the user picker. The callback is answered with 1
			// right away; what is sent to the picked user is decided later in ShareReceiver.
			delegate.awaitingPick=true;
			if (delegate.sharrReceiver == null) {
				delegate.sharrReceiver = delegate.new ShareReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(BroadcastActions.userPickResultOk());
				filter.addAction(BroadcastActions.userPickResultFail());
				application.registerReceiver(delegate.sharrReceiver, filter);
			}
			UserPickerActivity.launch(instance.getContext(), -1, null, false, true, true, false, 1, 1, null);

			result.put("result", 1);
			callback.invoke(result);
		}

		@Override
		public void onSendToEmail() {
			// Opens the system chooser for an HTML send with no recipients, the title as subject
			// and the description as body, then answers 1.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			String [] emailReceivers = new String [0];
			String subject = delegate.shareTitle;
			String content = delegate.shareDesc;


			intent.putExtra(Intent.EXTRA_EMAIL, emailReceivers);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);

			instance.getContext().startActivity(Intent.createChooser(intent,  application.getString(R.string.send_email)));

			result.put("result", 1);
			callback.invoke(result);
		}
	}

	/**
	 * Finishes a share to a user or team chosen in the picker. The share fields are read when
	 * confirm is pressed, so they must still hold the data of the share that started the pick.
	 */
	class ShareReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Pick broadcasts while no share pick is pending are ignored, and the receiver stays
			// registered.
			if (!awaitingPick)
				return;
			awaitingPick=false;
			final Context ctx = context;
			IMClientApplication app = ((IMClientApplication)context.getApplicationContext());
			// Only an OK pick shows the confirmation; a fail broadcast goes straight to
			// unregistering.
			if(intent.getAction().equals(BroadcastActions.userPickResultOk())){

				ShareConfirmDialog dlg = new ShareConfirmDialog(ctx, shareTitle, shareDesc, shareImage, new ShareConfirmDialog.OnConfirmListener() {

					@Override
					public void onConfirm(String text) {
						// Only the first picked object is used: a Long is a user id, a Team a
						// group. The link message is sent first, then the trimmed extra text if it
						// is not blank, then the chat opens.
						Object object = UserPickerToolbar.getObjects().get(0);
						if (object instanceof Long) {
							Contact user = IMClientApplication.getOnlineUserManager().loadUser((Long) object, true, true);
							IMClientApplication.getMessageManager().sendLinkMessage(Message2.ChatKind.USER_MESSAGE, user.userId, shareLink, shareImage, shareTitle, shareDesc);
							if (text != null && text.trim().length() > 0)
								IMClientApplication.getMessageManager().sendTextMessage(Message2.ChatKind.USER_MESSAGE, user.userId, text.trim(), null);
							ChatActivity.start(ctx, user);
						} else if (object instanceof Team) {
							IMClientApplication.getMessageManager().sendLinkMessage(Message2.ChatKind.TEAM_MESSAGE, ((Team) object).getId(), shareLink, shareImage, shareTitle, shareDesc);
							if (text != null && text.trim().length() > 0)
								IMClientApplication.getMessageManager().sendTextMessage(Message2.ChatKind.TEAM_MESSAGE, ((Team) object).getId(), text.trim(), null);
							ChatActivity.start(ctx, (Team) object);
						}
					}
				});

		        dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			}
			// Unregistered after any handled broadcast and the field cleared, so the next
			// onSendToOther registers a fresh receiver.
			app.unregisterReceiver(sharrReceiver);
			sharrReceiver = null;
		}
	}

	/**
	 * Answers 1 with the total unread count and newContacts, true when the app with id 197 exists
	 * and has a non-empty badge and false otherwise.
	 */
	public static void getUnreadMessages(JSCallback callback) {
		JSONObject result = new JSONObject();
		int count = IMClientApplication.getRecentMessageStore().getUnreadTotal(false);
		result.put("result", 1);
		result.put("count", count);

		AppInfo contactsApp = IMClientApplication.getAppManager().getApp(197L);
		if (contactsApp != null) {
			String newContacts = IMClientApplication.getAppManager().getBadge(contactsApp);
			result.put("newContacts", !TextUtils.isEmpty(newContacts));
		} else {
			result.put("newContacts", false);
		}

		callback.invoke(result);
	}
	/**
	 * Launches the release build of the WeChat mini program data.userName at data.path, through an
	 * API object made with the id SystemUtils reads under WX_API_APP_ID. Answers 1 when sendReq
	 * accepts the request and 0 otherwise.
	 */
	private static void openWeixinMiniProgram(JSONObject data, JSCallback callback, WXSDKInstance instance) {
		String appId = SystemUtils.getMetaDataString(instance.getContext(), "WX_API_APP_ID");
		IWXAPI api = WXAPIFactory.createWXAPI(instance.getContext(), appId);
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = data.getString("userName");
		req.path = data.getString("path");
		req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
		JSONObject result = new JSONObject();
		result.put("result", api.sendReq(req) ? 1 : 0);
		callback.invoke(result);
	}
	/**
	 * Sets the badge of the tab whose WeexFragment runs this Weex instance. Answers 1 whenever the
	 * page lives in MainActivity, even if no tab matches, and 0 otherwise.
	 */
	public static void setTabBarBadge(JSONObject data, JSCallback jsCallback, WXSDKInstance instance) {
		JSONObject result = new JSONObject();
		int index = data.getIntValue("badge");
		if (instance.getContext() instanceof MainActivity) {
			result.put("result",1);
			MainActivity m = ((MainActivity) instance.getContext());
			String instanceId = instance.getInstanceId();
			int fragmentIndex = -1;
			// The tab index is the position in m.fragments of the WeexFragment whose instance id
			// equals this instance's.
			for (int i = 0; i < m.fragments.size(); i++) {
				if (m.fragments.get(i) instanceof WeexFragment && instanceId.equals(((WeexFragment) m.fragments.get(i)).getInstanceId())) {
					fragmentIndex = i;
					break;
				}
			}
			if (fragmentIndex >= 0) {
				// A badge below 0 shows a dot ".", 0 clears it with "", and a positive value shows
				// its digits, for example 3 as "3".
				if (index < 0) {
					m.tabBar.setBadgeValue(fragmentIndex, ".");
				} else if (index == 0) {
					m.tabBar.setBadgeValue(fragmentIndex, "");
				} else {
					m.tabBar.setBadgeValue(fragmentIndex, String.valueOf(index));
				}
			}

		} else {
			result.put("result",0);
		}
		jsCallback.invoke(result);
	}

	/**
	 * Opens FileActivity for data.url after the authorizer's address mapping, with the file name
	 * and data.size, or 0 when size is absent. No answer is sent; a JSONException while reading
	 * data is printed and nothing opens.
	 */
	private static void showRemoteFile(JSONObject data, WXSDKInstance instance) {
		try {
			Intent fIntent = new Intent(instance.getContext(), FileActivity.class);
			Bundle b = new Bundle();
			b.putString("fileName", data.getString("name"));
			b.putLong("fileSize", data.containsKey("size") ? data.getLong("size") : 0);
			b.putString("fileUrl", IMClientApplication.getAuthorizer().applyAddressMapping(data.getString("url")));
			fIntent.putExtras(b);
			instance.getContext().startActivity(fIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the image browser on the single remote image data.url starting at index 0; no answer
	 * is sent.
	 */
	private static void showImage(JSONObject data, WXSDKInstance instance) {
		ArrayList<String> localFiles = new ArrayList<>();
		ArrayList<String> remoteFiles = new ArrayList<>();
		String url = data.getString("url");
		remoteFiles.add(url);
		// The two lists run in parallel: index 0 pairs the URL with an empty local thumbnail path.
		localFiles.add("");
		Intent intent = new Intent(instance.getContext(),ImageBrowserActivity.class);
		intent.putStringArrayListExtra("imageBrowserImagesUrl", remoteFiles);
		intent.putStringArrayListExtra("imageBrowserThumbsLocalFile", localFiles);
		intent.putExtra("imageBrowserDefaultIndex", 0);
		instance.getContext().startActivity(intent);
		((Activity)instance.getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Callback of the latest changeAvatar request; a newer request replaces it.
	 */
	public JSCallback avatarCallback;
	/**
	 * Registers ChangeAvatarBroadcastReceiver once on the application and opens the head-image
	 * flow; the answer comes from the receiver when that flow broadcasts its result.
	 */
	private void changeAvatar(IMClientApplication application, JSCallback callback, WXSDKInstance instance){
			avatarCallback = callback;
			if (avatarReceiver == null) {
				avatarReceiver = new ChangeAvatarBroadcastReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(BroadcastActions.changeHeadImageResultOk());
				filter.addAction(BroadcastActions.changeHeadImageResultFail());

				application.registerReceiver(avatarReceiver, filter);
			}
			TransparentActivity.startChangeHeadImage(instance.getContext());
	}

	/**
	 * Registered while an avatar change is pending; null after the receiver has handled a result.
	 */
	public ChangeAvatarBroadcastReceiver avatarReceiver;
	public final class ChangeAvatarBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with no stored callback are ignored and the receiver stays registered.
			if (avatarCallback == null)
				return;

			JSONObject data = new JSONObject();
			// The filter lets only the OK and fail actions through, so exactly one of these two
			// checks sets result.
			if(intent.getAction().equals(BroadcastActions.changeHeadImageResultOk())){
				data.put("result", 1);
			}
			if(intent.getAction().equals(BroadcastActions.changeHeadImageResultFail())){
				data.put("result", 0);
			}
			// After answering, the receiver unregisters itself and clears the field so the next
			// changeAvatar registers again.
			avatarCallback.invoke(data);
			((IMClientApplication)context.getApplicationContext()).unregisterReceiver(avatarReceiver);
			avatarReceiver = null;
		}

	}
	private void clearCache(final JSCallback callback){
		new ClearCacheTask(this, callback).execute();
	}

	/**
	 * Empties the image directory and the app cache directory off the main thread and answers 1 on
	 * the main thread once that is done.
	 */
	public static final class ClearCacheTask extends AsyncTask<Void, Void, Void> {
		private final JSCallback callback;

		public ClearCacheTask(WeexDefaultDelegateImpl delegate, JSCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			AppStorage appStorage = AppStorage.getInstance();
			FileUtils.clearDirectory(appStorage.getImageDir(),false);
			FileUtils.clearDirectory(appStorage.context.getCacheDir().getPath(),false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			JSONObject data = new JSONObject();
			data.put("result", 1);
			callback.invoke(data);
		}

	}

	/**
	 * The reported size is the sum for the image directory and the app cache directory, computed
	 * off the main thread.
	 */
	private void getCacheSize(final JSCallback callback){
		new GetCacheSizeTask(this, callback).execute();
	}

	/**
	 * Adds up the sizes of the image directory and the app cache directory in the background and
	 * answers 1 with the total on the main thread.
	 */
	public static final class GetCacheSizeTask extends AsyncTask<Void, Void, Void> {
		private final JSCallback callback;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the main thread.
		 */
		private long size;

		public GetCacheSizeTask(WeexDefaultDelegateImpl delegate, JSCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			AppStorage appStorage = AppStorage.getInstance();
			size = FileUtils.getSize(new File(appStorage.getImageDir()));
			size += FileUtils.getSize(new File(appStorage.context.getCacheDir().getPath()));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			JSONObject data = new JSONObject();
			data.put("result", 1);
			data.put("size", size);
			callback.invoke(data);
		}

	}

	/**
	 * Broadcasts the id and password from data as a weexLogin intent; no answer is sent to the
	 * page.
	 */
	private static void login(JSONObject data, WXSDKInstance instance) {
		Intent intent = new Intent(BroadcastActions.weexLogin());
		Bundle b = new Bundle();
		b.putString("id", data.getString("id"));
		b.putString("pass", data.getString("pass"));
		intent.putExtras(b);
		// setPackage limits delivery to receivers in this app's own package, so the credentials do
		// not go to other apps.
		intent.setPackage(instance.getContext().getPackageName());
		instance.getContext().sendBroadcast(intent);
	}

	/**
	 * Starts MainActivity with a fade, passing data.url as the LINK_URL extra when present; the
	 * transition cast needs the instance's context to be an Activity.
	 */
	private static void openMainUI(IMClientApplication application, JSONObject data, WXSDKInstance instance) {
		Intent intent = new Intent(application, MainActivity.class);
		if (data.containsKey("url")) {
			intent.putExtra("LINK_URL", data.getString("url"));
		}
		instance.getContext().startActivity(intent);
		((Activity) instance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * Dispatches a Weex action by name. The branches test the action one after another, and each
	 * one does the same steps as the helper of the same name above, with tryLogin matching
	 * tryLoginWithAppId. A return inside a branch ends the whole method; an unknown action does
	 * nothing and leaves the callback unanswered.
	 */
	private void handleAction(final IMClientApplication application, String action, final JSONObject data,
			final JSCallback callback, final WXSDKInstance instance) {
		if(action.equals("clearCache")){
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... arg0) {
					AppStorage appStorage = AppStorage.getInstance();
					FileUtils.clearDirectory(appStorage.getImageDir(),false);
					FileUtils.clearDirectory(appStorage.context.getCacheDir().getPath(),false);
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					JSONObject data = new JSONObject();
					data.put("result", 1);
					callback.invoke(data);
				}

			}.execute();
		}

		if(action.equals("getCacheSize")){
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... arg0) {
					AppStorage appStorage = AppStorage.getInstance();
					long size = FileUtils.getSize(new File(appStorage.getImageDir()));
					size += FileUtils.getSize(new File(appStorage.context.getCacheDir().getPath()));
					// Boxed so the size travels as the task's result into onPostExecute.
					return new Long(size);
				}

				@Override
				protected void onPostExecute(Object result) {
					JSONObject data = new JSONObject();
					data.put("result", 1);
					data.put("size", ((Long)result).longValue());
					callback.invoke(data);
				}

			}.execute();
		}
		if(action.equals("login")){
			Intent intent = new Intent(BroadcastActions.weexLogin());
			Bundle b = new Bundle();
			b.putString("id", data.getString("id"));
			b.putString("pass", data.getString("pass"));
			intent.putExtras(b);
			intent.setPackage(instance.getContext().getPackageName());
			instance.getContext().sendBroadcast(intent);

		}
		if(action.equals("openMainUI")){
			Intent intent = new Intent(application,MainActivity.class);
			if (data.containsKey("url")) {
				intent.putExtra("LINK_URL", data.getString("url"));
			}
			instance.getContext().startActivity(intent);
			((Activity)instance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
		}

		if (action.equals("quitLogin")) {
			JSONObject result = new JSONObject();
			result.put("result", 1);
			callback.invoke(result);
			if (instance.getContext() instanceof Activity) {
				if (instance.getContext() instanceof WeexActivity) {
					AppLifecycleTracker.getInstance(instance.getContext().getApplicationContext()).removeFromFinishList((WeexActivity)instance.getContext());
					((WeexActivity) instance.getContext()).finish(R.anim.fade, R.anim.hold);
				} else {
					((Activity)instance.getContext()).finish();
					((Activity)instance.getContext()).overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			}
			if (application.coreService != null)
				application.coreService.signOut();
		}

		if (action.equals("tryLogin")) {
			final JSONObject result = new JSONObject();
			if(!IMClientApplication.getLoginInformation().signed) {
				result.put("result", 0);
				result.put("message", "need singed");
				callback.invoke(result);
				// No later branch can match tryLogin, so returning here skips nothing.
				return;
			}

			long appId=-1;
			try {
				if(data.containsKey("appId"))
					appId = data.getLong("appId");
			} catch (Exception e) {
			}
			if(appId<0) {
				result.put("result", 0);
				result.put("message", "need app id");
				callback.invoke(result);
				return;
			}

			IMClientApplication.getLoginInformation().tryLogin(appId, new ApiHelper.ResultCallback() {
				@Override
				public boolean onResult(boolean success, int errorCode, JSONObject obj) {
					if (success) {
						try {
							obj.put("result", 1);
							obj.put("name", IMClientApplication.getLoginInformation().getCurrentUser().getName());
							JSONObject system = new JSONObject();
							system.put("server", IMClientApplication.getApiHelper().serverUrl);
							obj.put("system", system);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callback.invoke(obj);
						new StringBuilder("tryLogin ").append(obj);
						DebugLog.d();

					} else {
						result.put("result", 0);
						result.put("message", "fail");
						callback.invoke(result);
						new StringBuilder("tryLogin ").append(result);
						DebugLog.d();
					}
					return false;
				}
			});
		}

		if (action.equals("openUrl")) {
			JSONObject result = new JSONObject();
			if (!data.containsKey("url")) {
				result.put("result", 0);
				result.put("message", "need url");
				callback.invoke(result);
				return;
			}

			String url = data.getString("url");
			boolean replyNow = true;
			if (url.startsWith("contacts://")) {
				AddressBookContainerActivity.launchPage(instance.getContext(), AddressBookContainerActivity.PageType.CONTACTS);
			} else if (url.startsWith("messages://")) {
				AddressBookContainerActivity.launchPage(instance.getContext(), AddressBookContainerActivity.PageType.MESSAGES);
			} else if (url.startsWith("scan://")) {
				Intent intent = new Intent();
				intent.setClass(instance.getContext(), ScanQrActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				instance.getContext().startActivity(intent);
			} else if (url.startsWith("myresumption://")) {
				String resumptionUrl=IMClientApplication.getLoginInformation().getResumptionUrl();
				if (resumptionUrl.contains("?")) {
					resumptionUrl += "&type=my";
				} else {
					resumptionUrl += "?type=my";
				}
				WebViewBaseFragment.registerCallback(callback,resumptionUrl);
				replyNow = false;
				WeexLauncher.open(instance.getContext(),null,resumptionUrl,null,null,true);
			} else if (url.startsWith("blacklist://")) {
				AddressBookContainerActivity.launchPage(instance.getContext(), AddressBookContainerActivity.PageType.BLACKLIST);
			} else if (url.startsWith("changepass://")) {
				ChangeInformationActivity.startForResult(instance.getContext(), ChangeInformationActivity.InputType.PASSWORD_INPUT, instance.getContext().getString(R.string.change_password),"",
						"",25,-1);
			} else {
				WebViewBaseFragment.registerCallback(callback,url);
				replyNow = false;
				WeexLauncher.open(instance.getContext(), null, data.getString("url"), null, null, true);
			}
			result.put("result", 1);
			if (replyNow)
				callback.invoke(result);
		}


		if (action.equals("popupUrl")) {
			JSONObject result = new JSONObject();
			if (!data.containsKey("url")) {
				result.put("result", 0);
				result.put("message", "need url");
				callback.invoke(result);
				return;
			}

			int width = (int) WXViewUtils.getRealSubPxByWidth(data.getFloatValue("width"), instance.getInstanceViewPortWidth());
			int height = (int) WXViewUtils.getRealSubPxByWidth(data.getFloatValue("height"), instance.getInstanceViewPortWidth());


			WebViewBaseFragment.registerCallback(callback, data.getString("url"));

			if (!PopupWebViewActivity.showPopup(instance.getContext(), data.getString("url"), width, height)) {
				result.put("result", 0);
				result.put("message", "exists");
				callback.invoke(result);
			}
		}

		if (action.equals("clearNotify")) {
			JSONObject result = new JSONObject();
			IMClientApplication.getMessageManager().clearUnread(Message2.ChatKind.APP_MESSAGE, 1);
			MessageManager messageManager = IMClientApplication.getMessageManager();
			if (messageManager.listener != null)
				messageManager.listener.onSyncStarted();
			result.put("result", 1);
			callback.invoke(result);
		}

		if (action.equals("showUser")) {
			if (!data.containsKey("openId"))
				return;

			JSONObject result = new JSONObject();
			final Contact user = IMClientApplication.getOnlineUserManager().getUser(data.getString("openId"));
			if (user != null) {
				result.put("result", 1);
				UserInfoActivity.startFromUser(instance.getContext(), user);
			} else {
				result.put("result", 0);
			}
			callback.invoke(result);
		}

		if (action.equals("showTeamMembers")) {
			final JSONObject result = new JSONObject();
			Team team = IMClientApplication.getTeamManager().getTeam(data.getLong("teamId"), false);
			if (null != team && team.getMemberList().size() > 0) {
				IMClientApplication.getTeamManager().fetchMembers(team, true, null);
				result.put("result", 1);
				AddressBookContainerActivity.launchGroup(instance.getContext(), team.getId(), team.getUserGroup().getId());
				callback.invoke(result);
			} else {
				if (null == team)
					team = IMClientApplication.getTeamManager().getTeam(data.getLong("teamId"), true);
				showProgress(instance.getContext());
				final Team target = team;
				IMClientApplication.getTeamManager().fetchMembers(team, true, new ApiHelper.ResultCallback() {
					@Override
					public boolean onResult(boolean b, int i, JSONObject jsonObject) {
						dismissProgress();
						if (b) {
							IMClientApplication.getTeamManager().saveTeam(target);
							result.put("result", 1);
							AddressBookContainerActivity.launchGroup(instance.getContext(), target.getId(), target.getUserGroup().getId());
						} else {
							result.put("result", 0);
							Toast.makeText(instance.getContext(), instance.getContext().getString(R.string.get_team_fail), Toast.LENGTH_SHORT).show();
						}
						callback.invoke(result);

						return true;
					}
				});
			}

		}

		if (action.equals("openChat")) {
			JSONObject result = new JSONObject();
			if (data.containsKey("openId")) {
				Contact user = IMClientApplication.getOnlineUserManager().getUser(data.getString("openId"));
				if (user == null) {
					result.put("result", 0);
					callback.invoke(result);
					return;
				}

				ChatActivity.start(instance.getContext(), user);
			} else if (data.containsKey("teamId")) {
				Team team = IMClientApplication.getTeamManager().getTeam(data.getLong("teamId"),false);
				if (team == null) {
					result.put("result", 0);
					callback.invoke(result);
					return;
				}

				ChatActivity.start(instance.getContext(), team);
			}

			if (data.containsKey("appId")) {
				AppInfo app = IMClientApplication.getAppManager().getApp(data.getLong("appId"));
				if (app == null) {
					result.put("result", 0);
					callback.invoke(result);
					return;
				}

				ChatActivity.start(instance.getContext(), app);
			}


			result.put("result", 1);
			callback.invoke(result);

		}

		if(action.equals("isWeixinInstalled")){
			JSONObject result = new JSONObject();
			result.put("result", 1);
			result.put("install", application.getWxApi().isWXAppInstalled());
			callback.invoke(result);
		}

		if(action.equals("weixinOAuth")){
			if (authCallback != null && Math.abs(System.currentTimeMillis() - lastAuthTime) < 5000) {
				return;
			}
			lastAuthTime = System.currentTimeMillis();
			authCallback = callback;
			showProgress(instance.getContext());
			// The same 5000 ms spinner timeout that OAuthTimeoutTask gives weixinOAuth.
			new DebounceTask() {
				@Override
				protected void onTriggered() {
					dismissProgress();
				}
			}.schedule(5000);
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = WEIXIN_AUTH_REQUEST;
			application.getWxApi().sendReq(req);
		}
		if(action.equals("getAppBundle")){
			JSONObject result = new JSONObject();
			result.put("result", 1);
			result.put("bundle", getAppPackageName(application));
			callback.invoke(result);
		}

		if(action.equals("openShare")){
			final JSONObject result = new JSONObject();
			shareTitle = data.containsKey("title") ? data.getString("title") : "";
			shareDesc = data.containsKey("desc") ? data.getString("desc") : "";
			shareImage = data.containsKey("image") ? data.getString("image") : "";
			shareLink = data.getString("link");
			final String host = UrlUtils.extractHost(shareLink);

			ShareDialog dlg = new ShareDialog(instance.getContext(), data.getString("link"));
			// The listener reads shareTitle and the other share fields of the singleton directly,
			// so it sees whatever the most recent openShare stored.
			dlg.listener = new ShareDialog.ShareListener() {
				private void shareToWeixin(String title, String desc, String img, String url, final int scene) {
					result.put("result", 1);
					callback.invoke(result);


						new AsyncTask<Void, Integer, Integer>() {
							Bitmap bitmap = null;

							@Override
							protected Integer doInBackground(Void... params) {
								return loadIcon();
							}

							private Integer loadIcon() {
								try {

									if (img.length() > 0) {
										bitmap = BitmapUtil.loadOrDownloadBitmap(img, AppStorage.getInstance().getReceiveFile(HashUtils.md5(img)));
									}

									if (bitmap == null) {
										bitmap = BitmapUtil.loadOrDownloadBitmap("http://" + host + "/favicon.ico", AppStorage.getInstance().getReceiveFile(HashUtils.md5(host)));
									}

									if (bitmap == null) {
										bitmap = ((BitmapDrawable)(instance.getContext().getResources().getDrawable(R.drawable.web_link))).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
									}
								} catch (Exception e) {

								}
								return null;
							}

							private String appendTimestamp(String url) {
								if (url == null)
									return String.valueOf(System.currentTimeMillis());
								return url + System.currentTimeMillis();
							}
							private void shareWebpage() {
								final WXWebpageObject webpage = new WXWebpageObject();
								webpage.webpageUrl = url;
								WXMediaMessage msg = new WXMediaMessage(webpage);
								msg.title = title.length() > 50 ? title.substring(0, 50) : title;
								msg.description = desc.length() > 50 ? desc.substring(0, 50) : desc;
								if (bitmap != null) {
									try {
										Bitmap bmp = BitmapUtil.centerCropScale(bitmap, 96, 96);
										bitmap.recycle();
										msg.thumbData = BitmapConverter.toBytes(bmp);
									} catch (Exception e) {

									}
								}
								final SendMessageToWX.Req req = new SendMessageToWX.Req();
								req.transaction = "webpage" + System.currentTimeMillis();
								req.message = msg;
								req.scene = scene;
								application.getWxApi().sendReq(req);
							}

							@Override
							protected void onPostExecute(Integer info) {
								shareWebpage();
							}

						}.execute();


				}

				@Override
				public void onSendToWeixinMoments() {
					shareToWeixin(shareTitle, shareDesc, shareImage, shareLink, SendMessageToWX.Req.WXSceneTimeline);
					result.put("result", 1);
					callback.invoke(result);
				}
				@Override
				public void onSendToWeixinFav() {
					shareToWeixin(shareTitle, shareDesc, shareImage, shareLink, SendMessageToWX.Req.WXSceneFavorite);
					result.put("result", 1);
				}
				@Override
				public void onSendToWeixin() {
					shareToWeixin(shareTitle, shareDesc, shareImage, shareLink, SendMessageToWX.Req.WXSceneSession);
					result.put("result", 1);
					callback.invoke(result);
				}
				@Override
				public void onRefresh() {
					result.put("result", 0);
					callback.invoke(result);
				}
				@Override
				public void onSendToQq() {
					result.put("result", 1);
					callback.invoke(result);

					Bundle params = new Bundle();
					params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
					params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareLink);
					params.putString(QQShare.SHARE_TO_QQ_TITLE, (shareTitle != null) && (shareTitle.length() > 0) ? shareTitle : shareLink);
					if (shareDesc != null && !shareDesc.equalsIgnoreCase("null") && (shareDesc.length() > 0)) {
						params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareDesc.length() > 50 ? shareDesc.substring(0, 50) : shareDesc);
					}
					if (shareImage != null && shareImage.length() > 0) {
						params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareImage);
					}
					params.putString(QQShare.SHARE_TO_QQ_APP_NAME, application.getString(R.string.app_name));
					try {
						application.getTencent().shareToQQ((Activity) instance.getContext(), params, new IUiListener() {
							@Override
							public void onCancel() {

							}

							@Override
							public void onComplete(Object arg0) {

							}

							@Override
							public void onError(UiError arg0) {

							}
						});
					} catch (Exception ex) {

					}
				}

				@Override
				public void onSendToMoments() {
					MomentAddActivity.start((Activity) instance.getContext(), shareTitle, shareImage, shareLink,-1);
					result.put("result", 1);
					callback.invoke(result);
				}
				@Override
				public void onSendToOther() {
					awaitingPick=true;
					if (sharrReceiver == null) {
						sharrReceiver = new ShareReceiver();
						IntentFilter filter = new IntentFilter();
						filter.addAction(BroadcastActions.userPickResultOk());
						filter.addAction(BroadcastActions.userPickResultFail());
						application.registerReceiver(sharrReceiver, filter);
					}
					UserPickerActivity.launch(instance.getContext(), -1, null, false, true, true, false, 1, 1, null);

					result.put("result", 1);
					callback.invoke(result);
				}

				@Override
				public void onSendToEmail() {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/html");
					String [] emailReceivers = new String [0];
					String subject = shareTitle;
					String content = shareDesc;


					intent.putExtra(Intent.EXTRA_EMAIL, emailReceivers);
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, content);

					instance.getContext().startActivity(Intent.createChooser(intent,  application.getString(R.string.send_email)));

					result.put("result", 1);
					callback.invoke(result);
				}
			};
			dlg.setCanceledOnTouchOutside(true);
			dlg.getWindow().setGravity(Gravity.BOTTOM);
			dlg.show();
		}
		if(action.equals("getUnreadMessages")){
			JSONObject result = new JSONObject();
			int count = IMClientApplication.getRecentMessageStore().getUnreadTotal(false);
			result.put("result", 1);
			result.put("count", count);

			AppInfo contactsApp = IMClientApplication.getAppManager().getApp(197L);
			if (contactsApp != null) {
				String newContacts = IMClientApplication.getAppManager().getBadge(contactsApp);
				result.put("newContacts", !TextUtils.isEmpty(newContacts));
			} else {
				result.put("newContacts", false);
			}

			callback.invoke(result);
		}
		if(action.equals("setTabBarBadge")){
			JSONObject result = new JSONObject();
			int index = data.getIntValue("badge");
			if (instance.getContext() instanceof MainActivity) {
				result.put("result",1);
				MainActivity m = ((MainActivity) instance.getContext());
				String instanceId = instance.getInstanceId();
				int fragmentIndex = -1;
				for (int i = 0; i < m.fragments.size(); i++) {
					if (m.fragments.get(i) instanceof WeexFragment && instanceId.equals(((WeexFragment) m.fragments.get(i)).getInstanceId())) {
						fragmentIndex = i;
						break;
					}
				}
				if (fragmentIndex >= 0) {
					if (index < 0) {
						m.tabBar.setBadgeValue(fragmentIndex, ".");
					} else if (index == 0) {
						m.tabBar.setBadgeValue(fragmentIndex, "");
					} else {
						m.tabBar.setBadgeValue(fragmentIndex, String.valueOf(index));
					}
				}

			} else {
				result.put("result",0);
			}
			callback.invoke(result);
		}

		if(action.equals("changeAvatar")){
			avatarCallback = callback;
			if (avatarReceiver == null) {
				avatarReceiver = new ChangeAvatarBroadcastReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(BroadcastActions.changeHeadImageResultOk());
				filter.addAction(BroadcastActions.changeHeadImageResultFail());

				application.registerReceiver(avatarReceiver, filter);
			}
			TransparentActivity.startChangeHeadImage(instance.getContext());
		}

		if(action.equals("showImage")){
			ArrayList<String> localFiles = new ArrayList<>();
			ArrayList<String> remoteFiles = new ArrayList<>();
			String url = data.getString("url");
			remoteFiles.add(url);
			localFiles.add("");
			Intent intent = new Intent(instance.getContext(),ImageBrowserActivity.class);
			intent.putStringArrayListExtra("imageBrowserImagesUrl", remoteFiles);
			intent.putStringArrayListExtra("imageBrowserThumbsLocalFile", localFiles);
			intent.putExtra("imageBrowserDefaultIndex", 0);
			instance.getContext().startActivity(intent);
			((Activity)instance.getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}

		if (action.equals("showRemoteFile")) {
			try {
				Intent fIntent = new Intent(instance.getContext(), FileActivity.class);
				Bundle b = new Bundle();
				b.putString("fileName", data.getString("name"));
				b.putLong("fileSize", data.containsKey("size") ? data.getLong("size") : 0);
				b.putString("fileUrl", IMClientApplication.getAuthorizer().applyAddressMapping(data.getString("url")));
				fIntent.putExtras(b);
				instance.getContext().startActivity(fIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(action.equals("openWeixinMiniProgram")){
			String appId = SystemUtils.getMetaDataString(instance.getContext(), "WX_API_APP_ID");
			IWXAPI api = WXAPIFactory.createWXAPI(instance.getContext(), appId);
			WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
			req.userName = data.getString("userName");
			req.path = data.getString("path");
			req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
			JSONObject result = new JSONObject();
			result.put("result", api.sendReq(req) ? 1 : 0);
			callback.invoke(result);
		}

	}

	/**
	 * Shows the shared loading dialog or, if it is already up, only raises the count. The dialog
	 * is created on first use with the given context, its owner set when that context is an
	 * Activity, and a back press dismisses one level through dismissProgress. Example: two calls
	 * give count 2; one dismissProgress leaves the dialog up at 1, and the second hides it.
	 */
	public void showProgress(Context context) {
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(context, context.getString(R.string.please_waiting_process));
			if (context instanceof Activity)
				progressDialog.setOwnerActivity((Activity)context);
			// Returning false leaves the back key to the dialog's normal handling after one level
			// has been dismissed.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
					if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
						dismissProgress();
					}
					return false;
				}
			});
		}

		if (!progressDialog.isShowing()) // (如果已经取消，那么认为没有进入显示)
			progressCount = 0;

		// Only the first request after the count returns to 0 calls show.
		if (progressCount == 0)
			progressDialog.show();

		progressCount++;
	}



	/**
	 * Lowers the count; at 0 or below it clamps to 0, hides the dialog and drops it, so the next
	 * showProgress builds a new one, possibly for another context. Extra calls, such as a timeout
	 * after the auth already ended, leave the count at 0.
	 */
	public void dismissProgress() {
		progressCount--;
		if (progressCount <= 0) {
			progressCount = 0;
			if (progressDialog != null) {
				// The dialog is left alone when its owner activity is already finishing, and an
				// IllegalArgumentException from dismiss is ignored.
				if ((progressDialog.getOwnerActivity() == null ) || !progressDialog.getOwnerActivity().isFinishing()) {
					try {
						progressDialog.dismiss();
					} catch (IllegalArgumentException e) {
						// ignored.
					}
				}
			}
			// Cleared even when dismiss was skipped, so a later showProgress never reuses a dialog
			// from a finishing activity.
			progressDialog = null;
		}
	}

	/**
	 * Callback waiting for a login result broadcast; LoginResultReceiver answers it once and
	 * clears it.
	 */
	private JSCallback loginCallback;
	private LoginResultReceiver loginReceiver;

	private final class LoginResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (loginCallback == null)
				return;

			// The result extra must hold the name of an AuthResult constant; Enum.valueOf throws
			// on an unknown name or a missing extra.
			Authorizer.AuthResult authResult = Authorizer.AuthResult.valueOf(intent.getStringExtra(BroadcastActions.result()));
			int statecode = intent.getIntExtra(BroadcastActions.stateCode(), 0);

			JSONObject data = new JSONObject();
			// Success needs both VALID_SUCCESS and a state code of 200; a missing state code reads
			// as 0 and gives result 0. type is 0 in every answer.
			data.put("result", (authResult == Authorizer.AuthResult.VALID_SUCCESS && statecode == 200) ? 1 : 0);
			data.put("type", 0);
			loginCallback.invoke(data);

			// Cleared so only the first result broadcast is answered; later ones return at the
			// null check.
			loginCallback = null;
		}
	}
}
