/*
 * Runs a full-screen editor that is started for a result and works in one of three modes, chosen
 * by an integer category in the launch extras: a single text field, an old/new/confirm password
 * form, or a list. The static starters pack the category, title, hint, initial value and length
 * limit into extras, and readIntent unpacks them on create and on every new intent to pick the
 * visible layout. Submitting, from the title action or the keyboard's Done key, writes the entered
 * values as extras on the launching intent and returns it with RESULT_OK. In password mode the
 * result is sent back only after the server has answered a change-password request, and a counted
 * progress dialog stays up while it waits.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.PasswordChangeTask;
import com.beltatra.util.ChineseLengthFilter;
import com.beltatra.utils.HashUtils;

import java.util.HashMap;

public class ChangeInformationActivity extends BaseFragmentActivity {

	/**
	 * Modes of the screen, each passed through an Intent extra as its int value.
	 */
	public enum InputType {

		TEXT_INPUT(0), PASSWORD_INPUT(1), SELECTOR(2);

		private int value = 0;

		private InputType(int value) {
			this.value = value;
		}

		/**
		 * This overload of the enum's built-in valueOf(String) maps an int back to a mode, and any
		 * unknown number falls back to TEXT_INPUT. For example, 2 gives SELECTOR and 7 gives
		 * TEXT_INPUT.
		 */
		public static InputType valueOf(int value) {
			switch (value) {
			case 0:
				return TEXT_INPUT;
			case 1:
				return PASSWORD_INPUT;
			case 2:
				return SELECTOR;
			default:
				return TEXT_INPUT;
			}
		}

		public final int value() {
			return this.value;
		}
	}

	private PublicTitleFragment titleFragment;

	private ViewGroup passwordLayout;
	private ViewGroup inputLayout;
	private ListView selectorList;

	EditText textInput;
	EditText oldPassInput;
	EditText newPassInput;
	EditText confirmPassInput;
	
	ImageView clearInputButton;
	private ImageView clearOldPassButton;
	private ImageView clearNewPassButton;
	private ImageView clearConfirmPassButton;

	/**
	 * These keys are private to the launch extras, while the RESULT_ keys below are public so that
	 * callers can read the returned values.
	 */
	private static final String CATEGORY = "category";
	private static final String TITLE = "title";
	private static final String HINT = "hint";
	private static final String VALUE = "value";
	private static final String MAX_LENGTH = "maxLength";
	public static final String RESULT_VALUE = "resultValue";
	public static final String RESULT_OLD_PASS = "resultOldPass";
	public static final String RESULT_NEW_PASS = "resultNewPass";

	/**
	 * The context must be an Activity, because the cast throws a ClassCastException otherwise.
	 * That activity then receives the result in onActivityResult under requestCode.
	 */
	public static void startForResult(final Context context,
			final InputType category, final String title, final String hint,
			final String value, final int maxLength, final int requestCode) {

		Intent intent = new Intent(context, ChangeInformationActivity.class);
		Bundle extras = new Bundle();
		extras.putInt(CATEGORY, category.value());
		extras.putString(TITLE, title);
		extras.putString(HINT, hint);
		extras.putString(VALUE, value);
		extras.putInt(MAX_LENGTH, maxLength);
		intent.putExtras(extras);

		((Activity) context).startActivityForResult(intent, requestCode);
		((Activity) context).overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	/**
	 * Results go to the fragment's own onActivityResult with request code 203. The fragment must
	 * be attached, because getActivity() is used both to build the intent and to run the
	 * transition.
	 */
	public static void startFromFragment(final Fragment fragment,
			final InputType category, final String title, final String hint,
			final String value) {

		Intent intent = new Intent(fragment.getActivity(),
				ChangeInformationActivity.class);
		Bundle extras = new Bundle();
		extras.putInt(CATEGORY, category.value());
		extras.putString(TITLE, title);
		extras.putString(HINT, hint);
		extras.putString(VALUE, value);
		// This path always uses a limit of 25, which becomes 50 once doubled in readIntent.
		extras.putInt(MAX_LENGTH, 25);
		intent.putExtras(extras);

		fragment.startActivityForResult(intent, 203);
		fragment.getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	/**
	 * Filled from the launch extras by readIntent. maxLength holds twice the limit the caller
	 * passed.
	 */
	private String title;
	private String value;
	private String hint;
	InputType inputType;
	private int maxLength;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Both flags are assigned before super.onCreate, so their values are already set while the
		// base class runs its own creation step.
		bindServiceEnabled = false;
		receiverEnabled = false;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_information);

		titleFragment = (PublicTitleFragment) (getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title));
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.callback = titleListener;
		inputLayout = (ViewGroup) findViewById(R.id.layout_text_input);
		passwordLayout = (ViewGroup) findViewById(R.id.layout_password_input);
		selectorList = (ListView) findViewById(R.id.list_view_selector);
		textInput = (EditText) findViewById(R.id.edit_text_input);
		oldPassInput = (EditText) findViewById(R.id.edit_old_pass);
		newPassInput = (EditText) findViewById(R.id.edit_new_pass);
		confirmPassInput = (EditText) findViewById(R.id.edit_confirm_pass);
		clearInputButton = (ImageView) findViewById(R.id.image_view_from_qr);
		clearOldPassButton = (ImageView) findViewById(R.id.image_view_clear_old_pass);
		clearNewPassButton = (ImageView) findViewById(R.id.image_view_clear_new_pass);
		clearConfirmPassButton = (ImageView) findViewById(R.id.image_view_clear_confirm_pass);

		textInput
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							submitInput();
						}
						// Returning false lets the default editor-action handling still run after
						// submitInput.
						return false;
					}
				});

		confirmPassInput
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							submitInput();
						}
						return false;
					}
				});

		textInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// INVISIBLE rather than GONE keeps the clear button's space in the layout, so the
				// text field does not shift as it empties or fills.
				if (textInput.getText().length() > 0) {
					clearInputButton.setVisibility(View.VISIBLE);
				} else {
					clearInputButton.setVisibility(View.INVISIBLE);
				}

			}
		});

		clearInputButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textInput.setText("");
			}
		});
		readIntent();

	}

	/**
	 * Rebuilds the whole screen state from getIntent(), which is why onNewIntent must replace the
	 * intent first. A missing category means TEXT_INPUT.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		inputType = InputType.valueOf(intent.getIntExtra(CATEGORY,
				InputType.TEXT_INPUT.value()));
		title = intent.getStringExtra(TITLE);
		hint = intent.getStringExtra(HINT);
		value = intent.getStringExtra(VALUE);
		// The caller's limit is doubled before it reaches ChineseLengthFilter. startForResult with
		// maxLength 10 gives 20, and a missing extra gives 0.
		maxLength = intent.getIntExtra(MAX_LENGTH, 0) * 2;

		// The views are set up only while the title fragment is found, and the mode fields above
		// are read either way.
		if (titleFragment != null) {
			titleFragment.setTitle(title);
			switch (inputType) {

			case TEXT_INPUT:

				titleFragment.setActionVisible(true);
				titleFragment.setActionText(getResources().getText(
						R.string.button_done).toString());
				inputLayout.setVisibility(View.VISIBLE);
				passwordLayout.setVisibility(View.GONE);
				selectorList.setVisibility(View.GONE);
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new ChineseLengthFilter(maxLength);
				textInput.setFilters(FilterArray);
				textInput.setHorizontallyScrolling(true);
				// A single space is used as the hint when none is given.
				if (hint != null && hint.length() > 0) {
					textInput.setHint(hint);
				} else {
					textInput.setHint(" ");
				}
				// The field keeps whatever text it already has when no initial value is passed.
				if (value != null && value.length() > 0) {
					textInput.setText(value);
				}
				focusAndShowKeyboard(textInput);
				break;
			case PASSWORD_INPUT:

				titleFragment.setActionVisible(true);
				titleFragment.setActionText(getResources().getText(
						R.string.button_done).toString());
				inputLayout.setVisibility(View.GONE);
				passwordLayout.setVisibility(View.VISIBLE);
				selectorList.setVisibility(View.GONE);
				focusAndShowKeyboard(oldPassInput);
				break;

			// Selector mode does not turn the title action on, so it keeps the hidden state set in
			// onCreate.
			case SELECTOR:

				inputLayout.setVisibility(View.GONE);
				passwordLayout.setVisibility(View.GONE);
				selectorList.setVisibility(View.VISIBLE);
				break;
			}

		}
	}

	/**
	 * Registers the same editor, text-change and clear-button listeners that onCreate sets.
	 * addTextChangedListener adds a watcher to a list rather than replacing one, so each call
	 * stacks another TextWatcher.
	 */
	private void setListeners() {
		textInput
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							submitInput();
						}
						return false;
					}
				});

		confirmPassInput
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							submitInput();
						}
						return false;
					}
				});

		textInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (textInput.getText().length() > 0) {
					clearInputButton.setVisibility(View.VISIBLE);
				} else {
					clearInputButton.setVisibility(View.INVISIBLE);
				}

			}
		});

		clearInputButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				textInput.setText("");
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// This must come before readIntent, which reads its extras from getIntent().
		setIntent(intent);
		readIntent();

	}

	/**
	 * Back closes the screen without setting a result, and the title action submits the same way
	 * the Done key does.
	 */
	private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
		@Override
		public void onBack() {
			ChangeInformationActivity.this.closeActivity();
		}

		@Override
		public void onClose() {
		}

		@Override
		public void onAction() {
			submitInput();
		}

		@Override
		public void onSlidingMenu() {
		}

		@Override
		public void onMore() {
		}

		@Override
		public void onSearch() {
		}

		@Override
		public void onTitleClick() {
		}
	};

	/**
	 * Applies the stored title, mode, hint, value and limit to the views exactly as readIntent
	 * does, but without reading the intent again.
	 */
	private void showData() {
		if (titleFragment == null) {
			return;
		}

		titleFragment.setTitle(title);
		switch (inputType) {

		case TEXT_INPUT:

			titleFragment.setActionVisible(true);
			titleFragment.setActionText(getResources().getText(
					R.string.button_done).toString());
			inputLayout.setVisibility(View.VISIBLE);
			passwordLayout.setVisibility(View.GONE);
			selectorList.setVisibility(View.GONE);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new ChineseLengthFilter(maxLength);
			textInput.setFilters(FilterArray);
			textInput.setHorizontallyScrolling(true);
			if (hint != null && hint.length() > 0) {
				textInput.setHint(hint);
			} else {
				textInput.setHint(" ");
			}
			if (value != null && value.length() > 0) {
				textInput.setText(value);
			}

			focusAndShowKeyboard(textInput);
			break;
		case PASSWORD_INPUT:

			titleFragment.setActionVisible(true);
			titleFragment.setActionText(getResources().getText(
					R.string.button_done).toString());
			inputLayout.setVisibility(View.GONE);
			passwordLayout.setVisibility(View.VISIBLE);
			selectorList.setVisibility(View.GONE);
			focusAndShowKeyboard(oldPassInput);
			break;

		case SELECTOR:

			inputLayout.setVisibility(View.GONE);
			passwordLayout.setVisibility(View.GONE);
			selectorList.setVisibility(View.VISIBLE);
			break;
		}

	}

	/**
	 * Focus is requested first, because the input method opens the keyboard for the focused view.
	 * A forced toggle follows the showSoftInput request.
	 */
	private static void focusAndShowKeyboard(EditText editText) {
		editText.setFocusable(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.RESULT_SHOWN);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here, so the screen closes with the reverse slide animation and
		// without a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The launching intent is reused as the result carrier, so any extras it came with are
	 * returned as well. In password mode the checks run in a fixed order and stop at the first
	 * failure, which shows a toast and returns no result. For example, an old password of "a" and
	 * a new password of "abc12" fail the six-character check.
	 */
	private void submitInput() {
		final Intent intent = getIntent();

		switch (inputType) {

		case TEXT_INPUT:
			intent.putExtra(RESULT_VALUE, textInput.getText().toString());
			break;

		case PASSWORD_INPUT:
			if (oldPassInput.getText() == null
					|| oldPassInput.getText().length() == 0) {
				Toast.makeText(this,
						getString(R.string.please_input_old_password),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (newPassInput.getText() == null
					|| newPassInput.getText().length() == 0) {
				Toast.makeText(this,
						getString(R.string.please_input_new_password),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (newPassInput.getText() == null ||  newPassInput.getText().length() < 6) {
				Toast.makeText(this, getString(R.string.password_must_more_than_six_letter), Toast.LENGTH_SHORT).show();
				return;
			}
			if (!newPassInput.getText().toString()
					.equals(confirmPassInput.getText().toString())) {
				Toast.makeText(this,
						getString(R.string.password_confirm_error),
						Toast.LENGTH_SHORT).show();
				return;
			}
			intent.putExtra(RESULT_OLD_PASS, oldPassInput.getText().toString());
			// The confirm field's text is returned as the new password, and the check just above
			// guarantees it equals the new-password field.
			intent.putExtra(RESULT_NEW_PASS, confirmPassInput.getText()
					.toString());
			break;

		// Selector mode adds no extras and returns the intent unchanged.
		case SELECTOR:
			break;
		}
		// Password mode reads the plain values back from the extras it just wrote, then hashes
		// them before the request.
		if (this.inputType == ChangeInformationActivity.InputType.PASSWORD_INPUT) {
			final String oldPass = intent.getStringExtra(RESULT_OLD_PASS);

			final String newPass = intent.getStringExtra(RESULT_NEW_PASS);
			showProgress();
			getApplication();
			final LoginInformation loginInformation = IMClientApplication.getLoginInformation();
			// Only hashed passwords are sent to the server
			String hOldPass = HashUtils.md5(oldPass);
			String hNewPass = HashUtils.md5(newPass);
			final HashMap<String, Object> args = new HashMap<String, Object>(2);
			args.put("Pass", hOldPass);
			args.put("NewPass", hNewPass);
			// PasswordChangeTask receives the login information and the hashed new password along
			// with the callback.
			ApiHelper.getInstance().addRequest(
					"/api/user/ChangePassword",
					args,
					true,
					false,
					new PasswordChangeTask(loginInformation, hNewPass,
							new ApiHelper.ResultCallback() {

								@Override
								public boolean onResult(boolean success,
										int requestCode, JSONObject json) {

									// Balances the showProgress call made before the request was
									// queued.
									hideProgress();
									if (success) {
										Toast.makeText(
												ChangeInformationActivity.this,
												getString(R.string.change_password_success),
												Toast.LENGTH_LONG).show();
									} else {
										// On failure the server's "resultTag" text is shown as the
										// message.
										try {
											Toast.makeText(
													ChangeInformationActivity.this,
													json.getString("resultTag"),
													Toast.LENGTH_LONG).show();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									// The result is RESULT_OK whether or not the change succeeded,
									// and it carries the plain old and new passwords as extras.
									setResult(RESULT_OK, intent);
									closeActivity();
									return true;
								}
							}));

		} else {
			setResult(RESULT_OK, intent);
			closeActivity();
		}
	}

	/**
	 * overridePendingTransition must follow finish() directly for the reverse slide to apply to
	 * this exit.
	 */
	void closeActivity() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * The dialog is created lazily and reused. pendingRequests counts the showProgress calls that
	 * have not yet been matched by hideProgress.
	 */
	Dialog progressDialog;
	int pendingRequests;

	// Calls are counted so the dialog stays up until every request has finished
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = LoadingDialog.create(this,
					getString(R.string.please_waiting_process));
		}

		// A dialog that is not on screen means no request is still counted, so a stale count is
		// cleared before counting again.
		if (!progressDialog.isShowing()) {
			pendingRequests = 0;
		}
		// The counter works like this: two showProgress calls raise the count to 2 and show the
		// dialog once. The first hideProgress lowers it to 1 and leaves the dialog up, and the
		// second reaches 0 and dismisses it.
		if (pendingRequests == 0) {
			progressDialog.show();
		}
		pendingRequests++;
	}

	/**
	 * Each call must match an earlier showProgress, since progressDialog is created only there.
	 */
	private void hideProgress() {
		--pendingRequests;
		if (0 == pendingRequests) {
			progressDialog.dismiss();
		}
	}

	/**
	 * These three hooks are empty and final, so this screen and any subclass do no broadcast
	 * handling, filter setup or delayed work.
	 */
	@Override
	protected final void handleBroadcast(Intent intent) {

	}

	@Override
	protected final void configureIntentFilter(IntentFilter intentFilter) {

	}

	@Override
	protected final void onDelayedTask() {

	}

}
