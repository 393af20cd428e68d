/*
 * A login screen that gathers credentials and sends them all into startLogin. They can come from
 * the form, from intent extras, from the register or password pages' results, or from a weexLogin
 * broadcast. startLogin needs a bound service and non-empty fields; it then arms a five-minute
 * timeout, calls service.login and shows loadingDialog. The result comes back through
 * AuthReceiver, which ends the attempt and either opens MainActivity or shows a failure alert.
 * onCoreServiceConnected fills in saved credentials, may log in automatically, and runs any login
 * that was waiting for the service. loggingIn, loginTimer, alertBuilder and offlineAlertShown are
 * shared by all these paths, so each one that ends an attempt clears them the same way.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.app.SharedElementCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dd.ShadowLayout;
import com.beltatra.app.IMClientApplication;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.service.CoreService;
import com.beltatra.session.Authorizer;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;
import com.dalvinor.jinweexlib.container.popup.WeexPopupView;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LogonActivity extends BaseFragmentActivity {
    private static final String TAG = LogonActivity.class.getSimpleName();
    /**
     * Request code for the password page opened from forgetPasswordText; onActivityResult takes
     * returned credentials only when the request code matches this.
     */
    private static final int REG_OR_PASSWORD_REQUEST = 1;
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * pendingId and pendingPassword hold credentials between their arrival and the moment
     * startLogin can run; the DebounceTask in loginFromIntent reads them when it fires, not when
     * it is scheduled.
     */
    private String pendingId;
    private String pendingPassword;
    /**
     * Set only in onActivityResult when no service is bound yet; onCoreServiceConnected then logs
     * in with pendingId and pendingPassword instead of the stored name.
     */
    private boolean loginPending;
    private AuthReceiver authReceiver;
    /**
     * Set by startLogin and cleared by the back key on the loading dialog, the timeout handler,
     * AuthReceiver and onDestroy. Only tryLogin checks it, so the broadcast and intent paths can
     * start a login while one is running.
     */
    boolean loggingIn = false;
    /**
     * Stops a second alert about a lost session: set when the dropped-session alert is scheduled
     * or SESSION_ALREADY_EXISTS arrives, reset by each startLogin. While it is true, AuthReceiver
     * shows no failure alert.
     */
    boolean offlineAlertShown = false;
    /**
     * One builder serves every alert; each use sets the button, title and message again before
     * create, so no text carries over from an earlier alert.
     */
    private AlertDialog.Builder alertBuilder;
    private ImageView backButton;
    private LoadingDialog loadingDialog;
    private WeexPopupView popupView;
    private TextView maximText;
    private TextView forgetPasswordText;
    private ImageView weixinImage, smsImage;
    private LinearLayout inputLayout, weixinLoginLayout, smsLoginLayout, otherLoginTypeLayout;
    private boolean transitionFinished = false;
    /**
     * Built in onCreate and used both after a successful login and when the service is already
     * logged in on connect.
     */
    Intent mainIntent = null;
    /**
     * Set to null whenever it is cancelled, so every cancel site checks for null first.
     */
    private Timer loginTimer = new Timer();
    /**
     * The timer runs on its own thread, so it posts what=1 to loginTimeoutHandler and the timeout is handled
     * on the main thread. startLogin replaces this task and the timer on every attempt.
     */
    private TimerTask loginTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            loginTimeoutHandler.sendMessage(message);
        }
    };

    @Override
    protected final void configureIntentFilter(IntentFilter intentFilter) {
        // Adds the two actions that handleBroadcast checks for.
        intentFilter.addAction(BroadcastActions.downloadingTeams());
        intentFilter.addAction(BroadcastActions.weexLogin());
    }

    @Override
    protected final void handleBroadcast(Intent intent) {
        // A weexLogin broadcast logs in with its "id" and "pass" extras directly. It skips
        // tryLogin, so neither the privacy-policy checkbox nor the loggingIn guard applies.
        if (BroadcastActions.weexLogin().equals(intent.getAction())) {
            usernameInput.setText(intent.getStringExtra("id"));
            passwordInput.setText("");
            startLogin(intent.getStringExtra("id"), intent.getStringExtra("pass"));
        }
        // downloadingTeams only changes the dialog text; loadingDialog stays null until onCreate
        // creates it, hence the check.
        if (BroadcastActions.downloadingTeams().equals(intent.getAction()) && loadingDialog != null) {
            loadingDialog.setMessage(getApplication().getString(R.string.in_login));
        }
    }

    @Override
    protected final void onDelayedTask() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Credentials from the register or password pages. Without a bound service they are kept,
        // and onCoreServiceConnected logs in with them once loginPending is set.
        if (resultCode == RESULT_OK && requestCode == REG_OR_PASSWORD_REQUEST) {
            pendingId = data.getStringExtra(BroadcastActions.loginImId());
            pendingPassword = data.getStringExtra(BroadcastActions.loginImPass());
            // With a bound service the login starts at once; otherwise it waits for
            // onCoreServiceConnected.
            if (service != null) {
                usernameInput.setText(pendingId);
                passwordInput.setText("");
                startLogin(pendingId, pendingPassword);
            } else {
                loginPending = true;
            }
        }
    }

    /**
     * onStart runs every time the screen becomes visible again; this flag limits the update check
     * to the first start.
     */
    private boolean started2 = false;

    @Override
    protected void onStart() {
        super.onStart();
        if (started2) return;
        started2 = true;
        getApplication();
        IMClientApplication.getUpdateManager().checkForUpdate(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before loginFromIntent, which reads getIntent(); clearing
        // intentHandled lets the new intent's extras be handled even though an earlier intent
        // already was.
        setIntent(intent);
        intentHandled = false;
        loginFromIntent();
    }

    private boolean intentHandled = false;

    private void loginFromIntent() {
        // Runs at most once per intent, and only after the service is bound. onCoreServiceConnected calls it
        // again once the service is there.
        if (intentHandled) return;
        if (service == null) return;
        intentHandled = true;
        // Both extras must be present. Otherwise nothing is filled in, yet intentHandled stays
        // true for this intent.
        if (getIntent().hasExtra(BroadcastActions.loginImId()) && getIntent().hasExtra(BroadcastActions.loginImPass())) {
            pendingId = getIntent().getStringExtra(BroadcastActions.loginImId());
            pendingPassword = getIntent().getStringExtra(BroadcastActions.loginImPass());
            usernameInput.setText(pendingId);
            passwordInput.setText("");
            // The login is started from a DebounceTask scheduled with 500 instead of inline, after
            // the name field has been filled.
            new DebounceTask() {
                @Override
                protected void onTriggered() {
                    startLogin(pendingId, pendingPassword);
                }
            }.schedule(500);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initWindow();
        fullScreen = true;
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The enter transition is postponed here and resumed further down in onCreate, after
            // the status-bar margins have been applied.
            supportPostponeEnterTransition();
        }
        setContentView(R.layout.activity_logon);
        JINWeexSDKEngine.clearSession();
        backButton = (ImageView) findViewById(R.id.image_view_back);
        mainIntent = new Intent(this, MainActivity.class);
        // Registered for the login result here and unregistered in onDestroy; the two must stay
        // paired.
        authReceiver = new AuthReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.loginResult());
        registerReceiver(authReceiver, intentFilter);
        usernameInput = (EditText) findViewById(R.id.edit_text_id);
        passwordInput = (EditText) findViewById(R.id.edit_text_pass);
        maximText = (TextView) findViewById(R.id.text_view_maxim);
        forgetPasswordText = (TextView) findViewById(R.id.text_view_forget_pass);
        weixinImage = (ImageView) findViewById(R.id.image_view_weixin);
        smsImage = (ImageView) findViewById(R.id.image_view_sms);
        inputLayout = (LinearLayout) findViewById(R.id.layout_login_input);
        weixinLoginLayout = (LinearLayout) findViewById(R.id.layout_login_as_weixin);
        smsLoginLayout = (LinearLayout) findViewById(R.id.layout_login_as_sms);
        otherLoginTypeLayout = (LinearLayout) findViewById(R.id.layout_other_login_type);
        // An empty URL resource turns off the Weixin entry. The "other login types" row becomes
        // INVISIBLE, so it keeps its space in the layout.
        if (TextUtils.isEmpty(getString(R.string.login_as_weixin_url))) {
            weixinLoginLayout.setVisibility(View.GONE);
            otherLoginTypeLayout.setVisibility(View.INVISIBLE);
        } else {
            weixinLoginLayout.setVisibility(View.VISIBLE);
            weixinLoginLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // If Weixin is not installed, the click shows a toast and does nothing else.
                    if (!((IMClientApplication) getApplication()).getWxApi().isWXAppInstalled()) {
                        Toast.makeText(LogonActivity.this, getString(R.string.string_weixin_not_install),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject data = new JSONObject();
                    data.put("url", getString(R.string.login_as_weixin_url));
                    data.put("width", 0);
                    data.put("height", 0);
                    data.put("align", "top");
                    // A popup that is still showing is dismissed before a new one replaces it, so
                    // at most one is shown; onDestroy dismisses the last one.
                    if (popupView != null && popupView.isShowing()) popupView.dismiss();
                    popupView = new WeexPopupView(LogonActivity.this, data, null, false);
                    popupView.renderWeex();
                }
            });
        }
        // An empty SMS URL hides that entry. Otherwise its visibility stays as the layout defines
        // it.
        if (TextUtils.isEmpty(getString(R.string.login_as_sms_url))) {
            smsLoginLayout.setVisibility(View.GONE);
        } else {
            smsLoginLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), WeexActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("bundleUrl", getString(R.string.login_as_sms_url));
                    bundle.putBoolean("fullScreen", true);
                    bundle.putBoolean("modal", false);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        final TextView privacyPolicyView = (TextView) findViewById(R.id.textViewPrivacyPolicy);
        // Each legal link is hidden when its URL resource is empty; the separator between them is
        // hidden only when both links are hidden.
        if (TextUtils.isEmpty(getString(R.string.privacy_policy_url))) privacyPolicyView.setVisibility(View.GONE);
        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeexLauncher.openEx(LogonActivity.this, null, getString(R.string.privacy_policy_url), null,
                        privacyPolicyView.getText().toString(), true, false);
            }
        });

        final TextView serviceProtocolView = (TextView) findViewById(R.id.textViewServiceProtocal);
        if (TextUtils.isEmpty(getString(R.string.service_protocol_url)))
            serviceProtocolView.setVisibility(View.GONE);
        serviceProtocolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeexLauncher.openEx(LogonActivity.this, null, getString(R.string.service_protocol_url), null,
                        serviceProtocolView.getText().toString(), true, false);
            }
        });

        if (privacyPolicyView.getVisibility() == View.GONE && serviceProtocolView.getVisibility() == View.GONE) {
            findViewById(R.id.textViewSplit).setVisibility(View.GONE);
        }

        ((Button) findViewById(R.id.button_try_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLogin();
            }
        });
        // Returning false leaves the editor's own handling of the action in place after tryLogin
        // runs.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tryLogin();
                }
                return false;
            }
        });

        // The status-bar height is added to the top margins; maximText gets half of it by integer
        // division, so a height of 25 adds 25 to the back button and input area and 12 to
        // maximText.
        if (JINWeexSDKEngine.isEnableFullScreenMode(this)) {
            int statusBarHeightDp = DensityUtils.getStatusBarHeight(this);
            ((ViewGroup.MarginLayoutParams) backButton.getLayoutParams()).topMargin += statusBarHeightDp;
            ((ViewGroup.MarginLayoutParams) inputLayout.getLayoutParams()).topMargin += statusBarHeightDp;
            ((ViewGroup.MarginLayoutParams) maximText.getLayoutParams()).topMargin += statusBarHeightDp / 2;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startPostponedEnterTransition();
        }

        alertBuilder = new AlertDialog.Builder(LogonActivity.this);
        // Created once and reused for every attempt; it cannot be dismissed by a touch outside,
        // and the back key cancels the login.
        loadingDialog = LoadingDialog.create(this, getString(R.string.in_login));
        loadingDialog.setOnKeyListener(loadingKeyListener);
        loadingDialog.setCanceledOnTouchOutside(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    supportFinishAfterTransition();
                } else {
                    finish();
                }
            }
        });
        // Manifest meta-data flags decide whether the find-password and register entries are
        // shown.
        if (!SystemUtils.getMetaDataBoolean(getApplicationContext(), "SHOW_FIND_PASS_BUTTON")) {
            forgetPasswordText.setVisibility(View.INVISIBLE);
        }
        if (!SystemUtils.getMetaDataBoolean(getApplicationContext(), "SHOW_REG_USER_BUTTON")) {
            ((ShadowLayout) findViewById(R.id.layout_button_reg)).setVisibility(View.GONE);
        }
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened with REG_OR_PASSWORD_REQUEST so that credentials returned by the page
                // reach onActivityResult.
                WeexLauncher.openWithIndex(LogonActivity.this, null, AppConfig.getLoginServerUrl(getApplicationContext())
                                + "/web/password", null,
                        forgetPasswordText.getText().toString(), true, REG_OR_PASSWORD_REQUEST);
            }
        });

        // register a shared element transitioning callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setEnterSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements,
                                                 List<View> sharedElementSnapshots) {
                    super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots);
                    if (transitionFinished) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        }
                    }
                }
            });
        }

        // Enterprise mode runs last, so hiding the back button and the other login types overrides
        // the visibility settings made earlier.
        if (AppConfig.isEnterpriseMode(this)) {
            backButton.setVisibility(View.INVISIBLE);
            otherLoginTypeLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void finishAfterTransition() {
        // The flag is set before super.finishAfterTransition starts the exit transition, so the
        // shared-element callback sees it.
        transitionFinished = true;
        super.finishAfterTransition();
    }

    private DialogInterface.OnKeyListener loadingKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back on the loading dialog ends the attempt just as a timeout does, but shows no
            // alert. Returning false lets the dialog handle the key as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                loadingDialog.dismiss();
                loggingIn = false;
                if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer = null;
                }
                if (service != null) service.cancelLogin();
            }
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.d();

        // The receiver is unregistered first, so no login result arrives after the dialog and
        // timer have been torn down.
        unregisterReceiver(authReceiver);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loggingIn = false;
        if (loginTimer != null) {
            loginTimer.cancel();
            loginTimer = null;
        }
        // A null builder tells the delayed alert tasks and loginTimeoutHandler that the screen is gone, so
        // they show nothing.
        alertBuilder = null;
        if (popupView != null && popupView.isShowing()) popupView.dismiss();
    }

    @Override
    public final void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        if (service == null) return;
        // A dropped session is cleared here so it is reported once. The alert waits on a
        // DebounceTask, which checks alertBuilder in case the screen was destroyed meanwhile.
        if (CoreService.isDropped(service.coreService)) {
            service.clearDropped();
            if (!offlineAlertShown) {
                offlineAlertShown = true;
                new DebounceTask() {
                    @Override
                    protected void onTriggered() {
                        if (alertBuilder == null) return;
                        alertBuilder.setPositiveButton(getString(R.string.button_ok), null).setTitle
                                (getString(R.string.session_offline)).setMessage(getString(R.string
                                .login_session_dropped)).create().show();
                    }
                }.schedule(500);
            }
        }
        service.coreService.cancelDropNotification();

        // Credentials returned while no service was bound take priority over the stored login
        // name.
        if (loginPending) {
            usernameInput.setText(pendingId);
            passwordInput.setText("");
            startLogin(pendingId, pendingPassword);
        } else {

            // A stored password of exactly 32 characters counts as saved. The field shows the
            // saved_password placeholder, never the stored value, and startLogin recognises that
            // placeholder later.
            usernameInput.setText(CoreService.getLoginName(service.coreService));
            if (CoreService.getPassword(service.coreService) != null && CoreService.getPassword(service
                    .coreService).length() == 32)
                passwordInput.setText(getString(R.string.saved_password));
            // With a name already filled in, focus moves to the password field.
            if (usernameInput.getText().length() > 0) passwordInput.requestFocus();
            // An existing session goes straight to MainActivity, and this screen is closed.
            if (service.isLoggedIn()) {
                startActivity(mainIntent);
                finish();
            } else {
                // Auto-login needs a name, the untouched placeholder, a 32-character stored
                // password and a ready DManager. It returns before loginFromIntent, so intent
                // credentials are ignored in that case.
                boolean mayAutoLogin = service != null && (getApplication() != null) && usernameInput.getText() !=
                        null && usernameInput.getText().length() > 0 && passwordInput.getText() != null &&
                        passwordInput.getText().toString().equals(getString(R.string.saved_password)) &&
                        CoreService.getPassword(service.coreService) != null && CoreService.getPassword(service
                        .coreService).length() == 32 && IMClientApplication.getUpdateManager().isReady(android.preference.PreferenceManager.getDefaultSharedPreferences(this), this);
                if (mayAutoLogin) {
                    // tryLogin still requires the privacy checkbox; if it is unchecked, the
                    // auto-login shows the privacy alert instead.
                    tryLogin();
                    return;
                }
            }
            // Reached when auto-login was not possible, so intent credentials are handled now that
            // the service is bound.
            loginFromIntent();
        }
    }

    /**
     * Entry point for the button and the keyboard's Done action: the privacy checkbox is checked
     * first, then the loggingIn guard, and the raw field texts are passed on.
     */
    private void tryLogin() {
        boolean agreedPp = ((CheckBox) findViewById(R.id.checkBoxPrivacyPolicy)).isChecked();
        if (agreedPp == false) {
            alertBuilder.setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string.title_hint)).setMessage(getString(R.string.must_allow_privacy_policy)).create().show();
            return;
        }
        if (loggingIn) return;
        startLogin(usernameInput.getText().toString(), passwordInput.getText().toString());
    }

    private void startLogin(String userId, String password) {
        // Without a service the call does nothing at all and nothing is queued, unlike
        // onActivityResult, which sets loginPending.
        if (service == null) return;
        // An empty name or password shows a hint alert, and no timer, flag or dialog is touched.
        if (userId.length() == 0) {
            alertBuilder.setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string
                    .title_hint))
                    .setMessage(getString(R.string.login_input_username)).create().show();
            return;
        }
        if (password.length() == 0) {
            alertBuilder.setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string
                    .title_hint))
                    .setMessage(getString(R.string.login_input_password)).create().show();
            passwordInput.requestFocus();
            return;
        }
        // Hides the keyboard using the decor view's window token, whichever view in the window has
        // focus.
        View currentFocus = this.getWindow().peekDecorView();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        loggingIn = true;

        // A cancelled java.util.Timer cannot schedule again, so each attempt cancels any earlier
        // timer and makes a new Timer and task.
        if (loginTimer != null) {
            loginTimer.cancel();
            loginTimer = null;
        }
        loginTimer = new Timer();
        loginTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                loginTimeoutHandler.sendMessage(message);
            }
        };
        // login times out after five minutes
        loginTimer.schedule(loginTimeoutTask, 5 * 60 * 1000);

        offlineAlertShown = false;
        // The placeholder is swapped for null only when a 32-character password is stored. For
        // example, the field holds saved_password and the stored value has 32 characters:
        // login(userId, null) is called. Any other text is sent as typed.
        if (password.equals(getString(R.string.saved_password)) && CoreService.getPassword(service.coreService) !=
                null && CoreService.getPassword(service.coreService).length() == 32) {
            service.login(userId, null);
        } else {
            service.login(userId, password);
        }

        // The dialog is shown after service.login has been called.
        loadingDialog.show();
    }

    /**
     * Built while the activity is constructed on the main thread, so timer messages are handled on
     * that thread's looper.
     */
    private final Handler loginTimeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                DebugLog.d();
                if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer = null;
                }
                // If the session came up anyway, only the timer is cleared and no alert is shown.
                if (service != null && service.isLoggedIn()) {
                } else {
                    // After onDestroy the builder is null, so a late timeout does nothing further.
                    if (alertBuilder == null) return false;
                    loadingDialog.dismiss();
                    loggingIn = false;
                    if (service != null) service.cancelLogin();
                    alertBuilder.setPositiveButton(getString(R.string.button_ok), null)
                            .setTitle(getString(R.string.title_hint))
                            .setMessage(getString(R.string.login_timeout))
                            .create().show();
                }
            }
            return false;
        }
    });

    /**
     * Receives loginResult broadcasts while the activity exists and turns each one into navigation
     * or an alert.
     */
    private final class AuthReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every result ends the current attempt: the guard is cleared and the timeout is
            // cancelled before the result is even read.
            loggingIn = false;

            if (loginTimer != null) {
                loginTimer.cancel();
                loginTimer = null;
            }


            String errPrompt = "";
            // Enum valueOf throws when the extra is missing or names no AuthResult constant.
            Authorizer.AuthResult authResult = Authorizer.AuthResult.valueOf(intent.getStringExtra
                    (BroadcastActions.result()));
            new StringBuilder("AuthorizeResultType").append(authResult);
            DebugLog.d();
            // Success needs both VALID_SUCCESS and a state code of 200; the code defaults to 0.
            // VALID_SUCCESS with 500 breaks out with errPrompt still empty, so the failure alert
            // shows no message.
            int result = intent.getIntExtra(BroadcastActions.stateCode(), 0);
            switch (authResult) {
                case VALID_SUCCESS:
                    if (result == 200) {
                        // On success the dialog is dismissed after finish, and the return skips
                        // the failure alert.
                        startActivity(mainIntent);
                        overridePendingTransition(R.anim.fade, R.anim.hold);
                        finish();
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        return;
                    }
                    break;
                case VALID_FAIL:
                    errPrompt = getString(R.string.login_result_valid_fail);
                    break;
                case DISABLED:
                    errPrompt = getString(R.string.login_result_disabled);
                    break;
                case NETWORK_ERROR:
                    errPrompt = getString(R.string.login_result_network_error);
                    break;
                case SERVER_EXPIRED:
                    errPrompt = getString(R.string.login_result_server_expired);
                    break;
                case SERVER_ERROR:
                    errPrompt = getString(R.string.login_result_server_error);
                    break;
                case SESSION_ALREADY_EXISTS:
                    errPrompt = getString(R.string.login_result_session_already_exists);
                    break;
            }
            // Any result not listed in the switch also ends up here with an empty errPrompt.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            if (offlineAlertShown) return;

            // SESSION_ALREADY_EXISTS still shows its alert, but it sets the flag so that later
            // failures show no alert until the next startLogin.
            if (authResult == Authorizer.AuthResult.SESSION_ALREADY_EXISTS) {
                offlineAlertShown = true;
            }
            alertBuilder.setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string
                    .login_fail)).setMessage(errPrompt).create().show();
        }
    }
}
