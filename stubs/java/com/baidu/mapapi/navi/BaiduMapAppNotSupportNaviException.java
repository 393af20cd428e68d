// Stand-in for the Baidu navigation error (not served by any registry): the map app that would
// navigate is not there.
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {

    public BaiduMapAppNotSupportNaviException(String message) {
        super(message);
    }
}
