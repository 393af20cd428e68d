// Stand-in for the Weex engine's gesture listener type that views pass their touches to.
// The stand-in engine makes no gesture listener, as no script listens for gestures.
package org.apache.weex.ui.view.gesture;

import android.view.View;

public interface WXGesture extends View.OnTouchListener {
}
