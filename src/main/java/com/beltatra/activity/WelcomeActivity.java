/*
 * Shows the entry screen with register and login buttons and leads the user on to LogonActivity.
 * The register button opens the registration web page through WeexLauncher with REG_REQUEST. A
 * RESULT_OK for that code opens the login screen after a DebounceTask delay, copying any login id
 * and password extras from the result. On the first core-service connection, a stored login name
 * also leads to the login screen. Every path to LogonActivity here goes through
 * startLogonActivity.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dd.ShadowLayout;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.service.CoreService;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DensityUtils;
import com.beltatra.util.SystemUtils;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

public class WelcomeActivity extends BaseFragmentActivity {
    private static final int REG_REQUEST = 1;
    private ImageView backImageView;
    private Button registerButton;
    private Button loginButton;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Views are compared by reference, so this works only for the exact button instances
            // found in onCreate.
            if (v == registerButton) {
                // The URL is the login server base plus /web/register, the page title is the
                // button's own text, and REG_REQUEST routes the result to onActivityResult.
                WeexLauncher.openWithIndex(WelcomeActivity.this, null,
                        AppConfig.getLoginServerUrl(getApplicationContext()) + "/web/register",
                        null, registerButton.getText().toString(), true, REG_REQUEST);
            } else if (v == loginButton)
                WelcomeActivity.this.startLogonActivity(null);
        }
    };

    /**
     * onStart runs each time the activity returns to the foreground, so this flag limits the
     * update check to once per activity instance.
     */
    private boolean started = false;
    /**
     * Stays true until onCoreServiceConnected runs while the service is bound. This makes the automatic jump to
     * login happen at most once.
     */
    private boolean firstLaunch = true;

    @Override
    protected final void onDelayedTask() {
    }

    @Override
    protected final void handleBroadcast(Intent intent) {
    }

    @Override
    protected final void configureIntentFilter(IntentFilter intentFilter) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableSlide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        fullScreen = true;

        com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine.clearSession();

        this.backImageView = (ImageView) this.findViewById(R.id.image_view_back);

        // In full-screen mode the back image is pushed down by the status bar height, for example
        // 16 + 72 = 88 pixels. The cast requires the image's parent to supply MarginLayoutParams.
        if (JINWeexSDKEngine.isEnableFullScreenMode(this)) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) backImageView.getLayoutParams();
            layoutParams.topMargin += DensityUtils.getStatusBarHeight(this);
            backImageView.setLayoutParams(layoutParams);
        }

        this.registerButton = (Button) this.findViewById(R.id.button_register);
        this.loginButton = (Button) this.findViewById(R.id.button_login);
        this.registerButton.setOnClickListener(clickListener);
        this.loginButton.setOnClickListener(clickListener);

        // Unless the SHOW_REG_USER_BUTTON meta-data is true, the register button's container is
        // set to GONE so it takes no space.
        if (!SystemUtils.getMetaDataBoolean(getApplicationContext(), "SHOW_REG_USER_BUTTON")) {
            ShadowLayout shadowLayout = (ShadowLayout) findViewById(R.id.layout_button_reg);

            shadowLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started) {
            return;
        }

        started = true;
        getApplication();
        IMClientApplication.getUpdateManager().checkForUpdate(this, false);
    }

    @Override
    public final void onCoreServiceConnected() {
        super.onCoreServiceConnected();

        // service is inherited from the base activity; when it is null this callback does nothing
        // more.
        if (service != null) {
            service.coreService.cancelDropNotification();

            // On first launch, go straight to the login screen when a login name is already stored
            if (firstLaunch && !TextUtils.isEmpty(CoreService.getLoginName(service.coreService))) {
                // The jump runs later through DebounceTask rather than directly inside the
                // connection callback.
                new DebounceTask() {
                    @Override
                    protected final void onTriggered() {
                        WelcomeActivity.this.startLogonActivity(null);
                    }
                }.schedule(500);
            }

            // firstLaunch is cleared even when no login name was stored, so a later reconnect does
            // not trigger the jump.
            firstLaunch = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        // data may be null; startLogonActivity copies extras only when they are present.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REG_REQUEST) {
                new DebounceTask() {
                    @Override
                    protected final void onTriggered() {
                        WelcomeActivity.this.startLogonActivity(data);
                    }
                }.schedule(350);
            }
        }
    }

    private void startLogonActivity(Intent intent) {
        Intent intent1 = new Intent(getApplicationContext(), LogonActivity.class);
        // Only extras present on the result are copied; for example, a result with the id but no
        // password gives LogonActivity just the id.
        if (intent != null && intent.hasExtra(BroadcastActions.loginImId()))
            intent1.putExtra(BroadcastActions.loginImId(), intent.getStringExtra(BroadcastActions.loginImId()));
        if (intent != null && intent.hasExtra(BroadcastActions.loginImPass()))
            intent1.putExtra(BroadcastActions.loginImPass(), intent.getStringExtra(BroadcastActions.loginImPass()));

        // Scene transitions need API 21 or later, so older devices start the login screen without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Each shared view is paired with a transition name, and LogonActivity's matching
                // views must carry the same names for the animation to link them.
                ActivityCompat.startActivity(this, intent1,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                                new Pair<View, String>(this.findViewById(R.id.image_view_back), "backButton"),
                                new Pair<View, String>(this.findViewById(R.id.image_view_background), "background"),
                                new Pair<View, String>(this.findViewById(R.id.text_view_maxim), "maxim"),
                                new Pair<View, String>(this.findViewById(R.id.layout_bottom_buttons), "bottomButtons"),
                                new Pair<View, String>(this.findViewById(R.id.layout_login_input), "loginInput")).toBundle());
            } catch (Exception e) {
                // Any failure while building or starting the animated transition falls back to a
                // plain start, so the login screen still opens.
                startActivity(intent1);
            }
        } else {
            startActivity(intent1);
        }
    }
}
