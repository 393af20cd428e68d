/*
 * Settings screen whose switches write straight into the application's AppSettings object, and
 * whose rows open the text size, blacklist and account binding screens. onCreate finds the views
 * and attaches the listeners, and hides the binding row in enterprise mode or when its URL
 * resource is empty. onStart reloads every control from AppSettings each time the screen becomes
 * visible, so a text size changed in TextSizeSetActivity shows on return. Because the listeners
 * are attached before onStart sets the checked states, any setChecked that changes a switch's
 * state also fires its listener, which writes the same value back. Saving and logout both use the
 * inherited service field.
 */
package com.beltatra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.AppConfig;
import com.beltatra.view.ListSimpleItem;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

public class SettingActivity extends BaseFragmentActivity {

    private PublicTitleFragment titleFragment;
    private TextView quitSignText;
    private ListSimpleItem textSizeItem;
    private ListSimpleItem blacklistItem;
    private ListSimpleItem bindWeixinItem;
    private Switch enterSendSwitch;
    private Switch playSoundSendSwitch;
    private Switch playSoundReceiveSwitch;
    private Switch vibrateReceiveSwitch;
    private Switch alertIncomingSwitch;
    private Switch alertEvenInPhoneSwitch;
    private Switch hideIncomingAnsweringSwitch;

