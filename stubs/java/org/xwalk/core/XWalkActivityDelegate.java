// Stands in for Crosswalk's runtime loader (org.xwalk.core.XWalkActivityDelegate). There is no runtime
// to load: on the first onResume it reports the initialisation as cancelled.
package org.xwalk.core;

import android.app.Activity;

public class XWalkActivityDelegate {
    private final Runnable cancelCommand;
    private boolean reported;

    public XWalkActivityDelegate(Activity activity, Runnable completeCommand, Runnable cancelCommand) {
        this.cancelCommand = cancelCommand;
    }

    public void onResume() {
        if (!reported) {
            reported = true;
            cancelCommand.run();
        }
    }
}
