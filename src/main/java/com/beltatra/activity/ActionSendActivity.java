/*
 * Takes text, a link or a stream shared from another app, asks the user where to send it, and
 * passes it on to a user or team chat or to a new moment. handleShareIntent runs only once a
 * logged-in service exists, and it reads the intent into shareData. With a link, a hidden
 * WebViewFragment fetches the page's title, description and thumbnail, and the user picker opens
 * after that data arrives or when a timed task fires. onActivityResult turns the picker's answer
 * into a chat or moments screen and then finishes. The handled, pendingCount, linkInfoCount and
 * pickerShown fields are shared across these callbacks so each step happens once.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beltatra.R;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.fragment.WebViewFragment;
import com.beltatra.model.ActionSendInfo;
import com.beltatra.model.Team;
import com.beltatra.service.CoreService;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分享外部文本、网址、图片等内容到本应用，并发送到聊天或朋友圈
 */
public class ActionSendActivity extends BaseFragmentActivity
{
	private static final int ACTIVITY_REQUEST_CODE_SEND     = 100;
	private static final int REQUEST_CODE_SHARE_TO_MOMENTS  = 1006;

	/**
	 * Case-insensitive matcher for an http, ftp or https address whose host is either a dotted
	 * name ending in 2 to 6 letters or four dotted groups of 1 to 3 digits, with an optional port
	 * and path.
	 */
	private Pattern urlPattern = Pattern.compile("((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?",Pattern.CASE_INSENSITIVE);