    /**
     * Set once in onCreate. The listeners and onStart all reach AppSettings through it.
     */
    IMClientApplication app;
    /**
     * This is the result code passed to setResult when the user confirms logout. Being public and
     * static, it is shared by every instance and can be read by callers.
     */
    public static int resultCode = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_title);
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        titleFragment.callback = titleListener;
        titleFragment.setTitle(getString(R.string.system_setting));

        quitSignText = (TextView) findViewById(R.id.text_quit_sign);
        // Tapping the quit text opens the logout confirmation built in confirmLogout.
        quitSignText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });

        textSizeItem = (ListSimpleItem) findViewById(R.id.list_view_text_size);
        blacklistItem = (ListSimpleItem) findViewById(R.id.list_view_blacklist);
        bindWeixinItem = (ListSimpleItem) findViewById(R.id.list_view_bind_weixin);
        enterSendSwitch = (Switch) findViewById(R.id.switch_enter_send_message);
        playSoundSendSwitch = (Switch) findViewById(R.id.switch_play_sound_when_sended_message);
        playSoundReceiveSwitch = (Switch) findViewById(R.id.switch_play_sound_when_receive_message);
        vibrateReceiveSwitch = (Switch) findViewById(R.id.switch_play_vibrator_when_receive_message);
        alertIncomingSwitch = (Switch) findViewById(R.id.switch_alert_incoming_calls);
        alertEvenInPhoneSwitch = (Switch) findViewById(R.id.switch_alert_incoming_calls_even_in_phone);
        hideIncomingAnsweringSwitch = (Switch) findViewById(R.id.switch_hide_incoming_call_when_answering);

        textSizeItem.setIconVisible(false);
        textSizeItem.setText(getResources().getString(R.string.change_text_size));

        blacklistItem.setIconVisible(false);
        blacklistItem.setText(getResources().getString(R.string.black_list_manager));

        bindWeixinItem.setIconVisible(false);
        bindWeixinItem.setText(getResources().getString(R.string.string_bind_weixin));

        app = (IMClientApplication) getApplication();

        // Each listener changes only the in-memory setting at once. Writing to storage is left to
        // the state task started in onPause.
        enterSendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getAppSettings().enterSendMessage = isChecked;
            }
        });

        playSoundSendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getAppSettings().playSoundWhenSendMessage = isChecked;
            }
        });

        playSoundReceiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getAppSettings().playSoundWhenReceiveMessage = isChecked;
            }
        });

        vibrateReceiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getAppSettings().vibrateWhenReceiveMessage = isChecked;
            }
        });

        // The two dependent switches are usable only while incoming-call alerts are on. Turning
        // this off greys out hide-incoming-when-answering.
        alertIncomingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getAppSettings().alertIncomingCall = isChecked;
                alertEvenInPhoneSwitch.setEnabled(isChecked);
                hideIncomingAnsweringSwitch.setEnabled(isChecked);
            }
        });

        // This listener writes no setting. onStart hides the switch, and only its enabled state
        // follows the alert switch.
        alertEvenInPhoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        hideIncomingAnsweringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getAppSettings().hideIncomingCallWhenAnswering = isChecked;
            }
        });

        textSizeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, TextSizeSetActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        blacklistItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressBookContainerActivity.launchPage(SettingActivity.this, AddressBookContainerActivity.PageType.BLACKLIST);
            }
        });

        bindWeixinItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page to open comes from the bind_weixin_url resource and is passed to
                // WeexActivity as bundleUrl, along with false values for fullScreen and modal.
                Intent intent = new Intent(getApplicationContext(), WeexActivity.class);
                Bundle extras = new Bundle();
                String bundleUrl = getString(R.string.bind_weixin_url);
                extras.putString("bundleUrl", bundleUrl);
                extras.putBoolean("fullScreen", false);
                extras.putBoolean("modal", false);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        // The row is hidden in enterprise mode or when the URL resource is empty, since there is
        // no page to open then. The separate view_bind_weixin view is hidden with it.
        if (AppConfig.isEnterpriseMode(this) || TextUtils.isEmpty(getString(R.string.bind_weixin_url))) {
            bindWeixinItem.setVisibility(View.GONE);
            findViewById(R.id.view_bind_weixin).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The text size is shown through its own toString(Context), so the label always matches
        // the value stored in AppSettings.
        textSizeItem.setTextRight(app.getAppSettings().textSize.toString(this));
        enterSendSwitch.setChecked(app.getAppSettings().enterSendMessage);
        playSoundSendSwitch.setChecked(app.getAppSettings().playSoundWhenSendMessage);
        playSoundReceiveSwitch.setChecked(app.getAppSettings().playSoundWhenReceiveMessage);
        vibrateReceiveSwitch.setChecked(app.getAppSettings().vibrateWhenReceiveMessage);
        alertIncomingSwitch.setChecked(app.getAppSettings().alertIncomingCall);
        // This runs on every start, so the switch stays hidden even if layout or code elsewhere
        // shows it.
        alertEvenInPhoneSwitch.setVisibility(View.GONE);
        hideIncomingAnsweringSwitch.setChecked(app.getAppSettings().hideIncomingCallWhenAnswering);
        hideIncomingAnsweringSwitch.setEnabled(app.getAppSettings().alertIncomingCall);
    }

    /**
     * The switches here and the text size of TextSizeSetActivity change AppSettings in memory:
     * CoreService saves its stores as this screen is left, since the process may be ended at any
     * time after.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // When service is null, nothing is written at this point.
        if (service != null)
            service.coreService.new StateTask(service.coreService, true).execute();
    }

    /**
     * Back goes through closeWithAnimation to play the reverse slide transition.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithAnimation();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
        @Override
        public void onTitleClick() {
        }
        @Override
        public void onSearch() {
        }
        @Override
        public void onClose() {
        }
        @Override
        public void onBack() {
            closeWithAnimation();
        }
        @Override
        public void onAction() {}
        @Override
        public void onMore() {
        }
        @Override
        public void onSlidingMenu() {
        }
    };

    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Asks before logging out. It does nothing while service is null, because confirming needs
     * service.coreService.
     */
    public void confirmLogout() {
        if (service == null) {
            return;
        }

        // The dialog is created first and then set up through AlertDialog setters, not through the
        // builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setTitle(getResources().getString(R.string.quit_login));
        dialog.setMessage(getResources().getString(R.string.quit_login_tag));
        // Not cancelable, so back and outside taps do not dismiss it. Only the two buttons close
        // it.
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order is: close this screen, report resultCode with the launching
                        // intent, then sign out and run logout handling on the core service.
                        SettingActivity.this.finish();
                        setResult(resultCode, getIntent());
                        service.coreService.signOut();
                        service.coreService.handleLogout();
                        // A fade is used here instead of the slide that a normal back press plays.
                        overridePendingTransition(R.anim.fade, R.anim.hold);
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel only lets the dialog dismiss itself, leaving the session and the
                    // screen as they were.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.show();
    }

    /**
     * These base-class hooks are empty, so this screen handles no broadcasts and has no delayed
     * task.
     */
    @Override
    protected void handleBroadcast(Intent intent) {}

    @Override
    protected void configureIntentFilter(IntentFilter filter) {}

    @Override
    protected void onDelayedTask() {}
}
