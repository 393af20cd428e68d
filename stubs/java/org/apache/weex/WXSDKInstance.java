// Stand-in for the Weex engine's WXSDKInstance: a render gives the listener an empty root view
// (a FrameLayout held by a root div). It loads and runs no bundle; events and lifecycle calls go nowhere.
package org.apache.weex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.apache.weex.adapter.URIAdapter;
import org.apache.weex.common.WXRenderStrategy;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXDiv;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WXSDKInstance {
    public static final String ACTION_DEBUG_INSTANCE_REFRESH = "org.apache.weex.DEBUG_INSTANCE_REFRESH";

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String instanceId;
    private int viewPortWidth = 750;
    private IWXRenderListener renderListener;
    private WXComponent rootComponent;
    private View rootView;
    private volatile boolean destroyed;

    public WXSDKInstance(Context context) {
        this.context = context;
        this.instanceId = String.valueOf(nextId.getAndIncrement());
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public int getInstanceViewPortWidth() {
        return viewPortWidth;
    }

    public void setInstanceViewPortWidth(int width) {
        viewPortWidth = width;
    }

    /** Hands the URI to the URIAdapter given at initialize; unchanged when there is none. */
    public Uri rewriteUri(Uri uri, String type) {
        URIAdapter adapter = WXSDKEngine.getURIAdapter();
        return adapter != null ? adapter.rewrite(this, type, uri) : uri;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    /** The bundle at url is not loaded: the root view stays empty. */
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                WXDiv root = new WXDiv(WXSDKInstance.this, null, new BasicComponentData("_root", "div", null));
                root.createView();
                root.getHostView().setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rootComponent = root;
                rootView = root.getHostView();
                IWXRenderListener listener = renderListener;
                if (listener != null) {
                    listener.onViewCreated(WXSDKInstance.this, rootView);
                    listener.onRenderSuccess(WXSDKInstance.this, rootView.getWidth(), rootView.getHeight());
                }
            }
        });
    }

    public WXComponent getRootComponent() {
        return rootComponent;
    }

    public View getRootView() {
        return rootView;
    }

    /** No script runs, so an event has no receiver. */
    public void fireEvent(String ref, String type, Map<String, Object> data) {
    }

    public void fireEvent(String ref, String type, Map<String, Object> data, Map<String, Object> domChanges) {
    }

    public void onViewAppear() {
    }

    public void onViewDisappear() {
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
        destroy();
    }

    /** Stops a pending render and destroys the component tree. */
    public void destroy() {
        destroyed = true;
        renderListener = null;
        if (rootComponent != null) {
            rootComponent.destroy();
            rootComponent = null;
        }
    }
}
