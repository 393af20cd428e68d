// Stand-in for the Weex engine's HTTP adapter interface (the script fetch API goes through it).
// The stand-in engine runs no script, so it never calls sendRequest itself.
package org.apache.weex.adapter;

import org.apache.weex.common.WXRequest;
import org.apache.weex.common.WXResponse;

public interface IWXHttpAdapter {
    void sendRequest(WXRequest request, OnHttpListener listener);

    interface OnHttpListener {
        void onHttpStart();

        void onHttpFinish(WXResponse response);
    }
}
