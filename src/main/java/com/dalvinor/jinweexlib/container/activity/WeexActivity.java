/*
 * An Activity that hosts a Weex page inside a WeexFragment, registers itself with
 * WeexNavigatorModule, and returns JSON data to its caller when closed. A KeyboardHeightPopup is
 * shown shortly after creation and reports the keyboard height to this activity only while it is
 * resumed. In full-screen mode that height shrinks the page view so the content stays above the
 * keyboard. Key presses and memory-trim callbacks go to the fragment first.
 */
package com.dalvinor.jinweexlib.container.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.container.WeexContainer;
import com.beltatra.util.KeyboardHeightListener;
import com.dalvinor.jinweexlib.keyboard.KeyboardHeightPopup;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.beltatra.slideback.SlideBackActivity;

public class WeexActivity extends SlideBackActivity implements WeexContainer, KeyboardHeightListener {
    public static final String EXTRA_DATA = "DATA";
    Handler handler = new Handler();
    private WeexFragment fragment;
    private ViewGroup rootContainer;
    private KeyboardHeightPopup promptWindow;
    private boolean pushingLandscape = false;
    private boolean prompting = false;
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jin_activity_weex);
        promptWindow = new KeyboardHeightPopup(this);

        rootContainer = (ViewGroup) findViewById(R.id.activity_weex);
        // The popup is shown after a 500 ms delay, and only once its parent view has a window
        // token, because a popup cannot be shown without one.
        rootContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardHeightPopup popup = promptWindow;
                //窗口已可用时显示键盘高度监听弹窗
                if (!popup.isShowing() && popup.parentView.getWindowToken() != null) {
                    popup.setBackgroundDrawable(new ColorDrawable(0));
                    popup.showAtLocation(popup.parentView, 0, 0, 0);
                }
            }
        }, 500);
        fragment = new WeexFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.activity_weex, fragment);
        transaction.commit();
        // Intents without a parentInstance extra go through addContainer with an empty id;
        // otherwise setContainer receives the parent instance id taken from the intent.
        if (!getIntent().hasExtra("parentInstance")) {
            WeexNavigatorModule.addContainer(this, "", null);
        } else {
            WeexNavigatorModule.setContainer(this, getIntent().getStringExtra("parentInstance"));
        }

    }

    public boolean isPushingLandscape() {
        return pushingLandscape;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed here and set again in onResume, so keyboard height changes reach
        // this activity only while it is resumed.
        promptWindow.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        promptWindow.listener = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        promptWindow.listener = null;
        promptWindow.dismiss();
    }

    /**
     * 关闭当前容器
     *
     * @param data 返回给上一页面的数据
     */
    @Override
    public void close(JSONObject data) {
        Intent obj = new Intent();
        // data must not be null, because its toString text is stored under EXTRA_DATA and returned
        // to the caller with RESULT_OK.
        obj.putExtra(EXTRA_DATA, data.toString());
        setResult(RESULT_OK, obj);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation is used only when a modal extra is present and false; without
        // the extra, or when it is true, the default transition is kept.
        if (getIntent().hasExtra("modal")) {
            if (!getIntent().getBooleanExtra("modal", false)) {
                overridePendingTransition(R.anim.jin_weex_slide_in_left, R.anim.jin_weex_slide_out_right);
            }
        }

    }

    /**
     * Finishes with animations chosen by the caller; it calls the superclass finish directly, so
     * the modal-based animation in finish() is not applied.
     */
    public void finish(int enter, int exit) {
        super.finish();
        overridePendingTransition(enter, exit);
    }

    public WeexFragment getFragment() {
        return fragment;
    }

    @Override
    public String getInstanceId() {
        return fragment.getInstanceId();
    }

    public boolean isPrompting() {
        return prompting;
    }

    public void setPrompting(boolean prompting) {
        this.prompting = prompting;
    }

    public void setPushingLandscape(boolean pushingLandscape) {
        this.pushingLandscape = pushingLandscape;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the key first. Because && binds tighter than ||, the activity's own
        // handling runs only when there is no fragment or the fragment did not consume the key.
        return fragment != null && fragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyboardHeightChanged(final int height, int orientation) {
        if (JINWeexSDKEngine.isEnableFullScreenMode(WeexActivity.this)) {
            String orientationStr = orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
            new StringBuilder("onKeyboardHeightChanged in pixels: ").append(height).append(" ").append(orientationStr);
            // A positive height sets the first child's height to the container height minus the
            // keyboard height, e.g. 1920 - 800 = 1120 px; zero or less restores MATCH_PARENT.
            if (height > 0) {
                //重设置容器高度
                rootContainer.getChildAt(0).getLayoutParams().height = rootContainer.getHeight() - height;
            } else {
                rootContainer.getChildAt(0).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // Needed so that the changed layout height takes effect.
            rootContainer.requestLayout();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (fragment != null) {
            // The fragment is trimmed before the activity's own handling runs.
            fragment.onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }
}