	private LoadingDialog   loadingDialog;
	private ProgressBar     progressBar;
	private FrameLayout     frameLayout;
	private ActionSendInfo  shareData = new ActionSendInfo();
	private boolean         handled = false;
	private int             pendingCount;
	private int             linkInfoCount = 0;
	private boolean         pickerShown   = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		initWindow();
		// Set before super.onCreate runs, so the base class already sees false during its own
		// onCreate.
		receiverEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_send);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		frameLayout = (FrameLayout) findViewById(R.id.frame_layout_webview);
		// The progress bar stays visible until handleShareIntent actually processes the share and
		// hides it.
		progressBar.setVisibility(View.VISIBLE);

		// Content is read only after login, so this call may do nothing and is retried from
		// onCoreServiceConnected.
		try {
			handleShareIntent();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final void onDelayedTask(){
	}

	@Override
	protected final void configureIntentFilter(IntentFilter filter){
	}

	@Override
	protected final void handleBroadcast(Intent intent){
	}


	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// The new intent replaces the old one so handleShareIntent reads it, although the handled
		// flag stops a second share from being processed.
		setIntent(intent);

		try {
			handleShareIntent();
		} catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first match, or "" if there is none; "" makes the later isEmpty checks take the
	 * no-link path, and title.replace("", "") leaves the title unchanged.
	 */
	private String extractUrl(String text){

        Matcher matcher = urlPattern.matcher(text);
        if(!matcher.find()){
            return "";
        }

        return matcher.group();
    }

	private static boolean isEmpty(String s){
		return s == null || s.length() == 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugLog.d(this.getClass().getName(), "onActivityResult data：" + data);

		// Any result other than RESULT_OK, such as a cancelled picker, skips straight to finish.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == REQUEST_CODE_SHARE_TO_MOMENTS)
			{
				Toast.makeText(ActionSendActivity.this,getString(R.string.share_success),Toast.LENGTH_LONG).show();
			}
			else
			{
				// The picker can return a moments choice instead of a contact. This opens the
				// moment editor and returns without finishing, so the moment's result comes back
				// here under REQUEST_CODE_SHARE_TO_MOMENTS.
				boolean pickPMomnets = data.getBooleanExtra("pickMoments",false);
				if(pickPMomnets)
				{
					MomentAddActivity.start(this, shareData.title, shareData.imageUrl,shareData.url,REQUEST_CODE_SHARE_TO_MOMENTS);
					return;
				}
				// Only the first object picked is used: a Long is loaded as a user id, a Team is
				// used as-is, and any other type sends nothing.
				Object target = UserPickerToolbar.getObjects().get(0);
				if(target instanceof Long)
				{
					final Long id = (Long) target;

					ChatActivity.startShareToUser(this, IMClientApplication.getOnlineUserManager().loadUser(id, true, true), shareData.uri, shareData.title, shareData.url, shareData.description, shareData.imageUrl, shareData.type);
				}
				else if(target instanceof Team)
				{
					final Team team = (Team) target;
					ChatActivity.startShareToTeam(this, team, shareData.uri, shareData.title, shareData.url, shareData.description, shareData.imageUrl, shareData.type);
				}
			}
		}
		finish();
	}

	// MARK: LIFE CYCLE
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public final void onCoreServiceConnected()
	{
		super.onCoreServiceConnected();

		// Acts only when there is no service or the service is in the signed state. If there is no
		// service, handleShareIntent does nothing, because it requires a logged-in service.
		if(service == null || CoreService.isSignedState(service.coreService))
		{
			// 如果没有登录，启动登陆流程
			if(service != null && service.isLoggedIn() == false)
			{
				startActivity(new Intent(this, SplashActivity.class));
				finish();
			}
			else
			{
				try {
					handleShareIntent();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final void onCoreServiceDisconnected()
	{
		super.onCoreServiceDisconnected();
	}

	private void handleShareIntent(){
		// The handled flag is set first, so at most one of the onCreate, onNewIntent and onCoreServiceConnected
		// calls processes the share.
		if(service != null && service.isLoggedIn() == true && handled == false)
		{
			handled = true;
			progressBar.setVisibility(View.INVISIBLE);
			Intent sendIntent = getIntent();

			String action = sendIntent.getAction();
			shareData.type = sendIntent.getType();
			// Without a MIME type nothing is shared and the activity closes.
			if(shareData.type == null){
				finish();
				return;
			}

			// ACTION_SEND carries its content in EXTRA_STREAM and ACTION_VIEW in the data URI; any
			// other action leaves uri null.
			shareData.uri = null;
			if(Intent.ACTION_SEND.equals(action)){
				shareData.uri = sendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			}else if(Intent.ACTION_VIEW.equals(action)){
				shareData.uri = sendIntent.getData();
			}

			String title = sendIntent.getStringExtra(Intent.EXTRA_TEXT);
			String subject = sendIntent.getStringExtra(Intent.EXTRA_SUBJECT);
			if(!isEmpty(title) && !isEmpty(subject)){

				shareData.url = extractUrl(title);
				shareData.title = subject;
			}else if(!isEmpty(title) && isEmpty(subject)){

				shareData.url = extractUrl(title);
				shareData.title = title.replace(shareData.url,"");
			}else{

				shareData.title = subject;
			}

			// Falls back to the raw text when no subject was given; the title can still end up
			// null or empty.
			if(shareData.title == null){
				shareData.title = title;
			}

			DebugLog.d(getClass().getName(), "start send action = " + action + ", type = " + shareData.type + ", uri = " + (shareData.uri == null ? "" : shareData.uri.toString()) + ", text = " + (title == null ? "" : title));

			if(!isEmpty(shareData.url))
			{
				WebViewFragment fragment = new WebViewFragment();
				Bundle bundle = new Bundle();
				bundle.putString("homepageUrl", shareData.url);
				bundle.putBoolean("getLinkInfo", true);
				fragment.setArguments(bundle);
				// The fragment may report link info more than once, and each report overwrites the
				// title, url, description and thumbnail.
				fragment.shareCallback = new WebViewBaseFragment.ShareCallback(){
						@Override
						public void onShareInfo(final String title, final String description, final String thumb, final String url){
							DebugLog.d(getClass().getName(), "start send action\n" + title + "\n" + description + "\n" + thumb + "\n" + url);
							shareData.imageUrl = thumb;
							shareData.description = description;

							shareData.title = title;
							shareData.url = url;

							linkInfoCount++;
							// The picker opens on the first report that has a thumbnail longer
							// than 5 characters, or else on the second report. Example: a report
							// with a null thumb only raises the count to 1 and waits.
							if(linkInfoCount >= 2 || (shareData.imageUrl != null && shareData.imageUrl.length() > 5)){
								openUserPicker();
							}
						}
					};

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.frame_layout_webview, fragment);
				transaction.commit();
			}

			if(!isEmpty(shareData.url)){
				if(loadingDialog == null)
				{
					loadingDialog = LoadingDialog.create(this, getString(R.string.please_waiting_get_web_content));
				}
				// A dialog that is not showing means any old count is stale, so the count starts
				// again from 0 and the dialog is shown.
				if(loadingDialog.isShowing() == false)
				{
					pendingCount = 0;
				}
				if(pendingCount == 0){
					loadingDialog.show();
				}
				pendingCount++;

				// Fallback so the user is not left waiting if link info never arrives. The task is
				// ignored once the activity is finishing.
				new DebounceTask(){
					@Override
					protected void onTriggered(){
						if(!ActionSendActivity.this.isFinishing()){
							openUserPicker();
						}
					}
				}.schedule(8000);
			}else{

				// With no link there is nothing to fetch, so the picker opens at once with
				// shareData attached.
				UserPickerActivity.launchWithActionInfo(this, ACTIVITY_REQUEST_CODE_SEND, getString(R.string.action_send_to_user), false, true, true, false, 1, 1, null,shareData);
			}
		}
	}

	private void openUserPicker(){
		// The first call ends the single count added in handleShareIntent and dismisses the
		// loading dialog. The callback and the timed task can both reach here, and pickerShown
		// makes sure the picker launches only once.
		pendingCount--;
		if(pendingCount == 0){
			if(loadingDialog != null)
			{
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
		if(pickerShown == true)
		{
			return;
		}
		pickerShown = true;
		UserPickerActivity.launch(this, ACTIVITY_REQUEST_CODE_SEND, getString(R.string.action_send_to_user), false, true, true,true, 1, 1, null);
	}

	/**
	 * Shows the loading dialog on the first pending task and counts each task; hideLoadingDialog
	 * reverses one count.
	 */
	private void showLoadingDialog()
	{
		if(loadingDialog == null)
		{
			loadingDialog = LoadingDialog.create(this, getString(R.string.please_waiting_get_web_content));
		}
		if(loadingDialog.isShowing() == false)
		{
			pendingCount = 0;
		}
		if(pendingCount == 0)
		{
			loadingDialog.show();
		}
		pendingCount++;
	}

	/**
	 * Reverses one showLoadingDialog count, and dismisses and drops the dialog when the count
	 * reaches 0.
	 */
	private void hideLoadingDialog()
	{
		pendingCount--;
		if(pendingCount == 0)
		{
			if(loadingDialog != null)
			{
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
	}
}
