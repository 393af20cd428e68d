package com.beltatra.activity;

/**
 * The plain web page screen WeexLauncher opens: the page fragment fills the window.
 */
public class WebViewActivity extends WebViewBaseActivity {
    @Override
    protected final void initViews() {
        setContentView(R.layout.activity_web_view);
    }
}
