/*
 * Lets the signed-in user view and edit their display name, sex, signature and birthday as a list
 * of ListFieldView rows. showData() rebuilds every row from the current user held by
 * IMClientApplication, and it runs on start and after each successful server update. Name and
 * signature edits round-trip through ChangeInformationActivity and come back in onActivityResult.
 * Sex is chosen from a bottom dialog and birthday from a DatePickerDialog. Every update brackets
 * its request with showProgress()/hideProgress(), which share a pending-request counter so
 * overlapping requests keep one loading dialog open.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.Contact;
import com.beltatra.session.ApiHelper;
import com.beltatra.view.ListFieldView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Shows the current user's name, sex, signature and birthday. Each edit is sent to the server
 * through getLoginInformation(), and the fields are redrawn only when the server accepts it.
 */
public class ChangeMyInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

	private PublicTitleFragment titleFragment;
	
	private ListFieldView nameField;
	private ListFieldView sexField;
	private ListFieldView signField;
	private ListFieldView birthdayField;
	
	private IMClientApplication application;
	
	/**
	 * The back arrow and the close button both leave with the reverse slide; the other title
	 * actions are ignored.
	 */
	private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
		
		@Override
		public void onClose() {
			closeWithAnimation();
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
	
	/**
	 * Id passed to showDialog(), so onCreateDialog builds the picker once and onPrepareDialog
	 * refreshes it on every later show.
	 */
	private static final int DATE_DIALOG = 999;
	
	/**
	 * Runs when the user confirms a date in the picker built by onCreateDialog.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int yearSelected, int monthOfYearSelected,
				int dayOfMonthSelected) {
			
			showProgress();
			// The Date constructor takes years counted from 1900 and a 0-based month, which
			// matches the picker's 0-based month. For example, a picked year of 1990 becomes 90,
			// and month 0 stays January.
			application.getLoginInformation().setBirthday(new Date(yearSelected - 1900, monthOfYearSelected, dayOfMonthSelected), new ApiHelper.ResultCallback() {
				@Override
				public boolean onResult(boolean ok, int statusCode, JSONObject payload) {
					if (ok) {
						showData();
					} else {
						Toast.makeText(ChangeMyInfoActivity.this, getString(R.string.change_info_fail), Toast.LENGTH_SHORT).show();
					}
					hideProgress();
					return true;
				}
			});
		}
	};
	
	/**
	 * Request codes tell onActivityResult which ChangeInformationActivity launch a result belongs
	 * to.
	 */
	private static final int REQUEST_CODE_CHANGE_NAME = 1;
	private static final int REQUEST_CODE_CHANGE_SEX = 2;
	private static final int REQUEST_CODE_CHANGE_SIGN = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_my_info);
		
		titleFragment = (PublicTitleFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.setTitle(getString(R.string.title_activity_change_my_info));
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.callback = titleListener;
		
		nameField = (ListFieldView)findViewById(R.id.view_name);
		sexField = (ListFieldView)findViewById(R.id.view_sex);
		signField = (ListFieldView)findViewById(R.id.view_sign);
		birthdayField = (ListFieldView)findViewById(R.id.view_birthday);
		
		application = (IMClientApplication) getApplication();
		showData();
	}

	/**
	 * Called from onCreate, onStart and each successful update callback, so it must be safe to
	 * repeat: it resets colours, listeners, labels and values every time.
	 */
	final void showData() {
		// Skips the redraw if the views have not yet been looked up in onCreate.
		if (nameField == null) {
			return;
		}
		
		//列表初始化
		nameField.getTextField().setTextColor(Color.BLACK);
		nameField.getTextValue().setTextColor(Color.GRAY);
		sexField.getTextField().setTextColor(Color.BLACK);
		sexField.getTextValue().setTextColor(Color.GRAY);
		signField.getTextField().setTextColor(Color.BLACK);
		signField.getTextValue().setTextColor(Color.GRAY);
		birthdayField.getTextField().setTextColor(Color.BLACK);
		birthdayField.getTextValue().setTextColor(Color.GRAY);
		
		//绑定点击监听
		nameField.setOnClickListener(this);
		sexField.setOnClickListener(this);
		signField.setOnClickListener(this);
		birthdayField.setOnClickListener(this);
		
		//账户个人信息初始化
		if (IMClientApplication.getLoginInformation().companyId > 0) {
			nameField.getTextField().setText(getString(R.string.true_name));
			nameField.setClickable(false);
			sexField.setClickable(false);
			nameField.getImageForward().setVisibility(View.INVISIBLE);
			sexField.getImageForward().setVisibility(View.INVISIBLE);
		} else {
			nameField.getTextField().setText(getString(R.string.display_name));
			nameField.setClickable(true);
			sexField.setClickable(true);
			nameField.getImageForward().setVisibility(View.VISIBLE);
			sexField.getImageForward().setVisibility(View.VISIBLE);
		}
		nameField.getTextValue().setGravity(Gravity.RIGHT);
		nameField.getTextValue().setText(IMClientApplication.getLoginInformation().getCurrentUser().getName());
		
		sexField.getTextField().setText(getString(R.string.sex));
		sexField.getTextValue().setGravity(Gravity.RIGHT);
		sexField.getTextValue().setText(IMClientApplication.getLoginInformation().getCurrentUser().getSex().toString(this));
		
		signField.setClickable(true);
		signField.getTextField().setText(getString(R.string.sign));
		signField.getTextValue().setGravity(Gravity.RIGHT);
		// An empty or null signature shows the no_sign placeholder.
		if (IMClientApplication.getLoginInformation().getCurrentUser().getSignature() != null && IMClientApplication.getLoginInformation().getCurrentUser().getSignature().length() > 0) {
			signField.getTextValue().setText(IMClientApplication.getLoginInformation().getCurrentUser().getSignature());
		} else {
			signField.getTextValue().setText(getString(R.string.no_sign));
		}
		
		birthdayField.setClickable(true);
		birthdayField.getTextField().setText(getString(R.string.birthday));
		birthdayField.getTextValue().setGravity(Gravity.RIGHT);
		
		// The pattern puts localized year, month and day suffix strings after each number, and
		// Locale.US fixes the digit format.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + getString(R.string.date_format_year) + "MM" + getString(R.string.date_format_month) + "dd" + getString(R.string.date_format_day), Locale.US);
		String dateString;
		if (IMClientApplication.getLoginInformation().getCurrentUser().birthday == null) {
			dateString = getString(R.string.birthday_not_set_yet);
		} else {
			dateString = sdf.format(IMClientApplication.getLoginInformation().getCurrentUser().birthday);
		}
		// Age is computed from whole elapsed days divided by 365 and then truncated. For example,
		// 7300 days gives 20.0, so the age is 20, while 7299 days gives 19.997, so the age is 19.
		if (IMClientApplication.getLoginInformation().getCurrentUser().birthday != null) {
			GregorianCalendar gc1 = new GregorianCalendar();
			GregorianCalendar gc2 = new GregorianCalendar();

			gc1.setTime(new Date());
			gc2.setTime(IMClientApplication.getLoginInformation().getCurrentUser().birthday);
			int age = (int)(((gc1.getTimeInMillis() - gc2
					.getTimeInMillis()) / (1000 * 60 * 60 * 24)) / 365f);
			// Because of integer division and truncation toward zero, a birthday less than 365
			// days in the future still yields age 0. The not-set text appears only when the
			// birthday is at least that far ahead. For example, -400 days gives -1.09, which
			// becomes -1.
			if (age < 0) {
				dateString = getString(R.string.birthday_not_set_yet);
			} else {
				dateString = dateString + "(" + age + getString(R.string.birthday_age) + ")";
			}
		}
		birthdayField.getTextValue().setText(dateString);
		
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
	public void onStart() {
		super.onStart();
		// Redraws after returning to this screen, including after ChangeInformationActivity
		// closes.
		showData();
	}
	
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

	@Override
	public void onClick(View view) {
		if (view == nameField) {
			// Opens the text editor with the row label as its title and the shown name as its
			// initial value. The result comes back under REQUEST_CODE_CHANGE_NAME.
			ChangeInformationActivity.startForResult(this, ChangeInformationActivity.InputType.TEXT_INPUT, nameField.getTextField().getText().toString(), "", nameField.getTextValue().getText().toString(), 12, REQUEST_CODE_CHANGE_NAME);
		}
		if (view == sexField) {//点击后弹出对话框，选择 男，女，保密三个选项，选择后则将所选的值修改为新的性别，并上传至服务器，得到结果（是否修改性别成功）
			// The order of this array fixes the item-index mapping below: 0 is male, 1 is female
			// and 2 is unknown.
			final String[] strings = new String[]{Contact.Gender.MALE.toString(this), Contact.Gender.FEMALE.toString(this), Contact.Gender.UNKNOWN.toString(this)};
			AlertDialog button = new AlertDialog.Builder(this)
					.setNegativeButton(getString(R.string.button_cancel), null)
					.setTitle(null)
					.setItems(strings,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
										dialog.dismiss();
										// Defaults to MALE if the index matches none of the three
										// items.
										Contact.Gender gender = Contact.Gender.MALE;
										if (item == 0) {
											gender = Contact.Gender.MALE; 
										} else if (item == 1) {
											gender = Contact.Gender.FEMALE;
										} else if (item == 2) {
											gender = Contact.Gender.UNKNOWN;
										}
										// Sends the chosen sex to the server; the rows are redrawn
										// only if the request succeeds.
										addTouchListener(gender);
								}
							}).create();
			// Places the choice list at the bottom of the screen.
			button.getWindow().setGravity(Gravity.BOTTOM);
			button.show();
		}
		if (view == signField) {
			// Seeds the editor with the stored signature, not the shown text, so the no_sign
			// placeholder is never offered as an initial value.
			ChangeInformationActivity.startForResult(this, ChangeInformationActivity.InputType.TEXT_INPUT, signField.getTextField().getText().toString(), "", IMClientApplication.getLoginInformation().getCurrentUser().getSignature(), 50, REQUEST_CODE_CHANGE_SIGN);
		}
		if (view == birthdayField) {
			showDialog(DATE_DIALOG);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG:
			Calendar now = Calendar.getInstance();
			
			// Opens on the stored birthday, converting getYear() back from its 1900 base, or on
			// today if no birthday is set.
			int year = IMClientApplication.getLoginInformation().getCurrentUser().birthday == null? now.get(Calendar.YEAR) : 1900 + IMClientApplication.getLoginInformation().getCurrentUser().birthday.getYear();
			int month = IMClientApplication.getLoginInformation().getCurrentUser().birthday == null? now.get(Calendar.MONTH) : IMClientApplication.getLoginInformation().getCurrentUser().birthday.getMonth();
			int day = IMClientApplication.getLoginInformation().getCurrentUser().birthday == null? now.get(Calendar.DAY_OF_MONTH) : IMClientApplication.getLoginInformation().getCurrentUser().birthday.getDate();
			
			DatePickerDialog dpd = new DatePickerDialog(this, dateSetListener, year, month, day);
			// Date(0, 1, 1) is 1 February 1900 in local time, because the month index 1 is
			// February. The maximum date is now, so future days cannot be picked.
			dpd.getDatePicker().setMinDate((new Date(0, 1, 1)).getTime());
			dpd.getDatePicker().setMaxDate(now.getTimeInMillis());
			return dpd;
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		dialog.setOwnerActivity(this);
		Calendar now = Calendar.getInstance();
		
		int year = IMClientApplication.getLoginInformation().getCurrentUser().birthday == null? now.get(Calendar.YEAR) : 1900 + IMClientApplication.getLoginInformation().getCurrentUser().birthday.getYear();
		int month = IMClientApplication.getLoginInformation().getCurrentUser().birthday == null? now.get(Calendar.MONTH) : IMClientApplication.getLoginInformation().getCurrentUser().birthday.getMonth();
		int day = IMClientApplication.getLoginInformation().getCurrentUser().birthday == null? now.get(Calendar.DAY_OF_MONTH) : IMClientApplication.getLoginInformation().getCurrentUser().birthday.getDate();
		
		DatePickerDialog dpd = (DatePickerDialog) dialog;
		dpd.getDatePicker().updateDate(year,month,day);
		dpd.getDatePicker().setMinDate((new Date(0, 1, 1)).getTime());
		dpd.getDatePicker().setMaxDate(now.getTimeInMillis());
	}

	private void showGenderDialog() {
		final String[] strings = new String[]{Contact.Gender.MALE.toString(this), Contact.Gender.FEMALE.toString(this), Contact.Gender.UNKNOWN.toString(this)};
		AlertDialog button = new AlertDialog.Builder(this)
				.setNegativeButton(getString(R.string.button_cancel), null)
				.setTitle(null)
				.setItems(strings,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
									dialog.dismiss();
									Contact.Gender gender = Contact.Gender.MALE;
									if (item == 0) {
										gender = Contact.Gender.MALE; 
									} else if (item == 1) {
										gender = Contact.Gender.FEMALE;
									} else if (item == 2) {
										gender = Contact.Gender.UNKNOWN;
									}
									addTouchListener(gender);
							}
						}).create();
		button.getWindow().setGravity(Gravity.BOTTOM);
		button.show();
	}
	
	/**
	 * Shows the loading dialog, submits the sex change, and in the callback either redraws the
	 * rows or shows a failure toast before releasing its progress slot.
	 */
	private void addTouchListener(Contact.Gender sex) {
		showProgress(); 
		IMClientApplication.getLoginInformation().setSex(sex, new ApiHelper.ResultCallback() {
			@Override
			public boolean onResult(boolean ok, int statusCode, JSONObject payload) {
				if (ok) {
					showData();
				} else {
					Toast.makeText(ChangeMyInfoActivity.this, getString(R.string.change_info_fail), Toast.LENGTH_SHORT).show();
				}
				hideProgress();
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled edits change nothing.
		if (resultCode != Activity.RESULT_OK) return;
		
		String result = data.getStringExtra("resultValue");
		
		if (requestCode == REQUEST_CODE_CHANGE_NAME) {
			// An empty or missing name is dropped without contacting the server.
			if (result == null || result.length() == 0) return;
			
			showProgress();
			IMClientApplication.getLoginInformation().setName(result, new ApiHelper.ResultCallback() {
				@Override
				public boolean onResult(boolean ok, int statusCode, JSONObject payload) {
					if (ok) {
						showData();
					} else {
						Toast.makeText(ChangeMyInfoActivity.this, getString(R.string.change_info_fail), Toast.LENGTH_SHORT).show();
					}
					hideProgress();
					return true;
				}
			});
		}
		
		if (requestCode == REQUEST_CODE_CHANGE_SIGN) {
			showProgress();
			// A null result is sent as an empty string, so the signature can be cleared, unlike
			// the name.
			IMClientApplication.getLoginInformation().setSignature(result==null?"":result, new ApiHelper.ResultCallback() {
				@Override
				public boolean onResult(boolean ok, int statusCode, JSONObject payload) {
					if (ok) {
						showData();
					} else {
						Toast.makeText(ChangeMyInfoActivity.this, getString(R.string.change_info_fail), Toast.LENGTH_SHORT).show();
					}
					hideProgress();
					return true;
				}
			});
		}
	}

	/**
	 * Number of requests that have called showProgress and not yet hideProgress; the shared
	 * loading dialog stays open while it is above zero.
	 */
	int pendingCount;
	Dialog progressDialog;
	final void showProgress() {
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(this, getString(R.string.please_waiting_process));
		}
		// If the dialog was closed by other means, the stale count is reset, so the dialog is
		// shown again.
		if (!progressDialog.isShowing()) pendingCount = 0;
		if (pendingCount == 0) {
			progressDialog.show();
		}
		pendingCount++;
	}

	private void hideProgress() {
		// Must pair with an earlier showProgress. With two overlapping requests the count is 2,
		// and the dialog closes only when the second one returns.
		pendingCount--;
		if (pendingCount == 0) {
			progressDialog.dismiss();
		}
	}
	
}
