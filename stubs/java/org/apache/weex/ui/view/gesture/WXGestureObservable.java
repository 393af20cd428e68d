// Stand-in for the Weex engine's interface of views that take a gesture listener.
package org.apache.weex.ui.view.gesture;

public interface WXGestureObservable {
    void registerGestureListener(WXGesture wxGesture);

    WXGesture getGestureListener();
}
