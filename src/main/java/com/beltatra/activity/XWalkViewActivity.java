/*
 * Hosts an XWalkViewFragment and keeps it inactive until the Crosswalk runtime reports that
 * initialization has either completed or been cancelled. Both outcomes set fragmentReady and pass
 * it to the fragment through setActive, so the fragment starts loading in either case. onCreate
 * builds the XWalkActivityDelegate before it looks up the fragment. onResume forwards to the
 * delegate, and the readiness callbacks come from there. The create step also shows a popup
 * anchored on the layout's first child.
 */
package com.beltatra.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.beltatra.banbi.R;
import com.beltatra.fragment.XWalkViewFragment;
import com.beltatra.utils.DebugLog;

import org.xwalk.core.XWalkActivityDelegate;

public class XWalkViewActivity extends WebViewBaseActivity {

    private XWalkViewFragment contentFragment;
    /**
     * Set by either delegate callback. onCreate reads it again in case readiness arrived before
     * the fragment lookup.
     */
    private boolean fragmentReady = false;

    @Override
    protected final void initViews() {setContentView(R.layout.activity_xwalk_view);}

    private XWalkActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Runnable onXWalkViewInitCompletedCallback = new Runnable() {
            @Override
            public void run() {
                DebugLog.d();
                fragmentReady = true;
                if (contentFragment != null) {
                    contentFragment.setActive(fragmentReady);
                }
            }
        };
        // A cancelled runtime setup is handled like a successful one: the fragment is still
        // activated, so the page can load.
        final Runnable onXWalkInitCancelledCallback = new Runnable() {
            @Override
            public void run() {
                DebugLog.d();
                // Continue
                fragmentReady = true;
                if (contentFragment != null) {
                    contentFragment.setActive(fragmentReady);
                }
            }
        };
        delegate = new XWalkActivityDelegate(this,
                onXWalkViewInitCompletedCallback, onXWalkInitCancelledCallback);


        contentFragment = (XWalkViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Covers a callback that fired before contentFragment was assigned. If the callback fires
        // later, it activates the fragment itself.
        if (fragmentReady && contentFragment != null) {
            contentFragment.setActive(fragmentReady);
        }

        final ViewGroup activitylayout = (ViewGroup) findViewById(R.id.activitylayout);
        final View child0 = activitylayout.getChildAt(0);
        showPopupWindow(activitylayout, child0);
    }

    private void notifyFragmentReady() {
        fragmentReady = true;
        if (contentFragment != null) {
            contentFragment.setActive(fragmentReady);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (delegate != null) {
            delegate.onResume();
        }
    }

}
