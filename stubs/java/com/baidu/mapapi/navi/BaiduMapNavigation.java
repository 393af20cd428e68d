// Stand-in for Baidu navigation (not served by any registry): the map app is never installed,
// so app navigation always fails, and web navigation opens nothing.
package com.baidu.mapapi.navi;

import android.content.Context;

public final class BaiduMapNavigation {

    public static void openBaiduMapNavi(NaviParaOption option, Context context) throws BaiduMapAppNotSupportNaviException {
        throw new BaiduMapAppNotSupportNaviException("no map app to navigate with");
    }

    public static void openWebBaiduMapNavi(NaviParaOption option, Context context) {
    }
}
