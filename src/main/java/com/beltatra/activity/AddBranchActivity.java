/*
 * Form for adding a new branch under a parent group of the organization whose id arrives in the
 * TEAM_UUID extra. readIntent resolves the organization and closes the screen if it cannot. The
 * user types a name and picks a parent through BranchesDialog, and submitBranch checks both before
 * calling the team manager while a loading dialog counts the pending request. On success the
 * activity returns RESULT_OK and slides out; on failure it shows a toast and stays open.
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
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.R;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.BranchesDialog;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;
import com.beltatra.util.ChineseLengthFilter;

public class AddBranchActivity extends BaseFragmentActivity
{
	private PublicTitleFragment titleFragment;

	public static final String  TAG         = "AddBranchActivity";
	public static final String TEAM_UUID = "teamUUID"; //从Intent查询公司（团队，组织）ID

	private EditText nameInput;
	EditText branchInput;
	private ImageButton branchPickButton;
	/**
	 * Tells the two buttons apart by identity: the picker button opens the branch dialog and the
	 * OK button submits.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v == branchPickButton)
			{
				showBranchesDialog();
			}
			else if(v == okButton)
			{
				submitBranch();
			}
		}
	};
	private Button okButton;

	Team organization ;
	OrgGroup selectedGroup; //被选择的父部门
	int pendingCount; //网络请求和数据库读写等异步过程，可能因为耗时而使用对话框提示正在处理
	Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_branch);

		titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.callback = titleListener;
		titleFragment.setTitle(getString(R.string.string_add_branch));
		nameInput = (EditText) findViewById(R.id.edit_text_name);
		branchInput = (EditText) findViewById(R.id.edit_text_branch);
		branchPickButton = (ImageButton) findViewById(R.id.image_view_from_branch);
		okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(clickListener);
		branchPickButton.setOnClickListener(clickListener);

		// Limits the branch name with ChineseLengthFilter set to 30.
		InputFilter[] inputFilters = {new ChineseLengthFilter(30)};
		nameInput.setFilters(inputFilters);

		readIntent();
	}

	/**
	 * Only back does anything here: it closes the screen with the slide animation.
	 */
	private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback()
	{

		@Override
		public void onTitleClick()
		{

		}

		@Override
		public void onAction()
		{

		}

		@Override
		public void onMore()
		{

		}

		@Override
		public void onSearch()
		{

		}

		@Override
		public void onBack()
		{
			AddBranchActivity.this.closeWithAnimation();
		}

		@Override
		public void onClose()
		{

		}

		@Override
		public void onSlidingMenu()
		{

		}
	};

	@Override
	protected void onDestroy()
	{
		organization = null;
		// The dialog is dismissed only if it is showing, before super.onDestroy runs.
		if(loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected final void onDelayedTask()
	{

	}

	@Override
	protected final void configureIntentFilter(IntentFilter filter)
	{

	}

	@Override
	protected final void handleBroadcast(Intent intent)
	{

	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);

		// readIntent never clears organization, so a new intent without a usable id keeps the
		// organization loaded before.
		readIntent();
	}

	private void readIntent() {

		//尝试从Intent提取公司ID信息
		final Intent intent = getIntent();
		if(intent.hasExtra(TEAM_UUID))
		{
			long teamUUID = intent.getLongExtra(TEAM_UUID,-1L);
			// Ids of 0 or less, including the -1 default, are ignored, so organization is left as
			// it was.
			if(teamUUID > 0L) {

				organization = IMClientApplication.getTeamManager().getTeam(teamUUID, true);
			}
		}
		//如果从Intent提取公司信息失败，则去除当前组织
		if(organization == null){

			finish();
		}

	}

	private void showBranchesDialog() {

		BranchesDialog branchesDialog = new BranchesDialog(this, organization, new BranchesDialog.BranchSelectListener()
		{
			@Override
			public void onSelect(OrgGroup group)
			{
				// The picked group is looked up again by id in organization. If it is not found,
				// selectedGroup becomes null and the field is cleared; a group with an empty name
				// is shown under the organization's name.
				selectedGroup = organization.getGroup(group.getId());
				branchInput.setText(selectedGroup == null ? "" : TextUtils.isEmpty(selectedGroup.getName()) ? organization.getName() : selectedGroup.getName());
			}
		});

		branchesDialog.setCanceledOnTouchOutside(false);
		branchesDialog.show();
	}

	private void submitBranch(){ //要提交的为部门名称和部门所属关系，分别对应名称输入框和"部门"输入框

		// Checks run in order: a name is present, a parent is chosen, and the name is not already
		// used by one of the parent's direct children.
		if(TextUtils.isEmpty(nameInput.getText())){
			new AlertDialog.Builder(AddBranchActivity.this).setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string.title_hint)).setMessage("请输入部门名称").create().show();

			return;
		}

		String branchName = nameInput.getText().toString(); //部门名称
		if(selectedGroup == null){
			new AlertDialog.Builder(AddBranchActivity.this).setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string.title_hint)).setMessage("请选择所在部门").create().show();
			return;
		}

		java.util.List<OrgGroup> groups = selectedGroup.getGroups();

		for(OrgGroup group : groups){
			// Exact, case-sensitive comparison. Example: with children "Sales" and "HR", the name
			// "Sales" is rejected but "sales" is accepted.
			if(branchName.equals(group.getName())){

				new AlertDialog.Builder(AddBranchActivity.this).setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string.title_hint)).setMessage("指定的部门名称已存在").create().show();
				return;
			}
		}

		long parentID = selectedGroup.getId(); //父部门ID

		if(loadingDialog == null)
		{
			loadingDialog = LoadingDialog.create(this, null);
		}
		// Same counting as showLoadingDialog: a dialog that is not showing resets the count, so it
		// is shown again for this request.
		if(loadingDialog.isShowing() == false)
		{
			pendingCount = 0;
		}
		if(pendingCount == 0)
		{
			loadingDialog.show();
		}
		pendingCount++;

		IMClientApplication.getTeamManager().addBranch(organization, branchName, parentID, new ApiHelper.ResultCallback()
		{
			@Override
			public boolean onResult(boolean success, int resultCode, JSONObject result)
			{
				// Runs before the result is checked, so the dialog closes whether the request
				// succeeds or fails.
				hideLoadingDialog();
				if(success){
					// Sets RESULT_OK before closing so the calling screen can see that a branch
					// was added.
					AddBranchActivity.this.setResult(RESULT_OK);
					AddBranchActivity.this.closeWithAnimation();
				}else
				{
					Toast.makeText(AddBranchActivity.this,"抱歉，添加部门失败",Toast.LENGTH_SHORT).show();
				}

				return true;
			}
		});

	}

	private void showLoadingDialog()
	{
		if(loadingDialog == null)
		{
			loadingDialog = LoadingDialog.create(this, null);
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

	private void hideLoadingDialog()
	{
		pendingCount--;
		if(pendingCount == 0)
		{
			// Unlike ActionSendActivity, the dismissed dialog is kept, so the next submit reuses
			// it, and because it is not showing the count resets to 0.
			loadingDialog.dismiss();
		}
	}

	/**
	 * Used by back and by a successful submit; the slide-in-left and slide-out-right transition is
	 * applied right after finish.
	 */
	void closeWithAnimation(){
		this.finish();
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
