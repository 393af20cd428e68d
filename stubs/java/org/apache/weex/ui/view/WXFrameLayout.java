// Stand-in for the Weex engine's div view: a plain FrameLayout.
package org.apache.weex.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

public class WXFrameLayout extends FrameLayout {
    public WXFrameLayout(Context context) {
        super(context);
    }
}
