/*
 * A form screen that adds a member to a team, loaded from the id passed in the launch intent;
 * without a team it closes. The member can be typed as a phone number, email or account with a
 * password. The member can also be filled in from the user picker or a scanned QR code; both look
 * the user up by id and lock the id and password fields. A branch chosen from a dialog is
 * required. submit validates the fields in order, builds the parameters and posts the add-user
 * request, closing with RESULT_OK on success. Fields team, selectedUser, selectedGroup and
 * progressCount carry state between these steps.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.R;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.BranchesDialog;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.Contact;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.AddUserRequest;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.ContactManager;
import com.beltatra.session.TeamManager;
import com.beltatra.util.ChineseLengthFilter;
import com.beltatra.utils.HashUtils;
import com.beltatra.view.UserPickerToolbar;
import com.beltatra.zxing.activity.ScanQrActivityCapture;

import java.net.URLDecoder;
import java.util.HashMap;

public class AddUserActivity extends BaseFragmentActivity {

	/**
	 * submit tries the patterns in the order phone, email, account, so an input that matches more
	 * than one is classified by the first match.
	 */
	private static final String ACCOUNT_PATTERN = "^\\w*[a-zA-Z-_@\\u4e00-\\u9fa5]{1}[0-9a-zA-Z-_@\\u4e00-\\u9fa5]{1,49}\\w*$";
	private static final String EMAIL_PATTERN = "[\\w!#$%&\'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&\'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?";
	private static final String PHONE_PATTERN = "^((1[1-9][0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";


	public static final String TEAM_UUID = "teamUUID";
	public static final String TAG = "AddUserActivity";
	/**
	 * These request codes let onActivityResult tell the user picker's result from the scanner's.
	 */
	private static final int REQUEST_CODE_USER = 100;
	private static final int REQUEST_CODE_QR = 101;

	/**
	 * Set only from the branch dialog; submit refuses to send while it is null.
	 */
	OrgGroup selectedGroup;

	private EditText idEdit;
	private EditText passwordEdit;
	private EditText nameEdit;
	EditText branchEdit;
	private ImageView clearIdView;

	private ImageButton userButton;
	private ImageButton qrButton;
	private ImageButton branchButton;
	private Button okButton;

	Team team;

	/**
	 * Number of pending operations sharing the single loading dialog; the dialog stays up until
	 * the count falls back to zero.
	 */
	int progressCount;
	Dialog progressDialog;
	private PublicTitleFragment titleFragment;
	private Contact selectedUser;

	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(this, null);
		}
		// If the dialog is not showing, any leftover count is discarded, so this call shows it and
		// starts from one. Example: two overlapping lookups raise the count to 2; the first reply
		// lowers it to 1 and only the second dismisses the dialog.
		if (!progressDialog.isShowing()) {
			progressCount = 0;
		}
		if (progressCount == 0) {
			progressDialog.show();
		}
		progressCount++;
	}

	/**
	 * Must pair with an earlier showProgressDialog, which is where progressDialog is created.
	 */
	private void hideProgressDialog() {
		progressCount--;
		if (progressCount == 0) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_user);

		titleFragment = (PublicTitleFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.callback = titleListener;

		titleFragment.setTitle(getString(R.string.string_add_user));

		clearIdView = (ImageView) findViewById(R.id.image_view_clear_id);

		qrButton = (ImageButton) findViewById(R.id.image_view_from_qr);
		userButton = (ImageButton) findViewById(R.id.image_view_from_user);
		branchButton = (ImageButton) findViewById(R.id.image_view_from_branch);

		idEdit = (EditText) findViewById(R.id.edit_text_id);
		passwordEdit = (EditText) findViewById(R.id.edit_text_pass);
		nameEdit = (EditText) findViewById(R.id.edit_text_name);
		branchEdit = (EditText) findViewById(R.id.edit_text_branch);

		okButton = (Button) findViewById(R.id.button_ok);

		qrButton.setOnClickListener(clickListener);
		userButton.setOnClickListener(clickListener);
		branchButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		clearIdView.setOnClickListener(clickListener);


		// Hidden until a user is selected, since it only clears a selection.
		clearIdView.setVisibility(View.INVISIBLE);

		// Each field gets its own one-element filter array: account 50, name 12, password 20,
		// measured the way ChineseLengthFilter counts.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new ChineseLengthFilter(50);
		idEdit.setFilters(filters);

		filters = new InputFilter[1];
		filters[0] = new ChineseLengthFilter(12);
		nameEdit.setFilters(filters);

		filters = new InputFilter[1];
		filters[0] = new ChineseLengthFilter(20);
		passwordEdit.setFilters(filters);

		// Runs after the views are set up; an intent without a usable team finishes the activity
		// here.
		readIntent();
	}

	@Override
	protected void onDestroy() {
		// With team cleared, a queryUser reply arriving later returns before touching the views.
		team = null;
		super.onDestroy();
	}

	@Override
	protected final void onDelayedTask() { }

	@Override
	protected final void handleBroadcast(Intent i) { }

	@Override
	protected final void configureIntentFilter(IntentFilter filter) { }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// readIntent reads getIntent(), so the new intent must be stored first for its extras to
		// be seen.
		setIntent(intent);

		readIntent();
	}

	private void readIntent() {
		Intent intent = getIntent();
		IMClientApplication app = (IMClientApplication) getApplication();

		// A missing extra or an id of zero or below leaves team as it was, so a later intent
		// without an id keeps the earlier team; only when no team has ever loaded does the
		// activity finish.
		if (intent.hasExtra(TEAM_UUID)) {
			long orgID = intent.getLongExtra(TEAM_UUID, -1);
			if (orgID > 0) {
				team = app.getTeamManager().getTeam(orgID, true);
			}
		}

		if (team == null) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picker or scanner results are ignored and any current selection stays.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CODE_USER) {
			IMClientApplication app = (IMClientApplication) getApplication();
			// The picker's choice is read from UserPickerToolbar's static list, not from the
			// result intent; only a Long first entry is loaded and then looked up by its display
			// id.
			Object object = UserPickerToolbar.getObjects().get(0);
			if (object instanceof Long) {
				Contact user = app.getOnlineUserManager().loadUser((Long) object, true, true);
				queryUser(user.getDisplayId());
			}
		}

		if (requestCode == REQUEST_CODE_QR) {
			String openObject = data.getStringExtra("resultCode");
			if (TextUtils.isEmpty(openObject)) {
				return;
			}
			try {
				openObject = URLDecoder.decode(openObject, "UTF-8");
				// The id is the 32 characters after the "openid=" marker in the decoded text, and
				// the marker must sit past position 0. Example: for "a?openid=" followed by 40
				// characters, x is 2 and the id is substring(9, 41). If fewer than 32 characters
				// follow, substring throws; the catch logs it and the form is unchanged.
				int x = openObject.indexOf("openid=");
				if (x > 0) {
					String id = openObject.substring(x + 7, x + 39);
					queryUser(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the loading dialog and asks the contact manager for the user with this id. On reply it
	 * stores the user, or null on failure, and redraws the form, so a failed lookup empties the
	 * id, password and name fields.
	 */
	private void queryUser(String openId) {
		showProgressDialog();

		IMClientApplication.getContactManager().fetchUserInfoById(openId, new ContactManager.UserInfoCallback() {
			@Override
			public void onResult(boolean success, Contact user) {
				AddUserActivity.this.hideProgressDialog();

				// The progress count is lowered first. team is null once onDestroy has run, so a
				// reply after the screen closed leaves the views alone.
				if (AddUserActivity.this.team == null) {
					return;
				}

				if (success) {
					selectedUser = user;
				} else {
					selectedUser = null;
				}

				showSelectedUser();
			}
		});
	}

	/**
	 * With a selected user, the id and password fields are locked and the clear button appears;
	 * the id field shows the user's display id. Without one, all fields are re-enabled and emptied.
	 */
	private void showSelectedUser() {
		if (selectedUser != null) {
			passwordEdit.setEnabled(false);
			idEdit.setEnabled(false);
			clearIdView.setVisibility(View.VISIBLE);
			passwordEdit.setText("无需设置密码");

			String id = selectedUser.getDisplayId();
			idEdit.setText(id);

			nameEdit.setText(selectedUser.getDisplayName());
		} else {
			passwordEdit.setEnabled(true);
			idEdit.setEnabled(true);
			clearIdView.setVisibility(View.INVISIBLE);
			passwordEdit.setText("");

			idEdit.setText("");
			nameEdit.setText("");
		}
	}

	private void openQrScanner() {
		Intent openCameraIntent = new Intent();
		openCameraIntent.setClass(AddUserActivity.this, ScanQrActivityCapture.class);
		openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putBoolean("resultMode", true);
		openCameraIntent.putExtras(bundle);

		startActivityForResult(openCameraIntent, REQUEST_CODE_QR);
	}

	private void pickUser() {
		UserPickerActivity.launch(this, REQUEST_CODE_USER, "", false, false, false, false,
			0, 1, null);
	}

	private void pickGroup() {
		BranchesDialog branchDialog = new BranchesDialog(this, team, new BranchesDialog.BranchSelectListener() {
			@Override
			public void onSelect(OrgGroup branch) {
				// The chosen branch is looked up again in team by id; if it is not found there,
				// both selectedGroup and the field are cleared. An empty group name shows the team
				// name instead.
				selectedGroup = team.getGroup(branch.getId());

				if (selectedGroup == null) {
					branchEdit.setText("");
				} else {
					branchEdit.setText(TextUtils.isEmpty(selectedGroup.getName()) ?
						team.getName() : selectedGroup.getName());
				}
			}
		});
		branchDialog.setCanceledOnTouchOutside(false);
		branchDialog.show();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a hint dialog: account
	 * present, account format, password length, name, branch. With a selected user, only the name
	 * and branch are checked, and the fixed password string is what gets hashed and sent.
	 */
	private void submit() {
		String openId = null;
		String mobile = null;
		String email = null;
		String userId = null;
		String password = "999999999";
		if (selectedUser != null) {
			openId = selectedUser.getDisplayId();
		} else {
			if (TextUtils.isEmpty(idEdit.getText())) {
				new AlertDialog.Builder(AddUserActivity.this)
					.setPositiveButton(getString(R.string.button_ok), null)
					.setTitle(getString(R.string.title_hint))
					.setMessage("请输入账号！")
					.create()
					.show();
				return;
			} else {
				String account = idEdit.getText().toString();

				//判断是否为手机号
				if (account.matches(PHONE_PATTERN)) {
					mobile = account;
				} else if (account.matches(EMAIL_PATTERN)) {
					//判断是否为email
					email = account;
				} else if (account.matches(ACCOUNT_PATTERN)) {
					//账号
					userId = account;
				} else {
					new AlertDialog.Builder(AddUserActivity.this)
						.setPositiveButton(getString(R.string.button_ok), null)
						.setTitle(getString(R.string.title_hint))
						.setMessage("请输入正确的账号信息！")
						.create()
						.show();
					return;
				}

				// A typed account needs a password of at least six characters.
				if ((passwordEdit.getText() == null) || (passwordEdit.getText().length() < 6)) {
					AlertDialog dialog = new AlertDialog.Builder(AddUserActivity.this)
						.setPositiveButton(getString(R.string.button_ok), null)
						.setTitle(getString(R.string.title_hint))
						.setMessage(getString(R.string.password_must_more_than_six_letter))
						.create();
					dialog.show();
					return;
				}

				password = passwordEdit.getText().toString();
			}
		}

		if (TextUtils.isEmpty(nameEdit.getText())) {
			new AlertDialog.Builder(AddUserActivity.this)
				.setPositiveButton(getString(R.string.button_ok), null)
				.setTitle(getString(R.string.title_hint))
				.setMessage("请输入姓名")
				.create()
				.show();
			return;
		}

		String displayName = nameEdit.getText().toString();

		if (selectedGroup == null) {
			new AlertDialog.Builder(AddUserActivity.this)
				.setPositiveButton(getString(R.string.button_ok), null)
				.setTitle(getString(R.string.title_hint))
				.setMessage("请选择所在部门")
				.create()
				.show();
			return;
		}

		long parentId = (selectedGroup == null ? 0 : selectedGroup.getId());
		showProgressDialog();

		TeamManager orgManager = IMClientApplication.getTeamManager();
		Team organization = team;
		// The callback hides the loading dialog shown just above. On success it returns RESULT_OK
		// and closes. On failure it toasts the response's "msg" when present, else a generic
		// message. It returns true in both cases.
		final ApiHelper.ResultCallback cb = new ApiHelper.ResultCallback() {
			@Override
			public boolean onResult(boolean isSuccess, int status, com.alibaba.fastjson.JSONObject responseJson) {
				hideProgressDialog();
				if (isSuccess) {
					setResult(RESULT_OK);
					closeWithAnimation();
				} else {
					String tip;
					if ((responseJson != null) && (responseJson.containsKey("msg"))) {
						tip = responseJson.getString("msg");
					} else {
						tip = "抱歉，添加用户失败";
					}

					Toast.makeText(AddUserActivity.this, tip, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		};

		// If the team no longer holds the chosen group, the same callback is driven with a failure
		// and no response. The user then sees the generic toast and the dialog is hidden again.
		OrgGroup group = organization.getGroup(parentId);
		if (group == null) {
			cb.onResult(false, -1, null);
			return;
		}

		final HashMap<String, Object> params = new HashMap<> (3);

		params.put("OrgID", organization.getId());

		params.put("DisplayName", displayName);
		// The password is sent only as its MD5 hash from HashUtils.
		params.put("Password", HashUtils.md5(password));
		params.put("Sex", 0xff);

		// Only one identifier key is sent, in priority order: the picked user's OpenID, then
		// Mobile, EMail or ID from how the typed account was classified.
		if (openId != null) {
			params.put("OpenID", openId);
		} else {
			if (mobile != null) {
				params.put("Mobile", mobile);
			} else if (email != null) {
				params.put("EMail", email);
			} else if (userId != null)  {
				params.put("ID", userId);
			}
		}

		// Post carries the branch as a one-element JSON array sent as a string; for example,
		// parentId 42 gives [{"ParentID":42}].
		JSONArray array = new JSONArray();
		JSONObject groupObj = new JSONObject();
		groupObj.put("ParentID", parentId);
		array.add(groupObj);

		params.put("Post", array.toJSONString());

		// Teams of CLASS type also receive the branch id as Identity.
		if (organization.getType() == Team.TeamType.CLASS) {
			params.put("Identity", parentId);
		}


		AddUserRequest request = new AddUserRequest(orgManager, organization, group, cb);
		ApiHelper.getInstance().addRequest("/api/Org/AddUser", params, true, false, request);
	}

	/**
	 * Views are told apart by identity against the stored fields; the clear icon drops the
	 * selected user and unlocks the typed fields.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == branchButton) {
				pickGroup();
			} else if (v == qrButton) {
				openQrScanner();
			} else if (v == userButton) {
				pickUser();
			} else if (v == clearIdView) {
				selectedUser = null;
				showSelectedUser();
			} else if (v == okButton) {
				submit();
			}
		}
	};

	/**
	 * Only back acts; it closes the screen without setting a result.
	 */
	private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
		@Override
		public void onTitleClick() {

		}

		@Override
		public void onAction() {

		}

		@Override
		public void onMore() {

		}

		@Override
		public void onSlidingMenu() {

		}

		@Override
		public void onBack() {
			closeWithAnimation();
		}

		@Override
		public void onSearch() {

		}

		@Override
		public void onClose() {

		}
	};

	/**
	 * The transition is set right after finish so the slide applies to this exit.
	 */
	private void closeWithAnimation() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
